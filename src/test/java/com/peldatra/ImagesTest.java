/*
 * Checks image loading for list rows, and the home screen's tab strip. The first test waits for a
 * row thumbnail and compares its size with the site's image file. It then loads the same address
 * into a new ImageView and expects the very same Bitmap object at once. The second test sets a
 * different loading image on the shared ImageFetcher before each request and checks that the
 * failed loads keep theirs. The third test taps a tab and moves the pager, then checks which tab
 * is selected.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import images_library.ImageFetcher;
import items.Item;

/** Issue 4: list thumbnails through images_library, and the home screen's tab strip (library.tabs). */
public class ImagesTest extends SiteTest {

    @Test
    public void rowThumbnailArrivesFromTheSiteAndComesAgainFromTheCache() throws Exception {
        MainActivity activity = launch();
        ListView list = tabList(activity, 1);
        View row = list.getAdapter().getView(0, null, list);
        // The thumbnail is the first child of the row's image wrapper. Once it holds a
        // BitmapDrawable, the load has finished.
        final ImageView icon = (ImageView) ((ViewGroup) row.findViewById(R.id.wrapper_row_image)).getChildAt(0);
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        byte[] site = Files.readAllBytes(Paths.get("stubs/site/data/thumb.png"));
        Bitmap served = BitmapFactory.decodeByteArray(site, 0, site.length);
        // Only the dimensions are compared, because the file is decoded here on its own and the
        // two bitmaps are distinct objects.
        assertEquals(served.getWidth(), shown.getWidth());
        assertEquals(served.getHeight(), shown.getHeight());

        // the same address again: set at once from the cache, with no request and no looper turn
        ImageView again = new ImageView(activity);
        activity.getImageFetcher().loadImage(((Item) list.getAdapter().getItem(0)).imagePath, again);
        // assertSame rather than equality: the cache must return the exact Bitmap object the row
        // received.
        assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    /**
     * No address, or one the site does not have: the loading image stays, each the one set on the
     * shared fetcher when its load was asked for.
     */
    @Test
    public void missingImagesKeepTheirLoadingImage() throws Exception {
        MainActivity activity = launch();
        ImageFetcher fetcher = activity.getImageFetcher();
        final ImageView missing = new ImageView(activity), none = new ImageView(activity), found = new ImageView(activity);
        fetcher.setLoadingImage(R.drawable.devil_no_image);
        fetcher.loadImage("https://www.newssite.eu.example/media/text/nothing_here.txt", missing);
        fetcher.setLoadingImage(R.drawable.avatar_missing);
        fetcher.loadImage("null", none);
        fetcher.loadImage("https://www.newssite.eu.example/media/grtv/614_w650.png", found);
        // The load into found succeeds and shows that loads have run. The sleep and idle then give
        // the two failing loads time to finish and post, so any change to their image would
        // already have happened before the asserts.
        waitFor(() -> found.getDrawable() instanceof BitmapDrawable);
        Thread.sleep(500);
        idle();
        // getCreatedFromResId shows each view still holds the loading image that was set when its
        // own loadImage was called. It is devil_no_image for missing; for none it is
        // avatar_missing, which was set between the two requests.
        assertEquals(R.drawable.devil_no_image, shadowOf(missing.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.avatar_missing, shadowOf(none.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingATabSelectsItsPage() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        ViewGroup strip = tabStrip(activity);
        assertTrue(strip.getChildAt(0).isSelected());
        // Index 10 is the last of the eleven tabs. idle lets the page change posted by the click
        // run.
        strip.getChildAt(10).performClick();
        idle();
        assertEquals(10, pager.getCurrentItem());
        assertEquals("LIVEFEED", activity.getTabTitle());
        assertTrue(strip.getChildAt(10).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        // a swipe of the pager moves the selection along
        pager.setCurrentItem(9);
        assertTrue(strip.getChildAt(9).isSelected());
    }
}
