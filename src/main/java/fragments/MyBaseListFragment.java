/*
 * Shows a paged list of items fetched through LoadInfo, adds each further page when the user stops
 * scrolling near the end, and merges a fresh first page on swipe-to-refresh. Setup follows the
 * fragment lifecycle: onCreate reads the arguments and the parent activity, onCreateView inflates
 * the layout, and onActivityCreated wires the views, builds the adapter and calls setupList for
 * the first load. LoadListItems appends pages to the adapter, while UpdateListItems snapshots the
 * shown rows and hands them to checkForUpdatedNews, which merges by item type using the timestamp
 * tests isNewer and isOlder. The tasks and the scroll listener share readyToLoadMoreItems,
 * totalItems, the internet flag and LoadInfo's page counter, and onStop cancels any task still
 * running.
 */
package fragments;

import adapters.PeldaTraListAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.peldatra.MyBaseListActivity;
import com.peldatra.R;

import images_library.ImageFetcher;

import items.BlogIndexItem;
import items.ForumIndexItem;
import items.ForumThreadItem;
import items.Item;
import items.LivefeedItem;
import items.PlacardItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import library.InternetConnection;
import library.LoadInfo;
import library.Utils;

/**
 * Base list screen that subclasses can customise through getRowResourceLayout, listLoaded and
 * onListItemClick; it expects its host activity to be a MyBaseListActivity.
 */
public class MyBaseListFragment extends ListFragment {

    protected static final String TAG = "MyBaseListFragment";

    // The fragment argument representing the section title.
    public static final String ARG_SECTION_TITLE = "section_title";
    // The fragment argument representing the section key.
    public static final String ARG_SECTION_KEY = "section_key";
    /**
     * Ad row positions, set in onCreate (3, 8 and 15) and handed to the adapter after every page
     * load.
     */
    public int bigAdRow;
    public int bigAdRow2;
    public int smallAdRow;

    /**
     * Result of the last connectivity check in setupList; both tasks skip fetching when it is
     * false.
     */
    protected boolean internet=true;
    // List variables: to host every different variation of the list (ForumList, LatestNews, etc)
    protected ArrayList<? extends Item> list=new ArrayList<Item>();
    protected ArrayList<? extends Item> newList=new ArrayList<Item>();
    /**
     * Snapshot of the adapter's rows taken by UpdateListItems, compared against newList to decide
     * what changed.
     */
    protected ArrayList<Item> oldList=new ArrayList<Item>();
    protected PeldaTraListAdapter adapter = null;
    protected String whichlang = null; // Passed on to the list adapter

    protected ListView listView = null;
    protected View rootView = null; // The inflated fragment view

    protected String section = null; // The section's title
    protected String section_key = null; // The section's key, passed on to LoadInfo
    protected boolean readyToLoadMoreItems = true;
    /**
     * Item count reported by LoadInfo after each load; the scroll listener only asks for more
     * pages while the list holds fewer rows than this.
     */
    protected int totalItems=0;

    protected AsyncTask<Void,Void,Void> loadListItems;
    private AsyncTask<Void,Void,Void> updatedListItems;
    private ArrayList<? extends Item> staffList, usersList;

    protected MyBaseListActivity activity;
    protected LoadInfo loadInfo=null;

    protected ImageFetcher mImageFetcher;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate
     * the fragment (e.g. upon screen orientation changes).
     */
    public MyBaseListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity must be in place before the next lines, which read its language and locale.
        getMyActivity();

        bigAdRow=3;
        bigAdRow2=8;
        smallAdRow=15;

        whichlang = activity.getLanguage();

