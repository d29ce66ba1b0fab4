package com.peldatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import adapters.SectionsPagerAdapter;

public class VideoTest extends SiteTest {

    static final String VIDEO = "https://media.gamesite.dk.example/grtv/601.mp4";
    static MediaPlayer player; // the last one the app made

    @Before
    public void knowVideos() {
        freshApp();
    }

    /** The host's media player learns the video's address (it refuses others); app-wide singletons go. */
    static void freshApp() {
        ShadowMediaPlayer.setCreateListener((made, shadow) -> player = made);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ReflectionHelpers.setStaticField(library.SettingsObject.class, "mInstance", null);
    }

    static ListView listOf(MainActivity main, int tab) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((ListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, tab)).getListView();
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    /** Taps a row; returns the intent it started. */
    static Intent tap(MainActivity main, ListView list, int row) {
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        MenuShareTest.drain(main);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        return shadowOf(main).getNextStartedActivity();
    }

    static Intent tapRow(int tab, int row) throws Exception {
        MainActivity main = MainActivityTest.launch();
        return tap(main, listOf(main, tab), row);
    }

    /** The host's part: the surface comes up, then the player reports the video's size. */
    static MediaPlayer surfaceAndSize(VideoViewActivity activity) throws Exception {
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.VideoView);
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) c.surfaceCreated(surface.getHolder());
        return sizeKnown();
    }

    static MediaPlayer sizeKnown() throws Exception {
        waitFor(() -> shadowOf(player).isPrepared());
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(player, "mOnVideoSizeChangedListener").onVideoSizeChanged(player, 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** The user drags the seek bar (to a position, or -1: stays). */
    static void drag(VideoViewActivity activity, int to) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        if (to >= 0) drag.onProgressChanged(bar, to, true);
        drag.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int views(String type, int id) throws Exception {
        return (Integer) Class.forName("SiteServer").getMethod("views", String.class, int.class).invoke(null, type, id);
    }

    @Test
    public void grtvRowPlaysItsVideoWithInfoCommentsAndFullScreen() throws Exception {
        ActivityController<VideoViewActivity> controller = Robolectric.buildActivity(VideoViewActivity.class, tapRow(SectionsPagerAdapter.GRTV, 0)).setup();
        VideoViewActivity activity = controller.get();
        ImageView poster = (ImageView) activity.findViewById(R.id.artImage);
        waitFor(() -> poster.getDrawable() != null);

        MediaPlayer player = surfaceAndSize(activity);
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        waitFor(() -> views("normal", 601) == 1);

        activity.findViewById(R.id.pausePlayerButton).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.playPlayerButton).performClick();
        assertTrue(player.isPlaying());

        drag(activity, 4000);
        assertEquals(4000, player.getCurrentPosition(), 100);
        assertTrue(player.isPlaying());

        // to the end, then replay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(player.isPlaying());
        View replay = activity.findViewById(R.id.replayPlayerButton);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        sizeKnown();
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition(), 100);

        assertEquals("Starfall Odyssey - launch date trailer\n", texts(activity.findViewById(R.id.videoTitle)));
        assertEquals("2026-12-16 13:00:00\n", texts(activity.findViewById(R.id.videoDate)));
        assertEquals("Video: launch date trailer. Watch it in full on our channel.\n", texts(activity.findViewById(R.id.videoDescription)));

        TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
        assertNotNull(shadowOf(tabs).getSpecByTag(activity.getString(R.string.commentsTab)));
        tabs.setCurrentTab(1); // under Robolectric the tab host keeps specs, not tab views to tap
        ListView comments = (ListView) activity.findViewById(R.id.commentsList);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 0);
        String shown = "";
        for (int i = 0; i < comments.getAdapter().getCount(); i++) shown += texts(comments.getAdapter().getView(i, null, comments));
        assertTrue(shown, shown.contains("I hope they fix the frame rate first.") && shown.contains("Day one purchase for me!"));

        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertSame(activity, controller.get()); // the screen handles rotation itself
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.tabsVideoContainer).getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    static String texts(View view) {
        String all = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all += texts(((ViewGroup) view).getChildAt(i));
        return all;
    }
}
