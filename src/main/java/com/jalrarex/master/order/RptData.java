/*
 * Holds one work order as text for the order screens. The constructor copies a Report.T_REPORT
 * field by field, turning numeric fields into decimal text and wrapping each repair entry in a
 * DevRepairInfo. OrderFragmentAdapter later parses many of these strings back into numbers, so
 * they must stay number text.
 */
package com.jalrarex.master.order;

import java.util.ArrayList;
import java.util.List;

import report.Report;

public class RptData {
    /**
     * The constructor does not assign the fields from here down to uid, so a RptData built from a
     * report leaves them null and issethelp 0.
     */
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
     * Prefixing with "" turns each numeric getter into its decimal text, e.g. a rptid of 42
     * becomes "42". group_name, address, status_chg_table, the appraisals, cancel_reason and
     * service_requirements are copied as the getters return them.
     */
    public RptData(Report.T_REPORT rpt) {
        rptid = "" + rpt.getRptid();
        rptno = "" + rpt.getRptno();
        creator = "" + rpt.getCreator();
        type = "" + rpt.getType();
        group_name = rpt.getGroupName();
        upkeep = String.valueOf(rpt.getUpkeep());
        // After construction repair_list is never null; it keeps the report's order and is empty
        // when the report has no repair entries.
        repair_list = new ArrayList<DevRepairInfo>();
        for (int i = 0; i < rpt.getRepairListCount(); i++) {
            DevRepairInfo di = new DevRepairInfo(rpt.getRepairList(i));
            repair_list.add(di);
        }
        address = rpt.getAddress();
        create_time = "" + rpt.getCreateTime();
        master = "" + rpt.getMaster();
        distance = "" + rpt.getDistance();
        // Stores the status enum's numeric value as text, e.g. "3", not the constant's name.
        status = "" + rpt.getStatus().getNumber();
        status_chg_table = rpt.getStatusChgTable();
        pay_id = "" + rpt.getPayId();
        user_appraise = rpt.getUserAppraise();
        master_appraise = rpt.getMasterAppraise();
        cancel_reason_id = "" + rpt.getCancelReasonId();
        cancel_reason = rpt.getCancelReason();
        rework_parent_id = "" + rpt.getReworkParentId();
        rework_child_id = "" + rpt.getReworkChildId();
        appointment = "" + rpt.getAppointment();
        service_requirements = rpt.getServiceRequirements();
        car_fare = "" + rpt.getCarFare();
        upkeep = "" + rpt.getUpkeep();
    }
}
