/*
 * Takes the phone number and verification code passed in as Intent extras, lets the user type a
 * new password of at least six characters, and posts phone, code, password and type "2" to the
 * set_pw_by_phone endpoint. A ret of 0 from that call leads straight into a login request with the
 * same phone and the password held in the pwd field. A successful login saves the account,
 * prepares local message state and opens HomeActivity, while any login failure falls back to
 * LoginActivity. The reset button is disabled while the reset request is in flight, and the
 * password field's text watcher also turns it on and off.
 */
package com.jalrarex.master.account;

import android.app.Activity;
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

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AppSQLite;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.MessageProtocol;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * @Description: Reset the login password of a verified phone number, then log in with it
 */
public class ResetpwdActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {
    public final static String TAG = "ResetpwdActivity";
    private Button reset_btn;
    private EditText et_pwd;
    /**
     * Set in onClick before resetPwd runs and read again by login, so the login call sends exactly
     * the password that was just given to the reset endpoint.
     */
    private String pwd;
    /**
     * code and userName come from the extras that RetrievePasswordActivity puts in after its code
     * check returns ret 0. Each is null if its extra is missing.
     */
    private String code;
    private String userName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        init();
    }

    private void init() {
        Intent intent = getIntent();
        code = intent.getStringExtra("code");
        userName = intent.getStringExtra("userName");
        TitleRelativeLayout mTitle = (TitleRelativeLayout) findViewById(R.id.reset_title);
        // The back arrow reaches onClick with id title_iv_left, which finishes the activity.
        mTitle.getTitleLeft().setOnClickListener(this);

        reset_btn = (Button) findViewById(R.id.reset_btn);
        reset_btn.setOnClickListener(this);

        et_pwd = (EditText) findViewById(R.id.login_pwd_et);
        et_pwd.addTextChangedListener(this);

        CheckBox reset_show_pwd = (CheckBox) findViewById(R.id.reset_show_pwd);
        reset_show_pwd.setOnCheckedChangeListener(this);

        // Tapping the background hides the soft keyboard for the password field.
        findViewById(R.id.reset_pwd_background_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_pwd_background_layout:
                AppUtil.closeInputMethod(this, et_pwd);
                break;
            case R.id.reset_btn:
                pwd = et_pwd.getText().toString();

                // Input shorter than six characters clears the field and turns the hint red
                // instead of sending anything. For example, "abc12" (5) is rejected and "abc123"
                // passes. This length counts spaces, unlike the trimmed check in onTextChanged.
                if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
                    et_pwd.setText("");
                    et_pwd.setHintTextColor(getResources().getColor(R.color.red));
                    return;
                }
                resetPwd(pwd);
                break;
            case R.id.title_iv_left:
                finish();
                break;
            default:
                break;
        }
    }

    private void resetPwd(String pwd) {
        // Disabled so that no second reset request can be sent while one is pending. Each response
        // path turns it back on.
        reset_btn.setEnabled(false);
        RequestParams request = new RequestParams();
        request.put("phone", userName);
        request.put("verfcode", code);
        request.put("pw", pwd);
        // Type "2" sets this reset apart from the "0" code request and the "1" code check that
        // RetrievePasswordActivity sends to the same endpoint.
        request.put("type", "2");
        RequestClient.request(Constant.REQUEST_POST, C.php.set_pw_by_phone, request, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                LogUtil.d(TAG, "[setpwp] content: " + content);
                try {
                    Gson gson = new Gson();
                    ResultInfo bean = gson.fromJson(content, ResultInfo.class);
                    // Only ret 0 goes on to login. Any other ret, or a body that fails to parse,
                    // shows the server_error toast.
                    if(bean.ret == 0){
                        login();
                    }else{
                        AppUtil.makeText(ResetpwdActivity.this, getResources().getString(R.string.server_error));
                    }
                } catch (JsonSyntaxException e) {
                    LogUtil.e(TAG, "[setpwp] Exception");
                    AppUtil.makeText(ResetpwdActivity.this, getResources().getString(R.string.server_error));
                }
                // Re-enabled on every success path, including the one where login has just been
                // started.
                reset_btn.setEnabled(true);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                AppUtil.makeText(ResetpwdActivity.this, getResources().getString(R.string.server_error));
                reset_btn.setEnabled(true);
            }
        });
    }

    private void login() {
        RequestParams params = new RequestParams();
        params.put("phone", userName);
        params.put("pw", pwd);
        params.put("os", "2");
        RequestClient.request(Constant.REQUEST_POST, C.php.login, params,
                new AsyncHttpResponseHandler_Coustom(this) {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        reset_btn.setEnabled(true);
                        LogUtil.d(TAG, "[login] content: " + content);
                        try {
                            Gson gson = new Gson();
                            UserInfo bean = gson.fromJson(content, UserInfo.class);
                            // ret 0 hands the parsed user to initAppData. Any other ret, a parse
                            // failure or a network failure opens LoginActivity without finishing
                            // this activity.
                            if(bean.ret == 0){
                                initAppData(bean);
                            }else{
                                startActivity(new Intent(ResetpwdActivity.this,LoginActivity.class));
                            }
                        } catch (JsonSyntaxException e) {
                            LogUtil.e(TAG, "[login] Exception");
                            startActivity(new Intent(ResetpwdActivity.this,LoginActivity.class));
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        reset_btn.setEnabled(true);
                        startActivity(new Intent(ResetpwdActivity.this,LoginActivity.class));
                    }
                });
    }

    /**
     * A ret of 0 must carry data here, because bean.data.phone is read directly. The user info is
     * saved, and the message table and indexes set up as the other logins do, before the client
     * manager starts and HomeActivity opens.
     */
    private void initAppData(UserInfo bean) {
        AccountManager.getInstance().saveUserInfo(bean);
        AppUtil.putString(getApplicationContext(),bean.data.phone,"phont");
        // The table name is "msmq" followed by the mstid from the login data, so each account gets
        // its own table.
        AppSQLite.getInstantiation(this).create("msmq" + bean.data.mstid);
        MessageProtocol.initReqsIndex();
        ClientManage.getInstance().init();
        // finish after starting HomeActivity takes this screen off the back stack, so Back does
        // not return to the reset form.
        startActivity(new Intent(ResetpwdActivity.this,HomeActivity.class));
        finish();
    }

    private void skipActivity(){
        startActivity(new Intent(this,HomeActivity.class));
        finish();
    }

    // 显示或隐藏密码
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // When checked, HideReturnsTransformationMethod shows the password as plain text. When
        // unchecked, PasswordTransformationMethod masks it again.
        if (isChecked) {
            et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }else{
            et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button is enabled whenever the trimmed text is non-empty. The six-character rule is
        // enforced only on click, so "abc" enables the button but is then rejected.
        if(et_pwd.getText().toString().trim().length()>0){
            reset_btn.setEnabled(true);
        }else{
            reset_btn.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
