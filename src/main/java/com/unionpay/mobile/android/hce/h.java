/*
 * Calls access$13800 with the key and value, then posts message 2006 with the key to c.y after
 * c.i_2 milliseconds.
 */
package com.unionpay.mobile.android.hce;

import android.os.Message;

final class h extends Thread {
	final f c;
	final String a;
	final String b;

	h(f hcepayactivity, String key, String value) {
		c = hcepayactivity;
		a = key;
		b = value;
	}

	@Override
	public final void run() {
		f.access$13800(c, a, b);

		Message message = c.y.obtainMessage(2006, a);
		c.y.sendMessageDelayed(message, c.i_2);
	}
}
