/*
 * Shows the installed version as "V" plus the version name from AppUtil, and passes a tap on the
 * update item to UpdateManager's request with this activity. The back arrow closes the screen.
 */
package com.jalrarex.master.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.base.UpdateManager;

public class SettingAboutAppActivity extends Activity implements View.OnClickListener {
    public  static String TAG="SettingActivity";
    private TextView argeement_version_name_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about_app);
        TitleRelativeLayout titleLayou = (TitleRelativeLayout) findViewById(R.id.agree_title);
        titleLayou.getTitleLeft().setOnClickListener(this);

        findViewById(R.id.argeement_version_update_tv).setOnClickListener(this);
        argeement_version_name_tv = (TextView) findViewById(R.id.argeement_version_name_tv);
        // The version name is looked up through the Application object rather than the activity.
        argeement_version_name_tv.setText("V" + AppUtil.getVersionName(getApplication()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.argeement_version_update_tv:
                // UpdateManager is a singleton. Each tap calls request again with this activity.
                UpdateManager.getInstance().request(this);
                break;

        }

    }

}
