/*
 * Shows the logged-in master's wallet amounts and routes to the wallet's sub-pages. Each onResume
 * fetches account info over HTTP; on ret 0 the reply is kept in data, and initData converts the
 * string amounts and fills the two amount views. The balance row hands the last computed totals to
 * CashActivity. The pay-password row sends an unauthenticated user to Act_Authent, or asks the
 * socket server for the account status and opens PayPassWordActivity with isCreatePW set from
 * whether a pay password exists.
 */
package com.jalrarex.master.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import base.Base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.R;
import com.jalrarex.master.account.authent.Act_Authent;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.H5Utils;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.net_manage.ClientManage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import pay.Pay;

/**
 * 个人钱包界面
 */
public class PurseActivity extends Activity implements View.OnClickListener {

    private String TAG = "PurseActivity";

    int displayWidth;
    int displayHeight;
    /**
     * bb, cash and cashSum stay 0 until the first successful fetch; the balance row sends whatever
     * values they hold at tap time.
     */
    private float bb;
    private float cash;
    private float cashSum;
    /**
     * status and has_paypw are overwritten by every successful checkPayPW reply.
     */
    private Pay.t_status_type status;
    /**0代表未设置支付密码，否则已设置*/
    int has_paypw;
    /**账户信息状态数据*/
    private PuseInfo.MoneyInfo data;

    private TextView tv_cash,tv_bb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purse);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;
        MainApp.getInstance().addActivity(this);
        init();
    }

    private void init() {
        TitleRelativeLayout titleLayout = (TitleRelativeLayout) findViewById(R.id.trl_purse_layout);
        tv_cash = (TextView) findViewById(R.id.tv_cash);
        tv_bb = (TextView) findViewById(R.id.tv_bb);

        titleLayout.getTitleLeft().setOnClickListener(this);
        findViewById(R.id.rl_balance).setOnClickListener(this);
        findViewById(R.id.rl_bangbei).setOnClickListener(this);
        findViewById(R.id.rl_xbsf).setOnClickListener(this);
        findViewById(R.id.rl_pay_pwd).setOnClickListener(this);
        findViewById(R.id.rl_billing).setOnClickListener(this);
        findViewById(R.id.rl_purse_help).setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The two strings are added as integers before conversion, so cashSum includes the frozen
        // part: cash "1500" and cash_frozen "500" pass 2000 to centToYuan. Integer.parseInt throws
        // NumberFormatException if either field is null or non-numeric, and bb_frozen is not used.
        cashSum = AppUtil.centToYuan(Integer.parseInt(data.cash) + Integer.parseInt(data.cash_frozen));
        cash = AppUtil.centToYuan(Integer.parseInt(data.cash));
        bb = AppUtil.centToYuan(Integer.parseInt(data.bb));

        // tv_cash shows the total including frozen money, while cash without the frozen part is
        // kept only for CashActivity.
        tv_cash.setText("￥" + cashSum);
        tv_bb.setText("￥" + bb);
    }

    /**
     * 请求钱包资金数据
     */
    private void RequestData() {
        RequestParams params = new RequestParams();
        // Sent with an empty parameter set; the request identifies nothing beyond what
        // RequestClient adds.
        RequestClient.request(Constant.REQUEST_GET, C.php.mst_get_accinfo, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                LogUtil.d(TAG, content);
                try {
                    PuseInfo result = new Gson().fromJson(content, PuseInfo.class);
                    // Only ret 0 replaces data; on any other ret the previous data and displayed
                    // amounts stay as they were.
                    if (result.ret == 0) {
                        data = result.data;
                        initData();
                    }else {
                        AppUtil.makeText(PurseActivity.this, getResources().getString(R.string.server_error));
                    }
                } catch (JsonSyntaxException ex) {
                    // A reply that is not valid JSON is only logged: no message is shown and the
                    // amounts keep their previous values.
                    LogUtil.d(TAG, ex.toString());
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                AppUtil.makeText(PurseActivity.this, getResources().getString(R.string.server_error));
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_balance://余额，提现
                Intent cashIntent = new Intent(this,CashActivity.class);
                // Passed as float extras; before the first successful fetch both are 0.
                cashIntent.putExtra("cashSum",cashSum);
                cashIntent.putExtra("cash",cash);
                startActivity(cashIntent);
                break;
            case R.id.rl_pay_pwd:
                // The password page is reached only by an authenticated account; any other account
                // is sent to Act_Authent instead.
                if (!AccountManager.getInstance().onIsAuth()) {
                    showAuthentDialog();
                } else {
                    checkPayPW();
                }
                break;
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.rl_purse_help:
                H5Utils.intentPurseHelp(this);
                break;
        }
    }

    private void showAuthentDialog() {
        startActivity(new Intent(this,Act_Authent.class));
    }

    private void checkPayPW() {
        ClientManage.getInstance().Send_checkPayPW(
                new SocketCallback() {
                    @Override
                    public void onSended() {
                        LogUtil.d(TAG, "[getCostRange] request");
                    }

                    @Override
                    public void onSuccess(GeneratedMessage head, byte[] body) {
                        Base.gybs_rsp_head hd = (Base.gybs_rsp_head) head;
                        if (hd.getRet() != 0) {
                            AppUtil.makeText(PurseActivity.this,"系统异常" + hd.getRet());
                        } else {
                            Pay.facc_status_rsp bd;
                            try {
                                bd = Pay.facc_status_rsp.parseFrom(body);
                                // status is stored, but only has_paypw decides how the next page
                                // opens.
                                status = bd.getStatus();
                                has_paypw = bd.getHasPaypw();
                                Intent payPWIntent = new Intent(
                                        PurseActivity.this,
                                        PayPassWordActivity.class);
                                // A has_paypw of 0 opens the page in create mode (isCreatePW
                                // true); any other value, e.g. 1, passes false.
                                if (has_paypw == 0) {
                                    payPWIntent.putExtra("isCreatePW", true);
                                } else {
                                    payPWIntent.putExtra("isCreatePW", false);
                                }
                                startActivity(payPWIntent);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                                LogUtil.e(TAG, "[getCostRange]: err ");
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode) {
                        // As in PayChannelActivity, only failure codes 1 and 2 produce a message;
                        // other codes are silent.
                        if (statusCode == 2) {
                            AppUtil.makeText(PurseActivity.this, getResources().getString(R.string.server_hint6));
                        }
                        if (statusCode == 1) {
                            AppUtil.makeText(PurseActivity.this, getResources().getString(R.string.server_error));
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtil.dismiss();
        // Runs on every return to the page, so the amounts refresh after coming back from
        // CashActivity or the password page.
        RequestData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtil.dismiss();
    }
}
