/*
 * Loads a comment feed into a list, shown either in this activity's ListView or in a dialog
 * fragment, and sends new comments. Each load runs a LoadListItems task. onPreExecute snapshots
 * the current items, and on a swipe refresh it clears the adapter first. doInBackground lets
 * loadInfo read the feed into that copy, and onPostExecute copies it into commentFeedItemList, the
 * list the adapter was built on, then picks first-load, new-comment, refresh or load-more
 * handling. Sending goes through sendComment, a login via tryLogin when needed, and
 * onBTLCompleted, whose LOGIN and NEWCOMMENT cases continue the chain and reload the list.
 * setViews and onResume, which builds loadInfo, must run before any load or send.
 */
package com.peldatra;

import adapters.PeldaTraListAdapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fragments.MyDialogFragment;

import images_library.ImageFetcher;

import interfaces.CommentListInterface;

import items.CommentItem;

import java.util.ArrayList;

import library.AuxClass;
import library.BTL;
import library.InternetConnection;
import library.LoginObject;
import library.UserFunctions;

/*
 * This Base Class is to use from an Activity that extends from BaseActivity
 * and need to show a comments list at the beginning
 * */
public abstract class MyBaseCommentListActivity extends MyBaseListActivity
		implements CommentListInterface, BTL.ConnectionReturn {

	/**
	 * Created on the first completed load with commentFeedItemList as its data; stopActions nulls
	 * it when it cancels a running load, so the next completed load builds a new one.
	 */
	public PeldaTraListAdapter listAdapter;
	public Activity activity;
	
	protected static final String TAG = "MyBaseCommentListActivity";

	/**
	 * Items the adapter shows; changed in place only in onPostExecute on the UI thread, or swapped
	 * for a new list by stopActions.
	 */
	private ArrayList<CommentItem> commentFeedItemList = new ArrayList<CommentItem>();
	protected ListView commentsList = null;

	/**
	 * Holds the latest LoadListItems started by loadComments or loadMoreComments, so stopActions
	 * can cancel it.
	 */
	protected AsyncTask<?, ?, ?> loadListItems;

	/**
	 * Result of the last connectivity check made by sendComment or loadComments.
	 */
	protected boolean hasConnection = true;

	protected BTL commentListener;
	protected LoginObject loginObject = new LoginObject();
	/**
	 * Kept so insertComment can still send it after a login finishes in onBTLCompleted.
	 */
	protected String comment = ""; // user comment

	protected View commentProgress;
	
	private View newCommentLayout;
    private TextView commentsNr;
    
	/**
	 * When true, swipe refresh and empty-list redraws go through commentsFragment; setViews wires
	 * the activity's own SwipeRefreshLayout only when this is false.
	 */
	private boolean showCommentsInFragment = true;
	
    /**
     * Set when a sent comment was accepted; the next load then skips the loading view and scrolls
     * to the last row, and onPostExecute clears it.
     */
    public boolean newCommentInserted = false;
    public boolean needToken = false;
    /**
     * Both rows are passed to the adapter through setRowAdNr and setBigRowAdNr; bigAdRow is
     * shifted by each load-more in onPostExecute.
     */
    public int smallAdRow = 1; // row when place ad
    public int bigAdRow = 6; // row when place ad
	
    /**
     * Pending text and its target view; showSpoiler writes one into the other when the SPOILER
     * callback passes, then resets both.
     */
    public String spoilerText = "";
    public TextView sopilerTextView = null;
    
    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Copied from loadInfo after each load and used to decide whether more pages exist.
     */
    protected int totalItems = 0; // total of items in list
    
    // true while the list is being reloaded by a swipe refresh
    private boolean isRefreshing;

    protected BTL.ConnectionReturn connectionReturn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }
    
    protected void setViews() {
    	// commentListener gets this activity as its listener; insertComment and tryLogin pass it
    	// on, and onBTLCompleted handles the matching LOGIN and NEWCOMMENT cases.
    	commentsList = (ListView) findViewById(R.id.commentsList);
        commentListener = new BTL();
        commentListener.setListener(this);
        newCommentLayout = (View)findViewById(R.id.newCommentLayout);
        
        commentsNr = (TextView)findViewById(R.id.messagesNr);
        
        if (!showCommentsInFragment()) {
	        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeCommentsView);
	        if (swipeRefreshLayout != null) {
	            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					
					@Override
					public void onRefresh() {
						// Marks the load as a refresh so LoadListItems empties the adapter first
						// and stops the spinner when done.
						setRefreshing(true);
						loadComments();
					}
				});
	        }
        }
    }

    // - returns the ImageFetcher used to get the images online.
    @Override
 	public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadInfo is built once and reused; every load and send reads it, so it must exist before
        // loadComments runs.
        if (loadInfo == null) { setLoadInfo(); }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        stopActions();
    }

    /**
     * Counterpart of hideLoadingFeedback; does nothing while commentProgress is null.
     */
    public void showLoadingFeedback() {
        if (commentProgress != null && commentProgress.getVisibility() != View.VISIBLE) {
            commentProgress.setVisibility(View.VISIBLE);
        }
    }

    // -  hides the footer or a view to give
    // the user activity feedback (loading)
    public void hideLoadingFeedback() {
        if (commentProgress != null && commentProgress.getVisibility() != View.GONE) {
            commentProgress.setVisibility(View.GONE);
        }
    }

    // -  opens the comment dialog; the keyboard is shown
    // when the clicked view is tagged "showKeyboard"
    public void addCommentClick(View v) {
    	Object tag = v.getTag();
    	boolean showKeyboard = tag != null && tag.toString().equals("showKeyboard");
    	showDialog(showKeyboard);
    }

    private MyDialogFragment commentsFragment;

    // - show the fragment dialog (comment dialog)
    private void showDialog(boolean showKeyboard) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // A dialog already tagged "dialog" is removed in the same transaction, so only one comment
        // dialog is shown; the back stack entry lets Back undo the transaction.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        commentsFragment = MyDialogFragment.newInstance(1, 2, showKeyboard);
		commentsFragment.show(ft, "dialog");
		
		if (listAdapter != null) {
			listAdapter.reloadAds();
		}
    }

    // makes the call to the BTL to send
    // the new comment
    public void insertComment() {
	    // Posts the stored comment to getNewCommentUrl with loadInfo's auth key; alerts are off,
	    // so failure feedback comes from the NEWCOMMENT case of onBTLCompleted.
	    UserFunctions userFunctions = new UserFunctions(whichlang, this);
		userFunctions.showAlerts(false);
		userFunctions.userComment(comment, getNewCommentUrl(), loadInfo.getAuthkey(), commentListener);
    }

    // - sends the comment if the user is online,
    // otherwise tries to log in first
    public void sendComment(String comment) {
    	this.comment = comment;
    	// An empty comment stops here without a connectivity check, so hasConnection keeps its old
    	// value; when offline, this method sends nothing and shows no alert.
    	if (comment.length() > 0 && (hasConnection = InternetConnection.getInstance().checkIC(this)))
            if (loginObject.checkIsOnLine(whichlang, true, this) == LoginObject.IS_LOGGED) {
	            insertComment();
            } else {
                // Not logged in: tryLogin reports through commentListener, and the LOGIN case of
                // onBTLCompleted then sends the stored comment.
                UserFunctions userFunctions = new UserFunctions(whichlang, this);
                userFunctions.tryLogin(commentListener, getClass().getSimpleName());
        }
    }

    public PeldaTraListAdapter getAdapter() {
        return listAdapter;
    }

    public LoginObject getLoginObject() {
        return loginObject;
    }

    @Override 
    public void onBTLCompleted(int task, boolean passedTest) {
        switch (task) {
	        // A passed login sends the comment stored by sendComment; a failed one shows
	        // commentError and hides the progress view.
	        case BTL.LOGIN:
	            if (passedTest) {
	                insertComment();
	            } else {
	                AuxClass.showAlert(R.array.commentError, this);
	                hideLoadingFeedback();
	            }
	        break;
	        case BTL.NEWCOMMENT:
	            if (passedTest) {
			            // comment was inserted: reload the list (in the dialog restored by a recreation too)
			            if (commentsFragment == null) commentsFragment = (MyDialogFragment) getFragmentManager().findFragmentByTag("dialog");
			            // The Runnable runs at once on this thread; newCommentInserted must be set
			            // before loadComments so onPreExecute and onPostExecute see it.
			            new Runnable() {
				            @Override
				            public void run() {
				            	if (commentsFragment.listProgressBar != null)
				            	commentsFragment.listProgressBar.setVisibility(View.VISIBLE);
				            	newCommentInserted = true;
                                loadComments();
				            }
	                    }.run();
			            // The dialog is dismissed only when the activity has its own commentsList;
			            // otherwise onPostExecute updates the dialog with the reloaded comments.
			            if (commentsList != null) {
				            if (commentsFragment != null) {
				            	commentsFragment.hideKeyboard();
					            commentsFragment.dismiss();
				            }
	                }
	            } else {
	                AuxClass.showAlert(R.array.commentError, this);
	                hideLoadingFeedback();
	            }
	        break;
	        // Reported when content finished loading; it only hides the progress view.
	        case BTL.CONTENT_LOADED:
	            hideLoadingFeedback();
	        break;
            case BTL.SPOILER:
                if (passedTest) showSpoiler();
                break;
        }
    }

    @Override
    protected void stopActions() {
    	try {
    		if (loadListItems.getStatus() != AsyncTask.Status.FINISHED) {
    	        loadListItems.cancel(true);
    	        loadListItems = null;
    	        if (commentFeedItemList != null) {
    	        	commentFeedItemList.clear();
    	        }
    	        if (listAdapter != null) listAdapter.clear();
    	        commentFeedItemList = new ArrayList<CommentItem>();
    	        this.listAdapter = null;
    	    }
    	} catch (Exception e) {
    	}
    }
    
    /**
     * One load of the comment feed; the branch taken in onPostExecute depends on the flags set
     * before the task started.
     */
    protected class LoadListItems extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * oldElements is the item count before this load; extraItems keeps the adapter's extra
    	 * rows across a refresh.
    	 */
    	int oldElements = 1;
    	int extraItems = 0;
    	// The feed is read into a copy, handed to the list on the UI thread: the adapter's list
    	// must not change while a ListView may lay it out.
    	ArrayList<CommentItem> loaded;
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getLoadingView() != null && !newCommentInserted) getLoadingView().setVisibility(View.VISIBLE);
            oldElements = commentFeedItemList.size();
            // A refresh empties the adapter and resets loadInfo's total, saving the extra rows so
            // onPostExecute can restore them.
            if (isRefreshing && listAdapter != null) {
            	extraItems = listAdapter.getExtraItems();
	            listAdapter.removeExtraItems();
	            listAdapter.clear();
	            listAdapter.notifyDataSetChanged();
	            listAdapter.reloadAds();
	            loadInfo.setTotalItems(0);
            }
            loaded = new ArrayList<CommentItem>(commentFeedItemList);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
        	// Runs off the UI thread and touches only loaded, never the list the adapter shows.
        	loadInfo.readCommentsFeed(getCommentListUrl(), (MyBaseCommentListActivity)activity, loaded);
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            totalItems = loadInfo.getTotalItems();
            // Copied back in place instead of assigning a new list, because the adapter was built
            // on this same list object.
            commentFeedItemList.clear();
            commentFeedItemList.addAll(loaded);
            int size = commentFeedItemList.size();
            if (getLoadingView() != null) getLoadingView().setVisibility(View.GONE);
            // First load: a new adapter, plus a "more comments" row when the feed reports more
            // items than were loaded, e.g. a total of 45 with 20 loaded.
            if ( listAdapter == null) {
                listAdapter = new PeldaTraListAdapter(activity, getRowResourceLayout(),
                		commentFeedItemList, whichlang, mImageFetcher);
                if (loadInfo.getTotalItems() > size) {
                	listAdapter.setMoreCommentsRow(true, getMoreCommentsResourceLayout());
                }
                if (commentsList != null) {
	                commentsList.setAdapter(listAdapter);
	                listAdapter.setRowAdNr(smallAdRow);
	                listAdapter.setBigRowAdNr(bigAdRow);
                }
                isRefreshing = false;
                hideSwipeRefreshLayout();
            } else {
            	int top = 0; // View top attribute
            	// New comment accepted: show all rows and scroll to the end, or let the dialog
            	// update itself when there is no commentsList.
            	if (newCommentInserted) {
                    listAdapter.notifyDataSetChanged(); // show all new comment items (including user comment)
	            	if (commentsList != null) {
	                    goLast(commentsList); // scroll to bottom
	                } else if (commentsFragment != null) {
	                	commentsFragment.update(newCommentInserted, top);
                }
                newCommentInserted = false;
	            } else if (needToken) {
	            	needToken = false;
                } else if (isRefreshing) {
                	listAdapter.setExtraItems(extraItems);
                	if (showCommentsInFragment && commentsFragment != null && totalItems == 0) {
	            		commentsFragment.refreshUI();
	            	} else if (activity instanceof ForumViewActivity && totalItems == 0) {
	            		// in case there are no comments in a forum
	            		((ForumViewActivity)activity).refreshUI();
	            	}
                	listAdapter.setRowAdNr(smallAdRow);
	                listAdapter.setBigRowAdNr(bigAdRow);
                    listAdapter.notifyDataSetChanged();
	                isRefreshing = false;
	                hideSwipeRefreshLayout();
                } else {
                	// loadMore
                	if (totalItems > 0 && oldElements > 0) {
                		if (size >= totalItems) {
                			// no need to keep "more comments" in list if there are no more comments to show
                			listAdapter.setMoreCommentsRow(false, getMoreCommentsResourceLayout());
                			--bigAdRow;
                		}
	                    // The big ad row moves down by the number of new items, e.g. bigAdRow 6
	                    // with 10 items before and 20 after gives 16, or 15 when this load reached
	                    // the total and the decrement above ran.
	                    bigAdRow += (size - oldElements);
	                    listAdapter.setRowAdNr(smallAdRow);
	                    listAdapter.setBigRowAdNr(bigAdRow);
	                    listAdapter.notifyDataSetChanged(); // refresh list with ads and comments
	                	// nPosition keeps the previously first comment in place: with 10 old
	                	// items, 20 now and firstRealRow 1, row 11 is selected at the top offset
	                	// of the child at firstRealRow.
	                	if (commentsList != null && size >= listAdapter.firstRealRow) {
		                	int nPosition = size - oldElements + listAdapter.firstRealRow; // position of the first previously shown comment
		                    View v = commentsList.getChildAt(listAdapter.firstRealRow);
		                	top = (v == null) ? 0 : v.getTop() ;
		                	commentsList.setSelectionFromTop(nPosition, top);
		                }
		            	else if (commentsFragment != null && size >= listAdapter.firstRealRow) {
		            		// for comments in dialogFragment
		            		commentsFragment.update(newCommentInserted, size - oldElements + listAdapter.firstRealRow);
		            	}
	                }
                }
            }
            // Runs after every load, whichever branch was taken.
            showCommentsNr();
        }
    }

    /*
    - stops the running load and reloads the comment list
     */
    public void loadComments() {
    	stopActions();
        // Without a connection no task starts, and loadListItems stays as stopActions left it; a
        // pull's refresh ends here.
        if (hasConnection = InternetConnection.getInstance().checkIC(activity))
            loadListItems = new LoadListItems().execute((Void)null);
        else { isRefreshing = false; hideSwipeRefreshLayout(); }
    }

    //  - scroll the list to the top or bottom
    public void goFirst(final View view) {
    	// Needs commentsList from setViews; the view argument is not used.
    	commentsList.setSelection(0);
    }
    
    public void goLast(final View view) {
    	if (listAdapter != null)
    		commentsList.setSelection(listAdapter.getCount());
    }

    public BTL getCommentActivityListener() {
        return commentListener;
    }

    public void setRefreshing(boolean isRefreshing) {
    	this.isRefreshing = isRefreshing;
    }
    
    public boolean getResfreshing() {
    	return isRefreshing;
    }
    
    //  - shows the pending spoiler text
    public void showSpoiler() {
    	// Expects sopilerTextView to be set beforehand; both fields are reset afterwards, so each
    	// spoiler needs them set again.
    	sopilerTextView.setText(spoilerText);
    	spoilerText = "";
    	sopilerTextView = null;
    }
    
    public void showCommentsNr() {
        if (commentsNr != null) {
            // A total of 0 hides the counter instead of showing 0.
            if (loadInfo.getTotalItems() > 0) {
            	commentsNr.setText("" + loadInfo.getTotalItems());
		        commentsNr.setVisibility(View.VISIBLE);
            } else {
            	commentsNr.setVisibility(View.GONE);
            }
        }
    }

    // pull more comments from the feed
    public void loadMoreComments(View v) {
        // Advancing the page first makes the new task read the next page; with no refresh or
        // new-comment flag set, onPostExecute treats the result as load-more.
        loadInfo.nextPage();

        loadListItems = new LoadListItems().execute((Void)null);
    }
    
    public void hideSwipeRefreshLayout() {    	
        // In fragment mode the dialog stops its own spinner; otherwise the activity's
        // SwipeRefreshLayout is stopped when it exists.
        if (showCommentsInFragment && commentsFragment != null) {
        	commentsFragment.hideSwipeRefreshLayout();
        } else if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }
    
    public void setShowCommentsInFragment(boolean showCommentsInFragment) {
        this.showCommentsInFragment = showCommentsInFragment;
    }

    public boolean showCommentsInFragment() {
        return showCommentsInFragment;
    }
    
    public int gerDialogResourceLayout() {
    	return R.layout.comment_dialog;
    }
    
    /**
     * Returns null here, so LoadListItems shows no loading view unless a subclass overrides this.
     */
    public View getLoadingView() {
    	return null;
    }
    
    // Layout of the "more comments" row
    public int getMoreCommentsResourceLayout() {
    	return R.layout.row_more_comments;
    }
    
    public int getRowResourceLayout() {
    	return R.layout.row_text_comments;
    }

}
