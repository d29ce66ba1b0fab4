/*
 * One test plays a video with no cast device and then with one. It checks that the cast item shows
 * only when the device property is set, that tapping the item moves playback from the local
 * MediaPlayer to the remote media, and that pause, play and the seek bar then drive the remote
 * side.
 */
package com.peldatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.*;
import org.robolectric.Robolectric;

import adapters.SectionsPagerAdapter;
import chromecast.VideoCastManager;

public class CastTest extends SiteTest {

    @Test
    public void videoScreenCastsToTheDeviceAndDrivesIt() throws Exception {
        Intent video = tapTabRow(launch(), SectionsPagerAdapter.GRTV, 0);
        VideoViewActivity phoneOnly = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        assertFalse("no device, no cast item", toolbarMenu(phoneOnly).findItem(R.id.media_route_button).isVisible());

        // The property is set before the second screen is built, so only that screen shows the
        // cast item.
        System.setProperty(VideoCastManager.DEVICE_PROPERTY, "TV");
        VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        MediaPlayer local = surfaceAndSize(activity);
        assertTrue(local.isPlaying());
        Menu menu = toolbarMenu(activity);
        assertTrue(menu.findItem(R.id.media_route_button).isVisible());
        menu.performIdentifierAction(R.id.media_route_button, 0); // the user taps the cast item

        // The manager connected by the tap plays the same VIDEO address that the phone played.
        VideoCastManager cast = VideoCastManager.getInstance(activity);
        assertTrue(cast.isConnected());
        assertEquals(VIDEO, cast.getRemoteMediaUrl());
        assertTrue(cast.isRemoteMediaPlaying());
        assertFalse("the phone stops playing", local.isPlaying());

        activity.findViewById(R.id.pausePlayerButton).performClick();
        assertTrue(cast.isRemoteMediaPaused());
        activity.findViewById(R.id.playPlayerButton).performClick();
        assertTrue(cast.isRemoteMediaPlaying());

        // the device plays on; a drag to the middle of the bar seeks it to the middle of the 10 s video
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Positions are in milliseconds with a 100 ms tolerance; half of the bar's max maps to
        // 5000 of the 10000 ms video.
        assertEquals(3000, cast.getCurrentMediaPosition(), 100);
        drag(activity, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax() / 2);
        assertEquals(5000, cast.getCurrentMediaPosition(), 100);
        assertTrue(cast.isRemoteMediaPlaying());
        assertFalse(local.isPlaying());
    }
}
