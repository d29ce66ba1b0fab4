/*
 * Shows an ad banner by loading the ad server's sticky mobile slot, in the host activity's
 * language, into a WebView with JavaScript enabled.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.peldatra.MyBaseActivity;
import com.peldatra.R;

public class Smartphone100 extends Fragment {

	private WebView mWebView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_ad_banner, container, false);
		initializeViews(v);

		return v;
	}
	
	private void initializeViews(View v) {
		mWebView = (WebView) v.findViewById(R.id.banner_webview);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity exists, since the URL needs the activity's language.
		mWebView.getSettings().setJavaScriptEnabled(true);
		String 	canPath = "https://www.adserver.example/ads/ads_embed.php?lang="+((MyBaseActivity) getActivity()).getLanguage()+"&platform=android&adid=mobileSticky";
		mWebView.loadUrl(canPath);
	}

}
