/*
 * Tests the live feed tab's comment box and posting. Helpers open the tab and fetch its fragment
 * from the main activity's pager adapter, read the first row, and ask the site how many posts it
 * holds. One test types into the box and watches the character counter. Two tests post a message
 * and wait until it heads the refreshed list: one with a current login, and one after the stored
 * login has aged and its session has ended.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import adapters.SectionsPagerAdapter;
import fragments.LivefeedFragment;
import items.LivefeedItem;
import library.AuxClass;
import library.LoginObject;

public class LivefeedPostTest extends SiteTest {

    /**
     * First page of the feed; stored() reads its nrFoundRows, the site's count of posts.
     */
    static final String FEED = "https://www.peldatra.eu/smartphone/livefeed_app_v14.php?page=1&platform=android";

    static LivefeedFragment livefeed(MainActivity main) throws Exception {
        tabList(main, SectionsPagerAdapter.LIVEFEED);
        return (LivefeedFragment) main.adapter.getFragment(SectionsPagerAdapter.LIVEFEED);
    }

    static LivefeedItem first(LivefeedFragment feed) {
        return (LivefeedItem) feed.getListView().getAdapter().getItem(0);
    }

    /** The first row's message, or null while a refresh has emptied the list. */
    static String firstMessage(LivefeedFragment feed) {
        try {
            return first(feed).message;
        } catch (IndexOutOfBoundsException emptied) {
            return null;
        }
    }

    static int stored() throws Exception {
        return new JSONObject(site(FEED, null, false)).getInt("nrFoundRows");
    }

    @Test
    public void typingCountsDownTheCharactersLeft() throws Exception {
        LivefeedFragment feed = livefeed(launch());
        TextView counter = (TextView) feed.getView().findViewById(R.id.characterCounter);
        assertEquals(View.GONE, counter.getVisibility());
        typeKeys(feed.commentText, "Hello");
        assertEquals(View.VISIBLE, counter.getVisibility());
        // The limit is 140 characters: 5 typed leaves 135, and 5 + 115 = 120 typed leaves 20.
        assertEquals("135", counter.getText().toString());
        typeKeys(feed.commentText, new String(new char[115]).replace('\0', 'a'));
        assertEquals("20", counter.getText().toString());
        // At 20 left the counter is red; after one deletion it reads 21 and is white again, so the
        // colour switches between 21 and 20.
        assertEquals(0xFFFF0000, counter.getCurrentTextColor());
        feed.commentText.getText().delete(119, 120);
        assertEquals("21", counter.getText().toString());
        assertEquals(0xFFFFFFFF, counter.getCurrentTextColor());
        typeKeys(feed.commentText, new String(new char[30]).replace('\0', 'b'));
        // Thirty more on top of 119 would make 149, but the field holds at 140, so the extra
        // typing is dropped.
        assertEquals(140, feed.commentText.length());
        assertEquals("0", counter.getText().toString());
        feed.commentText.setText("");
        assertEquals(View.GONE, counter.getVisibility());
    }

    @Test
    public void loggedInUsersPostIsStoredAndShownAfterTheRefresh() throws Exception {
        final LivefeedFragment feed = livefeed(loggedIn());
        // The dialog count is taken first, so exactly one new dialog, the thank-you, must appear
        // across both clicks.
        int dialogs = ShadowDialog.getShownDialogs().size();
        feed.sendCommentButton.performClick(); // empty: nothing is sent (else its refusal would show first)
        typeKeys(feed.commentText, "Who else is up early?");
        feed.sendCommentButton.performClick();
        waitFor(() -> "Who else is up early?".equals(firstMessage(feed)));
        assertEquals("tester", first(feed).username);
        assertEquals("", feed.commentText.getText().toString());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Thank you", alertTitle(ShadowAlertDialog.getLatestAlertDialog()));
        // The site's count must read 15 once the post has been stored.
        assertEquals(15, stored());
    }

    @Test
    public void postThatNeedsAFreshLoginIsSentAfterIt() throws Exception {
        MainActivity first = loggedIn();
        // 24 minutes on: the app keeps a login 23 minutes, and the site has ended that session
        AuxClass.saveStringPreference("euTime", String.valueOf(System.currentTimeMillis() - 24 * 60000L), first);
        // Ending the site's session for the stored sid means the post can only go through on a new
        // login.
        site("https://www.newsportal.eu.example/logout.php?smartphone", "sid=" + LoginObject.recoverSid("eu", first), false);

        final LivefeedFragment feed = livefeed(launch());
        typeKeys(feed.commentText, "Back again!");
        feed.sendCommentButton.performClick();
        waitFor(() -> "Back again!".equals(firstMessage(feed)));
        assertEquals("tester", first(feed).username);
        assertEquals(15, stored());
    }
}
