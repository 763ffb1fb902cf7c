/*
 * Shows one device from a service order (name, serial, user fault text, chosen option labels and
 * user photos) and, in edit mode, lets the master record a diagnosis text plus three photos and
 * send them back. Intent extras feed initView and initData, then onDownLoadWrongDescription
 * fetches any stored result over the socket client, decoding a protobuf body whose photo field
 * holds JSON. Photos live in imgFilePaths, a three-slot list shared with ImageGridViewAdapter.
 * Tapping an empty slot records its index and opens camera or album through CameraProxy, then
 * onCameraSuccess compresses the file off the UI thread and requestImage uploads it over HTTP,
 * storing the returned URL in that slot. The title's right button sends the filled slots and the
 * text with Send_set_master_maintenance_result and closes the screen on success.
 */
package com.jalrarex.master.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import base.Base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.ImageLocal;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.common.customview.EditTextLimit;
import com.jalrarex.common.model.Attachment;
import com.jalrarex.common.photo.CameraCore;
import com.jalrarex.common.photo.CameraProxy;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.ImageResultInfo;
import com.jalrarex.master.base.PhotoUtil;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.base.activity.ImageArrayBrowserActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.shop.ui.MyGridView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.bither.util.NativeUtil;

import report.Report;

/**
 * Implements CameraCore.CameraResult so CameraProxy can hand the picked or captured file back
 * through onCameraSuccess or onCameraFail.
 */
public class Act_Order_Device_Detail extends BaseActivity implements CameraCore.CameraResult {

	private final String TAG = "Act_Order_Device_Detail";
	private TextView TextView_name;
	private TextView TextView_sn;
	private TextView TextView_des;
	private TitleRelativeLayout titleRelative;

	/**
	 * Four fixed label slots; initData fills them from the front and hides the rest, so at most
	 * four option labels can be shown.
	 */
	private TextView[] TextView_que;
	private ImageView[] ImageView_des;

	private EditText mEdit_reason;

	private MyGridView que_des_image_gv;
	private ImageGridViewAdapter iamgeGridViewAdapter;
	/**
	 * Slot 0 is the before-service photo, slot 1 after-service, slot 2 the nameplate; null or
	 * empty means the slot has no photo yet. The adapter holds this same list, so set() followed
	 * by notifyDataSetChanged redraws the grid.
	 */
	private ArrayList<String> imgFilePaths = new ArrayList<String>();
	private CameraProxy cameraProxy;
	/**
	 * Saved in onSaveInstanceState because the camera app may run while this activity is destroyed
	 * and recreated.
	 */
	private String mPhotoPath;

