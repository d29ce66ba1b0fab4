/*
 * Robolectric tests of the first news article's screen: the URL its WebView loads, its gallery
 * menu item, how its WebViewClient routes links and load errors, the page's gallery bridge call,
 * and the upload form's terms link. Page contents are fetched again through LoadInfo.loadFeed, so
 * the tests check what was served and not only which URL was loaded.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.LoadInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ArticleTest extends SiteTest {

    /**
     * Every test reads the loaded URL, the installed client and the JavaScript interface of this
     * WebView through its Robolectric shadow.
     */
    static WebView page(TextViewActivity text) {
        return (WebView) text.findViewById(R.id.WebView);
    }

    /** Asks the client about a link the way the WebView does, with a request. */
    static boolean follow(WebViewClient client, WebView web, String url) {
        // The proxy answers getUrl with the parsed url, isForMainFrame with true and any other
        // boolean query with false; other methods get null.
        return client.shouldOverrideUrlLoading(web, (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getReturnType() == boolean.class ? (Object) m.getName().equals("isForMainFrame") : null));
    }

    @Test
    public void newsRowOpensTheArticleItsTypeAndItsGallery() throws Exception {
        TextViewActivity text = openFirstNews();
        assertEquals("News", text.getSupportActionBar().getTitle());
        String url = shadowOf(page(text)).getLastLoadedUrl();
        // The URL must carry id 101, the android platform and the News text type; finding the
        // header in the fetched page ties it to the first news item.
        assertTrue(url, url.startsWith("https://www.peldatra.eu/smartphone/texts_app.php?id=101&platform=android&textType=News"));
        assertTrue(LoadInfo.loadFeed(url).contains(FIRST_NEWS_HEADER));

        // The gallery menu item must start MediaGalleryActivity with the article id in the textId
        // extra.
        shadowOf(text).clickMenuItem(R.id.action_gallery);
        Intent gallery = shadowOf(text).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(101, gallery.getIntExtra("textId", 0));
    }

    @Test
    public void siteLinksOpenInTheAppOtherWebLinksGoOutOtherSchemesStay() throws Exception {
        TextViewActivity text = openFirstNews();
        WebViewClient client = shadowOf(page(text)).getWebViewClient();

        // A link under the site's text path is consumed (true) and opened in WebViewActivity,
        // which loads that exact URL.
        assertTrue(follow(client, page(text), "https://www.peldatra.eu/text/102/"));
        WebViewActivity site = open(WebViewActivity.class, shadowOf(text).getNextStartedActivity());
        assertEquals("https://www.peldatra.eu/text/102/", shadowOf((WebView) site.findViewById(R.id.webview)).getLastLoadedUrl());

        // A web link to another host is consumed too, but leaves the app as an ACTION_VIEW intent
        // with the URL as its data.
        assertTrue(follow(client, page(text), "https://www.example.org/page"));
        Intent out = shadowOf(text).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://www.example.org/page"), out.getData());

        // A non-web scheme returns false, so the WebView loads it itself, and no activity is
        // started.
        assertFalse(follow(client, page(text), "about:blank"));
        assertNull(shadowOf(text).getNextStartedActivity());

        // the same client closes the screen when the page fails to load
        client.onReceivedError(page(text), WebViewClient.ERROR_HOST_LOOKUP, "host not found", "https://www.peldatra.eu/text/101/");
        assertTrue(text.isFinishing());
    }

    @Test
    public void galleryLinkOfThePageOpensThatArticlesGallery() throws Exception {
        TextViewActivity text = openFirstNews();
        // The first androidjs.linkToGallery(a, b) call in the served page is found, and its two
        // numbers are passed to the object registered as androidjs, as the page's script would
        // pass them.
        Matcher call = Pattern.compile("androidjs\\.linkToGallery\\((\\d+), (\\d+)\\)").matcher(LoadInfo.loadFeed(shadowOf(page(text)).getLastLoadedUrl()));
        assertTrue(call.find());
        ((TextViewActivity.JavaScriptInterface) shadowOf(page(text)).getJavascriptInterface("androidjs"))
                .linkToGallery(Integer.parseInt(call.group(1)), Integer.parseInt(call.group(2)));

        MediaDetailActivity detail = open(MediaDetailActivity.class, shadowOf(text).getNextStartedActivity());
        // The viewer's title fills in only after its data arrives, so the test waits for it before
        // checking that the viewer opens at 1 of 6.
        waitFor(() -> text(detail, R.id.imageTitle).length() > 0);
        assertEquals(FIRST_NEWS_HEADER, text(detail, R.id.imageTitle));
        assertEquals("1/6", text(detail, R.id.imageNumber));
    }

    @Test
    public void termsLinkOfTheUploadFormOpensTheSitesAboutPage() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").setPackage("com.peldatra")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/clip.mp4"));
        // The share is resolved through the package manager to the activity that handles it, then
        // sent explicitly to that class.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo.name;
        UploadVideoActivity upload = open(UploadVideoActivity.class, share.setClassName("com.peldatra", name));
        ArrayList<View> terms = new ArrayList<>();
        // The link is found by its visible text, not by an id; the first match is clicked.
        upload.getWindow().getDecorView().findViewsWithText(terms, "Terms of use", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(terms.get(0).performClick());

        AboutPeldaTraActivity about = open(AboutPeldaTraActivity.class, shadowOf(upload).getNextStartedActivity());
        String url = shadowOf((WebView) about.findViewById(R.id.webkit)).getLastLoadedUrl();
        assertEquals("https://www.peldatra.eu/smartphone/about.php", url);
        assertTrue(LoadInfo.loadFeed(url).contains("About Peldatra"));
    }
}
