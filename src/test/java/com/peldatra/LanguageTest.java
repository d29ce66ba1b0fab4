package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import adapters.SectionsPagerAdapter;
import items.Item;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import library.AuxClass;
import library.LoginObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu's language item: LanguageSelectionActivity, the stored choice, its locale and its site. */
public class LanguageTest extends SiteTest {

    /** Whether every Highlights row that links to the site links to www.peldatra.L (the host the list was read from). */
    static boolean readFrom(MainActivity main, String lang) {
        ListAdapter adapter = ((ListView) main.findViewById(android.R.id.list)).getAdapter();
        int links = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            String url = row instanceof Item ? ((Item) row).shareUrl : null;
            if (url != null && url.startsWith("https://www.peldatra.")) {
                if (!url.startsWith("https://www.peldatra." + lang + "/")) return false;
                links++;
            }
        }
        return links > 0;
    }

    /** Opens the language list from the home screen's menu and taps the row at pos; returns the intent it started. */
    static Intent choose(MainActivity main, int pos, String title) {
        shadowOf(main).clickMenuItem(R.id.action_language);
        LanguageSelectionActivity select = open(LanguageSelectionActivity.class, shadowOf(main).getNextStartedActivity());
        ListView langs = (ListView) select.findViewById(R.id.languagelist);
        TextView row = (TextView) langs.getAdapter().getView(pos, null, langs).findViewById(R.id.title);
        assertEquals(title, row.getText().toString());
        langs.performItemClick(row, pos, pos);
        assertTrue(select.isFinishing());
        return shadowOf(select).getNextStartedActivity();
    }

    /** Waits until the AsyncTasks started so far (run one after another) are done, then runs what they posted. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        idle();
    }

    @Test
    public void choosingALanguageStoresItAppliesItsLocaleAndReadsItsSite() throws Exception {
        MainActivity main = launch();
        tabList(main, SectionsPagerAdapter.HIGHLIGHTS);
        assertTrue(readFrom(main, "eu"));

        Intent home = choose(main, 1, "Deutsch");
        assertEquals("de", AuxClass.getStringPreference("whichlang", "", main));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        MainActivity german = open(MainActivity.class, home);
        tabList(german, SectionsPagerAdapter.HIGHLIGHTS);
        assertEquals("de", german.getLanguage());
        assertEquals("de", german.getResources().getConfiguration().locale.getLanguage());
        assertTrue(readFrom(german, "de"));

        choose(german, 2, "Nederlands");
        assertEquals("nl", AuxClass.getStringPreference("whichlang", "", main));
    }

    /** A choice logs in again, silently, on the new language's site with the stored account (keepMeLogged). */
    @Test
    public void choosingALanguageLogsInAgainOnlyWithAGoodStoredAccount() throws Exception {
        MainActivity main = launch();
        tabList(main, SectionsPagerAdapter.HIGHLIGHTS);
        AuxClass.saveStringPreference("username", "tester", main);
        AuxClass.saveStringPreference("password", "changed1", main);
        choose(main, 10, "Sverige");
        settle();
        assertEquals("null", LoginObject.recoverSid("se", main));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AuxClass.saveStringPreference("password", "secret123", main);
        choose(main, 1, "Deutsch");
        waitFor(() -> !LoginObject.recoverSid("de", main).equals("null"));
        assertEquals("null", LoginObject.recoverSid("se", main));
        assertNotEquals("null", AuxClass.getStringPreference("deTime", "null", main));
    }
}