        //get the incoming Bundle
        Bundle arguments = getArguments();
        // Without arguments both values become empty strings rather than null, and both are passed
        // to LoadInfo later.
        section = arguments!= null ? getArguments().getString(ARG_SECTION_TITLE) : "";
        section_key = arguments!= null ? getArguments().getString(ARG_SECTION_KEY) : "";
        list=new ArrayList<Item>();
        locale=activity.getLocale();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /*** Inflate the layout with all the View for this Fragment **/
        return rootView = inflater.inflate(R.layout.fragment_list_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getViews relies on rootView, so it can only run after onCreateView has inflated the
        // layout.
        getViews();
//        Get a mImageFetcher object from the parent activity
        if(mImageFetcher==null)
            mImageFetcher=activity.getImageFetcher();
        // Kept if already set, so the page position survives when the fragment's view is rebuilt.
        if(loadInfo==null)
            loadInfo=new LoadInfo(whichlang, activity, section, section_key);

        // The adapter is built over the current list object; later pages are added with addAll,
        // not by replacing this reference.
        adapter = new PeldaTraListAdapter(activity, getRowResourceLayout(), list, whichlang, mImageFetcher);
        listView.setAdapter(adapter);
        setupList();
    }

    // Make variable and objects setups
    protected void getViews(){
        listView = getListView();
        EndlessScrollListener scrollListener = new EndlessScrollListener();
        listView.setOnScrollListener(scrollListener);

        refreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh runs as its own task, separate from loadListItems, so paging and
                // refreshing are cancelled independently in onStop.
                updatedListItems = new UpdateListItems().execute((Void) null);
                // The swipe spinner is stopped at once; the refresh goes on in the background with
                // no spinner.
                refreshLayout.setRefreshing(false);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        locale=activity.getLocale();
    }

    @Override public void onPause(){
        super.onPause();
        // Clears any pause left by a fling, so image loading is not stuck paused when the fragment
        // comes back.
        if(mImageFetcher!=null)
            mImageFetcher.setPauseWork(false);
    }
    @Override public void onStop(){
        super.onStop();
        try{
            // Only tasks that have not finished are cancelled and cleared; any exception during
            // cancellation is ignored.
            if(loadListItems != null && loadListItems.getStatus() != AsyncTask.Status.FINISHED){
                loadListItems.cancel(true);
                loadListItems=null;
            }
            if(updatedListItems != null && updatedListItems.getStatus() != AsyncTask.Status.FINISHED){
                updatedListItems.cancel(true);
                updatedListItems=null;
            }

        }
        catch(Exception e){
        }
    }

    @Override public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Handles onClick event on a single row in the list.
     *
     * @param l the ListView that was touched, used to get the correct item
     * @param position the position of the row that was clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        /** This generic class can only handle Items that have only one Intent generating class
         * A different class must be used (that will extend this one) in order to allow the customization process
         * **/

