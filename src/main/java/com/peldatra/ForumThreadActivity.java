/*
 * Hosts a one-page pager for a forum's thread list and keeps the forum id and thread count from
 * the starting intent, for reading through getId and getTotalItems.
 */
package com.peldatra;

import adapters.SinglePagerAdapter;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

public class ForumThreadActivity extends MyBaseListActivity {
	private int id;
	private int nrThreads;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_main);
		setToolBar(true);
		
		SinglePagerAdapter singlePagerAdapter = new SinglePagerAdapter(getSupportFragmentManager(), this);
		
		//Setting pager
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(singlePagerAdapter);
		
		// Both default to 0 when the extra is absent, and both stay 0 until these lines run, after
		// the adapter is set.
		id = getIntent().getIntExtra("id", 0);
		nrThreads = getIntent().getIntExtra("nrThreads", 0);
		
	}
	
	@Override
	protected String getToolBarTitle(){
		return getResources().getString(R.string.title_forums);
	}
	
	public int getId() {
		return id;
	}

	public int getTotalItems() {
		return nrThreads;
	}
}
