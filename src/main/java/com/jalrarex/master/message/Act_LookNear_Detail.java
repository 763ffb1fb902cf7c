/*
 * Displays one LookNearInfo received from the list screen and offers actions on it. initData
 * unpacks the entry from the "LookNear" key of the "bundle" extra and writes its fields into the
 * views that initView looks up, so initView must run first. Tapping the icon opens an image
 * browser on the logo. The two call rows open a dialing prompt, one for the landline number and
 * one for the mobile number.
 */
package com.jalrarex.master.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.ImageLocal;
import com.jalrarex.master.R;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.base.activity.ImageBrowserActivity;

/**
 * 服务详情
 */
public class Act_LookNear_Detail extends Activity implements View.OnClickListener {

	private ImageView iv_icon;
	private TextView  tv_name,
					  tv_distance,
					  tv_address,
					  tv_intro,
					  tv_call,
					  tv_lead,
					  tv_phone;

	private LookNearInfo info;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_looknear_detail);

		initView();
		initData();

	}

	private void initView() {
		TitleRelativeLayout layout = (TitleRelativeLayout) findViewById(R.id.trl_layout);
		iv_icon = (ImageView)findViewById(R.id.iv_icon);
		tv_name = (TextView)findViewById(R.id.tv_name);
		tv_distance = (TextView)findViewById(R.id.tv_distance);
		tv_address = (TextView)findViewById(R.id.tv_address);
		tv_intro = (TextView)findViewById(R.id.tv_intro);
		tv_call = (TextView)findViewById(R.id.tv_call);
		tv_lead = (TextView)findViewById(R.id.tv_lead);
		tv_phone = (TextView)findViewById(R.id.tv_phone);


		// One listener handles every click; onClick tells the four sources apart by view id.
		layout.getTitleLeft().setOnClickListener(this);
		findViewById(R.id.relative_call).setOnClickListener(this);
		findViewById(R.id.relative_call_phone).setOnClickListener(this);
		iv_icon.setOnClickListener(this);

	}

	private void initData() {
		Intent intent = getIntent();
		if(intent != null){
			Bundle bundle = intent.getBundleExtra("bundle");
			info = (LookNearInfo) bundle.getSerializable("LookNear");
		}
		// Every line below reads from info, so this screen needs the "bundle" extra with a
		// LookNearInfo stored under "LookNear".
		ImageLocal.LoadImage(info.logo_pic,iv_icon);
		tv_name.setText(info.name);
		tv_distance.setText(info.distance);
		tv_address.setText(info.address);
		tv_intro.setText(info.intro);
		tv_call.setText(info.telephone);
		tv_lead.setText(info.lead);
		tv_phone.setText(info.phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_iv_left:
				finish();
				break;
			case R.id.iv_icon:
				Intent photointent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
				if(TextUtils.isEmpty(info.logo_pic)){
					photointent.putExtra("url", "drawable://" + R.drawable.img_qiyequan_120touxiang);
				}else {
					photointent.putExtra("url", info.logo_pic);
				}
				startActivity(photointent);
				break;
			case R.id.relative_call:
				// relative_call dials the telephone field, and relative_call_phone dials the phone
				// field.
				AppUtil.callDialog(this, v, info.telephone);
				break;
			case R.id.relative_call_phone:
				AppUtil.callDialog(this, v, info.phone);
				break;
			default:
				break;
		}
	}
}
