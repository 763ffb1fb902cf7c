/*
 * Runs a small step machine for setting or changing the six-digit pay password. The step field
 * decides what the next six digits mean: old password, new password or the repeat of the new one.
 * setStep clears the input and changes the hint on every move. When six digits are typed,
 * onInputFinish stores them and advances; at the confirm step a match sends a create or alter
 * request. PwCallback finishes the activity on success and restarts from the first step on any
 * failure.
 */
package com.jalrarex.master.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import base.Base;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.R;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.net_manage.ClientManage;

/**
 * 设置/修改支付密码
 * Extra "isCreatePW": true sets a first pay password (new, then again); false changes it (old,
 * new, then again). The six digits are typed on the screen's own number keys.
 */
public class PayPassWordActivity extends Activity implements View.OnClickListener {
	private String TAG = "PayPassWordActivity";
	private static final int PW_LENGTH = 6;
	/** 当前输入步骤 */
	private static final int STEP_OLD = 0, STEP_NEW = 1, STEP_CONFIRM = 2;

	private static final int[] BOX_IDS = { R.id.pay_box1, R.id.pay_box2, R.id.pay_box3, R.id.pay_box4, R.id.pay_box5, R.id.pay_box6 };
	/**
	 * The index of each id is the digit that key types, so the order must stay zero to nine.
	 */
	private static final int[] KEY_IDS = { R.id.pay_keyboard_zero, R.id.pay_keyboard_one, R.id.pay_keyboard_two,
			R.id.pay_keyboard_three, R.id.pay_keyboard_four, R.id.pay_keyboard_five, R.id.pay_keyboard_sex,
			R.id.pay_keyboard_seven, R.id.pay_keyboard_eight, R.id.pay_keyboard_nine };

	private boolean isCreatePW;
	private int step;
	private TextView tv_hint;
	private TextView[] boxes = new TextView[PW_LENGTH];
	private StringBuilder input = new StringBuilder();
	/**
	 * Kept across steps: oldPw is set at STEP_OLD and stays null when creating, newPw is set at
	 * STEP_NEW, and both are sent from the confirm step.
	 */
	private String oldPw, newPw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_pay_pw);
		isCreatePW = getIntent().getBooleanExtra("isCreatePW", false);
		init();
	}

	private void init() {
		TitleRelativeLayout layoutTitle = (TitleRelativeLayout) findViewById(R.id.pay_title);
		layoutTitle.getTitleLeft().setOnClickListener(this);
		layoutTitle.setTitleText(getResources().getString(isCreatePW ? R.string.create_pwd : R.string.alter_pwd));
		tv_hint = (TextView) findViewById(R.id.pay_input_hint);
		for (int i = 0; i < PW_LENGTH; i++) {
			boxes[i] = (TextView) findViewById(BOX_IDS[i]);
		}
		for (int id : KEY_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.pay_keyboard_del).setOnClickListener(this);
		// Creating starts at the new-password step because there is no old password to ask for.
		setStep(isCreatePW ? STEP_NEW : STEP_OLD);
	}

	private void setStep(int step) {
		this.step = step;
		// The input is emptied on every step change, so each entry starts with blank boxes,
		// including after a mismatch or a refusal.
		input.setLength(0);
		showInput();
		switch (step) {
		case STEP_OLD:
			tv_hint.setText("请输入原支付密码");
			break;
		case STEP_NEW:
			tv_hint.setText(getResources().getString(R.string.input_pwd1));
			break;
		case STEP_CONFIRM:
			tv_hint.setText(getResources().getString(R.string.input_pwd2));
			break;
		}
	}

	private void showInput() {
		for (int i = 0; i < PW_LENGTH; i++) {
			// Digits are masked; for example, three typed digits show three dots and three empty
			// boxes.
			boxes[i].setText(i < input.length() ? "●" : "");
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The left view of the title bar closes the screen without sending anything.
		if (id == R.id.title_iv_left) {
			finish();
			return;
		}
		if (id == R.id.pay_keyboard_del) {
			if (input.length() > 0) {
				input.deleteCharAt(input.length() - 1);
				showInput();
			}
			return;
		}
		for (int digit = 0; digit < KEY_IDS.length; digit++) {
			// A tap is ignored once six digits are typed, so onInputFinish runs once per full
			// entry.
			if (KEY_IDS[digit] == id && input.length() < PW_LENGTH) {
				input.append(digit);
				showInput();
				if (input.length() == PW_LENGTH) {
					onInputFinish(input.toString());
				}
				return;
			}
		}
	}

	/** 六位输入完成 */
	private void onInputFinish(String pw) {
		switch (step) {
		case STEP_OLD:
			oldPw = pw;
			setStep(STEP_NEW);
			break;
		case STEP_NEW:
			newPw = pw;
			setStep(STEP_CONFIRM);
			break;
		case STEP_CONFIRM:
			// A mismatch restarts at STEP_NEW and keeps oldPw, so the old password need not be
			// typed again.
			if (!pw.equals(newPw)) {
				AppUtil.makeText(this, getResources().getString(R.string.pw_error));
				setStep(STEP_NEW);
			} else if (isCreatePW) {
				ClientManage.getInstance().Send_setCreatePw(newPw, new PwCallback());
			} else {
				ClientManage.getInstance().Send_alterPw(oldPw, newPw, new PwCallback());
			}
			break;
		}
	}

	/**
	 * Shared by the create and alter requests; isCreatePW picks the messages and the step to
	 * restart from.
	 */
	private class PwCallback extends SocketCallback {
		@Override
		public void onSended() {
			LogUtil.d(TAG, "[setPayPW] request");
		}

		@Override
		public void onSuccess(GeneratedMessage headData, byte[] body) {
			Base.gybs_rsp_head head = (Base.gybs_rsp_head) headData;
			if (head.getRet() == 0) {
				AppUtil.makeText(PayPassWordActivity.this, getResources().getString(
						isCreatePW ? R.string.create_paypw_succeed : R.string.alter_pwd_succeed));
				finish();
			} else {
				// A refused change means the old password was wrong, so input starts again from it.
				AppUtil.makeText(PayPassWordActivity.this, getResources().getString(
						isCreatePW ? R.string.create_paypw_fail : R.string.old_pw_error));
				setStep(isCreatePW ? STEP_NEW : STEP_OLD);
			}
		}

		@Override
		public void onFailure(int errorCode) {
			// Error code 2 gets the server_hint6 message and every other code the general server
			// error; in both cases input restarts from the first step.
			if (errorCode == 2) {
				AppUtil.makeText(PayPassWordActivity.this, getResources().getString(R.string.server_hint6));
			} else {
				AppUtil.makeText(PayPassWordActivity.this, getResources().getString(R.string.server_error));
			}
			setStep(isCreatePW ? STEP_NEW : STEP_OLD);
		}
	}
}
