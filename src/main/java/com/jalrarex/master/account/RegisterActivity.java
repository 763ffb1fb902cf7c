/*
 * Runs phone-number registration in two server calls to C.php.register: op 1 asks for a
 * verification code for the typed number, and op 2 submits phone, code, password and invitation
 * code. Tapping get-code swaps the button for a waiting label, then after 500 ms starts a
 * countdown and sends the op 1 request; the countdown brings the button back when recLen reaches
 * zero. An op 2 reply with ret 0 saves the user, starts the messaging client, creates the user's
 * message table, queues a welcome message and opens HomeActivity. One TextWatcher shared by three
 * fields enables the register button only while all of them are non-empty.
 */
package com.jalrarex.master.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.DateUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.TimerUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AppSQLite;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.H5Utils;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.MessageProtocol;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.message.MasterMessageInfo;
import com.jalrarex.master.net_manage.ClientManage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 *  注册
 *
 */
public class RegisterActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {

    public static final String TAG = "RegisterActivity";

    private TitleRelativeLayout register_title;//返回按钮
    private EditText et_phone, et_pwd, et_code, et_inivaCode;
    private ImageView iv_clear;
    private TextView tv_getCode, tv_waitCode;
    private Button register_btn;
    /**
     * Created on the first code request and reused for every later one.
     */
    private TimerUtil timerUtil;

