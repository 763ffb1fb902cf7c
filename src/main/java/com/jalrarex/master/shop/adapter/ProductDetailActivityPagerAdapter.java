/*
 * Serves prebuilt BasePage views to a ViewPager and titles them from a parallel array. No page
 * views are created here: instantiateItem attaches the page's existing view and destroyItem
 * detaches it, using the view itself as the page key.
 */
package com.jalrarex.master.shop.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.master.shop.page.BasePage;

import java.util.List;

/**
 * One page per BasePage, titled by the entry of titles at the same index.
 */
public class ProductDetailActivityPagerAdapter extends PagerAdapter {

	private Context context;
	private String[] titles;
	private List<BasePage> pageList;

	public ProductDetailActivityPagerAdapter(Context context, String[] titles, List<BasePage> pageList) {
		this.context = context;
		this.titles = titles;
		this.pageList = pageList;
	}

	@Override
	public int getCount() {
		return pageList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pageList.get(position).getView();
		// A page's view is made once in its constructor, so it is detached before reuse.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing only detaches the view; the BasePage keeps it, so the next instantiateItem adds
		// the same view again.
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles pair with pages by index, so titles must have at least as many entries as
		// pageList.
		return titles[position];
	}
}
