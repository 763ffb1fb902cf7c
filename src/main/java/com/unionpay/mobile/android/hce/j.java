/*
 * Calls a.a with a.l, a.f and a.h, runs access$25900, and then sends message 2001 to a.y carrying
 * the Bundle, which may be null.
 */
package com.unionpay.mobile.android.hce;

import android.os.Bundle;

final class j implements Runnable {
	final f a;

	j(f hcepayactivity) {
		this.a = hcepayactivity;
	}

	@Override
	public final void run() {
		Bundle result = a.a(a.l, a.f, a.h);
		f.access$25900(a);
		a.y.sendMessage(a.y.obtainMessage(2001,
				result == null ? null : result));
	}
}
