/*
 * Shows the certification agreement in a WebView with refuse and agree buttons. Agreeing starts
 * ActAuthTechSelect without finishing this screen, so the agreement stays on the back stack until
 * a later step closes it through the static reference.
 */
package com.jalrarex.master.account.authent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrarex.master.R;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.activity.BaseActivity;

/**
 * 认证协议: 同意后进入选择认证企业, 拒绝则返回
 */
public class Act_Auth_Agree extends BaseActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so Act_Auth_tech can close this step after
	 * submitting.
	 */
	public static Act_Auth_Agree actAuthAgree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_auth_agree);
		actAuthAgree = this;
		initView();
	}

	private void initView() {
		showTopView(true);
		setTopTitleText(R.string.authent_agree_title);
		getTopLeftImageView().setOnClickListener(this);
		WebView webview1 = (WebView) findViewById(R.id.webview1);
		// A plain WebViewClient keeps links that are tapped inside the page in this WebView
		// instead of handing them to a browser.
		webview1.setWebViewClient(new WebViewClient());
		// The same agreement page that H5Utils.intentAuthAgree opens.
		webview1.loadUrl(C.php.h5 + "auth_agreement.html");
		findViewById(R.id.textview_refuse).setOnClickListener(this);
		findViewById(R.id.textview_agree).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_iv_left:
			case R.id.textview_refuse:
				// Refusing and the title back arrow do the same thing: the screen closes and
				// nothing is sent back to the caller.
				finish();
				break;
			case R.id.textview_agree:
				// Forwards the filled real-name record to the next step.
				Intent intent = new Intent(getApplicationContext(), ActAuthTechSelect.class);
				// If this screen got no "info" extra, null is passed on, so the next step receives
				// no record either.
				intent.putExtra("info", getIntent().getSerializableExtra("info"));
				// The agreement screen is not finished here, so backing out of the next step
				// returns to it.
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		actAuthAgree = null;
	}
}
