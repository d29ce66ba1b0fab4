/*
 * Plays one video from the launching intent, either on a local MediaPlayer or on a Cast receiver,
 * with optional pre-roll and post-roll ads, an info tab, comments and sharing. Playback follows a
 * fixed chain: onResume decides whether an ad web page must load first, then the surface callback
 * or the page's load progress calls configureVideo. Playback starts only after onPrepared and a
 * nonzero onVideoSizeChanged have both arrived. Shared flags (isCheckedAd, preAd, postAd,
 * isPlayingAd, errorPlaying, attempt) steer configureVideo, onCompletion and closeAd between the
 * ad source, the main source, retries and the replay screen. A one-second task that reposts itself
 * keeps the seek bar in step with the local or remote position, and a delayed runnable hides the
 * controls after 2.5 seconds of playback.
 */
package com.peldatra;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import chromecast.callbacks.VideoCastConsumerImpl;
import chromecast.exceptions.CastException;
import chromecast.exceptions.NoConnectionException;
import chromecast.exceptions.TransientNetworkDisconnectionException;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.firebase.analytics.FirebaseAnalytics;

import fragments.MyInfoFragment;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import library.AuxAdClass;
import library.DeviceFeatures;
import library.FetchBitmapTask;
import library.ImageSizes;
import library.LoginObject;
import library.RequestTask;
import library.UserFunctions;
import library.Utils;

import org.json.JSONObject;

/**
 * Activity that owns one MediaPlayer and its surface and is its own listener for every player
 * callback and surface callback. The playback state in the fields below is therefore shared by
 * those callbacks, the click handlers, the ad page interface and the cast consumer.
 */
