/*
 * Caches the child views of one list row so adapters look each one up only once. Every getter
 * finds its view under the base row on first use and returns the stored one afterwards. The
 * adapters create one wrapper per inflated row and keep it in the row's tag. The ad web view
 * getter also sets up the web view's settings on that first call.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldatra.R;

import images_library.RecyclingImageView;

public class ViewWrapper {
    protected static final String TAG = "ViewWrapper";
    private View base;
    /**
     * Each cached field starts null and is filled by its getter's first call. A getter returns
     * null when the base row lacks that id, and then repeats the lookup on later calls.
     */
    private TextView label = null, subtitle = null, latest, type, date;
    private ImageView icon = null, playButton;
    private RelativeLayout wrapperLayout = null;
    private ProgressBar progress = null;
    private TextView progressText = null;
    private WebView webView = null;

    public ViewWrapper(View base) {
        this.base = base;
        playButton = null;
    }

    public TextView getTitle() {
        if (label == null) {
            label = (TextView) base.findViewById(R.id.title);
        }

        return label;
    }

    public TextView getSubtitle() {
        if (subtitle == null) {
            subtitle = (TextView) base.findViewById(R.id.subtitle);
        }

        return subtitle;
    }
    public TextView getTextType() {
        if (type == null) {
            type = (TextView) base.findViewById(R.id.textType);
        }

        return type;
    }
    /**
     * Creates a new RecyclingImageView instead of looking one up, and does not add it to the base
     * row, so the caller must place it. It shares the icon field with getIcon(), so whichever runs
     * first decides which view both return; width and height apply only on that first call.
     */
    public ImageView getIcon(Context con, int width, int height) {
        if (icon == null) {
            icon = new RecyclingImageView(con);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            icon.setLayoutParams(params);
        }
        return icon;
    }

    public ImageView getIcon() {
        if (icon == null) {
            icon = (ImageView) base.findViewById(R.id.icon);
        }
        return icon;
    }

    public RelativeLayout getWrapperLayout() {
        if(wrapperLayout == null) {
            wrapperLayout = (RelativeLayout) base.findViewById(R.id.wrapper_row_image);
        }
        return wrapperLayout;
    }
    public TextView getLatest() {
        if (latest == null) {
            latest = (TextView) base.findViewById(R.id.latest);
        }

        return latest;
    }
    public ProgressBar getProgress() {
        if (progress == null) {
            progress = (ProgressBar) base.findViewById(R.id.myProgressBar);
        }

        return progress;
    }

    public TextView getProgressText() {
        if (progressText == null) {
            progressText = (TextView) base.findViewById(R.id.progressText);
        }

        return progressText;
    }

    /**
     * The settings below run only when the view is first found and cached. They enable JavaScript,
     * let scripts open windows, and use a hardware layer and a transparent background so the row
     * shows behind the ad.
     */
    public WebView getAdWebView() {
        if (webView == null) {
            Log.i("GOT WEBAD", "WEBAD GETTED");
            webView = (WebView) base.findViewById(R.id.webAd);
            WebSettings webSettings = webView.getSettings();
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.setWebChromeClient(new WebChromeClient());
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
            webView.setBackgroundColor(Color.TRANSPARENT);

        }
        return webView;
    }

    public TextView getDate() {
        if (date == null) {
            // Looks up the same latest id as getLatest, so both getters return the same view,
            // cached in separate fields.
            date = (TextView) base.findViewById(R.id.latest);
        }

        return date;
    }

    public ImageView getPlayButton() {
        if (playButton == null) {
            playButton = (ImageView) base.findViewById(R.id.playPlayerButton);
        }

        return playButton;
    }
}
