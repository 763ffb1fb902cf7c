package com.jalrarex.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page, titled with the adapter's page title. Tapping a
 * tab shows its page; the selected tab's text takes textColorSelected, and an indicator bar under
 * the selected text follows the swipe. Thin dividers separate the tabs and an underline runs along
 * the bottom. Attributes: styleable PagerSlidingTab.
 */
public class TabPageIndicator extends LinearLayout {

	/** WEIGHT: tabs share the width equally; NOEXPAND: no scrolling strip; NOSAME: the indicator is as wide as the tab's text. */
	public enum IndicatorMode {
		MODE_WEIGHT_NOEXPAND_NOSAME
	}

	private IndicatorMode indicatorMode = IndicatorMode.MODE_WEIGHT_NOEXPAND_NOSAME;
	private ViewPager viewPager;
	private int selectedPosition;
	private int scrollPosition;
	private float scrollOffset;

	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerWidth;
	private int tabPadding;
	private int tabBackground;
	private boolean textAllCaps;
	private int textColor = 0xFF666666;
	private int textColorSelected = 0xFF666666;
	private int textSize;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		indicatorHeight = AppUtil.dp2px(context, 3);
		underlineHeight = AppUtil.dp2px(context, 1);
		dividerWidth = AppUtil.dp2px(context, 1);
		tabPadding = AppUtil.dp2px(context, 12);
		textSize = AppUtil.sp2px(context, 14);
		int dividerPadding = AppUtil.dp2px(context, 12);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTab);
		indicatorColor = a.getColor(R.styleable.PagerSlidingTab_indicatorColor, indicatorColor);
		underlineColor = a.getColor(R.styleable.PagerSlidingTab_underlineColor, underlineColor);
		dividerColor = a.getColor(R.styleable.PagerSlidingTab_dividerColor, dividerColor);
		indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTab_indicatorHeight, indicatorHeight);
		underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTab_underlineHeight, underlineHeight);
		dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTab_pst_dividerPadding, dividerPadding);
		tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTab_tabPaddingLeftRight, tabPadding);
		tabBackground = a.getResourceId(R.styleable.PagerSlidingTab_tabBackgrounds, 0);
		textAllCaps = a.getBoolean(R.styleable.PagerSlidingTab_pst_textAllCaps, false);
		a.recycle();
		setDividerPadding(dividerPadding);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				scrollPosition = position;
				scrollOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				selectedPosition = position;
				updateTabStyles();
			}
		});
		selectedPosition = pager.getCurrentItem();
		scrollPosition = selectedPosition;
		scrollOffset = 0;
		addTabs();
	}

	private void addTabs() {
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			if (tabBackground != 0) {
				tab.setBackgroundResource(tabBackground);
			}
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			addView(tab);
		}
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			if (indicatorMode == IndicatorMode.MODE_WEIGHT_NOEXPAND_NOSAME) {
				tab.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
			}
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setAllCaps(textAllCaps);
			tab.setTextColor(i == selectedPosition ? textColorSelected : textColor);
		}
		invalidate();
	}

	public void setIndicatorMode(IndicatorMode indicatorMode) {
		this.indicatorMode = indicatorMode;
		updateTabStyles();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setTextColorSelected(int textColorSelected) {
		this.textColorSelected = textColorSelected;
		updateTabStyles();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		updateTabStyles();
	}

	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		updateTabStyles();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int count = getChildCount();
		int height = getHeight();

		paint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, getWidth(), height, paint);

		paint.setColor(dividerColor);
		for (int i = 0; i < count - 1; i++) {
			int right = getChildAt(i).getRight();
			canvas.drawRect(right, getDividerPadding(), right + dividerWidth, height - getDividerPadding(), paint);
		}

		if (count == 0) {
			return;
		}
		float[] line = textBounds(Math.min(scrollPosition, count - 1));
		if (scrollOffset > 0f && scrollPosition < count - 1) {
			float[] next = textBounds(scrollPosition + 1);
			line[0] += (next[0] - line[0]) * scrollOffset;
			line[1] += (next[1] - line[1]) * scrollOffset;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(line[0], height - indicatorHeight, line[1], height, paint);
	}

	/** Left and right of the text drawn in tab i. */
	private float[] textBounds(int i) {
		TextView tab = (TextView) getChildAt(i);
		float textWidth = Math.min(tab.getPaint().measureText(tab.getText().toString()),
				tab.getWidth() - tab.getPaddingLeft() - tab.getPaddingRight());
		float left = tab.getLeft() + (tab.getWidth() - textWidth) / 2f;
		return new float[] { left, left + textWidth };
	}
}
