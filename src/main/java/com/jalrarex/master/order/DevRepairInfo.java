package com.jalrarex.master.order;

import report.Report;

public class DevRepairInfo {
    public String devid;
    public String serial_no;
    public String type;
    public String option1;
    public String option2;
    public String option3;
    public String brief_desc;
    public String user_desc;
    public String attachment;
    public String pic;
    public String master_desc;
    public String part_list;
    public String brand;
    public String model;
    public String status;
    public String rpt_type;
    public String dev_type;
    public String buy_time;
    public String day_run_time;
    public String producing_time;
    public String parameters;
    public String name;
    public String mark;
    public String descript;


    /**
     * Numeric protobuf fields become strings by concatenation, e.g. devid 12 becomes "12".
     * serial_no, pic, status, rpt_type, the time fields, parameters, name, mark and descript stay
     * null.
     */
    public DevRepairInfo(Report.dev_repair_info ii) {
        devid = "" + ii.getDevid();
        type = "" + ii.getType();
        option1 = "" + ii.getOption1();
        option2 = "" + ii.getOption2();
        option3 = "" + ii.getOption3();
        brief_desc = ii.getBriefDesc();
        user_desc = ii.getUserDesc();
        attachment = ii.getAttachment();
        master_desc = ii.getMasterDesc();
        part_list = ii.getPartList();
        brand = ii.getBrand();
        model = ii.getModel();
        dev_type = "" + ii.getDevType();
    }

}
