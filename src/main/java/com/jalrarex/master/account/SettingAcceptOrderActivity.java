/*
 * Inflates the accept-order settings layout, binds the time-range, distance and type views, and
 * registers this activity as click listener on four rows and on the title's back arrow. onClick
 * acts only on the back arrow, which finishes the activity; taps on the rows fall through the
 * switch.
 */
package com.jalrarex.master.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.base.TitleRelativeLayout;

/**
 * @ Description :  接单设置
 */
public class SettingAcceptOrderActivity extends Activity implements View.OnClickListener {

    public  static String TAG = "SettingAcceptOrderActivity";
    private TextView tv_time_range;//时间范围
    EditText tv_distance;          //距离
    private TextView tv_type;      //类型


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_accept_order);
        init();
    }

    private void init() {
        TitleRelativeLayout trl_layout = (TitleRelativeLayout) findViewById(R.id.rtl_setting_title);
        // The view returned by getTitleLeft reaches onClick with id title_iv_left.
        trl_layout.getTitleLeft().setOnClickListener(this);
        tv_time_range = (TextView) findViewById(R.id.tv_time_range);
        // The distance field is an EditText, unlike the two TextViews beside it, so it can be
        // typed into directly.
        tv_distance = (EditText) findViewById(R.id.et_distance);
        tv_type     = (TextView) findViewById(R.id.tv_type);

        findViewById(R.id.rl_time_range).setOnClickListener(this);
        findViewById(R.id.rl_distance).setOnClickListener(this);
        findViewById(R.id.rl_type).setOnClickListener(this);
        findViewById(R.id.rl_brand).setOnClickListener(this); //品牌
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // title_iv_left is the only id handled, so any other registered view does nothing
            // here.
            case R.id.title_iv_left:
                finish();
                break;
        }

    }
}
