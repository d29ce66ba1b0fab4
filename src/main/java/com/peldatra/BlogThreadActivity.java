/*
 * Hosts a one-page pager for the blog list and keeps the username and avatar from the starting
 * intent so they can be read back through the getters; the pager adapter is handed this activity.
 */
package com.peldatra;

import adapters.SinglePagerAdapter;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import library.ImageSizes;

public class BlogThreadActivity extends MyBaseListActivity {
	private String username;
	private String avatar;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_main);
		setToolBar(true);
		
		SinglePagerAdapter singlePagerAdapter = new SinglePagerAdapter(getSupportFragmentManager(), this);
		
		//Setting pager
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(singlePagerAdapter);
		
		// Either extra may be absent, and then its getter returns null; both are also null until
		// these lines run, after the adapter is set.
		username = getIntent().getStringExtra("username");
		avatar = getIntent().getStringExtra("avatar");
		
		setImageFetcher(ImageSizes.getAvatarImageWidth(this), ImageSizes.getAvatarImageHeight(this), 0.05f);
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	protected String getToolBarTitle(){
		return getResources().getString(R.string.title_blogs);
	}

	public String getUsername() {
		return username;
	}


	public String getAvatar() {
		return avatar;
	}
}
