/*
 * Tests of the comment lists under articles, videos, blog posts and forum threads. They cover
 * paging with the "More comments" row and the two pulls to refresh: the comment dialog's pull
 * reloads every page shown, and the screen's pull starts again from the first page. They also
 * cover posting while logged in or out, a dialog restored after the activity is recreated, and
 * spoiler reveal. The static helpers open a screen, open its comment dialog and send text through
 * it. commentLands checks a post both on screen and on the site, by reading the thread's nrPosts
 * count back. Changes the tests make to the site, such as extra comments, are seen by their later
 * steps.
 */
package com.peldatra;

import static adapters.SectionsPagerAdapter.BLOGS;
import static adapters.SectionsPagerAdapter.FORUM;
import static adapters.SectionsPagerAdapter.GRTV;
import static adapters.SectionsPagerAdapter.NEWS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import adapters.PeldaTraListAdapter;
import fragments.MyDialogFragment;
import items.CommentItem;

public class CommentsTest extends SiteTest {

    /**
     * Opens forum 1 from the forum tab, loads the list of its first fragment, then opens the
     * thread with the given id from that list.
     */
    static ForumViewActivity forumThread(MainActivity main, int thread) throws Exception {
        ForumThreadActivity forum = openItem(main, tabList(main, FORUM), 1, ForumThreadActivity.class);
        return openItem(forum, loaded(((ListFragment) forum.getSupportFragmentManager().getFragments().get(0)).getListView()), thread, ForumViewActivity.class);
    }

    /**
     * Fetches the list address with no form data and takes the post count from the thread object's
     * nrPosts field; the tests compare this count before and after a post.
     */
    static int storedPosts(String listAddress) throws Exception {
        return new JSONObject(site(listAddress, null, false)).getJSONObject("thread").getInt("nrPosts");
    }

    /**
     * Indexes count from the oldest comment loaded, so once "More comments" has added the older
     * page, index 0 holds the oldest.
     */
    static CommentItem comment(MyBaseCommentListActivity screen, int index) {
        return (CommentItem) screen.getAdapter().getItem(index);
    }