public class VideoViewActivity extends MyBaseCommentListActivity implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Video kinds stored in videoType. getVideoPath picks one from the intent, and the value
     * selects the share URL, the comment URL parameter, the stats type, the tabs shown and whether
     * seeking is offered.
     */
    private static final int NORMAL = 0;
    private static final int LIVESTREAM = 1;
    private static final int USER = 2;
    private static final String TAG = "VideoViewActivity";
    private JavaScriptInterface jSI;
    /**
     * Set true by the ad page through JavaScriptInterface.data. While it or postAd is set,
     * configureVideo plays prePath instead of the main video and logStats sends nothing.
     */
    private boolean preAd = false;
    /**
     * Screen density bucket from DeviceFeatures. On DisplayMetrics.DENSITY_LOW no pre-roll or
     * post-roll ad page is requested.
     */
    private int resolution;
    /**
     * Cast sender states handled by UpdateSenderUI; each one maps to a set of shown and hidden
     * player controls.
     */
    public enum UiSender {
        CONNECTED, LOADING_MEDIA, MEDIA_LOADED, PLAYING, PAUSED, FINISHED, DISCONNECTED,
    }
    private boolean postAd = false;
    /**
     * allowedCloseAd turns true once an ad has played five seconds. isCheckedAd means the ad
     * decision is made, so surfaceCreated may configure the player. isPlayingAd marks the ad as
     * the current source. goToAdPath marks that the viewer opened the ad link, after which closeAd
     * does not load the main video.
     */
    private boolean allowedCloseAd = false, isCheckedAd = false, isPlayingAd = false, goToAdPath = false;
    private Activity activity;
    /**
     * origPath is the main video URL built by getVideoPath; prePath is the ad video URL and
     * adClickPath its click-through URL, both sent by the ad page.
     */
    private String origPath, prePath = "", title, adClickPath = "";
    private int videoType = NORMAL, videoId = 0;
    /**
     * isTypeSet lets getVideoPath read the intent only once, except while errorPlaying asks for a
     * rebuilt path. areViewsSet limits setViews to the first onResume.
     */
    private boolean isTypeSet = false, areViewsSet = false, isSharing = false;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    /**
     * Density-scaled copies of the swipe constants, computed in onCreate so that a fling covers
     * the same physical distance on every screen.
     */
    private int REL_SWIPE_MIN_DISTANCE, REL_SWIPE_MAX_OFF_PATH, REL_SWIPE_THRESHOLD_VELOCITY;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private TabHost mTabHost;
    private LinearLayout infoContainer;
    private RelativeLayout container;
    /*		Video Fields		*/
    private TextView countBack = null;
    private SeekBar seekBar;
    private ImageView pauseButton, playButton, replayButton, ArtImage;
    private ProgressBar mProgress;
    private SurfaceView videoView;
    private TextView currentTime, totalTime;
    private final Handler handler = new Handler();
    /**
     * duration is the media length in ms. startVideoPlayback reads it once per source, and closeAd
     * and the post-roll branch reset it to 0. positionOffset is the start point passed in the URL,
     * so a seek bar position equals the player position plus this offset. newPosition holds the
     * dragged value until the drag ends.
     */
    private int duration = 0, positionOffset = 0, position = 0, newPosition = 0;
    private FetchBitmapTask mBitmapDecoderTask ;

    private SurfaceHolder holder;
    /**
     * Created in onResume or replayVideo, then released and set to null in onStop. Code that can
     * run after onStop must check it for null.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Playback begins only when this flag and the next are both true. onPrepared and
     * onVideoSizeChanged each set one and start playback if the other is already set; doCleanUp
     * clears both before each new source.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    private boolean landscape = false;
    /**
     * Both flags are raised when a drag ends and a seek is sent. They are cleared by resumeVideo
     * (after onSeekComplete) or by a PLAYING cast status. While blockSearching is set, drag
     * updates and local progress updates are ignored.
     */
    private boolean isSeeking = false, blockSearching = false;
    /**
     * videoCompleted turns a tap on the video into a restart. errorPlaying marks a playback error,
     * so onCompletion reconfigures the player instead of ending and getVideoPath rebuilds the
     * path.
     */
    private boolean videoCompleted = false, errorPlaying = false;
    private int mVideoHeight, mVideoWidth;
    private RelativeLayout WVW = null;
    private WebView wv = null;
    private LinearLayout seekBarLayout;
    private boolean isShownSeekBar = false;
    private Handler seekBarHandler = new Handler();
    /**
     * Runnable that hides the controls after a delay. It is only posted to seekBarHandler and
     * never started as a thread, so it runs on the main thread that created the handler.
     */
    private Thread seekBarThread;
    /**
     * Makes logStats send the view count only once per activity instance.
     */
    private boolean areStatsLogged = false;
    /**
     * Number of retries after server-died or unknown errors. getVideoPath uses the values 1 and 2
     * to pick other file locations, and onError stops retrying at 3.
     */
    private int attempt = 0;
    private AsyncTask<String, String, String> taskLogStat;
    /**
     * True from the loadMedia call in sendVideoToChromecast until a successful load result. IDLE
     * statuses seen in that window are not treated as the end of the video.
     */
    protected boolean loadingRemoteMedia = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        allowInterstitialAd(false);
        showSocialPopUpButtons = true;
        setShowCommentsInFragment(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_video);
        setToolBar(true);

        videoId = getIntent().getIntExtra("id", 0);
        resolution = DeviceFeatures.resolution(this);
        landscape = DeviceFeatures.orientationLandscape(this);
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Called here for its side effects: it sets videoType, origPath and title.
        // sendAnalyticsTracker below and setViews in onResume read these values, so this call must
        // come first.
        getVideoPath();
        activity =VideoViewActivity.this;
        sendAnalyticsTracker();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales the 160-dpi baseline constants to this screen. For example, at densityDpi 320 the
        // minimum swipe is 120 × 320 / 160 = 240 px.
        REL_SWIPE_MIN_DISTANCE = (int) (SWIPE_MIN_DISTANCE * displayMetrics.densityDpi / 160.0f);
        REL_SWIPE_MAX_OFF_PATH = (int) (SWIPE_MAX_OFF_PATH * displayMetrics.densityDpi/ 160.0f);
        REL_SWIPE_THRESHOLD_VELOCITY = (int) (SWIPE_THRESHOLD_VELOCITY * displayMetrics.densityDpi / 160.0f);
        String artImage = getArtImagePath();

        ArtImage = (ImageView) findViewById(R.id.artImage);
        if (mBitmapDecoderTask != null) {
            mBitmapDecoderTask.cancel(false);
        }
        if (artImage != null) {
            // The art image stands in for the video until playback starts and again after it ends.
            // The task clears the field only if it is still the current task, so a newer fetch is
            // not lost.
            mBitmapDecoderTask = new FetchBitmapTask(){
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        ArtImage.setImageBitmap(bitmap);
                        Utils.adjustViewBounds(ArtImage);
                        showView(ArtImage);
                        if (this == mBitmapDecoderTask) {
                            mBitmapDecoderTask = null;
                        }
                    }
                }
            };
            Uri uri = Uri.parse(artImage);
            mBitmapDecoderTask.execute(uri);
        }
    }

    @Override
    public void onResume() {
        // Views are looked up only on the first resume, before super.onResume and before the
        // player code below uses videoView.
        if (!areViewsSet) {
            setViews();
            areViewsSet = true;
        }
        super.onResume();
        useAnimationsOnPopUpButtons(false);

        if (!isSharing) {
            // If a Cast receiver already plays this same URL, no ad is shown. Otherwise a pre-roll
            // page is requested only on screens that are not low density, only when AuxAdClass
            // allows it and only if no decision was made yet. In that case isCheckedAd stays
            // false, so surfaceCreated does nothing and the page's load progress starts the player
            // instead.
            if (isRemoteMediaPlaying() && getRemoteMediaUrl().equals(getVideoPath())) {
                isCheckedAd = true;
            } else if (resolution != DisplayMetrics.DENSITY_LOW && AuxAdClass.showPrerollAd(activity) && !isCheckedAd) {
                jSI = new JavaScriptInterface(this);
                configureWebView();
            } else {
                isCheckedAd = true;
            }
            // A new player is created when onStop has released it; a resume after only a pause
            // keeps the current one. The surface callback added here calls configureVideo once the
            // surface exists.
            if (mMediaPlayer == null) {
                mMediaPlayer=new MediaPlayer();
                holder=videoView.getHolder();
                holder.addCallback(this);
                // The spinner shows for every type except live streams when Utils.hasJellyBean is
                // false.
                if (videoType != LIVESTREAM || Utils.hasJellyBean() ) {
                    showLoading(true);
                }
            }
            // Comments load on the first resume, and again whenever needToken is set.
            if (loadListItems == null || needToken)
                loadComments();
        } else {
            isSharing = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    protected void onStop() {
        // Every step sits in one try block whose exceptions are swallowed, so super.onStop runs
        // even if a step throws.
        doCleanUp();
        try {
            if (seekBarHandler != null) {
                if (seekBarThread != null) {
                    seekBarHandler.removeCallbacks(seekBarThread);
                    seekBarThread.interrupt();
                }
            }
            if (loadListItems != null && loadListItems.getStatus() != AsyncTask.Status.FINISHED) {
                loadListItems.cancel(true);
            }
            // The ad page is kept while the screen is only stopped, since a resume or a post-roll
            // loads it again.
            if (wv != null && isFinishing()) {
                WVW.removeView(wv);
                wv.removeAllViews();
                wv.stopLoading();
                wv.destroy();
                // The stats request is cancelled only together with the ad page teardown, that is,
                // only when the activity is finishing.
                if(taskLogStat!=null)
                    if(taskLogStat.getStatus()!= AsyncTask.Status.FINISHED){
                        taskLogStat.cancel(true);
                        taskLogStat= null;
                    }
            }

            // Releasing sets mMediaPlayer to null, which is the signal onResume and replayVideo
            // use to build a new player.
            releaseMediaPlayer();
            getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (mBitmapDecoderTask != null) {
                mBitmapDecoderTask.cancel(false);
            }

        } catch (Exception ignored) {

        }
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem abuse = menu.findItem(R.id.action_notify_abuse);

        // The abuse report item is shown only for USER videos.
        if (videoType == USER)
            abuse.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_notify_abuse:
                showAbusePanel();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void setViews() {
        // Binds every view and listener once. It reads videoType, so getVideoPath must already
        // have run in onCreate.
        super.setViews();

        getSupportActionBar().setTitle(getActionBarTitle());
        mProgress = (ProgressBar) findViewById(R.id.progress);
        countBack = (TextView) findViewById(R.id.closeVideoCount);
        pauseButton = (ImageView) findViewById(R.id.pausePlayerButton);
        pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pauseVideo(v);
                    }
        });
        playButton = (ImageView) findViewById(R.id.playPlayerButton);
        playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                resumeVideo(v);
            }
        });
        replayButton = (ImageView) findViewById(R.id.replayPlayerButton);
        replayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a connected Cast session, replay sends the video to the receiver
                        // again instead of restarting the local player.
                        if (mCastManager.isConnected())
                            sendVideoToChromecast();
                        else
                            replayVideo(v);
                    }
        });
        currentTime = (TextView) findViewById(R.id.currentVideoTime);
        totalTime = (TextView) findViewById(R.id.totalVideoTime);
        container = (RelativeLayout) findViewById(R.id.GRTVPlayerWrapper);
        infoContainer = (LinearLayout) findViewById(R.id.tabsVideoContainer);
        ListView commentsList = (ListView) findViewById(R.id.commentsList);
        wv = (WebView) findViewById(R.id.GRTVAdWebView);
        WVW = (RelativeLayout) findViewById(R.id.GRTVWebViewWrapper);
        setImageFetcher(ImageSizes.getAvatarImageWidth(this), ImageSizes.getAvatarImageHeight(this), 0.05f);
        mImageFetcher.setLoadingImage(R.drawable.avatar_missing);

        // Live streams get no tabs. When Utils.hasJellyBean is false, the spinner is also hidden
        // for them.
        if (videoType != LIVESTREAM)
            setupTabHost();
        else
            if (!Utils.hasJellyBean())
                showLoading(false);
        seekBarLayout = (LinearLayout) findViewById(R.id.seekBarContainer);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        videoView = (SurfaceView) findViewById(R.id.VideoView);
        videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                onVideoClick(v);
            }
        });
        // The first layout follows the orientation read in onCreate; later changes arrive through
        // onConfigurationChanged.
        if(landscape)
            setLandscape();
        else
            setPortrait();

        // In landscape, when the system bars become visible again this acts like a tap on the
        // video, so the controls appear together with the bars.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && landscape) {
                    onVideoClick(videoView);
                }
            }
        });

        // Seeking and swipe-to-switch-tabs exist only for videos that are not live streams.
        if (videoType != LIVESTREAM) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only drags by the user count, and none while an earlier seek is still
                    // pending. The label shows the dragged time; during an ad it is wrapped as
                    // Ad(mm:ss).
                    if (fromUser && !blockSearching) {
                        newPosition = progress;
                        updateSeekBar(newPosition);
                        if ((preAd || postAd)) {
                            currentTime.setText("Ad(" + getTime(newPosition) + ")");
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Playback pauses for the drag, so the progress updater, which needs a playing
                    // player, does not move the thumb back.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying() && !blockSearching) {
                        pauseVideo();
                    }
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (!blockSearching && !isSeeking) {
                        isSeeking = true;
                        blockSearching = true;
                        if (pauseButton.getVisibility() != View.GONE) {
                            pauseButton.setVisibility(View.GONE);
                        }
                        // The seek bar uses absolute times and the player counts from the start
                        // offset, so the offset is subtracted. With positionOffset 30000 and a
                        // drag to 45000, the player seeks to 15000 ms.
                        int seek = newPosition - positionOffset;
                        if (!isRemoteMediaPlaying())
                            mMediaPlayer.seekTo(seek);
                        else
                            try {
                                // For a cast session the same value goes to the receiver, and the
                                // spinner stays until a PLAYING status hides it.
                                showLoading(true);
                                mCastManager.seek(seek);
                            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                                e.printStackTrace();
                            }
                    }
                }
            });
            // Flings on the info area and on the comments list switch between the two tabs, as
            // handled in MyGestureDetector.
            gestureDetector = new GestureDetector(activity, new MyGestureDetector());
            gestureListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    return gestureDetector.onTouchEvent(event);
                }
            };

            infoContainer.setOnClickListener(this);
            infoContainer.setOnTouchListener(gestureListener);
            commentsList.setOnTouchListener(gestureListener);
        }
    }

    private void setupTabHost() {
        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();

        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        setupTab(new TextView(this), getResources().getString(R.string.infoTab),
                R.id.textVideoTabLayout);

        // The comments tab exists only for NORMAL and USER videos; for other types its layout is
        // hidden.
        if (videoType == NORMAL || videoType == USER)
            setupTab(new TextView(this), getResources().getString(R.string.commentsTab),
                    R.id.commentsVideoTabLayout);
        else
            findViewById(R.id.commentsVideoTabLayout).setVisibility(View.GONE);

        // The social pop-up buttons follow the info tab: shown on tab 0, hidden on any other tab.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                if (mTabHost.getCurrentTab() == 0) {
                    showSocialPopUpButtons();
                } else {
                    hideSocialPopUpButtons();
                }
            }
        });
        mTabHost.setCurrentTab(0);
        setupInfoTab();
    }

    /**
     * Fills the info tab from intent extras; the title comes from the field set by getVideoPath.
     * The literal text "null" in a date or introduction extra counts as no value and leaves the
     * view unchanged.
     */
    private void setupInfoTab() {

        Intent intent = getIntent();
        if (intent.hasExtra("header")) {
            TextView videoTitle = (TextView) findViewById(R.id.videoTitle);
            videoTitle.setText(title);
        }
        if (intent.hasExtra("publishDate")) {
            String date = intent.getStringExtra("publishDate");
            if (!date .equals("null")) {
                TextView videoDate = (TextView) findViewById(R.id.videoDate);
                videoDate.setText(date);
            }
        }
        if (intent.hasExtra("introduction")) {
            String description = intent.getStringExtra("introduction");
            if (!description.equals("null")) {
                TextView introduction = (TextView) findViewById(R.id.videoDescription);
                introduction.setText(description);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keeps landscape in step with the layout, since hideSeekBarTimer and the system UI
        // listener read it to decide on full screen.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscape();
            landscape = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortrait();
            landscape = false;
        }
    }

    /**
     * Hides the action bar, info area and ad wrapper and enters full screen. The 16:9 size set
     * here is replaced by setVideoSize(true): for a DeviceFeatures.width of 1920 it first becomes
     * 1920 × 1080, then 1880 × 1057, since 1880 × 9 / 16 = 1057.5 is truncated.
     */
    private void setLandscape() {
        getSupportActionBar().hide();
        if (infoContainer.getVisibility() != View.GONE)
            infoContainer.setVisibility(View.GONE);
        if (WVW.getVisibility() != View.GONE)
            WVW.setVisibility(View.GONE);
        DeviceFeatures deviceFeatures = new DeviceFeatures(this);
        mVideoWidth = deviceFeatures.width;
        mVideoHeight = (int)(mVideoWidth*9/16.f);
        videoView.getLayoutParams().width = mVideoWidth;
        videoView.getLayoutParams().height = mVideoHeight;
        fullScreen();
        setVideoSize(true);
        hideSocialPopUpButtons();
    }

    /**
     * Restores the action bar and system bars. Live streams keep the info area hidden and center
     * the player vertically, while other types show the info area again. Social buttons return
     * only when the info tab is current.
     */
    private void setPortrait() {
        getSupportActionBar().show();
        if (Utils.hasHoneycomb())
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        else
            getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);

        if (videoType == LIVESTREAM) {
            infoContainer.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            lParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            container.setLayoutParams(lParams);
            if (WVW.getVisibility() != View.GONE)
                WVW.setVisibility(View.GONE);
        } else {
            if (infoContainer.getVisibility() != View.VISIBLE)
                infoContainer.setVisibility(View.VISIBLE);
        }
        setVideoSize(false);
        if (mTabHost != null && mTabHost.getCurrentTab() == 0)
            showSocialPopUpButtons();
    }

    /**
     * Sizes the surface to DeviceFeatures.width minus 40 px at 16:9; for example, 1080 gives 1040
     * × 585. The wrapper fills the screen in full screen and wraps the surface otherwise.
     */
    private void setVideoSize(boolean fullscreen) {
        DeviceFeatures deviceFeatures = new DeviceFeatures(this);
        mVideoWidth = deviceFeatures.width - 40;
        mVideoHeight = (int)(mVideoWidth*9/16.f);
        videoView.getLayoutParams().width = mVideoWidth;
        videoView.getLayoutParams().height = mVideoHeight;
        container.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        if (fullscreen){
            container.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        } else {
            container.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Picks the source for the next playback and starts preparing it. setDataSource only succeeds
     * on an idle player (new or just reset); otherwise the exception is dropped by the catch below
     * and nothing is prepared. Order of choice: an ad when preAd or postAd is set, then a
     * connected Cast session, which gets no local path, then the main video.
     */
    private void configureVideo() {
        doCleanUp();
        try {
            String path = null;
            if (preAd || postAd) {
                // The skip label acts only after five seconds of ad playback, once
                // startPlayProgressUpdater has set allowedCloseAd.
                countBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (allowedCloseAd) {
                            closeAd();
                        }
                    }
                });
                path = prePath;
                isPlayingAd = true;
                getSupportActionBar().hide();
            } else if (mCastManager.isConnected()) {
                // With a Cast session the local player gets no source. If the receiver already
                // holds this URL, the controls mirror its state; otherwise the video is sent to
                // it.
                UpdateSenderUI(UiSender.CONNECTED);
                if (isRemoteMediaLoaded() && getRemoteMediaUrl().equals(getVideoPath())) {
                    UpdateSenderUI(UiSender.MEDIA_LOADED);
                    if (isRemoteMediaPlaying())
                        UpdateSenderUI(UiSender.PLAYING);
                    else if (isRemoteMediaPaused())
                        UpdateSenderUI(UiSender.PAUSED);
                }
                else {
                    sendVideoToChromecast();
                }

            } else {
                // A nonzero positionOffset is passed as a start parameter in seconds; 90500 ms
                // gives origPath + "?start=90.50".
                if (positionOffset != 0) {
                    String start = "?start=";
                    start += getUnbuferedTime(positionOffset);
                    path = origPath+start;
                } else
                    path = origPath;
            }

            if (path != null) {
                // Live streams, like other videos, are prepared in the background and start from
                // onPrepared and onVideoSizeChanged.
                mMediaPlayer.setDataSource(path);
                if (videoType == LIVESTREAM) {
                    mMediaPlayer.setDisplay(holder);
                    mMediaPlayer.prepareAsync();
                    mMediaPlayer.setOnBufferingUpdateListener(this);
                    mMediaPlayer.setOnCompletionListener(this);
                    mMediaPlayer.setOnPreparedListener(this);
                    mMediaPlayer.setOnVideoSizeChangedListener(this);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setOnErrorListener(this);
                } else {
                    mMediaPlayer.setDisplay(holder);
                    mMediaPlayer.prepareAsync();
                    mMediaPlayer.setOnBufferingUpdateListener(this);
                    mMediaPlayer.setOnCompletionListener(this);
                    mMediaPlayer.setOnPreparedListener(this);
                    mMediaPlayer.setOnVideoSizeChangedListener(this);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Seek completion resumes playback only for the main video; ads get no seek
                    // callback.
                    if (!preAd && !postAd) {
                        mMediaPlayer.setOnSeekCompleteListener(this);
                    }
                    mMediaPlayer.setOnErrorListener(this);
                }
            }
        }catch (Exception ignored){

        }
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Converts the buffered percentage into a secondary seek bar position on the same absolute
        // scale as the progress. With duration 200000 ms and 25 percent, the bar shows 50000 plus
        // positionOffset; at 100 percent it shows the full duration.
        int mDuration = duration;
        int newProgress = (int) (mDuration * percent / 100.0f);
        if (percent < 100)
            seekBar.setSecondaryProgress(newProgress + positionOffset);
        else if (percent == 100)
            seekBar.setSecondaryProgress(mDuration);
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
            // Playback waits for both the surface and the ad decision. While an ad page is still
            // loading, its WebChromeClient calls configureVideo instead.
            if (isCheckedAd)
                configureVideo();
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero width or height counts as a failed start: the player is stopped and reset, and
        // the same source is configured again. A real size is stored and starts playback if
        // onPrepared has already arrived.
        if (width == 0 || height == 0) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mIsVideoReadyToBePlayed = false;
            mIsVideoSizeKnown = false;
            configureVideo();
        } else {
            mIsVideoSizeKnown = true;
            mVideoWidth = width;
            mVideoHeight = height;
            if (mIsVideoReadyToBePlayed) {
                startVideoPlayback();
            }
        }
    }

    public void onPrepared(MediaPlayer mp) {
        // The other half of the prepared-and-sized pair; whichever callback arrives second starts
        // playback.
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    private void releaseMediaPlayer() {
        // Stops and releases the player, ignoring errors from a player that is unprepared or has
        // failed, and sets the field to null in every case so later code builds a new one.
        if (mMediaPlayer != null) {
            try {
                if(mMediaPlayer.isPlaying()){
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            } catch(Exception ignored) {

            }
            mMediaPlayer = null;
        }
    }

    private void doCleanUp() {
        // Clears the size and readiness state so the two callbacks for the next source start from
        // scratch.
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    private void startVideoPlayback() {
        // Logs the view, then reads the duration only while it is still 0, so the seek bar range
        // is set once per source. It then swaps the art image for the video and starts the player.
        logStats();
        if (duration == 0) {
            duration = mMediaPlayer.getDuration();
            initializeSeekBar(duration);
        }
        showLoading(false);
        hideView(ArtImage);
        showView(videoView);
        resumeVideo();
    }

    private void startPlayProgressUpdater() {

        // Runs once, then reposts itself every 1000 ms as long as an ad plays, the local player
        // plays with no pending seek, or the Cast receiver plays. When none of these holds, the
        // chain ends; a later resumeVideo or PLAYING status starts it again.
        boolean shouldUpdate = false;
        if (isPlayingAd) {
            // Ad countdown from the player position in whole seconds. At 2300 ms the integer
            // division gives 2 and the label reads "Skip Ad in 3"; from 5000 ms on, the label
            // switches once to the skip text and closing is allowed.
            int x = Math.round(5 - (this.mMediaPlayer.getCurrentPosition() / 1000));
            if (x > 0) {
                countBack.setText("Skip Ad in " + x);
            } else {
                if (!allowedCloseAd) {
                    countBack.setText("Skip >|");
                    allowedCloseAd = true;
                }
            }
            shouldUpdate = true;
        } else if (mMediaPlayer != null && mMediaPlayer.isPlaying() && !blockSearching) {
            // Seek bar positions are absolute, so the start offset is added to the player
            // position.
            position = mMediaPlayer.getCurrentPosition() + positionOffset;
            shouldUpdate = true;
        } else if (isRemoteMediaPlaying()) {
            try {
                position = Math.round(mCastManager.getCurrentMediaPosition());
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
            shouldUpdate = true;
        }

        if (shouldUpdate) {
            updateSeekBar( position);
            Runnable nextUpdate = new Runnable() {
                public void run() {
                    try {
                        startPlayProgressUpdater();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            };
            handler.postDelayed(nextUpdate, 1000);
        }
    }

    private void onVideoClick(View v) {
        // One tap handler with four outcomes, checked in this order. During an ad it closes the ad
        // and opens the ad link in WebViewActivity. After completion it restarts: a full replay
        // when the three retries ended in error, else a seek to 0. With the controls shown and no
        // Cast session it hides them; otherwise it shows them and restarts the hide timer.
        Log.d(TAG, "onVideoClick");
        if (isPlayingAd) {
            goToAdPath = true;
            closeAd();
            Intent i = new Intent(activity, WebViewActivity.class);
            i.putExtra("url", adClickPath);
            try {
                startActivity(i);
            } catch (Exception ignored) {

            }
        } else if (videoCompleted) {
            if (attempt == 3 && errorPlaying) {
                attempt = 0;
                errorPlaying = false;
                findViewById(R.id.errorMessage).setVisibility(View.GONE);
                replayVideo();
            } else {
                if(mMediaPlayer!=null)
                mMediaPlayer.seekTo(0);
            }
            videoCompleted = false;
        } else if (isShownSeekBar && !mCastManager.isConnected()) {
            isShownSeekBar = hideVideoControls();
            hideSeekBarTimer();
        } else {
            // Any pending hide is cancelled before the controls are shown; hideSeekBarTimer below
            // posts a fresh 2.5-second hide.
            if (seekBarHandler != null) {
                if (seekBarThread != null) {
                    seekBarHandler.removeCallbacks(seekBarThread);
                    seekBarThread.interrupt();
                }
            }
            showVideoControls();
            isShownSeekBar = true;
            hideSeekBarTimer();
        }
    }

    private void showVideoControls() {
        hideView(playButton);
        hideView(replayButton);
        showView(pauseButton);
        showView(seekBarLayout);
    }

    /**
     * Returns the false from hideView, so callers can store the result straight into
     * isShownSeekBar.
     */
    private boolean hideVideoControls() {
        hideView(pauseButton);
        hideView(playButton);
        hideView(replayButton);
        return hideView(seekBarLayout);
    }

    /**
     * Moves only VISIBLE views to INVISIBLE, so GONE views stay GONE and the layout keeps their
     * space. The fixed false return records the controls as hidden.
     */
    private boolean hideView(View v) {
        if (v.getVisibility() == View.VISIBLE)
            v.setVisibility(View.INVISIBLE);
        return false;
    }

    /**
     * Counterpart of hideView; its fixed true return records the controls as shown.
     */
    private boolean showView(View v) {
        if (v.getVisibility() != View.VISIBLE)
            v.setVisibility(View.VISIBLE);
        return true;
    }

    private void pauseVideo(View v) {
        // The tapped pause button is swapped for the play button. A remote session toggles the
        // receiver; otherwise the local player pauses.
        hideView(v);
        showView(playButton);
        if (isRemoteMediaPlaying())
            togglePlayback();
        else
            pauseVideo();
    }

    private void pauseVideo() {
        if (mMediaPlayer != null) {
            if(mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
        }
    }

    private void resumeVideo(View v) {
        showView(pauseButton);
        resumeVideo();
    }

    private void replayVideo(View v) {
        hideView(replayButton);
        replayVideo();
    }
    private void replayVideo() {
        // Unlocks the orientation that onCompletion may have fixed to portrait, then starts the
        // main video again. With no player (after onStop), a new one is built, the surface
        // callback is added and the player is configured directly. Otherwise the existing player
        // is stopped and reset so configureVideo can set its source again.
        Log.d(TAG,"replayVideo");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        showLoading(true);
        if(mMediaPlayer==null){
            mMediaPlayer = new MediaPlayer();
            holder=videoView.getHolder();
            holder.addCallback(this);
            hideView(ArtImage);
            showView(videoView);
            configureVideo();
        }else {
            hideView(ArtImage);
            showView(videoView);
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mIsVideoReadyToBePlayed = false;
            mIsVideoSizeKnown = false;

            try {
                positionOffset = 0;
                configureVideo();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void resumeVideo() {
        // Clears the seek flags and the completion state. It then either toggles the Cast receiver
        // (main video with a session) or starts the local player with the progress updater and the
        // hide timer. With no local player it returns before the skip label is updated.
        isSeeking = false;
        blockSearching = false;
        hideView(playButton);
        hideView(replayButton);
        videoCompleted = false;
        if (!isPlayingAd && mCastManager.isConnected()) {
            togglePlayback();
        } else {

            if (mMediaPlayer == null)
                return;

            mMediaPlayer.start();
            startPlayProgressUpdater();
            hideSeekBarTimer();
        }


        // The skip label shows only while an ad source is set.
        if (preAd || postAd) {
            countBack.setVisibility(View.VISIBLE);
        } else {
            countBack.setVisibility(View.GONE);
        }
    }

    private String getTime(int time) {
        // Formats milliseconds as mm:ss, with minutes not wrapped at an hour. 125000 ms gives t =
        // 125, then 2 minutes and 5 seconds, "02:05"; 3725000 ms gives "62:05". The format string
        // is built as %02d.
        float f = time / 1000.f;
        int t = (int) f;
        f = t / 60.f;
        int minutes = (int) f;
        int s = t - (minutes * 60);
        String format = String.format(Locale.US,"%%0%dd", 2);
        String minutess = String.format(format, minutes);
        String seconds = String.format(format, s);
        return minutess + ":" + seconds;
    }

    private String getUnbuferedTime(int time) {
        // Seconds with two decimals for the start URL parameter. DecimalFormat follows the default
        // locale, so a comma separator is replaced by a dot; 90500 ms gives "90.50" in every
        // locale.
        float f = time / 1000.f;
        DecimalFormat df = new DecimalFormat("0.00");
        String value = df.format(f);
        value = value.replace(",", ".");
        return value;
    }

    private void hideSeekBarTimer() {
        // Schedules the controls to hide 2.5 seconds from now. The runnable is built once and
        // reused, and each call removes the pending post first, so repeated taps push the hide
        // back. No runnable is built while a Cast session is connected.
        if (seekBarThread == null && !mCastManager.isConnected()) {
            seekBarThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Controls stay visible while paused, because the hide only happens while
                        // the local player is playing.
                        if (mMediaPlayer.isPlaying()) {
                            if (landscape) {
                                fullScreen();
                            }
                            isShownSeekBar = hideView(seekBarLayout);
                            hideView(pauseButton);
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
        } else
            seekBarHandler.removeCallbacks(seekBarThread);
        seekBarHandler.postDelayed(seekBarThread, 2500);
    }

    private void fullScreen() {
        // The conditional operator binds more loosely than |, so an ad gets only the low-profile
        // flag (dimmed bars). The main video gets all four flags OR-ed together, which hides the
        // status and navigation bars. When Utils.hasHoneycomb is false, only the window
        // full-screen flag is set.
        if (Utils.hasHoneycomb())
            getWindow().getDecorView().setSystemUiVisibility((isPlayingAd) ?
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        else
            getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
    }

    public void onSeekComplete(MediaPlayer mp) {
        // A finished local seek restarts playback, which also clears isSeeking and blockSearching.
        resumeVideo();
    }

    /**
     * Both branches count as retryable failures: the media server died, or
     * an unknown error with Integer.MIN_VALUE as extra. Returning false makes
     * MediaPlayer call onCompletion, and onCompletion sees errorPlaying and reconfigures with the
     * path rebuilt here. Returning true ends the retries with no completion callback.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorPlaying = true;
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == Integer.MIN_VALUE)) {
            // Errors arriving with attempt 0, 1 and 2 retry with the paths for counts 1, 2 and 3,
            // the last reusing the count-2 path. The fourth such error shows the final message.
            if (attempt >= 3) {
                TextView errorTxt = (TextView) findViewById(R.id.errorMessage);
                errorTxt.setText(getResources().getString(R.string.file_error2));
                errorTxt.setVisibility(View.VISIBLE);
                showLoading(false);
                return true;
            } else {
                showLoading(true);
                attempt++;
                // errorPlaying is already true, so getVideoPath rebuilds origPath for the new
                // count; onCompletion then configures the player with it.
                getVideoPath();
            }
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) {
            TextView errorTxt = (TextView) findViewById(R.id.errorMessage);
            errorTxt.setText(getResources().getString(R.string.file_error));
            errorTxt.setVisibility(View.VISIBLE);
            showLoading(false);
            return true;
        }
        return false;
    }


    public void onCompletion(MediaPlayer player) {
        // Every completion resets the positions and the seek bar, then takes the first matching
        // case. An error resets the player and reconfigures it; a finished ad is closed. A
        // finished main video shows the replay button and either requests a post-roll page, or
        // shows the art image, turning to portrait first if in landscape.
        videoCompleted = true;
        position = 0;
        newPosition = 0;
        positionOffset = 0;
        updateSeekBar(0);
        if (errorPlaying) {
            player.reset();
            configureVideo();
            errorPlaying = false;
        } else if (isPlayingAd) {
            closeAd();
        } else {
            showView(replayButton);

            if (resolution != DisplayMetrics.DENSITY_LOW && AuxAdClass.showPrerollAdAfterVideo(activity)) {
                // For the post-roll, isCheckedAd false lets the page's load progress call
                // configureVideo, postAd makes it play prePath, and duration 0 gives the ad its
                // own seek bar range.
                postAd = true;
                isCheckedAd = false;
                duration = 0;
                player.reset();
                jSI = new JavaScriptInterface(this);
                configureWebView();
            } else {
                if (landscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                showView(ArtImage);
                hideView(videoView);
            }
        }
    }

    private void setupTab(final View view, final String tag, final int layoutId) {
        View tabview = createTabView(mTabHost.getContext(), tag, view);

        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(layoutId));
    }

    /**
     * Inflates the tab indicator against the given view's parent only for layout parameters
     * (attach is false). A new TextView has no parent, so null is passed.
     */
    private static View createTabView(final Context context, final String text, final View view) {
        View tabView = LayoutInflater.from(context).inflate(R.layout.tabs_bg, (ViewGroup) view.getParent(), false);
        TextView tv = (TextView) tabView.findViewById(R.id.tabsText);
        tv.setText(text);
        return tabView;
    }


    public Intent getShareIntent() {
        // Plain-text send intent carrying the URL from getShareUrl.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareUrl());
        return sendIntent;
    }

    public String getShareUrl() {
        // The language code goes into the host name. USER videos use the shareUrl extra when
        // present and otherwise the bare host; live streams share the live page and normal videos
        // the page for their id.
        String shareUrl = "https://www.gamesite.";
        shareUrl +=getLanguage() + ".example";
        switch (videoType) {
            case LIVESTREAM:
                shareUrl += "/live/";
                break;
            case USER:
                if (getIntent().hasExtra("shareUrl"))
                    shareUrl = getIntent().getStringExtra("shareUrl");
                break;
            case NORMAL:
                shareUrl += "/grtv/?id=" + videoId;
                break;
        }
        return shareUrl;
    }


    public String getHeader() {
        return title;
    }

    private String getTypeString() {
        String typeString;
        switch (videoType) {
            case LIVESTREAM:
                typeString = "LiveStream";
                break;
            case USER:
                typeString = "userVideo";
                break;
            case NORMAL:
            default:
                typeString = "GRTV";
                break;
        }
        return typeString;
    }
    private void closeAd() {
        // Ends an ad of either kind. The player is reset and duration set to zero so the next
        // source gets a fresh seek bar range. After a pre-roll that was not clicked, the main
        // video is configured here; after a post-roll or a click-through, postAd is cleared and
        // nothing is loaded.
        isPlayingAd = false;
        allowedCloseAd = false;
        preAd = false;
        if (countBack != null && countBack.getVisibility() != View.GONE)
            countBack.setVisibility(View.GONE);

        getSupportActionBar().show();
        // A post-roll returns to the replay screen with the replay button shown and the ad wrapper
        // hidden. Otherwise the spinner covers the switch to the main video, except for live
        // streams when Utils.hasJellyBean is false.
        if (postAd) {
            showView(replayButton);
            hideView(WVW);
        }else if (videoType != LIVESTREAM || Utils.hasJellyBean() )
            showLoading(true);

        duration = 0;
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
        if (!goToAdPath && !postAd) {
            configureVideo();
        } else {
            postAd = false;
        }
    }

    public class JavaScriptInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void data(String path, String click) {
            preAd = true;
            prePath = path;
            adClickPath = click;

            Log.e(TAG, prePath);
        }

        /**
         * The page calls this to end the ad, and the work runs on the UI thread. isCheckedAd is
         * set first so the progress callback does not configure the player again.
         */
        @JavascriptInterface
        public void performclick() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isCheckedAd = true;
                    closeAd();
                }
            });
        }
    }

    private void configureWebView() {
        // Loads the video ad page from the ad server
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.getSettings().setJavaScriptEnabled(true);
        // Both names map to the same object, so the page can reach data and performclick through
        // either one.
        wv.addJavascriptInterface(jSI, "video");
        wv.addJavascriptInterface(jSI, "closeAd");
        wv.getSettings().setSupportZoom(false);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                activity.setProgress(progress * 1000);
                // Full load progress is the signal to start the player; isCheckedAd stops later
                // reports of 100 from configuring it again.
                if (progress == 100 && !isCheckedAd ) {
                    isCheckedAd = true;
                    configureVideo();
                }
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Any load error drops the ad and closes the whole screen.
                closeAd();
                activity.finish();
            }
        });
        // The cache is cleared and getOpenXPath adds a random nocache value, so each ad request
        // reaches the server.
        wv.clearCache(true);

        wv.loadUrl(getOpenXPath());
    }

    private void logStats() {
        // Sends one view-count request per activity instance, on the first start of the main
        // video; ads are never counted. The type parameter follows videoType, for example
        // "&type=userVideo".
        if(!areStatsLogged&&!preAd&&!postAd){
            String typeString = "";
            switch (videoType) {
                case LIVESTREAM:
                    typeString= "&type=liveStream";
                    break;
                case USER:
                    typeString= "&type=userVideo";
                    break;
                case NORMAL:
                default:
                    typeString= "&type=normal";
                    break;
            }

            String path =  "https://www.gamesite." +getLanguage()+".example/grtv/insert_grtv_stats.php?id="+videoId+typeString;
            taskLogStat = new RequestTask().execute(path);
            areStatsLogged=true;
        }
    }

    public String getNewCommentUrl() {
        // Live streams carry no id parameter; USER videos are keyed by userVideoId and all other
        // types by grtvId.
        String commentsUrl =  "https://www.gamesite." +getLanguage()+".example/smartphone/comments_app.php?appversion=15";
        switch (videoType){
            case LIVESTREAM:
                break;
            case USER:
                commentsUrl+="&userVideoId="+videoId;
                break;
            case NORMAL:
            default:
                commentsUrl+="&grtvId="+videoId;
                break;
        }

        return commentsUrl;
    }

    public String getCommentListUrl() {

        // Same base URL and id parameter as getNewCommentUrl, plus paging. Page 1 is used right
        // after a new comment was inserted, otherwise the page from loadInfo, and live streams get
        // no page at all. A refresh adds the reloadingSoFar flag.
        String commentsUrl =  "https://www.gamesite." +getLanguage()+".example/smartphone/comments_app.php?appversion=15";
        switch (videoType){
            case LIVESTREAM:
                break;
            case USER:
                commentsUrl+="&userVideoId="+videoId;
                break;
            case NORMAL:
            default:
                commentsUrl+="&grtvId="+videoId;
                break;
        }


        if (loadInfo != null && videoType!=LIVESTREAM ) {
            if (newCommentInserted)
                commentsUrl += "&page=" + 1;
            else
                commentsUrl += "&page=" + loadInfo.getPage();
        }
        if (getResfreshing())
            commentsUrl += "&reloadingSoFar";

        return commentsUrl;
    }


    public int getAnalyticThreadId() {
        return videoId;
    }

    private String getVideoPath() {
        // Derives videoType, title and origPath from the intent on the first call and again
        // whenever errorPlaying is set; other calls return the stored path. A LiveStream extra
        // wins. Otherwise a videoType extra of userVideo selects the file by id, and anything else
        // is NORMAL.
        if (!isTypeSet || errorPlaying) {
            String pathName = getIntent().getStringExtra("LiveStream");
            if (pathName != null) {
                isTypeSet = true;
                origPath = pathName;
                title = getIntent().getStringExtra("title");
                videoType = LIVESTREAM;
            } else {
                if (!getIntent().hasExtra("videoType") || !getIntent().getStringExtra("videoType").equals("userVideo")) {
                    videoType = NORMAL;
                    // For NORMAL videos the attempt count picks the location: 0 is the file name
                    // at the root, 1 the same name under mp4/, and 2 the count-1 path with every
                    // "mp4" replaced by "3gp". For a file a.mp4 this gives a.mp4, then mp4/a.mp4,
                    // then 3gp/a.3gp; other counts keep the last path.
                    if (attempt == 0)
                        origPath="https://media.gamesite.dk.example/"+getIntent().getStringExtra("filename");
                    if (attempt == 1) {
                        origPath="https://media.gamesite.dk.example/"+ "mp4/" + getIntent().getStringExtra("filename");
                    }
                    if (attempt == 2) {
                        origPath = origPath.replaceAll("mp4", "3gp");
                    }
                } else {
                    videoType = USER;
                    origPath="https://media.gamesite.dk.example/"+ "user/" + videoId + ".mp4";
                }
                isTypeSet = true;
                title = getIntent().getStringExtra("header");
            }
        }
        return origPath;
    }

    public String getOpenXPath() {
        // A random value from 0 to 999 as nocache makes each ad page URL differ.
        Random randomGenerator = new Random();
        int randomInt = randomGenerator.nextInt(1000);
        String path="https://www.gamesite.dk.example/ads/ads_embed.php?lang=";

        path +=getLanguage()+"&platform=android&adid=videoad&nocache="+randomInt;

        Log.e(TAG, path);
        return path;
    }

    public String getImagePath() {
        return getIntent().getStringExtra("imagePath");
    }
    public String getArtImagePath() {
        return getIntent().getStringExtra("artImagePath");
    }

    public String getActionBarTitle() {
        // USER videos get their own title string; every other type shares the default one.
        String title = "";
        switch (videoType) {
            case USER:
                title = getResources().getString(R.string.title_usertv);
                break;
            default:
                title = getResources().getString(R.string.title_grtv);
                break;
        }
        return title;
    }

    private void sendAnalyticsTracker() {
        // Logs one select_content event for the video, with its type as content_type. The item
        // name is capped at 100 characters by shortening the title: for videoId 42 the suffix "
        // (VideoID: 42)" has 14 characters, so a long title is cut to its first 86.
        if (videoType == LIVESTREAM) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "GRTV");
            bundle.putString("content_type", "Livestream_Video_Play");
            bundle.putString("item_id", "" + videoId);
            String suffix = " (VideoID: " + videoId + ")";
            String itemName = title + suffix;
            bundle.putString("item_name", itemName.length() > 100 ? title.substring(0, 100 - suffix.length()) + suffix : itemName);
            mFirebaseAnalytics.setCurrentScreen(activity, getClass().getSimpleName(), null);
            mFirebaseAnalytics.logEvent("select_content", bundle);
        } else {
            String contentType = videoType == USER ? "User_Video_Play" : "GRTV_Video_Play";
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "GRTV");
            bundle.putString("content_type", contentType);
            bundle.putString("item_id", "" + videoId);
            String suffix = " (VideoID: " + videoId + ")";
            String itemName = title + suffix;
            bundle.putString("item_name", itemName.length() > 100 ? title.substring(0, 100 - suffix.length()) + suffix : itemName);
            mFirebaseAnalytics.setCurrentScreen(activity, getClass().getSimpleName(), null);
            mFirebaseAnalytics.logEvent("select_content", bundle);
        }
    }

    @Override
    public int gerDialogResourceLayout() {
        return R.layout.comment_dialog_old;
    }

    @Override
    public int getMenuResource() {
        return R.menu.video;
    }

    @Override
    public int getRowResourceLayout() {
        return R.layout.row_comments;
    }

    /**
     * Cast callbacks, registered in configureChromecast, that turn receiver events into
     * UpdateSenderUI states.
     */
    protected class MyCastConsumer extends VideoCastConsumerImpl {

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata,
                                           String sessionId, boolean wasLaunched) {
            // A new connection takes over the video unless an ad is playing locally.
            if (!isPlayingAd)
                sendVideoToChromecast();
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            MediaStatus mediaStatus = mCastManager.getMediaStatus();
            int status = mediaStatus.getPlayerState();
            // IDLE is not reported as finished while a load started by sendVideoToChromecast is
            // still pending.
            if (status == MediaStatus.PLAYER_STATE_PLAYING) {
                UpdateSenderUI(UiSender.PLAYING);
                isSeeking = false;
                blockSearching = false;
            } else if (status == MediaStatus.PLAYER_STATE_IDLE) {
                if (!loadingRemoteMedia) {
                    UpdateSenderUI(UiSender.FINISHED);
                }
            }
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            // A successful load ends the loadingRemoteMedia window that hides IDLE states.
            if (statusCode == CastStatusCodes.SUCCESS) {
                loadingRemoteMedia = false;
                UpdateSenderUI(UiSender.MEDIA_LOADED);
            }
        }
        @Override
        public void onConnected() {
            UpdateSenderUI(UiSender.CONNECTED);
        }

        @Override
        public void onDisconnected() {
            UpdateSenderUI(UiSender.DISCONNECTED);
        }

        @Override
        public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
            invalidateOptionsMenu();
        }

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            invalidateOptionsMenu();
        }
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Flings that move more than REL_SWIPE_MAX_OFF_PATH vertically are ignored. A long, fast
         * fling in either direction toggles between the two tabs with (current + 1) % 2, so tab 1
         * goes to 0. Since tab starts at 0, a fling that passes the vertical check but switches
         * nothing also shows the social buttons. Returning false leaves the touch unconsumed.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
                    return false;
                int tab = 0;
                // right to left swipe
                if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                    tab = (mTabHost.getCurrentTab()+1)%2;
                    mTabHost.setCurrentTab(tab);
                }  else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                    tab = (mTabHost.getCurrentTab()+1)%2;
                    mTabHost.setCurrentTab(tab);
                }

                if (tab > 0)
                    hideSocialPopUpButtons();
                else if (tab == 0)
                    showSocialPopUpButtons();

            } catch (Exception ignored) {

            }
            return false;
        }
    }

    @Override
    public void onClick(View view) {
    }

    public void showLoading(boolean active) {
        if (active) {
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mProgress.setVisibility(View.GONE);
        }
    }

    private void showAbusePanel() {
        // Replaces any open abuse dialog with a new one and adds it to the back stack, so Back
        // dismisses it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("abuse");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        MyInfoFragment.newInstance(0 , 2, MyInfoFragment.VIDEOABUSE).show(ft, "abuse");
    }

    @Override
    public void infoFragmentOk(int type, HashMap<String, Object> result) {
        UserFunctions userFunctions;
        switch (type){
            case MyInfoFragment.VIDEOABUSE:
                result.put("sid", LoginObject.recoverSid(whichlang,activity));
                result.put("videoId",videoId);
                userFunctions = new UserFunctions(whichlang, this);
                userFunctions.sendAbuse(result);
                break;
        }

    }

    private void updateSeekBar(final int time) {
        // Sets the thumb and the elapsed label together, both in absolute milliseconds.
        seekBar.setProgress(time);
        currentTime.setText(getTime(time));
    }

    private void initializeSeekBar(final int duration) {
        // The seek bar range is the duration in milliseconds, and the total label uses the same
        // mm:ss format.
        updateSeekBar(0);
        totalTime.setText(getTime(duration));
        seekBar.setMax(duration);
    }

    @Override
    public void onBackPressed() {
        // finishAndRemoveTask also removes the task from the recent apps list. A player that is
        // still loading cannot be stopped; onStop releases it.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
        activity.finishAndRemoveTask();
    }
    private void sendVideoToChromecast() {
        // Sends the main video path, title and art image to the receiver, autoplaying from
        // position 0; nothing happens without an API client. loadingRemoteMedia is raised before
        // loadMedia, and onMediaLoadResult lowers it on success.
        if (mCastManager.getApiClient() != null) {
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, getHeader());

            MediaInfo mediaInfo = new MediaInfo.Builder(getVideoPath())
                    .setContentType("video/mp4")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mediaMetadata)
                    .build();
            String image = getArtImagePath();
            if (image != null) {
                Uri uri = Uri.parse(image);
                WebImage wImage = new WebImage(uri);
                mediaInfo.getMetadata().addImage(wImage);
            }

            try {
                UpdateSenderUI(UiSender.LOADING_MEDIA);
                loadingRemoteMedia = true;
                mCastManager.loadMedia(mediaInfo, true, 0 );
            } catch (IllegalStateException e) {
                Log.e(TAG, "Problem occurred with media during loading", e);
            } catch (Exception e) {
                Log.e(TAG, "Problem opening media during loading", e);
            }
        }
    }
    private void playChromecastVideo( JSONObject customData) {
        try {
            mCastManager.play(customData);
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            e.printStackTrace();
        }
    }
    private void togglePlayback() {
        try {
            mCastManager.togglePlayback();
        } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
            e.printStackTrace();
        }
    }
    private boolean isRemoteMediaPlaying() {
        // Each remote query returns false, or null for the URL, when no session is connected or
        // the manager throws, so a missing session reads as not playing.
        boolean playing = false;
        if (mCastManager.isConnected()) {
            try {
                playing = mCastManager.isRemoteMediaPlaying();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
        return playing;
    }
    private boolean isRemoteMediaPaused() {
        boolean paused = false;
        if (mCastManager.isConnected()) {
            try {
                paused = mCastManager.isRemoteMediaPaused();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
        return paused;
    }
    private boolean isRemoteMediaLoaded() {
        boolean loaded = false;
        if (mCastManager.isConnected()) {
            try {
                loaded = mCastManager.isRemoteMediaLoaded();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }
    private String getRemoteMediaUrl() {
        String url = null;
        if (mCastManager.isConnected()) {
            try {
                url = mCastManager.getRemoteMediaUrl();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
        return url;
    }
    private void UpdateSenderUI(UiSender state) {
        // Maps each cast state to the visible controls. CONNECTED pauses the local player and
        // shows the art image instead of the video. MEDIA_LOADED sets the seek bar range from the
        // receiver's duration, and PLAYING restarts the progress updater. PAUSED shows the
        // receiver position with the play button, LOADING_MEDIA hides every button, and
        // DISCONNECTED and FINISHED leave only the replay button.
        switch (state) {
            case CONNECTED:
                pauseVideo();
                showLoading(true);
                updateSeekBar(0);
                hideVideoControls();
                showView(ArtImage);
                hideView(videoView);
                break;
            case PAUSED:
                try {
                    updateSeekBar((int) mCastManager.getCurrentMediaPosition());
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    e.printStackTrace();
                }
                showView(playButton);
                hideView(pauseButton);
                hideView(replayButton);
                break;
            case PLAYING:
                startPlayProgressUpdater();
                showView(pauseButton);
                hideView(playButton);
                hideView(replayButton);
                showLoading(false);
                break;
            case MEDIA_LOADED:
                try {
                    initializeSeekBar((int) mCastManager.getMediaDuration());
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    e.printStackTrace();
                }
                showLoading(false);
                showVideoControls();
                break;
            case LOADING_MEDIA:
                hideView(pauseButton);
                hideView(replayButton);
                hideView(playButton);
                break;
            case DISCONNECTED:
                updateSeekBar(0);
                // falls through
            case FINISHED:
                hideView(playButton);
                hideView(pauseButton);
                showView(replayButton);
                break;
            default:
                Log.e(TAG,"Incorrect message");
                break;
        }
    }

    @Override
    public void configureChromecast() {
        // Installs MyCastConsumer and passes the launching intent to the cast manager, after the
        // base-class setup.
        super.configureChromecast();
        mCastConsumer = new MyCastConsumer();
        mCastManager.setIntent(getIntent());
    }
}
