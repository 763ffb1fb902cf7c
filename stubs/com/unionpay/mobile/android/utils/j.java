// Stand-in for UnionPay payment SDK's log helper (com.unionpay.mobile.android.utils.j), as called
// by the SDK fragments in com.unionpay.mobile.android.hce: writes a debug log line.
package com.unionpay.mobile.android.utils;

import android.util.Log;

public class j {

    public static void c(String tag, String msg) {
        Log.d(tag, msg);
    }
}
