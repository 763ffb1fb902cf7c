/*
 * Shows a list of image URLs as pages and, once startRoll is called, moves forward one page every
 * ROLL_DELAY ms on the main thread, wrapping from the last page back to the first.
 * setIntentImageList swaps the list and a fresh RollAdapter together, because the adapter's count
 * and pages read imageUrlList directly. A page-change listener set up in init keeps the optional
 * dot row in step with the current page. Rolling is a posted Runnable: startRoll arms it,
 * detaching cancels it, and reattaching arms it again if startRoll was called before.
 */
package com.jalrarex.master.shop.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrarex.master.R;
import com.jalrarex.master.shop.utils.ShopUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的图片ViewPager, 图片来自网络地址, 可带指示点
 */
public class RollViewPager extends ViewPager {

	/** 轮播间隔 */
	private static final long ROLL_DELAY = 3000;

	/**
	 * Replaced, never mutated, by setIntentImageList, and it holds a copy, so later changes to the
	 * caller's list do not reach the pages.
	 */
	private List<String> imageUrlList = new ArrayList<String>();
	private List<ImageView> dotList = new ArrayList<ImageView>();
	private OnClickItemListener onClickItemListener;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by startRoll and never cleared, so every reattach to a window resumes rolling.
	 */
	private boolean rolling = false;

	private Runnable rollTask = new Runnable() {
		@Override
		public void run() {
			int count = imageUrlList.size();
			if (count > 1) {
				// With 3 pages and page 2 showing, (2 + 1) % 3 gives 0, so the roll wraps to the
				// first page; with 0 or 1 image the page stays put but the task keeps rescheduling
				// itself.
				setCurrentItem((getCurrentItem() + 1) % count);
			}
			handler.postDelayed(this, ROLL_DELAY);
		}
	};

	public RollViewPager(Context context) {
		super(context);
		init();
	}

	public RollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateDots(position);
			}
		});
	}

	/**
	 * Shows the given image URLs, one page each, starting again at the first page.
	 */
	public void setIntentImageList(ArrayList<String> urls) {
		imageUrlList = new ArrayList<String>(urls);
		setAdapter(new RollAdapter());
		// Jumps without animation, so a new list never scrolls in from the old position.
		setCurrentItem(0, false);
	}

	/**
	 * Fills dotsLayout with count dots, the current page's dot marked.
	 */
	public void setDots(int count, LinearLayout dotsLayout) {
		dotsLayout.removeAllViews();
		dotList.clear();
		// The dot side is 6 dp in whole pixels: at density 1.5 that is 9 px, and the integer
		// halving gives 4 px margins on each side.
		int size = (int) (6 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			dotsLayout.addView(dot, params);
			dotList.add(dot);
		}
		// Marks the current page at once, because onPageSelected fires only on later page changes;
		// a page number at or past the dot count leaves no dot marked.
		updateDots(getCurrentItem());
	}

	private void updateDots(int position) {
		for (int i = 0; i < dotList.size(); i++) {
			dotList.get(i).setImageResource(i == position ? R.drawable.dot_focus : R.drawable.dot_normal);
		}
	}

	/** 开始自动轮播 */
	public void startRoll() {
		// Removing first keeps only one pending task; two chained tasks would each move the pager
		// a page every interval.
		handler.removeCallbacks(rollTask);
		rolling = true;
		handler.postDelayed(rollTask, ROLL_DELAY);
	}

	public void setOnClickItemListener(OnClickItemListener listener) {
		onClickItemListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (rolling) {
			handler.removeCallbacks(rollTask);
			handler.postDelayed(rollTask, ROLL_DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels the pending roll so no page change is posted while the view is off screen;
		// rolling stays set for onAttachedToWindow.
		handler.removeCallbacks(rollTask);
		super.onDetachedFromWindow();
	}

	private class RollAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrlList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = View.inflate(getContext(), R.layout.rollviewpager_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.im_image);
			ShopUtils.loadImage(image, imageUrlList.get(position));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after the pages exist still
					// receives clicks.
					if (onClickItemListener != null) {
						onClickItemListener.onItemClick(position);
					}
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	public interface OnClickItemListener {
		void onItemClick(int position);
	}
}
