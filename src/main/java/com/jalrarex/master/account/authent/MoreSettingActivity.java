/*
 * Shows a settings menu with a back icon and three rows. The rows open the operating rules or the
 * cooperation agreement through H5Utils, or the about-app screen. The activity itself is the
 * single click listener and dispatches on view id.
 */
package com.jalrarex.master.account.authent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalrarex.master.R;
import com.jalrarex.master.account.SettingAboutAppActivity;
import com.jalrarex.master.base.H5Utils;
import com.jalrarex.master.base.activity.BaseActivity;

/**
 * 更多设置界面
 */
public class MoreSettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_setting);
        initView();
    }

    private void initView() {
        showTopView(true);
        setTopTitleText(getResources().getString(R.string.more));
        getTopLeftImageView().setOnClickListener(this);
        // The rows are not stored in fields. Their only behaviour is the click listener set here.
        findViewById(R.id.rl_setting_rule).setOnClickListener(this);
        findViewById(R.id.rl_setting_about).setOnClickListener(this);
        findViewById(R.id.rl_setting_agreement).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click on any view not listed below is ignored.
        switch (v.getId()) {
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.rl_setting_rule://运营规则
                H5Utils.intentRules(this);
                break;
            case R.id.rl_setting_agreement://合作协议
                H5Utils.intentAuthAgree(this);
                break;
            case R.id.rl_setting_about://关于应用
                startActivity(new Intent(this, SettingAboutAppActivity.class));
                break;
        }
    }
}
