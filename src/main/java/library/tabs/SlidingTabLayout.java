package library.tabs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle.
 * It follows the pager's swipes with an indicator under the selected tab, keeps that tab in
 * view, selects a page on a tap and rebuilds its tabs when the adapter changes.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private final TabStrip mTabStrip;
	private ViewPager mViewPager;
	private PagerAdapter mAdapter;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mTabStrip.moveTo(position, positionOffset);
			scrollToTab(position, positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
		}
	};

	private final DataSetObserver mAdapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populateTabStrip();
		}
	};

	private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(mTabStrip.indexOfChild(v));
		}
	};

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/** Shows the tabs of viewPager's current adapter and follows it from now on. */
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(mPageListener);
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mAdapterObserver);
		mViewPager = viewPager;
		mAdapter = viewPager != null ? viewPager.getAdapter() : null;
		if (mViewPager != null)
			mViewPager.addOnPageChangeListener(mPageListener);
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mAdapterObserver);
		populateTabStrip();
	}

	private void populateTabStrip() {
		mTabStrip.removeAllViews();
		if (mAdapter == null)
			return;
		int padding = dp(16);
		for (int i = 0; i < mAdapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = mAdapter.getPageTitle(i);
			tab.setText(title != null ? title.toString().toUpperCase() : "");
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
			tab.setOnClickListener(mTabClickListener);
			mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
		}
		final int current = mViewPager.getCurrentItem();
		selectTab(current);
		mTabStrip.moveTo(current, 0f);
		post(new Runnable() {
			@Override
			public void run() {
				scrollToTab(current, 0f);
			}
		});
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++)
			mTabStrip.getChildAt(i).setSelected(i == position);
	}

	/** Scrolls so that the tab at position (plus offset towards the next) is centred. */
	private void scrollToTab(int position, float offset) {
		View tab = mTabStrip.getChildAt(position);
		if (tab == null)
			return;
		int x = tab.getLeft() + (int) (offset * tab.getWidth());
		scrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The row of tabs; draws the indicator under the selected one, sliding with the pager. */
	private class TabStrip extends LinearLayout {
		private final Paint mPaint = new Paint();
		private int mPosition;
		private float mOffset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			mPaint.setColor(accentColor(context));
		}

		void moveTo(int position, float offset) {
			mPosition = position;
			mOffset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View tab = getChildAt(mPosition);
			if (tab == null)
				return;
			float left = tab.getLeft();
			float right = tab.getRight();
			View next = getChildAt(mPosition + 1);
			if (next != null && mOffset > 0f) {
				left += mOffset * (next.getLeft() - left);
				right += mOffset * (next.getRight() - right);
			}
			canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), mPaint);
		}
	}

	/** The theme's colorAccent, or a plain blue when the theme has none. */
	private static int accentColor(Context context) {
		TypedValue value = new TypedValue();
		int attr = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
		if (attr != 0 && context.getTheme().resolveAttribute(attr, value, true))
			return value.data;
		return 0xFF33B5E5;
	}
}
