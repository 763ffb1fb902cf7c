/*
 * Signs a user in with a phone number and a verification code, and links to registration, password
 * login and password recovery. Requests go through LoginBiz, whose callbacks this activity
 * implements. getRegisterCode asks for a code, and startTimer and stopTimer drive the resend
 * countdown. userLogin sends the phone and code, and processContent maps the reply's ret. On ret
 * 0, initAppData stores the account, prepares local storage and messaging, opens the home screen
 * and finishes this one.
 */
package com.jalrarex.master.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.DateUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SoftKeyBoardVisibleListener;
import com.jalrarex.common.TimerUtil;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.common.customview.EditTextLimit;
import com.jalrarex.master.R;
import com.jalrarex.master.account.biz.LoginBiz;
import com.jalrarex.master.account.biz.LoginBizImpl;
import com.jalrarex.master.account.utils.LoginUtils;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AppSQLite;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.MessageProtocol;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.eventbus.LoginActivityFinishEvent;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.message.MasterMessageInfo;
import com.jalrarex.master.net_manage.ClientManage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		SoftKeyBoardVisibleListener.OnSoftKeyBoardVisibleListener, LoginBiz.AuthCodeCallback,
		LoginBiz.AuthCodeLoginCallback,TextWatcher {

	public static final String TAG = "LoginActivity";

	private LoginBiz loginBiz;
	private EditText login_et_code;
	private EditTextLimit et_phone;

	private TextView get_login_code,wait_login_code;
	private Button btn_login;
	private ImageView login_appname_iv;
	private Handler handler=new Handler();
	private ScrollView login_scrollview;
	private TextView tv_login_pwd_login;
	private TimerUtil timerUtil;
	private ImageView iv_clear;
	private LinearLayout login_bg_layout;
	/**
	 * Key prefix; joined with an account's mstid, it marks that the welcome message was already
	 * created for that account.
	 */
	public static final String FIRST_LOGIN = "FIRST_LOGIN";
	/**
	 * Countdown value shown as "Ns后重试"; each timer tick lowers it and stopTimer resets it to 60.
	 */
	private int recLen = 60;
	private long mTimeStamp;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		LogUtil.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		initData();
		initEvent();

	}

	private void initView() {
		et_phone = (EditTextLimit) findViewById(R.id.login_phont_email_et);
		iv_clear = (ImageView) findViewById(R.id.clear_for_phone_);
		btn_login = (Button) findViewById(R.id.login_btn);
		login_bg_layout = (LinearLayout) findViewById(R.id.login_bg_layout);
		login_scrollview = (ScrollView) findViewById(R.id.login_scrollview);
		login_appname_iv = (ImageView) findViewById(R.id.login_appname_iv);
		tv_login_pwd_login = (TextView) findViewById(R.id.tv_login_pwd_login);
		//显示上次保存的手机号
		String phone = AppUtil.getString(getApplicationContext(), "phont", "");
		if(phone != null) {
			et_phone.setText(phone);
			et_phone.setSelection(phone.length());
		}

		login_et_code = (EditText) findViewById(R.id.login_et_code);
		get_login_code = (TextView) findViewById(R.id.get_login_code);
		wait_login_code = (TextView) findViewById(R.id.wait_login_code);
	}

	private void initData() {
		// Registered here and unregistered in onDestroy, so onFinishEvent receives events only
		// while this activity exists.
		EventBus.getDefault().register(this);

		loginBiz=new LoginBizImpl();
	}

	private void initEvent() {
		findViewById(R.id.login_close_iv).setOnClickListener(this);
		btn_login.setOnClickListener(this);
		iv_clear.setOnClickListener(this);
		login_bg_layout.setOnClickListener(this);
		tv_login_pwd_login.setOnClickListener(this);
		// Reports keyboard show and hide to onSoftKeyBoardVisible, which scrolls the form.
		new SoftKeyBoardVisibleListener().addOnSoftKeyBoardVisibleListener(this, this);

		findViewById(R.id.tv_login_forget_pwd).setOnClickListener(this);
		findViewById(R.id.tv_login_regedit).setOnClickListener(this);

		// Both fields share this watcher, so onTextChanged checks phone and code again whichever
		// field changes.
		login_et_code.addTextChangedListener(this);
		et_phone.addTextChangedListener(this);
		get_login_code.setOnClickListener(this);
	}


	@Override
	public void onResume() {

		super.onResume();
		//友盟页面计数
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		// Sends this event on every resume, not only on creation.
		MobclickAgent.onEvent(this,"login_1001");
	}


	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.login_bg_layout:
				AppUtil.closeInputMethod(this, et_phone);
				break;
			case R.id.login_close_iv:
				finish();
				break;
			case R.id.clear_for_phone_:
				et_phone.setText("");
				break;
			case R.id.get_login_code:
				getRegisterCode();
				break;
			case R.id.tv_login_regedit:
				Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(registerIntent);
				break;
			case R.id.tv_login_forget_pwd:
				Intent forgetIntent = new Intent(LoginActivity.this, RetrievePasswordActivity.class);
				startActivity(forgetIntent);
				break;
			case R.id.tv_login_pwd_login:
				Intent intent = new Intent(getApplicationContext(), PasswordLoginActivity.class);
				startActivity(intent);
				break;
			case R.id.login_btn:
				userLogin();
				break;

			default:
				break;
		}
	}

	/**
	 * 获取验证码
	 */
	private void getRegisterCode() {

		final String userName = et_phone.getText().toString();
		// Accepts only 11-digit numbers with the listed prefixes. For example, 13 followed by nine
		// digits passes, while 16 followed by nine digits fails.
		if (TextUtils.isEmpty(userName) || !userName.matches("^13[\\d]{9}$|^14[57]{1}\\d{8}$|^15[0-35-9]{1}\\d{8}$|^17[0678]{1}\\d{8}$|^18[\\d]{9}$")) {
			AppUtil.makeText(this, getResources().getString(R.string.illegal_phont));
			return;
		}else{
			// Swaps the get-code link for the status text at once, so it cannot be tapped again
			// while a request is pending; stopTimer swaps them back.
			get_login_code.setVisibility(View.GONE);
			wait_login_code.setVisibility(View.VISIBLE);
			wait_login_code.setText("正在获取...");
			// The request itself goes out 500 ms later from the handler queue.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loginBiz.getAuthCode(userName, LoginActivity.this);
				}
			}, 500);
		}
	}

	/**
	 * 开始倒计时
	 */
	private void startTimer(){
		// TimerUtil is built once and reused, so every later countdown runs the same Runnable
		// against recLen.
		if(timerUtil==null){
			timerUtil=new TimerUtil(handler, new Runnable() {
				public void run() {
					// Example: from 60, the first tick shows "59s后重试"; when the value reaches 0,
					// stopTimer ends the countdown and resets it.
					recLen--;
					wait_login_code.setText(recLen + "s后重试");
					if(recLen<=0){
						stopTimer();
					}
				}
			});
		}
		timerUtil.startTimerTask();
	}

	/**
	 * 结束倒计时
	 */
	private void stopTimer() {
		if(timerUtil!=null)
			timerUtil.stopTimerTask();
		// Reset even when no countdown ran, because the failure paths call stopTimer to bring back
		// the get-code link.
		recLen=60;
		wait_login_code.setVisibility(View.GONE);
		get_login_code.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		handler.removeCallbacksAndMessages(null); // the pending code request and the countdown
	}

	/**
	 * 登录
	 */
	private void userLogin() {
		final String phoneText = et_phone.getText().toString();
		final String code=login_et_code.getText().toString();
		mTimeStamp=System.currentTimeMillis();
		// Only the phone is checked here; the code is checked in onTextChanged, which enables the
		// login button only when both checks pass.
		if(!LoginUtils.authPhone(phoneText)){
			AppUtil.makeText(this, getResources().getString(R.string.illegal_phont));
			return;
		}

		MobclickAgent.onProfileSignIn(phoneText);  //统计用户登录的情况
		// Both login callbacks hide this dialog before handling the reply.
		showLoadingDialog();
		loginBiz.authCodeLogin(phoneText,code,this);

	}

	/**
	 * 处理登录结果
	 * @param content 登录接口返回内容
	 */
	private void processContent(final String content)throws Exception{

		final UserInfo result=new Gson().fromJson(content, UserInfo.class);
		// ret 0 logs in; -1, 20002 and 20007 show toasts; -9 shows a dialog with one button; any
		// other value shows nothing. If Gson returns null, this line throws, and
		// onAuthCodeLoginSuccess turns the exception into a server-error toast.
		switch (result.ret) {
			case 0:
				initAppData(result);
				break;
			case -1:
				AppUtil.makeText(this, getResources().getString(R.string.server_error));
				break;
			case 20002:
				AppUtil.makeText(this, getResources().getString(R.string.code_error));
				break;
			case 20007:
				AppUtil.makeText(this, getResources().getString(R.string.account_no_register));
				break;
			case -9:
				CustomDialog.showDialogue(this, null,
						getResources().getString(R.string.account_error_), null,
						getResources().getString(R.string.i_know), null);
				break;
		}
	}

	/**
	 * 登录成功加载数据
	 * @param result
	 */
	private void initAppData(UserInfo result) {
		//保存电话号码到本地
		AppUtil.putString(getApplicationContext(), et_phone.getText().toString(), "phont");
		// The whole reply is stored through AccountManager before the steps below run.
		AccountManager.getInstance().saveUserInfo(result);
		// One table per account; for example, mstid "42" gives table msmq42.
		String tableName="msmq"+result.data.mstid;
		AppSQLite.getInstantiation(this).create(tableName);

		//初始化协议信息
		MessageProtocol.initReqsIndex();
		//初始化聊天服务器
		ClientManage.getInstance().init();

		AppUtil.closeInputMethod(this, et_phone);
		MobclickAgent.onEvent(this,"login_1003");
		// Home is started first, so the password-setting screen, if started below, sits above it.
		Intent intent=new Intent(getApplicationContext(), HomeActivity.class);
		startActivity(intent);

		// The password-setting screen opens only when has_pw is 0 and the stored "REMIND_SHARED"
		// value is not "true".
		if(result.data.has_pw == 0 && !"true".equals(AppUtil.getString(getApplicationContext(), "REMIND_SHARED", "false"))) {
			Intent passwordSetting = new Intent(getApplicationContext(), PasswordSettingActivity.class);
			passwordSetting.putExtra("EXTRA_TYPE_IS_FIRST", true);
			startActivity(passwordSetting);
		}

		//需要创建新消息
		if(!"true".equals(AppUtil.getString(getApplicationContext(), FIRST_LOGIN + "_" + result.data.mstid, "false"))){
			createMessage(result.data.mstid);//创建第一条消息
			AppUtil.putString(getApplicationContext(), "true", FIRST_LOGIN + "_" + result.data.mstid);
		}

		// Finishing here keeps this screen from staying under the home screen.
		finish();

	}

	/**
	 * 处理验证码
	 * @param content 验证码接口返回内容
	 */
	private void processContentAuthCode(final String content) throws Exception{

		// Only ret 0 keeps the countdown running, because its return skips stopTimer. The listed
		// codes show toasts, and every other ret, listed or not, brings back the get-code link.
		final ResultInfo result = new Gson().fromJson(content, ResultInfo.class);
		switch (result.ret) {
			case 0:
				startTimer();
				return;
			case 20010:
				AppUtil.makeText(this, getResources().getString(R.string.code_send_error));
				break;
			case 20015:
				AppUtil.makeText(this, getResources().getString(R.string.request_overrun_24h));
				break;
			case 20016:
				AppUtil.makeText(this, getResources().getString(R.string.request_overrun_30m));
				break;
			case -1:
				AppUtil.makeText(this, getResources().getString(R.string.server_error));
				break;
		}

		stopTimer();
	}


	/**
	 * 处理退出登录
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFinishEvent(LoginActivityFinishEvent event) {
		// An event whose isFinish is false is ignored.
		if (event != null && event.isFinish) {
			finish();
		}
	}





	@Override
	public void onAuthCodeSuccess(final String result) {
		try {
			// A malformed reply is taken as a failed request: the get-code button returns.
			processContentAuthCode(result);
		} catch (Exception e) {
			e.printStackTrace();
			stopTimer();
			AppUtil.makeText(this, getResources().getString(R.string.server_error));
		}
	}

	@Override
	public void onAuthCodeFail(final String failStr) {
		// Brings back the get-code link so the user can ask again.
		stopTimer();
		AppUtil.makeText(this, getResources().getString(R.string.server_error));

	}

	@Override
	public void onAuthCodeLoginSuccess(String result) {
		// The same "login_1003" event is also sent on failure and again in initAppData, so one
		// successful login counts it twice.
		MobclickAgent.onEvent(this,"login_1003");
		hideLoadingDialog();
		try {
			processContent(result);
		} catch (Exception e) {
			e.printStackTrace();
			AppUtil.makeText(this, getResources().getString(R.string.server_error));
		}
	}

	@Override
	public void onAuthCodeLoginFail(String failStr) {
		MobclickAgent.onEvent(this,"login_1003");
		hideLoadingDialog();
		AppUtil.makeText(this, getResources().getString(R.string.server_error));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Login is enabled only while both LoginUtils checks pass.
		if(LoginUtils.authPhone(et_phone.getText().toString()) && LoginUtils.authCode(login_et_code.getText().toString())){
			btn_login.setEnabled(true);
		}else{
			btn_login.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onSoftKeyBoardVisible(boolean isVisible) {
		if(isVisible){
			// Posted rather than run at once, so the logo is measured after the current event is
			// handled.
			handler.post(new Runnable() {
				@Override
				public void run() {
					int[] topLocation=new int[2];
					login_appname_iv.getLocationOnScreen(topLocation);
					// Target is the logo's on-screen top plus the current scroll plus its height.
					// For example, top 300, scroll 0 and height 120 give 420.
					login_scrollview.smoothScrollTo(0, topLocation[1]+login_scrollview.getScrollY()+login_appname_iv.getHeight());
				}
			});
		}else{
			handler.post(new Runnable() {
				@Override
				public void run() {
					login_scrollview.smoothScrollTo(0, 0);
				}
			});
		}
	}

	/**
	 * 第一次登录创建一条数据
	 */
	private void createMessage(String mstid){
		MasterMessageInfo mminfo=new MasterMessageInfo();
		// Builds a fixed welcome message with auth 1, type 0, id 0 and empty privilege and op; the
		// time is the current date run through DateUtil with a minute-precision pattern.
		mminfo.auth=1;
		mminfo.title="欢迎加入";
		mminfo.body="嗨，亲爱的小帮手，终于等到你！小帮手们要记得早日完成认证升级，开启赚钱模式！";
		mminfo.mstid=mstid;
		mminfo.time= DateUtil.getStringToDate(DateUtil.getCurrentDate(), "yyyy-MM-dd HH:mm");
		mminfo.type=0;
		mminfo.messageid=0;
		mminfo.privilege="";
		mminfo.op="";
		List<MasterMessageInfo> list=new ArrayList<MasterMessageInfo>();
		list.add(mminfo);
		// The message is passed to MainApp as a one-item list.
		MainApp.getInstance().addMessageList(1,list);
	}

}
