// Stand-in for com.viewpagerindicator.PageIndicator of the ViewPagerIndicator library, whose
// releases are built on the support ViewPager. Only what this app uses.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Unlike the library's, does not extend OnPageChangeListener.
 */
public interface PageIndicator {
	/** Binds the indicator to the pager and builds it from the pager's adapter. */
	void setViewPager(ViewPager view);

	/** Rebuilds the indicator after the adapter's pages changed. */
	void notifyDataSetChanged();
}
