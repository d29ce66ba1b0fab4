/*
 * Robolectric tests of ad placements switched on by settings. Covered are an interstitial fragment
 * tagged "fad" on text screens, ad rows in the lists, and an ad web page on the video screen. That
 * page hands over a clip, which the player runs before or after the video. knowTheAd registers the
 * ad clip with ShadowMediaPlayer before each test so the player can prepare and play it. Settings
 * are set before launch or before the screen they apply to is built.
 */
package com.peldatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import adapters.PeldaTraListAdapter;
import adapters.SectionsPagerAdapter;
import items.Item;

public class AdsTest extends SiteTest {

    /**
     * The clip address the ad page's script hands over in the preroll and postroll tests.
     */
    static final String AD = "https://www.adserver.example/ads/preroll.mp4";

    @Before
    public void knowTheAd() {
        // MediaInfo(30000, 0) gives the clip a 30 s duration with no preparation delay, so it can
        // start playing at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AD), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /**
     * The last address Robolectric saw loaded into the web view, or null when none was loaded.
     */
    static String url(View web) {
        return shadowOf((WebView) web).getLastLoadedUrl();
    }

    @Test
    public void interstitialShowsOncePerItsFrequency() throws Exception {
        // With a frequency of 2, the first and third text screens show the interstitial and the
        // second does not.
        setting("activeInterstitial", "true");
        setting("frequencyOfInterstitial", 2);
        MainActivity main = launch();
        ListView list = tabList(main, SectionsPagerAdapter.HIGHLIGHTS);
        Intent article = tapRow(main, list, placardRow(list, "text"));

        TextViewActivity first = Robolectric.buildActivity(TextViewActivity.class, article).setup().get();
        View ad = first.getSupportFragmentManager().findFragmentByTag("fad").getView();
        WebView page = (WebView) ad.findViewById(R.id.main_webview);
        assertTrue(url(page).startsWith("https://www.gamesite.example/ads/ads_embed.php?lang=eu&platform=android&adid=interscroller"));
        shadowOf(page).getWebViewClient().onPageFinished(page, url(page)); // its close button shows
        // Pressing close removes the ad fragment from the screen.
        ad.findViewById(R.id.closeWebViewButton).performClick();
        idle();
        assertNull(first.getSupportFragmentManager().findFragmentByTag("fad"));

        TextViewActivity second = Robolectric.buildActivity(TextViewActivity.class, article).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("fad"));
        TextViewActivity third = Robolectric.buildActivity(TextViewActivity.class, article).setup().get();
        page = (WebView) third.getSupportFragmentManager().findFragmentByTag("fad").getView().findViewById(R.id.main_webview);
        // A failed page load removes the ad as well, without any close press.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "not found", url(page)); // its page fails
        idle();
        assertNull(third.getSupportFragmentManager().findFragmentByTag("fad"));
    }

    @Test
    public void aTurnedScreenKeepsOneAdAndOneSetOfShareButtons() throws Exception {
        setting("activeInterstitial", "true");
        setting("frequencyOfInterstitial", 1); // an ad on every screen
        // recreate() rebuilds the screen as a turn would. Each tag counted once shows the rebuild
        // added no second ad or share fragment.
        TextViewActivity turned = Robolectric.buildActivity(TextViewActivity.class, tapTabRow(launch(), SectionsPagerAdapter.NEWS, 0)).setup().recreate().get();
        idle();
        List<String> tags = new ArrayList<>();
        for (Fragment f : turned.getSupportFragmentManager().getFragments()) tags.add(f.getTag());
        assertEquals(1, Collections.frequency(tags, "fad"));
        assertEquals(1, Collections.frequency(tags, "spf"));
    }

    @Test
    public void adRowsShowInTheListsOnlyWhenTheSettingsSaySo() throws Exception {
        ListView list = tabList(launch(), SectionsPagerAdapter.HIGHLIGHTS);
        // With the default settings there are no ad rows, so the list count equals the item count.
        assertEquals(((PeldaTraListAdapter) list.getAdapter()).getItemListSize(), list.getCount());

        setting("smartphoneBig", "true");
        setting("activeStandard", "true");
        MainActivity main = launch();
        list = tabList(main, SectionsPagerAdapter.HIGHLIGHTS);
        PeldaTraListAdapter adapter = (PeldaTraListAdapter) list.getAdapter();
        // The two settings add three ad rows, at list positions 2, 6 and 10.
        assertEquals(adapter.getItemListSize() + 3, list.getCount());
        String[] ads = {"smartphbig", "smartphbig", "mobileSticky"};
        int[] at = {2, 6, 10}; // the highlights' places of the two big ads and the small one
        for (int i = 0; i < at.length; i++) {
            // Scrolls the row into view, because getChildAt indexes only the laid-out rows,
            // counted from the first visible position.
            list.setSelection(at[i]);
            idle();
            View web = list.getChildAt(at[i] - list.getFirstVisiblePosition()).findViewById(R.id.webAd);
            assertEquals("https://www.adserver.example/ads/ads_embed.php?lang=eu&platform=android&adid=" + ads[i], url(web));
        }
        // the rows after the ads still open their own items
        assertEquals(((Item) adapter.getItem(8)).header, tapRow(main, list, 11).getStringExtra("header"));

        // on the PeldaTra TV tab's two pages the second big ad repeats (row 14), and every clip still has its row
        ListView videos = tabList(main, SectionsPagerAdapter.GRTV);
        // Scrolling to the end loads the second page, which brings the item count to 14.
        ListsTest.scrollToEnd(videos);
        waitFor(() -> ((PeldaTraListAdapter) videos.getAdapter()).getItemListSize() == 14);
        Set<String> titles = new HashSet<>();
        // Builds every row through the adapter. Rows without a title view are skipped, so 14
        // distinct titles show that no clip lost its row to an ad.
        for (int p = 0; p < videos.getCount(); p++) {
            TextView title = (TextView) videos.getAdapter().getView(p, null, videos).findViewById(R.id.title);
            if (title != null) titles.add(title.getText().toString());
        }
        assertEquals(14, titles.size());
    }

