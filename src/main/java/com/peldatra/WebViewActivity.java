package com.peldatra;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "url" extra: site links from an article and ad click-throughs.
 */
public class WebViewActivity extends MyBaseActivity {
	public static final String TAG = "WebViewActivity";
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so no interstitial covers the page.
		allowInterstitialAd(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		setToolBar(true);

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// Links open in this same view, and each page's title becomes the toolbar title.
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				getSupportActionBar().setTitle(title);
			}
		});
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onDestroy() {
		webview.destroy();
		super.onDestroy();
	}

	// Back steps through the page history before it leaves the screen.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
