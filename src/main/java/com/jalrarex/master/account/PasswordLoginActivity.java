/*
 * Implements the phone-and-password login screen. Both input fields share one TextWatcher, and the
 * login button is enabled only while both pass the LoginUtils checks. A tap on the button shows a
 * loading dialog and hands the phone and password to LoginBiz, which answers through
 * onPwdLoginSuccess or onPwdLoginFail. A successful reply is parsed into UserInfo and branched on
 * its ret code. Only ret 0 runs initAppData, which caches the account, prepares the chat table and
 * socket, opens HomeActivity, then closes this screen.
 */
package com.jalrarex.master.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.account.biz.LoginBiz;
import com.jalrarex.master.account.biz.LoginBizImpl;
import com.jalrarex.master.account.utils.LoginUtils;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AppSQLite;
import com.jalrarex.master.base.MessageProtocol;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.eventbus.LoginActivityFinishEvent;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

/**
 * 密码登录
 * 
 */
public class PasswordLoginActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher,
		LoginBiz.PwdLoginCallback {

	private EditText pwd_login_phone_et;
	private EditText pwd_login_pwd_et;
	private ImageView pwd_login_clear_iv;
	private Button pwd_login_login_btn;
	private CheckBox pwd_login_show_pwd;
	/**
	 * Created in initData; login() relies on it being set, so initData must run before any click.
	 */
	private LoginBiz loginBiz;
	private long mTimeStamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_login);

		initView();
		initData();
		initEvent();
	}

	private void initView() {
		showTopView(true);
		setTopTitleText("密码登录");
		pwd_login_phone_et = (EditText) findViewById(R.id.pwd_login_phone_et);
		pwd_login_pwd_et = (EditText) findViewById(R.id.pwd_login_pwd_et);
		pwd_login_login_btn = (Button) findViewById(R.id.pwd_login_login_btn);
		pwd_login_show_pwd = (CheckBox) findViewById(R.id.pwd_login_show_pwd);
		pwd_login_clear_iv = (ImageView) findViewById(R.id.pwd_login_clear_iv);
	}

	private void initData() {
		loginBiz = new LoginBizImpl();
		// Prefills the phone that initAppData cached under "phont" after the last successful
		// login. An empty value leaves the field blank.
		String phone = AppUtil.getString(getApplicationContext(), "phont", "");
		if (!TextUtils.isEmpty(phone)) {
			pwd_login_phone_et.setText(phone);
			int length = phone.length();
			// Places the cursor after the prefilled number, for example at index 11 for an
			// 11-digit phone.
			pwd_login_phone_et.setSelection(length);
		}
	}

	private void initEvent() {
		getTopLeftImageView().setOnClickListener(this);
		pwd_login_show_pwd.setOnCheckedChangeListener(this);
		pwd_login_clear_iv.setOnClickListener(this);
		pwd_login_phone_et.addTextChangedListener(this);
		pwd_login_pwd_et.addTextChangedListener(this);
		pwd_login_login_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.pwd_login_clear_iv:
			pwd_login_phone_et.setText("");
			break;
		case R.id.pwd_login_login_btn:
			login();
			break;
		default:
			break;
		}
	}

	private void login() {
		mTimeStamp = System.currentTimeMillis();
		showLoadingDialog();
		// Sends the raw field texts, and the callback arrives on this activity. The button is only
		// enabled when both values pass LoginUtils, so these have already been checked.
		loginBiz.pwdLogin(pwd_login_phone_et.getText().toString(),
				pwd_login_pwd_et.getText().toString(), this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked shows the password as plain text; unchecked masks it again.
		if (isChecked) {
			pwd_login_pwd_et.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			pwd_login_pwd_et.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() > 0) {
			pwd_login_clear_iv.setVisibility(View.VISIBLE);
		} else {
			pwd_login_clear_iv.setVisibility(View.INVISIBLE);
		}
		// Recomputed on every edit of either field, so clearing either one disables the button at
		// once.
		if (LoginUtils.authPhone(pwd_login_phone_et.getText().toString())
				&& LoginUtils.authPwd(pwd_login_pwd_et.getText().toString())) {
			pwd_login_login_btn.setEnabled(true);
		} else {
			pwd_login_login_btn.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onPwdLoginSuccess(String result) {
		// Success and failure record the same analytics event. initAppData records a separate one
		// only when ret is 0.
		MobclickAgent.onEvent(getApplicationContext(), "login_1002");
		hideLoadingDialog();
		processContent(result);
	}

	@Override
	public void onPwdLoginFail(String failStr) {
		MobclickAgent.onEvent(getApplicationContext(), "login_1002");
		hideLoadingDialog();
		AppUtil.makeText(this,
				getResources().getString(R.string.server_error));
	}

	private void processContent(String result) {
		// The result is a JSON body whose ret field selects the message shown. A ret value not
		// listed below gives the user no feedback.
		UserInfo info = new Gson().fromJson(result, UserInfo.class);
		switch (info.ret) {
		case 0:
			// 登陆成功
			initAppData(info);
			break;
		case -1:
			// 抱歉，服务器开小差啦，请稍后再试
			AppUtil.makeText(this,
					getResources().getString(R.string.server_error));
			break;
		case -9:
			// 当前账号在其它手机上登录
			CustomDialog.showDialogue(this, null, getResources().getString(
					R.string.account_error_), null, getResources().getString(
					R.string.i_know), null);
			break;
		case 20001:
		case 20004:
			// 用户名或者密码错误
			AppUtil.makeText(this,
					getResources().getString(R.string.account_error));
			break;
		case 20007:
			// 账号还没有注册
			AppUtil.makeText(this,
					getResources().getString(R.string.account_no_register));
			break;
		default:
			break;
		}
	}

	/**
	 * @param info
	 *            初始化数据
	 */
	private void initAppData(UserInfo info) {
		// 数据缓存
		AppUtil.putString(getApplicationContext(), pwd_login_phone_et
				.getText().toString(), "phont");
		// 缓存用户数据
		AccountManager.getInstance().saveUserInfo(info);
		// 创建聊天数据库
		String table = "msmq" + info.data.mstid;
		// Each account gets its own table named from its mstid, so an mstid of 42 gives "msmq42".
		// It is created before the socket starts.
		AppSQLite.getInstantiation(this).create(table);
		//消息队列初始化
		MessageProtocol.initReqsIndex();
		// 登陆socket
		ClientManage.getInstance().init();
		// 关闭软键盘
		AppUtil.closeInputMethod(this, pwd_login_phone_et);

		MobclickAgent.onEvent(this, "login_1003");
		// 打开首页
		Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		startActivity(intent);

		// Posted before finish() so that other screens subscribed to LoginActivityFinishEvent can
		// close themselves as well.
		EventBus.getDefault().post(
				new LoginActivityFinishEvent(true));

		finish();
	}
}
