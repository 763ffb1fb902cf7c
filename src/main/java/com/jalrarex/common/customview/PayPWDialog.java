/*
 * Wraps a ready-made view in a dialog and sizes its window in the constructor, so nothing more is
 * needed before show().
 */
package com.jalrarex.common.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalrarex.common.R;

/**
 * 支付密码对话框：贴在屏幕底部、占满宽度，内容为传入的 view（PayPasswordView.getView()）。
 */
public class PayPWDialog extends Dialog {

	public PayPWDialog(Context context, View view) {
		super(context, R.style.MyDialog);
		// The view must not have a parent yet; PayPasswordView inflates its view with a null root,
		// which meets this.
		setContentView(view);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
