/*
 * Collects an Alipay account name and number and sends a bind request through ClientManage on the
 * Alipay channel. The screen closes after the server replies with ret 0.
 */
package com.jalrarex.master.payment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import base.Base;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.common.customview.EditTextLimit;
import com.jalrarex.master.R;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.net_manage.ClientManage;

import pay.Pay;

/**
 * 添加绑定账户ACT-支付宝
 * 
 */
public class AddAlipayActivity extends Activity implements View.OnClickListener {
	private String TAG = "AddAlipayActivity";
	private EditText et_alipayName;
	private EditText et_alipayNumber;
	private String alipayName;
	private String alipayNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_alipay);
		init();
	}

	private void init() {
		TitleRelativeLayout rl_alipay = (TitleRelativeLayout) findViewById(R.id.trl_alipay_layout);
		rl_alipay.getTitleLeft().setOnClickListener(this);
		rl_alipay.getTitleRight().setOnClickListener(this);

		// The name field is an EditTextLimit in the layout, held through the EditText type.
		et_alipayName = (EditTextLimit) findViewById(R.id.et_alipay_name);
		et_alipayNumber = (EditText) findViewById(R.id.et_alipay_number);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The title bar's left and right views, registered in init, are told apart by these ids.
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.title_tv_right:
			addAlipay();
			break;

		default:
			break;
		}
	}

	// 添加支付宝账户提交操作
	private void addAlipay() {
		// 切换键盘
		AppUtil.switchKeyboard(this);
		// The name is checked first; the number is read and checked only once the name is
		// non-empty.
		alipayName = et_alipayName.getText().toString();
		if (TextUtils.isEmpty(alipayName)) {
			AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.alipay_account_hint));
		} else {
			alipayNumber = et_alipayNumber.getText().toString();
			if (TextUtils.isEmpty(alipayNumber)) {
				AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.number_null_hint));
			} else {
				// The two empty strings fill the bank name and city arguments that the bank card
				// screen passes on the same call.
				ClientManage.getInstance().Send_bindAccount(Pay.t_trade_channel.trade_chnl_alipay, alipayNumber, "","",new SocketCallback() {
					
					@Override
					public void onSuccess(GeneratedMessage headData, byte[] body) {
						// A zero ret in the response head counts as bound; any other value shows
						// the server error text and leaves the screen open.
						Base.gybs_rsp_head head = (Base.gybs_rsp_head) headData;
						if (head.getRet() == 0) {
							skipActivity();
						} else {
							AppUtil.makeText(AddAlipayActivity.this, getResources().getString(R.string.server_error));
						}
					}
					@Override
					public void onSended() {
						LogUtil.d(TAG, "[getCostRange] request");
					}
					@Override
					public void onFailure(int errorCode) {
						AppUtil.makeText(AddAlipayActivity.this, getResources().getString(R.string.server_error));
					}
				});
			}
		}
	}

	/**
	 * Passes the entered number with "account", and "4" with "trade", to AppUtil.putString, then
	 * closes the screen.
	 */
	private void skipActivity() {
		AppUtil.putString(this, alipayNumber, "account");
		AppUtil.putString(this, "4", "trade");
		finish();
	}

}
