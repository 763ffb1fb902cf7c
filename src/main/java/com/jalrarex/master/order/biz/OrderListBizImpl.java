/*
 * Fetches one page of repair records, filtered by status, with an HTTP GET and forwards the raw
 * response text to the callback. Both outcomes echo refreshState.
 */
package com.jalrarex.master.order.biz;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.RequestClient;
import com.loopj.android.http.RequestParams;

public class OrderListBizImpl implements OrderListBiz {
	
	private final String TAG = "OrderListBiz";

	@Override
	public void getOrderList(String pageIndex, String status, final int refreshState,
			final OrderListCallBack callBack) {
		RequestParams params = new RequestParams();
		params.put("page", pageIndex);
		params.put("status", status);
		RequestClient.request(Constant.REQUEST_GET, C.php.get_rptrecords, params,
				new AsyncHttpResponseHandler_Coustom(MainApp.getInstance().getApplicationContext()) {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						LogUtil.i(TAG, "[OrderListBiz] content: " + content);
						// A JsonSyntaxException thrown by the caller's own success handler, such
						// as while parsing content, is caught here. It is then reported through
						// onOrderListFail with the exception text instead.
						try {
							callBack.onOrderListSuccess(content, refreshState);
						} catch (JsonSyntaxException e) {
							callBack.onOrderListFail(e.toString(), refreshState);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						LogUtil.i(TAG, "[OrderListBiz] error: " + content);
						callBack.onOrderListFail(content, refreshState);
					}
				});

	}

}
