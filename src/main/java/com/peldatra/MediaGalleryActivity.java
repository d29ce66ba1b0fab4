/*
 * Shows the gallery of one text as tabbed pages. onResume starts a single background load that
 * fills galleryInfo and Images through loadInfo. onPostExecute then creates the
 * MediaGalleryPagerAdapter once and binds it, and the sliding tabs, to the pager.
 */
package com.peldatra;

import adapters.MediaGalleryPagerAdapter;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import items.GalleryItem;

import java.util.ArrayList;

import library.GalleryInfo;
import library.tabs.SlidingTabLayout;

public class MediaGalleryActivity extends MyBaseListActivity {
	
	protected static final String TAG = "MediaGalleryActivity";

	private ViewPager pager;

	private MediaGalleryActivity activity;
	private MediaGalleryPagerAdapter adapter;

	public int mediaId = 0;
	private ArrayList<GalleryItem> Images = new ArrayList<GalleryItem>();
	private ActionBar.Tab selectedTab;
	private int textId;

	private GalleryInfo galleryInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		setToolBar(true);
		
		activity = this;
		mediaId = this.getIntent().getIntExtra("mediaId",0); 

		pager = (ViewPager) findViewById(R.id.pager);
		galleryInfo = new GalleryInfo();


	}

	@Override
	public void onResume() {
		super.onResume();

		// loadListItems stops later resumes from loading again; setLoadInfo must run first because
		// the task reads loadInfo.
		if (loadListItems == null) {
			setLoadInfo();
			loadListItems = new LoadListItems().execute((Void)null);
		}
	}

	private class LoadListItems extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread; Images is replaced as a whole only after galleryInfo has
			// been filled by the same read.
			loadInfo.readGalleryFeed(getTextId(), mediaId, galleryInfo);
			Images = loadInfo.getGalleryList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The adapter is built once, and configureTabs runs only after it exists, since
			// configureTabs does nothing while adapter is null.
			if(adapter == null){
				adapter = new MediaGalleryPagerAdapter(getSupportFragmentManager(), activity, galleryInfo);
				configureTabs();
			}
		}	 
	}

	public void configureTabs() {
		if(adapter != null){
			pager.setAdapter(adapter);
			SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			tabs.setViewPager(pager);
		}
	}

	public ArrayList<GalleryItem> getImages() {
		return Images;
	}

	
	public int getTextId() {
		// Zero counts as not read yet, so when the extra is missing the intent is read again on
		// each call and 0 is returned.
		if (textId == 0)
			textId = this.getIntent().getIntExtra("textId",0); 
		
		return textId;
	}

	@Override
	public int getMenuResource() {
		return R.menu.gallery;
	}

}
