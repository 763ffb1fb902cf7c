/*
 * Collects a six-digit code from its own on-screen keypad. Digits are buffered in a StringBuilder,
 * and the count is mirrored as dots in six boxes. One click handler serves every key. Cancel and
 * forget go straight to the listener, and delete drops the last digit. A digit key appends until
 * the sixth digit fills the buffer, which is then passed as a string to onSurePay.
 */
package com.jalrarex.common.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.common.R;

/**
 * 六位支付密码输入（R.layout.item_paypassword），带自己的数字键盘。第六位输入后回调 onSurePay。
 */
public class PayPasswordView implements View.OnClickListener {

	private static final int PASSWORD_LENGTH = 6;
	/** Index is the digit of the key. */
	private static final int[] KEYS = { R.id.pay_keyboard_zero, R.id.pay_keyboard_one, R.id.pay_keyboard_two,
			R.id.pay_keyboard_three, R.id.pay_keyboard_four, R.id.pay_keyboard_five, R.id.pay_keyboard_sex,
			R.id.pay_keyboard_seven, R.id.pay_keyboard_eight, R.id.pay_keyboard_nine };
	private static final int[] BOXES = { R.id.pay_box1, R.id.pay_box2, R.id.pay_box3, R.id.pay_box4,
			R.id.pay_box5, R.id.pay_box6 };

	public interface OnPayListener {
		void onSurePay(String password);

		void onForgetPW();

		void onCancelPay();
	}

	private final View mView;
	private final TextView[] mBoxes = new TextView[PASSWORD_LENGTH];
	private final StringBuilder mPassword = new StringBuilder();
	private final OnPayListener mListener;

	/**
	 * Each call builds a new view and an empty buffer; nothing is shared between instances. The
	 * listener is called without a null check, so it must be non-null.
	 */
	public static PayPasswordView getInstance(Context context, OnPayListener listener) {
		return new PayPasswordView(context, listener);
	}

	private PayPasswordView(Context context, OnPayListener listener) {
		mListener = listener;
		mView = LayoutInflater.from(context).inflate(R.layout.item_paypassword, null);
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			mBoxes[i] = (TextView) mView.findViewById(BOXES[i]);
		}
		for (int key : KEYS) {
			mView.findViewById(key).setOnClickListener(this);
		}
		mView.findViewById(R.id.pay_keyboard_del).setOnClickListener(this);
		mView.findViewById(R.id.pay_cancel).setOnClickListener(this);
		mView.findViewById(R.id.pay_forget_pw).setOnClickListener(this);
	}

	public View getView() {
		return mView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.pay_cancel) {
			mListener.onCancelPay();
		} else if (id == R.id.pay_forget_pw) {
			mListener.onForgetPW();
		} else if (id == R.id.pay_keyboard_del) {
			if (mPassword.length() > 0) {
				mPassword.deleteCharAt(mPassword.length() - 1);
				showBoxes();
			}
		} else if (mPassword.length() < PASSWORD_LENGTH) {
			for (int digit = 0; digit < KEYS.length; digit++) {
				if (KEYS[digit] == id) {
					// The loop position is the digit: the key at KEYS[7] appends '7'.
					mPassword.append(digit);
				}
			}
			showBoxes();
			if (mPassword.length() == PASSWORD_LENGTH) {
				mListener.onSurePay(mPassword.toString());
			}
		}
	}

	private void showBoxes() {
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			// With three digits typed, boxes 0 to 2 show a dot and boxes 3 to 5 are cleared.
			mBoxes[i].setText(i < mPassword.length() ? "●" : "");
		}
	}
}
