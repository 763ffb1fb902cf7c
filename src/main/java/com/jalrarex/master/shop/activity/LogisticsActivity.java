/*
 * Shows courier tracking for one shipment. The caller passes "corporation" and "code" extras; both
 * are shown, and the code is queried through Express. The listener's answer is posted one second
 * later on a new Handler, which hides the loading dialog and then shows either the no-data hint or
 * the trace list through LogisticsAdapter. initView must run before initData, because initData
 * writes into the views it looks up.
 */
package com.jalrarex.master.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.base.Express;
import com.jalrarex.master.base.SetForExpress;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.shop.adapter.LogisticsAdapter;

public class LogisticsActivity extends BaseActivity implements View.OnClickListener {

	private String logisticsCode;
	private String corporation;

	private TextView textView_corporation;
	private TextView textView_number;
	private RelativeLayout rl_logisticsHint;
	private LinearLayout ll_logisticsTracel;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logistics);

		initView();
		initData();
	}

	private void initData() {
		showTopView(true);
		setTopTitleText(getResources().getString(R.string.logistics_see));
		getTopLeftImageView().setOnClickListener(this);

		Intent intent = getIntent();
		corporation = intent.getStringExtra("corporation");
		logisticsCode = intent.getStringExtra("code");
		// Only the code is tested; when it is missing the method returns before the dialog and the
		// query, leaving both labels empty.
		if (TextUtils.isEmpty(logisticsCode) || TextUtils.isEmpty(logisticsCode)) {
			return;
		}
		showLoadingDialog();
		textView_corporation.setText(corporation);
		textView_number.setText(logisticsCode);

		Express express = new Express();
		express.QueryExpress(logisticsCode, new Express.QueryListener() {

			@Override
			public void onListener(final boolean flag, final SetForExpress ret) {
				// The one-second post keeps the loading dialog up at least that long after the
				// answer comes back, and new Handler() binds to the looper of the thread that
				// calls onListener.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						hideLoadingDialog();
						// flag false shows the hint and does not touch the trace list.
						if (!flag) {
							rl_logisticsHint.setVisibility(View.VISIBLE);
						} else {
							updateUi(ret);
						}
					}

				}, 1000);
			}
		});
	}

	private void updateUi(SetForExpress dataInfo) {
		// A successful query hides the hint and shows the trace section.
		rl_logisticsHint.setVisibility(View.GONE);
		ll_logisticsTracel.setVisibility(View.VISIBLE);
		// A new adapter is built from dataInfo.data on each call, replacing any rows shown before.
		LogisticsAdapter adapter = new LogisticsAdapter(LogisticsActivity.this, dataInfo.data);
		listView.setAdapter(adapter);
	}

	private void initView() {
		textView_corporation = (TextView) findViewById(R.id.tv_logistics_corporation);
		textView_number = (TextView) findViewById(R.id.tv_logistics_number);

		rl_logisticsHint = (RelativeLayout) findViewById(R.id.rl_logisticsHint);
		ll_logisticsTracel = (LinearLayout) findViewById(R.id.ll_logistics_trace);

		listView = (ListView) findViewById(R.id.listView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			this.finish();
			break;
		default:
			break;
		}
	}

}
