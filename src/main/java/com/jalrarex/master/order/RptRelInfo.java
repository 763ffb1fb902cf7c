/*
 * Pairs a result code with RptRelData entries; each gives contact, group and enterprise names plus
 * its devices' brand, model and serial number.
 */
package com.jalrarex.master.order;

import java.util.List;

public class RptRelInfo {
    public int ret;
    public List<RptRelData> data;

    public class RptRelData {
        public String rptid;
        public String eid;
        public String phone;
        public String nick;
        public String group_name;
        public String ent_name;
        public List<RptRelDev> dev_infos;
    }

    public class RptRelDev {
        public String devid;
        public String brand;
        public String model;
        public String serial_no;
    }
}
