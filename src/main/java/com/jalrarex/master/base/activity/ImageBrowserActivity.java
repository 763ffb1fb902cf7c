/*
 * Full-screen viewer for one image whose path arrives in the "url" extra; it closes at once if
 * that extra is missing or empty. Otherwise it loads the large version into a zoomable PhotoView,
 * keeps the base class's loading dialog up until the load ends in any way, and closes when the
 * image is tapped.
 */
package com.jalrarex.master.base.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.jalrarex.common.ImageLocal;
import com.jalrarex.common.PhotoView.PhotoView;
import com.jalrarex.master.R;

public class ImageBrowserActivity extends BaseActivity {

	private PhotoView photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image_browser);
		photoView = (PhotoView) findViewById(R.id.drag_image_iv);
		if (!getIntent().hasExtra("url") || TextUtils.isEmpty(getIntent().getStringExtra("url"))) {
			finish();
		} else {
			ImageLocal.loadImage(ImageLocal.getBigImagePath(getIntent().getStringExtra("url")), photoView, new ImageLocal.GybsImageLoadingListener() {

				@Override
				public void onLoadingStarted(View view) {
					showLoadingDialog();
				}

				@Override
				public void onLoadingFailed(View view) {
					hideLoadingDialog();
				}

				@Override
				public void onLoadingCancelled(View view) {
					hideLoadingDialog();
				}

				@Override
				public void onLoadingComplete(View view) {
					hideLoadingDialog();
				}
			});
			// Zoom is enabled with rotation off, an animation duration of 250 and a 2x scale
			// ceiling; these are set after the load has started, while it may still be running.
			photoView.enable();
			photoView.setIsRotate(false);
			photoView.setAnimaDuring(250);
			photoView.setMaxScale(2.0f);
			photoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
}
