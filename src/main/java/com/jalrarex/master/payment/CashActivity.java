/*
 * Shows two balances passed in as the "cashSum" and "cash" extras and controls entry to
 * ApplyDepositActivity. The right title action first requires AccountManager to report the user as
 * authenticated, opening Act_Authent otherwise, then asks the server whether a pay password
 * exists. Without one the create-password screen opens. With one the deposit screen opens carrying
 * cash, which that screen zeroes when below 30.
 */
package com.jalrarex.master.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import base.Base;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.R;
import com.jalrarex.master.account.authent.Act_Authent;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.net_manage.ClientManage;

import pay.Pay;

public class CashActivity extends Activity implements View.OnClickListener{
    private String TAG="PurseActivity";
    private TextView tv_balanceCash,tv_balanceApply;
    /**
     * Read once in init with 0 as default; cash is forwarded to ApplyDepositActivity.
     */
    private Float cashSum,cash;
    /**
     * Account status from the last pay-password status reply.
     */
    private Pay.t_status_type status;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash);
        MainApp.getInstance().addActivity(this);
        init();
    }
    private void init (){
        cashSum=getIntent().getFloatExtra("cashSum",0);
        cash=getIntent().getFloatExtra("cash",0);
        TitleRelativeLayout titleLayout= (TitleRelativeLayout) findViewById(R.id.trl_pop_layout);
        titleLayout.getTitleLeft().setOnClickListener(this);
        titleLayout.getTitleRight().setOnClickListener(this);
        tv_balanceCash=(TextView) findViewById(R.id.tv_balance_cash);
        tv_balanceApply=(TextView) findViewById(R.id.tv_balance_apply) ;
        // Float concatenation prints its default form, so 12.5 shows as "￥12.5" and 0 as "￥0.0".
        tv_balanceCash.setText("￥"+cashSum);
        tv_balanceApply.setText("￥"+cash);



    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_iv_left:
                this.finish();
                break;
            case R.id.title_tv_right:
                // Authentication is checked before any network call; unauthenticated users go to
                // Act_Authent and no status request is sent.
                if (AccountManager.getInstance().onIsAuth())
                {
                    checkPayPW();
                }else {
                    showAuthentDialog();
                }
                break;
        }

    }
    /**
     * No dialog is shown; this opens Act_Authent directly.
     */
    private void showAuthentDialog() {
        startActivity(new Intent(CashActivity.this, Act_Authent.class));
    }
    private void checkPayPW (){
        ClientManage.getInstance().Send_checkPayPW(new SocketCallback() {
            @Override
            public void onSended() {
                LogUtil.d(TAG,"[getCostRange] request");
            }

            @Override
            public void onSuccess(GeneratedMessage mshead, byte[] msBody) {
                Base.gybs_rsp_head rsph = (Base.gybs_rsp_head) mshead;
                // A non-zero ret shows a toast with the code and opens nothing.
                if (rsph.getRet() != 0) {
                    AppUtil.makeText(CashActivity.this, "系统异常"+rsph.getRet());
                } else {
                    try {
                        Pay.facc_status_rsp statusRsp = Pay.facc_status_rsp.parseFrom(msBody);
                        status = statusRsp.getStatus();
                        int hasPayPw=statusRsp.getHasPaypw();
                        Intent intent = new Intent(CashActivity.this, PayPassWordActivity.class);
                        // hasPaypw 0 opens the create screen with isCreatePW. Any other value goes
                        // on to ApplyDepositActivity, which repeats the same status check when
                        // confirm is pressed.
                        if(hasPayPw==0){//没有支付密码
                            intent.putExtra("isCreatePW",true);
                            startActivity(intent);
                        }else{
                            Intent depositIntent = new Intent(CashActivity.this, ApplyDepositActivity.class);
                            depositIntent.putExtra("cash",cash);
                            startActivity(depositIntent);
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // A parse failure is only printed; no screen opens and no message shows.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Only codes 1 and 2 produce a toast.
                if (errorCode == 2) {
                    AppUtil.makeText(CashActivity.this, getResources().getString(R.string.server_hint6));
                }
                if (errorCode == 1) {
                    AppUtil.makeText(CashActivity.this, getResources().getString(R.string.server_error));
                }
            }
        });
    }

}
