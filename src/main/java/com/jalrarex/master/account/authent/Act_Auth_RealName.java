/*
 * Collects a real-name certification: the name, the ID number and three photos (a portrait and
 * both sides of an ID card), then passes the filled info_cert on to Act_Auth_Agree. Each photo
 * goes from camera or album through CameraProxy into onCameraSuccess. That method compresses the
 * image on a worker thread, and requestImage then runs on the UI thread to save and upload it.
 * Only an accepted upload stores the returned URL and the preview bitmap. mImageIndex (0 portrait,
 * 1 ID front, 2 ID back) is the shared state that routes each result to its slot. When an "info"
 * extra arrives, the fields and images are filled in from it.
 */
package com.jalrarex.master.account.authent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.ImageLocal;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.MPermissionsUtils;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.common.photo.CameraCore;
import com.jalrarex.common.photo.CameraProxy;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.ImageResultInfo;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.PhotoUtil;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.bither.util.NativeUtil;

/**
 * 实名认证页
 * */
public class Act_Auth_RealName extends BaseActivity implements android.view.View.OnClickListener, CameraCore.CameraResult, TextWatcher {
    private final String TAG = "Act_Auth_RealName";
    private final int UPLOAD_SUCCESS = 1;
    private final int UPLOAD_FAIL = 2;
    private EditText mEdit_name, mEdit_id;
    private RelativeLayout mRelative_name, mRelative_id;
    private ImageView mImage_head, mImage_card_front, mImage_card_black;
    private LinearLayout mLinear_head, mLinear_card_front, mLinear_card_black;
    private TextView textview_submit;
    private File file;
    private CameraProxy cameraProxy;
    private Bitmap mBitamp_head, mBitmap_card_front, mBitmap_card_black;
    private Auth_Info.Data_Auth.info_cert infoCert;
    /**
     * Photo slot for the pending pick: 0 portrait, 1 ID front, 2 ID back. It is set by
     * showAddPhoto and read when the compressed image is uploaded and shown.
     */
    private int mImageIndex;
    /**
     * Server URLs from accepted uploads or from the incoming info. These, not the bitmaps, are
     * what get sent on.
     */
    private String headUrl, cardfrontUrl, cardblackUrl;
    /**
     * Static handle to the live instance, set at the end of onCreate and cleared in onDestroy.
     */
    public static Act_Auth_RealName actAuthRealName;
    /**
     * Last path segments of the prefilled URLs, used as local cache names when those images are
     * loaded.
     */
    private String mFilenameHead, mFilename_front, mFilename_black;
    private ImageView imageview_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_auth_realname);
        initView();
        initData();
        // The activity serves as both the host and the CameraResult receiver, so CameraProxy
        // reports back through onCameraSuccess and onCameraFail.
        cameraProxy = new CameraProxy(this, this);
        actAuthRealName = this;
    }

    private void initView() {
        showTopView(true);
        setTopTitleText(R.string.authent_title);
        getTopLeftImageView().setOnClickListener(this);
        mRelative_name = (RelativeLayout) findViewById(R.id.relative_name);
        mRelative_id = (RelativeLayout) findViewById(R.id.relative_id);
        mEdit_name = (EditText) findViewById(R.id.edit_name);
        mEdit_id = (EditText) findViewById(R.id.edit_id);
        mImage_head = (ImageView) findViewById(R.id.image_head);
        mImage_card_front = (ImageView) findViewById(R.id.image_card_front);
        mImage_card_black = (ImageView) findViewById(R.id.image_card_black);
        textview_submit = (TextView) findViewById(R.id.textview_submit);
        // Each row's enabled state follows its field's focus, so only the focused row shows as
        // enabled.
        mEdit_id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mRelative_id.setEnabled(hasFocus);
            }
        });
        mEdit_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mRelative_name.setEnabled(hasFocus);
            }
        });
        findViewById(R.id.lin_head).setOnClickListener(this);
        findViewById(R.id.lin_card_front).setOnClickListener(this);
        findViewById(R.id.lin_card_black).setOnClickListener(this);
        textview_submit.setOnClickListener(this);

        // Starting row states before any focus change: the name row is enabled and the ID row is
        // not.
        mRelative_name.setEnabled(true);
        mRelative_id.setEnabled(false);
        // Both fields share this activity as their TextWatcher, and onTextChanged works out the
        // submit state from both.
        mEdit_name.addTextChangedListener(this);
        mEdit_id.addTextChangedListener(this);
    }


    private String getNameForUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            while (true) {
                int p = url.indexOf("/");
                if (p < 0) {
                    return url;
                }
                url = url.substring(p + 1);
            }
        } else {
            return "";
        }
    }

    private void initData() {
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A missing bundle or missing "info" entry leaves infoCert null, which leads to
                // the blank case below.
                infoCert = (Auth_Info.Data_Auth.info_cert) bundle.getSerializable("info");
            }
        }
        if (infoCert == null) {
            // Inner classes need their outer instances, hence the chained new. A blank info_cert
            // lets startUpLoad fill in fields without a null check.
            infoCert = new Auth_Info().new Data_Auth().new info_cert();
        } else {
            mEdit_name.setText(infoCert.name);
            mEdit_id.setText(infoCert.id_no);

            // The existing URLs are kept, so a submit without new photos still carries them.
            headUrl = infoCert.pic_real;
            cardblackUrl = infoCert.id_pic_bside;
            cardfrontUrl = infoCert.id_pic_fside;

            mFilenameHead = getNameForUrl(headUrl);
            mFilename_front = getNameForUrl(cardfrontUrl);
            mFilename_black = getNameForUrl(cardblackUrl);

            // Each image loads asynchronously, and its callback fills the bitmap that startUpLoad
            // checks. A submit before loading ends is therefore refused as a missing photo.
            ImageLocal.LoadImage(this, mFilenameHead, headUrl, new ImageLocal.LoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    mBitamp_head = bitmap;
                    mImage_head.setImageBitmap(mBitamp_head);
                }
            });
            ImageLocal.LoadImage(this, mFilename_front, cardfrontUrl, new ImageLocal.LoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    mBitmap_card_front = bitmap;
                    mImage_card_front.setImageBitmap(mBitmap_card_front);
                }
            });
            ImageLocal.LoadImage(this, mFilename_black, cardblackUrl, new ImageLocal.LoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    mBitmap_card_black = bitmap;
                    mImage_card_black.setImageBitmap(mBitmap_card_black);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lin_head:
                // The keyboard is closed first so it does not cover the photo-source popup
                // anchored to this view.
                AppUtil.closeInputMethod(getApplicationContext(), view);
                showAddPhoto(0, view);
                break;
            case R.id.lin_card_front:
                AppUtil.closeInputMethod(getApplicationContext(), view);
                showAddPhoto(1, view);
                break;
            case R.id.lin_card_black:
                AppUtil.closeInputMethod(getApplicationContext(), view);
                showAddPhoto(2, view);
                break;
            case R.id.textview_submit:
                startUpLoad();
                break;
            case R.id.title_iv_left:
                showFinishDialog();
                break;
        }
    }

    private void showFinishDialog() {
    	// Asks before leaving. OK finishes the activity, while Cancel only dismisses
    	// CustomDialog.mLoadDialog if it is showing.
    	CustomDialog.showDialogue(this, "", "确定放弃认证吗?", new CustomDialog.ButtonCallBack() {
			@Override
			public void onOk(View v) {
				Act_Auth_RealName.this.finish();
			}
			@Override
			public void onCancel(View v) {
				if(CustomDialog.mLoadDialog != null && CustomDialog.mLoadDialog.isShowing()){
					CustomDialog.mLoadDialog.dismiss();
				}
			}
		});
	}

    private void showAddPhoto(int index, View view) {
        // Recorded before the popup opens, so the later camera or album result lands in this slot.
        mImageIndex = index;
        //选择图片来源
        PhotoUtil.getInstance().showSelectPhotoPop(this, view, new PhotoUtil.OnSelectTypeListener() {
            @Override
            public void onSelectCamera(PopupWindow window) {
                // The capture path is kept in MainApp rather than in a field, so
                // onSaveInstanceState can carry it over if the activity is recreated while the
                // camera app is in front.
                String fileName = PhotoUtil.getInstance().getCameraFilePath("2_" + AccountManager.getInstance().getUser().data.mstid);
                // 从相机获取
                MainApp.getInstance().setFilePath(fileName);
                cameraProxy.getPhoto2Camera(MainApp.getInstance().getFilePath());
            }

            @Override
            public void onSelectAlbum(PopupWindow window) {
                cameraProxy.getPhoto2Album();
            }

            @Override
            public void onSelectCancel(PopupWindow window) {

            }
        });
    }

    // 设置图片
    private void setImageBitmap(Bitmap bitmap) {
        // Called only after the server accepts an upload, so a preview and its URL are set
        // together.
        switch (mImageIndex) {
            case 0:
                mBitamp_head = bitmap;
                mImage_head.setImageBitmap(mBitamp_head);
                break;
            case 1:
                mBitmap_card_front = bitmap;
                mImage_card_front.setImageBitmap(mBitmap_card_front);
                break;
            case 2:
                mBitmap_card_black = bitmap;
                mImage_card_black.setImageBitmap(mBitmap_card_black);
                break;
            default:

                break;
        }
    }

    /**
     * Keys match the info_cert fields: id_no, name, id_pic_fside, id_pic_bside and pic_real.
     */
    private RequestParams getRequestParams() {
        RequestParams params = new RequestParams();
        params.put("id_no", mEdit_id.getText().toString());
        params.put("name", mEdit_name.getText().toString());
        params.put("id_pic_fside", cardfrontUrl);
        params.put("id_pic_bside", cardblackUrl);
        params.put("pic_real", headUrl);
        return params;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and album results go to CameraProxy, which answers through onCameraSuccess or
        // onCameraFail.
        cameraProxy.onResult(requestCode, resultCode, data);
    }

    private void startUpLoad() {
        // The checks run in order and only the first missing item is reported. For example, with
        // the name, ID and portrait present but no front photo, the toast asks for the ID front.
        if (TextUtils.isEmpty(mEdit_name.getText().toString())) {
            AppUtil.makeText(getApplicationContext(), "请填写姓名");
        } else if (TextUtils.isEmpty(mEdit_id.getText().toString())) {
            AppUtil.makeText(getApplicationContext(), "请填写身份证");
        } else if (mBitamp_head == null) {
            AppUtil.makeText(getApplicationContext(), "请上传头像");
        } else if (mBitmap_card_front == null) {
            AppUtil.makeText(getApplicationContext(), "请上传身份证正面");
        } else if (mBitmap_card_black == null) {
            AppUtil.makeText(getApplicationContext(), "请上传身份证反面");
        } else {
            // Nothing is uploaded here. The values are copied into infoCert, which goes to
            // Act_Auth_Agree as the "info" extra.
            infoCert.id_no = mEdit_id.getText().toString();
            infoCert.name = mEdit_name.getText().toString();
            infoCert.id_pic_bside = cardblackUrl;
            infoCert.id_pic_fside = cardfrontUrl;
            infoCert.pic_real = headUrl;

            Intent intent = new Intent(getApplicationContext(), Act_Auth_Agree.class);
            intent.putExtra("info", infoCert);
            startActivity(intent);
        }
    }

    /**
     * 上传图片
     */
    private void requestImage(final Bitmap bitmap, final int index) {
        // The upload name has the form "4_<mstid>_<tag>_<yyyyMMddhhmmss>.jpg", where the tag is
        // real, fside or rside for index 0, 1 or 2. For example, index 1 gives
        // "4_<mstid>_fside_<time>.jpg".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss", Locale.CHINA);
        String currentTimeStr = sdf.format(new Date());
        String imageName = currentTimeStr + ".jpg";//按当前时间生成图片的名字
        
        StringBuilder sb = new StringBuilder("4_" + AccountManager.getInstance().getUser().data.mstid+ "_");
        if(index == 0){
        	sb.append("real_");
        }else if(index == 1){
        	sb.append("fside_");
        }else if(index == 2){
        	sb.append("rside_");
        }
        sb.append(imageName);
        
        
        //保存图片到本地
        PhotoUtil.saveBitmap(Constant.MyAvatarDir, sb.toString(), bitmap, true);
        
        RequestParams params = new RequestParams();
        params.put("type", "4");
	    FileInputStream fileInputStream = null;
	    try {
	        String actureFileName = Constant.MyAvatarDir + sb.toString();
	        fileInputStream = new FileInputStream(actureFileName);
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        hideLoadingDialog();
	        AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.image_request_fail));
	    }
	    if(fileInputStream != null){
		    LogUtil.d("sb", sb.toString());
	    	params.put("data", fileInputStream, sb.toString());
	    	RequestClient.request(Constant.REQUEST_POST, C.php.mst_uploadicon, params, new AsyncHttpResponseHandler_Coustom(this){
	    		@Override
    			public void onSuccess(int statusCode, String content) {
    				LogUtil.d(TAG, "[content:]"+content);
    				super.onSuccess(statusCode, content);
    				// The dialog is hidden before parsing, so it is gone whether or not the body
    				// is accepted.
    				hideLoadingDialog();
    				try {
			    		ImageResultInfo  bean = new Gson().fromJson(content, ImageResultInfo.class);
			    		// A ret of 0 means accepted, and bean.data holds the stored URL, which
			    		// goes into the slot chosen by index.
			    		if(bean.ret == 0){
			    			setImageBitmap(bitmap);
				    		switch (index) {
							case 0:
								headUrl =  bean.data;
								break;
							case 1:
								cardfrontUrl =  bean.data;
								break;
							case 2:
								cardblackUrl =  bean.data;
								break;
				    			}
					    	return;
				    	}
    				} catch (JsonSyntaxException e) {
    					LogUtil.d(TAG, e.toString());
    				}
    				// Reached on a non-zero ret or a body that cannot be parsed. The earlier
    				// bitmap and URL for that slot stay in place.
    				AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.image_request_fail));
    			}
    			@Override
    			public void onFailure(Throwable error, String content) {
    				// A failed transport also hides the loading dialog and shows a server-error
    				// toast.
    				AppUtil.makeText(Act_Auth_RealName.this, getResources().getString(R.string.server_error));
    				hideLoadingDialog();
    			}
	    	});
	    }
    }

    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending camera path is saved because the activity can be recreated while the camera
        // app is open.
        outState.putString("filePath", MainApp.getInstance().getFilePath());
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts the saved path back into MainApp so the camera result can still find its file.
        MainApp.getInstance().setFilePath(savedInstanceState.getString("filePath"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to MPermissionsUtils as well as to the base class.
        MPermissionsUtils.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCameraSuccess(final String filePath) {
        File file = new File(filePath);
        // A missing file returns before the loading dialog is shown, so there is nothing to
        // dismiss.
        if (!file.exists()) return;

        showLoadingDialog();
        // 压缩图片
        new Thread() {
            @Override
            public void run() {
                // Seconds since the epoch make the cache name differ for each second.
                String fileName = "4_" + AccountManager.getInstance().getUser().data.mstid + "_"
                        + System.currentTimeMillis() / 1000 + ".jpg";
                final String curUrl = ImageLocal.getCacheFullPath(getFilesDir().getAbsolutePath(), fileName + ".jpg");

                NativeUtil.compressBitmap(NativeUtil.getBitmapFromFile(filePath), curUrl);
                // 请求图片上传
                Act_Auth_RealName.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mImageIndex is read at this moment, not captured when the photo source
                        // was chosen.
                        requestImage(NativeUtil.getBitmapFromFile(curUrl), mImageIndex);
                    }
                });
                
            }
        }.start();
    }

    @Override
    public void onCameraFail(String message) {
        // CameraProxy's failure message is shown as it is.
        AppUtil.makeText(getApplicationContext(), message);
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same confirmation as the title's back button.
        showFinishDialog();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Submit is enabled only while both name and ID are non-empty. The photo checks are left
        // to startUpLoad.
        if (TextUtils.isEmpty(mEdit_name.getText().toString()) || TextUtils.isEmpty(mEdit_id.getText().toString())) {
            textview_submit.setEnabled(false);
        } else {
            textview_submit.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Clearing the static handle stops it from keeping a finished activity reachable.
    	actAuthRealName = null;
    }
}
