package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import adapters.PeldaTraListAdapter;
import chromecast.VideoCastManager;
import items.Item;
import items.PlacardItem;
import library.AuxClass;
import library.LoginObject;
import library.SettingsObject;
import library.tabs.SlidingTabLayout;

/**
 * Base of the tests that run the app against the stand-in site (stubs/site/SiteServer.java, in
 * the default package, hence reflection): the site is started once and its content reset before
 * each test. It also holds the steps that several tests take through the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

    static final String VIDEO = "https://media.gamesite.dk.example/grtv/601.mp4"; // the GRTV video 601
    static final String FIRST_NEWS_HEADER = "Starfall Odyssey gets a release date in March"; // the first news row, text 101
    static final String LOGIN_ADDRESS = "https://www.newsportal.eu.example/smartphone/loginregister.php";
    static final int[] LOGIN_FIELDS = {R.id.loginUsername, R.id.loginPassword};
    static MediaPlayer player; // the last one the app made

    @BeforeClass
    public static void startSite() throws Exception {
        Class.forName("SiteServer").getMethod("start").invoke(null);
    }

    @Before
    public void resetSite() throws Exception {
        Class.forName("SiteServer").getMethod("reset").invoke(null);
    }

    /**
     * The app's process-wide singletons outlive a test (each test has a new application): they go.
     * No cast device is near. The host's media player learns the GRTV video's address (it refuses others).
     */
    @Before
    public void freshApp() {
        ReflectionHelpers.setStaticField(SettingsObject.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ServiceUploadFile.class, "lastState", null);
        System.clearProperty(VideoCastManager.DEVICE_PROPERTY);
        ReflectionHelpers.setStaticField(VideoCastManager.class, "instance", null);
        ShadowMediaPlayer.setCreateListener((made, shadow) -> player = made);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Changes one of the settings the site's feeds send until the next reset (SiteServer.setting). */
    static void setting(String key, Object value) throws Exception {
        Class.forName("SiteServer").getMethod("setting", String.class, Object.class).invoke(null, key, value);
    }

    /** How many views the site counted for a type (normal, userVideo, liveStream) and an id. */
    static int viewsCounted(String type, int id) throws Exception {
        return (Integer) Class.forName("SiteServer").getMethod("views", String.class, int.class).invoke(null, type, id);
    }

    /** A request to the site as any client makes it: the answer, or with cookie its Set-Cookie's session id. */
    static String site(String address, String body, boolean cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        String text = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return cookie ? c.getHeaderField("Set-Cookie").replaceAll("sid=([^;]*).*", "$1") : text;
    }

    /** Runs the main looper, where the app's background requests post their results, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs what is posted to the main looper now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the manifest's launcher intent names. */
    public static MainActivity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.peldatra");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Builds the screen the intent names, checking that it is that screen. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Shows the home screen's tab at position and returns its list (a blog tab's inner one) once its first rows are in. */
    static ListView tabList(MainActivity main, int position) throws Exception {
        main.pager.setCurrentItem(position);
        waitFor(() -> main.adapter.getFragment(position) != null && main.adapter.getFragment(position).getView() != null);
        return loaded((ListView) main.adapter.getFragment(position).getView().findViewById(android.R.id.list));
    }

    /** The list, once it holds rows and shows them. */
    static ListView loaded(ListView list) throws Exception {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /** Taps the list's row at position, scrolled into view first if it is not; returns the intent it started (null: none). */
    static Intent tapRow(Activity from, ListView list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        drainStartedActivities(from);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        return shadowOf(from).getNextStartedActivity();
    }

    /** Taps the row of the home screen's tab; returns the intent it started. */
    static Intent tapTabRow(MainActivity main, int tab, int row) throws Exception {
        return tapRow(main, tabList(main, tab), row);
    }

    /** The position of the list's first row whose item has that header. */
    static int rowWith(ListView list, String header) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof Item && header.equals(((Item) item).header)) return p;
        }
        throw new AssertionError("no row " + header);
    }

    /** The position of the Highlights list's first placard of that type. */
    static int placardRow(ListView list, String type) {
        int i = 0;
        while (!((PlacardItem) list.getItemAtPosition(i)).type.equals(type)) i++;
        return i;
    }

    /** Taps the row of the item with that id and builds the screen the tap starts. */
    static <T extends Activity> T openItem(Activity from, ListView list, int id, Class<T> screen) throws Exception {
        PeldaTraListAdapter rows = (PeldaTraListAdapter) list.getAdapter();
        for (int p = 0; p < rows.getCount(); p++) {
            if (rows.getItemViewType(p) == PeldaTraListAdapter.NORMAL_ROW && ((Item) list.getItemAtPosition(rows.getPositionWithOffset(p))).id == id) {
                return open(screen, tapRow(from, list, p));
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The first news article, opened from its row on the home screen's news tab. */
    static TextViewActivity openFirstNews() throws Exception {
        return open(TextViewActivity.class, tapTabRow(launch(), 1, 0));
    }

    /** Forgets the activities started so far. */
    static void drainStartedActivities(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) continue;
    }

    /** The screen's row of tab titles. */
    static ViewGroup tabStrip(Activity screen) {
        return (ViewGroup) ((SlidingTabLayout) screen.findViewById(R.id.sliding_tabs)).getChildAt(0);
    }

    static Menu toolbarMenu(Activity activity) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String alertTitle(Dialog alert) {
        return String.valueOf(shadowOf((AlertDialog) alert).getTitle());
    }

    /** What a pull on the swipe layout does: its listener is called, as the layout does at the end of the pull. */
    static void pullToRefresh(SwipeRefreshLayout swipe) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    /** Types into the fields in order, leaving the focus on the last one, as a user would. */
    static void type(Activity screen, int[] ids, String... values) {
        for (int k = 0; k < ids.length; k++) {
            EditText field = (EditText) screen.findViewById(ids[k]);
            field.setText(values[k]);
            field.requestFocus();
            shadowOf(screen).setCurrentFocus(field); // Robolectric's activity reports only the focus set here
        }
    }

    /** Types the text a key at a time. */
    static void typeKeys(EditText box, String text) {
        for (char c : text.toCharArray()) box.append(String.valueOf(c));
    }

    /**
     * Logs in as tester on the login screen that the activity has just started, to go on to goTo;
     * returns that screen once the site's answer is handled (it closes, or opens the user's videos).
     */
    static LoginActivity logIn(Activity from, String goTo) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(goTo, intent.getStringExtra("goToActivity"));
        LoginActivity login = open(LoginActivity.class, intent);
        type(login, LOGIN_FIELDS, "tester", "secret123");
        login.findViewById(R.id.btnLoginClick).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.listProgressBar).getVisibility()); // the request went out
        waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Logs in from the home screen's menu; returns the session id the app stored. */
    static String logInFromMenu(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_login);
        logIn(main, "MainActivity");
        return LoginObject.recoverSid("eu", main);
    }

    /** The home screen, logged in through its menu. */
    static MainActivity loggedIn() throws Exception {
        MainActivity main = launch();
        logInFromMenu(main);
        return main;
    }

    /** The menu's "uploaded videos" item, logged out: the login screen, then the user's video list. */
    static UserVideosActivity loginAndOpenVideos() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_uploaded_videos);
        LoginActivity login = logIn(main, "UserVideosActivity");
        return openVideos(shadowOf(login).getNextStartedActivity());
    }

    /** Opens the video list with the intent and waits until the site's rows (and the upload key) are in. */
    static UserVideosActivity openVideos(Intent intent) throws Exception {
        UserVideosActivity videos = open(UserVideosActivity.class, intent);
        waitFor(() -> videoRows(videos).getCount() > 0 && !AuxClass.getStringPreference("authkey", "", videos).equals(""));
        return videos;
    }

    static ListView videoRows(Activity videos) {
        return (ListView) videos.findViewById(android.R.id.list);
    }

    /** Another app shares a small video file; the upload screen's menu item sends the form. */
    static UploadVideoActivity share(String title, String description) throws Exception {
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

    static void shareAndUpload(String title, String description) throws Exception {
        UploadVideoActivity upload = share(title, description);
        assertEquals(UserVideosActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        runUpload();
    }

    /** Runs the upload service that the app started, on the service's own worker thread. */
    static void runUpload() throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceUploadFile.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ServiceUploadFile.class, started).create().startCommand(0, 1);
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
        idle();
        return player;
    }

    /** The user drags the seek bar (to a position, or -1: stays). */
    static void drag(VideoViewActivity activity, int to) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        if (to >= 0) drag.onProgressChanged(bar, to, true);
        drag.onStopTrackingTouch(bar);
        idle();
    }

    /**
     * Runs ServiceNotification with the intent at the given local hour and returns what it posted.
     * What it announced before is forgotten first, so each poll sees the site's news as new.
     */
    static List<Notification> poll(Intent intent, int hour) {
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
}
