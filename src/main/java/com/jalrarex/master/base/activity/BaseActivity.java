/*
 * Base screen that every subclass builds on: it installs a fixed shell layout, routes subclass
 * content into a frame inside it, and inflates an optional top bar and two loading overlays from
 * view stubs only when they are first needed. It also keeps one reusable loading dialog. While the
 * activity is alive it listens for the account-shut broadcast and answers it with a full-screen
 * popup whose button logs the account out and opens the login screen. onCreate must run before any
 * other method, because the content frame and the receiver are set up there, and onDestroy removes
 * the receiver again.
 */
package com.jalrarex.master.base.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.master.Manifest;
import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.TitleRelativeLayout;

public class BaseActivity extends FragmentActivity {
	/**
	 * Each stub field stays null until the matching show, hide or setter method inflates it; a
	 * non-null stub marks its layout as already inflated, so no stub is inflated twice.
	 */
	private ViewStub base_activity_top_layout_stub; // 顶部布局
	private ViewStub base_activity_loading_layout_stub; // 加载布局
	private ViewStub base_activity_loading2_layout_stub; // 加载2布局
	private RelativeLayout base_activity_loading_rl; // 加载布局
	private RelativeLayout base_activity_loading2_rl; // 加载2布局
	private FrameLayout base_activity_content_view; // 自定义布局
	/**
	 * Assigned only in showTopView, so the title setters and top-bar getters need showTopView to
	 * have run first.
	 */
	private TitleRelativeLayout base_activity_top_layout; // 顶部布局
	private Dialog loadingDialog; // 菊花Dialog

	/**
	 * Non-null while the account-shut popup is open; this keeps repeated broadcasts from stacking
	 * popups.
	 */
	private PopupWindow mPopupWindow;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action except the account-shut one is ignored; title and content come from the
			// broadcast's extras.
			if (intent != null && intent.getAction().equals(Constant.ACCOUNT_SHUT)) {
				String title = intent.getStringExtra("title");
				String content = intent.getStringExtra("content");
				showDialog(title, content);

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls super directly because the overridden setContentView below adds to the content
		// frame, which does not exist until this shell layout is in place.
		super.setContentView(R.layout.activity_base);
		initView();
	}

