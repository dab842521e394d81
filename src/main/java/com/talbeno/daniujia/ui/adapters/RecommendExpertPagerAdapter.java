/*
 * Serves page views that the caller built beforehand. Each position maps to one View, which
 * instantiateItem adds to the pager and returns as its key, so isViewFromObject matches by
 * identity and destroyItem removes that same View.
 */
package com.talbeno.daniujia.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 推荐专家轮播，页面由调用方事先建好
 */
public class RecommendExpertPagerAdapter extends PagerAdapter {
	/**
	 * Holds the caller's list itself, not a copy; getCount follows its size.
	 */
	private List<View> mViews;

	public RecommendExpertPagerAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		((ViewPager) container).addView(mViews.get(position));
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(mViews.get(position));
	}
}
