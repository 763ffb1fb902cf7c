/*
 * Makes a GridView measure itself to its full content height, so it can sit inside a ScrollView
 * without scrolling on its own.
 */
package com.jalrarex.master.shop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的GridView: 在ScrollView中展开全部行
 */
public class MyGridView extends GridView {

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures every row, so the grid is as tall as its content and the outer scroll view
		// does the scrolling.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because its top two
		// bits hold the mode, and AT_MOST with it lets the grid take all the height its rows need.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
