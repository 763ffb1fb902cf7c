/*
 * Provides the screen for adding a part to storage or, when started with activity_tag
 * "StorageManageActivity", for editing or deleting a part that arrives serialized in the intent's
 * "bundle". Saving reads and checks the form in getRequestParams and picks the endpoint in
 * saveParts. If a photo was taken or picked, requestImage first uploads the compressed copy, and
 * its returned path becomes "pic" before sendRequest posts the form. Photos come from addImage
 * through CameraProxy, back via onActivityResult into onCameraSuccess, which compresses the photo
 * off the UI thread and then sets curUrl and imageTag for the next save.
 */
package com.jalrarex.master.storage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.ImageLocal;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.MPermissionsUtils;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.common.customview.EditTextLimit;
import com.jalrarex.common.photo.CameraCore;
import com.jalrarex.common.photo.CameraProxy;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.PhotoUtil;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.activity.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import net.bither.util.NativeUtil;

public class AddPartsActivity extends BaseActivity implements View.OnClickListener, TextWatcher, CameraCore.CameraResult {

    ///////////////////////////////////////////////////////////////////////////
    // 参数定义
    ///////////////////////////////////////////////////////////////////////////

    private final String TAG = "AddPartsActivity";

    private TextView btn_save;
    private Button btn_delete;
    private ImageView iv_imag;

    private EditTextLimit et_partsName;
    private EditTextLimit et_partsPrice;
    private EditTextLimit et_partsBrand;
    private EditTextLimit et_partsModel;
    private EditTextLimit et_partsTarget;


    private EditTextLimit et_partsDesc;

    /**
     * Stays null when the intent lacks the extra. Every check uses
     * "StorageManageActivity".equals(...), so a null value simply means add mode.
     */
    private String activity_tag = "";
    /**
     * Set only by setData in edit mode. Both the update and the delete request send it as "id".
     */
    private String partsId;

    private String partsName;
    private String partsPrice;
    private String partsBrand;
    private String partsModel;
    private String partsTarget;

    private String partsDesc;

    private PhotoUtil photoUtilInstance;
    /**
     * Created in onCreate with this activity as its CameraResult, so photo results come back
     * through onCameraSuccess or onCameraFail.
     */
    private CameraProxy cameraProxy;

    private int width, height;
    private Bitmap thumbnail;
    /**
     * Path of the compressed photo written in onCameraSuccess. requestImage uploads this file.
     */
    private String curUrl;
    private Bitmap cameraBitmap;

    /**
     * Set true only when a picked photo file exists and its compressed copy at curUrl is written.
     * It makes saveParts upload the image before posting the form.
     */
    private boolean imageTag = false;

    /**
     * Only saved and restored under the key "filepath". No other method here reads it.
     */
    public String filePath = "";
    /**
     * Sent as "pic" on every request. It holds the part's stored picture in edit mode, the upload
     * result after requestImage, or stays empty for a new part without a photo.
     */
    private String picPath = "";


