/*
 * Extends ScrollView to pass every change of its scroll offsets to at most one listener, after the
 * base class has handled the change.
 */
package com.jalrarex.master.shop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position to a listener
 */
public class GybsScrollView extends ScrollView {

	/**
	 * Null means no listener; setting a new one replaces the old one.
	 */
	private ScrollViewListener scrollViewListener = null;

	public GybsScrollView(Context context) {
		super(context);
	}

	public GybsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GybsScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class runs first, and the listener then gets the new offsets (l, t) and the old
		// ones (oldl, oldt).
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public interface ScrollViewListener {
		void onScrollChanged(GybsScrollView scrollView, int l, int t, int oldl, int oldt);
	}
}
