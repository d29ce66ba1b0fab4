/*
 * Shows a full-screen video ad before other content. A WebView loads an ad page whose script
 * reports a video path and a click-through path over a JavaScript bridge. Once the page finishes
 * loading, that video is handed to a MediaPlayer drawn on a SurfaceView. Playback starts only
 * after both the prepared and the size callbacks have arrived, and a countdown re-posted each
 * second unlocks the skip control after five seconds. Closing the ad, completion, onStop and a
 * page load error each end in releaseMediaPlayer, which restores the window, removes the fragment
 * tagged "fvad" and drops the player.
 */
package fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldatra.MyBaseActivity;
import com.peldatra.R;
import com.peldatra.WebViewActivity;

import java.text.DecimalFormat;
import java.util.Random;

import library.Utils;

public class Preroll extends Fragment implements SurfaceHolder.Callback, OnBufferingUpdateListener,
        OnCompletionListener, OnPreparedListener, OnVideoSizeChangedListener, OnErrorListener {

	private static final String VIDEO_FRAG = "AD_VID_FRAG";

    /**
     * Outer container of the whole ad; closing the ad makes it INVISIBLE rather than removing it.
     */
    private RelativeLayout main_ad_layout;

	private SurfaceView videoView;
	private RelativeLayout video_wrapper;
	/**
	 * Countdown label that doubles as the skip button; its click handler is replaced once a video
	 * is configured.
	 */
	private TextView countBack;
	FragmentManager fragmentManager;
	
	public JavaScriptInterface jSI;
	/**
	 * Set by the bridge's data call; configureVideo does nothing until it is true.
	 */
	private boolean preAd = false;
	/**
	 * Becomes true when five seconds have played, on a video click or on close, and gates the skip
	 * button's click.
	 */
	private boolean allowedCloseAd = false;
	/**
	 * Guards configureVideo from the page progress callback so it runs at most once per page load;
	 * the bridge's performclick also sets it.
	 */
	private boolean isCheckedAd = false;
	private String prePath = "";
	private String adClickPath = "";
    private String openxPath;
	/**
	 * Counts server-died or system errors in onError; after three, the error text is shown
	 * instead.
	 */
	private int attempt;
	private WebView wv = null;
	
	/**
	 * Lets the host ask whether the ad may be dismissed yet.
	 */
	public boolean getAllowedState(){
		return allowedCloseAd;
	}
	
	private int positionOffset = 0;
    private final Handler handler = new Handler();
    /**
     * Together with mIsVideoSizeKnown, decides when playback begins; whichever of the two
     * callbacks arrives second starts the video.
     */
    private boolean mIsVideoReadyToBePlayed = false;
    private boolean mIsVideoSizeKnown = false;
    
	private SurfaceHolder holder;
	private MediaPlayer mMediaPlayer;

	private int mVideoWidth;
	private int mVideoHeight;
	private boolean landscape;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds openxPath before the WebView is configured, because configureWebView loads that
		// URL at its end.
		loadAD();
		
		View v = inflater.inflate(R.layout.fragment_video_ad, container, false);
		initViews(v);
		
		// Created empty here; configureVideo gives it a data source only after the ad page has
		// reported one.
		mMediaPlayer = new MediaPlayer();

        holder = videoView.getHolder();
        // Registers for surface callbacks; surfaceCreated calls configureVideo, so the video may
        // be set up from there as well as from page progress.
        holder.addCallback(this);


        fragmentManager = getFragmentManager();
        
		// Must exist before configureWebView, which registers this object with the WebView.
		jSI = new JavaScriptInterface(getActivity());
		
		configureWebView(); 

        return v;
    }
	
	private void initViews(View v) {
		videoView = (SurfaceView) v.findViewById(R.id.videoPlayer);

		countBack = (TextView) v.findViewById(R.id.closeVideoCount);
		countBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Before configureVideo swaps this listener, a tap only hides the ad layout and
				// leaves the player alone.
				hideView(main_ad_layout);
			}
		});
		
		videoView.setOnClickListener(new OnClickListener(){
			@SuppressWarnings({ "unused", "static-access" })
			@Override
			public void onClick(View arg0) {
				onVideoClick(arg0);
			}
		});
		
		wv = (WebView) v.findViewById(R.id.weeb);
        main_ad_layout = (RelativeLayout) v.findViewById(R.id.ad_main_layout);
		video_wrapper = (RelativeLayout) v.findViewById(R.id.video_ad_layout);
		
		// The ad is forced to landscape with the screen kept on; releaseMediaPlayer hands
		// orientation back to the sensor.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void loadAD(){
		Random rand = new Random(); 
		// A value from 0 to 999 appended as the nocache parameter, so repeated loads request a
		// differently spelled URL.
		int randomNum = rand.nextInt(1000);
		openxPath = "https://www.adserver.example/ads/ads_embed.php?lang="+((MyBaseActivity) getActivity()).getLanguage()+"&platform=android&adid=videoad&nocache="+randomNum;
	}
	
	/**
	 * Exposed to the page's script; each call is posted to the UI thread before any field or view
	 * is touched.
	 */
	public class JavaScriptInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void data(final String arg1, final String arg2) {
        	// The bridge calls from its own thread; the fields are set on the UI thread, which reads them.
        	getActivity().runOnUiThread(new Runnable() {
        	public void run() {
        	preAd = true;
        	prePath = arg1;
        	adClickPath = arg2;
        	}});
        }

        @JavascriptInterface
        public void performclick() {
        	getActivity().runOnUiThread(new Runnable() {
        	public void run() {
        	isCheckedAd = true;
        	closeAd();
        	}});
        }
	}
	
	private void onVideoClick(View arg0) {
		// Removes the ad fragment and opens the click-through path in WebViewActivity; a failure
		// to start that activity is ignored.
		Fragment videoAd = fragmentManager.findFragmentByTag("fvad");
		fragmentManager.beginTransaction().remove(videoAd).commit();
        allowedCloseAd = true;
        
		Intent i = new Intent(getActivity(), WebViewActivity.class);
		i.putExtra("url", adClickPath);
		
		try{
			startActivity(i);
		}catch(Exception e){}
	}

	/**
	 * Uses INVISIBLE, so the view keeps its place in the layout; the result is false on every
	 * path.
	 */
	public boolean hideView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
        }

        return false;
    }

    /**
     * The result is true on every path.
     */
    public boolean showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        return true;
    }
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" }) @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void configureWebView() {
		wv.getSettings();
		wv.getSettings().setBuiltInZoomControls(false);
		wv.getSettings().setLoadsImagesAutomatically(true);
		wv.getSettings().setJavaScriptEnabled(true);
	    // The same object is reachable from script under two names, "video" and "closeAd".
	    wv.addJavascriptInterface(jSI, "video");
	    wv.addJavascriptInterface(jSI, "closeAd");
		wv.getSettings().setSupportZoom(false);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            // Scales the page progress by 1000 before passing it to the activity's window
            // progress.
            getActivity().setProgress(progress * 1000);
            // Runs at 100% only once because isCheckedAd is set before configureVideo; a later
            // reload cannot configure the player again.
            if(progress == 100 && (isCheckedAd == false)) {
                isCheckedAd = true;
                configureVideo();
                    }
                }
            });
        wv.setWebViewClient(new WebViewClient(){
    		@Override
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    			// A failed page load closes the ad and finishes the host activity.
    			closeAd();
    			getActivity().finish();
    		}
    	});
		// Clears the WebView cache so the ad page is requested afresh.
		wv.clearCache(true);
		wv.loadUrl(openxPath);
	}
	
	public void configureVideo(){
		doCleanUp();
		try {
            // Without a path from the bridge, nothing is set up and the ad waits for a close or a
            // click.
            if (preAd) {
				countBack.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// From now on a tap on the countdown closes the ad only once the skip is
						// allowed.
						if(allowedCloseAd)
							closeAd();
					}
				});
				
	            mMediaPlayer.setDataSource(prePath);
	            mMediaPlayer.setDisplay(holder);
	            // Preparation is asynchronous; onPrepared and onVideoSizeChanged decide when
	            // playback starts. Any exception from these calls is swallowed, leaving the player
	            // unconfigured.
	            mMediaPlayer.prepareAsync();
	            mMediaPlayer.setOnBufferingUpdateListener(this);
	            mMediaPlayer.setOnCompletionListener(this);
	            mMediaPlayer.setOnVideoSizeChangedListener(this);
	            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            mMediaPlayer.setOnPreparedListener(this);
	            mMediaPlayer.setOnErrorListener(this);	
            }
        } catch (Exception e) {
        }
	}
	
	/**
	 * Marks the ad as dismissible, hides it and releases the player.
	 */
	private void closeAd(){
		allowedCloseAd = true;
		hideView(main_ad_layout);
		releaseMediaPlayer();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {}
	
	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	public String getUnbuferedTime(int currentPos){
		DecimalFormat df = new DecimalFormat("0.00");
		String endTime = df.format((currentPos / 1000.0f)).replace(",", ".");
		return endTime;
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Server-died and unknown-system errors are retried up to three times before the second
		// error string is shown. An unknown I/O error shows the first string at once, and
		// returning false lets the player go on to onCompletion.
		if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM)){
			if(attempt >= 3) {
				TextView text = (TextView) getActivity().findViewById(R.id.errorMessage);
				text.setText(getResources().getString(R.string.file_error2));
				text.setVisibility(View.VISIBLE);
				return true;
			}
			else
				attempt++;
		} else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO){
			TextView text = (TextView) getActivity().findViewById(R.id.errorMessage);
			text.setText(getResources().getString(R.string.file_error));
			text.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
      mVideoWidth = width;
      mVideoHeight = height;
      mIsVideoSizeKnown = true;
      // Starts playback if onPrepared has already run; otherwise onPrepared will start it.
      if (mIsVideoReadyToBePlayed) {
          startVideoPlayback();
      }
	}
	
	private void adTimer(){
		int currentPos = mMediaPlayer.getCurrentPosition(); //in millisecond
		// The division is integer, so 2300 ms gives 2 and shows "Skip Ad in 3"; at 5000 ms the
		// result is 0 and the skip becomes allowed.
		int seconds =  Math.round(5 - currentPos / 1000);
		countBack.setVisibility(View.VISIBLE);

        if (seconds > 0) {
            countBack.setText("Skip Ad in " + seconds);
        }
        else if (!allowedCloseAd) {
            countBack.setText("Skip >|");
            allowedCloseAd = true;
        }

        Runnable notification = new Runnable() {
            public void run() {
            	// After release the player field is null, so this call throws inside the try and
            	// no further tick is posted, ending the loop.
            	try {adTimer();}
            	catch (Exception e) {}
            }
        };
        handler.postDelayed(notification, 1000);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
    	configureVideo();
    	
		// Hides the action bar for the ad; releaseMediaPlayer shows it again.
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		getActivity().getActionBar().hide();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

	      int height       = metrics.heightPixels;
	      int width        = metrics.widthPixels;

	      // The video view is sized to the full display in pixels, ignoring the video's aspect
	      // ratio.
	      int videoHeight = height;
	      int videoWidth  = width;

	      RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
	      videoParams.width = videoWidth;
	      videoParams.height = videoHeight;
	      videoParams.setMargins(0,0,0, 0);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// A finished ad tears itself down the same way as a skip.
		releaseMediaPlayer();
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
        mIsVideoReadyToBePlayed = true;

        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
	}

	private void startVideoPlayback() {
        resumeVideo();
	}

	private void resumeVideo() {
        if (mMediaPlayer == null) {
            return;
        }
        // Sizes the surface buffer to the reported video dimensions. The countdown starts together
        // with playback; a countdown already running is dropped first, so one loop runs.
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        handler.removeCallbacksAndMessages(null);
        adTimer();
        mMediaPlayer.start();
	}
	
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void releaseMediaPlayer() {
         if (mMediaPlayer != null) {
	         try {
	             if (Utils.hasHoneycomb()) {
	            	 getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            	 getActivity().getActionBar().setDisplayShowTitleEnabled(true);
	              } else {
	            	  getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	              }
	
	              // Removes the ad fragment only if it is still attached under the "fvad" tag,
	              // since onVideoClick may already have removed it.
	              if(fragmentManager.findFragmentByTag("fvad") != null){
	            		Fragment videoAd = fragmentManager.findFragmentByTag("fvad");
	          	        fragmentManager.beginTransaction().remove(videoAd).commit();
	              }
		         getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		         hideView(main_ad_layout);

		         getActivity().getActionBar().show();
	             mMediaPlayer.stop();
		         mMediaPlayer.release();
	         } catch(Exception e){}
	         mMediaPlayer = null;
         }
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen tears the ad down; a player that was already released is skipped by
		// the null check.
		doCleanUp();
		try {
		releaseMediaPlayer();
		} catch(Exception e) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
            if (wv != null) {
                // Detaches the WebView from its wrapper before destroying it; any failure here is
                // ignored.
                video_wrapper.removeView(wv);
                wv.removeAllViews();
                wv.destroy();
            }
		}catch(Exception e){}
	}

}
