/*
 * Runs a site search for the query carried by an ACTION_SEARCH intent and shows the results in
 * tabs. Each onResume passes the current intent to handleIntent, which shows the query as the
 * toolbar subtitle and calls doMySearch. doMySearch URL-encodes the query, sets it as loadInfo's
 * feed, logs an analytics event and starts LoadListItems. LoadListItems fetches results for every
 * type in searchTypes in the background, then builds a SearchPagerAdapter and wires the pager to
 * the sliding tabs. doRefresh cancels any running load through stopActions and starts it again
 * with the feed already set.
 */
package com.peldatra;

import adapters.SearchPagerAdapter;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import items.SearchItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import library.ImageSizes;
import library.InternetConnection;
import library.tabs.SlidingTabLayout;

public class SearchableActivity extends MyBaseListActivity {

    protected static final String TAG = "SearchableActivity";
    SearchPagerAdapter adapter;
    ViewPager pager;
    public boolean internet;
    private ArrayList<SearchItem> itemsFound;
    /**
     * Search categories handed to getSearchNrResults; filled in onCreate, before onResume can
     * start a search.
     */
    private ArrayList<String> searchTypes = new ArrayList<String>();
    private AsyncTask<Void, Void, Void> loadlistItems;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TextView noItemsLabel;
    /**
     * Holds this activity so the inner task and the analytics call can use it as the Context.
     */
    private SearchableActivity activity;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchTypes.add("texts");
        searchTypes.add("grtv");
        searchTypes.add("usertv");
        searchTypes.add("forums");
        searchTypes.add("blogs");
        searchTypes.add("livefeed");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_search);

        setToolBar(true);

        activity = this;

        pager = (ViewPager) findViewById(R.id.pager);

        noItemsLabel = (TextView) findViewById(R.id.no_items);

        setImageFetcher(ImageSizes.getTextListImageWidth(this), ImageSizes.getTextListImageHeight(this), 0.1f);


    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only stores the new intent; the search itself runs when onResume next calls
        // handleIntent(getIntent()).
        setIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            getSupportActionBar().setSubtitle(query);
            doMySearch(query);
        }
    }

    @Override
    protected String getToolBarTitle() {
        return  getResources().getString(R.string.action_search);
    }

    @Override
    public void onResume() {
        super.onResume();
        setLoadInfo();
        handleIntent(getIntent());
    }

    @Override
    public int getMenuResource() {
        return R.menu.search;
    }

    public void doMySearch(String query) {
        // Stored in a field because LoadListItems reads it again in doInBackground.
        this.internet = InternetConnection.getInstance().checkIC(this);

        if (this.internet) {
            try {
                // The encoded query is also what the analytics event logs below; if encoding
                // throws, no load starts and the raw query is logged instead.
                query = URLEncoder.encode(query, "UTF-8");
                String searchUrl = "https://www.peldatra."+whichlang+"/smartphone/search.php?search="+query;
                loadInfo.setFeed(searchUrl);
                loadlistItems = new LoadListItems().execute((Void) null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SEARCH");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Search_Keywords_Send");
            // Analytics values are cut to the first 100 characters, so a 150-character query logs
            // only its first 100.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (query.length() > 100 ? query.substring(0,100) : query) );
            mFirebaseAnalytics.setCurrentScreen(activity, getClass().getSimpleName(), null);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

    }



    private class LoadListItems extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared first so that a run that loads nothing builds the adapter from null rather
            // than from an earlier search's results.
            itemsFound = null;
        }

        protected Void doInBackground(Void... params) {
            if (internet)
                itemsFound = loadInfo.getSearchNrResults(searchTypes);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the adapter and tabs can be built here; a new adapter
            // replaces the old one on every load.
            adapter = new SearchPagerAdapter(getSupportFragmentManager(), activity, itemsFound);
            configureTabs();
        }
    }

    public void configureTabs() {
        // Nothing happens until a load has finished and produced an adapter.
        if (adapter!=null) {
            pager.setAdapter(adapter);


            SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

            slidingTabLayout.setViewPager(pager);

            // The "no items" label is shown only when the adapter has no pages and hidden
            // otherwise.
            if (adapter.getCount() > 0) {
                noItemsLabel.setVisibility(View.GONE);
            } else if (adapter.getCount() == 0) {
                noItemsLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void doRefresh() {
        // A refresh needs an adapter, so it works only after at least one search has completed.
        if (adapter!=null) {
            adapter.allowRefresh(true);
            stopActions();
            loadlistItems = new LoadListItems().execute((Void) null);
            adapter.allowRefresh(false);
        }
    }

    @Override
    protected void stopActions() {
        try {
            // Only an unfinished task is cancelled; cancel(true) may interrupt doInBackground
            // while it is running.
            if ((loadlistItems != null) && (loadlistItems.getStatus() != AsyncTask.Status.FINISHED)) {
                loadlistItems.cancel(true);
            }
        } catch (Exception e) {

        }
    }

}
