/*
 * Lets the user reset the payment password. It shows the account phone with its middle masked and
 * can text a code to that phone. A right-title tap submits the entered code to the same endpoint
 * that sent it, and a reply with ret 0 opens PayPassWordActivity and closes this screen. Asking
 * for a code swaps the send button for a waiting label, and one second later a TimerUtil countdown
 * starts. That countdown shares handler and recLen with the activity and brings the button back
 * when it reaches zero.
 */
package com.jalrarex.master.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.TextWatcherUtil;
import com.jalrarex.common.TimerUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.loopj.android.http.RequestParams;

// 忘记支付密码
public class ResetPayPWActivity extends Activity implements View.OnClickListener {
	private TextView tv_phone, tv_registeCode,tv_waitCode;
	private EditText et_name, et_identity, et_code;
	private String phone;
	/**
	 * Made during construction, so it posts to the thread that built the activity; both the
	 * one-second start delay and the TimerUtil ticks run through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Seconds left before a new code may be asked for; each tick decrements before display, so the
	 * first text shown is 59s, and it is set back to 60 once it reaches 0.
	 */
	private int recLen = 60;
	private TimerUtil timerUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pay_pw);
		init();
	}

	private void init() {
		TitleRelativeLayout layoutTitle = (TitleRelativeLayout) findViewById(R.id.pay_title);
		layoutTitle.getTitleLeft().setOnClickListener(this);
		layoutTitle.getTitleRight().setOnClickListener(this);
		tv_registeCode = (TextView) findViewById(R.id.tv_register_code);
		tv_waitCode = (TextView) findViewById(R.id.wait_register_code);
		tv_registeCode.setOnClickListener(this);
		tv_phone = (TextView) findViewById(R.id.tv_pay_phone);
		et_name = (EditText) findViewById(R.id.et_pay_name);
		et_identity = (EditText) findViewById(R.id.et_pay_identity);
		et_code = (EditText) findViewById(R.id.et_pay_code);
		TextWatcherUtil.getInstantiation().textViewTouch(layoutTitle.getTitleRight(), et_name, et_identity, et_code);
		initData();
	}

	private void initData() {
		phone = AccountManager.getInstance().getUser().data.phone;
		// Keeps characters 0–3 and 7–10: 13812345678 is shown as 1381****5678. A phone shorter
		// than 11 characters makes substring throw here.
		tv_phone.setText(phone.substring(0, 4) + "****" + phone.substring(7, 11));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_register_code:
			getRegisterCode();
			break;
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.title_tv_right:
			nextStep();
			break;
		default:
			break;
		}
	}
	
	private void nextStep(){
		String name = et_name.getText().toString();
		String identity = et_identity.getText().toString();
		// Only the identity field is checked: empty or fewer than 18 characters shows the hint and
		// nothing is sent.
		if (TextUtils.isEmpty(identity) || identity.length() < 18) {
			AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.pay_pw_hint2));
			return;
		}

		String code = et_code.getText().toString();
		// The code text is never null (at worst empty), so this always goes down the checking path
		// with type 1.
		verifyCode(phone, code);
	}
	
	// code null: type "0" sends a code to the phone; otherwise type "1" checks it
	private void verifyCode(String phone, final String code){
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		params.put("type", code == null ? "0" : "1");
		params.put("verfcode", code);
		RequestClient.request(Constant.REQUEST_POST, C.php.set_pw_by_phone, params, new AsyncHttpResponseHandler_Coustom(this) {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				// A reply to a send request needs nothing beyond the base handler; only check
				// replies are parsed.
				if (code == null) return;
				try {
					// ret 0 means the code matched; any other ret, or JSON that fails to parse,
					// falls through to the code-error toast.
					if (new Gson().fromJson(content, ResultInfo.class).ret == 0) {
						Intent payPWIntent = new Intent(ResetPayPWActivity.this, PayPassWordActivity.class);
						payPWIntent.putExtra("isCreatePW", true);
						startActivity(payPWIntent);
						// Finishing here means Back from the new screen does not return to this
						// one.
						finish();
						return;
					}
				} catch (JsonSyntaxException e) {
				}
				AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.code_error));
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Network failures of both the send and the check requests end here.
				AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.server_error));
			}
		});
	}

	/* 发送注册验证码 */
	public void getRegisterCode() {
		// The send button stays hidden until the countdown ends, so a second code cannot be asked
		// for in the meantime.
		tv_registeCode.setVisibility(View.GONE);
		tv_waitCode.setVisibility(View.VISIBLE);
		tv_waitCode.setText("正在获取...");
		verifyCode(phone, null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startTimer();
			}
		}, 1000); // 1秒后开始倒计时
	}

	private void startTimer() {
		// The TimerUtil is built once and reused; a later send only restarts it, and recLen is
		// already back at 60 from the previous run.
		if (timerUtil == null) {
			timerUtil = new TimerUtil(handler, new Runnable() {
				@Override
				public void run() {
					tv_waitCode.setText((--recLen) + "s后重试");
					if (recLen <= 0) {
						// At zero the timer is stopped and the counter reset before the button
						// comes back, so the next send counts from 60 again.
						timerUtil.stopTimerTask();
						recLen = 60;
						tv_waitCode.setVisibility(View.GONE);
						tv_registeCode.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		timerUtil.startTimerTask();
	}

}
