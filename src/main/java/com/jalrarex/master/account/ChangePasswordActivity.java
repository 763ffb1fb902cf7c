/*
 * Lets a signed-in user replace their password by entering the old one and the new one twice. init
 * sends the title bar's left and right views, the forgot-password link and the background to one
 * click handler. Tapping the right view runs changePW, which checks the input locally and only
 * then calls sendRequest. sendRequest posts both passwords and reads the integer ret from the JSON
 * reply. Success closes the screen; every other outcome leaves it open with a toast.
 */
package com.jalrarex.master.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.TextWatcherUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 更改密码
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener {

	private TextView tv_right;
	private EditText et_original_pwd, et_new_pwd, et_verify_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		init();
	}

	/**
	 * 初始化数据
	 */
	private void init() {
		TitleRelativeLayout titleLayou = (TitleRelativeLayout) findViewById(R.id.trl_change_layout);
		titleLayou.getTitleLeft().setOnClickListener(this);
		tv_right = titleLayou.getTitleRight();
		tv_right.setOnClickListener(this);
		// The submit view starts disabled, so tapping it does nothing on an untouched form.
		tv_right.setEnabled(false);

		et_original_pwd = (EditText) findViewById(R.id.et_original_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_verify_pwd = (EditText) findViewById(R.id.et_verify_pwd);

		findViewById(R.id.change_password_forgetpwd_tv).setOnClickListener(this);
		findViewById(R.id.change_password_background_layout).setOnClickListener(this);
		// The submit view and all three fields go to TextWatcherUtil; apart from the line above,
		// no code here changes the submit view's enabled state.
		TextWatcherUtil.getInstantiation().textViewTouch(tv_right, et_new_pwd, et_original_pwd, et_verify_pwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_iv_left:
				finish();
				break;

			case R.id.title_tv_right:
				changePW();
				break;

			case R.id.change_password_forgetpwd_tv:
				Intent intent = new Intent(getApplicationContext(), RetrievePasswordActivity.class);
				startActivity(intent);
				break;

			case R.id.change_password_background_layout:
				// Tapping the blank background hides the soft keyboard.
				AppUtil.closeInputMethod(getApplicationContext(), v);
				break;
		}
	}

	/**
	 * 修改密码
	 */
	private void changePW() {
		String original_pwd = et_original_pwd.getText().toString();
		String new_pwd = et_new_pwd.getText().toString();
		String verify_pwd = et_verify_pwd.getText().toString();
		// Each of the three fields needs at least six characters. For example, a five-character
		// old password stops here and no request is sent.
		if(original_pwd.length() < 6 || new_pwd.length() <6 || verify_pwd.length() < 6) {
			AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.input_reset_pwd));
			return;
		}
		// Compared only after the length check, so the mismatch toast appears only for inputs that
		// are long enough.
		if(!new_pwd.equals(verify_pwd)) {
			AppUtil.makeText(this, getResources().getString(R.string.pwd_verify));
			return;
		}

		sendRequest(original_pwd, new_pwd);
	}

	/**
	 * 发送数据
	 */
	private void sendRequest(String original_pwd, String new_pwd) {

		RequestParams params = new RequestParams();
		params.put("oldpw", original_pwd);
		params.put("newpw", new_pwd);

		// Posts oldpw and newpw; the callbacks only show toasts and, on ret 0, finish this
		// activity.
		RequestClient.request(Constant.REQUEST_POST, C.php.set_pw_by_old,
				params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					LogUtil.d("", content);
					try {
						ResultInfo result = new Gson().fromJson(content, ResultInfo.class);
						// ret 0 means the password changed: toast, then close; -2 is handled below
						// and any other value shows a server error.
						if (result.ret == 0) {
							AppUtil.makeText(ChangePasswordActivity.this, getResources().getString(R.string.alter_pwd_succeed));
							ChangePasswordActivity.this.finish();
						} else if(result.ret == -2){
							// 原密码错误
							AppUtil.makeText(ChangePasswordActivity.this, getResources().getString(R.string.oldpw_error));
						} else {
							AppUtil.makeText(ChangePasswordActivity.this, getResources().getString(R.string.server_error));
						}

					} catch (JsonSyntaxException e) {
						// A reply that Gson cannot parse as ResultInfo is treated like a server
						// error.
						AppUtil.makeText(ChangePasswordActivity.this, getResources().getString(R.string.server_error));
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					// A network or HTTP failure gives the same generic toast; the fields keep
					// their input so the user can retry.
					AppUtil.makeText(ChangePasswordActivity.this, getResources().getString(R.string.server_error));
				}
			});
	}
}
