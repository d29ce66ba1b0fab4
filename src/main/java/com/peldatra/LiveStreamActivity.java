/*
 * Plays the live stream named by the intent extra "LiveStream", either locally in the VideoView vV
 * or on a Chromecast receiver, optionally preceded by a skippable ad clip. onResume wires the
 * views once, then either loads an ad page into the WebView wv or goes straight to configureVideo.
 * The page's script reports an ad clip through JavaScriptInterface, and configureVideo runs when
 * the page reaches 100% progress, playing that clip if one was reported; closeAd later clears the
 * ad flags and calls configureVideo again for the stream. Cast events arrive through
 * MyCastConsumer and are turned into button visibility by UpdateSenderUI. The shared ad flags
 * steer all of these paths, and setViews must run before anything touches vV, the buttons or
 * mProgress.
 */
package com.peldatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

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

import library.AuxAdClass;
import library.DeviceFeatures;
import library.FetchBitmapTask;
import library.RequestTask;
import library.Utils;

import org.json.JSONObject;

public class LiveStreamActivity extends MyBaseActivity {
    /**
     * Log tag used for cast loading failures and unknown UiSender values.
     */
    private static final String TAG = LiveStreamActivity.class.getSimpleName();

    private Activity activity = null;
    private VideoView vV;
    private ImageView ArtImage;
    private ProgressBar mProgress;
    private ImageView pauseButton;
    private ImageView replayButton;
    private String title;
    /**
     * Read from the "id" extra, 0 when absent; it goes into both the analytics event and the stats
     * query.
     */
    private int videoId = 0;
    /**
     * Created when the activity is constructed, so runnables posted here run on the UI thread and
     * may touch views.
     */
    protected Handler controlsHandler = new Handler();
    /**
     * Never started as a thread; it serves only as the Runnable that controlsHandler posts and
     * removes, so one instance can be cancelled and re-posted.
     */
    private Thread controlsThread;
    /**
     * Drives the once-per-second loop in startPlayProgressUpdater.
     */
    private final Handler preRollCountHandler = new Handler();
    private int mVideoWidth;
    private int mVideoHeight;
    public boolean isSharing = false;
    private boolean areViewsSet = false;
    private WebView wv = null;
    private RelativeLayout WVW = null;
    private ImageView playButton;
    private TextView countBack = null;
    /**
     * Set by the page script through data(); while true, configureVideo plays prePath instead of
     * the stream, and stats and the countdown treat playback as an ad.
     */
    private boolean preAd = false;
    /**
     * Read alongside preAd for the countdown and stats; in closeAd it shows the replay button and
     * hides WVW instead of restarting the stream.
     */
    private boolean postAd = false;
    /**
     * Becomes true once the ad has played 5 seconds; until then taps on the countdown text are
     * ignored.
     */
    private boolean allowedCloseAd = false;
    /**
     * Marks the ad decision as made, so later onResume calls skip the ad page and go straight to
     * configureVideo.
     */
    private boolean isCheckedAd = false;
    /**
     * True while the ad clip plays; it changes completion handling, what a tap on the video does,
     * and which system UI flags fullScreen sets.
     */
    private boolean isPlayingAd = false;
    /**
     * Set when the user taps the ad, so closeAd does not restart the stream behind the opened
     * link.
     */
    private boolean goToAdPath = false;
    /**
     * Ad clip URI from the page script; parsed by configureVideo while preAd is set.
     */
    private String prePath = "";
    private String adClickPath = "";
    public JavaScriptInterface jSI;
    /**
     * Ad page URL built in onResume from the current language.
     */
    private String openxPath;
    /**
     * Set together with errorPlaying so that the next tap on the video replays instead of toggling
     * controls.
     */
    private boolean videoCompleted = false;
    private boolean errorPlaying = false;
    private boolean landscape = false;
    /**
     * Keeps logStats to at most one request per activity instance.
     */
    private boolean areStatsLogged = false;
    private FetchBitmapTask mBitmapDecoderTask;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * True from just before loadMedia until a successful load result, so an IDLE receiver state
     * during loading is not read as playback finished.
     */
    protected boolean loadingRemoteMedia = false;

