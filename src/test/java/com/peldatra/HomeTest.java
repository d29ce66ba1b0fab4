/*
 * Exercises the home screen's first tab list: it checks the row count and one row title, then taps
 * one row of each placard type and checks which activity each tap starts and the extras it
 * carries. A second test checks the list's order and that a pull-to-refresh rebuilds it unchanged.
 * Both tests start from launch() and read rows through the list's adapter. The static helpers cast
 * adapter items to PlacardItem.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import items.PlacardItem;

/** The home screen's Highlights tab (PlacardsFragment) against the stand-in site. */
public class HomeTest extends SiteTest {

    @Test
    public void highlightsOpenEachKindOfPlacard() throws Exception {
        MainActivity activity = launch();
        ListView list = tabList(activity, 0);
        // Nine rows in all; the title at position 2 is read from the row view the adapter builds,
        // not from the item.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("Starfall Odyssey lands in March",
                ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.title)).getText().toString());

        // Rows are found by placard type rather than by fixed position, so the checks hold
        // wherever each type sits in the list.
        Intent text = tapRow(activity, list, placardRow(list, "text"));
        assertEquals(TextViewActivity.class.getName(), text.getComponent().getClassName());
        assertEquals(101, text.getIntExtra("id", 0));
        assertEquals("News", text.getStringExtra("textType"));
        assertEquals("Starfall Odyssey lands in March", text.getStringExtra("header"));

        Intent video = tapRow(activity, list, placardRow(list, "video"));
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(601, video.getIntExtra("id", 0));
        assertEquals("grtv/601.mp4", video.getStringExtra("filename"));

        Intent blog = tapRow(activity, list, placardRow(list, "blog"));
        assertEquals(BlogViewActivity.class.getName(), blog.getComponent().getClassName());
        assertEquals(1001, blog.getIntExtra("id", 0));
        assertEquals(2001, blog.getIntExtra("postId", 0));
        assertEquals("Anna Berg", blog.getStringExtra("username"));

        Intent live = tapRow(activity, list, placardRow(list, "LiveStream"));
        assertEquals(LiveStreamActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(801, live.getIntExtra("id", 0));
        assertEquals("https://media.gamesite.dk.example/live/801.mp4", live.getStringExtra("LiveStream"));
    }

    /** Live streams on top, then the highest sortorder first: the order the app sorts into on a refresh. */
    @Test
    public void highlightsKeepTheirSortOrderAcrossARefresh() throws Exception {
        MainActivity activity = launch();
        final ListView list = tabList(activity, 0);
        List<String> shown = headers(list.getAdapter());
        assertEquals("LiveStream", placard(list, 0).type);
        assertEquals("LiveStream", placard(list, 1).type);
        // The loop starts at 3, so the first comparison is rows 2 and 3; rows 0 and 1 are the live
        // streams and stay out of the sortorder check. Each later row needs a strictly smaller
        // sortorder than the row above it, so equal values fail.
        for (int i = 3; i < shown.size(); i++) {
            assertTrue(Integer.parseInt(placard(list, i - 1).sortOrder) > Integer.parseInt(placard(list, i).sortOrder));
        }
        // The adapter and its first item are kept before the pull. The wait ends once item 0 is a
        // different object, which shows the refresh replaced the rows even when they read the
        // same.
        final ListAdapter before = list.getAdapter();
        final Object first = before.getItem(0);
        pullToRefresh((SwipeRefreshLayout) list.getParent());
        waitFor(() -> before.getItem(0) != first);
        // Headers are compared rather than items, because the refreshed items are new objects.
        assertEquals(shown, headers(list.getAdapter()));
    }

    static PlacardItem placard(ListView list, int position) {
        return (PlacardItem) list.getAdapter().getItem(position);
    }

    static List<String> headers(ListAdapter adapter) {
        List<String> all = new ArrayList<String>();
        // Each item is cast to PlacardItem, so the adapter must hold nothing but placards.
        for (int i = 0; i < adapter.getCount(); i++) all.add(((PlacardItem) adapter.getItem(i)).header);
        return all;
    }
}
