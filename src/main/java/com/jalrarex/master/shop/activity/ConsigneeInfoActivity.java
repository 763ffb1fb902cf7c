/*
 * Edits who receives an order and where. Name and phone are prefilled from defaults saved per user
 * under keys ending in mstid, falling back to the account nick and phone. The address comes from
 * the caller's "address" extra, or else the saved default. The address row opens
 * AddressChooseActivity for a result and shows the address it returns. The right title button
 * checks the phone and name and sends tel, people and address back with RESULT_OK. A field shows
 * its cursor only while it has focus.
 */
package com.jalrarex.master.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.account.UserInfo;
import com.jalrarex.master.address.AddressChooseActivity;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.activity.BaseActivity;

/**
 * 收货人信息
 */
public class ConsigneeInfoActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	public final static String TAG = "ConsigneeInfoActivity";

	/**选择地址跳转状态码*/
	final private int request_address_code = 100;

	/**联系人*/
	private EditText consignee_info_contact_et;
	/**联系电话*/
	private EditText consignee_info_tel_et;
	/**选择的地址*/
	private TextView consignee_info_address_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consignee_info);
		/** 控件初始化 */
		initView();

		/** 数据初始化 */
		initData();

		/** 事件处理 */
		initEvent();
	}

	/**
	 * 控件初始化
	 */
	private void initView() {
		/** 标题栏 */
		showTopView(true);
		setTopTitleText("收货人信息");
		getTopRightTextView().setVisibility(View.VISIBLE);
		getTopRightTextView().setText("确定");
		/** 其他 */
		consignee_info_contact_et = (EditText) findViewById(R.id.consignee_info_contact_et);
		consignee_info_tel_et = (EditText) findViewById(R.id.consignee_info_tel_et);
		consignee_info_address_tv = (TextView) findViewById(R.id.consignee_info_address_tv);
		// Both inputs stay focusable in touch mode, so a tap brings focus back after the
		// background click moved it away.
		consignee_info_contact_et.setFocusable(true);
		consignee_info_contact_et.setFocusableInTouchMode(true);
		consignee_info_tel_et.setFocusable(true);
		consignee_info_tel_et.setFocusableInTouchMode(true);
		/** 设置地址：优先使用传入的地址，否则使用默认地址 */
		String address = getIntent().getStringExtra("address");
		// A non-empty extra wins over the saved default; a missing or empty extra uses the
		// default, which is "" when nothing was saved.
		if (!TextUtils.isEmpty(address)) {
			consignee_info_address_tv.setText(address);
		} else {
			consignee_info_address_tv.setText(getDefaultAddress());
		}
	}

	/**
	 * 数据初始化
	 */
	private void initData() {
		UserInfo.UserData user = AccountManager.getInstance().getUser().data;
		// A saved default contact wins; with none saved the account nick is used, and the phone
		// follows the same rule below.
		if (TextUtils.isEmpty(getDefaultPeople())) {
			consignee_info_contact_et.setText(user.nick);
		} else {
			consignee_info_contact_et.setText(getDefaultPeople());
		}
		if (TextUtils.isEmpty(getDefaultTel())) {
			consignee_info_tel_et.setText(user.phone);
		} else {
			consignee_info_tel_et.setText(getDefaultTel());
		}
	}

	/**
	 * 事件处理
	 */
	private void initEvent() {
		getTopLeftImageView().setOnClickListener(this);
		getTopRightTextView().setOnClickListener(this);
		findViewById(R.id.consignee_info_address_rl).setOnClickListener(this);
		findViewById(R.id.consignee_info_bg_ll).setOnClickListener(this);
		consignee_info_tel_et.setOnFocusChangeListener(this);
		consignee_info_contact_et.setOnFocusChangeListener(this);
	}

	/**
	 * 获取默认的地址
	 */
	private String getDefaultAddress() {
		// Keys are per user: mstid 42 reads master_default_address_42, giving "" when the key is
		// absent.
		return AppUtil.getString(getApplicationContext(), "master_default_address_"
				+ AccountManager.getInstance().getUser().data.mstid, "");
	}

	/**
	 * 获取默认的收货人
	 */
	private String getDefaultPeople() {
		return AppUtil.getString(getApplicationContext(), "master_default_people_"
				+ AccountManager.getInstance().getUser().data.mstid, "");
	}

	/**
	 * 获取默认的收货人联系方式
	 */
	private String getDefaultTel() {
		return AppUtil.getString(getApplicationContext(),
				"master_default_tel_" + AccountManager.getInstance().getUser().data.mstid, "");
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.title_iv_left:
			this.finish();
			break;
		case R.id.title_tv_right:
			/** 处理完结束页面并返回值 */
			intent = new Intent();
			String tel = consignee_info_tel_et.getText().toString().trim();
			String people = consignee_info_contact_et.getText().toString().trim();
			// The phone must be non-empty and match one of the listed 11-character mobile patterns
			// with prefixes 13 to 18: 13812345678 passes, 12345678901 fails.
			if (TextUtils.isEmpty(tel)
					|| !tel.matches("^13[\\d]{9}$|^14[5,7]{1}\\d{8}$|^15[^4]{1}\\d{8}$|^17[0,6,7,8]{1}\\d{8}$|^18[\\d]{9}$")) {
				AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.phone_tip1));
			} else if (TextUtils.isEmpty(people)) {
				AppUtil.makeText(getApplicationContext(), "联系人不能为空!");
			} else {
				intent.putExtra("tel", tel);
				intent.putExtra("people", people);
				// The address is sent as displayed and is not checked, so it can be an empty
				// string.
				intent.putExtra("address", consignee_info_address_tv.getText().toString());
				this.setResult(RESULT_OK, intent);
				this.finish();
			}
			break;
		case R.id.consignee_info_address_rl:
			Intent intent_address = new Intent(this, AddressChooseActivity.class);
			intent_address.putExtra("activitytag", "ConsigneeInfoActivity");
			this.startActivityForResult(intent_address, request_address_code);
			break;
		case R.id.consignee_info_bg_ll:
			// Closes the soft keyboard and asks the background for focus, so the field that loses
			// focus hides its cursor through onFocusChange.
			AppUtil.closeInputMethod(getApplicationContext(), v);
			v.requestFocus();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser leaves the address as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case request_address_code:
				// A result without the address extra also leaves the label unchanged.
				if (data != null && data.hasExtra("address")) {
					String address = data.getExtras().getString("address");
					consignee_info_address_tv.setText(address);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.consignee_info_contact_et:
			// Ties cursor visibility to focus, so only the field being edited shows a blinking
			// cursor.
			consignee_info_contact_et.setCursorVisible(hasFocus);
			break;
		case R.id.consignee_info_tel_et:
			consignee_info_tel_et.setCursorVisible(hasFocus);
			break;
		default:
			break;
		}
	}
}
