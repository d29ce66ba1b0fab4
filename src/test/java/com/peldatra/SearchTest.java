/*
 * Tests the toolbar search. A query submitted in the launcher screen's search box must start
 * SearchableActivity with ACTION_SEARCH. Its pager shows one tab per kind of hit, titled with the
 * hit count, or a visible no-items label when nothing matches. search() and tab() drive this path,
 * and a shadow SearchManager builds the searchable configuration from the manifest so the search
 * box works under Robolectric.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registers the shadow for every test in this class, so getSearchableInfo calls reach the manifest
 * lookup below.
 */
@Config(shadows = SearchTest.ManifestSearchManager.class)
public class SearchTest extends SiteTest {

    /** The system's lookup, left out by Robolectric: the app's default_searchable activity and its searchable config. */
    @Implements(SearchManager.class)
    public static class ManifestSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            // The meta-data value may be relative: a leading dot has the package name prepended,
            // so ".Name" becomes "com.peldatra.Name".
            String name = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
            ComponentName searchable = new ComponentName(app.getPackageName(), name.startsWith(".") ? app.getPackageName() + name : name);
            // The searchable activity's own meta-data holds the resource id of its searchable XML.
            int xml = pm.getActivityInfo(searchable, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable");
            XmlResourceParser parser = app.getResources().getXml(xml);
            // Advances to the root element's start tag, so the attribute set built below reads
            // that element's attributes.
            while (parser.next() != XmlResourceParser.START_TAG) { }
            // SearchableInfo's constructor is not public, so it is reached through reflection with
            // access forced on.
            Constructor<SearchableInfo> make = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
            make.setAccessible(true);
            return make.newInstance(app, Xml.asAttributeSet(parser), searchable);
        }
    }

    /** Submits a query in the launcher screen's toolbar search box and opens the screen its intent names. */
    static SearchableActivity search(String query) throws Exception {
        MainActivity main = launch();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Idles the looper until the toolbar menu holds the search item.
        waitFor(() -> menu.findItem(R.id.action_search) != null);
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search))).setQuery(query, true);
        // Submitting the query starts the search intent, which Robolectric records on the activity
        // instead of launching it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        return open(SearchableActivity.class, intent);
    }

    /** The list of the tab at {@code position}, once loaded. */
    static ListView tab(SearchableActivity found, int position) throws Exception {
        ViewPager pager = (ViewPager) found.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // The tab's fragment is matched by its section_title argument against the page title, not
        // by its index in the fragment manager's list.
        String title = pager.getAdapter().getPageTitle(position).toString();
        // A one-element array lets the lambda store the list it finds.
        ListView[] list = new ListView[1];
        waitFor(() -> {
            for (Fragment f : found.getSupportFragmentManager().getFragments()) {
                if (f.getView() != null && title.equals(f.getArguments().getString("section_title"))) {
                    list[0] = (ListView) f.getView().findViewById(android.R.id.list);
                }
            }
            // Waits until rows exist in the adapter and are laid out as child views, because
            // tapRow clicks a child view.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0 && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    @Test
    public void toolbarQueryShowsATabPerKindWithHitsAndTheirRows() throws Exception {
        SearchableActivity found = search("starfall");
        ViewPager pager = (ViewPager) found.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null);
        // Each title carries its kind's hit count in parentheses, and kinds without hits have no
        // tab.
        String[] titles = {"TEXTS (2)", "PELDATRA TV (1)", "FORUMS (1)", "LIVEFEED (1)"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
            // Stripping non-digits turns "TEXTS (2)" into "2", so that tab's list must hold 2
            // rows. The title serves as the failure message.
            assertEquals(titles[i], Integer.parseInt(titles[i].replaceAll("\\D", "")), tab(found, i).getAdapter().getCount());
        }
        assertEquals(View.GONE, found.findViewById(R.id.no_items).getVisibility());

        // a text hit opens its article; a livefeed hit opens nothing
        assertEquals(TextViewActivity.class.getName(), tapRow(found, tab(found, 0), 0).getComponent().getClassName());
        // tapRow returns null when the tap started no activity.
        assertNull(tapRow(found, tab(found, 3), 0));
    }

    @Test
    public void queryWithoutHitsShowsTheNoItemsLabel() throws Exception {
        SearchableActivity found = search("zzqxv");
        ViewPager pager = (ViewPager) found.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null);
        // The adapter exists but has no pages, and the label is shown instead.
        assertEquals(0, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, found.findViewById(R.id.no_items).getVisibility());
    }
}
