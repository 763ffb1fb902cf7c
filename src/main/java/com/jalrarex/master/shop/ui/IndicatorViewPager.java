/*
 * Builds a vertical layout with a row of equal-width titles above a ViewPager that fills the
 * remaining height. setAdapter makes one cell per title, text above an indicator strip, and then
 * sets the pager's adapter. Tapping a cell switches page, and every page change recolors the cells
 * through updateTitles and tells the optional listener. Sizes and the row background are read only
 * in setAdapter, so their setters must be called before it; the text and indicator colors are read
 * again on every page change.
 */
package com.jalrarex.master.shop.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 带标题栏和指示线的ViewPager: 标题一行平分宽度, 选中标题下显示指示线, 点击标题切换页面
 */
public class IndicatorViewPager extends LinearLayout {

	private LinearLayout titleLayout;
	private ViewPager viewPager;
	/**
	 * Parallel lists indexed by page position, rebuilt together by setAdapter.
	 */
	private List<TextView> titleViews = new ArrayList<TextView>();
	private List<View> indicatorViews = new ArrayList<View>();

	/**
	 * Stored in dp and sp and converted to pixels only in setAdapter.
	 */
	private int indicatorHeight = 3; // dp
	private int titleTextSize = 16; // sp
	private int titleBackgroundColor = Color.WHITE;
	private int indicatorColor = Color.parseColor("#fa6700");
	private int titleTextSelectedColor = Color.parseColor("#fa6700");
	private int titleTextNormalColor = Color.parseColor("#666666");
	private int titleTextBgSelectedColor = Color.TRANSPARENT;
	private int titleTextBgNormalColor = Color.TRANSPARENT;

	private OnMyPagerChangeListener onMyPagerChangeListener;

	public IndicatorViewPager(Context context) {
		super(context);
		init(context);
	}

	public IndicatorViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(HORIZONTAL);
		addView(titleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		viewPager = new ViewPager(context);
		// The pager is created in code, so it is given a generated id, which a view needs for its
		// state to be saved and restored.
		viewPager.setId(View.generateViewId());
		// A height of 0 with weight 1 gives the pager all the height left below the title row.
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		// Fires for swipes and title taps alike, so both paths recolor the titles.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitles(position);
				if (onMyPagerChangeListener != null) {
					onMyPagerChangeListener.onMyPageSelected(position);
				}
			}
		});
	}

	/** 指示线高度(dp) */
	public void setIndicatorHeight(int height) {
		indicatorHeight = height;
	}

	/** 标题文字大小(sp) */
	public void setTitleTextSize(int size) {
		titleTextSize = size;
	}

	public void setTitleBackgroundColor(int color) {
		titleBackgroundColor = color;
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
	}

	/** 选中和未选中的标题文字颜色 */
	public void setTitleTextColor(int selectedColor, int normalColor) {
		titleTextSelectedColor = selectedColor;
		titleTextNormalColor = normalColor;
	}

	/** 选中和未选中的标题背景颜色 */
	public void setTitleTextBgColor(int selectedColor, int normalColor) {
		titleTextBgSelectedColor = selectedColor;
		titleTextBgNormalColor = normalColor;
	}

	/**
	 * Builds one title per entry of titles with the current settings and shows the adapter's
	 * pages, the first one selected. The page listener is not told about this first page.
	 */
	public void setAdapter(String[] titles, PagerAdapter adapter) {
		Context context = getContext();
		float density = getResources().getDisplayMetrics().density;
		// A title row is 45dp high, indicator line included.
		int titleHeight = (int) (45 * density + 0.5f);
		// Old cells are removed first, so a second setAdapter call replaces the row instead of
		// appending to it.
		titleLayout.removeAllViews();
		titleLayout.setBackgroundColor(titleBackgroundColor);
		titleViews.clear();
		indicatorViews.clear();
		for (int i = 0; i < titles.length; i++) {
			// The index is copied into a final local so each cell's click listener switches to its
			// own page.
			final int index = i;
			LinearLayout item = new LinearLayout(context);
			item.setOrientation(VERTICAL);
			TextView title = new TextView(context);
			title.setText(titles[i]);
			title.setGravity(Gravity.CENTER);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
			// A height of 0 with weight 1 gives the text all the cell height not taken by the
			// indicator.
			item.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			View indicator = new View(context);
			// Rounded to the nearest pixel; for example, 3 dp at density 2.75 gives 8.25 + 0.5,
			// which truncates to 8 px.
			item.addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (indicatorHeight * density + 0.5f)));
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(index);
				}
			});
			// A width of 0 with weight 1 shares the row equally; for example, three titles on a
			// 1080 px row get 360 px each.
			titleLayout.addView(item, new LayoutParams(0, titleHeight, 1));
			titleViews.add(title);
			indicatorViews.add(indicator);
		}
		viewPager.setAdapter(adapter);
		// The initially current title is colored here directly, without going through the page
		// listener.
		updateTitles(viewPager.getCurrentItem());
	}

	private void updateTitles(int position) {
		for (int i = 0; i < titleViews.size(); i++) {
			boolean selected = i == position;
			titleViews.get(i).setTextColor(selected ? titleTextSelectedColor : titleTextNormalColor);
			titleViews.get(i).setBackgroundColor(selected ? titleTextBgSelectedColor : titleTextBgNormalColor);
			// An unselected indicator is transparent rather than removed, so it keeps its height
			// and the titles do not shift.
			indicatorViews.get(i).setBackgroundColor(selected ? indicatorColor : Color.TRANSPARENT);
		}
	}

	public void setOnMyPagerChangeListener(OnMyPagerChangeListener listener) {
		onMyPagerChangeListener = listener;
	}

	public interface OnMyPagerChangeListener {
		void onMyPageSelected(int position);
	}
}
