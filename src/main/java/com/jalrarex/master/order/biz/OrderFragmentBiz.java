/*
 * Declares three asynchronous order-screen operations: setting online status, fetching a master's
 * certification state and checking which order ids are valid. Each operation reports through its
 * own callback interface.
 */
package com.jalrarex.master.order.biz;

import com.google.protobuf.GeneratedMessage;

import java.util.List;

public interface OrderFragmentBiz {
	public void setOrderStatus(final boolean status, final OrderStatusCallBack callBack);

	public void getAuthState(String mstId, final AuthStateCallBack callBack);

	public void getValidOrder(List<Long> orderIdList, ValidOrderCallBack callback);
	
	/**
	 * Both methods receive the status that was requested, so the caller knows which switch
	 * succeeded or failed.
	 */
	public interface OrderStatusCallBack {
		public void onOrderStatusSuccess(String content, boolean status);

		public void onOrderStatusFail(String content, boolean status);
	}

	public interface AuthStateCallBack {
		public void onAuthStateSuccess(String content);

		public void onAuthStateFail(String content);
	}

	public interface ValidOrderCallBack {
		public void onValidOrderSuccess(GeneratedMessage headMsg, byte[] bodyByte);
		public void onValidOrderFail(int error);
	}

}
