// Stand-in for UnionPay payment SDK's HCE channel pay result (com.unionpay.mobile.android.hce.l),
// as the fragment g in this package uses it: a channel's result, marked when the wait for it ends.
package com.unionpay.mobile.android.hce;

class l {
    boolean timedOut;

    void f() {
        timedOut = true;
    }
}
