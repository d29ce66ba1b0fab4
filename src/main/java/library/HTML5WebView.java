/*
 * WebChromeClient that, when a page enters full-screen video and the supplied view is a
 * FrameLayout whose focused child is a VideoView, takes that VideoView out of the frame and starts
 * it. A nested WebViewClient keeps every link loading inside the same WebView.
 */
package library;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class HTML5WebView extends WebChromeClient {

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		super.onShowCustomView(view, callback);

		if (view instanceof FrameLayout) {
			FrameLayout frame = (FrameLayout) view;
			if (frame.getFocusedChild() instanceof VideoView) {
				VideoView video = (VideoView) frame.getFocusedChild();
				frame.removeView(video);

				video.start();
			}
		}
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String address) {
			// Loading the address here and returning true keeps navigation in this WebView instead
			// of handing the link to another app.
			view.loadUrl(address);
			return true;
		}
	}
}
