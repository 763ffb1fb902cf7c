/*
 * Implements the order-screen operations. The first two send HTTP requests through RequestClient
 * with a handler tied to the application context, and the third sends the order ids over
 * ClientManage's socket connection. Each handler only logs and forwards the outcome to the
 * caller's callback.
 */
package com.jalrarex.master.order.biz;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.net_manage.ClientManage;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class OrderFragmentBizImpl implements OrderFragmentBiz {

	private final String TAG = "OrderFragmentBiz";

	@Override
	public void setOrderStatus(final boolean status, final OrderStatusCallBack callBack) {
		RequestParams params = new RequestParams();
		// The server field "online" takes "1" for true and "0" for false. The status is captured
		// so both callbacks echo the requested value back.
		String mStr = status ? "1" : "0";
		params.put("online", mStr);
		RequestClient.request(Constant.REQUEST_POST, C.php.set_profile, params,
				new AsyncHttpResponseHandler_Coustom(MainApp.getInstance().getApplicationContext()) {
					@Override
					public void onSuccess(int statusCode, String content) {
						LogUtil.d(TAG, "[setOrderStatus] content: " + content);
						callBack.onOrderStatusSuccess(content, status);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						callBack.onOrderStatusFail(content, status);
					}
				});
	}

	@Override
	public void getAuthState(final String mstId, final AuthStateCallBack callBack) {
		RequestParams params = new RequestParams();
		params.put("master_id", mstId);
		RequestClient.request(Constant.REQUEST_GET, C.php.certification_get, params,
				new AsyncHttpResponseHandler_Coustom(MainApp.getInstance().getApplicationContext()) {
					@Override
					public void onSuccess(int statusCode, String content) {
						// Unlike setOrderStatus, this success path calls the base handler's
						// onSuccess before logging and forwarding.
						super.onSuccess(statusCode, content);
						LogUtil.d(TAG, "getAuthState content: " + content);
						callBack.onAuthStateSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						callBack.onAuthStateFail(content);
					}
				});
	}

	@Override
	public void getValidOrder(List<Long> orderIdList, final ValidOrderCallBack callback) {
		// Success passes the header message and body bytes on undecoded; onSended, the sent
		// notification, does nothing.
		ClientManage.getInstance().Send_getValidOrder(orderIdList, new SocketCallback() {

			@Override
			public void onFailure(int error) {
				callback.onValidOrderFail(error);

			}

			@Override
			public void onSuccess(GeneratedMessage headMsg, byte[] bodyByte) {
				callback.onValidOrderSuccess(headMsg, bodyByte);
			}

			@Override
			public void onSended() {
			}
		});
	}
}
