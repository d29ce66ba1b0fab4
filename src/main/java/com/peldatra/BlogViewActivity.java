/*
 * Shows one blog post, with its header, author, optional image and HTML text taken from the
 * starting intent, above a paged list of comments that the base class loads. onResume does the
 * full setup only while loadListItems is null; otherwise it reloads comments when needToken is
 * set. A pull-to-refresh drops the list and starts again from page one. The comment URLs are built
 * from whichlang, the blog id and the encoded username, with the page taken from loadInfo.
 * Scrolling drives the social pop-up buttons and enables the pull only at the top.
 */
package com.peldatra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import interfaces.ScrollViewListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import library.CustomScrollView;
import library.FetchBitmapTask;
import library.ImageSizes;
import library.SettingsObject;
import library.Utils;

public class BlogViewActivity extends MyBaseCommentListActivity implements ScrollViewListener {
	protected static final String TAG = "BlogViewActivity";
	private String header;
	private String avatar;
	private String username;
	private int blogId;
	private WebView webView;
	private FetchBitmapTask mBitmapDecoderTask;
	private ImageView blogImage;
	private SwipeRefreshLayout swipeRefreshLayoutBlog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base onCreate runs.
		showSocialPopUpButtons = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_blog);
		setToolBar(true);
		
		blogId= getIntent().getIntExtra("id", 0);
		username = getIntent().getStringExtra("username");
		// Defaults to an empty string because getCommentListUrl passes username to
		// URLEncoder.encode, which fails on null.
		if(username==null) username="";
		avatar = getIntent().getStringExtra("avatar");
		if(avatar==null) avatar = "";
		
		
		setImageFetcher(ImageSizes.getAvatarImageWidth(this), ImageSizes.getAvatarImageHeight(this), 0.05f);
		mImageFetcher.setLoadingImage(R.drawable.avatar_missing);
		setViews();
	}
	
	@Override
	protected void setViews(){
		super.setViews();
		swipeRefreshLayoutBlog = (SwipeRefreshLayout) findViewById(R.id.swipeBlogView);
		swipeRefreshLayoutBlog.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				try{
					// A refresh clears the list and resets the total to 0, so comments load again
					// from the first page, under a new adapter (with its "more" row).
					listAdapter.clear();
					loadInfo.setTotalItems(0);
					loadInfo.resetPage();
					listAdapter = null;
					loadComments();
					showCommentsNr();
					swipeRefreshLayoutBlog.setRefreshing(false);
				}catch(NullPointerException e){
					Log.i("Error captured ",e.getMessage());
				}
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(loadListItems==null){
			TextView thread_header = (TextView) findViewById(R.id.thread_header);

			CustomScrollView sv = (CustomScrollView)findViewById( R.id.scroll_wrapper );
			sv.setScrollViewListener( this );
			
			header= getIntent().getStringExtra("header");
			thread_header.setText(header);
			
			TextView publishDate = (TextView) findViewById(R.id.publishDate);
			publishDate.setText(Html.fromHtml("<b>"+username+"</b> "+getIntent().getStringExtra("publishDate")));
			
			
			String imagePath = getIntent().getStringExtra("imagePath");
			if (mBitmapDecoderTask != null) {
				mBitmapDecoderTask.cancel(false);
			}
			if(imagePath!=null){
				final ImageView blogImage = (ImageView) findViewById(R.id.blogImage);
		        mBitmapDecoderTask = new FetchBitmapTask() {
		        	@Override
		        	protected void onPostExecute(Bitmap result) {
		                blogImage.setImageBitmap(result);
		                Utils.adjustViewBounds(blogImage);
		                // Only the task still held in the field clears it, so an older task that
		                // finishes late cannot drop the reference to a newer one.
		                if (this == mBitmapDecoderTask) {
		                    mBitmapDecoderTask = null;
		                }
		        	}
		        };
		        Uri imageUri = Uri.parse(imagePath);
		        mBitmapDecoderTask.execute(imageUri);
			}
	        
	        String message = getIntent().getStringExtra("message");
	        if (message != null) {
	        	 // HTML ignores raw line breaks, so each CRLF or LF becomes a break tag first:
	        	 // "a\r\nb" turns into "a<br />b" and shows on two lines.
	        	 message = message.replaceAll("(\r\n|\n)", "<br />");
	             TextView textArea = (TextView) findViewById(R.id.message);
	             // LinkMovementMethod lets links in the rendered message be tapped.
	             textArea.setMovementMethod(LinkMovementMethod.getInstance());
	             textArea.setText(Html.fromHtml(message));
	        }
	        // The ad view is configured and loaded only when the ad row setting is on.
	        if(SettingsObject.getInstance(activity).isAdRowActive())
	        	getwebView().loadUrl("https://www.peldatra.dk/ads/ads_embed.php?lang="+whichlang+"&platform=android&adid=mobileSticky");
	       
	        loadComments();
		}else if (needToken){
			loadComments();
		}
	}
	

	@Override
	protected void onDestroy() {
		if (mBitmapDecoderTask != null) {
			mBitmapDecoderTask.cancel(false);
        }
		
		super.onDestroy();
	}
	
	@Override
	protected String getToolBarTitle(){
		return getResources().getString(R.string.title_blogs);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_list:
				goToList();
				putAnaliticsActionBarEvent("list");
				return true;
		  }
		return super.onOptionsItemSelected(item);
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
	public String getHeader(){
		return header;
	}
	
	@Override
	protected void goToList() {
		// Passes on the username and avatar so BlogThreadActivity gets the same values through its
		// getters; if starting fails, the error is printed and the user stays here.
		Intent in = new Intent(this, BlogThreadActivity.class);
		in.putExtra("username", username);
		in.putExtra("avatar", avatar);
		
		try{
			startActivity(in);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public String getNewCommentUrl(){
		// The blog id is sent as threadId together with blog=true.
		return "https://www.peldatra."+whichlang+"/smartphone/comments_app.php?appversion=15&blog=true&threadId="+blogId;
	}
	
	@Override
	public String getCommentListUrl(){
		// For user "Jo Li", blog 42 and page 3 this gives ...?id=Jo+Li&id2=42&page=3, since
		// URLEncoder writes a space as a plus sign. A newly inserted comment forces page 1;
		// without loadInfo no page is added.
		String url="https://www.peldatra."+whichlang+"/smartphone/blogs_app_v15.php?id=";
		try {
			url+=URLEncoder.encode(username, "UTF-8")+"&id2="+blogId;
			if(loadInfo!=null){
				if(newCommentInserted) url+="&page=1";
				else url+="&page="+loadInfo.getPage();
			}
			if(getResfreshing()) url+="&reloadingSoFar";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	@Override
	public int getAnalyticThreadId(){
		return blogId;
	}
	
	private WebView getwebView() {
		// Settings are applied once, on first use; later calls return the same configured view.
		if (webView == null) {
			webView = (WebView) findViewById(R.id.webAd);
			WebSettings settings = webView.getSettings();
			settings.setLoadsImagesAutomatically(true);
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
		}
		return webView;		
	}

	@Override
	public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
		showSocialPopUpButtons();
		// The buttons are hidden when the view's current scroll equals the reported new position
		// and shown otherwise.
		if (scrollView.getScrollX() == x && scrollView.getScrollY() == y) {
			hideSocialPopUpButtons();
	    }	
		else {
			showSocialPopUpButtons();
	    }
	     
	    swipeRefreshLayoutBlog.setEnabled(scrollView.getScrollY() == 0);
	}
	
	@Override
	public int getMenuResource(){
		return R.menu.blog;
	}
}
