/*
 * Tests the app's polling notifications. A boot broadcast must schedule a repeating wake-up alarm
 * aimed at ServiceNotification. Polls run through SiteTest.poll must post notifications whose taps
 * open the live stream or each ready uploaded video, vibrating without sound once sound is turned
 * off. The second test checks that the wake lock taken for one handled alarm is released after a
 * later one. The helper opens finds a posted notification by title and returns the screen its tap
 * reaches.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import items.UserVideoItem;

public class NotificationTest extends SiteTest {

    /**
     * Reads the title extra through String.valueOf, so a notification without a title compares as
     * "null" instead of throwing. The last saved intent is taken because a content intent can hold
     * a stack of intents, and the top one is the screen shown.
     */
    private static Intent opens(List<Notification> posted, String title) {
        for (Notification n : posted) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
                return stack[stack.length - 1];
            }
        }
        // Fails the test when no posted notification has that title.
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void bootSchedulesPollingAndNotificationsOpenStreamAndReadyVideo() throws Exception {
        // A frequency of 15 reaches the alarm as 15 * 60 * 1000 = 900000 ms, which is checked
        // below.
        setting("frequencyOfNotifications", 15);
        UserVideosActivity videos = loginAndOpenVideos();
        shareAndUpload("Ready clip", "For the notification");
        // Waits until the upload service's last reported state is this clip in TRANSCODING, so the
        // video list reloaded next already contains it.
        waitFor(() -> {
            Intent state = ServiceUploadFile.getLastState();
            return state != null && "Ready clip".equals(state.getStringExtra("title")) && state.getIntExtra("uploadStatus", 0) == UserVideoItem.TRANSCODING;
        });
        // The reloaded list's first row gives the site's id for the clip, which its notification's
        // intent must carry.
        UserVideoItem uploaded = (UserVideoItem) videoRows(openVideos(new Intent(videos, UserVideosActivity.class))).getAdapter().getItem(0);
        assertEquals("Ready clip", uploaded.header);
        Thread.sleep(1000); // the site stamps in seconds: a second ready video, announced as new too
        ListsTest.upload("Second clip");
        // sound off in the settings: the notifications only vibrate (and light)
        PreferenceManager.getDefaultSharedPreferences(videos).edit().putBoolean("notification_sound", false).commit();

        Application app = RuntimeEnvironment.getApplication();
        // The boot receiver runs only when the main looper is idled, so the scheduled alarm exists
        // only after the idle() call.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's pending intent holds the intent it would deliver; the test reuses it to run
        // the poll directly instead of firing the alarm.
        Intent due = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ServiceNotification.class.getName(), due.getComponent().getClassName());

        // Polls as if at 12:00 local time. SiteTest.poll shifts the default zone to do this: at
        // 20:00 UTC the shift is ((12 - 20) % 24 + 24) % 24 = 16, which is over 12 and so becomes
        // an offset of -8 hours.
        List<Notification> posted = poll(due, 12);
        Intent stream = opens(posted, "We are LIVE Streaming");
        assertEquals(LiveStreamActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals(801, stream.getIntExtra("id", 0));
        assertEquals("https://media.gamesite.dk.example/live/801.mp4", stream.getStringExtra("LiveStream"));
        // each ready video's notification opens that video
        int ready = 0;
        for (Notification n : posted) {
            // The mask keeps only the sound and vibrate bits. Equality with DEFAULT_VIBRATE means
            // vibrate is set and sound is cleared, as the notification_sound preference asks.
            assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
            Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
            Intent video = stack[stack.length - 1];
            // Only intents with a videoType extra are counted as video notifications.
            if (video.hasExtra("videoType")) {
                assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
                String header = video.getStringExtra("header");
                assertEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)), header);
                // Only the first clip's id is known here, read from the reloaded list.
                if (header.equals("Ready clip")) assertEquals(uploaded.id, video.getIntExtra("id", 0));
                assertEquals("userVideo", video.getStringExtra("videoType"));
                ready++;
            }
        }
        // Both uploaded clips must have been announced.
        assertEquals(2, ready);
    }

    /** One service handles the alarm that clears a stream's notification, then the next poll: the first wake lock is let go too. */
    @Test
    public void eachHandledAlarmLetsItsWakeLockGo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent due = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // This poll's live stream notification schedules a second alarm, read as the next
        // scheduled one below.
        poll(due, 12); // the live stream's notification sets the alarm that clears it
        Intent clear = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // A single service instance handles the clearing intent and then the poll, as one service
        // would for two alarms in a row.
        ServiceController<ServiceNotification> service = Robolectric.buildService(ServiceNotification.class, clear).create();
        service.get().onHandleIntent(clear);
        // Taken right after the first intent is handled, so this is the lock taken for it.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.get().onHandleIntent(due);
        service.destroy();
        // After the second intent is handled and the service destroyed, the first lock must no
        // longer be held.
        assertFalse(first.isHeld());
    }
}
