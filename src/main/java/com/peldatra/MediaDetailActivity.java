/*
 * Shows the media of one gallery full screen, one item per page, for the text and media ids passed
 * in the intent. onResume starts LoadListItems once; it fills galleryInfo and Items in the
 * background through loadInfo, then installs MediaPagerAdapter, the counter, the title and the
 * arrow states on the UI thread. galleryInfo holds the selected pager position and the current
 * filter, and maps pager positions to indexes into Items, so every handler reaches the current
 * item through it. The filter dialog, the page listener and the adapter share selectedFilter and
 * filterChanged, and each page change refreshes the labels and logs an analytics event.
 */
package com.peldatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import fragments.MediaDetailFragment;

import items.GalleryItem;

import java.util.ArrayList;

import library.AuxClass;
import library.GalleryInfo;
import library.InternetConnection;

/**
 * Prueba de mejor visualizador de imagenes para los detalles, en este caso, complementado con diferentes formatos.
 *
 */
public class MediaDetailActivity extends MyBaseListActivity implements View.OnClickListener {

	private static final String IMAGE_CACHE_DIR = "images";
	protected static final String TAG = "MediaDetailActivity";

	
	private ViewPager mPager;
	private MediaPagerAdapter mAdapter;
	private Activity activity;

	private ImageButton previousImageButton;
	private ImageButton nextImageButton;
	private TextView imageNumberText;
	private RelativeLayout infoPanels;
	private TextView imageDescription;


	private GalleryInfo galleryInfo;
	/**
	 * Replaced as a whole by the background load and empty until then, so it must not be indexed
	 * before onPostExecute has run.
	 */
	private ArrayList<GalleryItem> Items = new ArrayList<GalleryItem>(); 

	/**
	 * Both ids come from intent extras and default to 0 when absent; they are passed to the feed
	 * read and forwarded to the grid screen.
	 */
	private int textId;
	private int mediaId = 0;

	/**
	 * Holds the result of the last connectivity check; LoadListItems reads it on its worker
	 * thread.
	 */
	private boolean internet = true;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		textId = getIntent().getIntExtra("textId", 0);
		mediaId = this.getIntent().getIntExtra("mediaId",0); 

		setContentView(R.layout.view_media_detail_pager);
		activity = this;
		setViews();
		mPager.getRootView().setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
		int longest = AuxClass.calculateLongest(this);
		setImageFetcher(longest, 0.25f, IMAGE_CACHE_DIR);
		galleryInfo = new GalleryInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
		// The list loads only once per activity instance, because a non-null loadListItems means a
		// load already started. When the activity resumes with isSharing set, it only clears that
		// flag instead of reloading. setLoadInfo must run first, because the task reads loadInfo.
		if (!isSharing && loadListItems == null) {
			setLoadInfo();
			setupGalleryList();
		} else {
			isSharing = false;
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setLocale();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//Hide the Status Bar
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			//Show the Status Bar
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void setupGalleryList() {

		// Without a connection no task starts and loadListItems stays null, so the next onResume
		// checks again.
		internet = InternetConnection.getInstance().checkIC(this);

		if (internet)
			loadListItems = new LoadListItems().execute((Void) null);

	}

	private void toggleInfoPanel() {
		// INVISIBLE rather than GONE keeps the panels' space in the layout while they are hidden.
		if (infoPanels.getVisibility() == View.VISIBLE) {
			Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			infoPanels.startAnimation(out);
			infoPanels.setVisibility(View.INVISIBLE);
		} else {
			Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			infoPanels.startAnimation(in);
			infoPanels.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		toggleInfoPanel();
	}


	public void updateMainElement(){
		// position indexes Items, while selectedPosition is the pager position within the filtered
		// list. The counter is 1-based, so selected position 0 of 5 items shows "1/5".
		int position = galleryInfo.getRealPosition();

		int selectedPosition = galleryInfo.getPositionSelected();
		imageNumberText.setText("" + (selectedPosition + 1) + "/" + galleryInfo.size());
		String description = Items.get(position).header;
		// An empty or missing header removes the description view from the layout instead of
		// showing a blank line.
		if (description != null && !description.equals("")) {
			imageDescription.setText(description);
			imageDescription.setVisibility(View.VISIBLE);
		} else {
			imageDescription.setVisibility(View.GONE);
		}

		//Registra el paso al siguiente elemento.
		
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "TEXT");
		params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Gallery_Image_View_Open");
		params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + Items.get(position).id);
		String itemName = galleryInfo.getHeader();
		// The id suffix is always kept. When header plus suffix exceed 100 characters, the text
		// before the suffix is cut so the total is exactly 100. For example, a 120-character
		// header with a 30-character suffix (150 in all) keeps the first 70 characters and then
		// appends the suffix.
		String idName = " (TextID: " + textId + " - MediaID: " + Items.get(position).id + ")";
		itemName += idName;
		if(itemName.length() > 100)
			itemName = itemName.substring(0, 100 - idName.length()) + idName;
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		mFirebaseAnalytics.setCurrentScreen(activity,  this.getClass().getSimpleName(), null);

		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
		
		
		// The arrow icons are recomputed after every page change so they match the new position.
		checkArrows();
	}
	
