/*
 * Gson target for the bound-accounts reply: a status code and payno/trade pairs.
 */
package com.jalrarex.master.payment;

import java.util.List;

public class BindingAccountInfo {
    public int ret;

    public List<DataEntity> data;


    public static class DataEntity {
        public String payno;
        public String trade;
    }
}
