/*
 * Collects bank card details and binds them through ClientManage on the union debit channel. The
 * bank comes from a popup list, the city from a CitySelect dialog, and the other fields are typed
 * in. addBank checks the fields in order and sends the bind request. A reply with ret 0 saves the
 * number through AppUtil and closes the screen. The bank popup reference is kept so onDestroy can
 * dismiss it.
 */
package com.jalrarex.master.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import base.Base;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.CitySelect;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.common.customview.EditTextLimit;
import com.jalrarex.master.R;
import com.jalrarex.master.adapter.BankAdapter;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.net_manage.ClientManage;

import java.util.ArrayList;
import java.util.List;

import pay.Pay;

/**
 * 添加绑定账户ACT-银行卡
 * 
 */
public class AddBankCardActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView tv_city;
	private EditText et_openingBankName;
	private TextView tv_bankName;
	private ListView lv_bank;
	private List<String> bankList;
	private PopupWindow mPopupWindow;

	// 持卡人
	private EditText tv_cardholder;
	// 卡号
	private EditText et_cardNumber;
	// 所属银行
	private String bankName;
	// 银行所在城市
	private String bankCity;
	/**
	 * Card number read in addBank and passed to AppUtil in skipActivity after a successful bind.
	 */
	private String bankNumber;

	/**
	 * Screen size read in onCreate and passed to both the bank popup and the city dialog.
	 */
	int displayWidth;
	int displayHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bank_card);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		displayWidth = outMetrics.widthPixels;
		displayHeight = outMetrics.heightPixels;
		init();
	}

	private void init() {
		TitleRelativeLayout rl_addback = (TitleRelativeLayout) findViewById(R.id.trl_addback_layout);
		rl_addback.getTitleLeft().setOnClickListener(this);
		rl_addback.getTitleRight().setOnClickListener(this);
		// 选择银行
		findViewById(R.id.rl_choose_bank).setOnClickListener(this);
		// 选择城市
		findViewById(R.id.rl_choose_city).setOnClickListener(this);
		// 银行卡帮助
		findViewById(R.id.tv_help).setOnClickListener(this);

		tv_cardholder = (EditTextLimit) findViewById(R.id.tv_cardholder);
		et_cardNumber = (EditText) findViewById(R.id.et_card_number);
		tv_bankName = (TextView) findViewById(R.id.tv_bank_name);
		tv_city = (TextView) findViewById(R.id.tv_city);
		et_openingBankName = (EditTextLimit) findViewById(R.id.et_opening_bank_name);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.title_tv_right:
			addBank();
			break;
		case R.id.rl_choose_bank:
			chooseBank(view);
			break;
		case R.id.rl_choose_city:
			addCity(view);
			break;
		case R.id.tv_help:
			startActivity(new Intent(this,Act_bank_help.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the bank name, card number, city and opening bank, in that order, and shows the hint
	 * for the first empty one without sending anything.
	 */
	private void addBank() {
		bankName = tv_bankName.getText().toString();
		if (TextUtils.isEmpty(bankName)) {
			AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.name_null_hint));
		} else {
			bankNumber = et_cardNumber.getText().toString();
			if (TextUtils.isEmpty(bankNumber)) {
				AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.number_null_hint));
			} else {
				// bankCity stays null until the city dialog's succeed callback sets it, so the
				// city hint shows until a city is picked.
				if (TextUtils.isEmpty(bankCity)) {
					AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.city_null_hint));
				} else {
					String openingBankName = et_openingBankName.getText().toString();
					if (TextUtils.isEmpty(openingBankName)) {
						AppUtil.makeText(getApplicationContext(),
								getResources().getString(R.string.opening_null_hint));
					} else {
						// Joins the bank and its opening branch with "=", so "A" and "B" become
						// "A=B". tv_bankName is read again on each submit, so a second tap does
						// not join twice.
						bankName = bankName + "=" + openingBankName;
						ClientManage.getInstance().Send_bindAccount(Pay.t_trade_channel.trade_chnl_union_debit_pay,
								bankNumber, bankName, bankCity, new SocketCallback() {
					
									@Override
									public void onSuccess(GeneratedMessage headData, byte[] body) {
										Base.gybs_rsp_head head = (Base.gybs_rsp_head) headData;
										if (head.getRet() == 0) {
											skipActivity();
										} else {
											// A non-zero ret shows the bind-failed text, while a
											// transport failure below shows the server error text.
											AppUtil.makeText(AddBankCardActivity.this, getResources().getString(R.string.bind_account_fail));
										}
									}
									@Override
									public void onSended() {
									}
									@Override
									public void onFailure(int errorCode) {
										AppUtil.makeText(AddBankCardActivity.this, getResources().getString(R.string.server_error));
									}

									
								});
					}
				}
			}
		}
	}

	/**
	 * Passes the card number with "account", and "5" with "trade", to AppUtil.putString, then
	 * closes the screen.
	 */
	private void skipActivity() {
		AppUtil.putString(this, bankNumber, "account");
		AppUtil.putString(this, "5", "trade");
		finish();
	}

	/**
	 * Rebuilds the ten-bank list each time the popup opens, and onItemClick indexes that same
	 * list.
	 */
	private void chooseBank(View view) {
		View contentView = View.inflate(this, R.layout.pop_bank_view, null);
		lv_bank = (ListView) contentView.findViewById(R.id.lv_bank);
		lv_bank.setOnItemClickListener(this);
		bankList = new ArrayList<>();
		bankList.add("中国工商银行");
		bankList.add("中国农业银行");
		bankList.add("中国建设银行");
		bankList.add("中国邮政储蓄银行");
		bankList.add("中国银行");
		bankList.add("招商银行");
		bankList.add("交通银行");
		bankList.add("中国光大银行");
		bankList.add("平安银行");
		bankList.add("民生银行");
		BankAdapter adapter = new BankAdapter(this, bankList);
		lv_bank.setAdapter(adapter);
		AppUtil.showPopupWindowFull(this, view, contentView, displayWidth, displayHeight);
		// showPopupWindowFull keeps the popup in AppUtil's static field; copying it here lets
		// onDestroy dismiss it.
		mPopupWindow = AppUtil.mPopupWindow;
	}

	private void addCity(View view) {
		// The status bar height is passed so the dialog can account for it in its size.
		CitySelect mCitySelect = new CitySelect(this, displayWidth, displayHeight, getStatusBarHeight());
		mCitySelect.showDialog(view, "");
		mCitySelect.setOnCoallBack(new CitySelect.OnCoallBack() {

			@Override
			public void succeed(String city) {
				// Only this callback sets bankCity, which addBank needs before it sends.
				bankCity = city;
				tv_city.setText(bankCity);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The popup list has no header, so position indexes bankList directly.
		String bank = bankList.get(position);
		tv_bankName.setText(bank);
		AppUtil.dismiss();
	}

	// 获取状态栏高度
	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the system dimension is missing, and the height then stays
		// 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Nulling the field after dismissing makes later calls do nothing.
	 */
	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a popup that is still open while the activity is destroyed.
		this.dismiss();
	}

}