    static MyDialogFragment commentDialog(MyBaseCommentListActivity screen) throws Exception {
        // Tapping the view tagged showKeyboard shows the dialog fragment under the tag "dialog";
        // idle() runs before the lookup.
        screen.findViewById(R.id.newCommentLayout).findViewWithTag("showKeyboard").performClick();
        idle();
        return (MyDialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
    }

    static void send(MyDialogFragment dialog, String text) throws Exception {
        ((EditText) dialog.getView().findViewById(R.id.commentText)).setText(text);
        // The result of the click (a post, a login prompt or a refusal) is looked for only after
        // idle() or a later wait.
        dialog.getView().findViewById(R.id.sendCommentButton).performClick();
        idle();
    }

    static TextViewActivity article(MainActivity main) throws Exception {
        final TextViewActivity article = openItem(main, tabList(main, NEWS), 101, TextViewActivity.class);
        // The tests treat a visible comment count as the point where the article's comments are
        // in.
        waitFor(() -> article.findViewById(R.id.messagesNr).getVisibility() == View.VISIBLE);
        return article;
    }

    @Test
    public void articleCommentsPageByPageAndRefresh() throws Exception {
        final TextViewActivity article = article(launch());
        // The count shows all 12 stored comments, while the list holds only the first page of 10,
        // with the newest at index 9.
        assertEquals("12", text(article, R.id.messagesNr));
        MyDialogFragment dialog = commentDialog(article);
        ListView list = dialog.getListView();
        // The dialog's list and the activity share one adapter, so both show the same rows.
        assertSame(article.getAdapter(), list.getAdapter());
        assertEquals(10, article.getAdapter().getItemListSize());
        assertEquals("Anyone else playing this weekend?", comment(article, 9).message); // newest last
        // Position 0 of the view is the "More comments" row, not a comment; clicking it loads the
        // older page, and the two older comments go on top.
        View more = article.getAdapter().getView(0, null, list);
        assertEquals("More comments", ((TextView) more).getText().toString());
        more.performClick();
        waitFor(() -> article.getAdapter().getItemListSize() == 12);
        assertEquals("Great news, I have waited a long time for this.", comment(article, 0).message); // older ones on top
        assertEquals(PeldaTraListAdapter.NORMAL_ROW, article.getAdapter().getItemViewType(0)); // nothing more to load

        // another reader comments meanwhile; the dialog's pull reloads every page shown
        String sid = site(LOGIN_ADDRESS, "do=login&username=pixelhunter&password=hunter555", true);
        String token = new JSONObject(site(article.getNewCommentUrl() + "&sid=" + sid, null, false)).getString("token");
        site(article.getNewCommentUrl(), "message=Seen the new trailer?&sid=" + sid + "&token=" + token, false);
        pullToRefresh((SwipeRefreshLayout) dialog.getView().findViewById(R.id.swipeCommentDialog));
        waitFor(() -> !article.getResfreshing());
        // The dialog's refresh reloads both pages, so the list grows from 12 to 13 with the new
        // comment last, and the count view follows.
        assertEquals(13, article.getAdapter().getItemListSize());
        assertEquals("Seen the new trailer?", comment(article, 12).message);
        assertEquals("13", text(article, R.id.messagesNr));

        // the article's own pull reloads the comments from the first page, "more comments" on top again
        dialog.getView().findViewById(R.id.cancelCommentButton).performClick();
        pullToRefresh((SwipeRefreshLayout) article.findViewById(R.id.swipeTextView));
        waitFor(() -> article.getAdapter() != null && article.getAdapter().getItemListSize() == 10);
        assertEquals("Seen the new trailer?", comment(article, 9).message);
        assertEquals("More comments", ((TextView) article.getAdapter().getView(0, null, list)).getText().toString());
        assertSame(article.getAdapter(), commentDialog(article).getListView().getAdapter());
    }

    /** The list holds the first page of the site's 12 comments; "more comments" adds the other two, and its row goes. */
    static void moreAddsTheOlderComments(TextViewActivity article, MyDialogFragment dialog) throws Exception {
        // Waiting for exactly 10 rows makes the click hit the "More comments" row of a fresh first
        // page, not that of a list still loading.
        waitFor(() -> article.getAdapter() != null && article.getAdapter().getItemListSize() == 10);
        article.getAdapter().getView(0, null, dialog.getListView()).performClick();
        // The helper is done only when the list has 12 comments and position 0 is no longer the
        // "More comments" row.
        waitFor(() -> article.getAdapter().getItemListSize() == 12 && article.getAdapter().getItemViewType(0) == PeldaTraListAdapter.NORMAL_ROW);
    }

    /** A dialog's pull while offline, or over a load not yet in, ends its refresh: "more comments" then adds to the list. */
    @Test
    public void offlineOrOverlappingPullLeavesMoreCommentsAdding() throws Exception {
        final TextViewActivity article = article(launch());
        MyDialogFragment dialog = commentDialog(article);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) dialog.getView().findViewById(R.id.swipeCommentDialog);
        ConnectivityManager net = (ConnectivityManager) article.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network the pull ends in an alert; its positive button closes it, and the
        // network is then put back.
        shadowOf(net).setActiveNetworkInfo(null);
        pullToRefresh(swipe);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Close"
        shadowOf(net).setActiveNetworkInfo(online);
        moreAddsTheOlderComments(article, dialog);
        pullToRefresh((SwipeRefreshLayout) article.findViewById(R.id.swipeTextView)); // from the first page again
        // The two pulls overlap here; the helper then checks that paging still goes from 10 to 12.
        pullToRefresh(swipe); // before the article's pull has its comments
        moreAddsTheOlderComments(article, dialog);
    }

    /** The screen turns with the comment dialog open on an article without comments: the restored dialog refreshes and sends. */
    @Test
    public void commentDialogRestoredAfterATurnRefreshesAndSends() throws Exception {
        ActivityController<TextViewActivity> screen = Robolectric.buildActivity(TextViewActivity.class, tapTabRow(loggedIn(), NEWS, 1)).setup();
        commentDialog(screen.get());
        // recreate() destroys and rebuilds the activity, as a turn of the screen does; the dialog
        // fragment must then be found on the new activity under the same tag.
        final TextViewActivity turned = screen.recreate().get();
        waitFor(() -> turned.getAdapter() != null);
        MyDialogFragment dialog = (MyDialogFragment) turned.getFragmentManager().findFragmentByTag("dialog");
        pullToRefresh((SwipeRefreshLayout) dialog.getView().findViewById(R.id.swipeCommentDialog));
        waitFor(() -> !turned.getResfreshing());
        send(dialog, "Sent after turning");
        // One comment on an empty list makes its size 1, and a successful send clears the text
        // box.
        waitFor(() -> turned.getAdapter().getItemListSize() == 1);
        assertEquals("", ((EditText) dialog.getView().findViewById(R.id.commentText)).getText().toString());
    }

