/*
 * Shows search results for one section, such as news, blogs or forums, in the shared list
 * fragment. The section comes from the arguments and picks the row layout. When no results are
 * held yet and a connection is present, an AsyncTask reads the section's feed from the host search
 * activity and fills the adapter. The task is cancelled when the fragment stops.
 */
package fragments;

import android.os.AsyncTask;
import android.os.Bundle;

import com.peldatra.R;
import com.peldatra.SearchableActivity;

import library.InternetConnection;

/**
 * Displays a searched section
 */
public class SearchFragment extends MyBaseListFragment {
    /**
     * Argument key under which the caller passes the section name.
     */
    public static final String SEARCH_SECTION = "search_type";
    private String searchSection;
    private AsyncTask<Void, Void, Void> loadListItems;

    /**
     * Reads the searched section from the fragment arguments
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must hold the key: a null section later fails in the String switch of
        // getRowResourceLayout.
        searchSection = getArguments().getString(SEARCH_SECTION);
    }

    @Override
    protected int getRowResourceLayout() {
        int rowResourceId = R.layout.row;

        // Any section not listed keeps the default row layout; blogs and live feed drop list
        // dividers and use comment rows.
        switch (searchSection) {
            case "news":
                rowResourceId = R.layout.row;
                break;
            case "videos":
                rowResourceId = R.layout.row;
                break;
            case "reviews":
                rowResourceId = R.layout.row;
                break;
            case "previews":
                rowResourceId = R.layout.row;
                break;
            case "blogs":
                listView.setDivider(null);
                rowResourceId = R.layout.row_comments;
                break;
            case "livefeed":
                rowResourceId = R.layout.row_comments;
                listView.setDivider(null);
                break;
            case "forums":
                rowResourceId = R.layout.row_forum_list_thread;
                break;
        }
        return rowResourceId;
    }

    /**
     * Shows the already loaded results, or starts loading them for the search section
     */

    @Override
    protected void setupList(){
        // Results already held are shown again without a reload; otherwise loading starts only
        // when a connection is detected.
        if (list != null && list.size() != 0) {
            if (refreshLayout != null) {refreshLayout.setRefreshing(false);} listView.setAdapter(adapter);
        }
        else {
            internet = InternetConnection.getInstance().checkIC(getActivity());
            if (internet) { loadListItems = new LoadListItems().execute((Void) null); }
        }
    }

    /** Helper class for doing the background work */
    private class LoadListItems extends AsyncTask<Void, Void, Void> {

        /** Reads the search feed for the section */
        @Override
        protected Void doInBackground(Void... arg0) {
            // The connection flag is read again on the worker thread; with no load info or no
            // section the list stays unchanged.
            if (internet) {
                loadInfo = ((SearchableActivity) getActivity()).getLoadInfo();
                if (loadInfo != null && searchSection != null) {
                    list = loadInfo.readSearchFeed(searchSection);
                }
            }
            return null;
        }

        /**Displays the fetched results*/
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (refreshLayout != null) {refreshLayout.setRefreshing(false);}
            // Empty or missing results leave the adapter untouched, but the activity is still told
            // that refreshing is over.
            if (list != null && list.size() > 0) {
            adapter.addAll(list);
            adapter.setRowAdNr(5);
            adapter.notifyDataSetChanged();
            }
            activity.doneRefresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopActions();
    }

    /** Cancels any running background work*/
    protected void stopActions(){
        // Interrupts a task that has not finished; exceptions from cancelling are ignored.
        try { if (loadListItems != null && loadListItems.getStatus() != AsyncTask.Status.FINISHED) { loadListItems.cancel(true); } }
        catch (Exception e) { }
    }
}
