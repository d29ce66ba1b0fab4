/*
 * Tests uploading a video shared from another app. Progress must appear on the first row of the
 * user's video list, and the clip must be listed with a finished transcode once the list reloads.
 * An upload key fetched before a language change must still work after the automatic new login. A
 * missing title must be refused, a missing key fetched, and a stale key must give a failed row
 * that a tap uploads again. text() renders a row view and watch() records the progress text at
 * each list change.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import items.UserVideoItem;
import library.AuxClass;
import library.LoginObject;

public class UploadTest extends SiteTest {

    /**
     * Builds a fresh view for the position from the adapter, so the text reflects the adapter's
     * data even when that row is not laid out.
     */
    static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Records the upload row's progress text each time the list changes. */
    private static List<String> watch(ListView list) {
        List<String> seen = new ArrayList<String>();
        // The observer runs on each data set change and records the first row's progress, where
        // the upload row is shown.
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
        ListView list = videoRows(videos);
        List<String> seen = watch(list);
        shareAndUpload("My shared clip", "Filmed on my phone");
        waitFor(() -> seen.contains("Video uploaded"));
        // The first recorded change shows 0%.
        assertEquals("0%", seen.get(0));
        // 100% must be recorded after the first change and before "Video uploaded". The recorded
        // list serves as the failure message.
        assertTrue(seen.toString(), seen.indexOf("100%") > 0 && seen.indexOf("100%") < seen.indexOf("Video uploaded"));
        assertEquals("My shared clip", text(list, 0, R.id.title));
        assertEquals("Filmed on my phone", text(list, 0, R.id.subtitle));

        // A new list screen fetches the rows from the site again instead of showing the local
        // upload row.
        ListView mine = videoRows(openVideos(new Intent(videos, UserVideosActivity.class)));
        UserVideoItem first = (UserVideoItem) mine.getAdapter().getItem(0);
        assertEquals("My shared clip", first.header);
        assertEquals(UserVideoItem.TRANSCODE_FINISHED, first.jobStatus);
        assertEquals("Filmed on my phone", text(mine, 0, R.id.subtitle));

        // a language change logs in again by itself: the upload key kept from the list still serves
        LanguageTest.choose(launch(), 1, "Deutsch");
        // recoverSid gives the string "null" until the new German session is stored.
        waitFor(() -> !LoginObject.recoverSid("de", videos).equals("null"));
        shareAndUpload("After a new login", "");
        // The row shows in the first list screen, which is still attached to this upload.
        waitFor(() -> text(mine, 0, R.id.progressText).equals("Video uploaded"));
    }

    @Test
    public void refusedUploadShowsFailedRowAndTapUploadsAgain() throws Exception {
        UserVideosActivity videos = loginAndOpenVideos();
        int before = videoRows(videos).getAdapter().getCount();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // no title: refused on the phone
        share("", "No title");
        // A missing title stops the upload with a toast, and no service is started.
        assertEquals(videos.getString(R.string.videoTitleIllegal), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());
        // no upload key yet: the screen gets one from the user's video list, then sends
        AuxClass.saveStringPreference("authkey", "", videos);
        share("Keyless clip", "");
        // peek leaves the started service in place, so getNextStartedService can read its key
        // next.
        waitFor(() -> app.peekNextStartedService() != null);
        String key = app.getNextStartedService().getStringExtra("authkey");
        assertFalse(key.isEmpty());
        // The fetched key is also stored in the preferences.
        assertEquals(AuxClass.getStringPreference("authkey", "", videos), key);

        // a key the site no longer accepts (as from an earlier session)
        AuxClass.saveStringPreference("authkey", "stale", videos);
        // The stale key goes out with this upload, and the site refuses it.
        shareAndUpload("Second try clip", "Sent twice");
        ListView list = videoRows(videos);
        waitFor(() -> text(list, 0, R.id.progressText).equals("Upload failed"));
        assertEquals("The upload key is not valid: open your videos again.", text(list, 0, R.id.title));

        // as the message says: the list, opened again, gets a fresh key and still shows the failed row
        UserVideosActivity again = openVideos(new Intent(videos, UserVideosActivity.class));
        ListView retry = videoRows(again);
        // The failed row is listed in addition to the rows the site sent.
        waitFor(() -> retry.getAdapter().getCount() == before + 1);
        assertEquals("Upload failed", text(retry, 0, R.id.progressText));
        // Tapping the failed row starts the upload service again, and runUpload then runs it.
        retry.performItemClick(null, 0, 0);
        runUpload();
        waitFor(() -> text(retry, 0, R.id.progressText).equals("Video uploaded"));
        assertEquals("Second try clip", text(retry, 0, R.id.title));
        // stored once: the refused try left nothing on the site
        ListView mine = videoRows(openVideos(new Intent(videos, UserVideosActivity.class)));
        // One more row than before means the refused try stored nothing on the site.
        assertEquals(before + 1, mine.getAdapter().getCount());
        assertEquals("Second try clip", ((UserVideoItem) mine.getAdapter().getItem(0)).header);
    }
}
