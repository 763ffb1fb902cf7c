/*
 * Read-only view of a help request already sent for an order. It sends a GET to usr_get_rpthelp
 * with the orderID extra and type 2. It then shows the returned text, plus one WorkerCommentLabel
 * per returned question id. initView runs first so that the label array exists before the reply
 * reaches updateUI. Labels are only ever made visible, so any beyond the number of returned ids
 * keep the visibility the layout gives them. In the title bar, back finishes the screen and the
 * right icon offers a call.
 */
package com.jalrarex.master.master_worker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.ConfUtils;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.loopj.android.http.RequestParams;

public class WorkerHelpSeeActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Filled in layout order from help_commentLabel1 to help_commentLabel6; label i shows the i-th
     * returned id.
     */
    private WorkerCommentLabel[] workerCommentLabels;
    private TextView text_helpSuggest;
    private int orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_help_see);

        initView();
        initData();
        requestData();
    }

    public void initView(){
        text_helpSuggest = (TextView) findViewById(R.id.tv_helpSuggest);
        workerCommentLabels = new WorkerCommentLabel[6];
        workerCommentLabels[0] = (WorkerCommentLabel) findViewById(R.id.help_commentLabel1);
        workerCommentLabels[1] = (WorkerCommentLabel) findViewById(R.id.help_commentLabel2);
        workerCommentLabels[2] = (WorkerCommentLabel) findViewById(R.id.help_commentLabel3);
        workerCommentLabels[3] = (WorkerCommentLabel) findViewById(R.id.help_commentLabel4);
        workerCommentLabels[4] = (WorkerCommentLabel) findViewById(R.id.help_commentLabel5);
        workerCommentLabels[5] = (WorkerCommentLabel) findViewById(R.id.help_commentLabel6);
    }

    /**
     * Besides the title bar, this sets orderId, which must happen before requestData builds its
     * params.
     */
    private void initData() {
        showTopView(true);
        setTopTitleText(getResources().getString(R.string.worker_help));
        getTopRightImageView().setVisibility(View.VISIBLE);
        getTopRightImageView().setImageResource(R.drawable.icon_kefu);
        getTopRightImageView().setOnClickListener(this);
        getTopLeftImageView().setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null){
            orderId = intent.getIntExtra("orderID", 0);
        }
    }

    /**
     * No loading dialog is shown, and onFailure only delegates to the base handler.
     */
    private void requestData() {
        RequestParams params = new RequestParams();
        params.put("rptid", orderId+"");
        params.put("type", "2");

        RequestClient.request(Constant.REQUEST_GET, C.php.usr_get_rpthelp, params, new AsyncHttpResponseHandler_Coustom(this) {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    processContent(content);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
    }

    private void processContent(String content) throws Exception {
        Gson gson = new Gson();
        WorkerHelpBean workerDetailsBean = gson.fromJson(content, WorkerHelpBean.class);
        // ret 0 fills the screen, -1 toasts a server error, and any other value does nothing.
        switch (workerDetailsBean.ret){
            case 0:
                updateUI(workerDetailsBean.data);
                break;
            case -1:
                AppUtil.makeText(this,getResources().getString(R.string.server_error));
                break;
        }
    }

    private void updateUI(WorkerHelpBean.DataBean workerDetailsBean) throws Exception {
        text_helpSuggest.setText(workerDetailsBean.content);
        // Shows at most six ids: 8 ids fill 6 labels, while 2 ids fill only the first 2. A null
        // questionids list throws here, and the catch in onSuccess absorbs it.
        int length = (workerDetailsBean.questionids.size()<workerCommentLabels.length? workerDetailsBean.questionids.size():workerCommentLabels.length);
        for (int i = 0; i < length; i++) {
            workerCommentLabels[i].setVisibility(View.VISIBLE);
            // The id, not its position, picks the text, so the labels follow the order of the
            // server's list.
            workerCommentLabels[i].setTv_workerReputation(ConfUtils.getQuestionDataDescript(workerDetailsBean.questionids.get(i)));
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.title_im_right:
                showCall();
                break;
        }
    }

    private void showCall(){
        // Same call flow as the help screen: OK dials only when CALL_PHONE is already granted.
        CustomDialog.showDialogue(this,null, "000-00000000", "取消", "确定", new CustomDialog.ButtonCallBack() {
            @Override
            public void onCancel(View views) {

            }

            @Override
            public void onOk(View views) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:" + "000-00000000");
                intent.setData(data);
                if (ActivityCompat.checkSelfPermission(WorkerHelpSeeActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtil.dismiss();
    }
}
