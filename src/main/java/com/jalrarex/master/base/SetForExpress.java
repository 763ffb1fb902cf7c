/*
 * Plain string fields plus a list of record_ rows, each holding context, time and ftime; there is
 * no logic.
 */
package com.jalrarex.master.base;

import java.util.List;

/**
 * 物流信息
 */
public class SetForExpress {
    public String message;
    public String nu;
    public String ischeck;
    public String condition;
    public String com;
    public String status;
    public String state;
    public List<record_> data;

    public class record_ {
        public String context;
        public String time;
        public String ftime;
    }
}
