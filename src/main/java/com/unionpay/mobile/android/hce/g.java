/*
 * Handles messages posted to a handler of an f instance and picks the work by message.what. 2001
 * calls access$9200 and then b on a, and 2002 passes a package name to access$11900. 2005 and 2006
 * take a key, call f() on the entries stored under it in a.u and a.v, put them back and call
 * access$11900. 2003 reads pkgName, success, result and reserved from a Bundle into the a.u entry
 * for that package.
 */
package com.unionpay.mobile.android.hce;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class g implements Handler.Callback {
	final f a;

	g(f hcepayactivity) {
		this.a = hcepayactivity;
	}

	@Override
	public final boolean handleMessage(Message message) {
		switch (message.what) {
		case 2001: {
			f.access$9200(a);
			a.b();
			break;
		}
		case 2002: {
			String packageName = (String) message.obj;
			f.access$11900(a, packageName);
			break;
		}
		case 2005:
		case 2006: {
			String key = (String) message.obj;
			d channelPayInfo = (d) a.u.get(key);
			l channelPayResultInfo = (l) a.v.get(key);
			channelPayInfo.f();
			a.u.put(key, channelPayInfo);
			channelPayResultInfo.f();
			a.v.put(key, channelPayResultInfo);
			f.access$11900(a, key);
			break;
		}
		case 2003: {
			Bundle data = (Bundle) message.obj;
			if (data != null) {
				String key = data.getString("pkgName");
				boolean flag = data.getBoolean("success");
				String resultRes = data.getString("result");
				String reserved = data.getString("reserved");
				com.unionpay.mobile.android.utils.j.c("yitong",
						(new StringBuilder("result: ")).append(resultRes)
								.toString());
				d channelPayInfo = (d) a.u.get(key);
				// An entry is created when the key is absent, so a result is still recorded.
				if (channelPayInfo == null)
					channelPayInfo = new d(key);
				// result and reserved are stored only on success, while e() runs either way.
				if (flag) {
					channelPayInfo.a(resultRes);
					channelPayInfo.b(reserved);
				}
				channelPayInfo.e();
				a.u.put(key, channelPayInfo);
				f.access$11900(a, key);
			}
			break;
		}
		}
		// Returning false means the Handler's own handleMessage still runs after this.
		return false;
	}
}
