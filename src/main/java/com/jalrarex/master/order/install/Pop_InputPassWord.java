/*
 * Shows a full-screen popup in which the worker ends an order by typing the six-digit code the
 * customer received. showPopMenu builds the view and wires every key, and SetPhone must come after
 * it because it stores the report id and starts the first send. Digit taps fill input, and the
 * sixth digit sends the code for checking. A pass dismisses the popup and calls onSucess on the
 * activity, while a refusal or network failure clears the boxes. A countdown keeps the resend
 * label disabled until it runs out or a send fails, and any dismissal stops it.
 */
package com.jalrarex.master.order.install;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import base.Base.gybs_rsp_head;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.common.TimerUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.net_manage.ClientManage;

/**
 * 服务结束: 向客户发送验证码, 输入客户收到的6位验证码后结束该订单
 */
public class Pop_InputPassWord implements View.OnClickListener {
	private static final int CODE_LENGTH = 6;
	/**
	 * Box i shows the i-th typed digit, so the order of ids is the order of the boxes.
	 */
	private static final int[] BOX_IDS = { R.id.pay_box1, R.id.pay_box2, R.id.pay_box3, R.id.pay_box4, R.id.pay_box5, R.id.pay_box6 };
	/**
	 * The index of each id is the digit that key types, so the array must stay in order from zero
	 * to nine.
	 */
	private static final int[] KEY_IDS = { R.id.pay_keyboard_zero, R.id.pay_keyboard_one, R.id.pay_keyboard_two,
			R.id.pay_keyboard_three, R.id.pay_keyboard_four, R.id.pay_keyboard_five, R.id.pay_keyboard_sex,
			R.id.pay_keyboard_seven, R.id.pay_keyboard_eight, R.id.pay_keyboard_nine };

	private Activity mActivity;
	private popWindowsListener mListener;
	private PopupWindow mPopupWindow;
	private TextView textview_phone, wait_code;
	private TextView[] boxes = new TextView[CODE_LENGTH];
	/**
	 * Typed digits, never longer than CODE_LENGTH; the key handler, showInput and clearInput all
	 * work on this one buffer.
	 */
	private StringBuilder input = new StringBuilder();
	/**
	 * Report id kept as text and parsed to int for every send and check request, so SetPhone must
	 * set it before any of them runs.
	 */
	private String mRptid;

	/**
	 * Created on the thread that builds the popup and handed to TimerUtil together with the
	 * countdown runnable.
	 */
	private Handler handler = new Handler();
	private TimerUtil timerUtil;
	/**
	 * Countdown value shown on the resend label; startTimer resets it to 60 and each tick lowers
	 * it by one.
	 */
	private int recLen = 60;

	public interface popWindowsListener {
		/** 查看/填写服务记录 */
		void onClickService();

		/** 验证码校验通过, 订单已结束 */
		void onSucess();
	}

	/**
	 * activity must implement popWindowsListener.
	 */
	public Pop_InputPassWord(Activity activity) {
		mActivity = activity;
		// The cast throws ClassCastException at construction when the activity does not implement
		// popWindowsListener.
		mListener = (popWindowsListener) activity;
	}

