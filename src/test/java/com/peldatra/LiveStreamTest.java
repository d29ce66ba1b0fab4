package com.peldatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import adapters.SectionsPagerAdapter;
import items.PlacardItem;

public class LiveStreamTest extends SiteTest {

    @Before
    public void fresh() {
        VideoTest.freshApp();
    }

    @Test
    public void livePlacardPlaysTheStreamAddress() throws Exception {
        MainActivity main = MainActivityTest.launch();
        ListView list = VideoTest.listOf(main, SectionsPagerAdapter.HIGHLIGHTS);
        int row = -1;
        for (int i = 0; i < list.getCount() && row < 0; i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof PlacardItem && "Live: Neon Drift finals".equals(((PlacardItem) item).header)) row = i;
        }
        assertTrue("no live placard", row >= 0);
        Intent intent = VideoTest.tap(main, list, row);
        assertEquals(LiveStreamActivity.class.getName(), intent.getComponent().getClassName());

        LiveStreamActivity live = Robolectric.buildActivity(LiveStreamActivity.class, intent).setup().get();
        VideoView player = (VideoView) live.findViewById(R.id.myVideo);
        ShadowVideoView shadow = shadowOf(player);
        assertEquals("https://media.gamesite.dk.example/live/801.mp4", shadow.getVideoURIString());
        assertEquals(View.VISIBLE, live.findViewById(R.id.progress).getVisibility());

        // the host's player has the stream ready
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(View.GONE, live.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, player.getVisibility());
        waitFor(() -> VideoTest.views("liveStream", 801) == 1);
    }
}
