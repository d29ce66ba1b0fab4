/*
 * Drives the home screen's section tabs by index through launch() and tabList. The tests check
 * each feed's first rows and row layouts, paging that adds rows when the list is dragged at its
 * end, and pull-to-refresh adding only newer rows on top. They also check the activity each row
 * tap starts. The helpers read a row's text by view id, simulate a drag at the list's end, and
 * upload a video as tester through the site's login, key and multipart upload addresses, so a
 * refresh has something new to show.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import adapters.PeldaTraListAdapter;
import library.LoadInfo;

/** The home screen's section lists (MyListFragment, LivefeedFragment) against the stand-in site. */
public class ListsTest extends SiteTest {

    @Test
    public void newsTabLoadsTheNextPageAtTheEndUntilAllAreIn() throws Exception {
        MainActivity activity = launch();
        final ListView list = tabList(activity, 1);
        assertEquals(11, list.getAdapter().getCount()); // 10 news and the sponsored row
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Starfall Odyssey gets a release date in March", text(first, R.id.title));
        assertEquals("The space adventure lands on March 12, with a story campaign of around forty hours.", text(first, R.id.subtitle));
        assertEquals(1, ((ViewGroup) first.findViewById(R.id.wrapper_row_image)).getChildCount());
        assertEquals("Sponsored: Try the Frostbound starter pack", text(list.getAdapter().getView(2, null, list), R.id.title));

        scrollToEnd(list);
        // One page adds ten rows: 11 becomes 21, and the sponsored row is counted once.
        waitFor(() -> list.getAdapter().getCount() == 21);
        assertEquals("Cartographer's Quest wins indie award", text(list.getAdapter().getView(11, null, list), R.id.title));

        // as if the first news had come out after the list loaded: a pull puts it, and only it, on top
        PeldaTraListAdapter rows = (PeldaTraListAdapter) list.getAdapter();
        rows.remove(rows.getItem(0));
        pullToRefresh((SwipeRefreshLayout) list.getParent());
        // The adapter's own list size returns to 21, so the refresh put back the one removed row
        // and added nothing else.
        waitFor(() -> rows.getItemListSize() == 21);
        assertEquals(FIRST_NEWS_HEADER, rows.getItem(0).header);
        // The sponsored row is still at position 2 after the re-added row.
        assertEquals("Sponsored: Try the Frostbound starter pack", rows.getItem(2).header);
        // the next page is still the one after the two shown
        scrollToEnd(list);
        // 26 is the 25 news plus the sponsored row, so this page carried the five news left after
        // two pages of ten.
        waitFor(() -> list.getAdapter().getCount() == 26);
        // all 25 news are in: a further scroll asks for no page beyond nrFoundRows
        scrollToEnd(list);
        // The sleep and idle give any page request time to land; the unchanged count shows that no
        // rows were added.
        Thread.sleep(1000);
        idle();
        assertEquals(26, list.getAdapter().getCount());
    }

