/*
 * Shows the master's certification status and is the entry point to the certification flow.
 * loadData fetches the status for the current master id into mAuth_Info. onRefreshData maps the
 * identity and skill result codes to one of four views through updateState. The start button opens
 * Act_Auth_RealName, passing the previously submitted identity data when it is available. A later
 * intent carrying "state" switches the view directly without reloading.
 */
package com.jalrarex.master.account.authent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.loopj.android.http.RequestParams;

/**
 * 师傅认证主列表
 * */
public class Act_Authent extends BaseActivity implements View.OnClickListener {
	private String TAG = "Act_Authent";

	private TextView authent_top_tv,authent_request_tip1,authent_request_tip2,authent_request_tip3;

	private Button authent_start;

	/**
	 * Stays null until loadData parses a response, and the start button relies on that null check.
	 */
	private Auth_Info mAuth_Info;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_authent);
		initView();
		initEvent();
		// The request starts only after the listeners are set, so the button is already wired when
		// data arrives.
		loadData();
	}

	private void initView() {
		showTopView(true);
		setTopTitleText("师傅认证");

		authent_top_tv = (TextView) getViewById(R.id.authent_top_tv);
		authent_request_tip1 = (TextView) getViewById(R.id.authent_request_tip1);
		authent_request_tip2 = (TextView) getViewById(R.id.authent_request_tip2);
		authent_request_tip3 = (TextView) getViewById(R.id.authent_request_tip3);

		authent_start = (Button) getViewById(R.id.authent_start);
	}

	private void initEvent() {
		getTopLeftImageView().setOnClickListener(this);
		authent_start.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			finish();
			break;

		case R.id.authent_start:
			Intent intent = new Intent(this, Act_Auth_RealName.class);
			// Before the status has loaded, or if data is absent, Act_Auth_RealName starts without
			// the "info" extra.
			if (mAuth_Info != null && mAuth_Info.data != null) {
				intent.putExtra("info",	mAuth_Info.data.certification_info);
			}
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only intents that carry "state" change the view. hasExtra is checked first, so the
		// default of 0 in getIntExtra is never used here.
		if (intent != null && intent.hasExtra("state")) {
			AppUtil.makeText(getApplicationContext(), "申请成功,将会在5个工作日内进行处理");
			updateState(intent.getIntExtra("state", 0));
		}
	}

	/**
	 * 数据接口的调用获取数据
	 */
	private void loadData() {
		showLoadingView();
		RequestParams params = new RequestParams();
		params.put("master_id", AccountManager.getInstance().getUser().data.mstid);
		RequestClient.request(Constant.REQUEST_GET, C.php.certification_get, params, new AsyncHttpResponseHandler_Coustom(this) {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				hideLoadingView();
				LogUtil.d(TAG, "content: " + content);
				try {
					mAuth_Info = new Gson().fromJson(content, Auth_Info.class);
					// A nonzero ret shows the server error and keeps the layout's default views. A
					// JSON syntax error is only logged.
					if (mAuth_Info.ret == 0) {
						onRefreshData();
					} else {
						AppUtil.makeText(Act_Authent.this, getResources().getString(R.string.server_error));
					}
				} catch (JsonSyntaxException e) {
					LogUtil.e(TAG, e.toString());
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				hideLoadingView();
				AppUtil.makeText(Act_Authent.this, getResources().getString(R.string.server_error));
			}
		});
	}

	/**
	 * 根据数据内容来刷新主界面提显示的内容
	 */
	private void onRefreshData() {
		// Example: certification_result 2 with skill_result 6 shows skill_reason in tip3 and
		// selects state 3. certification_result 1 selects state 1 whatever skill_result is.
		int realName = mAuth_Info.data.certification_result;
		int detail = mAuth_Info.data.skill_result;
		switch (realName) {
		case 1:
			// 身份认证申请已提交
			updateState(1);
			break;
		case 2:
			// 身份认证通过
			switch (detail) {
			case 4:
				// 技术认证申请已提交
				updateState(1);
				break;
			// On approval, AccountManager is told auth state "2", given the work experience and
			// the certified name as nick, and has setOrderStatus(false) called. Then
			// updateState(2) closes the screen.
			case 5:
				// 技术认证通过
				AccountManager.getInstance().saveAuthState("2");
				AccountManager.getInstance().setOrderStatus(false);
				AccountManager.getInstance().setWorkExperience(mAuth_Info.data.skill.work_experience);
				AccountManager.getInstance().setNick(mAuth_Info.data.certification_info.name);
				updateState(2);
				break;
			case 6:
				// 技术认证驳回
				authent_request_tip3.setText("驳回原因:" + mAuth_Info.data.skill_reason);
				updateState(3);
				break;
			// With identity approved, any skill code other than 4, 5 or 6 is shown as pending.
			default:
				updateState(1);
				break;
			}
			break;
		case 3:
			// 身份认证驳回
			authent_request_tip3.setText("驳回原因:" + mAuth_Info.data.certification_reason);
			updateState(3);
			break;
		// Any identity code other than 1, 2 or 3 lets the user start an application.
		default:
			// 可申请认证
			updateState(0);
			break;
		}
	}

	/**
	 * Maps 0 to not applied (start button), 1 to submitted (tip2 only, no button), 2 to approved
	 * (toast and close), and 3 to rejected (tip1 and reason, retry button). Any other value leaves
	 * the views unchanged.
	 */
	private void updateState(int state) {
		switch (state) {
		case 0:
			authent_top_tv.setVisibility(View.VISIBLE);
			authent_request_tip1.setVisibility(View.GONE);
			authent_request_tip2.setVisibility(View.GONE);
			authent_request_tip3.setVisibility(View.GONE);

			authent_start.setVisibility(View.VISIBLE);
			authent_start.setText("开始填写");
			break;
		case 1:
			authent_top_tv.setVisibility(View.GONE);
			authent_request_tip1.setVisibility(View.GONE);
			authent_request_tip2.setVisibility(View.VISIBLE);
			authent_request_tip3.setVisibility(View.GONE);

			authent_start.setVisibility(View.GONE);
			break;
		case 2:
			AppUtil.makeText(getApplicationContext(), "认证通过");
			finish();
			break;
		case 3:
			authent_top_tv.setVisibility(View.GONE);
			authent_request_tip1.setVisibility(View.VISIBLE);
			authent_request_tip2.setVisibility(View.GONE);
			authent_request_tip3.setVisibility(View.VISIBLE);

			authent_start.setVisibility(View.VISIBLE);
			authent_start.setText("重新填写");
			break;
		}
	}
}