    @Test
    public void loggedOutReaderIsAskedToLogInAndEmptyCommentsAreNotPosted() throws Exception {
        final TextViewActivity article = article(launch());
        MyDialogFragment dialog = commentDialog(article);
        Dialog before = ShadowDialog.getLatestDialog();
        send(dialog, ""); // an empty comment sends nothing, so nothing asks for a login either
        assertSame(before, ShadowDialog.getLatestDialog());
        send(dialog, "Hello");
        AlertDialog ask = null;
        // The login prompt is found by its title among every dialog shown; the last match is kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "Log in".equals(alertTitle(d))) ask = (AlertDialog) d;
        }
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the login completes for this activity, the site still holds 12 comments, so the
        // earlier "Hello" was not stored.
        logIn(article, "TextViewActivity");
        assertEquals(12, storedPosts(article.getCommentListUrl()));

        final Dialog loggedIn = ShadowDialog.getLatestDialog();
        send(dialog, "   "); // blank: the site refuses it
        // The refusal arrives as a new dialog, so the wait compares against the dialog that was
        // latest just after login.
        waitFor(() -> ShadowDialog.getLatestDialog() != loggedIn);
        assertEquals("Comment refused", alertTitle(ShadowDialog.getLatestDialog()));
        assertEquals(12, storedPosts(article.getCommentListUrl()));
        // The refused comment adds nothing; the list keeps its first page of 10.
        assertEquals(10, article.getAdapter().getItemListSize());
    }

    /** The screen shows its thread's count; a logged-in user's comment is stored in that thread (read back from the site) and shown. */
    static void commentLands(final MyBaseCommentListActivity screen, String count, String thread) throws Exception {
        // The stored count is read before posting. The wait needs both the list to grow by one and
        // the count view to show stored + 1 (12 stored gives "13"). The new comment then sits at
        // index shown, the last, under the logged-in account's name.
        waitFor(() -> screen.getAdapter() != null);
        assertEquals(count, text(screen, R.id.messagesNr));
        int stored = storedPosts(thread);
        final int shown = screen.getAdapter().getItemListSize();
        send(commentDialog(screen), "Posted on " + screen.getClass().getSimpleName());
        waitFor(() -> screen.getAdapter().getItemListSize() == shown + 1 && text(screen, R.id.messagesNr).equals("" + (stored + 1)));
        assertEquals("Posted on " + screen.getClass().getSimpleName(), comment(screen, shown).message);
        assertEquals("tester", comment(screen, shown).username);
        assertEquals(stored + 1, storedPosts(thread));
    }

    @Test
    public void loggedInReadersArticleCommentIsStoredAndShown() throws Exception {
        // The thread is given at page 1 of the article's comment address, which is where
        // storedPosts reads nrPosts.
        commentLands(article(loggedIn()), "12", "https://www.peldatra.eu/smartphone/comments_app.php?appversion=15&threadId=101&page=1");
    }

    /** A comment reaches the site as typed, "&" and "+" included. */
    @Test
    public void commentWithAmpersandIsStoredWhole() throws Exception {
        final TextViewActivity article = article(loggedIn());
        // The message holds "&" and "+", which a form-encoded body treats as separators and spaces
        // unless they are escaped; after the first page of 10, it must come back unchanged at
        // index 10.
        send(commentDialog(article), "Rock & roll, 1+1");
        waitFor(() -> article.getAdapter().getItemListSize() == 11);
        assertEquals("Rock & roll, 1+1", comment(article, 10).message);
    }

    @Test
    public void videoCommentGoesToTheVideosThread() throws Exception {
        MainActivity main = loggedIn();
        // A video's thread is addressed by grtvId rather than threadId; its screen shows 3
        // comments.
        commentLands(openItem(main, tabList(main, GRTV), 601, VideoViewActivity.class), "3",
                "https://www.gamesite.eu.example/smartphone/comments_app.php?appversion=15&grtvId=601&page=1");
    }

    @Test
    public void blogCommentGoesToTheBlogPostsThread() throws Exception {
        MainActivity main = loggedIn();
        // A blog post's thread address names the author in id and the post in id2.
        commentLands(openItem(main, tabList(main, BLOGS), 1001, BlogViewActivity.class), "2",
                "https://www.peldatra.eu/smartphone/blogs_app_v15.php?id=Anna+Berg&id2=1001&page=1");
    }

    @Test
    public void blogPostsCommentsPageByPageAndRefresh() throws Exception {
        String sid = site(LOGIN_ADDRESS, "do=login&username=pixelhunter&password=hunter555", true);
        String address = "https://www.peldatra.eu/smartphone/comments_app.php?appversion=15&blog=true&threadId=1001";
        String token = new JSONObject(site(address + "&sid=" + sid, null, false)).getString("token");
        // Ten comments are posted in advance, so that together with the post's two existing
        // comments the thread spans more than one page; "More comments" then brings the list to
        // 12.
        for (int i = 1; i <= 10; i++) site(address, "message=Comment " + i + "&sid=" + sid + "&token=" + token, false);
        MainActivity main = launch();
        final BlogViewActivity blog = openItem(main, tabList(main, BLOGS), 1001, BlogViewActivity.class);
        waitFor(() -> blog.getAdapter() != null);
        MyDialogFragment dialog = commentDialog(blog);
        blog.getAdapter().getView(0, null, dialog.getListView()).performClick(); // more comments
        waitFor(() -> blog.getAdapter().getItemListSize() == 12);

        // the dialog's pull reloads every page shown, the screen's from the first page, "more comments" on top again
        pullToRefresh((SwipeRefreshLayout) dialog.getView().findViewById(R.id.swipeCommentDialog));
        waitFor(() -> !blog.getResfreshing());
        // The dialog's pull keeps all 12 comments shown.
        assertEquals(12, blog.getAdapter().getItemListSize());
        dialog.getView().findViewById(R.id.cancelCommentButton).performClick();
        pullToRefresh((SwipeRefreshLayout) blog.findViewById(R.id.swipeBlogView));
        // The screen's pull drops back to the first page of 10, whose last entry is the newest,
        // "Comment 10".
        waitFor(() -> blog.getAdapter() != null && blog.getAdapter().getItemListSize() == 10);
        assertEquals("Comment 10", comment(blog, 9).message);
        assertEquals("More comments", ((TextView) blog.getAdapter().getView(0, null, dialog.getListView())).getText().toString());
    }

    @Test
    public void forumPostGoesToTheForumThread() throws Exception {
        commentLands(forumThread(loggedIn(), 1104), "1", "https://www.peldatra.eu/smartphone/forum_app_v15.php?forum=1&thread=1104&page=1");
    }

    @Test
    public void spoilerShowsOnlyAfterItsConfirmation() throws Exception {
        // Thread 1103 holds a post with a spoiler; the loop keeps the last normal row whose item
        // has spoilers.
        final ForumViewActivity thread = forumThread(launch(), 1103);
        waitFor(() -> thread.getAdapter() != null);
        PeldaTraListAdapter rows = thread.getAdapter();
        TextView text = null;
        for (int p = 0; p < rows.getCount(); p++) {
            // Row positions are mapped to item indexes with getPositionWithOffset before each item
            // is read.
            if (rows.getItemViewType(p) == PeldaTraListAdapter.NORMAL_ROW && ((CommentItem) rows.getItem(rows.getPositionWithOffset(p))).spoilerObject.count > 0) {
                text = (TextView) rows.getView(p, null, (ListView) thread.findViewById(R.id.commentsList)).findViewById(R.id.subtitle);
            }
        }
        // While hidden, the spoiler part shows the app's spoilerText string followed by a space.
        String hidden = "Finished Moonlit Manor. Spoiler: " + thread.getString(R.string.spoilerText) + " ";
        assertEquals(hidden, text.getText().toString());
        text.performClick();
        assertEquals("Spoiler", alertTitle(ShadowAlertDialog.getLatestAlertDialog()));
        // The negative button leaves the text hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(hidden, text.getText().toString());
        text.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button, the placeholder is replaced by the spoiler's own text, and
        // the "Spoiler:" label goes.
        assertEquals("Finished Moonlit Manor. the butler was the ghost all along", text.getText().toString());
    }
}