	private void setViews(){
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));

		infoPanels = (RelativeLayout) findViewById(R.id.galleryInfoBars);
		ImageButton goBackButton = (ImageButton)findViewById(R.id.go_back_button);
		ImageButton gridButton = (ImageButton)findViewById(R.id.grid_button);
		ImageButton filterButton = (ImageButton)findViewById(R.id.filter_button);

		previousImageButton = (ImageButton)findViewById(R.id.previous_image);
		imageNumberText = (TextView)findViewById(R.id.imageNumber);
		nextImageButton = (ImageButton)findViewById(R.id.next_image);

		imageDescription = (TextView) findViewById(R.id.imageDescription);

		ImageButton shareButton = (ImageButton)findViewById(R.id.button_share);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
				//Nothing
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				//Nothing

			}

			@Override
			public void onPageSelected(int position) {
				// A selection that arrives while filterChanged is set is not stored in
				// galleryInfo; it only clears the flag. This way a page change during a filter
				// reset does not overwrite the position galleryInfo holds.
				if (!filterChanged)
					galleryInfo.setPositionSelected(position);
				else
					filterChanged = false;

				updateMainElement();
			}

		});


		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});



		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setTitle(R.string.media_filter);

				// selectedFilter is passed as the checked-state array, and each toggle is written
				// straight into it. Changes therefore persist into the next dialog even when this
				// one is dismissed without accepting, but galleryInfo only sees them on accept.
				dialogBuilder.setMultiChoiceItems(R.array.media_gallery_tabs, selectedFilter, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {							

						if(isChecked)
							selectedFilter[which] = true;
						else
							selectedFilter[which] = false;
					}
				});

				dialogBuilder.setPositiveButton(R.string.acceptButton, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unchecking every option is not kept: with none left, both are turned
						// back on, restoring the initial state.
						if (!selectedFilter[0] && !selectedFilter[1]) {
							selectedFilter[0] = true;
							selectedFilter[1] = true;
						}
						
						// Set before notifyDataSetChanged so that a page selection during the
						// reset is skipped by the page listener; the pager then moves to the
						// position galleryInfo holds after the new filter.
						filterChanged = true;
						
						galleryInfo.setFilter(selectedFilter);
						mAdapter.notifyDataSetChanged();
						mPager.setCurrentItem(galleryInfo.getPositionSelected());
					}});

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();

			}
		});

		gridButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the ids this screen was opened with, not the id of the item currently
				// shown, and closes this screen so the grid replaces it.
				Intent gridIntent = new Intent(MediaDetailActivity.this,MediaGalleryActivity.class);
				gridIntent.putExtra("textId", textId);
				gridIntent.putExtra("mediaId",mediaId);

				startActivity(gridIntent);
				finish();
			}
		});

		/**
		 * Sets the click listener for the Left and Right Buttons.
		 */
		previousImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves back only when a lower position exists, so at position 0 the button does
				// nothing.
				if (galleryInfo != null)
					if (galleryInfo.getPositionSelected() - 1 >= 0)
						mPager.setCurrentItem(galleryInfo.getPositionSelected() - 1);
			}
		});

		nextImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (galleryInfo.getPositionSelected() + 1  <= galleryInfo.size()) {
					mPager.setCurrentItem(galleryInfo.getPositionSelected() + 1);
				}
			}
		});
		/**
		 * Sets the click listener for the share functionality.
		 */
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(Intent.createChooser(getShareIntent(), "Share using"), 0);
			}
		});

		
	}
	
	/**
	 * Checked state for the filter dialog, one entry per item of R.array.media_gallery_tabs in the
	 * same order; both start checked.
	 */
	boolean[] selectedFilter = {true, true};
	/**
	 * Set by the filter dialog's accept button, and cleared by the page listener or by the
	 * adapter's notifyDataSetChanged, whichever runs first.
	 */
	boolean filterChanged = false;

	/**
	 * Recorre la logica si debe ocultar o modificar las flechas del slider
	 * para que no vaya al siguiente o anterior elemento
	 */			
	public void checkArrows() {
		// With a single item both arrows are disabled. Otherwise the first position disables only
		// the left arrow and the last only the right. For example, with 5 items, position 4 shows
		// the left arrow normal and the right arrow disabled.
		if (galleryInfo.size() == 1) {
			previousImageButton.setImageResource(R.drawable.mviewer_button_left_disabled);
			nextImageButton.setImageResource(R.drawable.mviewer_button_right_disabled);
		} else if (galleryInfo.getPositionSelected() == 0) {
			//Ocultar el boton de la izquierda.
			previousImageButton.setImageResource(R.drawable.mviewer_button_left_disabled);
			nextImageButton.setImageResource(R.drawable.mviewer_button_right_normal);
		} else if (galleryInfo.getPositionSelected() == galleryInfo.size() - 1){
			//Ocultar el boton derecho.
			previousImageButton.setImageResource(R.drawable.mviewer_button_left_normal);
			nextImageButton.setImageResource(R.drawable.mviewer_button_right_disabled);
		} else {
			previousImageButton.setImageResource(R.drawable.mviewer_button_left_normal);
			nextImageButton.setImageResource(R.drawable.mviewer_button_right_normal);
		}
	}

	@Override
	public Intent getShareIntent() {
		return super.getShareIntent();
	}

	@Override
	public String getShareUrl() {
		// Builds the share path from the item at the current real position in the language held by
		// whichlang.
		return Items.get(galleryInfo.getRealPosition()).getSharePath(whichlang);
	}

	public void playVideo(View v) {
		// Starts whatever intent the current item builds for itself.
		startActivity(Items.get(galleryInfo.getRealPosition()).generateIntent(this));
	}

	private class LoadListItems extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread. readGalleryFeed fills galleryInfo before Items is taken
			// from loadInfo, so both come from the same feed read.
			if (internet){
				loadInfo.readGalleryFeed(textId, mediaId, galleryInfo);
				Items = loadInfo.getGalleryList();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after loading ends. The counter starts as 1 of the total, and
			// updateMainElement rewrites it on page changes.
			imageNumberText.setText("1/" + galleryInfo.size());
			mAdapter = new MediaPagerAdapter(getSupportFragmentManager());
			mPager.setAdapter(mAdapter);
			// Keeps two pages on each side of the current one alive, so neighbouring images are
			// ready when swiping.
			mPager.setOffscreenPageLimit(2);
			mPager.setCurrentItem(galleryInfo.getRealPosition());
			checkArrows();
			//Title
			TextView imageTitle = (TextView) findViewById(R.id.imageTitle);
			imageTitle.setText(galleryInfo.getHeader());
			// Tapping the title closes the viewer, the same as the back button.
			imageTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					activity.finish();

				}
			});
			
			//Registra la apertura de la galeria en FireBase Analytics
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "TEXT");
			params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Gallery_Image_View_Open");
			// This open event uses the mediaId from the intent, while page-change events use the
			// id of the item shown.
			params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + mediaId);
			String itemName = galleryInfo.getHeader();
			String idName = " (TextID: " + textId + " - MediaID: " + mediaId + ")";
			itemName += idName;
			if(itemName.length() > 100)
				itemName = itemName.substring(0, 100 - idName.length()) + idName;
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
			mFirebaseAnalytics.setCurrentScreen(activity, activity.getClass().getSimpleName(), null);

			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
			
		}
	}
	
	/**
	 * Pages are the filtered positions, and getItem converts each one to an index into Items
	 * through galleryInfo, so the page count and content follow the filter.
	 */
	private class MediaPagerAdapter extends FragmentStatePagerAdapter{

		public MediaPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return galleryInfo.size();
		}

		@Override
		public Fragment getItem(int position) {
			int realPosition = galleryInfo.getRealPosition(position);
			GalleryItem item = Items.get(realPosition);
			return MediaDetailFragment.newInstance(item.imagePath, item.type);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and rebuild every page on
			// notifyDataSetChanged, which is how a new filter replaces pages already shown.
			return POSITION_NONE;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Cleared after the pager has handled the change, so a leftover flag cannot swallow a
			// later page selection.
			if (filterChanged)
				filterChanged = false;

			imageNumberText.setText("" + (galleryInfo.getPositionSelected() + 1) + "/" + galleryInfo.size());
		}

	}
}