    @Test
    public void prerollPlaysBeforeTheVideoOncePerItsFrequency() throws Exception {
        setting("activePreroll", "true");
        // A frequency of 2 means the first video gets the preroll and the second does not, as
        // checked at the end.
        setting("frequencyOfPreroll", 2);
        Intent video = tapTabRow(launch(), SectionsPagerAdapter.GRTV, 0);

        VideoViewActivity first = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        WebView page = (WebView) first.findViewById(R.id.GRTVAdWebView);
        assertTrue(url(page).startsWith("https://www.gamesite.dk.example/ads/ads_embed.php?lang=eu&platform=android&adid=videoad"));
        // the ad page's script hands over its clip, then the page has loaded
        ((VideoViewActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("video")).data(AD, "https://www.adserver.example/click");
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        MediaPlayer player = surfaceAndSize(first);
        assertEquals(DataSource.toDataSource(AD), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // skipping is refused for 5 s, then the skip goes on to the video
        TextView countBack = (TextView) first.findViewById(R.id.closeVideoCount);
        // At 2.5 s into the 5 s wait the label reads "Skip Ad in 3", and a click leaves the ad
        // clip playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Skip Ad in 3", countBack.getText().toString());
        countBack.performClick();
        assertEquals(DataSource.toDataSource(AD), shadowOf(player).getDataSource());
        // At 6.5 s in total the wait is over. The label reads "Skip >|", and a click switches the
        // player to the video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Skip >|", countBack.getText().toString());
        countBack.performClick();
        sizeKnown();
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // the next video comes without an ad
        VideoViewActivity second = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        // No page address was loaded, so the second screen skipped the ad.
        assertNull(url(second.findViewById(R.id.GRTVAdWebView)));
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(surfaceAndSize(second)).getDataSource());
    }

    @Test
    public void adPageThatEndsItsAdGoesOnToTheVideo() throws Exception {
        setting("activePreroll", "true");
        VideoViewActivity activity = open(VideoViewActivity.class, tapTabRow(launch(), SectionsPagerAdapter.GRTV, 0));
        WebView page = (WebView) activity.findViewById(R.id.GRTVAdWebView);
        // The same interface type is registered under the name "closeAd". Its performclick ends
        // the ad.
        VideoViewActivity.JavaScriptInterface script = (VideoViewActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("closeAd");
        script.data(AD, "https://www.adserver.example/click");
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(DataSource.toDataSource(AD), shadowOf(surfaceAndSize(activity)).getDataSource());
        // get() blocks until the call on the other thread returns, so the check below sees its
        // effect.
        CompletableFuture.runAsync(script::performclick).get(); // a web view calls the bridge on a thread of its own
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(sizeKnown()).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void leavingWhileTheAdPageLoadsStillLeadsToTheVideo() throws Exception {
        setting("activePreroll", "true");
        setting("frequencyOfPreroll", 1);
        ActivityController<VideoViewActivity> screen = Robolectric.buildActivity(VideoViewActivity.class, tapTabRow(launch(), SectionsPagerAdapter.GRTV, 0)).setup();
        // After the pause and resume, the reloaded page reaching 100 % without any handed-over
        // clip leads straight to the video.
        screen.pause().stop().restart().start().resume(); // the user leaves and comes back; the ad page loads again
        WebView page = (WebView) screen.get().findViewById(R.id.GRTVAdWebView);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(surfaceAndSize(screen.get())).getDataSource());
    }

    @Test
    public void postrollPlaysAfterAVideoThatHadNoPreroll() throws Exception {
        // Only the after-video ad is on, so this video starts without a preroll.
        setting("activePrerollAfterVideo", "true");
        VideoViewActivity activity = open(VideoViewActivity.class, tapTabRow(launch(), SectionsPagerAdapter.GRTV, 0));
        surfaceAndSize(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // to the end of the video
        WebView page = (WebView) activity.findViewById(R.id.GRTVAdWebView);
        assertTrue(url(page).contains("adid=videoad"));
        ((VideoViewActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("video")).data(AD, "https://www.adserver.example/click");
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(DataSource.toDataSource(AD), shadowOf(sizeKnown()).getDataSource());
        assertTrue(player.isPlaying());
    }
}
