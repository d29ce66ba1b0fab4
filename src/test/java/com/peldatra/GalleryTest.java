/*
 * Tests of the first news article's media gallery and of the viewer it opens. tapCell walks from
 * the article through the gallery menu, a tab and a grid cell, and filter toggles one media kind
 * in the viewer's filter dialog. The tests check position labels, navigation, sharing, the return
 * to the grid, the filter's counts and the video screen.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GalleryTest extends SiteTest {

    /** Opens the gallery from the first news article's menu and taps a cell of a tab's grid. */
    static Intent tapCell(int tab, int nth) throws Exception {
        TextViewActivity text = openFirstNews();
        shadowOf(text).clickMenuItem(R.id.action_gallery);
        MediaGalleryActivity gallery = open(MediaGalleryActivity.class, shadowOf(text).getNextStartedActivity());
        ViewGroup strip = tabStrip(gallery);
        // The strip has two tabs once loaded; the labels are upper-cased first, so the check holds
        // whatever case the titles use.
        waitFor(() -> strip.getChildCount() == 2);
        assertEquals("IMAGES", ((TextView) strip.getChildAt(0)).getText().toString().toUpperCase());
        assertEquals("VIDEOS", ((TextView) strip.getChildAt(1)).getText().toString().toUpperCase());
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        idle();
        // The images page is taken as the pager's first child and the videos page as its last.
        GridView grid = (GridView) pager.getChildAt(tab == 0 ? 0 : pager.getChildCount() - 1).findViewById(R.id.gridView);
        // The wait needs the columns known and children laid out past the spacer row; with 3
        // columns and nth 1, the tapped child is 4.
        waitFor(() -> grid.getNumColumns() > 0 && grid.getChildCount() > grid.getNumColumns() + nth);
        int position = grid.getNumColumns() + nth; // after the row of spacers
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        return shadowOf(gallery).getNextStartedActivity();
    }

    static void filter(MediaDetailActivity detail, int kind) {
        // Opens the filter dialog, clicks list item kind to toggle it and confirms with the
        // positive button; the tests use 0 for images and 1 for videos.
        detail.findViewById(R.id.filter_button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(kind);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void imageOpensTheViewerAtThatImageWithItsControls() throws Exception {
        MediaDetailActivity detail = open(MediaDetailActivity.class, tapCell(0, 1)); // image 5002, 2nd of 6 items
        waitFor(() -> text(detail, R.id.imageNumber).equals("2/6"));
        assertEquals(FIRST_NEWS_HEADER, text(detail, R.id.imageTitle));

        detail.findViewById(R.id.next_image).performClick();
        // Next moves from 2/6 to 3/6.
        assertEquals("3/6", text(detail, R.id.imageNumber));
        assertEquals("Starfall Odyssey - ship flight", text(detail, R.id.imageDescription));
        for (int i = 0; i < 3; i++) {
            detail.findViewById(R.id.previous_image).performClick(); // the third does nothing
        }
        // From 3/6, two previous clicks reach 1/6, the start.
        assertEquals("1/6", text(detail, R.id.imageNumber));

        detail.findViewById(R.id.button_share).performClick();
        // Share starts a chooser; the intent it wraps in EXTRA_INTENT carries a text that ends
        // with the image's address.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.peldatra.eu/media/gallery/101/5001.png"));

        detail.findViewById(R.id.grid_button).performClick();
        // Grid returns to the gallery of article 101 and finishes the viewer.
        Intent grid = shadowOf(detail).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(101, grid.getIntExtra("textId", 0));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void filterCountsTheKindsKeptAndNeverHidesBoth() throws Exception {
        MediaDetailActivity detail = open(MediaDetailActivity.class, tapCell(0, 3)); // image 5004
        waitFor(() -> text(detail, R.id.imageNumber).equals("5/6"));
        filter(detail, 1); // videos off
        // With videos off, 4 of the 6 items remain, and image 5004 is the fourth of them.
        assertEquals("4/4", text(detail, R.id.imageNumber));
        filter(detail, 0); // images off too: both come back
        // Restoring both kinds brings back the original position, 5/6.
        assertEquals("5/6", text(detail, R.id.imageNumber));
    }

    @Test
    public void videoOpensTheVideoScreen() throws Exception {
        VideoViewActivity video = open(VideoViewActivity.class, tapCell(1, 0));
        // The first video cell starts the video screen with id 5101 in its extras.
        assertEquals(5101, video.getIntent().getIntExtra("id", 0));
        assertEquals("Starfall Odyssey - ship flight", text(video, R.id.videoTitle));
    }
}
