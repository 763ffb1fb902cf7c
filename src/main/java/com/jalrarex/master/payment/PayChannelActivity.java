/*
 * Lets the user pick a payment channel for one shop order and starts that payment. onCreate reads
 * the order from the launching intent, preselects Alipay (code 4) and registers a receiver for
 * "action_receiver_shop_pay_result". The confirm button posts order_id and trade_channel over HTTP
 * in orderPay. The reply either launches the WeChat, Alipay or UnionPay SDK, or, for balance,
 * leads startPay to send a protobuf pay command over the socket. The Alipay handler, the UnionPay
 * activity result and the balance socket reply each send that broadcast, and its receiver opens
 * the order detail page and finishes this one.
 */
package com.jalrarex.master.payment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import base.Base;
import base.Define;

import com.google.gson.Gson;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.NoDoubleClickListener;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.payment.alipay.AliPayClass;
import com.jalrarex.master.payment.alipay.PayResult;
import com.jalrarex.master.shop.activity.ProductOrderDetailActivity;
import com.jalrarex.master.shop.domain.OrderPayInfo;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.jalrarex.master.wxapi.WxPayClass;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import pay.Pay;

public class PayChannelActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView tv_info, tv_amoung;
    private ImageView img_ali, img_un, img_wx,img_bb, img_left;
    private Button btn_confirm;
    /**
     * Selected channel code, set by showSelect and sent as trade_channel: 4 Alipay, 3 WeChat, 5
     * UnionPay, 0 balance and 1 帮呗, matching the rows in onClick and the cases in startPay.
     */
    private int payWay;
    private String orderId;
    private String orderName;
    private String orderNumber;
    /**
     * Parsed as an int from the "payTotalPrice" extra; it feeds both the displayed price and the
     * pay_unit amount in startPay.
     */
    private int payTotalPrice;
    /**
     * Registered in initReceiver and unregistered in onDestroy.
     */
    private PayBoradCastReceiver payBoradCastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_channel);
        // Order matters: initData writes into tv_info and tv_amoung, so initView must have bound
        // them first or setText would hit null.
        initView();
        initData();
        initReceiver();
    }

    private void initView() {
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_amoung = (TextView) findViewById(R.id.tv_money);
        img_ali = (ImageView) findViewById(R.id.img_ali);
        img_un = (ImageView) findViewById(R.id.img_un);
        img_wx = (ImageView) findViewById(R.id.img_wx);
        img_left = (ImageView) findViewById(R.id.img_left);
        img_bb = (ImageView) findViewById(R.id.img_bb);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);

        findViewById(R.id.rl_ali).setOnClickListener(this);
        findViewById(R.id.rl_un).setOnClickListener(this);
        findViewById(R.id.rl_wx).setOnClickListener(this);
        findViewById(R.id.rl_left).setOnClickListener(this);
        findViewById(R.id.rl_bb).setOnClickListener(this);
        btn_confirm.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                orderPay();
            }
        });

        img_ali.setVisibility(View.VISIBLE);
        img_un.setVisibility(View.GONE);
        img_wx.setVisibility(View.GONE);
        img_left.setVisibility(View.GONE);
        img_bb.setVisibility(View.GONE);
        // Keeps payWay in step with the visible check mark: Alipay is preselected, so confirming
        // without tapping a row pays with code 4.
        payWay = 4;
        showTopView(true);
        setTopTitleText("支付");
        // The title bar's back arrow goes through onClick, whose title_iv_left case shows the same
        // exit dialog as the hardware back key.
        getTopLeftImageView().setOnClickListener(this);
    }

    private void initData() {
        orderId = getIntent().getStringExtra("orderId");
        orderNumber = getIntent().getStringExtra("orderNumber");
        // Integer.parseInt throws NumberFormatException if the extra is missing or not a plain
        // integer string, so callers must pass the total as digits, e.g. "1999".
        payTotalPrice = Integer.parseInt(getIntent().getStringExtra(
                "payTotalPrice"));
        orderName = getIntent().getStringExtra("orderName");
        tv_info.setText(orderName);
        tv_amoung.setText("\u00A5"
                + ShopUtils.getFormatPrice(String.valueOf(payTotalPrice)));
    }

    /**
     * 初始化广播
     */
    private void initReceiver() {
        payBoradCastReceiver = new PayBoradCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The same action string is sent by AliPayCallBack, onActivityResult and the balance
        // branch of startPay; a change here must be made in all of those places.
        intentFilter.addAction("action_receiver_shop_pay_result");
        registerReceiver(payBoradCastReceiver, intentFilter);
    }

    @Override
    public void onClick(View view) {
        // Each row maps to one channel code through showSelect, and that code is what orderPay
        // later sends and switches on.
        switch (view.getId()) {
        case R.id.rl_ali:
            showSelect(4);
            break;
        case R.id.rl_wx:
            showSelect(3);
            break;
        case R.id.rl_un:
            showSelect(5);
            break;
        case R.id.rl_left:
            showSelect(0);
            break;
        case R.id.rl_bb:
            showSelect(1);
            break;
        case R.id.title_iv_left:
            showExitDialog();
            break;
        default:
            break;
        }
    }

    private void showExitDialog() {
        CustomDialog.showDialogue(this, "",getString(R.string.pay_cancel_text), new CustomDialog.ButtonCallBack() {
            @Override
            public void onOk(View v) {
                // OK leaves with RESULT_OK and the launching intent as result data, so the caller
                // gets back the same extras it sent.
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void onCancel(View v) {
            }
        });
    }

    /**
     * 显示选中的id
     *
     * @param channel_id
     */
    private void showSelect(int channel_id) {
        // Shows exactly one check mark, because each image is visible only when its code matches;
        // an unknown code would hide all five while payWay still took the value.
        payWay = channel_id;
        img_ali.setVisibility(4 == channel_id ? View.VISIBLE
                : View.GONE);
        img_un.setVisibility(5 == channel_id ? View.VISIBLE
                : View.GONE);
        img_wx.setVisibility(3 == channel_id ? View.VISIBLE
                : View.GONE);
        img_left.setVisibility(0 == channel_id ? View.VISIBLE
                : View.GONE);
        img_bb.setVisibility(1 == channel_id ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Asks the server to create the payment for orderId on the selected channel. Only codes 3, 4
     * and 5 launch a payment SDK; 0 (balance) then pays over the socket (startPay). For 1, a ret of
     * 0 launches nothing and shows no message.
     */
    private void orderPay() {
        // user_id comes from the logged-in master's mstid and user_type is fixed at 2; getUser()
        // and its data must be non-null here.
        String url = C.php.ORDER_PAY+"?user_id="+AccountManager.getInstance().getUser().data.mstid+"&user_type=2";
        RequestParams params = new RequestParams();
        params.put("order_id", orderId);
        params.put("trade_channel",String.valueOf(payWay));
        RequestClient.request(Constant.REQUEST_POST, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                OrderPayInfo result = new Gson().fromJson(content, OrderPayInfo.class);
                // Only ret 0 goes on to a channel; any other ret shows the same server_error text
                // as an HTTP failure.
                if (result.ret == 0) {
                    switch (payWay) {
                        case 3:
                            // The install check runs first so a missing WeChat client gets its own
                            // message; the second message appears only when WxPayClass.pay returns
                            // false.
                            if (!WxPayClass.isWXAppInstalledAndSupported(PayChannelActivity.this)) {
                                AppUtil.makeText(PayChannelActivity.this, "微信客户端未安装，请确认");
                            } else if (!WxPayClass.pay(PayChannelActivity.this, result.data.trade_no)) {
                                AppUtil.makeText(PayChannelActivity.this, "微信支付调用失败，请确认");
                            }
                            break;
                        case 4:
                            // AliPayClass gets the server-built sign string and a new
                            // AliPayCallBack, and the Alipay outcome arrives later in that
                            // handler.
                            AliPayClass.pay(PayChannelActivity.this, result.data.sign, new AliPayCallBack());
                            break;
                        case 5:
                            // UnionPay comes back through onActivityResult, which shows the result
                            // and sends the pay-result broadcast.
                            UPPayAssistEx.startPayByJAR(PayChannelActivity.this, PayActivity.class, null, null, result.data.trade_no, "00");
                            break;
                        case 0:
                            startPay();
                            break;
                    }
                } else {
                    AppUtil.makeText(PayChannelActivity.this, getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AppUtil.makeText(PayChannelActivity.this, getResources().getString(R.string.server_error));
            }
        });
    }

    private void startPay() {
        // Builds a single goods pay unit for the whole payTotalPrice, paid from this master (id
        // parsed from mstid) to the object with id 1 and type O_SP.
        Pay.pay_unit pu[] = new Pay.pay_unit[1];
        pu[0] = Pay.pay_unit.newBuilder().setAmount(payTotalPrice)
                .setBuyObj(Pay.t_trade_type.trade_type_goods)
                .build();
        Define.OBJ_GYBS from_obj = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();

        Define.OBJ_GYBS to_obj = Define.OBJ_GYBS.newBuilder().setId(Integer.valueOf("1")).setType(Define.T_OBJ.O_SP).build();

        Base.gybs_cmd cmd = Base.gybs_cmd.cmd_pgw_pay_by_cash;

        // Alipay is only the fallback for a payWay the switch does not list. orderPay calls this
        // method only for code 0, so the cash branch is the one taken there; for code 1 payParms
        // would stay empty.
        Pay.t_trade_channel stmpChannel = Pay.t_trade_channel.trade_chnl_alipay;
        String payParms = "";
        switch (payWay) {
            case 4:
                stmpChannel = Pay.t_trade_channel.trade_chnl_alipay;
                payParms = "订单支付";
                break;
            case 5:
                stmpChannel = Pay.t_trade_channel.trade_chnl_union_debit_pay;
                payParms = "订单支付";
                break;
            case 3:
                stmpChannel = Pay.t_trade_channel.trade_chnl_wechat;
                payParms = "订单支付";
                break;
            case 0://余额
                stmpChannel = Pay.t_trade_channel.trade_chnl_cash;
                payParms = "＊＊＊＊＊";
                break;
            case 1://帮呗
                stmpChannel = Pay.t_trade_channel.trade_chnl_bb;
                break;
        }
        // Copied into a final local so the anonymous SocketCallback can read it when the reply
        // arrives.
        final Pay.t_trade_channel channel = stmpChannel;
        ClientManage.getInstance().Send_getOutTradeNo(cmd, channel,
                pu, from_obj, to_obj, orderNumber, payParms,
                new SocketCallback() {
                    @Override
                    public void onSended() {
                    }

                    @Override
                    public void onSuccess(GeneratedMessage head, byte[] body) {
                        Base.gybs_rsp_head hd = (Base.gybs_rsp_head) head;
                        // A non-zero header ret means the server refused the payment: the body is
                        // not parsed, nothing is broadcast and the page stays open.
                        if (hd.getRet() != 0) {
                            AppUtil.makeText(PayChannelActivity.this,
                                    "操作失败 !");
                        } else {
                            Pay.pgw_pay_rsp bd;
                            try {
                                bd = Pay.pgw_pay_rsp.parseFrom(body);
                                // WeChat, Alipay and UnionPay start an SDK here. Balance is paid
                                // already: the result broadcast follows. 帮呗 is ignored.
                                switch (channel) {
                                    case trade_chnl_wechat:
                                        WxPayClass.pay(PayChannelActivity.this,
                                                bd.getTradeNo());
                                        break;
                                    case trade_chnl_alipay:
                                        AliPayClass.pay(PayChannelActivity.this,
                                                bd.getSign(), new AliPayCallBack());
                                        break;
                                    case trade_chnl_union_credit_pay:
                                    case trade_chnl_union_debit_pay:
                                        UPPayAssistEx.startPay(PayChannelActivity.this, null, null,
                                                bd.getTradeNo(), "00");
                                        break;
                                    case trade_chnl_cash:
                                        sendBroadcast(new Intent("action_receiver_shop_pay_result"));
                                        break;
                                }
                            } catch (InvalidProtocolBufferException e) {
                                // A body that fails to parse is only printed; no message is shown
                                // and no broadcast is sent.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode) {
                        // Only status codes 1 and 2 produce a message; any other failure code is
                        // silent.
                        if (statusCode == 2) {
                            AppUtil.makeText(PayChannelActivity.this,
                                    getResources().getString(R.string.server_hint6));
                        }
                        if (statusCode == 1) {
                            AppUtil.makeText(PayChannelActivity.this, getResources().getString(R.string.server_error));
                        }
                        return;
                    }
                });
    }

    @Override
    // 处理银联手机支付控件返回的支付结果
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without result data neither a message nor the broadcast is sent, so the page stays open.
        if (data == null) {
            return;
        }
        String msg = "";
        // requestCode is not checked, so any activity that returns data here is read as a UnionPay
        // result through its "pay_result" extra.
        String payResult = data.getExtras().getString("pay_result");
        // Both success branches give the same text; a value other than success, fail or cancel
        // leaves msg empty, and the empty string is still passed to showToast.
        if (payResult.equalsIgnoreCase("success")) {
            if (data.hasExtra("result_data")) {
                msg = "支付成功！";
            } else {
                msg = "支付成功！";
            }
        } else if (payResult.equalsIgnoreCase("fail")) {
            msg = "支付失败！";
        } else if (payResult.equalsIgnoreCase("cancel")) {
            msg = "用户取消了支付";
        }

        ShopUtils.showToast(this, msg);
        // Sent whatever the outcome, so success, failure and cancel all lead to the order detail
        // page.
        Intent intent = new Intent("action_receiver_shop_pay_result");
        sendBroadcast(intent);
    }


    /**
     * 打开订单详情并关闭当前页
     */
    private void resultIntent() {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.setComponent(new ComponentName(getApplicationContext(), ProductOrderDetailActivity.class));
        startActivity(intent);
        // finish() takes the payment page off the back stack, so going back from the detail page
        // does not return here.
        finish();
    }

    /**
     * 按返回键
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never closes the page directly; only OK in
        // the dialog does.
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (payBoradCastReceiver != null) {
            unregisterReceiver(payBoradCastReceiver);
        }
    }

    /**
     * 支付宝
     */
    private class AliPayCallBack extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is read as the raw Alipay result string; statuses other than 9000 (success
            // text) and 8000 (awaiting-confirmation text) show no message.
            PayResult result = new PayResult((String) msg.obj);
            result.getResult();
            String resultStatus = result.getResultStatus();
            if ("9000".equals(resultStatus)) {
                ShopUtils.showToast(PayChannelActivity.this, "支付成功");
            } else if ("8000".equals(resultStatus)) {
                ShopUtils.showToast(PayChannelActivity.this, "支付结果确认中");
            }
            // As on the UnionPay path, the broadcast is sent for every status, failures included,
            // so the user always lands on the order detail page.
            Intent intent = new Intent("action_receiver_shop_pay_result");
            sendBroadcast(intent);
        }
    }

    /**
     * 支付广播接收
     */
    class PayBoradCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter holds only this action, so each delivery opens the detail page and closes
            // this one.
            if ("action_receiver_shop_pay_result".equals(action)) {
                resultIntent();
            }
        }
    }

}
