/*
 * Tests the main screen's menu items and the share actions of the article and video screens. The
 * first test checks that close moves the task to the back without finishing. It also checks that
 * the AR item shows for dk but not for eu and, with no AR app present, opens a market page. The
 * second test registers apps that take shared text through Robolectric's package manager. It then
 * checks the text each share carries: the header, a bar and the address, or the header and address
 * joined by a space for the generic send.
 */
package com.peldatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import adapters.SectionsPagerAdapter;
import library.AuxClass;

public class MenuShareTest extends SiteTest {

    @Test
    public void closeMovesTheAppBackAndArShowsOnlyForItsLanguages() throws Exception {
        tabList(launch(), SectionsPagerAdapter.HIGHLIGHTS); // the site's settings come with it
        MainActivity main = launch();
        Menu menu = toolbarMenu(main);
        assertFalse("eu is not among the AR languages", menu.findItem(R.id.action_ar).isVisible());
        menu.performIdentifierAction(R.id.action_close, 0);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        // Storing dk as whichlang before the next launch makes that launch use the Danish choice.
        AuxClass.saveStringPreference("whichlang", "dk", main);
        MainActivity danish = launch();
        menu = toolbarMenu(danish);
        assertTrue(menu.findItem(R.id.action_ar).isVisible());
        // Earlier started activities are drained, so getNextStartedActivity returns the intent
        // from this tap.
        drainStartedActivities(danish);
        menu.performIdentifierAction(R.id.action_ar, 0); // the AR app is not installed
        Intent store = shadowOf(danish).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.peldatra.gamereactorar", store.getDataString());
    }

    @Test
    public void shareItemAndVideoButtonsCarryHeaderAndAddress() throws Exception {
        MainActivity main = launch();
        ListView list = tabList(main, SectionsPagerAdapter.HIGHLIGHTS);
        int row = rowWith(list, "Starfall Odyssey lands in March");
        // Installing a text receiver gives the share submenu at least one target to tap.
        installSender("com.example.notes", "com.example.notes.NoteActivity");
        TextViewActivity article = Robolectric.buildActivity(TextViewActivity.class, tapRow(main, list, row)).setup().get();
        Menu menu = toolbarMenu(article);
        menu.performIdentifierAction(R.id.action_share, 0); // opens the list of share targets
        SubMenu targets = menu.findItem(R.id.action_share).getSubMenu();
        drainStartedActivities(article);
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent shared = shadowOf(article).getNextStartedActivity();
        // The share text is the header, a spaced bar, then the article address.
        assertEquals("Starfall Odyssey lands in March | https://www.peldatra.eu/text/101/", shared.getStringExtra(Intent.EXTRA_TEXT));

        // the video screen's buttons: each app only when it is installed
        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class,
                tapTabRow(main, SectionsPagerAdapter.GRTV, 0)).setup().get();
        // The array holds pairs: entry 2i is the package for button i, and entry 2i+1 is its
        // activity.
        String[] apps = {"com.twitter.android", "com.twitter.android.composer.ComposerActivity", "com.facebook.katana", "com.facebook.katana.ShareActivity"};
        int[] buttons = {R.id.twitter_share, R.id.facebook_share};
        for (int i = 0; i < buttons.length; i++) {
            drainStartedActivities(video);
            video.findViewById(buttons[i]).performClick();
            // Before the app is installed, the tap starts nothing.
            assertNull(shadowOf(video).getNextStartedActivity());
            installSender(apps[2 * i], apps[2 * i + 1]);
            video.findViewById(buttons[i]).performClick();
            shared = shadowOf(video).getNextStartedActivity();
            assertEquals(apps[2 * i], shared.getPackage());
            assertEquals("Starfall Odyssey - launch date trailer | https://www.gamesite.eu.example/grtv/?id=601", shared.getStringExtra(Intent.EXTRA_TEXT));
        }
        // The third button sends a plain ACTION_SEND with no app installed for it here, and joins
        // the header and address with only a space.
        video.findViewById(R.id.google_share).performClick();
        shared = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Starfall Odyssey - launch date trailer https://www.gamesite.eu.example/grtv/?id=601", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An app on the device that takes shared text. */
    static void installSender(String pkg, String activity) throws Exception {
        ComponentName name = new ComponentName(pkg, activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addActivityIfNotPresent keeps a repeat install from adding the activity twice; the
        // filter then lets ACTION_SEND text/plain intents resolve to it.
        pm.addActivityIfNotPresent(name);
        pm.addIntentFilterForActivity(name, filter);
    }
}
