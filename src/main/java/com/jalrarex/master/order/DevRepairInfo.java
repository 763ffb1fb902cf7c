/*
 * Flat, all-string copy of a Report.dev_repair_info message for screen code.
 */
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
     * Numeric fields (devid, type, the three options, dev_type) become text by string
     * concatenation; text fields are copied as they are. serial_no, pic, status, rpt_type,
     * buy_time, day_run_time, producing_time, parameters, name, mark and descript are not set here
     * and stay null.
     */
    public DevRepairInfo(Report.dev_repair_info info) {
        devid = "" + info.getDevid();
        type = "" + info.getType();
        option1 = "" + info.getOption1();
        option2 = "" + info.getOption2();
        option3 = "" + info.getOption3();
        brief_desc = info.getBriefDesc();
        user_desc = info.getUserDesc();
        attachment = info.getAttachment();
        master_desc = info.getMasterDesc();
        part_list = info.getPartList();
        brand = info.getBrand();
        model = info.getModel();
        dev_type = "" + info.getDevType();
    }

}
