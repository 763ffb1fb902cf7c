package com.jalrarex.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * ExpandableListView placed inside a ScrollView: it measures all its rows and does not scroll by
 * itself.
 */
public class GybsExpandableListView extends ExpandableListView {

	public GybsExpandableListView(Context context) {
		super(context);
	}

	public GybsExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GybsExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
