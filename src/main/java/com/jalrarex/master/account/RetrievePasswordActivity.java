/*
 * Collects a phone number and a verification code, then sends two kinds of request to the
 * set_pw_by_phone endpoint through sendRequest: type "0" asks for a code to be sent, and type "1"
 * checks the entered code. Asking for a code swaps the get-code label for a countdown label, waits
 * half a second on the shared handler, then starts a 60-step countdown and sends the request. A
 * ret of 0 from the check opens ResetpwdActivity with the phone and code as extras. The userName
 * and code fields are read from the inputs just before each request. The handler given to
 * TimerUtil is cleared in onDestroy.
 */
package com.jalrarex.master.account;

import android.app.Activity;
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.TimerUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.loopj.android.http.RequestParams;

/**
 * @Description: Retrieve password: request and verify a phone verification code
 */
public class RetrievePasswordActivity extends Activity implements View.OnClickListener,TextWatcher {
    public final static String TAG = "RetrievePasswordActivity";
    private EditText et_phont;
    private EditText et_code;
    private TextView tv_getCode;
    private TextView tv_waitCode;
    private Button reset_btn;
    private ImageView iv_clear;
    private TimerUtil timerUtil;
    /**
     * Steps left in the countdown. It is decremented before it is shown and goes back to 60 when
     * it reaches 0.
     */
    private int recLen = 60;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread and can update views.
     */
    private Handler handler = new Handler();
    /**
     * userName and code feed the request parameters in sendRequest and the extras passed to
     * ResetpwdActivity.
     */
    String userName;
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        init();
    }

    private void init() {

        TitleRelativeLayout mTitle = (TitleRelativeLayout) findViewById(R.id.reset_title);
        mTitle.getTitleLeft().setOnClickListener(this);
        iv_clear = (ImageView) findViewById(R.id.reset_clear_phone);
        iv_clear.setOnClickListener(this);
        findViewById(R.id.get_reset_code).setOnClickListener(this);
        reset_btn = (Button) findViewById(R.id.reset_btn);
        reset_btn.setOnClickListener(this);

        et_phont = (EditText) findViewById(R.id.reset_phont_email_et);
        // Both input fields share this activity as their TextWatcher, so any edit re-checks both
        // fields in onTextChanged.
        et_phont.addTextChangedListener(this);

        et_code = (EditText) findViewById(R.id.reset_code);
        et_code.addTextChangedListener(this);
        // Same view as the get_reset_code click target. It is hidden while the countdown label is
        // shown.
        tv_getCode = (TextView) findViewById(R.id.get_reset_code);
        tv_waitCode = (TextView) findViewById(R.id.wait_reset_code);

        findViewById(R.id.reset_background_layout).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null); // the pending code request and the countdown
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_btn:
                next();
                break;
            case R.id.reset_clear_phone:
                et_phont.setText("");
                break;
            case R.id.reset_background_layout:
                AppUtil.closeInputMethod(this, et_phont);
                break;
            case R.id.get_reset_code:
                getCode();
                break;
            case R.id.title_iv_left:
                finish();
                break;
            default:
                break;
        }
    }

    // type "0" requests a verification code, type "1" verifies the entered code
    private void sendRequest(final String type){
        RequestParams params = new RequestParams();
        params.put("phone", userName);
        params.put("type", type);
        params.put("verfcode", code);
        RequestClient.request(Constant.REQUEST_POST, C.php.set_pw_by_phone, params,
                new AsyncHttpResponseHandler_Coustom(this) {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        LogUtil.d(TAG, "[setpwp] content: " + content);

                        try {
                            Gson gson = new Gson();
                            ResultInfo bean = gson.fromJson(content, ResultInfo.class);

                            // For a code request, ret -1, 20015 and 20016 show the server_error,
                            // request_overrun_24h and request_overrun_30m toasts. Any other ret,
                            // including 0, shows nothing, and the countdown started in requestCode
                            // keeps running in every case.
                            if("0".equals(type)){
                                switch(bean.ret){
                                    case -1:
                                        AppUtil.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.server_error));
                                        break;
                                    case 20015:
                                        AppUtil.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.request_overrun_24h));
                                        break;
                                    case 20016:
                                        AppUtil.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.request_overrun_30m));
                                        break;
                                    default:
                                        break;
                                }
                            }else if("1".equals(type)){
                                // Only ret 0 opens ResetpwdActivity, and this activity stays in
                                // the back stack beneath it. ret 20002 shows code_error, -1 shows
                                // server_error, and other values show nothing.
                                switch(bean.ret){
                                    case 0:
                                        Intent intent = new Intent(getApplicationContext(),ResetpwdActivity.class);
                                        intent.putExtra("code",code);
                                        intent.putExtra("userName",userName);
                                        startActivity(intent);
                                        break;
                                    case -1:
                                        AppUtil.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.server_error));
                                        break;
                                    case 20002:
                                        AppUtil.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.code_error));
                                        break;
                                    default:
                                        break;
                                }
                            }  
                        } catch (JsonSyntaxException e) {
                            LogUtil.e(TAG, "[setpwp] Exception");
                            AppUtil.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.server_error));
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        AppUtil.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.server_error));
                    }
                });
    }
    
    private void startTimer(){
        // The TimerUtil is created once and reused, so later code requests restart the same
        // Runnable with recLen already reset to 60.
        if (timerUtil == null) {
            timerUtil = new TimerUtil(handler, new Runnable() {
                @Override
                public void run() {
                    // The first tick turns 60 into 59 and shows "59s后重试". On the tick where recLen
                    // reaches 0, the timer stops, recLen goes back to 60 and the get-code label
                    // replaces the countdown label.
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
        timerUtil.startTimerTask();
    }
    
    private void next(){
        userName = et_phont.getText().toString();
        // The pattern accepts 11-digit numbers that start with 13, 145, 147, 15 followed by any
        // digit except 4, 170, 176, 177, 178, or 18. For example, 13900000000 passes and
        // 15400000000 fails. The code field is not checked here, because the button is enabled
        // only when both trimmed fields are non-empty.
        if(!TextUtils.isEmpty(userName) && userName.matches("^13[\\d]{9}$|^14[57]{1}\\d{8}$|^15[0-35-9]{1}\\d{8}$|^17[0678]{1}\\d{8}$|^18[\\d]{9}$")){
            code = et_code.getText().toString();
            sendRequest("1");
        }else{
            AppUtil.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.phone_tip1));
        }
    }

    private void getCode(){
        userName = et_phont.getText().toString();
        // Same phone pattern as next(). The code field is not read, since the server sends the
        // code in reply.
        if(!TextUtils.isEmpty(userName) && userName.matches("^13[\\d]{9}$|^14[57]{1}\\d{8}$|^15[0-35-9]{1}\\d{8}$|^17[0678]{1}\\d{8}$|^18[\\d]{9}$")){
            requestCode();
        }else{
            AppUtil.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.phone_tip1));
        }
    }
    
    private void requestCode() {
        // The get-code label is hidden before the delay, so it cannot be tapped again until the
        // countdown finishes and shows it again.
        tv_getCode.setVisibility(View.GONE);
        tv_waitCode.setVisibility(View.VISIBLE);
        tv_waitCode.setText("正在获取...");

        // After 500 ms the countdown starts first, and then the type "0" request is sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTimer();
                sendRequest("0");
            }
        }, 500); // 0.5秒后执行
    }

    private void verifyCode() {
        Intent intent = new Intent(this, ResetpwdActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("userName", userName);
        startActivity(intent);
    }

    private boolean verifyText(String phoneText, String codeText) {
        if (TextUtils.isEmpty(phoneText)) {
            AppUtil.makeText(this, getResources().getString(R.string.phone_is_null));
            return false;
        } else if (!phoneText
                .matches("^13[\\d]{9}$|^14[57]{1}\\d{8}$|^15[0-35-9]{1}\\d{8}$|^17[0678]{1}\\d{8}$|^18[\\d]{9}$")) {
            AppUtil.makeText(this, getResources().getString(R.string.user_name_disable));
            return false;
        } else if (TextUtils.isEmpty(codeText)) {
            AppUtil.makeText(this, getResources().getString(R.string.code_is_null));
            return false;
        }

        return true;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s is the text of whichever field fired, phone or code, so the clear icon follows the
        // field that was edited last.
        if(s.length()>0){
            iv_clear.setVisibility(View.VISIBLE);
        }else{
            iv_clear.setVisibility(View.INVISIBLE);
        }
        // Both trimmed fields must be non-empty to enable the button. For example, a phone number
        // with an empty code keeps it disabled.
        if(et_phont.getText().toString().trim().length()>0 && et_code.getText().toString().trim().length()>0){
            reset_btn.setEnabled(true);
        }else{
            reset_btn.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


}
