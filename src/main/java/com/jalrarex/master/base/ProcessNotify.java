/*
 * Handles pushed pull responses: parseNotifyMsg walks each message list in a pull_msg_rsp and
 * routes it. Reports whose op is notify_master_obtain_task are gathered and passed together to
 * OrderManager, after vibration, an alarm and a background service start. Other reports go to
 * handleNotifyMsg, which asks BCDispatch to refresh the order list. Certification messages become
 * a local message plus a broadcast, and the latest account-status message is broadcast. The stored
 * pull indexes are advanced through MessageProtocol.saveReqsIndex only after the message lists are
 * handled.
 */
package com.jalrarex.master.base;

import android.content.Context;
import android.content.Intent;

import base.Base;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.DateUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.Manifest;
import com.jalrarex.master.message.MasterMessageInfo;
import com.jalrarex.master.order.BCDispatch;
import com.jalrarex.master.order.BCTask;
import com.jalrarex.master.order.OrderManager;

import java.util.ArrayList;
import java.util.List;

import message.Message;

import pull.Pull;

import report.Report;

/**
 * 处理服务端推送消息
 */
public class ProcessNotify {
    public static final String TAG = "ProcessNotify";

    private static ProcessNotify ourInstance = null;

    private Context m_ctx;

    /**
     * Casts the head to gybs_notify_head, so a head of any other type throws ClassCastException.
     */
    SocketCallback notifyHandler = new SocketCallback() {
        @Override
        public void onSuccess(GeneratedMessage headMessage, byte[] body) {
            final Base.gybs_notify_head hh = (Base.gybs_notify_head)headMessage;
            if (hh.getDataType() == Base.gybs_notify_type.t_rpt_msg ) {
            }
        }

        @Override
        public void onFailure(int statusCode) {

        }

        @Override
        public void onSended() {

        }
    };

    /**
     * Created on first call and reused afterwards; init must be called separately to set the
     * context.
     */
    public static ProcessNotify getInstance() {
        if(ourInstance == null){
            ourInstance = new ProcessNotify();
        }
        return ourInstance;
    }

    private ProcessNotify() {
    }

    public void init(Context ctx) {
        m_ctx = ctx;
    }

    public SocketCallback getNotifyHandler() {
        return notifyHandler;
    }

