/*
 * Shows the logged-in user's profile from the user cached in AccountManager: avatar, nickname,
 * phone, city and work experience. The city can be changed through a CitySelect dialog. The choice
 * is posted to the profile endpoint, and only on ret 0 is it written into the cached user and
 * saved again. Screen size and status bar height are captured in onCreate because the city dialog
 * is built from them. The back arrow closes the screen and the rights row opens Act_Authent.
 */
package com.jalrarex.master.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.CitySelect;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.RoundImageView;
import com.jalrarex.master.R;
import com.jalrarex.master.account.authent.Act_Authent;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.MessageProtocol;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 个人资料
 * 
 */
public class PersonageDataActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "PersonageDataActivity";

	private RoundImageView ci_head;
	private TextView tv_name;
	private TextView tv_phont;
	private TextView tv_address;
	private TextView tv_worktime;

	/**
	 * Screen pixel size captured in onCreate and passed to CitySelect for laying out its dialog.
	 */
	private int width, height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal__data);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;

		init();
	}

	private void init() {
		TitleRelativeLayout trl_layout = (TitleRelativeLayout) findViewById(R.id.trl_personage_layout);
		ci_head = (RoundImageView) findViewById(R.id.ci_personal_head);
		tv_name = (TextView) findViewById(R.id.tv_personal_name);
		tv_phont = (TextView) findViewById(R.id.tv_personal_phont);
		tv_address = (TextView) findViewById(R.id.tv_personal_address);
		tv_worktime = (TextView) findViewById(R.id.tv_personal_worktime);
		trl_layout.getTitleLeft().setOnClickListener(this);
		findViewById(R.id.rl_personage_address).setOnClickListener(this);
		findViewById(R.id.rl_personage_rights).setOnClickListener(this);

		// Assumes a user is already cached; init reads its data fields directly without a null
		// check.
		final UserInfo.UserData userData = AccountManager.getInstance().getUser().data;

		if (AccountManager.getInstance().onIsAuth()) {
			// Avatar URL is the image base plus mstid plus ".jpg", for example mstid 42 gives base
			// + "42.jpg". It is loaded only for an authenticated account.
			ImageLoader.getInstance().displayImage(
					Constant.mst_image_url + userData.mstid + ".jpg", ci_head);
		}

		tv_name.setText(userData.nick);
		tv_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

			}
		});

		tv_phont.setText(userData.phone);
		tv_address.setText(userData.city);

		if (AccountManager.getInstance().onIsAuth()
				&& !TextUtils.isEmpty(userData.work_experience)) {

			// work_experience must be a decimal timestamp string; Long.parseLong throws on
			// anything else. The empty check above only skips a blank value.
			tv_worktime.setText(getFormatTime(Long
					.parseLong(userData.work_experience)));
		}
		tv_address.setText(userData.city);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.rl_personage_address:
			alterCity(view);
			break;
		case R.id.rl_personage_rights:
			startActivity(new Intent(this, Act_Authent.class));
			break;
		default:
			break;
		}
	}

	private void alterCity(View view) {
		CitySelect mCitySelect = new CitySelect(this, width, height,
				getStatusBarHeight());
		// The dialog starts from MessageProtocol.city. The selected value is only applied once the
		// server accepts it in sendRequest.
		mCitySelect.showDialog(view, MessageProtocol.city);
		mCitySelect.setOnCoallBack(new CitySelect.OnCoallBack() {

			@Override
			public void succeed(String cityString) {
				sendRequest("city", cityString, tv_address);
			}
		});

	}

	/**
	 * 获取状态栏高度
	 */
	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's own status_bar_height dimension. Returns 0 when the resource id
		// is not found, so the dialog is then laid out without that offset.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * 城市修改
	 */
	private void sendRequest(final String key, final String value,
			final TextView tv) {
		RequestParams params = new RequestParams();
		params.put(key, value);
		// Posts one key/value pair to set_profile. Callers in this class only send "city".
		RequestClient.request(Constant.REQUEST_POST,
				C.php.set_profile, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						LogUtil.d(TAG, "[setpro] content: " + content);
						try {
							ResultInfo resultInfo = new Gson().fromJson(
									content, ResultInfo.class);
							if (resultInfo.ret == 0) {
								AppUtil.makeText(PersonageDataActivity.this,
										"修改成功");
								// Only a city change updates the label and the cached user; other
								// keys would show the success toast without changing local state.
								if (key.equals("city")) {
									tv.setText(value);
									UserInfo.UserData userData = AccountManager.getInstance()
											.getUser().data;
									userData.city = value;
									// Re-saves the same cached user object after changing its
									// city, so later screens reading AccountManager see the new
									// city.
									AccountManager.getInstance().saveUserInfo(
											AccountManager.getInstance().getUser());
								}
							} else {
								AppUtil.makeText(
										PersonageDataActivity.this,
										getResources().getString(
												R.string.server_error));
							}
						} catch (JsonSyntaxException e) {
							// A malformed body is only logged, so the user sees neither the
							// success nor the error toast.
							LogUtil.e(TAG, "[setpro] Exception");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						AppUtil.makeText(PersonageDataActivity.this,
								getResources()
										.getString(R.string.server_error));
					}
				});
	}

	/**
	 * 裁剪图像
	 * 
	 * @param mAvatarUri
	 *            图像
	 * @param outputX
	 *            x值
	 * @param outputY
	 *            y值
	 * @param requestCode
	 *            请求代码
	 * @param isCrop
	 *            是否裁剪
	 */
	private void startImageAction(Uri mAvatarUri, int outputX, int outputY,
			int requestCode, boolean isCrop) {
		Intent intent = null;
		if (isCrop) {
			intent = new Intent("com.android.camera.action.CROP");
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		}
		intent.setDataAndType(mAvatarUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mAvatarUri);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 时间转换，10 位按秒、其余按毫秒处理
	 */
	private String getFormatTime(long time) {
		String timeStr = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// Chooses the unit by digit count: a 10-digit value such as 1500000000 is treated as
		// seconds and multiplied to 1500000000000 ms. Every other length, including 13, is used as
		// milliseconds. The result is formatted as year and month in GMT+8.
		switch (String.valueOf(time).length()) {
		case 10:
			timeStr = sdf.format(new Date(time * 1000));
			break;
		case 13:
			timeStr = sdf.format(new Date(time));
			break;
		default:
			timeStr = sdf.format(new Date(time));
			break;
		}
		return timeStr;
	}
}
