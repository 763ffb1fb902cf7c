package com.jalrarex.master.order;

import java.util.ArrayList;
import java.util.List;

import report.Report;

public class RptData {
    public String chgmst_reason;
    public String chgmst_reason_id;
    public String close_time;
    public String eid;
    public int issethelp;
    public String last_modify_time;
    public String logistics_company;
    public String logistics_number;
    public String name;
    public String nick;
    public String phone;
    public String rpt_type;
    public String uid;
    public String rptid;// 工单 ID
    public String rptno;// 订单编号
    public String creator;// 创建者
    public String type;// 订单类型
    public String group_name;// 订单分组
    public String upkeep;// 维保金额
    public List<DevRepairInfo> repair_list;// 设备报修信息
    /**
     * OrderFragmentAdapter reads key "C" from this JSON and shows the text before the first "=".
     */
    public String address;// 地址 json
    public String create_time;// 订单创建时间
    public String master;// 订单抢得者
    public String distance;// 距离
    public String status;// 状态
    public String status_chg_table;// 状态变更表 json
    public String pay_id;// 支付Id
    public String user_appraise;// 用户评价
    public String master_appraise;// 师傅评价
    public String cancel_reason_id;// 订单取消原因 id
    public String cancel_reason; // 订单取消原因
    public String rework_parent_id;// 返修 父工单 id
    public String rework_child_id; // 返修 子工单 id
    public String appointment; // 预约上门时间
    public String service_requirements; // 服务请求
    public String car_fare; // 路费

    /**
     * Copies a Report.T_REPORT into string fields. Values joined with "" become decimal text, so
     * adapters parse them back with Integer, Long or Double.
     */
    public RptData(Report.T_REPORT rr) {
        rptid = "" + rr.getRptid();
        rptno = "" + rr.getRptno();
        creator = "" + rr.getCreator();
        type = "" + rr.getType();
        group_name = rr.getGroupName();
        upkeep = String.valueOf(rr.getUpkeep());
        // Always a new list; it stays empty when the report has no repair entries.
        repair_list = new ArrayList<DevRepairInfo>();
        for (int i = 0; i < rr.getRepairListCount(); i++) {
            DevRepairInfo di = new DevRepairInfo(rr.getRepairList(i));
            repair_list.add(di);
        }
        address = rr.getAddress();
        create_time = "" + rr.getCreateTime();
        master = "" + rr.getMaster();
        distance = "" + rr.getDistance();
        // Stores the enum's number, not its name.
        status = "" + rr.getStatus().getNumber();
        status_chg_table = rr.getStatusChgTable();
        pay_id = "" + rr.getPayId();
        user_appraise = rr.getUserAppraise();
        master_appraise = rr.getMasterAppraise();
        cancel_reason_id = "" + rr.getCancelReasonId();
        cancel_reason = rr.getCancelReason();
        rework_parent_id = "" + rr.getReworkParentId();
        rework_child_id = "" + rr.getReworkChildId();
        appointment = "" + rr.getAppointment();
        service_requirements = rr.getServiceRequirements();
        car_fare = "" + rr.getCarFare();
        upkeep = "" + rr.getUpkeep();
    }
}
