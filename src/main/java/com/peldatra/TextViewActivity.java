/*
 * Shows one text item by loading a server-rendered page into a WebView, with the item's comment
 * list handled by the inherited comment-list code. onCreate reads the intent extras and calls
 * setViews, which hooks the scroll callback and runs configureWebView. onResume builds the page
 * URL from whichlang, id and textType and loads it only until onPageFinished sets
 * blockLoadingWebView, so later resumes keep the page already shown; each load also logs a
 * Firebase SELECT_CONTENT event. Script in the page calls back through the androidjs interface to
 * open videos, linked texts and gallery images in other activities, while WebViewClient routes
 * clicked links.
 */
package com.peldatra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import fragments.InterstitialAd;

import items.GRTVItem;

import library.BTL;
import library.ImageSizes;
import library.InternetConnection;
import library.ObservableWebView;
import library.Utils;

public class TextViewActivity extends MyBaseCommentListActivity {
    protected static final String TAG = "TextViewActivity";

    private int id;
    private String textType;
    private String textHeader;
    private ObservableWebView wv = null;
    private Activity activity = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * blockLoadingWebView becomes true in onPageFinished and is never reset here, so no later
     * onResume reloads the page; webViewFirstLoad is sent as firstTime=true on the first load
     * request only.
     */
    private boolean scrolling, blockLoadingWebView = false, webViewFirstLoad = true;
    private SwipeRefreshLayout swipeTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        allowInterstitialAd(true);
        showSocialPopUpButtons = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_text);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        // id falls back to 0 when the extra is absent; it keys both the page URL and the comment
        // thread.
        id = intent.getIntExtra("id", 0);
        textHeader = intent.getStringExtra("header");
        // textType doubles as the toolbar title and a URL parameter; texts opened from linkToText
        // carry no such extra and get the title_texts string.
        textType = (intent.hasExtra("textType")) ? intent.getStringExtra("textType") : getResources().getString(R.string.title_texts);
        setToolBar(true);

        // The holder registers this activity as its listener but is not kept in a field.
        BTL completionListenerHolder = new BTL();
        completionListenerHolder.setListener(this);
        setImageFetcher(ImageSizes.getAvatarImageWidth(this), ImageSizes.getAvatarImageHeight(this), 0.05f);
        mImageFetcher.setLoadingImage(R.drawable.avatar_missing);
        activity = this;

        setViews();
    }

    @Override
    protected void setViews() {
        super.setViews();

        wv = (ObservableWebView) findViewById(R.id.WebView);
        wv.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int x, int y) {
                showSocialPopUpButtons();
                if (wv.getScrollX() == x && wv.getScrollY() == y) {
                    hideSocialPopUpButtons();
                }
                // Pull-to-refresh only when the page is scrolled to the top
                swipeTextView.setEnabled(wv.getScrollY() == 0);
            }
        });

        configureWebView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // For id 42 and textType "News" the query ends
        // "texts_app.php?id=42&platform=android&textType=News&appversion=15", and the load below
        // appends "&firstTime=true" the first time.
        String URL = "https://www.peldatra." + whichlang + "/smartphone/texts_app.php?id=" + id + "&platform=android&textType=" + textType + "&appversion=15";
        hasConnection = InternetConnection.getInstance().checkIC(this);

        // Offline, or once a page has finished loading, the page and its analytics event are
        // skipped, but comment loading below still runs.
        if (hasConnection && !blockLoadingWebView) {
            Log.i("TEXT FIRST TIME", id + "");
            Log.i("TEXT FIRST TIME  URL", URL + "&firstTime=" + webViewFirstLoad);
            wv.loadUrl(URL + "&firstTime=" + webViewFirstLoad);
            webViewFirstLoad = false;

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "TEXT");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Text_View_Open");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id + "");
            // Keep the item name within 100 characters, preserving the suffix
            String complement = " (TextTYPE: " + textType + " - TextID: " + id + ")";
            String name = textHeader + complement;
            // With textType "News" and id 42 the complement is 30 characters, so a 120-character
            // header keeps its first 70 characters and the name ends at exactly 100.
            if (name.length() > 100) {
                name = textHeader.substring(0, 100 - complement.length()) + complement;
            }
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);

            mFirebaseAnalytics.setCurrentScreen(activity, getClass().getSimpleName(), null /* class override */);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        }

        // loadInfo is created once; comments reload when no list loader exists yet or needToken is
        // set.
        if (loadInfo == null) setLoadInfo();
        if (loadListItems == null || needToken) {
            loadComments();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is taken out of its parent and emptied before destroy(), so a destroyed WebView
        // is never left in the layout.
        if (wv != null) {
            ViewGroup vg = (ViewGroup) (wv.getParent());
            vg.removeView(wv);
            wv.removeAllViews();
            wv.destroy();
        }
    }

    @Override
    protected String getToolBarTitle() {
        return textType;
    }

    private void configureWebView() {
        WebSettings ws = wv.getSettings();
        ws.setAppCacheEnabled(false);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setLightTouchEnabled(true);
        ws.setJavaScriptEnabled(true);
        wv.addJavascriptInterface(new JavaScriptInterface(this), "androidjs");
        // Remote inspection of page content is switched on only in builds marked debuggable.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Utils.hasIceCreamSandwich()) {
            // Raises the current text zoom by a fifth, e.g. 100 becomes 120; the cast truncates
            // fractions.
            int size = (int) (ws.getTextZoom() * 1.2);
            ws.setTextZoom(size);
        }

        swipeTextView = (SwipeRefreshLayout) findViewById(R.id.swipeTextView);
        swipeTextView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                wv.reload();
                if (listAdapter != null) listAdapter.clear();
                // From the first page again, under a new adapter (with its "more" row), as when the
                // article opened; the page left by "more comments" would load only that page.
                loadInfo.resetPage();
                listAdapter = null;
                loadComments();
                showCommentsNr();
                // The spinner is cleared at once rather than when the page or comments finish
                // loading.
                swipeTextView.setRefreshing(false);
            }
        });

        // Passing true also drops cached files on disk, so each open fetches the page fresh.
        wv.clearCache(true);
        wv.setWebViewClient(new WebViewClient() {
            // Any load error closes the whole screen instead of showing an error page.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                activity.finish();
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Marks the page as loaded so onResume will not fetch it again, and removes the
                // loading indicator.
                blockLoadingWebView = true;
                hideLoadingFeedback();
            }

            // Links on the site's own domain open in WebViewActivity, other http and https links
            // go to an external viewer, and returning true stops this WebView from loading them;
            // any other scheme returns false and is left to the WebView. A failure to start
            // WebViewActivity is ignored.
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                if (uri != null && uri.contains("www.peldatra.")) {
                    Intent webViewActivity = new Intent(activity, WebViewActivity.class);
                    webViewActivity.putExtra("url", uri);
                    try {
                        startActivity(webViewActivity);
                    } catch (Exception err) {
                    }
                    return true;
                } else if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id shadows the text id field, which is why the gallery extra reads this.id.
        int id = item.getItemId();
        if (id == R.id.action_gallery) {
            Intent gallery = new Intent(this, MediaGalleryActivity.class);
            gallery.putExtra("textId", this.id);
            startActivity(gallery);
            putAnaliticsActionBarEvent("gallery");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String getNewCommentUrl() {
        // Posting a comment targets the thread with no page parameter.
        return "https://www.peldatra." + whichlang + "/smartphone/comments_app.php?appversion=15&threadId=" + id;
    }

    public String getCommentListUrl() {
        // Adds page=1 right after a comment was inserted so the new comment is shown, else
        // loadInfo's current page, e.g. "...threadId=42&page=3"; "&reloadingSoFar" marks a refresh
        // in progress.
        String urlS = "https://www.peldatra." + whichlang + "/smartphone/comments_app.php?appversion=15&threadId=" + id;
        if (loadInfo != null) {
            if (newCommentInserted) {
                urlS += "&page=" + 1;
            } else {
                urlS += "&page=" + loadInfo.getPage();
            }
        }
        if (getResfreshing()) {
            urlS += "&reloadingSoFar";
        }
        return urlS;
    }

    public int getAnalyticThreadId() {
        return id;
    }

    public Intent getShareIntent() {
        return super.getShareIntent();
    }

    @Override
    public String getShareUrl() {
        // Comes from the launching intent; linkToText forwards the page-supplied share URL this
        // way.
        return getIntent().getStringExtra("shareUrl");
    }

    @Override
    public String getHeader() {
        return getIntent().getStringExtra("header");
    }

    @Override
    public int getMenuResource() {
        return R.menu.text;
    }

    public void onBackPressed() {
        // commit() only schedules the removal, so the lookup on the last line still finds the ad
        // fragment and that back press dismisses the ad without leaving the screen; a later press
        // with no ad goes back normally.
        InterstitialAd fragment = (InterstitialAd) getSupportFragmentManager().findFragmentByTag("fad");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

        if (getSupportFragmentManager().findFragmentByTag("fad") == null) super.onBackPressed();
    }

    /**
     * Exposed to page script as androidjs; WebView calls these methods off the main thread. Each
     * one runs stopActions first, starts another activity and returns false.
     */
    public class JavaScriptInterface {
        Activity activity;

        JavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public boolean playVideo(String nodeSrc, String PlayerVideoFormat, String VideoSrc, String ForcePlayer, String GameSlug,
                                 String PlayerType) {
            stopActions();
            // Page arguments are passed on in the order GRTVItem's constructor takes them, which
            // differs from the script's order.
            GRTVItem grtv = new GRTVItem(nodeSrc, GameSlug, VideoSrc, ForcePlayer, PlayerVideoFormat, PlayerType);
            Intent i = grtv.generateIntent(activity);
            startActivity(i);
            return false;
        }

        @JavascriptInterface
        public boolean linkToText(String shareurl, int textID, String headerTextView) {
            stopActions();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "TEXT");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Text_Link_Open");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, textID + "");
            String complement = " (TextID: " + textID + ")";
            String name = headerTextView + complement;
            // The complement " (TextID: 42)" is 13 characters, so a long header is cut to 87
            // characters to keep the name at 100.
            if (name.length() > 100) {
                name = headerTextView.substring(0, 100 - complement.length()) + complement;
            }
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebaseAnalytics.setCurrentScreen(activity, activity.getClass().getSimpleName(), null /* class override */);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // The new screen gets only id and shareUrl, so its header is null and textType takes
            // the default title.
            Intent textIntent = new Intent(activity, TextViewActivity.class);
            textIntent.putExtra("id", textID);
            textIntent.putExtra("shareUrl", shareurl);
            startActivity(textIntent);
            return false;
        }

        @JavascriptInterface
        public boolean linkToGallery(int txtId, int mediaId) {
            stopActions();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "TEXT");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Image_View_Open");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mediaId + "");
            String complement = " (TextID: " + txtId + " - MediaID: " + mediaId + ")";
            // Uses this screen's header, not one from the page, since the image belongs to the
            // current text.
            String name = textHeader + complement;
            if (name.length() > 100) {
                name = textHeader.substring(0, 100 - complement.length()) + complement;
            }
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);

            mFirebaseAnalytics.setCurrentScreen(activity, activity.getClass().getSimpleName(), null /* class override */);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            // MediaDetailActivity opens on the tapped image, identified by both the text id and
            // the media id.
            Intent intent = new Intent(activity, MediaDetailActivity.class);
            intent.putExtra("textId", txtId);
            intent.putExtra("mediaId", mediaId);

            startActivity(intent);
            return false;
        }
    }
}
