/*
 * Settings menu that routes each row tap. Service process, charging standard and help open pages
 * through H5Utils; notifications and more settings open activities; security first asks
 * PassWordBiz for the password state. That lookup shows a loading dialog that the
 * onPwdStateSuccess and onPwdStateFail callbacks hide. On ret 0 it opens ChangePasswordActivity
 * when has_loginpw is 1 and PasswordSettingActivity otherwise. The exit button is wired only when
 * AccountManager reports a logged-in user, and confirming logout clears the account, opens
 * LoginActivity and posts a HomeFinishEvent before finishing.
 */
package com.jalrarex.master.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.account.authent.MoreSettingActivity;
import com.jalrarex.master.account.biz.PassWordBiz;
import com.jalrarex.master.account.biz.PassWordBizImpl;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.H5Utils;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.eventbus.HomeFinishEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * @ Description : 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener,
        PassWordBiz.PassWordStateCallBack {
    public static String TAG = "SettingActivity";
    private PassWordBiz passWordBiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        init();
    }

    private void init() {
        // Each SettingActivity creates its own PassWordBizImpl. The activity passes itself to
        // getPwdState as the callback.
        passWordBiz = new PassWordBizImpl();
        TitleRelativeLayout trl_layout = (TitleRelativeLayout) findViewById(R.id.rtl_setting_title);
        trl_layout.getTitleLeft().setOnClickListener(this);
        findViewById(R.id.rl_service_porcess).setOnClickListener(this);
        findViewById(R.id.rl_charging_standard).setOnClickListener(this);
        findViewById(R.id.rl_setting_warn).setOnClickListener(this);
        findViewById(R.id.rl_setting_security).setOnClickListener(this);
        findViewById(R.id.rl_setting_problem).setOnClickListener(this);
        findViewById(R.id.rl_setting_more).setOnClickListener(this);
        // When logged out the exit button is INVISIBLE, not GONE, so it still takes up its space
        // in the layout and has no click listener.
        if (AccountManager.getInstance().getLoginStatus()) {
            findViewById(R.id.btn_setting_exit).setOnClickListener(this);
        } else {
            findViewById(R.id.btn_setting_exit).setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_service_porcess:
                H5Utils.intentServiceProcess(this);
                break;
            case R.id.rl_charging_standard:
                //+收费标准
                H5Utils.intentChargingStandard(this);
                break;
            case R.id.rl_setting_warn:
                //+消息通知界面
                startActivity(new Intent(this, SettingNotificationActivity.class));
                break;

            case R.id.rl_setting_security:
                // The loading dialog is shown before the password-state lookup, and both callbacks
                // hide it before doing anything else.
                showLoadingDialog();
                //+安全界面
                passWordBiz.getPwdState(this);
                break;

            case R.id.rl_setting_problem:
                H5Utils.intentHelp(this);
                break;

            case R.id.rl_setting_more:
                //+更多界面
                startActivity(new Intent(this, MoreSettingActivity.class));
                break;
            case R.id.btn_setting_exit:
                //+logout
                showLogoutDialog();
                break;
            case R.id.title_iv_left:
                finish();
                break;
        }

    }

    private void showLogoutDialog() {

        // The dialog has an empty title and uses exit_login_title as its message. Only onOk leads
        // to logout.
        CustomDialog.showDialogue(SettingActivity.this, "",
                getResources().getString(R.string.exit_login_title), new CustomDialog.ButtonCallBack() {
                    @Override
                    public void onOk(View v) {
                        //+clear user information
                        logout();
                    }

                    @Override
                    public void onCancel(View v) {
                        // Cancel does not log out. It only dismisses the shared
                        // CustomDialog.mLoadDialog if that dialog exists and is showing.
                        if (CustomDialog.mLoadDialog != null && CustomDialog.mLoadDialog.isShowing()) {
                            CustomDialog.mLoadDialog.dismiss();
                        }
                    }
                });
    }


    private void logout() {
        //+clean userinfo
        AccountManager.getInstance().setLogout();
        AppUtil.putString(this, "", "account");
        startActivity(new Intent(this, LoginActivity.class));
        EventBus.getDefault().post(new HomeFinishEvent(true));
        finish();
    }

    @Override
    public void onPwdStateSuccess(String result) {
        hideLoadingDialog();
        // Any exception from parsing, such as a missing "data" object, is caught and printed. The
        // user then stays on this screen with no toast.
        try {
            processContentPwdState(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPwdStateFail(String failStr) {
        hideLoadingDialog();
        AppUtil.makeText(this, getResources().getString(R.string.server_error));
    }

    private void processContentPwdState(String content) throws Exception {
        JSONObject json = new JSONObject(content);
        int ret = json.getInt("ret");
        switch (ret) {
            case 0:
                // getJSONObject and getInt throw if "data" or "has_loginpw" is missing, and
                // onPwdStateSuccess catches the exception.
                int state = json.getJSONObject("data").getInt("has_loginpw");
                if (1 == state) {
                    // a login password already exists
                    startActivity(new Intent(this, ChangePasswordActivity.class));
                } else {
                    startActivity(new Intent(this, PasswordSettingActivity.class));
                }
                break;
            // ret -1 shows the server_error toast. Any other non-zero ret is ignored and no screen
            // opens.
            case -1:
                AppUtil.makeText(this, getResources().getString(R.string.server_error));
                break;
        }
    }

}
