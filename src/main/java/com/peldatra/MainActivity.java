/*
 * Main screen with a tabbed ViewPager. onCreate only inflates the layout and prepares the pager
 * and the image fetcher. onResume builds the SectionsPagerAdapter and binds the sliding tabs to
 * the pager, so the adapter and tabs exist only after the first resume.
 */
package com.peldatra;

import adapters.SectionsPagerAdapter;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import library.ImageSizes;
import library.tabs.SlidingTabLayout;

public class MainActivity extends MyBaseListActivity {

	protected static final String TAG = "MainActivity";
	SectionsPagerAdapter adapter;
	ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate so the flag is already in place while the base class's own
		// creation code runs.
		allowInterstitialAd(true);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		setToolBar(false);
		
		pager = (ViewPager) findViewById(R.id.pager);
		setImageFetcher(ImageSizes.getTextListImageWidth(this), ImageSizes.getTextListImageHeight(this), 0.35f);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A new adapter is built on the first resume, and again whenever the current one reports
		// zero pages; otherwise the existing pages are kept across resumes.
		if (adapter == null || adapter.getCount() == 0) {
			adapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
			pager.setAdapter(adapter);
			SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			tabs.setViewPager(pager);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void doRefresh(){
		// Refresh is allowed only for this one notify call and is switched off again right after
		// it.
		adapter.allowRefresh(true);
		adapter.notifyDataSetChanged();
		adapter.allowRefresh(false);
	}
	
	/**
	 * Needs onResume to have run, because the pager has no adapter before then.
	 */
	public String getTabTitle() {
		int selectedPage = pager.getCurrentItem();
		
		return (String) adapter.getPageTitle(selectedPage);
		
	}
	
	@Override
	public int getMenuResource() {
		return R.menu.search;
	}
	
}
