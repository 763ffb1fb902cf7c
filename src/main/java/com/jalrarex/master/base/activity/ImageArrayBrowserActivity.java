/*
 * Full-screen pager for the image paths passed in the "urls" extra, starting at the page given by
 * the "index" extra (0 when absent). The adapter builds pages on demand: each page gets a zoomable
 * PhotoView that loads the large version of its path, or a placeholder drawable when the path is
 * empty. All pages share the base class's single loading dialog, and tapping any image closes the
 * screen.
 */
package com.jalrarex.master.base.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalrarex.common.ImageLocal;
import com.jalrarex.common.PhotoView.PhotoView;
import com.jalrarex.master.R;

public class ImageArrayBrowserActivity extends BaseActivity {

	private String[] photoArray;
	private ViewPager image_array_vp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Goes through the base setContentView, so the layout sits inside the shell's content
		// frame and findViewById below still finds the pager.
		setContentView(R.layout.activity_image_array_browser);

		image_array_vp = (ViewPager) findViewById(R.id.image_array_vp);

		// A 15 dp gap between pages, converted by screen density, e.g. density 3.0 gives 45 px.
		image_array_vp.setPageMargin((int) (getResources().getDisplayMetrics().density * 15));

		// finish does not end onCreate, so the else branch is what keeps the adapter from being
		// built over a null array.
		if (!getIntent().hasExtra("urls") || getIntent().getStringArrayExtra("urls") == null) {
			finish();
		} else {
			photoArray = getIntent().getStringArrayExtra("urls");
			image_array_vp.setAdapter(new PagerAdapter() {

				@Override
				public int getCount() {
					return photoArray.length;
				}

				@Override
				public boolean isViewFromObject(View view, Object object) {
					return view == object;
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					// A new view is made for each page; the page object returned is the view
					// itself, which is why isViewFromObject compares by identity and destroyItem
					// can remove it directly.
					PhotoView pv = new PhotoView(ImageArrayBrowserActivity.this);
					pv.enable();
					pv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					if (TextUtils.isEmpty(photoArray[position])) {
						ImageLocal.LoadImage("drawable://" + R.drawable.img_changpin180, pv);
					} else {
						// The loading dialog is shared, so the first page to finish hides it even
						// if a neighbouring page is still loading.
						ImageLocal.loadImage(ImageLocal.getBigImagePath(photoArray[position]), pv, new ImageLocal.GybsImageLoadingListener() {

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
					}

					pv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
					container.addView(pv);
					return pv;
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					container.removeView((View) object);
				}
			});
			image_array_vp.setCurrentItem(getIntent().getIntExtra("index", 0));
		}
	}
}
