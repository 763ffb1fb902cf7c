/*
 * Screen where a worker asks for help on an order. Six CustomTab options are labelled from the
 * ConfUtils question options and toggled by taps. Their option ids and the free-text suggestion
 * are then posted to usr_set_rpthelp. onCreate runs initView before initData because initData
 * writes into the tab array that initView fills. A reply with ret 0 closes the screen and -1 shows
 * a server error toast. The title bar's right icon offers a phone call through a confirm dialog.
 */
package com.jalrarex.master.master_worker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.TextWatcherUtil;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.ConfUtils;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.UserConfInfo;
import com.jalrarex.master.base.activity.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class WorkerHelpActivity extends BaseActivity implements View.OnClickListener{
    private Button button_submit;
    private EditText et_suggest;
    /**
     * Tabs in layout order custom_1 to custom_6; index i pairs with question option i and with
     * flag checked(i+1).
     */
    private CustomTab[] customTabs;

    private int orderId;
    /**
     * Per-tab selection, mirrored into each CustomTab by onClick. The submit button's enabled
     * state is derived from these flags, while submitData reads each tab's own status.
     */
    private boolean checked1,checked2,checked3,checked4,checked5,checked6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_help);
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null){
            // Defaults to 0 when the orderID extra is absent.
            orderId = intent.getIntExtra("orderID", 0);
        }
        List<UserConfInfo.TQuestionOptionEntity> tQuestionOptionBeans = ConfUtils.getTQuestionOptionBeans();
        // Needs at least six question options, since get(i) runs for every tab. Each tab's tag
        // stores the option id that submitData later sends.
        for (int i = 0; i <customTabs.length ; i++) {
            customTabs[i].setmText(tQuestionOptionBeans.get(i).descript);
            customTabs[i].setTag(tQuestionOptionBeans.get(i).id);
        }
    }

    private void initView() {
        showTopView(true);
        setTopTitleText(getResources().getString(R.string.worker_help));
        getTopRightImageView().setVisibility(View.VISIBLE);
        getTopRightImageView().setImageResource(R.drawable.icon_kefu);
        getTopLeftImageView().setOnClickListener(this);
        getTopRightImageView().setOnClickListener(this);

        button_submit = (Button) findViewById(R.id.help_submit);
        button_submit.setOnClickListener(this);
        et_suggest = (EditText) findViewById(R.id.help_suggest);
        customTabs = new CustomTab[6];
        customTabs[0] = (CustomTab) findViewById(R.id.custom_1);
        customTabs[0].setOnClickListener(this);
        customTabs[1] = (CustomTab) findViewById(R.id.custom_2);
        customTabs[1].setOnClickListener(this);
        customTabs[2] = (CustomTab) findViewById(R.id.custom_3);
        customTabs[2].setOnClickListener(this);
        customTabs[3] = (CustomTab) findViewById(R.id.custom_4);
        customTabs[3].setOnClickListener(this);
        customTabs[4] = (CustomTab) findViewById(R.id.custom_5);
        customTabs[4].setOnClickListener(this);
        customTabs[5] = (CustomTab) findViewById(R.id.custom_6);
        customTabs[5].setOnClickListener(this);
        TextWatcherUtil.getInstantiation().textViewTouch(button_submit,et_suggest);
    }

    @Override
    public void onClick(View view) {
        // A tab tap flips the matching flag, restyles the tab, then leaves the switch to recompute
        // the submit button. Submit returns early, so it skips that step.
        switch (view.getId()){
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.title_im_right:
                showCall();
                break;
            case R.id.custom_1:
                checked1 = !checked1;
                customTabs[0].setCheckedStatus(checked1);
                break;
            case R.id.custom_2:
                checked2 = !checked2;
                customTabs[1].setCheckedStatus(checked2);
                break;
            case R.id.custom_3:
                checked3 = !checked3;
                customTabs[2].setCheckedStatus(checked3);
                break;
            case R.id.custom_4:
                checked4 = !checked4;
                customTabs[3].setCheckedStatus(checked4);
                break;
            case R.id.custom_5:
                checked5 = !checked5;
                customTabs[4].setCheckedStatus(checked5);
                break;
            case R.id.custom_6:
                checked6 = !checked6;
                customTabs[5].setCheckedStatus(checked6);
                break;
            case R.id.help_submit:
                submitData();
                return;
        }
        // The button is enabled while at least one tab is selected. For example, selecting and
        // then deselecting custom_2 with no other tab selected disables it again.
        if (checked1||checked2||checked3||checked4||checked5||checked6){
            button_submit.setEnabled(true);
        }else {
            button_submit.setEnabled(false);
        }
    }

    private void showCall(){
        // The dialog shows the same number that OK dials; cancel does nothing.
        CustomDialog.showDialogue(this,null, "000-00000000", "取消", "确定", new CustomDialog.ButtonCallBack() {
            @Override
            public void onCancel(View views) {

            }

            @Override
            public void onOk(View views) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:" + "000-00000000");
                intent.setData(data);
                // The call starts only if CALL_PHONE is already granted; otherwise OK does
                // nothing, because no permission request is made.
                if (ActivityCompat.checkSelfPermission(WorkerHelpActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends rptid as a string, type 2, the suggestion text, and questionids as a JSON array of the
     * selected tabs' tags. For example, selecting tabs 1 and 3 with tags 5 and 9 sends [5,9].
     */
    private void submitData() {
        // Both the success callback and the failure callback hide this dialog.
        showLoadingDialog();
        RequestParams params = new RequestParams();
        params.put("rptid", orderId+"");
        params.put("type", "2");
        params.put("content", et_suggest.getText().toString());
        List<Integer> ids = new ArrayList<>();
        for (CustomTab tab:customTabs){
            if (tab.getCheckedStatus()) {
                int tag = (int) tab.getTag();
                ids.add(tag);
            }
        }
        params.put("questionids", new Gson().toJson(ids));

        RequestClient.request(Constant.REQUEST_POST, C.php.usr_set_rpthelp, params, new AsyncHttpResponseHandler_Coustom(this) {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                hideLoadingDialog();
                LogUtil.e("usr_set_rpthelp success", "content===" + content);
                try {
                    // Exceptions from parsing or handling the reply are caught here, so the
                    // callback returns normally.
                    processContent(content);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                hideLoadingDialog();
                LogUtil.e("usr_set_rpthelp fail", "content===" + content);
                super.onFailure(error, content);
            }
        });
    }

    private void processContent(String content) throws Exception {
        Gson gson = new Gson();
        ResultInfo resultInfo = gson.fromJson(content, ResultInfo.class);
        // Any ret other than 0 or -1 leaves the screen open with no message.
        switch (resultInfo.ret){
            case 0://0代表正确
                finish();
                break;
            case -1://-1代表服务器错误
                AppUtil.makeText(this,getResources().getString(R.string.server_error));
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtil.dismiss();
    }
}
