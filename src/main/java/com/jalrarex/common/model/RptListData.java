package com.jalrarex.common.model;

import com.jalrarex.master.order.OrderList_Info;

/**
 * The order list reply (get_rptrecords), as parsed by OrderListBiz.
 */
public class RptListData extends OrderList_Info {
}
