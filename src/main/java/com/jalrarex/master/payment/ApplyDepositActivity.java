/*
 * Requests a payout of available cash to a bound account: the user picks an account, types an
 * amount and confirms with a pay password. The amount is checked on every edit against the
 * available cash passed in the "cash" extra, and confirm is enabled only while an account and a
 * valid amount are both present. Confirming runs a chain of socket calls, each started from the
 * previous one's success callback: the pay-password status check, the password dialog, server-side
 * password verification, then the deposit request. The account list is fetched over HTTP each time
 * the picker opens. That list is shared with BindingAccountAdapter, which writes it back after an
 * unbind.
 */
package com.jalrarex.master.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import com.jalrarex.common.customview.PayPWDialog;
import com.jalrarex.common.customview.PayPasswordView;
import com.jalrarex.master.R;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.net_manage.ClientManage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import pay.Pay;

public class ApplyDepositActivity extends Activity implements View.OnClickListener{
    private TextView tv_accountName;
    private EditText et_maxMoney;
    private Button but_confirm;
    /**
     * Bound accounts from the last successful fetch. Its size caps the add rows at five, and
     * BindingAccountAdapter assigns it back after an unbind.
     */
    public List<BindingAccountInfo.DataEntity> dataEntitys;
    private ListView lv_accountList;
    private PayPWDialog mDialogWidget;
    /**
     * account is the payno sent with the request; trade picks the channel in sendApplyRequest.
     */
    private String account,trade;
    /**
     * Available amount in whole units, from the "cash" extra; init forces it to 0 when below 30.
     */
    private float cash;
    private final String TAG="ApplyDepositActivity";
    /**
     * butEnablead enables confirm only when both are true; the two text watchers set them.
     */
    private Boolean isAccount=false,isCash=false;
    private int displayWidth;
    private int displayHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_deposit);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.displayWidth = dm.widthPixels;
        this.displayHeight = dm.heightPixels;
        MainApp.getInstance().addActivity(this);
        init();
    }
    /**
     * Wires the views and listeners. Confirm gets no click listener here; butEnablead attaches it
     * once both fields are valid.
     */
    private void init (){
        dataEntitys=new ArrayList<BindingAccountInfo.DataEntity>();
        cash=getIntent().getFloatExtra("cash",0);
        TitleRelativeLayout titleLayout= (TitleRelativeLayout) findViewById(R.id.trl_apply_layout);
        titleLayout.getTitleLeft().setOnClickListener(this);
        findViewById(R.id.but_add_account).setOnClickListener(this);
        but_confirm=(Button) findViewById(R.id.but_confirm);
        tv_accountName = (TextView) findViewById(R.id.tv_account_name);
        tv_accountName.setOnClickListener(this);
        et_maxMoney=(EditText) findViewById(R.id.tv_max_money);
        // Below the 30 minimum, cash becomes 0 and confirm starts disabled. With cash 25, the hint
        // shows a maximum of 0, and cashTextWatcher clears any positive amount typed as exceeding
        // it.
        if(cash<30) {
          cash=0;
            but_confirm.setEnabled(false);
            but_confirm.setSelected(true);
        }
        tv_accountName.addTextChangedListener(accountTextWatcher);
        et_maxMoney.addTextChangedListener(cashTextWatcher);
        et_maxMoney.setHint(getResources().getString(R.string.money_max)+cash+getResources().getString(R.string.unit));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the last account saved under "account" (bound or picked), with its "trade". An
        // empty value leaves the field, account and trade as they were.
        String saved=AppUtil.getString(this,"account","");
        if(!saved.equals("")) {
            account=saved;
            trade=AppUtil.getString(this,"trade","");
            tv_accountName.setText(account);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves the title back icon, the account field and add button (both open the
        // picker), confirm, and the two add rows inside the picker popup.
        switch (v.getId()){
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.tv_account_name:
            case R.id.but_add_account:
                requestAccount(v);
                break;
            case R.id.but_confirm:
               checkPayPW();
                break;
            case R.id.rl_add_bankcard:
                // Allows at most five bound accounts, counted from the list fetched when the
                // picker opened. At five a toast shows and no add screen opens.
                if(dataEntitys.size()>=5){
                    AppUtil.makeText(ApplyDepositActivity.this,getResources().getString(R.string.bind_account_fail));
                }else {
                    startActivity(new Intent(ApplyDepositActivity.this, AddBankCardActivity.class));
                    AppUtil.dismiss();
                }
                break;
            case R.id.rl_add_alipay:
                if(dataEntitys.size()>=5){
                    AppUtil.makeText(ApplyDepositActivity.this,getResources().getString(R.string.bind_account_fail));
                }else {
                    startActivity(new Intent(ApplyDepositActivity.this, AddAlipayActivity.class));
                    AppUtil.dismiss();
                }
                break;
        }
    }

    /**
     * First stage of confirm: asks the server whether a pay password exists before any password
     * dialog is shown.
     */
    private void checkPayPW (){
        ClientManage.getInstance().Send_checkPayPW(new SocketCallback() {
            @Override
            public void onSended() {
                LogUtil.d(TAG,"[getCostRange] request");
            }

            @Override
            public void onSuccess(GeneratedMessage mshead, byte[] msBody) {
                Base.gybs_rsp_head rsph = (Base.gybs_rsp_head) mshead;
                // A non-zero ret stops the chain with a toast carrying the code.
                if (rsph.getRet() != 0) {
                    AppUtil.makeText(ApplyDepositActivity.this, "系统异常"+rsph.getRet());
                } else {
                    try {
                        Pay.facc_status_rsp statusRsp = Pay.facc_status_rsp.parseFrom(msBody);
                        int hasPayPw=statusRsp.getHasPaypw();
                        Intent intent = new Intent(ApplyDepositActivity.this, PayPassWordActivity.class);
                        // Without a pay password, the create screen opens with isCreatePW and
                        // nothing here resumes the deposit; the user must press confirm again
                        // after returning.
                        if(hasPayPw==0){//没有支付密码
                            intent.putExtra("isCreatePW",true);
                            startActivity(intent);
                        }else {
                            applyDeposit();
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "[getCostRange]: err ");
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Only codes 1 and 2 produce a message; any other code shows nothing.
                if (errorCode == 2) {
                    AppUtil.makeText(ApplyDepositActivity.this, getResources().getString(R.string.server_hint6));
                }
                if (errorCode == 1) {
                    AppUtil.makeText(ApplyDepositActivity.this, getResources().getString(R.string.server_error));
                }
            }
        });
    }
    /**
     * The account is whatever text the field holds. The amount is rounded to cents, so "30.5"
     * gives 3050.
     */
    private void applyDeposit () {
        // Rereads the shown text, so whatever onResume restored or the picker set is what gets
        // sent.
        account=tv_accountName.getText().toString();
        String moneyText=et_maxMoney.getText().toString();
        // Math.round absorbs float error, so "12.34" gives 1234 even if the product lands slightly
        // off 1234.
        final int money = Math.round(Float.parseFloat(moneyText) * 100);
        // 3000 cents is the same 30-unit minimum that cashTextWatcher uses to set isCash.
        if(money<3000){
            AppUtil.makeText(getApplicationContext(),getResources().getString(R.string.apply_money_hint1));
        }else {
            mDialogWidget=new PayPWDialog(ApplyDepositActivity.this,PayPasswordView.getInstance(ApplyDepositActivity.this, new PayPasswordView.OnPayListener() {
                @Override
                public void onSurePay(String password) {
                    // The null check skips the dismiss when the dialog is already gone; the dialog
                    // closes before verification starts.
                    if (mDialogWidget != null && mDialogWidget.isShowing()) {
                        mDialogWidget.dismiss();
                        mDialogWidget = null;
                    }
                    // money is the cents value captured in applyDeposit and carried unchanged to
                    // the request.
                    checkPW(password,money);
                }

                @Override
                public void onForgetPW() {
                    startActivity(new Intent(ApplyDepositActivity.this,ResetPayPWActivity.class));
                }

                @Override
                public void onCancelPay() {
                    // The cancel toast shows only if the dialog was still open.
                    if (mDialogWidget != null && mDialogWidget.isShowing()) {
                        mDialogWidget.dismiss();
                        mDialogWidget = null;
                        AppUtil.makeText(getApplicationContext(),"交易已取消");
                    }
                }
            }).getView());
            mDialogWidget.show();

        }
    }
    /**
     * Second stage: the server checks the typed password. Only ret 0 passes the same password and
     * amount on to sendApplyRequest.
     */
    private void checkPW (final String originalPW,final int money){
        ClientManage.getInstance().Send_checkPW(originalPW,new SocketCallback() {
            @Override
            public void onSended() {

            }
            @Override
            public void onSuccess(GeneratedMessage mshead, byte[] msBody) {
                Base.gybs_rsp_head rsph = (Base.gybs_rsp_head) mshead;
                LogUtil.d(TAG, "RET= " + String.valueOf(rsph.getRet()));
                if (rsph.getRet() == 0) {
                    sendApplyRequest(originalPW,money);
                    AppUtil.dismiss();
                } else {
                    // Any non-zero ret is reported as a wrong password, whatever its code.
                    AppUtil.makeText(ApplyDepositActivity.this, "支付密码错误");
                }
            }
            @Override
            public void onFailure(int errorCode) {
                if (errorCode == 2) {
                    AppUtil.makeText(ApplyDepositActivity.this, getResources().getString(R.string.server_hint6));
                }
                if (errorCode == 1) {
                    AppUtil.makeText(ApplyDepositActivity.this, getResources().getString(R.string.server_error));
                }
            }
        });
    }
    private void sendApplyRequest(final String payPassword,final int money) {
        LogUtil.d(TAG,"money== "+String.valueOf(money));
        // Debit card is the default channel. Only trade "4", set when an account is picked from
        // the list or restored, selects Alipay.
        Pay.t_trade_channel chl = Pay.t_trade_channel.trade_chnl_union_debit_pay;
        if(("4").equals(trade)){
            chl=Pay.t_trade_channel.trade_chnl_alipay;
        }
        // Sends the amount in cents, the payno read from the field, the channel and the already
        // verified password.
        ClientManage.getInstance().Send_applyDeposit(money,account,chl,payPassword,new SocketCallback() {
            @Override
            public void onSended() {

            }
            @Override
            public void onSuccess(GeneratedMessage mshead, byte[] msBody) {
                Base.gybs_rsp_head rsph = (Base.gybs_rsp_head) mshead;
                if(rsph.getRet()==0){
                    applySucceed();
                }else {
                    AppUtil.makeText(ApplyDepositActivity.this,getResources().getString(R.string.apply_fail)+rsph.getRet());
                }
            }
            @Override
            public void onFailure(int errorCode) {
                // Unlike the earlier stages, every failure code shows the same server error toast.
                AppUtil.makeText(ApplyDepositActivity.this,getResources().getString(R.string.server_error));
            }
        });
    }
    /**
     * Final stage: a centered popup anchored on the account field. Its OK opens PurseActivity and
     * calls MainApp's finishActivity.
     */
    private void applySucceed () {
        View view = View.inflate(this, R.layout.pop_apply, null);
        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ApplyDepositActivity.this,PurseActivity.class));
                MainApp.getInstance().finishActivity();
            }
        });
        AppUtil.showPopupWindowCenter(tv_accountName, view);
    }
    /**
     * Popup listing the bound accounts. Picking one sets account, trade and the name field, and
     * saves account and trade as the add screens do, so onResume keeps the pick. The add rows are
     * handled by this activity's onClick.
     */
    private void addAccount(View v) {

        View contentView = View.inflate(this, R.layout.popview_add_account, null);
        contentView.findViewById(R.id.rl_add_bankcard).setOnClickListener(this);
        contentView.findViewById(R.id.rl_add_alipay).setOnClickListener(this);
        // The outer layout's click calls AppUtil.dismiss, the same call the add rows and item
        // picks make after acting.
        contentView.findViewById(R.id.rl_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.dismiss();
            }
        });
        lv_accountList = (ListView) contentView.findViewById(R.id.lv_account_management);
        // The adapter holds the same list object as dataEntitys, so its removals after an unbind
        // show up in the add-row limit check.
        BindingAccountAdapter bindingAccountAdapter = new BindingAccountAdapter(this, dataEntitys);
        lv_accountList.setAdapter(bindingAccountAdapter);
        lv_accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataEntitys directly, matching the adapter built over that same
                // list.
                account = dataEntitys.get(position).payno;
                trade=dataEntitys.get(position).trade;
                AppUtil.putString(ApplyDepositActivity.this, account, "account");
                AppUtil.putString(ApplyDepositActivity.this, trade, "trade");
                tv_accountName.setText(account);
                AppUtil.dismiss();
            }
        });
        AppUtil.showPopupWindowCenter(v, contentView);
    }
    /**
     * A body under 30 characters, one that is not JSON, or ret other than 0, keeps the previous
     * list. The popup opens either way on success.
     */
    private void requestAccount(final View v) {
        final RequestParams requestParams = new RequestParams();
        // GET with no parameters; on a transport failure a toast shows and no popup opens.
        RequestClient.request(Constant.REQUEST_GET, C.php.mst_get_bindpaynos, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                LogUtil.e(TAG, "[postCoordinate] content: " + content);
                if (content.length() >= 30) {
                    try {
                        BindingAccountInfo result = new Gson().fromJson(content, BindingAccountInfo.class);
                        if(result.ret==0){
                            // Replaces the reference rather than the contents, so the adapter made
                            // in addAccount below wraps the new list.
                            dataEntitys=result.data;
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
                addAccount(v);
            }
            @Override
            public void onFailure(Throwable error, String content) {
                AppUtil.makeText(ApplyDepositActivity.this, getResources().getString(R.string.server_error));
            }
        });
    }
    /**
     * Called by BindingAccountAdapter after a successful unbind. Only the text is cleared and
     * account and trade keep their values, but accountTextWatcher then sets isAccount false and
     * confirm is disabled. payno must not be null; a null account simply never matches.
     */
    public void clearPayno(String payno){
        if (payno.equals(account)){
            tv_accountName.setText("");
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtil.dismiss();
    }
    TextWatcher accountTextWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any non-empty text counts as an account; its form is not checked.
            if(editable.length()>0){
               isAccount=true;
            }else {
                isAccount=false;
            }
            butEnablead();
        }
    };

    TextWatcher cashTextWatcher=new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // keep at most two decimal places
            String text = s.toString();
            // Trims to two decimals: "12.345" has its dot at 2, and 2+3=5 < 6, so it becomes
            // "12.34". The setText re-enters this watcher, where 5 < 5 fails and trimming stops.
            if (text.contains(".")) {
                int dotIndex = text.indexOf(".");
                if (dotIndex + 3 < text.length()) {
                    text = text.substring(0, dotIndex + 3);
                    et_maxMoney.setText(text);
                    // Puts the cursor back at the end after setText replaced the text.
                    et_maxMoney.setSelection(text.length());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(editable.length()>0){
                // Unparseable text such as "." leaves moneys at 0, so isCash becomes false.
                float moneys=0;
                try {
                    moneys= Float.parseFloat(editable.toString());
                } catch (Exception e) {
                }
                // Over the limit the field is cleared, and that setText re-runs this method with
                // empty text, which resets isCash and the button. With cash 100, typing 150 clears
                // the field; typing 45.5 sets isCash true.
                if(moneys>cash){
                    AppUtil.makeText(ApplyDepositActivity.this,"输入金额已超过可提现金额");
                    et_maxMoney.setText("");
                }else {
                    if(moneys>=30){
                        isCash=true;
                    }else {
                        isCash=false;
                    }
                    butEnablead();
                }
            }else {
                isCash=false;
                butEnablead();
            }
        }
    };
    /**
     * Enables confirm only when both flags hold and attaches the click listener at that point;
     * setting it again each time replaces the same listener.
     */
    private void butEnablead(){
        if(isCash&&isAccount){
            but_confirm.setEnabled(true);
            but_confirm.setOnClickListener(this);
        }else {
            but_confirm.setEnabled(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens PurseActivity and calls MainApp's finishActivity instead of the default
        // finish. Returning true keeps the system from also handling the key.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            startActivity(new Intent(this,PurseActivity.class));
            MainApp.getInstance().finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
