/*
 * Builds each outgoing request frame for the master client. Every Combin_ method starts from
 * enclosureHead, which fills in the sender object, version, the caller's sequence number and a
 * timestamp in seconds, then sets its own command and service id and builds a protobuf body. It
 * then passes head and body to processPrefix, which frames them into a byte array ready to write.
 * The class holds no state of its own: the sender id comes from AccountManager on each call, pull
 * cursors come from the msgidx SharedPreferences store, and pickup coordinates come from
 * MessageProtocol's static fields.
 */
package com.jalrarex.master.net_manage;

import android.content.Context;
import android.content.SharedPreferences;

import base.Base;
import base.Define;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.ByteUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.MessageProtocol;

import java.util.List;

import lbs.Lbs;

import message.Message;

import pay.Pay;

import pull.Pull;

import report.Report;

/*
*
* 组建信封
*
* */
public class CPacketGroup {

    private final String TAG = "CPacketGroup";

    //分配包头
    private Base.gybs_req_head.Builder enclosureHead(int seq) {
        // The sender is the logged-in master with type O_MASTER. mstid is a string parsed with
        // Integer.valueOf, so a non-numeric id throws NumberFormatException out of the calling
        // builder. Only Combin_HouseKeeping and Combin_rob catch it, and they then return null.
        Define.OBJ_GYBS obj = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();
        // Returns the builder unbuilt because each caller must still set cmd and svcid. The
        // timestamp is in whole seconds, e.g. 12,345,678 ms becomes 12,345.
        return Base.gybs_req_head.newBuilder()
                .setObj(obj)
                .setVer(1)
                .setSeq(seq)
                .setTimestamp(System.currentTimeMillis() / 1000);
    }

    //组建推送通知包
    public byte[] Combin_Push_info_inform(int seq){

        // Apart from seq, nothing from the caller reaches this packet; the body carries only the
        // fixed os, pushid and sessionkey values.
        LogUtil.i(TAG, "cmd: cmd_push_info_inform");
        byte[] by = null;
        // 先创建header
        Base.gybs_req_head.Builder headBuilder; // 头结构
        headBuilder = enclosureHead(seq);
        Base.gybs_req_head head = null;
        headBuilder.setCmd(Base.gybs_cmd.cmd_push_info_inform);
        headBuilder.setSvcid(Base.gybs_svc.svc_push);
        head = headBuilder.build();
        //推送包
        Message.push_info_inform m = Message.push_info_inform.newBuilder()
                .setOs(2)
                .setPushid("10010")
                .setSessionkey("d").build();
        by =  processPrefix(head, m);
        return by;
    }

