package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import items.UserVideoItem;
import library.SettingsObject;

public class NotificationTest extends SiteTest {

    /** SettingsObject keeps the Context it was first made with; each test has a new application. */
    @Before
    public void freshSettings() throws Exception {
        freshSettingsObject();
    }

    public static void freshSettingsObject() throws Exception {
        Field instance = SettingsObject.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs ServiceNotification with the intent at the given local hour and returns what it posted.
     * What it announced before is forgotten first, so each poll sees the site's news as new.
     */
    public static List<Notification> poll(Intent intent, int hour) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        app.getSharedPreferences("PreferenceFile", 0).edit().remove("lastARappNot").remove("lastLivestreamStartStamp")
                .remove("lastLivestreamTitle").remove("lastUserVideoStamp").commit();
        TimeZone zone = TimeZone.getDefault();
        int shift = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone((shift > 12 ? shift - 24 : shift) * 3600000, "poll"));
        try {
            ServiceController<ServiceNotification> service = Robolectric.buildService(ServiceNotification.class, intent).create();
            service.get().onHandleIntent(intent);
            service.destroy();
        } finally {
            TimeZone.setDefault(zone);
        }
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent opens(List<Notification> posted, String title) {
        for (Notification n : posted) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
                return stack[stack.length - 1];
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void bootSchedulesPollingAndNotificationsOpenStreamAndReadyVideo() throws Exception {
        Class.forName("SiteServer").getMethod("setting", String.class, Object.class).invoke(null, "frequencyOfNotifications", 15);
        UserVideosActivity videos = UploadTest.loginAndOpenVideos();
        UploadTest.shareAndUpload("Ready clip", "For the notification");
        waitFor(() -> {
            Intent state = ServiceUploadFile.getLastState();
            return state != null && "Ready clip".equals(state.getStringExtra("title")) && state.getIntExtra("uploadStatus", 0) == UserVideoItem.TRANSCODING;
        });
        UserVideoItem uploaded = (UserVideoItem) UploadTest.rows(UploadTest.openVideos(new Intent(videos, UserVideosActivity.class))).getAdapter().getItem(0);
        assertEquals("Ready clip", uploaded.header);

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        Intent due = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ServiceNotification.class.getName(), due.getComponent().getClassName());

        List<Notification> posted = poll(due, 12);
        Intent stream = opens(posted, "We are LIVE Streaming");
        assertEquals(LiveStreamActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals(801, stream.getIntExtra("id", 0));
        assertEquals("https://media.gamesite.dk.example/live/801.mp4", stream.getStringExtra("LiveStream"));
        Intent video = opens(posted, "Video uploaded");
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(uploaded.id, video.getIntExtra("id", 0));
        assertEquals("userVideo", video.getStringExtra("videoType"));
    }
}
