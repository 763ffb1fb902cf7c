/*
 * Starts an Alipay payment on a new worker thread and passes the SDK's result string back through
 * the caller's Handler.
 */
package com.jalrarex.master.payment.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

/**
 * 支付宝支付
 */
public class AliPayClass {

	/**
	 * Set as msg.what so the receiving handler can tell the payment result from its other
	 * messages.
	 */
	public static final int SDK_PAY_FLAG = 1;

	/**
	 * Pays the order string signed by the server. The SDK call blocks, so it runs on a worker
	 * thread; its raw result string is posted to handler as msg.obj (read with PayResult).
	 */
	public static void pay(final Activity activity, final String signedOrder, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PayTask payTask = new PayTask(activity);
				String result = payTask.pay(signedOrder, true);
				// The message is taken from this handler, so sendMessage delivers the result on
				// that handler's thread, where UI work can happen.
				Message msg = handler.obtainMessage();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}
}
