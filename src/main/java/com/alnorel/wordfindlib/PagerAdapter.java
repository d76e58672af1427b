/*
 * Supplies a ViewPager with fragment pages built from registered tab descriptions, and supplies
 * titles to the page indicator. addTab appends a class name and its arguments; getItem creates a
 * fresh fragment from them whenever the adapter asks, and keeps only a weak reference to it for
 * each position. Titles come from a separate array, and setTitles must be called before getTitle.
 */
package com.alnorel.wordfindlib;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import com.viewpagerindicator.TitleProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagerAdapter extends FragmentPagerAdapter implements TitleProvider  {
	
	protected String[] titles = null;

	private class TabInfo {
		String className;
		Bundle arguments;
	}

	private FragmentActivity activity;
	private Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();
	private List<TabInfo> tabs = new ArrayList<TabInfo>();

	public PagerAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
	}

	public void addTab(Class<? extends Fragment> clss, Bundle arguments) {
		TabInfo info = new TabInfo();
		info.className = clss.getName();
		info.arguments = arguments;
		int index = tabs.size();
		// Index equals the current size, so the tab is always appended; notifyDataSetChanged makes
		// the pager pick up the new count.
		tabs.add(index, info);
		notifyDataSetChanged();
	}
	
	@Override
	public Fragment getItem(int pos) {
		TabInfo tab = tabs.get(pos);
		
		Fragment instance = Fragment.instantiate(activity, tab.className, tab.arguments);
		
		WeakReference<Fragment> ref = fragments.get(pos);
		if (ref!=null) {
			ref.clear();
		}
		fragments.put(pos, new WeakReference<Fragment>(instance));
		return instance;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		WeakReference<Fragment> ref = fragments.get(position);
		if (ref!=null) {
			ref.clear();
		}
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public String getTitle(int position) {
		// Positions wrap around the titles: with three titles, position 4 shows titles[1]
		// upper-cased. A null array or an empty array throws.
		return titles[position%titles.length].toUpperCase();
	}
	
	public void setTitles(String[] titles) {
		this.titles = titles;
	}

}
