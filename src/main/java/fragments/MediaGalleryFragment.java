/*
 * Shows a grid of gallery thumbnails filtered by media type and opens the tapped item in its own
 * activity. onCreate sets up an ImageFetcher with a thumbs disk cache. onActivityCreated either
 * uses data already passed in through setDataToFragment or runs LoadListItems, which reads the
 * feed in the background and then calls setAdapter. The adapter places one row of empty,
 * action-bar-high cells above the thumbnails, so grid positions are offset by the column count and
 * then mapped through galleryInfo.getRealPosition to indexes in Images. The column count and
 * square thumbnail size are worked out from the grid's width on a layout pass.
 */
package fragments;

import adapters.ViewWrapper;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peldatra.MediaGalleryActivity;
import com.peldatra.R;

import images_library.ImageCache;
import images_library.ImageFetcher;

import items.GalleryItem;

import java.util.ArrayList;

import library.GalleryInfo;
import library.LoadInfo;
import library.Utils;

@SuppressLint("NewApi")
public class MediaGalleryFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Target thumbnail size and gap in pixels, read from dimension resources; setAdapter divides
	 * the grid width by their sum to get the column count.
	 */
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageAdapter mAdapter;
	private ImageFetcher mImageFetcher;

	private MediaGalleryActivity activity;

	private GalleryInfo galleryInfo;

	public static final String MEDIA_TYPE = null;

	private int textId = 0;
	private GridView mGridView;

	/**
	 * Full item list; galleryInfo holds the filter and maps filtered positions to indexes in this
	 * list.
	 */
	private ArrayList<GalleryItem> Images = new ArrayList<GalleryItem>();
	private LoadInfo loadInfo;

	private int mediaType;

	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public MediaGalleryFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		activity = (MediaGalleryActivity) getActivity();

		textId = activity.getTextId();

		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, IMAGE_CACHE_DIR);
		// The memory cache is sized at 0.15 of available memory, and disk entries are compressed
		// at quality 100.
		cacheParams.setMemCacheSizePercent(0.15f);
        cacheParams.compressQuality = 100;

		// The fetcher starts with the thumbnail size as its image size; setItemHeight later
		// replaces it with the measured column width.
		mImageFetcher = new ImageFetcher(activity, mImageThumbSize);
		mImageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_media_gallery, container, false);
		mGridView = (GridView) v.findViewById(R.id.gridView);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Images is created non-null, so the background load runs unless setDataToFragment has
		// already supplied galleryInfo.
		if (Images == null || galleryInfo == null) {
			String lang = activity.getLanguage();
			loadInfo = new LoadInfo(lang, activity, "", "");
			new LoadListItems().execute();
		}else{
			setAdapter();
		}
	}

	protected class LoadListItems extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
			// A fresh GalleryInfo is created on the UI thread before readGalleryFeed fills it on
			// the background thread.
			galleryInfo = new GalleryInfo();
		}

		protected Void doInBackground(Void... unused) {

			loadInfo.readGalleryFeed(activity.getTextId(), activity.mediaId,
					galleryInfo);

			Images = loadInfo.getGalleryList();
			// The media type from the arguments becomes the filter, and getView also checks it to
			// decide whether to show the play button.
			mediaType = getArguments().getInt(MEDIA_TYPE);
			galleryInfo.setFilter(mediaType);

			return null;
		}

		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			setAdapter();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the thumbnail cache opened in onCreate.
		mImageFetcher.closeCache();
	}	

	/**
	 * The main adapter that backs the GridView. The number of columns in the
	 * GridView is used to create a top row of empty views with the height of
	 * the ActionBar.
	 */
	private class ImageAdapter extends BaseAdapter {

		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private int mActionBarHeight = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {
			super();
			mContext = context;
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
			// Calculate ActionBar height
			TypedValue tv = new TypedValue();
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				mActionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, context.getResources().getDisplayMetrics());
			}
		}

		@Override
		public int getCount() {
			if (galleryInfo != null) {
				// Before the column count is known mNumColumns is 0, so there is no header row;
				// afterwards, for example, 8 filtered items with 4 columns give 12 positions.
				return galleryInfo.size() + mNumColumns;
			}
			return mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			// Header positions have no item; others subtract the column count and map through
			// getRealPosition. Example: with 4 columns, position 6 is filtered item 2.
			return position < mNumColumns ? null : galleryInfo != null ? Images.get(galleryInfo.getRealPosition(position - mNumColumns)).thumbPath : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are the filtered index, which onItemClick maps back through getRealPosition;
			// header cells all get id 0.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			// Two types of views, the normal ImageView and the top row of empty views
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Header cells use view type 1, so they are recycled only into other header cells.
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// First check if this is the top row
			if (position < mNumColumns) {
				// Header cells are blank views one action bar high, so the first thumbnail row
				// starts that far down.
				if (convertView == null) {
					convertView = new View(mContext);
				}
				// Set empty view with height of ActionBar
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mActionBarHeight));
				return convertView;
			}

			ViewWrapper wrapper;			

			// Now handle the main ImageView thumbnails
			if (convertView == null) { // if it's not recycled, instantiate and initialize
				convertView = activity.getLayoutInflater().inflate(R.layout.grid_item, null);
				wrapper = new ViewWrapper(convertView);
				convertView.setTag(wrapper);
			}else{
				wrapper = (ViewWrapper)convertView.getTag();
			}	

			RelativeLayout wrapperLayout = wrapper.getWrapperLayout();
			// A recycled cell may still hold the image view of the item it showed before, so the
			// wrapper layout is emptied before the image view is added again below.
			wrapperLayout.removeAllViews();

			// getIcon is asked for a square of the current item height.
			ImageView imageView = wrapper.getIcon(activity,mItemHeight,mItemHeight);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(mImageViewLayoutParams);

			// Check the height matches our calculated column width
			if (imageView.getLayoutParams().height != mItemHeight) {
				imageView.setLayoutParams(mImageViewLayoutParams);
			}

			if (galleryInfo!=null && Images!=null) {
				GalleryItem item = Images.get(galleryInfo.getRealPosition(position - mNumColumns));
				mImageFetcher.loadImage(item.thumbPath, imageView);
				// Visibility is set in both branches because a recycled cell keeps whatever state
				// the previous item left.
				if(mediaType == GalleryInfo.VIDEOS){
					wrapper.getPlayButton().setVisibility(View.VISIBLE);
				}else{
					wrapper.getPlayButton().setVisibility(View.GONE);
				}
				wrapperLayout.addView(imageView);
			}

			return convertView;
		}

		/**
		 * Sets the item height. Useful for when we know the column width so the height can be set to match.
		 *
		 * @param height
		 */
		public void setItemHeight(int height) {
			// Equal heights return early, so repeated layout passes do not rebuild the params and
			// redraw the grid.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
			// The fetcher now decodes at the column width, and notifyDataSetChanged redraws the
			// cells at the new height.
			mImageFetcher.setImageSize(height);
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> gridView, View view, int position,
			long id) {

		// The id is the filtered index from getItemId, mapped to the Images index; the intent
		// comes from the item and carries the text and media ids.
		GalleryItem item = Images.get(galleryInfo.getRealPosition((int)id));
		final Intent i = item.generateIntent(activity);
		
		i.putExtra("textId", textId);
		i.putExtra("mediaId", item.id);

		// On Jelly Bean and later the activity starts with a scale-up animation from the tapped
		// cell's bounds; older versions start it without one.
		if (Utils.hasJellyBean()) {
			Bundle opts = ActivityOptions
					.makeScaleUpAnimation(view, 0, 0,
							view.getWidth(), view.getHeight()).toBundle();
			activity.startActivity(i, opts);
		} 
		else {
			startActivity(i);
		}

	}

	/**
	 * Lets the host hand over an already loaded list. galleryInfo is cloned only when this
	 * fragment has none, so the filter set here changes a copy and not the caller's object.
	 */
	public void setDataToFragment(ArrayList<GalleryItem> galleryList, GalleryInfo gallery){

		Images = galleryList;

		try {
			if(galleryInfo == null){
				galleryInfo = (GalleryInfo) gallery.clone();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		mediaType = getArguments().getInt(MEDIA_TYPE);
		galleryInfo.setFilter(mediaType);

		// Before setAdapter runs there is no adapter yet, and the data is picked up when the
		// adapter is created.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}

	}
	
	public void setAdapter(){
		
		// A new adapter starts with zero columns, so the layout listener below computes them
		// again.
		mAdapter = new ImageAdapter(activity);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(MediaGalleryFragment.this);

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Before Honeycomb pause image loading on scroll to help with performance
					if (!Utils.hasHoneycomb()) {
						mImageFetcher.setPauseWork(true);
					}
				} else {
					// Any scroll state other than a fling resumes loading, including on devices
					// where loading was never paused.
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// This listener is used to get the final width of the GridView and then calculate the
		// number of columns and the width of each column. The width of each column is variable
		// as the GridView has stretchMode=columnWidth. The column width is used to set the height
		// of each view so we get nice square thumbnails.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (mAdapter.getNumColumns() == 0) {
							// Example: a 1080-pixel grid with 200-pixel thumbnails and 10-pixel
							// spacing gives 1080 / 210 = 5 columns by integer division, and a
							// column width of 1080 / 5 - 10 = 206 pixels.
							final int numColumns = (int) Math.floor(mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
							// A zero width before the grid is measured gives 0 columns, which
							// leaves the count at 0 so a later layout pass tries again.
							if (numColumns > 0) {
								final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
								mAdapter.setNumColumns(numColumns);
								mAdapter.setItemHeight(columnWidth);
							}
						}
					}
				});
		// Lets fetch tasks run to completion rather than exiting early.
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}
}