    //组建pull拉取请求信息
    public byte[] Combin_PullNotify(int msgId, int seq) {
        LogUtil.i(TAG, "cmd: cmd_pull_msg");
        // 先创建header
        Base.gybs_req_head.Builder headBuilder; // 头结构
        headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_pull_msg);
        headBuilder.setSvcid(Base.gybs_svc.svc_pull);
        Base.gybs_req_head head = null;
        head = headBuilder.build();
        Pull.pull_msg_req q = null;
        // Integer.MAX_VALUE 表示同时拉取类型0和类型1
        if (msgId == Integer.MAX_VALUE) {
            // Sentinel case: one request with two units, types 0 and 1, each carrying its own
            // saved msgidx, so both types are pulled by a single packet.
            q = Pull.pull_msg_req.newBuilder()
                    .addReqs(createReqs(0))
                    .addReqs(createReqs(1)).build();
        } else {
            // Any other value, negatives included, is sent unchanged as the type of the single
            // unit.
            q = Pull.pull_msg_req.newBuilder()
                    .addReqs(createReqs(msgId)).build();
        }
        return processPrefix(head, q);
    }

    //组建心跳包
    public byte[] Combin_HouseKeeping(int seq) {
        LogUtil.i(TAG, "cmd: cmd_push_info_heartbeat");
        byte[] by = null;
        // Any exception while building, such as the id parse in enclosureHead, is swallowed and
        // null is returned, so the sender must check before writing.
        try {
            // 先创建header
            Base.gybs_req_head.Builder headBuilder; // 头结构
            headBuilder = enclosureHead(seq);
            Base.gybs_req_head head = null;
            headBuilder.setCmd(Base.gybs_cmd.cmd_push_info_heartbeat);
            headBuilder.setSvcid(Base.gybs_svc.svc_push);
            // A heartbeat has no body, so processPrefix writes a zero body length and appends only
            // the head.
            head = headBuilder.build();
            by =  processPrefix(head, null);
        } catch (Exception e) {
        }
        return by;
    }

    //组建创建工单数据请求包
    public byte[] Combin_CreateOrder(int seq,List<Report.dev_repair_info> list,int time,String add,String note){

        LogUtil.i(TAG, "cmd: cmd_report_create");

        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);

        headBuilder.setCmd(Base.gybs_cmd.cmd_report_create);
        headBuilder.setSvcid(Base.gybs_svc.svc_report);
        Base.gybs_req_head head = headBuilder.build();
        Report.report_create_req.Builder builder = Report.report_create_req.newBuilder();

        // A failure inside this block, such as a null list or a null address or note, is printed
        // and then skipped; protobuf string setters reject null. Fields set before the failure
        // stay and later ones stay unset, and the partial request is still framed and returned.
        try {
            for (Report.dev_repair_info dev:list)
                builder.addRepairList(dev);
            builder.setAppointment(time);
            builder.setAddress(add);
            builder.setServiceRequirements(note);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //推送包
        Report.report_create_req m = builder.build();
        return processPrefix(head, m);
    }

    //组建工单操作请求包
    public byte[] Combin_OrderOperate(int seq,String workid,Report.report_operation type,String passwd){

        // workid must be a decimal string. Long.parseLong is not guarded here, so a bad id throws
        // instead of yielding null. passwd travels in the generic param field.
        LogUtil.i(TAG, "cmd: cmd_report_operation");

        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);

        headBuilder.setCmd(Base.gybs_cmd.cmd_report_operation);
        headBuilder.setSvcid(Base.gybs_svc.svc_report);
        Base.gybs_req_head head = headBuilder.build();

        //推送包
        Report.report_operation_req m = Report.report_operation_req.newBuilder()
                .setOp(type)
                .setRptid(Long.parseLong(workid))
                .setParam(passwd).build();

        return processPrefix(head, m);
    }

    //组建发送验证码请求包
    public byte[] Combin_SendVerCode(int seq,int workid){

        // The order id is already an int here, so unlike the string-id builders it goes straight
        // into rptid without parsing.
        LogUtil.i(TAG, "cmd: cmd_send_verification_code");

        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);

        headBuilder.setCmd(Base.gybs_cmd.cmd_send_verification_code);
        headBuilder.setSvcid(Base.gybs_svc.svc_report);
        Base.gybs_req_head head = headBuilder.build();

        //推送包
        Report.send_verification_code m = Report.send_verification_code.newBuilder()
                .setRptid(workid).build();

        return processPrefix(head, m);
    }

    //组建校验验证码请求包
    public byte[] Combin_checkVerCode(int seq, int workid, String code){

        // The code is sent exactly as given; no format check happens on this side.
        LogUtil.i(TAG, "cmd: cmd_verify_verification_code");

        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);

        headBuilder.setCmd(Base.gybs_cmd.cmd_verify_verification_code);
        headBuilder.setSvcid(Base.gybs_svc.svc_report);
        Base.gybs_req_head head = headBuilder.build();

        //推送包
        Report.verify_verification_code m = Report.verify_verification_code.newBuilder()
                .setRptid(workid)
                .setCode(code).build();

        return processPrefix(head, m);
    }

    //抢单操作
    public byte[] Combin_rob(int seq,String workID){

        LogUtil.i(TAG, "cmd: cmd_report_rob");

        byte[] by = null;

        // A non-numeric workID is caught here, so this builder returns null rather than throwing,
        // unlike Combin_OrderOperate.
        try {

            Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
            // Routed to svc_rob rather than svc_report; Combin_getPickup uses the same service.
            headBuilder.setSvcid(Base.gybs_svc.svc_rob);
            headBuilder.setCmd(Base.gybs_cmd.cmd_report_rob);
            Base.gybs_req_head head = headBuilder.build();

            Report.report_rob_req.Builder robBuilder = Report.report_rob_req
                    .newBuilder().setRptid(Long.parseLong(workID));

            by =  processPrefix(head, robBuilder.build());

        } catch (Exception e) {
        }

        return by;
    }

    //组建批量查询有效工单请求包
    public byte[] Combin_getValidOrder(int seq,List<Long> list){

        LogUtil.i(TAG, "cmd: cmd_report_valid");
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);

        headBuilder.setCmd(Base.gybs_cmd.cmd_report_valid);
        headBuilder.setSvcid(Base.gybs_svc.svc_report);
        Base.gybs_req_head head = headBuilder.build();
        Report.report_valid_req.Builder builder = Report.report_valid_req.newBuilder();

        // The loop unboxes each Long, so a null element throws. The ids before it are kept, and
        // the shortened request is still sent.
        try {
            for (long id:list)
                builder.addRptidList(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //推送包
        Report.report_valid_req m = builder.build();

        return processPrefix(head, m);
    }

    //组建大师接单请求包(附带当前位置)
    public byte[] Combin_getPickup(int seq){
        LogUtil.i(TAG, "cmd: cmd_report_mst_pickup");
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_report_mst_pickup);
        headBuilder.setSvcid(Base.gybs_svc.svc_rob);
        // The coordinates are read from MessageProtocol's static fields at call time, so the
        // packet carries whatever position was last stored there.
        Base.gybs_req_head head = headBuilder.build();

        //推送包
        Lbs.T_CORD t_cord = Lbs.T_CORD.newBuilder()
                .setLongitude(MessageProtocol.longitude)
                .setLatitude(MessageProtocol.latitude).build();
        // The type is the fixed value 1001.
        Report.report_master_pickup_req m = Report.report_master_pickup_req.newBuilder()
                .setType(1001)
                .setCord(t_cord).build();
        return processPrefix(head, m);
    }

    //组建获得收费范围数据请求包
    public byte[] Combin_getCostRange(int seq,String workid){

        LogUtil.i(TAG, "cmd: cmd_report_getinfo");
        // Shares cmd_report_getinfo and svc_report with Combin_getCareFare; only the op differs,
        // laborcost here and carefare there. workid is parsed unguarded, as in
        // Combin_OrderOperate.
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);

        headBuilder.setCmd(Base.gybs_cmd.cmd_report_getinfo);
        headBuilder.setSvcid(Base.gybs_svc.svc_report);
        Base.gybs_req_head head = headBuilder.build();

        //推送包
        Report.report_getinfo_req m = Report.report_getinfo_req.newBuilder()
                .setOp(Report.report_getinfo_type.report_getinfo_laborcost)
                .setRptid(Long.parseLong(workid)).build();

        return processPrefix(head, m);
    }

    //获得维修费
    public byte[] Combin_getCareFare(int seq,String workid){

        LogUtil.i(TAG, "cmd: cmd_report_getinfo");
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_report_getinfo);
        headBuilder.setSvcid(Base.gybs_svc.svc_report);
        Base.gybs_req_head head = headBuilder.build();

        //推送包
        Report.report_getinfo_req m = Report.report_getinfo_req.newBuilder()
                .setOp(Report.report_getinfo_type.report_getinfo_carefare)
                .setRptid(Long.parseLong(workid)).build();

        return processPrefix(head, m);
    }

    //组建获取预支付订单号
    public byte[] Combin_getOutTradeNo(int seq, Base.gybs_cmd cmd, Pay.t_trade_channel chnl, Pay.pay_unit[] payUnits,
                                       Define.OBJ_GYBS from_obj, Define.OBJ_GYBS to_obj, String relate_id,
                                       String optionsMsg ){

        LogUtil.i(TAG, "cmd: " + cmd.toString());

        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);

        headBuilder.setCmd(cmd);
        headBuilder.setSvcid(Base.gybs_svc.svc_pay);
        Base.gybs_req_head head = headBuilder.build();

        // The caller chooses cmd, from_obj, to_obj and relate_id. Unlike the finance builders, no
        // master object is built for the body here.
        Pay.pgw_pay_req.Builder builder = Pay.pgw_pay_req.newBuilder()
                .setPayChnl(chnl)
                .setFromObj(from_obj)
                .setToObj(to_obj)
                .setRelateId(relate_id);

        // Each pay unit becomes one items entry, in array order.
        for (Pay.pay_unit unit:payUnits) {
            builder.addItems(unit);
        }

        byte[] by = null;

        // An empty payUnits array returns null instead of a packet, even though the head was
        // already built, so callers must treat null as nothing to send.
        if(builder.getItemsCount() == 0) return by;
        //在线支付填写描述，现金支付填写密码
        switch (chnl){
            // Channels not listed in this switch build with neither desc nor passwd set, so
            // optionsMsg is dropped for them.
            case trade_chnl_alipay:
            case trade_chnl_union_credit_pay:
            case trade_chnl_wechat:
                builder.setDesc(optionsMsg);
                break;
            case trade_chnl_cash:
                builder.setPasswd(optionsMsg);
                break;
        }
        Pay.pgw_pay_req build = builder.build();

        by =  processPrefix(head, build);
        return by;
    }

    //组建获取预充值订单号
    public byte[] Combin_getChargeTradeNo(int seq,Base.gybs_cmd cmd,
                                          Pay.t_trade_channel chnl,Define.OBJ_GYBS to_obj,
                                          int amount, Pay.t_asset_type type){

        LogUtil.i(TAG, "cmd: " + cmd.toString());
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(cmd);
        headBuilder.setSvcid(Base.gybs_svc.svc_pay);
        Base.gybs_req_head head = headBuilder.build();

        // The caller chooses cmd. amount and asset type pass through unchecked, and no from_obj is
        // set, unlike Combin_getOutTradeNo.
        Pay.pgw_recharge_req.Builder builder = Pay.pgw_recharge_req.newBuilder()
                .setPayChnl(chnl)
                .setToObj(to_obj)
                .setAmount(amount)
                .setType(type);

        return processPrefix(head, builder.build());
    }

    //创建收款密码
    public byte[] Combin_setCreatePw(int seq, String pw){

        LogUtil.i(TAG, "cmd: cmd_user_finance");
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_user_finance);
        headBuilder.setSvcid(Base.gybs_svc.svc_pay);
        Base.gybs_req_head head = headBuilder.build();

        // Each finance-setting builder rebuilds the same master object that enclosureHead put in
        // the head and sends it again as the body's user.
        Define.OBJ_GYBS obj = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();
        // All the password builders share cmd_user_finance and differ by op: create_paypw here
        // with only the new password, set_paypw with oldpwd in Combin_alterPw, and check_paypw in
        // Combin_checkPW.
        Pay.finance_setting_req build = Pay.finance_setting_req.newBuilder()
                .setOp(Pay.t_setting_type.create_paypw)
                .setUser(obj)
                .setPasswd(pw).build();
        return processPrefix(head, build);
    }

    //修改收款密码
    public byte[] Combin_alterPw(int seq,String originalPW,String newPW){

        LogUtil.i(TAG, "cmd: cmd_user_finance");
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_user_finance);
        headBuilder.setSvcid(Base.gybs_svc.svc_pay);
        Base.gybs_req_head head = headBuilder.build();

        Define.OBJ_GYBS obj = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();
        // originalPW goes to oldpwd and newPW to passwd, so swapping the arguments swaps them in
        // the request.
        Pay.finance_setting_req build = Pay.finance_setting_req.newBuilder()
                .setOp(Pay.t_setting_type.set_paypw)
                .setUser(obj)
                .setPasswd(newPW)
                .setOldpwd(originalPW).build();
        return processPrefix(head, build);
    }

    //验证收款密码
    public byte[] Combin_checkPW(int seq,String pw){
        LogUtil.i(TAG, "cmd: cmd_user_finance");
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_user_finance);
        headBuilder.setSvcid(Base.gybs_svc.svc_pay);
        Base.gybs_req_head head = headBuilder.build();

        Define.OBJ_GYBS obj = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();
        Pay.finance_setting_req build = Pay.finance_setting_req.newBuilder()
                .setOp(Pay.t_setting_type.check_paypw)
                .setUser(obj)
                .setPasswd(pw).build();
        return processPrefix(head, build);
    }

    //查询财务账户状态
    public byte[] Combin_checkPayPW(int seq){
        // No password is sent: this is a cmd_facc_status_get query whose body holds only the
        // master object.
        LogUtil.i(TAG, "cmd: cmd_facc_status_get");
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);

        headBuilder.setCmd(Base.gybs_cmd.cmd_facc_status_get);
        headBuilder.setSvcid(Base.gybs_svc.svc_pay);
        Base.gybs_req_head head = headBuilder.build();

        //推送包
        Define.OBJ_GYBS obj = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();
        Pay.facc_status_req build = Pay.facc_status_req.newBuilder()
                .setUser(obj).build();
        return processPrefix(head, build);
    }

    //绑定提现账号
    public byte[] Combin_bindAccount(int seq, Pay.t_trade_channel tradeChnl, String accountNumber, String bankName, String bankCity) {

        LogUtil.i(TAG, "cmd: cmd_user_finance");

        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_user_finance);
        headBuilder.setSvcid(Base.gybs_svc.svc_pay);
        Base.gybs_req_head head = headBuilder.build();

        Define.OBJ_GYBS obj = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();
        // Binding uses op set_bind on the shared finance command. accountNumber goes to payno, and
        // the bank name and city are sent whatever the channel.
        Pay.finance_setting_req build = Pay.finance_setting_req.newBuilder()
                .setUser(obj)
                .setOp(Pay.t_setting_type.set_bind)
                .setTradeChnl(tradeChnl)
                .setPayno(accountNumber)
                .setBankName(bankName)
                .setBankCity(bankCity)
                .build();
        return processPrefix(head, build);
    }

    //解除绑定提现账号
    public byte[] Combin_unBindAccount(int seq, Pay.t_trade_channel tradeChnl, String accountNumber) {

        LogUtil.i(TAG, "cmd: cmd_user_finance");
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_user_finance);
        headBuilder.setSvcid(Base.gybs_svc.svc_pay);
        Base.gybs_req_head head = headBuilder.build();

        Define.OBJ_GYBS obj = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();
        // op set_unbind carries only the channel and account number, with no bank fields.
        Pay.finance_setting_req build = Pay.finance_setting_req.newBuilder()
                .setUser(obj)
                .setOp(Pay.t_setting_type.set_unbind)
                .setTradeChnl(tradeChnl)
                .setPayno(accountNumber)
                .build();
        return processPrefix(head, build);
    }

    //申请提现
    public byte[] Combin_applyDeposit(int seq, int money, String accountNumber, Pay.t_trade_channel chnl, String pwstr) {

        LogUtil.i(TAG, "cmd: cmd_pgw_withdraw");
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_pgw_withdraw);
        headBuilder.setSvcid(Base.gybs_svc.svc_pay);
        Base.gybs_req_head head = headBuilder.build();
        Define.OBJ_GYBS objGybs = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();
        // The same master object fills both from_obj and to_obj. The target account travels in
        // payNo, and money goes unchanged into amount.
        Pay.pgw_withdraw_req build = Pay.pgw_withdraw_req.newBuilder()
                .setAmount(money)
                .setPayChnl(chnl)
                .setPayNo(accountNumber)
                .setToObj(objGybs)
                .setFromObj(objGybs)
                .setPasswd(pwstr)
                .build();
        return processPrefix(head, build);
    }

    //设置维修结果
    public byte[] Combin_set_master_maintenance_result(int seq, int dev_id, int rep_id,
                                         String photo, String result) {

        // Unlike the other builders, the two maintenance-result builders write no log line. Their
        // ids are ints, whereas the other report builders parse a string id to long.
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_set_master_maintenance_result);
        headBuilder.setSvcid(Base.gybs_svc.svc_report);
        Base.gybs_req_head head = headBuilder.build();

        //推送包
        Report.set_master_maintenance_result_req req = Report.set_master_maintenance_result_req
                .newBuilder()
                .setDevid(dev_id)
                .setRptid(rep_id)
                .setPicUrl(photo)
                .setResult(result)
                .build();

        return processPrefix(head, req);
    }

    //获取维修结果
    public byte[] Combin_get_master_maintenance_result(int seq, int dev_id, int rep_id) {

        // Uses the same two ids as Combin_set_master_maintenance_result but carries no photo or
        // result.
        Base.gybs_req_head.Builder headBuilder = enclosureHead(seq);
        headBuilder.setCmd(Base.gybs_cmd.cmd_get_master_maintenance_result);
        headBuilder.setSvcid(Base.gybs_svc.svc_report);
        Base.gybs_req_head head = headBuilder.build();

        //推送包
        Report.get_master_maintenance_result_req build = Report.get_master_maintenance_result_req
                .newBuilder()
                .setDevid(dev_id)
                .setRptid(rep_id)
                .build();

        return processPrefix(head, build);
    }

    //在包前添加前缀: 标志位、包头长度、包体长度(无包体时为0)
    private byte[] processPrefix(GeneratedMessage head, GeneratedMessage msg) {
        // Frame layout: byte 0 is the flag 1, bytes 1 to 4 hold the head length and bytes 5 to 8
        // the body length, both in ByteUtil.intToBytes order, followed by the head bytes and then
        // any body bytes. For example, a 20-byte head and a 12-byte body give 9 + 20 + 12 = 41
        // bytes. A heartbeat with a 20-byte head gives 29 bytes, with zero in bytes 5 to 8.
        byte[] m = null;
        byte[] by = head.toByteArray();
        if (msg != null) {
            m = msg.toByteArray();
            byte[] front = new byte[4 + 1 + 4];
            front[0] = 1;
            System.arraycopy(ByteUtil.intToBytes(by.length), 0, front, 1, 4);
            System.arraycopy(ByteUtil.intToBytes(m.length), 0, front, 5, 4);
            by = ByteUtil.combineBytes(front, by, m);
        } else {
            byte[] front = new byte[4 + 1 + 4];
            front[0] = 1;
            System.arraycopy(ByteUtil.intToBytes(by.length), 0, front, 1, 4);
            // With no body, the body length field is 0 and combineBytes receives only the prefix
            // and the head.
            System.arraycopy(ByteUtil.intToBytes(0), 0, front, 5, 4);
            by = ByteUtil.combineBytes(front, by);
        }
        return by;
    }

    //按本地保存的消息索引创建拉取请求单元
    private Pull.pull_msg_req_unit createReqs(int type) {
        // The cursor lives in the private msgidx preferences file, keyed by the type written as a
        // decimal string, e.g. type 1 uses key "1". A type that was never stored starts at 0. This
        // class only reads the value and never writes it.
        SharedPreferences preferences = MainApp.getInstance().getSharedPreferences(
                "msgidx", Context.MODE_PRIVATE);
        int idx = preferences.getInt("" + type, 0);
        LogUtil.d(TAG, "[createReqs]: type: " + type + ", old msgidx: "
                + idx);
        return Pull.pull_msg_req_unit.newBuilder()
                .setType(type).setMsgidx(idx).build();
    }
}
