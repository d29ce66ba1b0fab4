/*
 * Shows a web page about the service in a WebView; the URL is built from whichlang and loaded
 * again on every resume. onCreate sets up three things: a pull-to-refresh that reloads the same
 * URL, a scroll callback that allows the pull only at the top of the page, and the web settings. A
 * loading label is shown when a connection check passes and is hidden once progress reaches 100.
 * The Back key walks the page history before leaving, and onDestroy tears the WebView down.
 */
package com.peldatra;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import library.InternetConnection;
import library.ObservableWebView;

public class AboutPeldaTraActivity extends MyBaseActivity {
	/** For logging purposes */
	public static final String TAG = "AboutPeldaTraActivity";
	private ObservableWebView webview;
	private String urlpath;
	private TextView loading;
	public String id;
	private SwipeRefreshLayout swipeRefreshLayout;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		allowInterstitialAd(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setToolBar(true);
		
		loading= (TextView) findViewById(R.id.loading_label);
		webview =  (ObservableWebView) findViewById(R.id.webkit);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeAboutGR);
		
		// urlpath is set in onResume, which runs before the user can pull, so a refresh reloads
		// the current language's page; the indicator is turned off at once rather than when
		// loading ends.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
		    public void onRefresh() {
				webview.loadUrl(urlpath);
		        swipeRefreshLayout.setRefreshing(false);
		    }
		});
		
		webview.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {

            public void onScroll(int l, int t) {
               // One pixel down, getScrollY is 1 and the pull is disabled; only at 0 does a
               // downward drag refresh instead of scrolling the page.
               swipeRefreshLayout.setEnabled(webview.getScrollY() == 0);
            }
        });
		
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				WebSettings settings = webview.getSettings();
				settings.setBuiltInZoomControls(true);
				settings.setDisplayZoomControls(false);
				settings.setSupportZoom(true);
				settings.setLoadsImagesAutomatically(true);
				webview.setBackgroundColor(Color.TRANSPARENT);
				webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
				webview.setWebChromeClient(new WebChromeClient(){
					
					public void onProgressChanged(WebView view, int progress){
						// Intermediate progress values leave the label up; only 100 swaps it for
						// the page.
						if(progress==100){
							loading.setVisibility(View.GONE);
							webview.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		
		if(InternetConnection.getInstance().checkIC(this))
	    	loading.setVisibility(View.VISIBLE);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		urlpath="https://www.peldatra."+whichlang+"/smartphone/about.php";
		webview.loadUrl(urlpath);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLocale();
	}
	
	@Override
    public void onPause() {
		super.onPause();
    }
	
	@Override
    public void onDestroy() {
		webview.removeAllViews();
		webview.destroy();
		super.onDestroy();
    }
	
	// To keep using browser history
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
				webview.goBack();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

}
