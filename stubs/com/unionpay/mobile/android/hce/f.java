// Stand-in for UnionPay payment SDK's HCE pay screen logic (com.unionpay.mobile.android.hce.f),
// holding the members the SDK fragments g, h and j in this package call. j asks for the payment
// channels of order l (mode f, wallet packages h), g sets one channel per package and h waits
// for each answer. No wallet app answers in this stand-in, so every channel ends timed out and
// nothing is paid.
package com.unionpay.mobile.android.hce;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.unionpay.mobile.android.utils.j;

import java.util.HashMap;

class f {
    final HashMap<String, d> u = new HashMap<String, d>();
    final HashMap<String, l> v = new HashMap<String, l>();
    final Handler y = new Handler(Looper.getMainLooper(), new g(this));
    // Wait in milliseconds for a channel's answer.
    long i_2 = 10000;
    // Order number, mode and comma-separated wallet package names.
    String l;
    String f;
    String h;
    boolean queried;
    boolean finished;

    /**
     * Asks the wallets for their channel data; none is installed here, so there is none.
     */
    Bundle a(String tn, String mode, String packages) {
        return null;
    }

    /**
     * Starts one waiting thread per channel.
     */
    void b() {
        for (String key : u.keySet()) {
            new h(this, key, l).start();
        }
    }

    static void access$25900(f activity) {
        activity.queried = true;
    }

    /**
     * Sets up a channel for every wallet package.
     */
    static void access$9200(f activity) {
        if (activity.h == null || activity.h.length() == 0) {
            activity.finished = true;
            return;
        }
        for (String pkg : activity.h.split(",")) {
            activity.u.put(pkg, new d(pkg));
            activity.v.put(pkg, new l());
        }
    }

    /**
     * Sends the order to the channel's wallet app.
     */
    static void access$13800(f activity, String key, String tn) {
        j.c("hce", "pay request to " + key + ": " + tn);
    }

    /**
     * Called when a channel has news; the payment is over once every channel has finished.
     */
    static void access$11900(f activity, String key) {
        for (d info : activity.u.values()) {
            if (!info.finished) {
                return;
            }
        }
        activity.finished = true;
    }
}
