/*
 * Lets the user switch voice and vibration-style ("shock") message alerts on or off, storing each
 * checkbox state as the text "true" or "false" through AppUtil under the keys "message_voice" and
 * "message_shock". The stored values are read back on create and pushed into the checkboxes, and
 * the title's left button closes the screen.
 */
package com.jalrarex.master.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalrarex.common.AppUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.TitleRelativeLayout;

public class SettingNotificationActivity extends Activity implements View.OnClickListener{
	private CheckBox message_setting_voice_cb, message_setting_shock_cb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notification);
		message_setting_voice_cb = (CheckBox)findViewById(R.id.message_setting_voice_cb);
		// Each change is saved at once, so there is no separate save step.
		message_setting_voice_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtil.putString(getApplicationContext(), isChecked+"", "message_voice");
			}
		});
		message_setting_shock_cb = (CheckBox)findViewById(R.id.message_setting_shock_cb);
		message_setting_shock_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtil.putString(getApplicationContext(), isChecked+"", "message_shock");
			}
		});
		TitleRelativeLayout layout = ((TitleRelativeLayout)findViewById(R.id.trl_change_layout));
		layout.getTitleLeft().setOnClickListener(this);
		// A key that has never been written falls back to "true", so both options start switched
		// on.
		boolean message_voice = Boolean.parseBoolean(AppUtil.getString(getApplicationContext(), "message_voice", "true"));
		boolean message_shock = Boolean.parseBoolean(AppUtil.getString(getApplicationContext(), "message_shock", "true"));
		// The listeners are already attached at this point, so if setChecked changes a box's
		// state, its listener writes that same value back to storage.
		message_setting_voice_cb.setChecked(message_voice);
		message_setting_shock_cb.setChecked(message_shock);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		default:
			break;
		}
		
	}
}