    @Test
    public void eachSectionTabListsItsOwnFeedAndOpensItsRows() throws Exception {
        MainActivity activity = launch();
        // Each entry holds the tab index, the first row's title, the id the tap must pass, and the
        // textType extra.
        String[][] tabs = {{"2", "Preview: Starfall Odyssey", "201", "Previews"}, {"3", "Review: Ember Knights Remastered", "301", "Reviews"},
                {"4", "The ten best co-op games of the year", "401", "Articles"}, {"5", "Neon Drift finals: the underdogs take the cup", "501", "Esports"}};
        for (String[] tab : tabs) {
            ListView list = tabList(activity, Integer.parseInt(tab[0]));
            assertEquals(tab[1], text(list.getAdapter().getView(0, null, list), R.id.title));
            Intent open = tapRow(activity, list, 0);
            assertEquals(TextViewActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(Integer.parseInt(tab[2]), open.getIntExtra("id", 0));
            assertEquals(tab[3], open.getStringExtra("textType"));
        }
        // Video rows open VideoViewActivity and pass the video's id and filename instead of a
        // textType.
        ListView videos = tabList(activity, 6);
        assertEquals("Starfall Odyssey - launch date trailer", text(videos.getAdapter().getView(0, null, videos), R.id.title));
        Intent play = tapRow(activity, videos, 0);
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(601, play.getIntExtra("id", 0));
        assertEquals("grtv/601.mp4", play.getStringExtra("filename"));
    }

    /** Issue 7: MyListFragment picks row_user_video for the user videos tab and row_forum_list_index for the forums tab. */
    @Test
    public void userVideosAndForumsTabsUseTheirOwnRows() throws Exception {
        MainActivity activity = launch();
        ListView videos = tabList(activity, 7);
        View video = videos.getAdapter().getView(0, null, videos);
        assertEquals("My best Neon Drift lap", text(video, R.id.title));
        assertEquals("2026-12-15 22:00:00", text(video, R.id.latest));
        assertNotNull(video.findViewById(R.id.myProgressBar));

        ListView forums = tabList(activity, 8);
        View forum = forums.getAdapter().getView(0, null, forums);
        assertEquals("General gaming", text(forum, R.id.title));
        // The forum row has a latest field but no image wrapper, which tells its layout apart from
        // the news rows.
        assertNotNull(forum.findViewById(R.id.latest));
        assertNull(forum.findViewById(R.id.wrapper_row_image));
    }

    @Test
    public void pullToRefreshPutsANewerVideoOnTop() throws Exception {
        MainActivity activity = launch();
        final ListView list = tabList(activity, 7);
        // There are five videos before the upload and six after it. The refresh adds only the new
        // one, at position 0, above the former first video.
        assertEquals(5, list.getAdapter().getCount());
        upload("Fresh upload");
        pullToRefresh((SwipeRefreshLayout) list.getParent());
        waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals("Fresh upload", text(list.getAdapter().getView(0, null, list), R.id.title));
        assertEquals("My best Neon Drift lap", text(list.getAdapter().getView(1, null, list), R.id.title));
    }

    @Test
    public void livefeedTabListsTheSitesPosts() throws Exception {
        MainActivity activity = launch();
        ListView list = tabList(activity, 10);
        assertEquals(10, list.getAdapter().getCount());
        View post = list.getAdapter().getView(0, null, list);
        assertEquals("pixelhunter", text(post, R.id.title));
        assertEquals("Good morning everyone!", text(post, R.id.subtitle));
        assertEquals("2026-12-16 17:18", text(post, R.id.latest));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger dragging the list up from its last rows, as a user scrolls to the end. */
    static void scrollToEnd(ListView list) {
        // setSelection jumps to the last row first, so the drag that follows starts at the list's
        // end.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        long t = SystemClock.uptimeMillis();
        // The drag starts at 80% of the list height and moves upward in ten steps of 20 pixels, 50
        // ms apart. It lifts 200 pixels higher at 600 ms.
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y - 200, 0));
        // idle runs whatever the gesture posted before the caller checks the list.
        idle();
    }

    /** tester uploads a video through the site's addresses (login, the upload key, the multipart upload). */
    static void upload(String title) throws Exception {
        // The sid from the login is used both for the feed request and in the upload body.
        String sid = site(LOGIN_ADDRESS, "do=login&username=tester&password=secret123", true);
        // The authkey is read from the user's own video list (filter=mine), fetched with that sid.
        String authkey = new JSONObject(LoadInfo.loadFeed("https://www.peldatra.eu/smartphone/user_videos.php?filter=mine&sid=" + sid)).getString("authkey");
        String b = "boundary42";
        StringBuilder body = new StringBuilder();
        // Each text field becomes one multipart part: a boundary line, a Content-Disposition with
        // the field's name, a blank line, then the value, all with CRLF line ends.
        for (String[] f : new String[][] {{"title", title}, {"description", "New"}, {"tags", "new"}, {"authkey", authkey}, {"sid", sid}}) {
            body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
        // The file part comes last, followed by the closing boundary with two trailing dashes,
        // which ends the body.
        body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"clip.mp4\"\r\n\r\nvideo bytes\r\n--").append(b).append("--\r\n");
        HttpURLConnection up = (HttpURLConnection) new URL("https://www.peldatra.eu/smartphone/upload_video.php").openConnection();
        // setDoOutput makes HttpURLConnection send a body, which turns the request into a POST.
        up.setDoOutput(true);
        up.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        // The output stream is closed before the response is read, so the whole body has been
        // sent.
        try (OutputStream out = up.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A postResult other than "1" fails the test before any refresh is tried.
        assertEquals("1", new JSONObject(LoadInfo.readStream(up.getInputStream()).toString()).getString("postResult"));
    }
}
