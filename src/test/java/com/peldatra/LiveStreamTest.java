/*
 * Opens the live stream screen from the highlights row titled "Live: Neon Drift finals" and drives
 * its player through Robolectric's ShadowVideoView. The first test fires the prepared callback by
 * hand, then checks that the player starts, the progress view hides, and one view is counted for
 * stream 801. The second test turns on the preroll setting and hands the ad page's script bridge
 * an ad. It checks that the ad plays first and that the stream follows once the bridge's click is
 * called.
 */
package com.peldatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import adapters.SectionsPagerAdapter;

public class LiveStreamTest extends SiteTest {

    @Test
    public void livePlacardPlaysTheStreamAddress() throws Exception {
        MainActivity main = launch();
        ListView list = tabList(main, SectionsPagerAdapter.HIGHLIGHTS);
        LiveStreamActivity live = open(LiveStreamActivity.class, tapRow(main, list, rowWith(list, "Live: Neon Drift finals")));
        VideoView player = (VideoView) live.findViewById(R.id.myVideo);
        ShadowVideoView shadow = shadowOf(player);
        assertEquals("https://media.gamesite.dk.example/live/801.mp4", shadow.getVideoURIString());
        assertEquals(View.VISIBLE, live.findViewById(R.id.progress).getVisibility());

        // the host's player has the stream ready
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(View.GONE, live.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, player.getVisibility());
        waitFor(() -> viewsCounted("liveStream", 801) == 1);
    }

    @Test
    public void adPageThatEndsItsAdGoesOnToTheStream() throws Exception {
        setting("activePreroll", "true");
        MainActivity main = launch();
        ListView list = tabList(main, SectionsPagerAdapter.HIGHLIGHTS);
        LiveStreamActivity live = open(LiveStreamActivity.class, tapRow(main, list, rowWith(list, "Live: Neon Drift finals")));
        WebView page = (WebView) live.findViewById(R.id.GRTVAdWebView);
        LiveStreamActivity.JavaScriptInterface script = (LiveStreamActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("closeAd");
        script.data(AdsTest.AD, "https://www.adserver.example/click");
        // Progress 100 marks the ad page as loaded; only after that is the player expected to hold
        // the ad's address.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        ShadowVideoView shadow = shadowOf((VideoView) live.findViewById(R.id.myVideo));
        assertEquals(AdsTest.AD, shadow.getVideoURIString());
        shadow.getOnPreparedListener().onPrepared(null); // the ad plays
        CompletableFuture.runAsync(script::performclick).get(); // a web view calls the bridge on a thread of its own
        idle();
        // After idle, the player's address has moved from the ad to the stream.
        assertEquals("https://media.gamesite.dk.example/live/801.mp4", shadow.getVideoURIString());
    }
}