        Item item = (Item)l.getItemAtPosition(adapter!=null?adapter.getPositionWithOffset(position):position);
        // The row position is first mapped through the adapter's offset; an item whose
        // generateIntent returns null opens nothing.
        if(item!=null){
            Intent intent=item.generateIntent(activity);
            if(intent!=null)
                startActivity(intent);
        }

    }

    protected void setupList() {
        // Loads only when the list is empty; the assignment also stores the connectivity result in
        // internet, and because of short-circuit evaluation it is not re-checked when rows already
        // exist.
        if((list==null || list.size() == 0) && (internet = InternetConnection.getInstance().checkIC(getActivity())))
            loadListItems=new LoadListItems().execute((Void)null);

        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);

        listView.setAdapter(adapter);
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Empty hook called at the end of every LoadListItems run, after the adapter has the new rows.
     */
    protected void listLoaded(){

    }

    /**
     * Get a reference to the parent activity
     */
    protected void getMyActivity() {
        activity = (MyBaseListActivity) getActivity();
    }

    /**
     * Row layout handed to the adapter in onActivityCreated; subclasses override it to change the
     * row view.
     */
    protected int getRowResourceLayout()
    {
        return R.layout.row;
    }

    /**
     * Compares the freshly loaded list with the one shown and updates the adapter.
     * @return true if items were moved or inserted one by one
     */
    private boolean checkForUpdatedNews(ArrayList<? extends Item> oldList, ArrayList<? extends Item> newList) {
        boolean updated = false;
        try {
            // The kind of the first row shown picks the merge rule; an empty oldList or newList
            // throws here or below and is caught at the end.
            if (oldList.get(0) instanceof PlacardItem) {
                PlacardItem newItem=(PlacardItem)newList.get(0);

                // Any loaded item missing from the shown rows replaces the whole list before the
                // live stream and sorting steps run.
                if(newItems(oldList, newList)){
                    adapter.clear();
                    adapter.addAll(newList);
                }

//                Remove live streams from sorting
                PlacardItem liveStream = null;
                // Only the first loaded item is checked for the "LiveStream" type, and it is taken
                // out of both newList and the adapter so the sort cannot move it.
                if (newItem.type.equals("LiveStream")) {
                    liveStream=(PlacardItem)newList.remove(0);
                    adapter.remove(liveStream);
                }
                // Items with a non-null introduction are ordered by numeric sortOrder with the
                // highest first, so "5" comes before "2"; items without one (further live streams)
                // go above them.
                adapter.sort(new Comparator<Item>() {
                    public int compare(Item o1, Item o2)
                    {
                        if (o1.introduction!=null && o2.introduction!=null)
                        { PlacardItem l1 = (PlacardItem)o1;
                            PlacardItem l2 = (PlacardItem)o2;
                            return Integer.compare(Integer.parseInt(l2.sortOrder), Integer.parseInt(l1.sortOrder));}
                        else return (o1.introduction==null ? 0 : 1) - (o2.introduction==null ? 0 : 1);
                    }
                });
//                Put the live stream back on top
                if (liveStream!=null)
                {
                    adapter.insert(liveStream,0);
                }
            } else if (oldList.get(0) instanceof ForumThreadItem) {
                // Any unseen thread replaces the list; otherwise rows are moved only when the
                // first loaded thread has a later last post than the first shown one.
                if (newItems(oldList, newList)) {
                    adapter.clear();
                    adapter.addAll(newList);
                } else if (isNewer(oldList.get(0), newList.get(0))) {
                    updated = false;
                    for (int i = 0; i < oldList.size(); i++) {
                        for (int j = 0; j < newList.size(); j++) {
                            // Threads are matched by header; a match with a later last post goes
                            // to the top, and one with an earlier last post goes to the loaded
                            // position j.
                            if (oldList.get(i).header.equals(newList.get(j).header)) {
                                if (isNewer(oldList.get(i), newList.get(j))) {
                                    adapter.remove(oldList.get(i));
                                    adapter.notifyDataSetChanged();
                                    adapter.insert(newList.get(j), 0);
                                    updated = true;
                                } else if (isOlder(oldList.get(i), newList.get(j))) {
                                    adapter.remove(oldList.get(i));
                                    adapter.notifyDataSetChanged();
                                    adapter.insert(newList.get(j), j);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (oldList.get(0) instanceof BlogIndexItem || oldList.get(0) instanceof LivefeedItem) {
                if(newItems(oldList, newList)){
                    adapter.clear();
                    adapter.addAll(newList);
                }
            } else if (newList.size() > 0) {
                // A first loaded item dated later than the first shown row means newer items are
                // added above; an earlier one means the whole list is replaced.
                if (isNewer(oldList.get(0), newList.get(0))) {
                    updated = false;
                    // Every new item later than the current first row is inserted at index 0 in
                    // turn, the last first, so they keep the loaded order above the old rows. The
                    // sponsored row keeps its own place.
                    for (int i = newList.size() - 1; i >= 0; i--)
                        if (isNewer(oldList.get(0), newList.get(i)) && newList.get(i).id != Item.sponsoredRowID) {
                            // For example, with the first shown row at 10:00 and loaded items
                            // [10:30, 10:20, 10:00], index 2 is skipped as equal, 10:20 goes in at
                            // 0, then 10:30 goes in at 0, giving 10:30, 10:20, 10:00.
                            adapter.insert(newList.get(i), 0);
                            updated = true;
                        }
                } else if (isOlder(oldList.get(0), newList.get(0))) {
                    adapter.clear();
                    adapter.addAll(newList);
                }
            }
        }catch (IndexOutOfBoundsException e){
            // Only index errors are caught, and the result then stays false; the placard branch
            // and row replacements also return false.
            Log.i("Error captured ",e.getMessage());
        }
        return updated;
    }

    /**
     * True as soon as any loaded item is not equal to a shown one; an empty newList gives false.
     */
    private boolean newItems(ArrayList oldList, ArrayList newList) {
        boolean newItems = false;

        for (int i = 0; i < newList.size(); i++){
            if(!oldList.contains(newList.get(i))) newItems = true;}

        return newItems;
    }

    /**
     * True only when item2's date is strictly later than item1's; equal dates give false. The
     * field and pattern are chosen by item1's type, and item2 is cast to that same type.
     */
    private boolean isNewer(Item item1, Item item2)
    {
        Date date1, date2;
        if (item1 instanceof LivefeedItem) {
            LivefeedItem f1 = (LivefeedItem)item1;
            LivefeedItem f2 = (LivefeedItem)item2;
            date1 = stringToDate(f1.created,normal);
            date2 = stringToDate(f2.created,normal);
        } else if (item1 instanceof ForumIndexItem) {
            ForumIndexItem f1 = (ForumIndexItem)item1;
            ForumIndexItem f2 = (ForumIndexItem)item2;
            date1 = stringToDate(f1.lastPostTime,normal);
            date2 = stringToDate(f2.lastPostTime,normal);
        } else if (item1 instanceof ForumThreadItem) {
            ForumThreadItem f1 = (ForumThreadItem)item1;
            ForumThreadItem f2 = (ForumThreadItem)item2;
            date1 = stringToDate(f1.lastPostTime,normal);
            date2 = stringToDate(f2.lastPostTime,normal);
        } else if (item1 instanceof BlogIndexItem) {
            date1 = stringToDate(item1.publishDate,normal);
            date2 = stringToDate(item2.publishDate,normal);
        } else {
            date1 = stringToDate(item1.publishDate,special);
            date2 = stringToDate(item2.publishDate,special);
        }
        // Dates that fail to parse become the current time, so an item with a bad date counts as
        // later than any past date.
        if (date1.before(date2)) return true;
        else return false;
    }

    /**
     * True only when item2's date is strictly earlier than item1's. Every type not listed here
     * reads publishDate with the seconds pattern.
     */
    private boolean isOlder(Item item1, Item item2)
    {
        Date date1, date2;
        if (item1 instanceof LivefeedItem) {
            LivefeedItem f1 = (LivefeedItem)item1;
            LivefeedItem f2 = (LivefeedItem)item2;
            date1 = stringToDate(f1.created,normal);
            date2 = stringToDate(f2.created,normal);
        } else if (item1 instanceof ForumIndexItem) {
            ForumIndexItem f1 = (ForumIndexItem)item1;
            ForumIndexItem f2 = (ForumIndexItem)item2;
            date1 = stringToDate(f1.lastPostTime,normal);
            date2 = stringToDate(f2.lastPostTime,normal);
        } else if (item1 instanceof ForumThreadItem) {
            ForumThreadItem f1 = (ForumThreadItem)item1;
            ForumThreadItem f2 = (ForumThreadItem)item2;
            date1 = stringToDate(f1.lastPostTime,normal);
            date2 = stringToDate(f2.lastPostTime,normal);
        }
        else {
                date1 = stringToDate(item1.publishDate,special);
                date2 = stringToDate(item2.publishDate,special);
        }
        if (date2.before(date1)) return true;
        else return false;
    }

    /**
     * normal parses strings like 2020-01-31 14:05, and special parses the same with seconds; both
     * use the default locale.
     */
    private java.text.SimpleDateFormat normal  = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
    private java.text.SimpleDateFormat special  = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Falls back to the current date when the string can't be parsed
    private Date stringToDate(String s, java.text.SimpleDateFormat sf)
    {
        // A null or unparseable string makes parse throw, which is swallowed, so the current time
        // is returned.
        Date d = new Date();
        try {
            d = sf.parse(s);
        } catch (Exception e) { }
        return d;
    }

    protected Locale locale;


    /**
     * Marks the list when scrolling nears the end, then loads the next page once scrolling stops.
     * loading is false while a request is pending, and stoploading ends paging for good.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        // only keep going if the scrolling has reached:
        // 1. at the bottom of the Screen, or
        // 2. visibleThreshold items before the end of the list
        private int visibleThreshold = 8;
        // will be set when currently loading more items
        private boolean loading = true;
        // will be set when no more items to load
        private boolean stoploading = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // let's make sure we aren't already
            // loading items, then check if we have another page
            if (loading && readyToLoadMoreItems) {
                // Only while rows remain unloaded. With totalItems 50, totalItemCount 20, 8
                // visible and the first visible at 5, 20 - 8 = 12 is at most 5 + 8 = 13, so a load
                // is marked.
                if (totalItemCount < totalItems) {
                    if (totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
                        loading = false;
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Nothing starts while LoadListItems runs, because its onPreExecute clears
            // readyToLoadMoreItems.
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && readyToLoadMoreItems){
                if (!loading && !stoploading) {
                    loading = true;
                    // The page counter moves forward only when the previous load has finished, so
                    // a page is never skipped by an overlapping request.
                    if (loadListItems.getStatus() == AsyncTask.Status.FINISHED){
                        loadInfo.nextPage();
                        loadListItems=new LoadListItems().execute((Void)null);
                    }
                }

            }

            // Image work is paused during a fling only before Honeycomb; every other scroll state
            // resumes it.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                if (!Utils.hasHoneycomb()) {
                    if (mImageFetcher != null) {
                        mImageFetcher.setPauseWork(true);
                    }
                }
            } else {
                if (mImageFetcher != null) {
                    mImageFetcher.setPauseWork(false);
                }
            }
        }

        /**
         * After this call the listener never starts another page load.
         */
        public void setDisabled() {
            stoploading = true;
        }

    }

    protected SwipeRefreshLayout refreshLayout;

    /**
     * Reloads the first page and merges it into the shown rows, then restores the page counter so
     * further paging goes on from where it was.
     */
    protected class UpdateListItems extends AsyncTask<Void, Void, Void> {
        private int page;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(internet){
                // Copies the adapter's rows into oldList before the fetch, giving
                // checkForUpdatedNews a fixed copy to compare against.
                oldList.clear();
                for(int i=0;i<adapter.getItemListSize();i++)
                    oldList.add(i, adapter.getItem(i));

                // The current page is saved before LoadInfo is reset to its first page, so
                // onPostExecute can move it back.
                page = loadInfo.getPage();
                loadInfo.resetPage();

                newList=loadInfo.getList();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // totalItems is refreshed even when the fetch was skipped or returned nothing.
            totalItems=loadInfo.getTotalItems();

            // The adapter is told of changes only when the merge reports inserted or moved rows.
            if (newList != null && newList.size() > 0) {
                if (checkForUpdatedNews(oldList, newList))
                    adapter.notifyDataSetChanged();
            }
            // Unless the refresh replaced the rows with page 1, paging goes on after the pages shown.
            if (newList == null || adapter.getItemListSize() > newList.size())
                while (loadInfo.getPage() < page) loadInfo.nextPage();

            // Tells the activity the refresh is done, after the page counter has been restored.
            activity.doneRefresh();
        }
    }

    /**
     * Fetches the page LoadInfo currently points at and appends it to the adapter, blocking
     * further page requests while it runs.
     */
    protected class LoadListItems extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Cleared first so the scroll listener cannot queue another page while this one loads.
            readyToLoadMoreItems = false;
            // The spinner is started through post, so it runs on the view's message queue rather
            // than directly in onPreExecute.
            if (refreshLayout!=null)
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The fetched page replaces list, but the adapter keeps its rows, so each page is
            // added after the ones already shown.
            if(internet && loadInfo!=null) // i.e. if we really do have an internet connection
                list=loadInfo.getList();

            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            super.onPostExecute(v);

            if (refreshLayout!=null)
                refreshLayout.setRefreshing(false);

            if(loadInfo!=null){

                totalItems=loadInfo.getTotalItems();

                if(list!=null && list.size()>0){
                    // Ad positions are set again after each page, once the adapter holds the new
                    // rows.
                    adapter.addAll(list);
                    adapter.setBigRowAdNr(bigAdRow);
                    adapter.setBigRowAdNr2(bigAdRow2);
                    adapter.setRowAdNr(smallAdRow);
                    adapter.notifyDataSetChanged();
                }
            }

            // Set even when nothing was loaded, so scrolling can ask for pages again.
            readyToLoadMoreItems = true;
            activity.doneRefresh();

            // Runs last, so subclasses see the adapter with the new page already added.
            listLoaded();
        }
    }

}