    /**
     * Phone number read from the text box on each get-code or register click; getRegisterCode and
     * initAppData read this field, so they use the number as it was at the last click.
     */
    private String userName;
    /**
     * Countdown value shown in tv_waitCode; it starts at 60 and is set back to 60 when it reaches
     * zero.
     */
    private int recLen = 60;
    /**
     * Created on the main thread, so the delayed get-code runnable runs on the UI thread and may
     * update views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }

    private void init() {
        register_title = (TitleRelativeLayout) findViewById(R.id.register_title);
        register_title.getTitleLeft().setOnClickListener(this);
        tv_waitCode = (TextView) findViewById(R.id.wait_register_code);
        tv_getCode = (TextView) findViewById(R.id.get_register_code);
        et_phone = (EditText) findViewById(R.id.register_et_phont);
        et_pwd = (EditText) findViewById(R.id.register_pwd_et);
        et_code = (EditText) findViewById(R.id.register_et_code);
        iv_clear = (ImageView) findViewById(R.id.register_clear_phone);
        et_inivaCode = (EditText) findViewById(R.id.register_et_invicode);

        et_phone.addTextChangedListener(this);
        et_pwd.addTextChangedListener(this);
        et_code.addTextChangedListener(this);
        iv_clear.setOnClickListener(this);

        register_btn = (Button) findViewById(R.id.register_btn);
        register_btn.setOnClickListener(this);

        CheckBox checkBox = (CheckBox) findViewById(R.id.regiter_show_pwd);
        checkBox.setOnCheckedChangeListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        findViewById(R.id.tv_register_agreement).setOnClickListener(this);
        findViewById(R.id.register_background_layout).setOnClickListener(this);
        findViewById(R.id.get_register_code).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(RegisterActivity.TAG);
        MobclickAgent.onResume(this);
        MobclickAgent.onEvent(this, "register_1001"); // 打开注册
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(RegisterActivity.TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null); // the pending code request and the countdown
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.register_clear_phone:
                et_phone.setText("");
                break;
            case R.id.get_register_code:
                userName = et_phone.getText().toString();
                // Only the length is checked: any text of 11 or more characters passes, while 10
                // characters shows the phone_tip1 toast.
                if (!TextUtils.isEmpty(userName) && userName.length() >= 11) {
                    tv_getCode.setVisibility(View.GONE);
                    tv_waitCode.setVisibility(View.VISIBLE);
                    tv_waitCode.setText("正在获取...");
                    // The request and the countdown start 500 ms after the label switch; the
                    // countdown starts even if the request later fails, so the get-code button
                    // stays hidden until recLen reaches zero.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startTimer();
                            getRegisterCode();
                        }
                    }, 500);
                    MobclickAgent.onEvent(this, "register_1002"); // 获取验证码
                } else {
                    AppUtil.makeText(this, getResources().getString(R.string.phone_tip1));
                }
                break;
            case R.id.register_background_layout:
                AppUtil.closeInputMethod(this, et_phone);
                break;
            // Register sends whatever is typed; only the password length is checked in register,
            // and the button is enabled only while all three fields are non-empty.
            case R.id.register_btn:
                userName = et_phone.getText().toString();
                String pwd = et_pwd.getText().toString();
                String code = et_code.getText().toString();
                register(userName, pwd, code);
                break;
            case R.id.tv_register_agreement:
                H5Utils.intentServiceAgreement(this);
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void getRegisterCode() {
        RequestParams params = new RequestParams();
        params.put("phone", userName);
        params.put("op", "1");
        // The reply is parsed as UserInfo; only the listed ret codes show a message, so any other
        // value, including success, leaves the countdown label as the only feedback.
        RequestClient.request(Constant.REQUEST_POST, C.php.register, params, new AsyncHttpResponseHandler_Coustom(this) {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                LogUtil.d(TAG , "[register] content: " + content);
                try {
                    UserInfo result = new Gson().fromJson(content, UserInfo.class);
                    switch (result.ret) {
                        case -1://服务端错误
                            AppUtil.makeText(RegisterActivity.this, getResources().getString(R.string.server_error));
                            break;
                        case 20005://手机号已经注册
                            AppUtil.makeText(RegisterActivity.this, getResources().getString(R.string.phone_register));
                            break;
                        case 20015://超过24h限制
                            AppUtil.makeText(RegisterActivity.this, getResources().getString(R.string.request_overrun_24h));
                            break;
                        case 20016://30分钟内重复申请
                            AppUtil.makeText(RegisterActivity.this, getResources().getString(R.string.request_overrun_30m));
                            break;
                    }
                } catch (JsonSyntaxException e) {
                    LogUtil.e(TAG , "[register] Exception");
                    AppUtil.makeText(RegisterActivity.this, getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AppUtil.makeText(RegisterActivity.this, getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * 注册
     */
    private void register(String userName, String pwd, String code) {
        // Passwords shorter than 6 characters never reach the server: for "12345" the field is
        // cleared and its hint turns red.
        if (!TextUtils.isEmpty(pwd) && pwd.length() >= 6) {
            RequestParams params = new RequestParams();
            params.put("phone", userName);
            params.put("verfcode", code);
            params.put("pw", pwd);
            params.put("op", "2");
            // The invitation code is read from its field at send time and may be empty.
            params.put("invitation_code", et_inivaCode.getText().toString());
            RequestClient.request(Constant.REQUEST_POST, C.php.register, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, String content) {
                    LogUtil.d(TAG , "[register] content: " + content);
                    try {
                        // Any exception from parsing or from initAppData is caught here and shown
                        // as a server error.
                        processContent(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtil.makeText(RegisterActivity.this, getResources().getString(R.string.server_error));
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    MobclickAgent.onEvent(RegisterActivity.this, "register_1004"); // 注册失败
                    AppUtil.makeText(RegisterActivity.this, getResources().getString(R.string.server_error));
                }
            });
        } else {
            et_pwd.setText("");
            et_pwd.setHintTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Only ret 0 leads to initAppData; unlisted codes return without any message.
     */
    private void processContent(String content) throws Exception {
        UserInfo result = new Gson().fromJson(content, UserInfo.class);
        switch (result.ret) {
            case -1://服务端错误
                AppUtil.makeText(this, getResources().getString(R.string.server_error));
                break;
            case 0:
                initAppData(result);
                break;
            case 20002: //验证码错误
                AppUtil.makeText(this, getResources().getString(R.string.code_error));
                break;
            case 20005: //该号码已经注册
                AppUtil.makeText(this, getResources().getString(R.string.phone_register));
                break;
        }
    }

    /**
     * 注册成功后初始化
     */
    private void initAppData(UserInfo result) {
        // The steps below read result.data.mstid directly, so a ret 0 reply must carry user data;
        // the user is saved through AccountManager before the message index and ClientManage are
        // initialized.
        AccountManager.getInstance().saveUserInfo(result);
        MessageProtocol.initReqsIndex();
        ClientManage.getInstance().init();

        // 注册成功后,为该用户创建一个 队列消息数据表
        final String tableName = "msmq" + result.data.mstid;
        // The table name is "msmq" followed by mstid, for example msmq123 for mstid 123.
        AppSQLite.getInstantiation(this).create(tableName);

        // 注册成功后,给该用户分配 第一条欢迎消息
        createMessage(result.data.mstid);
        // Stores the string "true" with LoginActivity.FIRST_LOGIN + "_" + mstid, so this
        // first-login flag is kept per user.
        AppUtil.putString(getApplicationContext(), "true", LoginActivity.FIRST_LOGIN + "_" + result.data.mstid);

        // Keeps the registered phone number under "phont".
        AppUtil.putString(getApplicationContext(), userName, "phont");
        MobclickAgent.onEvent(this, "register_1003"); // 注册成功
        startActivity(new Intent(this, HomeActivity.class));
        // finish removes registration from the back stack, so Back from HomeActivity does not
        // return here.
        finish();
    }

    /**
     * 分配第一条消息
     */
    private void createMessage(String mstid) {
        // 注册成功后， 设置第一条欢迎消息
        MasterMessageInfo mminfo = new MasterMessageInfo();
        // Builds a single local welcome message addressed to the new mstid and hands it to
        // MainApp, with messageid 0, type 0 and empty privilege and op.
        mminfo.auth = 1;
        mminfo.title = "欢迎加入"; //消息标题
        mminfo.body = "嗨，亲爱的小帮手，终于等到你！小帮手们要记得早日完成认证升级，开启赚钱模式！"; //消息正文
        mminfo.mstid = mstid; //收件人
        mminfo.time = DateUtil.getStringToDate(DateUtil.getCurrentDate(), "yyyy-MM-dd HH:mm"); //消息时间
        mminfo.type = 0;
        mminfo.messageid = 0;
        mminfo.privilege = "";
        mminfo.op = "";
        final List<MasterMessageInfo> list = new ArrayList<MasterMessageInfo>();
        list.add(mminfo);
        MainApp.getInstance().addMessageList(1, list);
    }

    /**
     * Each call stops any running task before starting again, so repeated code requests never run
     * two countdowns at once.
     */
    private void startTimer() {
        if (timerUtil == null) {
            timerUtil = new TimerUtil(handler, new Runnable() {
                @Override
                public void run() {
                    // Decrements before displaying, so ticks show 59 down to 0; at 0 the task
                    // stops, recLen goes back to 60 and the get-code button returns.
                    tv_waitCode.setText(--recLen + "s后重试");
                    if (recLen <= 0) {
                        timerUtil.stopTimerTask();
                        recLen = 60;
                        tv_waitCode.setVisibility(View.GONE);
                        tv_getCode.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        timerUtil.stopTimerTask();
        timerUtil.startTimerTask();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 切换密码显示/隐藏
        if (isChecked) {
            // HideReturnsTransformationMethod shows the password as plain text;
            // PasswordTransformationMethod masks it again.
            et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else
            et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s is the text of whichever of the three watched fields changed, so the clear icon
        // follows the field edited last.
        if (s.length() > 0) {
            iv_clear.setVisibility(View.VISIBLE);
        } else {
            iv_clear.setVisibility(View.INVISIBLE);
        }
        // Trimmed lengths are used, so a field holding only spaces keeps the register button
        // disabled.
        if (et_phone.getText().toString().trim().length() > 0 &&
                et_pwd.getText().toString().trim().length() > 0 &&
                et_code.getText().toString().trim().length() > 0) {
            register_btn.setEnabled(true);
        } else {
            register_btn.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
