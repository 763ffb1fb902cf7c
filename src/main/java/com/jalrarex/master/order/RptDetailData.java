/*
 * Pairs a result code with a list of RptData orders.
 */
package com.jalrarex.master.order;

import java.util.List;

public class RptDetailData {
    public int ret;
    public List<RptData> data;
}
