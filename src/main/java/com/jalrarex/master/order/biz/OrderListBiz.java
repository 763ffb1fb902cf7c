/*
 * Declares a paged order-list fetch whose callbacks echo refreshState, so the caller can tell
 * which refresh finished.
 */
package com.jalrarex.master.order.biz;

public interface OrderListBiz {
	public void getOrderList(String pageIndex, String status, final int refreshState, final OrderListCallBack callBack);

	public interface OrderListCallBack {
		public void onOrderListSuccess(String content, int refreshState);

		public void onOrderListFail(String content, int refreshState);
	}

}
