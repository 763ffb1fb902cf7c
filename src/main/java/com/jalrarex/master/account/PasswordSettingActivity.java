/*
 * Implements the screen for setting a new password, either during first-time setup or later from
 * elsewhere. The EXTRA_TYPE_IS_FIRST intent flag decides whether a skip button and a "do not
 * remind" checkbox appear. It also decides whether that checkbox is ever saved. The finish button
 * is enabled only while LoginUtils accepts the typed password. Submitting sends it through
 * PassWordBiz, and on ret 0 the screen closes.
 */
package com.jalrarex.master.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.account.biz.PassWordBiz;
import com.jalrarex.master.account.biz.PassWordBizImpl;
import com.jalrarex.master.account.utils.LoginUtils;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.activity.BaseActivity;

/**
 * 个人密码设置
 * 
 */
public class PasswordSettingActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher, PassWordBiz.PassWordUpdateCallBack,
		CompoundButton.OnCheckedChangeListener {

	private PassWordBiz passWordBiz;
	private EditText pwd_setting_pwd_et;
	private CheckBox pwd_setting_remind_check;
	private CheckBox pwd_setting_show_pwd;
	private Button pwd_setting_finish_btn;

	/**
	 * Read once in initData and fixed for the activity's lifetime. initEvent and saveRemindShared
	 * both depend on it having been set first.
	 */
	private boolean isFirstSetting;

	/**
	 * Intent extra key callers set to true for first-time setup; if the extra is absent the screen
	 * behaves as the non-first case.
	 */
	public static final String EXTRA_TYPE_IS_FIRST = "EXTRA_TYPE_IS_FIRST";
	/**
	 * Preference key under which the remind choice is stored.
	 */
	public static final String REMIND_SHARED = "REMIND_SHARED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_setting);
		initView();
		initData();
		initEvent();
	}

	private void initView() {
		showTopView(true);
		setTopTitleText("设置密码");
		pwd_setting_pwd_et = (EditText) findViewById(R.id.pwd_setting_pwd_et);
		pwd_setting_finish_btn = (Button) findViewById(R.id.pwd_setting_finish_btn);
		pwd_setting_remind_check = (CheckBox) findViewById(R.id.pwd_setting_remind_check);
		pwd_setting_show_pwd = (CheckBox) findViewById(R.id.pwd_setting_show_pwd);
	}

	private void initData() {
		// 判断是否为初次设置
		isFirstSetting = getIntent().getBooleanExtra(EXTRA_TYPE_IS_FIRST,
				false);
		if (isFirstSetting) {
			getTopRightTextView().setVisibility(View.VISIBLE);
			getTopRightTextView().setText("跳过");
			pwd_setting_remind_check.setVisibility(View.VISIBLE);
		}
		passWordBiz = new PassWordBizImpl();
	}

	private void initEvent() {
		getTopLeftImageView().setOnClickListener(this);
		if (isFirstSetting) {
			// The skip button's listener is only registered in first-time mode, matching its
			// visibility in initData.
			getTopRightTextView().setOnClickListener(this);
		}
		pwd_setting_finish_btn.setOnClickListener(this);
		pwd_setting_pwd_et.addTextChangedListener(this);
		pwd_setting_show_pwd.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_iv_left: {
			finish();
		}
			break;
		case R.id.title_tv_right: {
			// Skip and finish both persist the remind choice first; the back arrow does not.
			saveRemindShared();
			finish();
		}
			break;
		case R.id.pwd_setting_finish_btn: {
			saveRemindShared();
			setPassword();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置密码
	 */
	private void setPassword() {
		showLoadingDialog();
		// The first argument is always passed empty, and only the typed password is sent.
		passWordBiz.setPwdUpdate("", pwd_setting_pwd_et.getText().toString(),
				this);
	}

	private void saveRemindShared() {
		// 是否选择下次不提醒
		if (isFirstSetting) {
			// The preference is only ever written as "true" here. Leaving the box unchecked does
			// not clear an earlier value.
			if (pwd_setting_remind_check.isChecked()) {
				AppUtil.putString(getApplicationContext(), "true",
						REMIND_SHARED);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (LoginUtils.authPwd(pwd_setting_pwd_et.getText().toString())) {
			pwd_setting_finish_btn.setEnabled(true);
		} else {
			pwd_setting_finish_btn.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onPwdUpdateSuccess(String result) {
		hideLoadingDialog();
		// A parse or runtime error from processContent is only printed. The loading dialog is
		// already hidden, so the screen stays usable.
		try {
			processContent(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPwdUpdateFail(String failStr) {
		hideLoadingDialog();
		AppUtil.makeText(getApplicationContext(), getResources().getString(
				R.string.server_error));
	}

	private void processContent(String result) throws Exception {
		ResultInfo info = new Gson().fromJson(result, ResultInfo.class);
		switch (info.ret) {
		// Only ret 0 closes the screen. Codes other than 0, -1 and -2 give no feedback.
		case 0:
			// 设置密码成功
			finish();
			break;
		case -2:
			// 原密码错误
			AppUtil.makeText(getApplicationContext(), getResources()
					.getString(R.string.oldpw_error));
			break;
		case -1:
			// 抱歉，服务器开小差啦，请稍后再试
			AppUtil.makeText(getApplicationContext(), getResources()
					.getString(R.string.server_error));
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			pwd_setting_pwd_et
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
			// Changing the transformation method can move the cursor, so it is put back at the end
			// of the text.
			pwd_setting_pwd_et.setSelection(pwd_setting_pwd_et.getText()
					.length());
		} else {
			pwd_setting_pwd_et
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
			pwd_setting_pwd_et.setSelection(pwd_setting_pwd_et.getText()
					.length());
		}
	}
}
