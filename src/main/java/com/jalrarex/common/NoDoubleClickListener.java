package com.jalrarex.common;

import android.view.View;

/**
 * Click listener that drops clicks coming within 800 ms of the last accepted one
 * (AppUtil.isFastDoubleClick, shared by every user). Override onNoDoubleClick.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		if (!AppUtil.isFastDoubleClick()) {
			onNoDoubleClick(v);
		}
	}

	public void onNoDoubleClick(View v) {
	}
}
