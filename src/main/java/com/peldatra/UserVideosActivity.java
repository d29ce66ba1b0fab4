package com.peldatra;

import adapters.SinglePagerAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import fragments.UserVideosFragment;

import items.UserVideoItem;

import library.AuxClass;
import library.ImageSizes;

/**
 * The user's uploaded videos. The upload that ServiceUploadFile runs, or last failed, shows as the
 * first row of the list.
 */
public class UserVideosActivity extends MyBaseListActivity {
	protected static final String TAG = "UserVideosActivity";
	private SinglePagerAdapter adapter;
	private ViewPager pager;
	// The number of the upload whose row the list shows, 0 for none.
	private int shownUpload = 0;

	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUpload(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setToolBar(true);

		// Set before the pager creates the fragment, which takes the fetcher in onActivityCreated.
		setImageFetcher(ImageSizes.getTextListImageWidth(this), ImageSizes.getTextListImageHeight(this), 0.1f);

		adapter = new SinglePagerAdapter(getSupportFragmentManager(), this);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		// The list can take a row only once its fragment is resumed; it then shows the last state
		// of the upload, which covers a screen opened mid-upload and one coming back to the front.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentResumed(FragmentManager fm, Fragment f) {
				showUpload(ServiceUploadFile.getLastState());
			}
		}, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter(ServiceUploadFile.ACTION_UPLOAD));
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
		super.onPause();
	}

	@Override
	protected String getToolBarTitle() {
		return getResources().getString(R.string.title_usertv);
	}

	private UserVideosFragment getFragment() {
		return (UserVideosFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":"
				+ adapter.getItemId(0));
	}

	/**
	 * Passes one state of the upload (see ServiceUploadFile.report) to the list. The first state of
	 * an upload adds its row; an upload that ended well before the list saw it is left out, as the
	 * site already lists it.
	 */
	private void showUpload(Intent state) {
		UserVideosFragment fragment = getFragment();
		if (state == null || fragment == null || !fragment.isResumed()) return;

		int status = state.getIntExtra("uploadStatus", UserVideoItem.UPLOADING);
		int upload = state.getIntExtra("upload", 0);
		if (upload != shownUpload) {
			if (status == UserVideoItem.TRANSCODING) return;
			shownUpload = upload;
			fragment.showUploadingVideo(state);
		}

		if (status == UserVideoItem.TRANSCODING) {
			fragment.finishUploading();
		} else if (status == UserVideoItem.UPLOAD_FAILED) {
			fragment.errorUploading(state.getStringExtra("message"));
		} else {
			fragment.updateUploading(state.getIntExtra("percent", 0));
		}
	}

	/**
	 * Called from the failed upload's row: sends the same file and form again, under the same
	 * upload number so the row is reused.
	 */
	public void resumeUpload() {
		Intent state = ServiceUploadFile.getLastState();
		if (state == null) return;

		Intent intent = new Intent(this, ServiceUploadFile.class);
		intent.putExtras(state);
		// Loading the list refreshes the authkey, so the retry sends the newest one.
		intent.putExtra("authkey", AuxClass.getStringPreference("authkey", "", this));
		startService(intent);
		// The failed row showed the error as its title: it gets the video's title back.
		UserVideoItem row = getFragment().uploadingItem;
		if (row != null) row.header = row.escapeTextStrings(state.getStringExtra("title"));
		getFragment().resumeUpload();
	}
}
