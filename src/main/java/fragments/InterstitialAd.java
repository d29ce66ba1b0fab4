/*
 * Shows a full-screen web ad and tells the host activity when it should be closed. onAttach
 * requires the host to implement OnCloseFragmentListener, and the ad URL carries the language of
 * the host MyBaseActivity. When the page finishes, the progress bar is hidden and the close button
 * appears. A load error or a tap on the close button calls onCloseFragment with this fragment's
 * tag. Only the close button restores the window's normal system UI. Links inside the page open
 * outside the WebView.
 */
package fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.peldatra.MyBaseActivity;
import com.peldatra.R;

import interfaces.OnCloseFragmentListener;

import library.Utils;

public class InterstitialAd extends Fragment {
  private static final String   TAG = "InterstitialAd"; 
  
  private ImageView             closeAdBtn;
  /**
   * Assigned in onAttach, before any view callback can use it.
   */
  private OnCloseFragmentListener mListener;
  private WebView               wv = null;
  private ProgressBar           progressBar;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_ad, container, false);
    initializeViews(rootView);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Switches to full screen before the page loads, so the ad covers the whole window.
    fullScreen();

    wv.getSettings().setJavaScriptEnabled(true);
    // Clears the cache so each display fetches the ad fresh.
    wv.clearCache(true);
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Any load error closes the ad at once without restoring the system UI, which the close
        // button otherwise does.
        mListener.onCloseFragment(getTag());
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // The close button appears only once loading has finished.
        closeAdBtn.setVisibility(View.VISIBLE);
        hideView(progressBar);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Each navigation becomes an ACTION_VIEW intent; returning true keeps the WebView from
        // loading it. If no app handles it, the tap is ignored.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
          view.getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {}
        return true;
      }
    });

    // The host must be a MyBaseActivity, or this cast throws.
    String language = ((MyBaseActivity)getActivity()).getLanguage();
    // The host's language is inserted as the lang query parameter.
    String url = "https://www.gamesite.example/ads/ads_embed.php?lang=" + language + "&platform=android&adid=interscroller";
    wv.loadUrl(url);

    closeAdBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reverses whichever full-screen mode fullScreen applied on this API level.
        if(Utils.hasHoneycomb()) {
          getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
          getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mListener.onCloseFragment(getTag());
      }
    });
  }

  private void initializeViews(View rootView) {
    wv = (WebView) rootView.findViewById(R.id.main_webview);

    closeAdBtn = (ImageView) rootView.findViewById(R.id.closeWebViewButton);
    progressBar = (ProgressBar) rootView.findViewById(R.id.webViewProgress);
  }

  /**
   * Returns true only if the view was visible and is now gone; false means no change.
   */
  public boolean hideView(View view) {
    if(view.getVisibility() == View.VISIBLE) {
      view.setVisibility(View.GONE);
      return true;
    }

    return(false);
  }

  @SuppressLint("InlinedApi")
  private void fullScreen() {
    // Honeycomb and later dim the system bars with the low-profile flag; older versions set
    // FLAG_FULLSCREEN on the window.
    if(Utils.hasHoneycomb()) {
      getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    } else {
      getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The ClassCastException is rethrown with a message that names the host activity.
      mListener = (OnCloseFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnCloseFragmentListener");
    }
  }
}
