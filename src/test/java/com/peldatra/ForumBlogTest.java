/*
 * Tests of the forum and blog tabs. They cover a forum's thread list with its sticky and closed
 * threads and its second page loaded on scroll, a thread's posts and a closed thread's notice, and
 * the blog tab's list, its users view, a post screen and the author's other posts. Rows are found
 * by header and scrolled into view before their child view is read, since a ListView has children
 * only for the rows laid out.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import items.Item;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ForumBlogTest extends SiteTest {

    /** The row of the item with that header, scrolled into view. */
    static View row(ListView list, String header) {
        // rowWith gives the adapter position; setSelection scrolls there and idle() lays the list
        // out. The child index is the position minus the first visible one: position 7 with first
        // visible 3 is child 4.
        int p = rowWith(list, header);
        list.setSelection(p);
        idle();
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    static Intent tap(Activity activity, ListView list, String header) {
        // The position is read back from the row's view and handed to tapRow, whose returned
        // intent is passed on.
        return tapRow(activity, list, list.getPositionForView(row(list, header)));
    }

    /** The first of the forum tab's forums, scrolled to its end so that its second page of threads loads. */
    static ForumThreadActivity firstForum() throws Exception {
        MainActivity main = launch();
        ForumThreadActivity forum = open(ForumThreadActivity.class, tapTabRow(main, 8, 0));
        // The list of tab 8 holds four forums; its first row opens the forum screen.
        assertEquals(4, ((ListView) main.adapter.getFragment(8).getView().findViewById(android.R.id.list)).getCount());
        ListView threads = loaded((ListView) forum.findViewById(android.R.id.list));
        assertEquals("General gaming", text(forum, R.id.titleText));
        // The first page holds 10 threads; a sticky thread's title gets a "Sticky:" prefix.
        assertEquals(10, threads.getCount());
        TextView sticky = (TextView) row(threads, "Forum rules - read before posting").findViewById(R.id.title);
        assertEquals("Sticky: Forum rules - read before posting", sticky.getText().toString());
        // Scrolling to this thread brings the end of the first page into view.
        row(threads, "Orchard Valley tips for beginners");
        // The list's scroll listener is read from the private mOnScrollListener field and called
        // by hand, first with the current visible window and then with the idle state; this must
        // bring the count to 12.
        AbsListView.OnScrollListener paging = ReflectionHelpers.getField(threads, "mOnScrollListener");
        paging.onScroll(threads, threads.getFirstVisiblePosition(), threads.getChildCount(), threads.getCount());
        paging.onScrollStateChanged(threads, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> threads.getCount() == 12);
        return forum;
    }

    @Test
    public void forumTabListsForumsThreadsAndPosts() throws Exception {
        ForumThreadActivity forum = firstForum();
        TextView closed = (TextView) row((ListView) forum.findViewById(android.R.id.list), "Leaked release dates").findViewById(R.id.title);
        // Closed threads are drawn with the strike-through paint flag.
        assertTrue((closed.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        ForumViewActivity thread = open(ForumViewActivity.class, tap(forum, (ListView) forum.findViewById(android.R.id.list), "What are you playing this week?"));
        assertTrue(loaded((ListView) thread.findViewById(R.id.commentsList)).getCount() >= 10);
        assertEquals("What are you playing this week?", text(thread, R.id.thread_header));
        // The count view shows 13 posts, while at least 10 rows are loaded.
        assertEquals("13", text(thread, R.id.messagesNr));
        // An open thread shows the comment box and hides the closed notice.
        assertEquals(View.VISIBLE, thread.findViewById(R.id.newCommentLayout).getVisibility());
        assertEquals(View.GONE, thread.findViewById(R.id.closedMotivationTitle).getVisibility());
    }

    @Test
    public void closedThreadHidesTheCommentBoxAndSaysWhy() throws Exception {
        ForumThreadActivity forum = firstForum();
        ForumViewActivity thread = open(ForumViewActivity.class, tap(forum, (ListView) forum.findViewById(android.R.id.list), "Leaked release dates"));
        loaded((ListView) thread.findViewById(R.id.commentsList));
        // A closed thread swaps them: the comment box is gone, and the notice shows a fixed prefix
        // followed by the reason.
        assertEquals(View.GONE, thread.findViewById(R.id.newCommentLayout).getVisibility());
        assertEquals(View.VISIBLE, thread.findViewById(R.id.closedMotivationTitle).getVisibility());
        assertEquals("This thread is closed: Closed: rumours without sources are not allowed.", text(thread, R.id.closedMotivationTitle));
    }

    @Test
    public void blogTabListsStaffAndUsersBlogsAndOpensAPostAndItsAuthorsPosts() throws Exception {
        MainActivity main = launch();
        // The first row of tab 9 is tapped now; its intent is kept until the users view has been
        // checked.
        Intent open = tapTabRow(main, 9, 0);
        View tab = main.adapter.getFragment(9).getView();
        assertEquals(10, ((ListView) tab.findViewById(android.R.id.list)).getCount());
        assertTrue(ListsTest.text(row((ListView) tab.findViewById(android.R.id.list), "My games of the year"), R.id.subtitle)
                .startsWith("I have been thinking about this for a while: my games of the year."));
        // The user button swaps the tab's list; the first header changes once the new list of 4
        // has replaced the old one.
        tab.findViewById(R.id.user).performClick();
        idle();
        ListView users = loaded((ListView) tab.findViewById(android.R.id.list));
        waitFor(() -> "The arcade years".equals(((Item) users.getItemAtPosition(0)).header));
        assertEquals(4, users.getCount());

        BlogViewActivity blog = open(BlogViewActivity.class, open);
        assertEquals("My games of the year", text(blog, R.id.thread_header));
        // The byline joins the author's name and the date.
        assertEquals("Anna Berg 2026-12-16 10:00", text(blog, R.id.publishDate));
        assertTrue(text(blog, R.id.message).startsWith("I have been thinking about this for a while: my games of the year."));
        // The post's image arrives after its text, so it gets a wait of its own.
        waitFor(() -> ((ImageView) blog.findViewById(R.id.blogImage)).getDrawable() != null);

        // The list menu item opens the author's posts; each of the four is found by header and
        // must show that title.
        shadowOf(blog).clickMenuItem(R.id.action_list);
        BlogThreadActivity author = open(BlogThreadActivity.class, shadowOf(blog).getNextStartedActivity());
        ListView posts = loaded((ListView) author.findViewById(android.R.id.list));
        assertEquals("Anna Berg", text(author, R.id.titleText));
        String[] subjects = {"My games of the year", "The art of the perfect trailer", "Playing old games with my kids", "On difficulty settings"};
        assertEquals(subjects.length, posts.getCount());
        for (int i = 0; i < subjects.length; i++) {
            assertEquals(subjects[i], ((TextView) row(posts, subjects[i]).findViewById(R.id.title)).getText().toString());
        }
    }
}
