package com.jalrarex.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports when the soft keyboard opens or closes: after each layout of the window, the keyboard
 * counts as visible when it covers more than a quarter of the window's height.
 */
public class SoftKeyBoardVisibleListener {

	private boolean isVisible;

	public interface OnSoftKeyBoardVisibleListener {
		void onSoftKeyBoardVisible(boolean isVisible);
	}

	public void addOnSoftKeyBoardVisibleListener(Activity activity, final OnSoftKeyBoardVisibleListener listener) {
		final View decorView = activity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				int height = decorView.getHeight();
				boolean visible = height - rect.bottom > height / 4;
				if (visible != isVisible) {
					isVisible = visible;
					listener.onSoftKeyBoardVisible(visible);
				}
			}
		});
	}
}