    /**
     * Kept so onDestroy can cancel a stats request that has not finished.
     */
    private AsyncTask<String, String, String> taskLogStat;
    /**
     * Compared with DisplayMetrics.DENSITY_LOW in onResume; the ad page is loaded only when it
     * differs.
     */
    private int resolution;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        allowInterstitialAd(false);
        // Window features must be requested before any content is set, so this precedes
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // Keeps the display awake for the whole activity; onDestroy clears the flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_livestream);
        setToolBar(true);

        // Initial orientation, read here so setViews can size the video for it.
        landscape = DeviceFeatures.orientationLandscape(this);
        title = getIntent().getStringExtra("title");
        videoId = getIntent().getIntExtra("id", 0);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        activity = this;

        // Must follow the reads of title and videoId and the assignments of mFirebaseAnalytics and
        // activity, which the tracker uses.
        sendAnalyticsTracker();


        final String imagePath = getArtImagePath();

        ArtImage = (ImageView) findViewById(R.id.artImage);

        if (mBitmapDecoderTask != null) {
            mBitmapDecoderTask.cancel(false);
        }

        // With no "artImagePath" extra no fetch starts and ArtImage keeps its layout default.
        if (null != imagePath) {
            // Fetches the cover art in the background; a null bitmap leaves ArtImage untouched.
            mBitmapDecoderTask = new FetchBitmapTask() {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        ArtImage.setImageBitmap(bitmap);
                        Utils.adjustViewBounds(ArtImage);
                        showView(ArtImage);

                        // Clears the field only if it still points at this task, so a newer task's
                        // reference is not lost.
                        if (this == mBitmapDecoderTask) mBitmapDecoderTask = null;
                    }
                }
            };

            Uri baseUri = Uri.parse(imagePath);
            mBitmapDecoderTask.execute(baseUri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A resume with isSharing set is consumed by clearing the flag, leaving the current
        // playback setup as it is.
        if (!isSharing) {
            // Views and listeners are installed once; configureWebView and configureVideo both
            // depend on fields assigned there.
            if (!areViewsSet) {
                setViews();
                if (WVW.getVisibility() != View.GONE)
                    WVW.setVisibility(View.GONE);
                areViewsSet = true;
            }
            // The ad page is loaded only when resolution differs from low density, AuxAdClass
            // allows a pre-roll, and no ad decision has been made; otherwise the decision is
            // marked done and the stream starts directly.
            if (resolution != DisplayMetrics.DENSITY_LOW && AuxAdClass.showPrerollAd(activity) && !isCheckedAd) {
                // The bridge object must exist before configureWebView registers it with the
                // WebView.
                jSI = new JavaScriptInterface(this);
                openxPath = "https://www.peldatra.dk/ads/ads_embed.php?lang=" + getLanguage() + "&platform=android&adid=videoad";
                configureWebView();
            } else {
                isCheckedAd = true;
                configureVideo();
            }
        } else {
            isSharing = false;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the player when hidden; on return, onResume calls configureVideo again because
        // isCheckedAd is already set, reloading the stream without a new ad.
        vV.stopPlayback();
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from WVW before being destroyed; an unfinished stats request is
        // cancelled in the same branch, and any exception here is swallowed.
        super.onDestroy();
        try {
            if (wv != null) {
                WVW.removeView(wv);
                wv.removeAllViews();
                wv.destroy();
                if (taskLogStat != null) {
                    if (taskLogStat.getStatus() != AsyncTask.Status.FINISHED) {
                        taskLogStat.cancel(true);
                        taskLogStat = null;
                    }
                }
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides system bars and resizes the video; portrait restores the bars by API
        // level and shows the toolbar again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen();
            landscape = true;
            setLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (Utils.hasHoneycomb()) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            landscape = false;
            setPortrait();
        }

    }

    @Override
    protected String getToolBarTitle() {
        return getResources().getString(R.string.title_liveStream);
    }

    /**
     * Looks up the player views and installs every playback listener; onResume runs it once per
     * activity instance.
     */
    private void setViews() {
        vV = (VideoView) findViewById(R.id.myVideo);
        countBack = (TextView) findViewById(R.id.closeVideoCount);

        vV.setClickable(true);
        // Only ACTION_UP counts as a tap; returning true consumes the whole gesture, and
        // performClick keeps accessibility click handling working.
        vV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    onVideoClick(v);
                    v.performClick();
                }

                return true;
            }
        });

        // Sizes the video for the orientation read in onCreate; setLandscape also calls
        // fullScreen, which reads isPlayingAd.
        if (landscape) {
            setLandscape();
        } else {
            setPortrait();
        }

        // When the system bars reappear in landscape, for instance after a swipe, this behaves
        // like a tap on the video so controls show and the hide timer restarts.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && landscape) {
                    onVideoClick(vV);
                }

            }
        });

        // Fires for both the ad clip and the stream: art is swapped for video, playback starts,
        // and the countdown runs only for ads.
        vV.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                hideView(ArtImage);
                showView(vV);
                vV.start();
                // logStats ignores ad playback, so only the stream is counted.
                logStats();

                if (preAd || postAd) {
                    startPlayProgressUpdater();
                    countBack.setVisibility(View.VISIBLE);

                } else {
                    countBack.setVisibility(View.GONE);
                }

                mProgress.setVisibility(View.GONE);

            }
        });

        vV.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Finishing the ad goes through closeAd, which loads the stream; finishing the
                // stream offers replay.
                if (!isPlayingAd) {
                    videoCompleted = true;
                    showView(replayButton);
                } else {
                    closeAd();
                }

            }
        });

        vV.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Marks the failure so a tap replays; returning false leaves the error to
                // VideoView's default handling.
                mProgress.setVisibility(View.GONE);
                errorPlaying = true;
                return false;
            }
        });

        // Assigned here, after the listeners are set but before any of them can fire, since they
        // use it.
        mProgress = (ProgressBar) findViewById(R.id.progress);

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
                // Replay targets the receiver when a cast session is up, otherwise restarts local
                // playback.
                if (mCastManager.isConnected()) {
                    sendVideoToChromecast();
                } else {
                    replayVideo(v);
                }
            }
        });

        wv = (WebView) findViewById(R.id.GRTVAdWebView);
        WVW = (RelativeLayout) findViewById(R.id.GRTVWebViewWrapper);

        if (landscape) {
            fullScreen();
        }
    }

    /**
     * Hides the toolbar and enters full screen; the final video size comes from setVideoSize.
     */
    public void setLandscape() {
        getSupportActionBar().hide();
        DeviceFeatures df = new DeviceFeatures(this);
        mVideoWidth = df.width;
        mVideoHeight = (int) (mVideoWidth * 9 / 16f);
        vV.getLayoutParams().width = mVideoWidth;
        vV.getLayoutParams().height = mVideoHeight;
        fullScreen();
        setVideoSize(true);

    }

    public void setPortrait() {
        getSupportActionBar().show();

        if (Utils.hasHoneycomb()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setVideoSize(false);
    }

    /**
     * Width is the screen width minus 40 pixels and height keeps 16:9; for a 1080-pixel-wide
     * screen that gives 1040 by 585.
     */
    public void setVideoSize(boolean isFullScreen) {
        DeviceFeatures df = new DeviceFeatures(this);

        mVideoWidth = df.width - 40;

        mVideoHeight = (int) (mVideoWidth * 9 / 16f);
        vV.getLayoutParams().width = mVideoWidth;
        vV.getLayoutParams().height = mVideoHeight;
    }

    /**
     * Picks the source: the ad clip while preAd or postAd is set, otherwise the stream, either
     * locally or on a connected receiver; exceptions are printed and leave video null, so nothing
     * is loaded.
     */
    private void configureVideo() {
        Uri video = null;
        try {
            if (preAd || postAd) {
                // The countdown text doubles as the skip button, but closes the ad only after
                // allowedCloseAd is set.
                countBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (allowedCloseAd) {
                            closeAd();
                        }
                    }
                });

                video = Uri.parse(prePath);
                isPlayingAd = true;
                getSupportActionBar().hide();
            } else {
                if (mCastManager.isConnected()) {
                    UpdateSenderUI(UiSender.CONNECTED);
                    // If the receiver already holds this stream, the UI mirrors its state instead
                    // of reloading it; otherwise the stream is sent.
                    if (isRemoteMediaLoaded() && getRemoteMediaUrl().equals(getVideoPath())) {
                        UpdateSenderUI(UiSender.MEDIA_LOADED);
                        if (isRemoteMediaPlaying()) {
                            UpdateSenderUI(UiSender.PLAYING);
                        } else if (isRemoteMediaPaused()) {
                            UpdateSenderUI(UiSender.PAUSED);
                        }
                    } else {
                        sendVideoToChromecast();
                    }
                } else {
                    video = Uri.parse(getVideoPath());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only the ad and local branches set video; on the cast branch vV is not loaded. Playback
        // starts later in the prepared listener.
        if (null != video) {
            showView(vV);
            vV.setVideoURI(video);
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the ad: flags are cleared first so the configureVideo call below takes the stream
     * branch rather than replaying the clip.
     */
    private void closeAd() {
        isPlayingAd = false;
        preAd = false;
        allowedCloseAd = false;
        if (null != countBack) {
            if (countBack.getVisibility() != View.GONE) {
                countBack.setVisibility(View.GONE);
            }
        }
        getSupportActionBar().show();

        // preAd was cleared above, so only postAd decides whether to show replay instead of
        // restarting.
        if (postAd) {
            showView(replayButton);
            hideView(WVW);
        }

        mProgress.setVisibility(View.VISIBLE);

        if (vV.isPlaying()) {
            vV.stopPlayback();
        }
        // After a tap on the ad, or when postAd is set, the stream is not restarted here; postAd
        // is cleared instead.
        if (!goToAdPath && !postAd) {
            configureVideo();
        } else {
            postAd = false;
        }
    }

    /**
     * Prepares the ad page: JavaScript is enabled so the page can call the bridge, and the same
     * object is registered under both names "video" and "closeAd".
     */
    private void configureWebView() {
        WebSettings webSettings = wv.getSettings();
        webSettings.setBuiltInZoomControls(false);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(jSI, "video");
        wv.addJavascriptInterface(jSI, "closeAd");
        wv.getSettings().setSupportZoom(false);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Page progress runs from 0 to 100 and is scaled by 1000 before being passed to
                // the window.
                activity.setProgress(progress * 1000);
                // Full load is the point where the ad decision is made; the page script must have
                // called data() before this for the ad clip to play.
                if (progress == 100) {
                    if (!isCheckedAd) {
                        isCheckedAd = true;
                        configureVideo();
                    }
                }
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed ad page both closes the ad state and finishes the activity.
                closeAd();
                activity.finish();
            }
        });

        // Clear the web view cache
        wv.clearCache(true);

        // Load the URL
        wv.loadUrl(openxPath);


    }


    public class JavaScriptInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Receives the pre-roll ad video path and its click URL
         */
        @JavascriptInterface
        public void data(String path, String clickUrl) {
            preAd = true;
            prePath = path;
            adClickPath = clickUrl;

        }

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


    /**
     * The "LiveStream" extra serves as the local URI, the cast MediaInfo content id, and the value
     * compared with the receiver's current URL.
     */
    public String getVideoPath() {
        return getIntent().getStringExtra("LiveStream");
    }

    /**
     * Handles a tap on the video in order of precedence: during an ad it opens adClickPath in
     * WebViewActivity, after completion or error it replays, and otherwise it toggles the overlay
     * buttons.
     */
    protected void onVideoClick(View v) {
        if (isPlayingAd) {
            goToAdPath = true;
            // goToAdPath is set first so closeAd stops the clip without restarting the stream.
            closeAd();

            Intent goToAdIntent = new Intent(activity, WebViewActivity.class);
            goToAdIntent.putExtra("url", adClickPath);

            try {
                startActivity(goToAdIntent);
            } catch (Exception e) {
            }
            return;
        }

        if (videoCompleted || errorPlaying) {
            errorPlaying = false;
            videoCompleted = false;
            replayVideo();
        } else {
            // Playing with pause hidden shows pause; paused with play hidden shows play; any other
            // state, such as a button already visible, hides both.
            if (vV.isPlaying() && pauseButton.getVisibility() != View.VISIBLE) {
                showView(pauseButton);
                hideControlsTimer();
            } else {

                if (!vV.isPlaying() && playButton.getVisibility() != View.VISIBLE) {
                    showView(playButton);
                    hideControlsTimer();
                } else {
                    hideControls();
                }
            }
        }
    }

    /**
     * Hides the tapped button and pauses the receiver if it is playing, else the local player.
     */
    private void pauseVideo(View v) {
        hideView(v);
        showView(playButton);

        if (isRemoteMediaPlaying()) {
            togglePlayback();
        } else {
            pauseVideo();
        }
    }

    /**
     * Also called from UpdateSenderUI on cast connect, to stop local playback.
     */
    public void pauseVideo() {
        vV.pause();
        hideView(pauseButton);
        showView(playButton);
    }

    private void resumeVideo(View v) {
        showView(pauseButton);
        resumeVideo();
    }

    /**
     * Locally restarts vV and schedules the controls to hide; while casting, togglePlayback flips
     * the receiver's state instead.
     */
    public void resumeVideo() {
        showView(pauseButton);
        hideView(playButton);

        if (!mCastManager.isConnected()) {
            hideView(ArtImage);
            showView(vV);
            vV.start();
            hideControlsTimer();
        } else {
            togglePlayback();
        }

    }

    private void replayVideo(View v) {
        hideView(replayButton);
        replayVideo();

    }

    /**
     * Unlocks rotation to follow the sensor, shows the spinner, and reloads the source through
     * configureVideo; with no vV yet it stops after the spinner.
     */
    public void replayVideo() {
        hideView(replayButton);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        showLoading(true);
        if (vV == null) {
            return;
        }

        vV.pause();
        try {
            configureVideo();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * One runnable is reused: any pending post is removed before re-posting, so repeated taps move
     * the hide to 2.5 seconds after the last call. The runnable hides controls only if vV is still
     * playing.
     */
    private void hideControlsTimer() {
        if (controlsThread == null) {
            controlsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (vV.isPlaying()) {
                            hideControls();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            controlsHandler.removeCallbacks(controlsThread);
        }
        controlsHandler.postDelayed(controlsThread, 2500);
    }

    private void hideControls() {
        // Re-enters full screen in landscape, since showing controls may follow the system bars
        // reappearing.
        if (landscape) {
            fullScreen();
        }
        hideView(playButton);
        hideView(pauseButton);
    }

    /**
     * Hides status and navigation bars; during an ad only low-profile mode is set, which dims the
     * bars but keeps them. Before Honeycomb a window flag is used instead.
     */
    private void fullScreen() {
        // This snippet hides the system bars.
        if (Utils.hasHoneycomb()) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (isPlayingAd) {
                uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }

            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    /**
     * Reschedules itself every second while vV plays and stops at the first tick where it does
     * not.
     */
    public void startPlayProgressUpdater() {
        if (vV.isPlaying()) {
            if (preAd || postAd) {
                int pos = vV.getCurrentPosition();
                int total = 5;
                // Counts down from 5 seconds: at position 2300 ms this gives 5 - 2 = 3, so "Skip
                // Ad in 3"; from 5000 ms the skip label appears once and closing is allowed.
                int dif = total - pos / 1000;
                int secondsLeft = Math.round(dif);

                if (secondsLeft > 0) {
                    countBack.setText("Skip Ad in " + secondsLeft);
                } else if (!allowedCloseAd) {
                    countBack.setText("Skip >|");
                    allowedCloseAd = true;
                }

            }

            Runnable nextUpdate = new Runnable() {
                public void run() {
                    try {
                        startPlayProgressUpdater();
                    } catch (Exception e) {
                    }
                }
            };
            preRollCountHandler.postDelayed(nextUpdate, 1000);
        }

    }


    @Override
    public Intent getShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        String url = "https://www.peldatra." + getLanguage();

        intent.putExtra(Intent.EXTRA_TEXT, url + "/live/");

        return intent;
    }

    public void logStats() {
        // Sends one stats request per activity for the stream only; the flag is set as soon as the
        // request starts, whatever its outcome.
        if (!areStatsLogged && !preAd && !postAd) {
            String query = "https://www.peldatra." + getLanguage() + "/grtv/insert_grtv_stats.php?id=" + videoId + "&type=liveStream";
            taskLogStat = new RequestTask().execute(query);
            areStatsLogged = true;
        }


    }

    /**
     * May return null; callers check before parsing.
     */
    public String getArtImagePath() {
        return getIntent().getStringExtra("artImagePath");
    }

    private void sendAnalyticsTracker() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "GRTV");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Livestream_Video_Play");
        // The ID of a content item. Used in the Enhanced Ecommerce report.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + videoId);

        // Item name is capped at 100 characters, keeping the video id suffix
        String itemName = title + " (VideoID: " + videoId + ")";
        // With videoId 42 the suffix " (VideoID: 42)" is 14 characters, so a too-long title is cut
        // to its first 86 characters and the name stays exactly 100.
        if (itemName.length() > 100) {
            String end = " (VideoID: " + videoId + ")";
            itemName = title.substring(0, 100 - end.length()) + end;
        }

        // The name of a content item. Used in the Enhanced Ecommerce report.
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        // Records this activity as the current screen before logging the content selection event.
        mFirebaseAnalytics.setCurrentScreen(activity, this.getClass().getSimpleName(), null);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Uses INVISIBLE, not GONE, so the view keeps its layout space; the return value is always
     * false.
     */
    public boolean hideView(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.INVISIBLE);
        }

        return false;
    }

    /**
     * Makes the view visible if it is not already; always returns true.
     */
    public boolean showView(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Flips between VISIBLE and INVISIBLE; always returns true.
     */
    public boolean toggleView(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Receives cast session and receiver events and forwards them to sendVideoToChromecast or
     * UpdateSenderUI.
     */
    protected class MyCastConsumer extends VideoCastConsumerImpl {
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            // A new cast session picks up the stream at once, but not while the ad clip is playing
            // locally.
            if (!isPlayingAd) {
                // Unless an ad is playing, send the stream to Chromecast as soon as it connects
                sendVideoToChromecast();
            }
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            // Only PLAYING and an IDLE state outside loading change the UI; other states leave it
            // as it is.
            int mediaStatus = mCastManager.getMediaStatus().getPlayerState();
            if (mediaStatus == MediaStatus.PLAYER_STATE_PLAYING) {
                UpdateSenderUI(UiSender.PLAYING);
            } else if (mediaStatus == MediaStatus.PLAYER_STATE_IDLE && !loadingRemoteMedia) {
                // Idle while not loading: playback has finished
                UpdateSenderUI(UiSender.FINISHED);
            }
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            // Only success clears loadingRemoteMedia; after a failed load the flag stays set, so a
            // later IDLE is not shown as finished.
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
            // Forces the options menu to be recreated when cast devices appear or availability
            // changes.
            invalidateOptionsMenu();
        }

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Loads the stream onto the receiver as an HLS playlist with title and optional art; it
     * returns at once when the cast manager has no API client.
     */
    private void sendVideoToChromecast() {
        if (mCastManager.getApiClient() == null)
            return;

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);

        MediaInfo mediaInfo = new MediaInfo.Builder(getVideoPath())
                .setContentType("application/x-mpegURL")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .build();

        String artImagePath = getArtImagePath();
        if (artImagePath != null) {
            Uri artUri = Uri.parse(artImagePath);
            WebImage artImage = new WebImage(artUri);
            mediaInfo.getMetadata().addImage(artImage);
        }

        try {
            UpdateSenderUI(UiSender.LOADING_MEDIA);
            // Set before loadMedia so the IDLE status reported while loading is not taken as
            // finished; if loadMedia throws, the flag stays set.
            loadingRemoteMedia = true;
            mCastManager.loadMedia(mediaInfo, true, 0);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Problem occurred with media during loading", e);
        } catch (Exception e) {
            Log.e(TAG, "Problem opening media during loading", e);
        }
    }

    /**
     * Forwards the JSON to the cast manager's play call, printing connection exceptions.
     */
    private void playChromecastVideo(JSONObject json) {
        try {
            mCastManager.play(json);
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips receiver playback between playing and paused; failures are printed and otherwise
     * ignored.
     */
    private void togglePlayback() {
        try {
            mCastManager.togglePlayback();
        } catch (CastException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }

    /**
     * False when not connected or when the query throws; the same pattern holds for the paused and
     * loaded checks below.
     */
    private boolean isRemoteMediaPlaying() {
        boolean playing = false;
        if (mCastManager.isConnected()) {
            try {
                playing = mCastManager.isRemoteMediaPlaying();
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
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
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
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
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }

    /**
     * Null when not connected or when the query throws.
     */
    private String getRemoteMediaUrl() {
        if (mCastManager.isConnected()) {
            try {
                return mCastManager.getRemoteMediaUrl();
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Receiver states that UpdateSenderUI maps onto the overlay buttons and spinner.
     */
    public enum UiSender {
        CONNECTED,
        LOADING_MEDIA,
        MEDIA_LOADED,
        PLAYING,
        PAUSED,
        FINISHED,
        DISCONNECTED
    }

    /**
     * Maps a receiver state onto the local controls. On connect, local playback pauses and the art
     * replaces the video; while loading, all buttons hide; loaded or playing shows pause; finished
     * or disconnected shows replay, whose click casts again or replays locally.
     */
    private void UpdateSenderUI(UiSender item) {
        switch (item) {
            case CONNECTED:
                pauseVideo();
                showLoading(true);
                showView(ArtImage);
                hideView(vV);
                break;
            case PAUSED:
                showView(playButton);
                hideView(pauseButton);
                hideView(replayButton);
                break;
            case PLAYING:
                // Starts the countdown loop, which schedules nothing while vV is not playing.
                startPlayProgressUpdater();
                showLoading(false);
                showView(pauseButton);
                hideView(playButton);
                hideView(replayButton);
                break;
            case MEDIA_LOADED:
                showLoading(false);
                showView(pauseButton);
                hideView(playButton);
                hideView(replayButton);
                break;
            case LOADING_MEDIA:
                hideView(pauseButton);
                hideView(replayButton);
                hideView(playButton);
                break;
            case FINISHED:
            case DISCONNECTED:
                hideView(playButton);
                hideView(pauseButton);
                showView(replayButton);
                break;
            default:
                Log.e(TAG, "Incorrect message");
                break;
        }
    }

    @Override
    public void configureChromecast() {
        // The base setup runs first, then this activity's consumer is installed and its intent is
        // handed to the cast manager.
        super.configureChromecast();
        mCastConsumer = new MyCastConsumer();
        mCastManager.setIntent(this.getIntent());
    }

    /**
     * Shows or removes the spinner; GONE frees its layout space, unlike hideView.
     */
    public void showLoading(boolean show) {
        if (show) {
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mProgress.setVisibility(View.GONE);
        }
    }


    @Override
    public int getMenuResource() {
        return R.menu.live_stream;
    }
}