    ///////////////////////////////////////////////////////////////////////////
    // 活动周期函数
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_storage_of_mine);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        // initView must run first, because initData and setData write into the views it looks up.
        initView();
        initData();
        cameraProxy = new CameraProxy(this, this);
    }

    private void initView() {
        showTopView(true);
        setTopTitleText(R.string.storage_add1);

        getTopLeftImageView().setOnClickListener(this);

        // The title bar's right text acts as the save button. Its id title_tv_right is the one
        // that onClick matches.
        btn_save = getTopRightTextView();
        btn_save.setVisibility(View.VISIBLE);
        btn_save.setText(R.string.btn_save);
        btn_save.setOnClickListener(this);

        iv_imag = (ImageView) findViewById(R.id.iv_add_image);
        iv_imag.setOnClickListener(this);

        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);

        et_partsName = (EditTextLimit) findViewById(R.id.et_parts_name);
        et_partsPrice = (EditTextLimit) findViewById(R.id.et_parts_price);
        // Only the price field is watched, so afterTextChanged trims decimals in that field alone.
        et_partsPrice.addTextChangedListener(this);
        et_partsBrand = (EditTextLimit) findViewById(R.id.et_parts_brand);
        et_partsModel = (EditTextLimit) findViewById(R.id.et_parts_model);
        et_partsTarget = (EditTextLimit) findViewById(R.id.et_parts_target);
        et_partsDesc = (EditTextLimit) findViewById(R.id.et_parts_desc);
    }

    private void initData() {
        photoUtilInstance = PhotoUtil.getInstance();
        Intent intent = getIntent();
        activity_tag = intent.getStringExtra("activity_tag");
        // Edit mode: the delete button is shown and the form is filled from the passed part.
        if ("StorageManageActivity".equals(activity_tag)) {
            setTopTitleText(getResources().getString(R.string.storage_of_mine_title));
            btn_delete.setVisibility(View.VISIBLE);
            Bundle bundle = intent.getBundleExtra("bundle");
            // Throws if the intent lacks "bundle". In edit mode both extras must be passed, as
            // PartsListAdapter does.
            PartsInfo.Parts partsInfo = (PartsInfo.Parts) bundle.getSerializable("partsinfo");
            setData(partsInfo);
        }
    }

    public void setData(PartsInfo.Parts info) {
        partsId = info.id;
        et_partsName.setText(info.name);
        et_partsBrand.setText(info.brand);
        et_partsModel.setText(info.model);
        et_partsTarget.setText(info.apply_model);
        et_partsDesc.setText(info.des);
        picPath = info.pic;
        // An empty pic shows the placeholder drawable; otherwise the image is loaded from the
        // stored path.
        if("".equals(picPath)){
            iv_imag.setImageResource(R.drawable.img_cptx_148);
        }else {
            ImageLocal.LoadImage(picPath, iv_imag);
        }
        // info.price must be an integer string, or parseInt throws. getRequestParams sends the
        // entered value times 100, and centToYuan turns it back for display.
        Float yuan = AppUtil.centToYuan(Integer.parseInt(info.price));
        String priceText = AppUtil.formatNumber(yuan);
        if (priceText.length() > 5) {
            et_partsPrice.setText(priceText);
        } else {
            et_partsPrice.setText(priceText);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The two file-path keys differ only in case. "filepath" holds this field, and "filePath"
        // below holds the camera target path kept in MainApp.
        outState.putString("activity_tag", activity_tag);
        outState.putString("filepath", filePath);
        super.onSaveInstanceState(outState);

        // Written after super, so it goes into the same bundle that onRestoreInstanceState reads
        // back.
        outState.putString("filePath", MainApp.getInstance().getFilePath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        filePath = savedInstanceState.getString("filepath");
        activity_tag = savedInstanceState.getString("activity_tag");
        super.onRestoreInstanceState(savedInstanceState);
        // Puts the camera target path back into MainApp, where addImage stored it before launching
        // the camera.
        MainApp.getInstance().setFilePath(savedInstanceState.getString("filePath"));
    }



    ///////////////////////////////////////////////////////////////////////////
    // 监听回调
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_add_image:
                addImage(view);
                break;
            case R.id.btn_delete:
                deleteParts();
                break;
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.title_tv_right:
                saveParts();
                break;
        }
    }

    private void saveParts() {
        // Disabled so that repeat taps do not send the form twice. It is re-enabled at once if
        // validation fails.
        btn_save.setEnabled(false);
        RequestParams params = getRequestParams();
        if (params == null) {
            btn_save.setEnabled(true);
        } else {
            showLoadingDialog();
            String url;
            // Edit mode posts to MST_SETGOODS with the part id. Add mode posts to MST_UPLOAD
            // without one.
            if ("StorageManageActivity".equals(activity_tag)) {
                url = C.spliceUrl(C.php.MST_SETGOODS);
                params.put("id", partsId);
            } else {
                url = C.spliceUrl(C.php.MST_UPLOAD);
            }
            // imageTag means a new compressed photo exists, so the form is sent only after
            // requestImage returns its path.
            if (imageTag) {
                requestImage(url, params);
            } else {
                sendRequest(url, params);
            }
        }
    }

    private void deleteParts() {
        // Nothing happens unless the user confirms. onCancel only closes the dialog.
        CustomDialog.showDialogue(this, "", "确定删除配件", new CustomDialog.ButtonCallBack() {
            @Override
            public void onCancel(View v) {

            }

            @Override
            public void onOk(View v) {
                String url = C.spliceUrl(C.php.MST_GOODS_REMOVE);
                RequestParams params = new RequestParams();
                params.put("id", partsId);
                // Disabled here; sendRequest enables it again as soon as the request is handed to
                // RequestClient.
                btn_delete.setEnabled(false);
                // The delete request also goes through sendRequest, so it carries "pic" as well as
                // "id".
                sendRequest(url, params);
            }
        });
    }


    private void addImage(View view) {
        photoUtilInstance.showSelectPhotoPop(this, view, new PhotoUtil.OnSelectTypeListener() {
            @Override
            public void onSelectCamera(PopupWindow selectPhotoPop) {
                // The camera file name starts with "2_" plus the master id. The path goes into
                // MainApp so that onSaveInstanceState can keep it if the activity is recreated
                // while the camera is open.
                String photoPath = photoUtilInstance.getCameraFilePath("2_" + AccountManager.getInstance().getUser().data.mstid);
                MainApp.getInstance().setFilePath(photoPath);
                cameraProxy.getPhoto2Camera(MainApp.getInstance().getFilePath());
            }

            @Override
            public void onSelectAlbum(PopupWindow selectPhotoPop) {
                cameraProxy.getPhoto2Album();
            }

            @Override
            public void onSelectCancel(PopupWindow selectPhotoPop) {

            }
        });
    }

    /**
     * Shared by save and delete, and sent with REQUEST_POST. The screen closes only when ret
     * is 0; any other ret just hides the loading dialog. A body that is not valid JSON shows the
     * "编辑失败" toast.
     */
    private void sendRequest(String url, RequestParams params) {
        // "pic" is added here rather than in getRequestParams, so that after requestImage it
        // carries the freshly uploaded path.
        params.put("pic", picPath);
        // Both buttons are enabled when the request is sent, before any response arrives.
        btn_save.setEnabled(true);
        btn_delete.setEnabled(true);
        RequestClient.request(Constant.REQUEST_POST, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                LogUtil.i(TAG, "content:" + content);
                btn_delete.setEnabled(true);
                hideLoadingDialog();
                try {
                    Gson gson = new Gson();
                    ResultInfo result = gson.fromJson(content, ResultInfo.class);
                    if (result.ret == 0) {
                        AppUtil.makeText(AddPartsActivity.this, AddPartsActivity.this.getResources().getString(R.string.add_success));
                        finish();
                    }
                } catch (JsonSyntaxException exception) {
                    AppUtil.makeText(AddPartsActivity.this, "编辑失败");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                hideLoadingDialog();
                AppUtil.makeText(AddPartsActivity.this, getResources().getString(R.string.server_error));
                btn_delete.setEnabled(true);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that no view handles reaches the activity, and on touch-down it hides the
        // keyboard of the focused field.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null){
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Nullable
    private RequestParams getRequestParams() {
        partsName = et_partsName.getText().toString();
        partsPrice = et_partsPrice.getText().toString();
        partsBrand = et_partsBrand.getText().toString();
        partsModel = et_partsModel.getText().toString();
        partsTarget = et_partsTarget.getText().toString();
        partsDesc = et_partsDesc.getText().toString();

        // Stays 0 when parseDouble throws, so unreadable text is rejected by the zero check below.
        double dPrice = 0;
        RequestParams params;
        // The checks run in order: name empty, price empty, then price zero or unparsable. Each
        // failure shows its own toast and returns null, and saveParts treats null as "stop".
        if (TextUtils.isEmpty(partsName)) {
            AppUtil.makeText(getApplicationContext(), getResources().getString(R.string.storage_of_mine_name_hint));
            return null;
        } else if (TextUtils.isEmpty(partsPrice)) {
            AppUtil.makeText(this, "请填写配件价格");
            return null;
        } else {
            try {
                dPrice = Double.parseDouble(partsPrice);
            } catch (Exception ex) {
            }
            if (dPrice == 0) {
                AppUtil.makeText(this, "请输入配件价格");
                return null;
            } else {
                params = new RequestParams();
                params.put("name", partsName);
                // The category "4" and the count 100 are fixed values sent with every part.
                params.put("category", "4");
                // Converts the entered price for sending. For example, "12.5" becomes 1250.0 and
                // is sent as "1250.0".
                params.put("price", String.valueOf(dPrice * 100));
                params.put("brand", partsBrand);
                params.put("model", partsModel);
                params.put("count", String.valueOf(100));
                params.put("apply_model", partsTarget);
                params.put("desc", partsDesc);
                return params;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands camera and album results to CameraProxy, which reports back through
        // onCameraSuccess or onCameraFail.
        cameraProxy.onResult(requestCode, resultCode, data);
    }

    private void requestImage(final String url, final RequestParams params) {
        // Upload name is "3_<mstid>_<seconds>.jpg". The time is in whole seconds, so two uploads
        // in the same second get the same name.
        final String fileName = 3 + "_" + AccountManager.getInstance().getUser().data.mstid + "_" + System.currentTimeMillis() / 1000 + ".jpg";
        photoUtilInstance.uploadImage(new File(curUrl), fileName, "3", new PhotoUtil.OnImageBackListener() {
            @Override
            public void onSuccess(String path) {
                // Stored before sendRequest, because sendRequest reads picPath into "pic".
                picPath = path;
                sendRequest(url, params);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                hideLoadingDialog();
                LogUtil.e("image_content", content);
                AppUtil.makeText(AddPartsActivity.this, "图片上传失败！");
                // This is the same view as btn_save. It is enabled again so the user can retry
                // after a failed upload.
                getTopRightTextView().setEnabled(true);
            }
        });
    }

    /*****************
     * EditTextWatcher
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Keeps at most two decimals. For example, "12.345" has its dot at 2, and 6-2-1=3 is more
        // than 2, so the character at index 5 is deleted, leaving "12.34".
        String temp = editable.toString();
        int posDot = temp.indexOf(".");
        // posDot > 0 skips text with no dot and text that starts with one.
        if (posDot > 0) {
            if (temp.length() - posDot - 1 > 2) {
                // Editing the Editable calls the watcher again, so a longer tail loses one
                // character per pass until two decimals remain.
                editable.delete(posDot + 3, posDot + 4);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoUtilInstance.recycle(cameraBitmap);
    }

    @Override
    public void onCameraSuccess(final String filePath) {
        final File file = new File(filePath);
        // If the returned file does not exist, nothing happens and no message is shown.
        if (file.exists()) {
            // Decoding and compressing a full photo runs on a worker thread to keep it off the UI
            // thread.
            new Thread() {
                @Override
                public void run() {
                    final String fileName = 3 + "_" + AccountManager.getInstance().getUser().data.mstid + "_" + System.currentTimeMillis() / 1000 + ".jpg";
                    // The compressed copy is written under the app's files directory, with ".jpg"
                    // appended to fileName.
                    final String compressed = ImageLocal.getCacheFullPath(getFilesDir().getAbsolutePath(), fileName + ".jpg");
                    NativeUtil.compressBitmap(NativeUtil.getBitmapFromFile(filePath), compressed);
                    // The decoded bitmap must be set on the UI thread; the path and the flag are
                    // handed to it there too, once the compressed file is complete, so a save
                    // before that goes without the new photo.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            curUrl = compressed;
                            imageTag = true;
                            iv_imag.setImageBitmap(NativeUtil.getBitmapFromFile(curUrl));
                        }
                    });
                }
            }.start();
        }


    }

    @Override
    public void onCameraFail(String message) {
        // Shows the message that CameraProxy reports.
        AppUtil.makeText(getApplicationContext(), message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to the shared MPermissionsUtils instance.
        MPermissionsUtils.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
