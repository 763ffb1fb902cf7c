/*
 * Shows the bank card help layout without a title bar, and its back image closes the screen.
 */
package com.jalrarex.master.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.jalrarex.master.R;

public class Act_bank_help extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_bank_help);
		initView();
	}

	private void initView() {
		
		// 返回键
		ImageView ib_back = (ImageView) findViewById(R.id.imageview_back);
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
