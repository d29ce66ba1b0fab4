/*
 * Shows a forum thread or text comment, with its comments listed directly in the activity rather
 * than in a fragment. metaType picks the URL form: "TEXTCOMMENT" uses the text parameter and plain
 * forum and thread ids, and any other value uses the thread parameter and forum=true. onResume
 * loads comments the first time, while loadListItems is null, and blocks the new-comment form when
 * a closed reason came with the intent. Later resumes reload only when needToken is set. The
 * layout overrides give the base class its row, dialog, more-rows and menu resources.
 */
package com.peldatra;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import library.ImageSizes;

public class ForumViewActivity extends MyBaseCommentListActivity {
	protected static final String TAG = "ForumViewActivity";
	private int threadId;
	private int forumId;
	private String metaType;
	private String header;
	private String closedMotivation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the choice is already set while the base class builds
		// itself.
		setShowCommentsInFragment(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_forum);
		setToolBar(true);
		
		forumId = getIntent().getIntExtra("forumId", 0);
		threadId= getIntent().getIntExtra("threadId", 0);
		metaType = getIntent().getStringExtra("metaType");
		header = getIntent().getStringExtra("header");
		closedMotivation = getIntent().getStringExtra("closedMotivation");
		
		setViews();
	    setImageFetcher(ImageSizes.getAvatarImageWidth(this), ImageSizes.getAvatarImageHeight(this), 0.05f);
		mImageFetcher.setLoadingImage(R.drawable.avatar_missing);
		smallAdRow=0;
		bigAdRow=6;
	}
	
	@Override
	protected void setViews(){
		super.setViews();
		TextView thread_header = (TextView) findViewById(R.id.thread_header);
		thread_header.setText(header);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(loadListItems==null){
			loadComments();
			
			// A null or empty reason leaves the thread open for new comments.
			if(closedMotivation!=null && !closedMotivation.equals("")){
				blockNewComment(closedMotivation);
			}
		}else if (needToken){
			loadComments();
		}
	}
	
	@Override
	protected String getToolBarTitle(){
		return getResources().getString(R.string.title_forums);
	}

	public void blockNewComment(String closeMotivation) {
		findViewById(R.id.newCommentLayout).setVisibility(View.GONE);
		TextView closeMotivationTitle = (TextView) findViewById(R.id.closedMotivationTitle);
		String threadClosedMotif = getString(R.string.threadClosedMotif);
		Spannable str = new SpannableString(threadClosedMotif+ " " + closeMotivation);
		// The span starts at the space after the prefix and runs to the end: with a prefix
		// "Closed:" (7 chars) and the reason "spam" (4), the text "Closed: spam" is colored and
		// bolded from 7 to 12, covering " spam".
		str.setSpan(new ForegroundColorSpan(Color.RED), threadClosedMotif.length(), threadClosedMotif.length() + closeMotivation.length()+1, 0);
		str.setSpan(new StyleSpan(Typeface.BOLD), threadClosedMotif.length(), threadClosedMotif.length() + closeMotivation.length()+1, 0);
		closeMotivationTitle.setText(str);
		closeMotivationTitle.setVisibility(View.VISIBLE);
	}
	
	@Override
	public Intent getShareIntent(){
		return super.getShareIntent();
	}
	
	@Override
	public String getShareUrl(){
		return getIntent().getStringExtra("websiteURL");
	}
	
	@Override
	public String getNewCommentUrl(){
		String newCommentUrl= "https://www.peldatra."+whichlang+"/smartphone/comments_app.php?appversion=15";
		// metaType must be non-null here, because equals is called on it.
		if(metaType.equals("TEXTCOMMENT")){
			newCommentUrl+="&forumId="+forumId+"&threadId="+threadId;
		}else{
			newCommentUrl+="&forum=true&forumId="+forumId+"&threadId="+threadId;
		}
		return newCommentUrl;
	}
	
	@Override
	public String getCommentListUrl(){
		String commentListUrl="https://www.peldatra."+whichlang+"/smartphone/forum_app_v15.php?forum="+forumId;
		if(metaType.equals("TEXTCOMMENT")){
			commentListUrl+="&text=";
		}else{
			commentListUrl+="&thread=";
		}
		// For example, forum 3 and thread 7 on page 2 give
		// ...forum=3&thread=7&page=2.
		commentListUrl+=threadId;
		if(loadInfo!=null){
			// A newly inserted comment forces page 1; without loadInfo no page parameter is added.
			if(newCommentInserted) commentListUrl+="&page=1";
			else commentListUrl+="&page="+loadInfo.getPage();
		}
		if(getResfreshing()) commentListUrl+="&reloadingSoFar";
		return commentListUrl;
	}

	@Override
	public int getAnalyticThreadId(){
		return threadId;
	}
	
	public void refreshUI(){
		// Emptying the adapter and the list's views leaves a blank list until comments load again.
		listAdapter.clear();
		commentsList.removeAllViewsInLayout();
		setRefreshing(false);
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public int getRowResourceLayout(){
		return R.layout.row_comments;
	}
	@Override
	public int gerDialogResourceLayout(){
		return R.layout.comment_dialog_old;
	}
	@Override
	public int getMoreCommentsResourceLayout(){
		return R.layout.row_more_posts;
	}
	@Override
	public int getMenuResource(){
		return R.menu.share;
	}
}
