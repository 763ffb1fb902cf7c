/*
 * Full-screen popup with a title, a message and one confirm button that reports to an IListener.
 * Each call to showWindow inflates a fresh layout and shows it in one PopupWindow, created on
 * first use and reused after that. setTitle and setContent write to the views of the latest
 * inflation, so they only work after showWindow has run.
 */
package com.jalrarex.master.message;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.master.R;

/**
 * 带确认按钮的提示弹出框
 */
public class PopWindow_EX {

	private PopupWindow mPopupWindow;
	private IListener mListener;
	private Context mContext;

	private TextView Text_title, Text_content;

	public PopWindow_EX(Context context, IListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void showWindow(View btn, String title, String content, String strOK) {

		View view = View.inflate(mContext, R.layout.popwindow_ex, null);

		RelativeLayout mRealiveLayout = (RelativeLayout) view.findViewById(R.id.realive_pop);
		Text_title = (TextView) view.findViewById(R.id.textView_title);
		Text_content = (TextView) view.findViewById(R.id.textView_content);
		Button mButOK = (Button) view.findViewById(R.id.but_ok);

		// Size, background and touch settings are applied once, when the window is created; later
		// calls only swap the content view.
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mContext);

			mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			mPopupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			// A non-null background is what lets this focusable window close on outside touches
			// and on the back key.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
		}

		mPopupWindow.setContentView(view);
		mPopupWindow.showAtLocation(btn, Gravity.CENTER, 0, 0);
		mPopupWindow.update();

		// A tap anywhere on the popup's layout dismisses it without calling the listener.
		view.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}

		});

		mButOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// onOK runs before the window is dismissed, and a null listener just closes
					// the popup.
					mListener.onOK();
				}
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});

		setTitle(title);
		setContent(content);
		mButOK.setText(strOK);
	}

	public void setTitle(String title) {
		Text_title.setText(title);
	}

	public void setContent(String content) {
		Text_content.setText(content);
	}
}
