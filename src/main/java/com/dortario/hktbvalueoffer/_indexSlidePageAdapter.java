/*
 * Backs a ViewPager with a fixed list of views, using each view as its own page key.
 * instantiateItem adds the view to the container, and destroyItem removes it. The list is held by
 * reference, so a caller that changes it must call notifyDataSetChanged.
 */
package com.dortario.hktbvalueoffer;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages over the given views, one view a page. _MainActivity fills the list from its banner and
 * icon rows, where an entry may be null: such a page shows nothing.
 */
public class _indexSlidePageAdapter extends PagerAdapter {
	private ArrayList<View> viewList;

	public _indexSlidePageAdapter(ArrayList<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewList.get(position);
		// A null page adds nothing and returns null as its key; destroyItem then skips that page.
		if (view != null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object != null) {
			container.removeView((View) object);
		}
	}
}