	private DevNewOrder mOrder;
	private int mOrderId;
	private boolean mIsEdit = false;
	private int morderStatus;
	/**
	 * Becomes true only after a downloaded result parses; it is saved as true only in edit mode.
	 */
	private boolean mLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_order_device_detail);
		initView();
		cameraProxy = new CameraProxy(this, this);

		// initView must run first: it reads mOrder from the intent and binds the views that
		// initData fills. The download below reads mOrder.devid. A screen recreated while editing
		// keeps the photos and text it restores instead of downloading them again.
		initData();
		if (savedInstanceState != null && savedInstanceState.getBoolean("loaded")) {
			mLoaded = true;
			que_des_image_gv.setVisibility(View.VISIBLE);
		} else {
			onDownLoadWrongDescription();
		}
	}

	private void initView() {

		if (getIntent() != null) {
			mOrder = (DevNewOrder) getIntent().getSerializableExtra("device");
			mOrderId = getIntent().getIntExtra("rptid", 0);
			mIsEdit = getIntent().getBooleanExtra("edit", false);
			morderStatus = getIntent().getIntExtra("status", 0);
		}
		if (mOrder != null) {
			// Relies on enum declaration order: the diagnosis block shows for any status at or
			// after master_fixed, except wait_resolve.
			if ((morderStatus >= Report.report_status.report_status_master_fixed.ordinal()) &&
					(morderStatus != Report.report_status.report_status_wait_resolve.ordinal())) {
				findViewById(R.id.linear_diagnosis).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.linear_diagnosis).setVisibility(View.GONE);
			}


			titleRelative = (TitleRelativeLayout) findViewById(R.id.title_layout);
			titleRelative.setTitleText("服务记录");
			// title 左边
			titleRelative.getTitleLeft().setOnClickListener(new View.OnClickListener() {// 标题栏
				// 返回键
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// Edit mode shows the Done button and the editable diagnosis area and hides the
			// read-only reason text; read mode does the reverse. INVISIBLE keeps the title
			// layout's space.
			if (mIsEdit) {
				titleRelative.getTitleRight().setVisibility(View.VISIBLE);
				findViewById(R.id.realative_diagnosis).setVisibility(View.VISIBLE);
				findViewById(R.id.textview_reason).setVisibility(View.GONE);
			} else {
				titleRelative.getTitleRight().setVisibility(View.INVISIBLE);
				findViewById(R.id.realative_diagnosis).setVisibility(View.GONE);
				findViewById(R.id.textview_reason).setVisibility(View.VISIBLE);
			}

			// title 右边
			titleRelative.getTitleRight().setText("完成");
			titleRelative.getTitleRight().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					UpLoadWrongDescription();
				}
			});

			TextView_que = new TextView[4];
			TextView_que[0] = (TextView) findViewById(R.id.textview_que1);
			TextView_que[1] = (TextView) findViewById(R.id.textview_que2);
			TextView_que[2] = (TextView) findViewById(R.id.textview_que3);
			TextView_que[3] = (TextView) findViewById(R.id.textview_que4);

			ImageView_des = new ImageView[4];
			ImageView_des[0] = (ImageView) findViewById(R.id.imageView_pic1);
			ImageView_des[1] = (ImageView) findViewById(R.id.imageView_pic2);
			ImageView_des[2] = (ImageView) findViewById(R.id.imageView_pic3);
			ImageView_des[3] = (ImageView) findViewById(R.id.imageView_pic4);

			TextView_name = (TextView) findViewById(R.id.TextView_name);
			TextView_sn = (TextView) findViewById(R.id.TextView_sn);
			TextView_des = (TextView) findViewById(R.id.TextView_des);

			mEdit_reason = (EditTextLimit) findViewById(R.id.edit_reason);
			que_des_image_gv = (MyGridView) findViewById(R.id.que_des_image_gv);
			// Creates the three empty slots before the adapter is built; getCount never reports
			// more than three.
			imgFilePaths.add(null);
			imgFilePaths.add(null);
			imgFilePaths.add(null);

			// Read mode disables the field and also blocks focus on touch, so no keyboard opens.
			if (mIsEdit) {
				mEdit_reason.setEnabled(true);
			} else {
				mEdit_reason.setEnabled(false);
				mEdit_reason.setFocusableInTouchMode(false);
			}
			iamgeGridViewAdapter = new ImageGridViewAdapter(imgFilePaths, this);
			que_des_image_gv.setAdapter(iamgeGridViewAdapter);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Runs after onCreate, so these saved values replace what initView read from the intent.
		// If no list was saved, imgFilePaths stays empty and the grid shows no slots.
		mOrder = (DevNewOrder) savedInstanceState.getSerializable("order");
		mPhotoPath = savedInstanceState.getString("photopath");
		mOrderId = savedInstanceState.getInt("orderid");
		mIsEdit = savedInstanceState.getBoolean("isedit");

		imgFilePaths.clear();
		List<String> img = savedInstanceState.getStringArrayList("imgFilePaths");
		if (img != null) {
			imgFilePaths.addAll(img);
		}

		// Calling super restores view state, such as text typed into the diagnosis field; initData
		// then rebinds the order fields from the restored mOrder.
		super.onRestoreInstanceState(savedInstanceState);

		initData();
	}

	// 避免虚拟机资源被系统回收
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("order", mOrder);
		outState.putString("photopath", mPhotoPath);
		outState.putInt("orderid", mOrderId);
		outState.putBoolean("isedit", mIsEdit);
		outState.putStringArrayList("imgFilePaths", imgFilePaths);
		// A read-only screen always saves false, so after recreation it downloads the result
		// again.
		outState.putBoolean("loaded", mIsEdit && mLoaded);
		super.onSaveInstanceState(outState);
	}

	private void initData() {
		if (mOrder != null) {
			if (TextUtils.isEmpty(mOrder.sn)) {
				TextView_sn.setText("未填写");// 序列号
			} else {
				TextView_sn.setText(mOrder.sn);// 序列号
			}
			TextView_name.setText(mOrder.name);
			if (TextUtils.isEmpty(mOrder.userDes)) {
				findViewById(R.id.linear2).setVisibility(View.GONE);// 故障描述
			} else {
				TextView_des.setText(mOrder.userDes);
			}

			// k is the next free label slot, shared by the fault or install loop and the
			// maintenance label after it.
			int k = 0;
			// A zero entry skips itself and the entry after it. Example: fixId {0, 7, 3} shows
			// only option 3, because j goes 0, then 1 inside the branch, then 2 from the loop.
			for (int j = 0; j < mOrder.fixId.length; j++) {
				if (mOrder.fixId[j] == 0) {
					// 为 0 时连同下一项一起跳过
					j++;
					continue;
				}
				// Type 5 orders look up install options with the install style; every other type
				// looks up fault options.
				if (mOrder.type == 5) {
					TextView_que[k].setText(AccountManager.getInstance().getConfForInstallOption(
							mOrder.fixId[j],mOrder.dev_type));
					TextView_que[k].setBackgroundResource(R.drawable.selector_item_install_des);
				} else {
					TextView_que[k].setText(AccountManager.getInstance().getConfForFaultOption(
							mOrder.fixId[j],mOrder.dev_type));
					TextView_que[k].setBackgroundResource(R.drawable.selector_item_que_des_focu);
				}

				TextView_que[k].setVisibility(View.VISIBLE);
				k++;
			}
			// The maintenance option, when positive, takes the next free slot after the fault
			// labels.
			if (mOrder.maintainId > 0) {
				TextView_que[k].setText(AccountManager.getInstance().getConfForMainOption(mOrder.maintainId,mOrder.dev_type));
				TextView_que[k].setBackgroundResource(R.drawable.selector_item_que_main_focu);
				TextView_que[k].setVisibility(View.VISIBLE);
				k++;
			}
			// INVISIBLE rather than GONE keeps the four-slot row's spacing.
			for (; k < 4; k++) {
				TextView_que[k].setVisibility(View.INVISIBLE);
			}

			// i counts filled image views while j walks the full array, so empty entries leave no
			// gaps. Example: imgs {"", "a"} shows "a" in view 0, and tapping it opens the browser
			// at index 1 of the full array.
			final String[] imgs = mOrder.imgs;
			if (imgs.length == 0) {
				findViewById(R.id.linear1).setVisibility(View.GONE); // 图片
			} else {
				int i = 0;
				for (int j = 0; j < imgs.length; j++) {
					if (TextUtils.isEmpty(imgs[j])) {
						continue;
					}
					// Thumbnails load the small-image path; the browser receives the original
					// URLs.
					ImageLoader.getInstance().displayImage(ImageLocal.getSmallImagePath(imgs[j]), ImageView_des[i]);
					ImageView_des[i].setVisibility(View.VISIBLE);
					final int index = j;
					ImageView_des[i].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent photoIntent = new Intent(getApplicationContext(),
									ImageArrayBrowserActivity.class);
							photoIntent.putExtra("urls", imgs);
							photoIntent.putExtra("index", index);
							startActivity(photoIntent);
						}
					});
					i++;
				}
			}
		}

	}

	private void onDownLoadWrongDescription() {

		// The request is keyed by the device id and by mOrderId, which initView read from the
		// "rptid" extra.
		ClientManage.getInstance().Send_get_master_maintenance_result(mOrder.devid, mOrderId,
				new SocketCallback() {

					@Override
					public void onSuccess(GeneratedMessage head, byte[] body) {
						LogUtil.i(TAG, "Success");
						Base.gybs_rsp_head hd = (Base.gybs_rsp_head) head;
						// A non-zero header code means no stored result; the grid stays visible
						// only when editing, so photos can still be added, and mLoaded stays
						// false.
						if (hd.getRet() != 0) {
							if (!mIsEdit) {
								que_des_image_gv.setVisibility(View.GONE);
							} else {
								que_des_image_gv.setVisibility(View.VISIBLE);
							}
							return;
						}

						try {
							Report.get_master_maintenance_result_rsp bd = Report.get_master_maintenance_result_rsp
									.parseFrom(body);
							LogUtil.i(TAG, "pic:" + bd.getPicUrl());
							LogUtil.i(TAG, "content:" + bd.getResult());
							LogUtil.i(TAG, "deviceid:" + bd.getDevid());

							Gson gson = new Gson();
							Attachment atta = gson.fromJson(bd.getPicUrl(), Attachment.class);
							if (atta == null) {
								atta = new Attachment(); // an empty field: no photos yet
							}
							// Resets to exactly three null slots so slots restored earlier are not
							// mixed with the downloaded ones.
							imgFilePaths.clear();
							for (int i = imgFilePaths.size(); i < 3; i++) {
								imgFilePaths.add(null);
							}
							// Slots come from markers in each URL rather than list position. These
							// are the markers that onCameraSuccess puts into upload file names:
							// "_f_" goes to slot 0, "_b_" to slot 1, "/6_" to slot 2, and any
							// other "/5_" URL to slot 0. URLs of two characters or fewer are
							// skipped, URLs with no marker are dropped, and a later URL for the
							// same slot overwrites an earlier one.
							for (int i = 0; i < atta.pic.size(); i++) {
								String url = atta.pic.get(i).url;
								if (TextUtils.isEmpty(url) || url.length() <= 2) {
									continue;
								}
								if (url.indexOf("_f_") > 0) {
									imgFilePaths.set(0, url);
								} else if (url.indexOf("_b_") > 0) {
									imgFilePaths.set(1, url);
								} else if (url.indexOf("/6_") > 0) {
									imgFilePaths.set(2, url);
								} else if (url.indexOf("/5_") > 0) {
									imgFilePaths.set(0, url);
								}
							}
							// Counts raw attachment entries, including ones skipped above, when
							// deciding visibility in read mode.
							if (mIsEdit || atta.pic.size() > 0) {
								que_des_image_gv.setVisibility(View.VISIBLE);
							} else {
								que_des_image_gv.setVisibility(View.GONE);
							}
							String content = bd.getResult();
							// The text goes into both the editable field and the read-only label
							// because only one of them is visible in a given mode.
							mEdit_reason.setText(content);
							((TextView) findViewById(R.id.textview_reason)).setText(content);
							iamgeGridViewAdapter.notifyDataSetChanged();
							mLoaded = true;
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onSended() {

					}

					@Override
					public void onFailure(int statusCode) {
						// Status 2 and status 1 map to different messages; any other failure code
						// shows nothing.
						if (statusCode == 2) {
							AppUtil.makeText(
									Act_Order_Device_Detail.this,
									getResources().getString(R.string.server_hint6));
						}
						if (statusCode == 1) {
							AppUtil.makeText(
									Act_Order_Device_Detail.this,
									getResources().getString(R.string.server_error));
						}
					}
				});

	}

	/**
	 * Sends only the non-empty slots, in slot order. Example: {u0, null, u2} gives pic [u0, u2]; a
	 * later download puts each URL back in its slot by URL marker, not by position.
	 */
	private void UpLoadWrongDescription() {

		Attachment atta = new Attachment();

		for (int j = 0; j < imgFilePaths.size(); j++) {
			// UrlClass is an inner class, so it is created through the Attachment instance.
			Attachment.UrlClass picUrl = atta.new UrlClass();
			if (TextUtils.isEmpty(imgFilePaths.get(j))) {
				continue;
			}
			picUrl.url = imgFilePaths.get(j);
			atta.pic.add(picUrl);
		}

		Gson gson = new Gson();
		String strUrl = gson.toJson(atta);
		LogUtil.i(TAG, "pic:" + strUrl);
		String content = mEdit_reason.getText().toString();

		ClientManage.getInstance().Send_set_master_maintenance_result(mOrder.devid, mOrderId,
				strUrl, content, new SocketCallback() {

					@Override
					public void onSuccess(GeneratedMessage head, byte[] body) {

						LogUtil.i(TAG, "Success");
						Base.gybs_rsp_head hd = (Base.gybs_rsp_head) head;
						// The screen closes only when the header code and the body result are both
						// 0. A non-zero body result shows a message, and a non-zero header code
						// does nothing.
						if (hd.getRet() == 0) {
							try {
								Report.set_master_maintenance_result_rsp bd = Report.set_master_maintenance_result_rsp
										.parseFrom(body);
								int result = bd.getResult();
								if (result == 0) {
									finish();
								} else {
									AppUtil.makeText(
											Act_Order_Device_Detail.this,
											getResources().getString(R.string.server_hint6));
								}
							} catch (InvalidProtocolBufferException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onSended() {

					}

					@Override
					public void onFailure(int statusCode) {
						if (statusCode == 2) {
							AppUtil.makeText(
									Act_Order_Device_Detail.this,
									getResources().getString(R.string.server_hint6));
						}
						if (statusCode == 1) {
							AppUtil.makeText(
									Act_Order_Device_Detail.this,
									getResources().getString(R.string.server_error));
						}
					}
				});
	}

	@Override
	public void onCameraSuccess(String filePath) {
		// A path that no longer exists is ignored without any message.
		File file = new File(filePath);
		if (file.exists()) {
			// Decoding and compressing run on a worker thread; the upload is started back on the
			// UI thread because requestImage shows a dialog and later changes the adapter.
			new Thread() {
				@Override
				public void run() {
					String typeName = "";
					String typeValue = "";
					// The slot is the one recorded when the empty cell was tapped. Example: slot
					// 1, master id 42, report 100 and seconds value T give "5_42_100_b_T.jpg".
					// Slot 2 uses prefix "6" and the device id, or an empty part when mOrder is
					// null.
					switch (iamgeGridViewAdapter.getCurAddPhoto()) {
						case 0:
							typeName = "5";
							typeValue = mOrderId + "_f_";
							break;
						case 1:
							typeName = "5";
							typeValue = mOrderId + "_b_";
							break;
						case 2:
							typeName = "6";
							if (mOrder != null) {
								typeValue = mOrder.devid + "_";
							}
							break;
					}

					final String fileName = typeName + "_"
							+ AccountManager.getInstance().getUser().data.mstid
							+ "_" + typeValue + System.currentTimeMillis() / 1000 + ".jpg";
					// The compressed copy is written under the app's files directory, and that
					// copy is what gets uploaded, not the camera file.
					final String curUrl = ImageLocal.getCacheFullPath(getFilesDir()
							.getAbsolutePath(), fileName);
					Bitmap bitmap = NativeUtil.getBitmapFromFile(filePath);
					NativeUtil.compressBitmap(bitmap, curUrl);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							requestImage(new File(curUrl), fileName);
						}
					});
				}
			}.start();
		}
	}

	private void requestImage(File file, String fileName) {
		showLoadingDialog();
		RequestParams params = new RequestParams();
		// The type field matches the file-name prefix: 6 for the nameplate slot, 5 for the before
		// and after slots.
		if (iamgeGridViewAdapter.getCurAddPhoto() == 2) {
			params.put("type", "6");
		} else {
			params.put("type", "5");
		}
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Nothing is sent when the compressed file cannot be opened.
		if (inputStream != null) {
			params.put("data", inputStream, fileName);
			RequestClient.request(Constant.REQUEST_POST, C.php.mst_uploadicon, params,
					new AsyncHttpResponseHandler_Coustom(this) {
						@Override
						public void onSuccess(int statusCode, String content) {
							super.onSuccess(statusCode, content);
							hideLoadingDialog();
							LogUtil.d("requestImageUrl: ", content);

							try {
								Gson gson = new Gson();
								ImageResultInfo result = gson.fromJson(content,
										ImageResultInfo.class);
								if (result.ret == 0) {
									// The server's returned URL replaces the slot value, so slots
									// and the saved result hold remote URLs, not local files.
									imgFilePaths.set(iamgeGridViewAdapter.getCurAddPhoto(), result.data);
									iamgeGridViewAdapter.notifyDataSetChanged();
								} else {
									AppUtil.makeText(
											getApplicationContext(),
											getResources().getString(R.string.image_request_fail));
								}
							} catch (JsonSyntaxException e) {
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							hideLoadingDialog();
							AppUtil.makeText(
									Act_Order_Device_Detail.this,
									getResources().getString(R.string.server_error));// 网络加载错误
						}
					});
		}
	}

	@Override
	public void onCameraFail(String message) {
		AppUtil.makeText(getApplicationContext(), message);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CameraProxy interprets camera and album results and reports back through the
		// CameraResult callbacks.
		cameraProxy.onResult(requestCode, resultCode, data);
	}

	/**
	 * Deleting only clears the slot locally; the server sees the change when Done sends the
	 * remaining slots.
	 */
	private void showDeleteDialog(final int index) {

		CustomDialog.showDialogue(this, "", "确定要删除这张照片吗？", new CustomDialog.ButtonCallBack() {
			@Override
			public void onOk(View v) {
				imgFilePaths.set(index, null);
				iamgeGridViewAdapter.notifyDataSetChanged();
			}

			@Override
			public void onCancel(View v) {

			}
		});
	}

	/**
	 * Draws the three photo slots from the shared imgFilePaths list and routes taps to adding,
	 * viewing or deleting a photo.
	 */
	class ImageGridViewAdapter extends BaseAdapter {
		private List<String> listData;
		private Context context;
		private String[] names = {
				"服务前",
				"服务后",
				"铭牌照片"
		};
		/**
		 * Index of the empty slot last tapped for adding. onCameraSuccess, requestImage and the
		 * upload callback all read it to decide the file name, the upload type and which slot gets
		 * the result.
		 */
		private int addPhotoIndex = 0;

		public ImageGridViewAdapter(List<String> listData, Context context) {
			this.listData = listData;
			this.context = context;
		}

		@Override
		public int getCount() {
			// Caps the grid at three cells even if the list grows longer.
			return listData.size() <= 3 ? listData.size() : 3;
		}

		@Override
		public Object getItem(int i) {
			return listData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		public void setCurAddPhoto(int index) {
			addPhotoIndex = index;
		}

		public int getCurAddPhoto() {
			return addPhotoIndex;
		}

		@Override
		public View getView(final int i, View currView, ViewGroup viewGroup) {
			Holder holder;
			if (currView == null) {
				holder = new Holder();
				currView = View.inflate(context, R.layout.item_que_des_image, null);
				holder.photo = (ImageView) currView.findViewById(R.id.item_que_des_image_iv_photo);
				holder.del = (ImageView) currView.findViewById(R.id.item_que_des_image_iv_del);
				holder.name = (TextView) currView.findViewById(R.id.item_que_des_image_tv_name);
				currView.setTag(holder);
			} else {
				holder = (Holder) currView.getTag();
			}

			// Labels exist for the three positions only.
			if (i >= 0 && i < 3)
				holder.name.setText(names[i]);
			final String item = listData.get(i);

			// A filled slot shows its image and, in edit mode, a delete button bound to this
			// position.
			if (!TextUtils.isEmpty(item)) {
				ImageLoader.getInstance().displayImage(item, holder.photo);
				if (Act_Order_Device_Detail.this.mIsEdit) {
					holder.del.setVisibility(View.VISIBLE);
					holder.del.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showDeleteDialog(i);
						}
					});
				} else {
					holder.del.setVisibility(View.INVISIBLE);
				}

			} else {
				// Passing null clears any image left in a recycled view so the placeholder
				// background shows.
				ImageLoader.getInstance().displayImage(null, holder.photo);
				holder.photo.setBackgroundResource(R.drawable.icon_smrz_zhaopian01);
				if (Act_Order_Device_Detail.this.mIsEdit) {
					holder.del.setVisibility(View.GONE);
				} else {
					holder.del.setVisibility(View.INVISIBLE);
				}

			}

			holder.photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty slot in edit mode opens the source picker; otherwise the browser
					// opens all slots at this position, and empty slots go into the array as they
					// are.
					if (TextUtils.isEmpty(item) && Act_Order_Device_Detail.this.mIsEdit) {
						setCurAddPhoto(i);
						PhotoUtil.getInstance().showSelectPhotoPop(Act_Order_Device_Detail.this,
								que_des_image_gv, new PhotoUtil.OnSelectTypeListener() {
									@Override
									public void onSelectCamera(PopupWindow selectPhotoPop) {
										// The camera file path is kept in mPhotoPath so it
										// survives recreation while the camera app is open.
										mPhotoPath = PhotoUtil.getInstance().getCameraFilePath(
												"2_"
														+ AccountManager.getInstance().getUser().data.mstid);
										cameraProxy.getPhoto2Camera(mPhotoPath);
									}

									@Override
									public void onSelectAlbum(PopupWindow selectPhotoPop) {
										cameraProxy.getPhoto2Album();
									}

									@Override
									public void onSelectCancel(PopupWindow selectPhotoPop) {

									}
								});
					} else {
						Intent photoIntent = new Intent(getApplicationContext(),
								ImageArrayBrowserActivity.class);
						photoIntent.putExtra("urls", listData
								.toArray(new String[listData.size()]));
						photoIntent.putExtra("index", i);
						startActivity(photoIntent);
					}
				}
			});
			return currView;
		}

		/**
		 * Caches the cell's views on its tag so recycled cells skip findViewById.
		 */
		private class Holder {
			TextView name;
			ImageView photo;
			ImageView del;
		}
	}
}