    public void parseNotifyMsg(final Pull.pull_msg_rsp body){
        LogUtil.i(TAG, "[parseNotifyMsg] body: \n" + body.toString());

        // Channel 0 counts only ent messages, while channel 1 sums the other four lists. Example:
        // 2 sns, 3 rpt, 0 eac and 1 certification message give otherMsgCount 6.
        int entMsgCount = body.getEntMsgCount();
        int otherMsgCount = body.getSnsMsgCount() + body.getRptMsgCount() + body.getEacMsgCount() + body.getMstCertificateMsgCount();

        final List<Report.T_REPORT> forRob = new ArrayList<Report.T_REPORT>();

        int i;
        for (i = 0; i < body.getRptMsgCount(); ++i){
            final Report.report_notify_msg rpt = body.getRptMsg(i);
            if (rpt.getOp() == Report.report_notify_type.notify_master_obtain_task)
            {
                forRob.add( rpt.getReport() );
            }
            else
            {
                handleNotifyMsg(rpt);
            }
        }

        if (forRob.size() > 0) {
            // Settings are stored as strings that default to "true"; parseBoolean yields false for
            // anything but a case-insensitive "true".
            String voice = AppUtil.getString(MainApp.getInstance(), "message_voice", "true");
            String shock = AppUtil.getString(MainApp.getInstance(), "message_shock", "true");
            boolean bshock = Boolean.parseBoolean(shock);
            boolean bvoice = Boolean.parseBoolean(voice);

            if (bshock) {
                AppUtil.vibrate(MainApp.getInstance());
            }

            if (bvoice) {
                AppUtil.startAlarm(MainApp.getInstance());
            }

            if (AppUtil.isBackground(MainApp.getInstance())) {
                final Intent serviceIntent = new Intent(MainApp.getInstance(), NotifyService.class);
                MainApp.getInstance().startService(serviceIntent);
            }

            // All obtain-task reports from this response are added in one call, after the alerts.
            OrderManager.getInstance().addUnconfirmedOrder(forRob, true);
        }

        for (i = 0; i < body.getSnsMsgCount(); ++i){
            body.getSnsMsg(i);
        }

        for (i = 0; i < body.getEacMsgCount(); ++i){
            LogUtil.i(TAG, body.getEacMsg(i).toString());
        }

        for (i = 0; i < body.getMstCertificateMsgCount(); ++i) {
            Message.T_MST_CERTIFICATION_MSG msg = body.getMstCertificateMsg(i);
            handleNotifyCertiMsg(msg);
            LogUtil.i(TAG, "Certi:" + msg.toString());
        }

        // An index is saved only when both the server and user maxima are present; otherwise the
        // stored index for that channel stays as it was.
        if (body.hasMaxidxOf0() && body.hasUsrMaxidxOf0())
            MessageProtocol.saveReqsIndex(0, entMsgCount, body.getMaxidxOf0(), body.getUsrMaxidxOf0());

        if (body.hasMaxidxOf1() && body.hasUsrMaxidxOf1())
            MessageProtocol.saveReqsIndex(1, otherMsgCount, body.getMaxidxOf1(), body.getUsrMaxidxOf1());

        if (body.getSetAccountStatusMsgList().size() > 0) {
            // Only the last account-status message is sent, and earlier ones in the same response
            // are dropped. The broadcast reaches only receivers holding the permission passed to
            // sendBroadcast.
            Message.T_SET_ACCOUNT_STATUS_MSG msg = body.getSetAccountStatusMsgList().get(body.getSetAccountStatusMsgList().size() - 1);
            Intent intent = new Intent(Constant.ACCOUNT_SHUT);
            intent.putExtra("title", msg.getTitle());
            intent.putExtra("content", msg.getContent());
            MainApp.getInstance().sendBroadcast(intent, Manifest.permission.JPUSH_MESSAGE);
        }
    }

    //添加消息
    private void handleNotifyCertiMsg(Message.T_MST_CERTIFICATION_MSG msg) {
        // An empty title falls back to the built-in congratulation text. The result is wrapped as
        // a single MasterMessageInfo with auth 1 and the message's timestamp, added to list 1
        // through MainApp, and followed by the auth_success broadcast.
        String msgcontent = msg.getTitle();
        if ("".equals(msgcontent)) {
            msgcontent = "恭喜您认证成功，晋级成为示例平台专业维保团队一员，海量订单等你来！";
        }

        MasterMessageInfo mminfo = new MasterMessageInfo();
        mminfo.auth = 1;
        mminfo.title = "认证成功";
        mminfo.body = msgcontent;
        mminfo.mstid = AccountManager.getInstance().getUser().data.mstid;
        mminfo.time = msg.getTimestamp();
        mminfo.type = 0;
        mminfo.messageid = 0;
        mminfo.privilege = "";
        mminfo.op = "t_mst_certifcation_msg";

        List<MasterMessageInfo> mList = new ArrayList<MasterMessageInfo>();
        mList.add(mminfo);

        MainApp.getInstance().addMessageList(1, mList);

        //发认证成功广播
        Intent intent = new Intent("auth_success_action_receiver");
        MainApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Only status updates and master cancellations act here, both by dispatching OrderListRefresh
     * with the report id as a string; other ops are ignored.
     */
    public void handleNotifyMsg(final Report.report_notify_msg notify) {

        switch (notify.getOp()) {
            case notify_status_update: {
                String rptid = "" + notify.getReport().getRptid();
                BCDispatch.getInstance().dispatchSingle(BCTask.OrderListRefresh, rptid);
                break;
            }
            // This case declares rptid without braces; the braces around the first case keep its
            // own rptid from clashing in the shared switch scope.
            case notify_master_canceled:
                String rptid = "" + notify.getReport().getRptid();
                BCDispatch.getInstance().dispatchSingle(BCTask.OrderListRefresh, rptid);
                break;
        }
    }
}
