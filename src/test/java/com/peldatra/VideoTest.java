/*
 * Robolectric tests drive the video screen that opens from the first row of the main screen's GRTV
 * tab. They cover the playback buttons, seeking, playing to the end and replaying, the info texts
 * and comments tab, rotation to full screen, pausing after the screen was paused and resumed,
 * leaving it while offline, and pressing back before the video is ready. texts flattens a view
 * tree into one string so that whole areas can be compared at once.
 */
package com.peldatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.time.Duration;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import adapters.SectionsPagerAdapter;

/**
 * launch, tapTabRow, waitFor, open, player and VIDEO are not declared here, so they come from the
 * superclass.
 */
public class VideoTest extends SiteTest {

    @Test
    public void grtvRowPlaysItsVideoWithInfoCommentsAndFullScreen() throws Exception {
        // setup() takes the screen through create, start, resume and visible before any view is
        // looked up.
        ActivityController<VideoViewActivity> controller = Robolectric.buildActivity(VideoViewActivity.class, tapTabRow(launch(), SectionsPagerAdapter.GRTV, 0)).setup();
        VideoViewActivity activity = controller.get();
        ImageView poster = (ImageView) activity.findViewById(R.id.artImage);
        // The poster appears asynchronously, so the test polls rather than asserting at once.
        waitFor(() -> poster.getDrawable() != null);

        MediaPlayer player = surfaceAndSize(activity);
        // ShadowMediaPlayer records the data source, so this checks which address the screen gave
        // the player.
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // Requires exactly one count, so a duplicate count never satisfies the wait.
        waitFor(() -> viewsCounted("normal", 601) == 1);

        activity.findViewById(R.id.pausePlayerButton).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.playPlayerButton).performClick();
        assertTrue(player.isPlaying());

        drag(activity, 4000);
        // After the drag the position must be within 100 ms of 4000, and playback must go on.
        assertEquals(4000, player.getCurrentPosition(), 100);
        assertTrue(player.isPlaying());

        // to the end, then replay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Idling the main looper 7 seconds advances Robolectric's clock past the end of the shadow
        // player's video, so it has stopped.
        assertFalse(player.isPlaying());
        View replay = activity.findViewById(R.id.replayPlayerButton);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        sizeKnown();
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition(), 100);

        // texts puts a newline after each TextView, so a single TextView yields its text plus one
        // newline.
        assertEquals("Starfall Odyssey - launch date trailer\n", texts(activity.findViewById(R.id.videoTitle)));
        assertEquals("2026-12-16 13:00:00\n", texts(activity.findViewById(R.id.videoDate)));
        assertEquals("Video: launch date trailer. Watch it in full on our channel.\n", texts(activity.findViewById(R.id.videoDescription)));

        TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
        // Checks by tag that a comments tab exists; the tab is then chosen by index 1.
        assertNotNull(shadowOf(tabs).getSpecByTag(activity.getString(R.string.commentsTab)));
        tabs.setCurrentTab(1); // under Robolectric the tab host keeps specs, not tab views to tap
        ListView comments = (ListView) activity.findViewById(R.id.commentsList);
        // Comments load asynchronously, so the wait needs an adapter holding at least one row.
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 0);
        String shown = "";
        // Each row is built with getView(i, null, ...) and flattened, so the check also sees rows
        // the list has not laid out.
        for (int i = 0; i < comments.getAdapter().getCount(); i++) shown += texts(comments.getAdapter().getView(i, null, comments));
        // The joined text is the failure message, so a failure shows what was rendered.
        assertTrue(shown, shown.contains("I hope they fix the frame rate first.") && shown.contains("Day one purchase for me!"));

        // Copying the current configuration leaves everything but the orientation unchanged.
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertSame(activity, controller.get()); // the screen handles rotation itself
        // In landscape the action bar and the tabs container are hidden, and the fullscreen system
        // UI flag hides the status bar.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.tabsVideoContainer).getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void pauseWithoutStopKeepsThePlayingVideo() throws Exception {
        ActivityController<VideoViewActivity> screen = Robolectric.buildActivity(VideoViewActivity.class, tapTabRow(launch(), SectionsPagerAdapter.GRTV, 0)).setup();
        MediaPlayer playing = surfaceAndSize(screen.get());
        screen.pause().resume(); // a dialog-like screen came over it and went
        // onStop never ran, so the player from before the pause is still the one the button
        // controls.
        screen.get().findViewById(R.id.pausePlayerButton).performClick();
        assertFalse(playing.isPlaying());
        assertEquals(View.GONE, screen.get().findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void videoOpenedOfflineReleasesItsPlayerWhenLeft() throws Exception {
        Intent video = tapTabRow(launch(), SectionsPagerAdapter.GRTV, 0);
        // The network is cleared after the intent is built but before the screen starts, so the
        // screen opens offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<VideoViewActivity> screen = Robolectric.buildActivity(VideoViewActivity.class, video).setup();
        // Keeps the player as it is right after setup, so the final check is on that instance.
        MediaPlayer first = player;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the user closes the no-network notice
        idle();
        screen.pause().stop();
        // ShadowMediaPlayer reaches END only through release(), so leaving the screen must release
        // this player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void backWhileTheVideoLoadsLeavesTheScreen() throws Exception {
        VideoViewActivity activity = open(VideoViewActivity.class, tapTabRow(launch(), SectionsPagerAdapter.GRTV, 0));
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as a device's, it refuses stop() before it is prepared
        // With ASSERT, any call that is invalid in the player's current state throws, so back must
        // avoid such calls while the video is unprepared.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth first: a TextView adds its text and a newline, then a ViewGroup's children follow in
     * index order, and other views add nothing. For example, a layout holding TextViews "a" and
     * "b" gives "a\nb\n".
     */
    static String texts(View view) {
        String all = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all += texts(((ViewGroup) view).getChildAt(i));
        return all;
    }
}
