// Stand-in for com.viewpagerindicator.TitleProvider of the ViewPagerIndicator library, whose
// releases are built on the support ViewPager. Only what this app uses.
package com.viewpagerindicator;

/** A pager adapter that gives the title of each tab. */
public interface TitleProvider {
	String getTitle(int position);
}
