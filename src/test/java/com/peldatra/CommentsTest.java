package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import adapters.PeldaTraListAdapter;
import fragments.MyDialogFragment;
import items.CommentItem;
import items.Item;

public class CommentsTest extends SiteTest {

    /** Shows the home screen's tab and returns its list (a blog tab's inner list) once it holds rows. */
    static ListView tab(MainActivity main, int position, String key) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position);
        waitFor(() -> true);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && key.equals(f.getArguments().getString("section_key"))) {
                return loaded(((ListFragment) (f instanceof ListFragment ? f : f.getChildFragmentManager().getFragments().get(0))).getListView());
            }
        }
        throw new AssertionError("no tab " + key);
    }

    static ListView loaded(ListView list) throws Exception {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the row of the item with that id and starts the screen the tap asks for. */
    static <T extends Activity> T open(Activity from, ListView list, int id, Class<T> type) throws Exception {
        PeldaTraListAdapter rows = (PeldaTraListAdapter) list.getAdapter();
        for (int p = 0; p < rows.getCount(); p++) {
            if (rows.getItemViewType(p) == PeldaTraListAdapter.NORMAL_ROW && ((Item) list.getItemAtPosition(rows.getPositionWithOffset(p))).id == id) {
                list.performItemClick(null, p, p);
                Intent intent = shadowOf(from).getNextStartedActivity();
                assertEquals(type.getName(), intent.getComponent().getClassName());
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        throw new AssertionError("no row " + id);
    }

    static ForumViewActivity forumThread(MainActivity main, int thread) throws Exception {
        ForumThreadActivity forum = open(main, tab(main, 8, "FORUM"), 1, ForumThreadActivity.class);
        return open(forum, loaded(((ListFragment) forum.getSupportFragmentManager().getFragments().get(0)).getListView()), thread, ForumViewActivity.class);
    }

    /** Logs in as tester on the login screen that the activity just started. */
    static void logIn(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.loginUsername)).setText("tester");
        EditText password = (EditText) login.findViewById(R.id.loginPassword);
        password.setText("secret123");
        password.requestFocus();
        shadowOf(login).setCurrentFocus(password);
        login.findViewById(R.id.btnLoginClick).performClick();
        waitFor(login::isFinishing);
    }

    /** The home screen, logged in through its menu. */
    static MainActivity loggedIn() throws Exception {
        MainActivity main = MainActivityTest.launch();
        shadowOf(main).clickMenuItem(R.id.action_login);
        logIn(main);
        return main;
    }

    /** A request to the site as any client makes it: the answer, or with cookie its Set-Cookie. */
    static String site(String address, String body, boolean cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        String text = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return cookie ? c.getHeaderField("Set-Cookie").replaceAll("sid=([^;]*).*", "$1") : text;
    }

    static int storedPosts(String listAddress) throws Exception {
        return new JSONObject(site(listAddress, null, false)).getJSONObject("thread").getInt("nrPosts");
    }

    /** What a pull on the swipe layout does. */
    static void pull(SwipeRefreshLayout swipe) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    static CommentItem comment(MyBaseCommentListActivity screen, int index) {
        return (CommentItem) screen.getAdapter().getItem(index);
    }

    static MyDialogFragment commentDialog(MyBaseCommentListActivity screen) throws Exception {
        screen.findViewById(R.id.newCommentLayout).findViewWithTag("showKeyboard").performClick();
        waitFor(() -> true);
        return (MyDialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
    }

    static void send(MyDialogFragment dialog, String text) throws Exception {
        ((EditText) dialog.getView().findViewById(R.id.commentText)).setText(text);
        dialog.getView().findViewById(R.id.sendCommentButton).performClick();
        waitFor(() -> true);
    }

    static String title(Dialog d) {
        return String.valueOf(shadowOf((AlertDialog) d).getTitle());
    }

    static TextViewActivity article(MainActivity main) throws Exception {
        final TextViewActivity article = open(main, tab(main, 1, "NEWS"), 101, TextViewActivity.class);
        waitFor(() -> article.findViewById(R.id.messagesNr).getVisibility() == View.VISIBLE);
        return article;
    }

    @Test
    public void articleCommentsPageByPageAndRefresh() throws Exception {
        final TextViewActivity article = article(MainActivityTest.launch());
        assertEquals("12", ((TextView) article.findViewById(R.id.messagesNr)).getText().toString());
        MyDialogFragment dialog = commentDialog(article);
        ListView list = dialog.getListView();
        assertSame(article.getAdapter(), list.getAdapter());
        assertEquals(10, article.getAdapter().getItemList());
        assertEquals("Anyone else playing this weekend?", comment(article, 9).message); // newest last
        View more = article.getAdapter().getView(0, null, list);
        assertEquals("More comments", ((TextView) more).getText().toString());
        more.performClick();
        waitFor(() -> article.getAdapter().getItemList() == 12);
        assertEquals("Great news, I have waited a long time for this.", comment(article, 0).message); // older ones on top
        assertEquals(PeldaTraListAdapter.NORMAL_ROW, article.getAdapter().getItemViewType(0)); // nothing more to load

        // another reader comments meanwhile; the dialog's pull reloads every page shown
        String sid = site("https://www.newsportal.eu.example/smartphone/loginregister.php", "do=login&username=pixelhunter&password=hunter555", true);
        String token = new JSONObject(site(article.getNewCommentUrl() + "&sid=" + sid, null, false)).getString("token");
        site(article.getNewCommentUrl(), "message=Seen the new trailer?&sid=" + sid + "&token=" + token, false);
        pull((SwipeRefreshLayout) dialog.getView().findViewById(R.id.swipeCommentDialog));
        waitFor(() -> !article.getResfreshing());
        assertEquals(13, article.getAdapter().getItemList());
        assertEquals("Seen the new trailer?", comment(article, 12).message);
        assertEquals("13", ((TextView) article.findViewById(R.id.messagesNr)).getText().toString());

        // the article's own pull reloads the comments from the first page, "more comments" on top again
        dialog.getView().findViewById(R.id.cancelCommentButton).performClick();
        pull((SwipeRefreshLayout) article.findViewById(R.id.swipeTextView));
        waitFor(() -> article.getAdapter() != null && article.getAdapter().getItemList() == 10);
        assertEquals("Seen the new trailer?", comment(article, 9).message);
        assertEquals("More comments", ((TextView) article.getAdapter().getView(0, null, list)).getText().toString());
        assertSame(article.getAdapter(), commentDialog(article).getListView().getAdapter());
    }

    @Test
    public void loggedOutReaderIsAskedToLogInAndEmptyCommentsAreNotPosted() throws Exception {
        final TextViewActivity article = article(MainActivityTest.launch());
        MyDialogFragment dialog = commentDialog(article);
        Dialog before = ShadowDialog.getLatestDialog();
        send(dialog, ""); // an empty comment sends nothing, so nothing asks for a login either
        assertSame(before, ShadowDialog.getLatestDialog());
        send(dialog, "Hello");
        AlertDialog ask = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "Log in".equals(title(d))) ask = (AlertDialog) d;
        }
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("TextViewActivity", shadowOf(article).peekNextStartedActivity().getStringExtra("goToActivity"));
        logIn(article);
        assertEquals(12, storedPosts(article.getCommentListUrl()));

        final Dialog loggedIn = ShadowDialog.getLatestDialog();
        send(dialog, "   "); // blank: the site refuses it
        waitFor(() -> ShadowDialog.getLatestDialog() != loggedIn);
        assertEquals("Comment refused", title(ShadowDialog.getLatestDialog()));
        assertEquals(12, storedPosts(article.getCommentListUrl()));
        assertEquals(10, article.getAdapter().getItemList());
    }

    /** The screen shows its thread's count; a logged-in user's comment is stored in that thread (read back from the site) and shown. */
    static void commentLands(final MyBaseCommentListActivity screen, String count, String thread) throws Exception {
        waitFor(() -> screen.getAdapter() != null);
        assertEquals(count, ((TextView) screen.findViewById(R.id.messagesNr)).getText().toString());
        int stored = storedPosts(thread);
        final int shown = screen.getAdapter().getItemList();
        send(commentDialog(screen), "Posted on " + screen.getClass().getSimpleName());
        waitFor(() -> screen.getAdapter().getItemList() == shown + 1);
        assertEquals("Posted on " + screen.getClass().getSimpleName(), comment(screen, shown).message);
        assertEquals("tester", comment(screen, shown).username);
        assertEquals(stored + 1, storedPosts(thread));
    }

    @Test
    public void loggedInReadersArticleCommentIsStoredAndShown() throws Exception {
        commentLands(article(loggedIn()), "12", "https://www.peldatra.eu/smartphone/comments_app.php?appversion=15&threadId=101&page=1");
    }

    @Test
    public void videoCommentGoesToTheVideosThread() throws Exception {
        MainActivity main = loggedIn();
        commentLands(open(main, tab(main, 6, "GRTV"), 601, VideoViewActivity.class), "3",
                "https://www.gamesite.eu.example/smartphone/comments_app.php?appversion=15&grtvId=601&page=1");
    }

    @Test
    public void blogCommentGoesToTheBlogPostsThread() throws Exception {
        MainActivity main = loggedIn();
        commentLands(open(main, tab(main, 9, "BLOGS"), 1001, BlogViewActivity.class), "2",
                "https://www.peldatra.eu/smartphone/blogs_app_v15.php?id=Anna+Berg&id2=1001&page=1");
    }

    @Test
    public void forumPostGoesToTheForumThread() throws Exception {
        commentLands(forumThread(loggedIn(), 1104), "1", "https://www.peldatra.eu/smartphone/forum_app_v15.php?forum=1&thread=1104&page=1");
    }

    @Test
    public void spoilerShowsOnlyAfterItsConfirmation() throws Exception {
        final ForumViewActivity thread = forumThread(MainActivityTest.launch(), 1103);
        waitFor(() -> thread.getAdapter() != null);
        PeldaTraListAdapter rows = thread.getAdapter();
        TextView text = null;
        for (int p = 0; p < rows.getCount(); p++) {
            if (rows.getItemViewType(p) == PeldaTraListAdapter.NORMAL_ROW && ((CommentItem) rows.getItem(rows.getPositionWithOffset(p))).spoilerObject.count > 0) {
                text = (TextView) rows.getView(p, null, (ListView) thread.findViewById(R.id.commentsList)).findViewById(R.id.subtitle);
            }
        }
        String hidden = "Finished Moonlit Manor. Spoiler: " + thread.getString(R.string.spoilerText) + " ";
        assertEquals(hidden, text.getText().toString());
        text.performClick();
        assertEquals("Spoiler", title(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals(hidden, text.getText().toString());
        text.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("Finished Moonlit Manor. the butler was the ghost all along", text.getText().toString());
    }
}
