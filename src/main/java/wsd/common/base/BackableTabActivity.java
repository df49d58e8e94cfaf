/*
 * Tabbed screen on top of BackableActivity: a row of radio buttons linked to a JazzyViewPager,
 * placed above or below the pages. Subclasses supply the tab count, titles, title views and page
 * views through the protected methods, and call requestLayoutTab when any of these change. Each
 * tab button's id equals its index, so a checked id is used directly as a pager position and a
 * selected page is checked back by its number. The tab row is rebuilt later, from the pager's
 * message queue.
 */
package wsd.common.base;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import wsd.common.base.uti.MyDebug;

public class BackableTabActivity extends BackableActivity {

	JazzyViewPager view_pager;
	RadioGroup tab_container;
	TabPageAdapter mAdapterPager;
	/**
	 * With the default false, a single tab hides the row.
	 */
	protected boolean mShowTabIfOnlyOne = false;
	/**
	 * Read in onCreateContentView, so it must be set before the body is built, e.g. in
	 * onCreateStart.
	 */
	protected boolean mTabOnTop = true;

	private int mResetLayoutIndex = 0;

	public void requestLayoutTab(int defaultIndex) {
		MyDebug.invoked("BackableTabActivity::requestLayoutTab()");

		// getItemPosition returns POSITION_NONE, so this drops and recreates every page.
		mAdapterPager.notifyDataSetChanged();

		// Out-of-range indexes fall back to 0; e.g. with 3 tabs an index of 5 selects the first.
		mResetLayoutIndex = (defaultIndex < 0 || defaultIndex >= mAdapterPager
				.getCount()) ? 0 : defaultIndex;
		// Removing first keeps at most one rebuild pending when this is called repeatedly.
		view_pager.removeCallbacks(mUpdateTab);
		view_pager.post(mUpdateTab);
	}

	@Override
	protected void onCreateFinish(Bundle savedInstanceState) {
		super.onCreateFinish(savedInstanceState);
	}

	@Override
	protected View onCreateContentView(Bundle savedInstanceState) {
		int layoutID = R.layout.base_common_tab_top_activity;
		if (!mTabOnTop) {
			layoutID = R.layout.base_common_tab_bottom_activity;
		}
		final View vRes = getLayoutInflater().inflate(layoutID, null);

		tab_container = (RadioGroup) vRes
				.findViewById(R.id.tab_container);
		tab_container
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Checking a tab moves the pager, whose onPageSelected checks the same id
						// again. RadioGroup ignores a check of the id already checked, which ends
						// the loop.
						view_pager.setCurrentItem(checkedId, true);
					}
				});

		view_pager = (JazzyViewPager) vRes.findViewById(R.id.view_pager);
		mAdapterPager = new TabPageAdapter();
		view_pager.setAdapter(mAdapterPager);
		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				tab_container.check(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Posted so the row is built after onCreate returns, once subclass state read by
		// getTabCount is ready.
		view_pager.post(mUpdateTab);

		return vRes;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected int getTabCount() {
		return 0;
	}

	protected String getTabTitle(int index) {
		return "Title" + index;
	}

	protected RadioButton getTabTitleView(int index, String title) {
		final RadioButton vRes = (RadioButton) getLayoutInflater().inflate(
				R.layout.base_common_tab_title, null);
		vRes.setText(title);
		return vRes;
	}

	protected View getTabContentView(int index) {
		final TextView vRes = new TextView(this);
		vRes.setText("Content:" + index);
		return vRes;
	}

	protected void destroyContentView(int index, View view) {
		MyDebug.invoked("BackableTabActivity::destroyContentView()");
	}

	public class TabPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			final int tRes = getTabCount();
			MyDebug.invoked("BackableTabActivity::TabPageAdapter::getCount():"
					+ tRes);
			return tRes;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			MyDebug.invoked("BackableTabActivity::destroyItem():" + position);
			final View vRes = (View) object;
			container.removeView(vRes);

			destroyContentView(position, vRes);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			MyDebug.invoked("BackableTabActivity::instantiateItem():"
					+ position);
			final View vRes = getTabContentView(position);
			// A view that already has a parent is returned without being added again.
			if (vRes != null && vRes.getParent() == null) {
				container.addView(vRes);
			}

			// The view itself is the page key, matched by identity in isViewFromObject.
			return vRes;
		}

		@Override
		public int getItemPosition(Object object) {
			MyDebug.invoked("getItemPosition");
			return POSITION_NONE;
		}
	}

	Runnable mUpdateTab = new Runnable() {

		@Override
		public void run() {
			tab_container.removeAllViews();

			int tabCount = getTabCount();
			// No tabs, or one tab without mShowTabIfOnlyOne, hides the row and returns before the
			// pager position is changed.
			if (tabCount < 1 || (tabCount == 1 && !mShowTabIfOnlyOne)) {
				tab_container.setVisibility(View.GONE);
				return;
			}

			tab_container.setVisibility(View.VISIBLE);

			for (int i = 0; i < tabCount; i++) {
				final String strTitle = getTabTitle(i);
				final RadioButton vTitle = getTabTitleView(i, strTitle);
				// Setting the id to the index is what lets the two listeners translate between tab
				// and page.
				vTitle.setId(i);

				if (i == 0) {
					vTitle.setChecked(true);
				} else {
					vTitle.setChecked(false);
				}

				final RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.MATCH_PARENT,
						RadioGroup.LayoutParams.MATCH_PARENT);
				// Equal weights split the row evenly among the tabs.
				lp.weight = 1;
				tab_container.addView(vTitle, lp);
			}

			MyDebug.invoked("BackableTabActivity::mResetLayoutIndex:"
					+ mResetLayoutIndex);
			// Jumps without animation, then checks the matching tab.
			view_pager.setCurrentItem(mResetLayoutIndex, false);
			tab_container.check(mResetLayoutIndex);
		}
	};

}
