/*
 * Shows one company picked on an earlier screen, loads that company's detail list, and submits the
 * master's technical certification for it. The company arrives as the "data" extra and the
 * identity details as the "info" extra. requestData fetches the company's note and authentication
 * entries by sp_id into listAuth, which the adapter reads. On submit, sendRequest posts the
 * identity fields plus the company id and the logged-in user's phone and master id. On success it
 * finishes any earlier step activities still referenced, closes itself, and opens Act_Authent with
 * state 1.
 */
package com.jalrarex.master.account.authent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.ImageLocal;
import com.jalrarex.common.ListScrollView;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.base.activity.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 身份认证-技术认证-公司信息列表
 */
public class Act_Auth_tech extends BaseActivity implements View.OnClickListener {

    private String TAG = "Act_Auth_tech";

    private Button but_submit;

    private ImageView item_auth_tech_image_iv;
    private TextView item_auth_tech_company_name_tv;
    private TextView item_auth_tech_range2_tv;
    private TextView item_auth_tech_address_tv;
    private TextView item_auth_tech_info_tv;
    private ListScrollView item_auth_tech_lsv;
    private TextView item_auth_tech_description_tv;


    /**
     * Holds the same listAuth instance it is given, so requestData changes that list in place and
     * then notifies the adapter; assigning a new list to listAuth would leave the adapter showing
     * the old one.
     */
    private AuthTechSelectInfoAdapter adapter;
    //认证公司信息列表详细信息数据
    private List<AuthTechInfoDetail.Authentication> listAuth = new ArrayList<AuthTechInfoDetail.Authentication>();