	public void showPopMenu(View anchor) {
		View view = View.inflate(mActivity, R.layout.pop_inputpassword, null);
		textview_phone = (TextView) view.findViewById(R.id.textview_phone);
		wait_code = (TextView) view.findViewById(R.id.wait_code);
		for (int i = 0; i < CODE_LENGTH; i++) {
			boxes[i] = (TextView) view.findViewById(BOX_IDS[i]);
		}
		for (int id : KEY_IDS) {
			view.findViewById(id).setOnClickListener(this);
		}
		view.findViewById(R.id.pay_keyboard_del).setOnClickListener(this);
		view.findViewById(R.id.image_close).setOnClickListener(this);
		view.findViewById(R.id.textview_go).setOnClickListener(this);
		wait_code.setOnClickListener(this);
		// Resend stays disabled until stopTimer enables it; the first send comes from SetPhone,
		// not from here.
		wait_code.setEnabled(false);

		// The popup is focusable and fills the screen, so it takes the key and touch input while
		// shown; the background is fully transparent.
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The countdown is stopped however the popup closes: close button, service button,
				// a passed check or the back key.
				if (timerUtil != null) {
					timerUtil.stopTimerTask();
				}
			}
		});
		mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	/**
	 * Shows the customer's masked phone and sends the code to it. Call after showPopMenu.
	 */
	public void SetPhone(String phone, String rptid, String rptno) {
		mRptid = rptid;
		textview_phone.setText("验证码将发送至 " + AppUtil.formatPhone(phone));
		sendCode();
	}

	/** 发送验证码, 并开始60秒倒计时 */
	private void sendCode() {
		// Resend is disabled before the request so that further taps cannot start another send
		// while this one and its countdown run.
		wait_code.setEnabled(false);
		startTimer();
		// Only a nonzero ret or a network failure stop the countdown early and re-enable resend; a
		// successful send leaves the countdown running.
		ClientManage.getInstance().Send_SendVerCode(Integer.parseInt(mRptid), new SocketCallback() {
			@Override
			public void onSended() {
			}

			@Override
			public void onSuccess(GeneratedMessage head, byte[] body) {
				gybs_rsp_head hd = (gybs_rsp_head) head;
				if (hd.getRet() != 0) {
					AppUtil.makeText(mActivity, "验证码发送失败");
					stopTimer();
				}
			}

			@Override
			public void onFailure(int statusCode) {
				AppUtil.makeText(mActivity, mActivity.getResources().getString(R.string.server_error));
				stopTimer();
			}
		});
	}

	private void startTimer() {
		// Every send restarts the count at 60, and the same TimerUtil is reused after the first
		// call.
		recLen = 60;
		wait_code.setText(recLen + "s后重新发送");
		if (timerUtil == null) {
			timerUtil = new TimerUtil(handler, new Runnable() {
				@Override
				public void run() {
					// The pre-decrement makes the first tick show 59; once the count reaches 0,
					// stopTimer replaces the text with "重新发送" and enables the label.
					wait_code.setText((--recLen) + "s后重新发送");
					if (recLen <= 0) {
						stopTimer();
					}
				}
			});
		}
		timerUtil.startTimerTask();
	}

	/** 停止倒计时, 可以重新发送 */
	private void stopTimer() {
		if (timerUtil != null) {
			timerUtil.stopTimerTask();
		}
		wait_code.setText("重新发送");
		wait_code.setEnabled(true);
	}

	/** 校验客户的验证码, 通过后结束订单 */
	private void checkCode(String code) {
		ClientManage.getInstance().Send_CheckVerCode(Integer.parseInt(mRptid), code, new SocketCallback() {
			@Override
			public void onSended() {
			}

			@Override
			public void onSuccess(GeneratedMessage head, byte[] body) {
				gybs_rsp_head hd = (gybs_rsp_head) head;
				// Ret 0 means the code was accepted; any other value clears the input so the code
				// can be typed again.
				if (hd.getRet() == 0) {
					AppUtil.makeText(mActivity, "服务已结束");
					// The popup is dismissed, which also stops the timer, before the activity is
					// told about the success.
					dismiss();
					mListener.onSucess();
				} else {
					AppUtil.makeText(mActivity, mActivity.getResources().getString(R.string.code_error));
					clearInput();
				}
			}

			@Override
			public void onFailure(int statusCode) {
				AppUtil.makeText(mActivity, mActivity.getResources().getString(R.string.server_error));
				clearInput();
			}
		});
	}

	private void clearInput() {
		input.setLength(0);
		showInput();
	}

	private void showInput() {
		for (int i = 0; i < CODE_LENGTH; i++) {
			// For example, an input of "12" shows 1 and 2 in the first two boxes and leaves the
			// other four empty.
			boxes[i].setText(i < input.length() ? String.valueOf(input.charAt(i)) : "");
		}
	}

	private void dismiss() {
		// The null check makes a second call do nothing, since the field is cleared after the
		// first dismissal.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Control ids are handled first; any other id falls through to the digit search below.
		switch (v.getId()) {
		case R.id.image_close:
			dismiss();
			return;
		case R.id.textview_go:
			dismiss();
			mListener.onClickService();
			return;
		case R.id.wait_code:
			sendCode();
			return;
		case R.id.pay_keyboard_del:
			if (input.length() > 0) {
				input.deleteCharAt(input.length() - 1);
				showInput();
			}
			return;
		}
		for (int digit = 0; digit < KEY_IDS.length; digit++) {
			// For example, a tap on KEY_IDS[3] appends '3'. Once six digits are in, the length
			// check ignores further digits until input is cleared or shortened, so each full code
			// is sent once.
			if (KEY_IDS[digit] == v.getId() && input.length() < CODE_LENGTH) {
				input.append(digit);
				showInput();
				if (input.length() == CODE_LENGTH) {
					checkCode(input.toString());
				}
				return;
			}
		}
	}
}
