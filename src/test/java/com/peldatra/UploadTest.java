package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import items.UserVideoItem;
import library.AuxClass;

public class UploadTest extends SiteTest {

    /** The menu's "uploaded videos" item, logged out: the login screen, then the user's video list. */
    public static UserVideosActivity loginAndOpenVideos() throws Exception {
        MainActivity main = MainActivityTest.launch();
        shadowOf(main).clickMenuItem(R.id.action_uploaded_videos);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.loginUsername)).setText("tester");
        EditText password = (EditText) login.findViewById(R.id.loginPassword);
        password.setText("secret123");
        password.requestFocus();
        shadowOf(login).setCurrentFocus(password);
        login.findViewById(R.id.btnLoginClick).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(UserVideosActivity.class.getName(), next[0].getComponent().getClassName());
        return openVideos(next[0]);
    }

    /** Opens the video list with the intent and waits until the site's rows (and the upload key) are in. */
    public static UserVideosActivity openVideos(Intent intent) throws Exception {
        UserVideosActivity videos = Robolectric.buildActivity(UserVideosActivity.class, intent).setup().get();
        waitFor(() -> rows(videos).getCount() > 0 && !AuxClass.getStringPreference("authkey", "", videos).equals(""));
        return videos;
    }

    public static ListView rows(Activity videos) {
        return (ListView) videos.findViewById(android.R.id.list);
    }

    public static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Another app shares a small video file; the upload screen's menu item sends the form. */
    public static UploadVideoActivity share(String title, String description) throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), new byte[20000]);
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo;
        share.setClassName(target.packageName, target.name);
        UploadVideoActivity upload = Robolectric.buildActivity(UploadVideoActivity.class, share).setup().get();
        ((EditText) upload.findViewById(R.id.editTitle)).setText(title);
        ((EditText) upload.findViewById(R.id.editDescription)).setText(description);
        ((EditText) upload.findViewById(R.id.editTags)).setText("test");
        shadowOf(upload).clickMenuItem(R.id.action_upload_video);
        return upload;
    }

    public static void shareAndUpload(String title, String description) throws Exception {
        UploadVideoActivity upload = share(title, description);
        assertEquals(UserVideosActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        runUpload();
    }

    /** Runs the upload service that the app started, on the service's own worker thread. */
    public static void runUpload() throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceUploadFile.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ServiceUploadFile.class, started).create().startCommand(0, 1);
    }

    /** Records the upload row's progress text each time the list changes. */
    private static List<String> watch(ListView list) {
        List<String> seen = new ArrayList<String>();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                seen.add(text(list, 0, R.id.progressText));
            }
        });
        return seen;
    }

    @Test
    public void sharedVideoUploadsWithProgressAndThenIsListed() throws Exception {
        UserVideosActivity videos = loginAndOpenVideos();
        ListView list = rows(videos);
        List<String> seen = watch(list);
        shareAndUpload("My shared clip", "Filmed on my phone");
        waitFor(() -> seen.contains("Video uploaded"));
        assertEquals("0%", seen.get(0));
        assertTrue(seen.toString(), seen.indexOf("100%") > 0 && seen.indexOf("100%") < seen.indexOf("Video uploaded"));
        assertEquals("My shared clip", text(list, 0, R.id.title));
        assertEquals("Filmed on my phone", text(list, 0, R.id.subtitle));

        ListView mine = rows(openVideos(new Intent(videos, UserVideosActivity.class)));
        UserVideoItem first = (UserVideoItem) mine.getAdapter().getItem(0);
        assertEquals("My shared clip", first.header);
        assertEquals(UserVideoItem.TRANSCODE_FINISHED, first.jobStatus);
        assertEquals("Filmed on my phone", text(mine, 0, R.id.subtitle));
    }

    @Test
    public void refusedUploadShowsFailedRowAndTapUploadsAgain() throws Exception {
        UserVideosActivity videos = loginAndOpenVideos();
        int before = rows(videos).getAdapter().getCount();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // no title: refused on the phone
        share("", "No title");
        assertEquals(videos.getString(R.string.videoTitleIllegal), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());
        // no upload key yet: the screen gets one from the user's video list, then sends
        AuxClass.saveStringPreference("authkey", "", videos);
        share("Keyless clip", "");
        waitFor(() -> app.peekNextStartedService() != null);
        String key = app.getNextStartedService().getStringExtra("authkey");
        assertFalse(key.isEmpty());
        assertEquals(AuxClass.getStringPreference("authkey", "", videos), key);

        // a key the site no longer accepts (as from an earlier session)
        AuxClass.saveStringPreference("authkey", "stale", videos);
        shareAndUpload("Second try clip", "Sent twice");
        ListView list = rows(videos);
        waitFor(() -> text(list, 0, R.id.progressText).equals("Upload failed"));
        assertEquals("The upload key is not valid: open your videos again.", text(list, 0, R.id.title));

        // as the message says: the list, opened again, gets a fresh key and still shows the failed row
        UserVideosActivity again = openVideos(new Intent(videos, UserVideosActivity.class));
        ListView retry = rows(again);
        waitFor(() -> retry.getAdapter().getCount() == before + 1);
        assertEquals("Upload failed", text(retry, 0, R.id.progressText));
        retry.performItemClick(null, 0, 0);
        runUpload();
        waitFor(() -> text(retry, 0, R.id.progressText).equals("Video uploaded"));
        // stored once: the refused try left nothing on the site
        ListView mine = rows(openVideos(new Intent(videos, UserVideosActivity.class)));
        assertEquals(before + 1, mine.getAdapter().getCount());
        assertEquals("Second try clip", ((UserVideoItem) mine.getAdapter().getItem(0)).header);
    }
}