	// 子类设置显示内容
	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		// Subclass layouts are inflated without a parent and appended to the content frame, so a
		// second call stacks a second layout in the frame instead of replacing the first.
		View viewLayout = View.inflate(getApplicationContext(), layoutResID, null);
		base_activity_content_view.addView(viewLayout);
	}

	/**
	 * Unchecked cast to whatever view type the caller assigns the result to; a mismatched type
	 * fails with ClassCastException at the call site.
	 */
	protected <VT extends View> VT getViewById(@IdRes int id) {
		return (VT) findViewById(id);
	}

	// 初始化基本页面
	private void initView() {
		registerBoradcastReceiver();
		base_activity_content_view = getViewById(R.id.base_activity_content_view);
	}

	/***
	 * 显示加载页面
	 */
	public void showLoadingView() {
		// The first call inflates the stub and caches the overlay root; later calls reuse it. The
		// overlay and the content frame are switched in turn, so content is hidden while loading.
		if (base_activity_loading_layout_stub == null) {
			base_activity_loading_layout_stub = getViewById(R.id.base_activity_loading_layout_stub);
			base_activity_loading_layout_stub.inflate();
			base_activity_loading_rl = getViewById(R.id.base_activity_loading_rl);
		}
		base_activity_loading_rl.setVisibility(View.VISIBLE);
		base_activity_content_view.setVisibility(View.GONE);
	}

	public void hideLoadingView() {
		// Inflates the overlay even if it was never shown, so hiding works as a first call; it
		// also makes the content frame visible again.
		if (base_activity_loading_layout_stub == null) {
			base_activity_loading_layout_stub = getViewById(R.id.base_activity_loading_layout_stub);
			base_activity_loading_layout_stub.inflate();
			base_activity_loading_rl = getViewById(R.id.base_activity_loading_rl);
		}
		base_activity_loading_rl.setVisibility(View.GONE);
		base_activity_content_view.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike the first overlay, this one is laid over the content without hiding the content
	 * frame.
	 */
	public void showLoadingView2() {
		if (base_activity_loading2_layout_stub == null) {
			base_activity_loading2_layout_stub = getViewById(R.id.base_activity_loading2_layout_stub);
			base_activity_loading2_layout_stub.inflate();
			base_activity_loading2_rl = getViewById(R.id.base_activity_loading2_rl);
		}
		base_activity_loading2_rl.setVisibility(View.VISIBLE);
	}

	public void hideLoadingView2() {
		if (base_activity_loading2_layout_stub == null) {
			base_activity_loading2_layout_stub = getViewById(R.id.base_activity_loading2_layout_stub);
			base_activity_loading2_layout_stub.inflate();
			base_activity_loading2_rl = getViewById(R.id.base_activity_loading2_rl);
		}
		base_activity_loading2_rl.setVisibility(View.GONE);
	}

	public void setLoadingView2TopHeight(int height) {
		if (base_activity_loading2_layout_stub == null) {
			base_activity_loading2_layout_stub = getViewById(R.id.base_activity_loading2_layout_stub);
			base_activity_loading2_layout_stub.inflate();
			base_activity_loading2_rl = getViewById(R.id.base_activity_loading2_rl);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// The argument is in dp and converted to pixels for the top margin, e.g. 48 at density 2.0
		// gives 96 px, pushing the overlay down by that amount.
		params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
		base_activity_loading2_rl.setLayoutParams(params);
	}

	public void showLoadingDialog() {
		// The dialog is created once and reused; the back key may cancel it but outside touches
		// may not, and the isShowing check prevents a second show call.
		if (loadingDialog == null) {
			loadingDialog = new Dialog(this, R.style.loading_translucent_dialog);
			loadingDialog.setContentView(R.layout.layout_base_loadingview3);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(true);
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void hideLoadingDialog() {
		// Does nothing if the dialog was never created or is already hidden, so any loading
		// callback may call it.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void setTopTitleText(String str) {
		base_activity_top_layout.getTitleText().setText(str);
	}

	public void setTopTitleText(int rid) {
		base_activity_top_layout.getTitleText().setText(rid);
	}

	public void showTopView(boolean isShow) {
		// The top bar is inflated on the first call whatever isShow is, so showTopView(false)
		// still makes the title setters and getters usable.
		if (base_activity_top_layout_stub == null) {
			base_activity_top_layout_stub = getViewById(R.id.base_activity_top_layout_stub);
			base_activity_top_layout_stub.inflate();
			base_activity_top_layout = getViewById(R.id.base_activity_top_layout);
		}
		if (isShow) {
			base_activity_top_layout.setVisibility(View.VISIBLE);
		} else {
			base_activity_top_layout.setVisibility(View.GONE);
		}
	}

	/** 右侧文字控件 */
	public TextView getTopRightTextView() {
		return base_activity_top_layout.getTitleRight();
	}

	public ImageView getTopRightImageView() {
		return base_activity_top_layout.getImageViewRight();
	}

	public ImageView getTopLeftImageView() {
		return base_activity_top_layout.getTitleLeft();
	}

	// 注册广播
	public void registerBoradcastReceiver() {
		// Called from initView during onCreate; onDestroy unregisters the same receiver.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Constant.ACCOUNT_SHUT);
		// 注册广播: only senders holding the app's signature permission (the app itself) reach it
		registerReceiver(mBroadcastReceiver, myIntentFilter, Manifest.permission.JPUSH_MESSAGE, null);
	}

	private void showDialog(String title, String content) {
		// A popup is built and shown only when none is open, so broadcasts arriving while it is up
		// are dropped. Only the content extra is displayed.
		if (mPopupWindow == null) {
			View popView = View.inflate(this, R.layout.layout_popupwindow, null);
			TextView tv_content = (TextView) popView.findViewById(R.id.dialog_content);
			tv_content.setText(content);
			popView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Logs out before opening the login screen, then clears the field so a later
					// broadcast can show a new popup.
					AccountManager.getInstance().setLogout();
					startActivity(new Intent(MainApp.getInstance(), LoginActivity.class));
					if (mPopupWindow != null) {
						mPopupWindow.dismiss();
						mPopupWindow = null;
					}

				}
			});
			mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Not focusable and not dismissed by outside touches, so the OK button or destroying
			// the activity are the only ways to close it.
			mPopupWindow.setFocusable(false);
			mPopupWindow.setOutsideTouchable(false); // 触摸外部页面，不能dismiss
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
			mPopupWindow.showAtLocation(base_activity_content_view, Gravity.CENTER, 0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a still-open popup so it does not outlive the activity's window, then removes
		// the receiver registered in onCreate.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		if (mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);
	}
}