    //传递过来的选择的公司信息
    private AuthTechInfo.Company authTechInfo;
    //传递过来的选择的注册信息的信息
    private Auth_Info.Data_Auth.info_cert infoCert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_auth_tech);
        // initView must run first because initData writes into the views and attaches the adapter;
        // initData also starts the network request.
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        showTopView(true);
        getTopLeftImageView().setOnClickListener(this);
        setTopTitleText("认证企业");

        but_submit = (Button) getViewById(R.id.but_submit);

        item_auth_tech_image_iv = (ImageView) getViewById(R.id.item_auth_tech_image_iv);
        item_auth_tech_company_name_tv = (TextView) getViewById(R.id.item_auth_tech_company_name_tv);
        item_auth_tech_range2_tv = (TextView) getViewById(R.id.item_auth_tech_range2_tv);
        item_auth_tech_address_tv = (TextView) getViewById(R.id.item_auth_tech_address_tv);
        item_auth_tech_info_tv = (TextView) getViewById(R.id.item_auth_tech_info_tv);
        item_auth_tech_lsv = (ListScrollView) getViewById(R.id.item_auth_tech_lsv);
        item_auth_tech_description_tv = (TextView) getViewById(R.id.item_auth_tech_description_tv);
    }

    private void initData() {
        // Both extras are optional. If "data" is missing, authTechInfo stays null, the header
        // keeps its layout defaults, requestData sends nothing and submitting does nothing.
        if (getIntent().hasExtra("data")) {
            authTechInfo = (AuthTechInfo.Company) getIntent().getSerializableExtra("data");
        }
        if (getIntent().hasExtra("info")) {
            infoCert = (Auth_Info.Data_Auth.info_cert) getIntent().getSerializableExtra("info");
        }
        // The adapter is attached before requestData runs, so the network callback only has to
        // refill listAuth and notify.
        adapter = new AuthTechSelectInfoAdapter(getApplicationContext(), listAuth);
        item_auth_tech_lsv.setAdapter(adapter);

        if (authTechInfo != null) {
            item_auth_tech_company_name_tv.setText(authTechInfo.company_name);
            item_auth_tech_range2_tv.setText(authTechInfo.company_license_arrange);
            item_auth_tech_address_tv.setText(authTechInfo.company_address);
            item_auth_tech_info_tv.setText(authTechInfo.company_descript);
            ImageLocal.LoadImage(authTechInfo.company_business_logo, item_auth_tech_image_iv);
        }

        requestData();/*接口获取数据*/
    }

    private void initEvent() {
        but_submit.setOnClickListener(this);
    }

    /**
     * 技术认证结果提交
     */
    private void sendRequest() {
        // If either passed object is missing, the click does nothing: no dialog appears and
        // nothing is sent.
        if (infoCert != null && authTechInfo != null) {
            showLoadingDialog();
            RequestParams params = new RequestParams();
            params.put("id_no", infoCert.id_no);
            params.put("name", infoCert.name);
            // Phone and master id come from the user held by AccountManager, not from the passed
            // identity form.
            params.put("tel", AccountManager.getInstance().getUser().data.phone);
            params.put("id_pic_fside", infoCert.id_pic_fside);
            params.put("id_pic_bside", infoCert.id_pic_bside);
            params.put("pic_real", infoCert.pic_real);
            // The agreement flag is always sent as "1".
            params.put("agreement", "1");
            params.put("train_spid", authTechInfo.sp_id);
            params.put("train_mstid", AccountManager.getInstance().getUser().data.mstid);
            RequestClient.request(Constant.REQUEST_POST, C.php.certification_put, params, new AsyncHttpResponseHandler_Coustom(this) {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    // The dialog is hidden before parsing, so it closes whatever the response
                    // contains.
                    hideLoadingDialog();
                    LogUtil.d(TAG, "content:" + content);
                    try {
                        ResultInfo result = new Gson().fromJson(content, ResultInfo.class);
                        // Only ret 0 counts as success. Any other ret, or a JSON syntax error,
                        // falls through to the failure toast below.
                        if (result.ret == 0) {
                            AppUtil.makeText(Act_Auth_tech.this, "提交认证成功");

                            // The earlier screens of the flow are closed through their static
                            // references when those are non-null, so the user does not return to
                            // them after submitting.
                            if (ActAuthTechSelect.actAuthTechSelect != null) {
                                ActAuthTechSelect.actAuthTechSelect.finish();
                            }
                            if (Act_Auth_RealName.actAuthRealName != null) {
                                Act_Auth_RealName.actAuthRealName.finish();
                            }
                            if (Act_Auth_Agree.actAuthAgree != null) {
                                Act_Auth_Agree.actAuthAgree.finish();
                            }
                            finish();

                            // Act_Authent reads the "state" extra in onNewIntent and switches to
                            // its submitted view for state 1.
                            Intent intent = new Intent(getApplicationContext(), Act_Authent.class);
                            intent.putExtra("state", 1);
                            startActivity(intent);
                            // Returning here skips the failure toast below.
                            return;
                        }
                    } catch (JsonSyntaxException e) {
                        LogUtil.d(TAG, e.toString());
                    }

                    AppUtil.makeText(Act_Auth_tech.this, "提交认证失败,请重试");

                }

                @Override
                public void onFailure(Throwable error, String content) {
                    hideLoadingDialog();
                    AppUtil.makeText(Act_Auth_tech.this, getResources().getString(R.string.server_error));
                }
            });
        }
    }

    /**
     * 联网获取数据
     */
    private void requestData() {
        if (authTechInfo != null) {
            RequestParams params = new RequestParams();
            params.put("sp_id", authTechInfo.sp_id);
            RequestClient.request(Constant.REQUEST_GET, C.php.company_detail, params, new AsyncHttpResponseHandler_Coustom(this) {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    LogUtil.d(TAG, "content:" + content);
                    try {
                        AuthTechInfoDetail result = new Gson().fromJson(content, AuthTechInfoDetail.class);
                        // This endpoint signals success with result "OK" rather than ret. Any
                        // other result leaves the list unchanged and shows no message.
                        if ("OK".equals(result.result)) {
                            // The note is wrapped in a prefix and brackets, so a description "abc"
                            // is shown as "(备注:abc)".
                            item_auth_tech_description_tv.setText("(备注:" + result.message.description + ")");

                            // Clearing before addAll replaces the old rows instead of appending a
                            // second copy.
                            listAuth.clear();
                            listAuth.addAll(result.message.list);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JsonSyntaxException e) {
                        LogUtil.d(TAG, e.toString());
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // No loading dialog is shown for this request, so there is nothing to hide
                    // here.
                    AppUtil.makeText(Act_Auth_tech.this, getResources().getString(R.string.server_error));
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_iv_left:
                finish();
                break;

            case R.id.but_submit:
                sendRequest();
                break;
        }
    }
}
