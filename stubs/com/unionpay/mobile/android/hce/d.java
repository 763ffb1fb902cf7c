// Stand-in for UnionPay payment SDK's HCE channel pay info (com.unionpay.mobile.android.hce.d),
// holding what the fragments g and h in this package read and set: one payment channel (a
// wallet app, by package name) and its answer.
package com.unionpay.mobile.android.hce;

class d {
    final String packageName;
    String result;
    String reserved;
    // Set when the channel answered (e) or gave up waiting (f).
    boolean finished;
    boolean timedOut;

    d(String packageName) {
        this.packageName = packageName;
    }

    void a(String result) {
        this.result = result;
    }

    void b(String reserved) {
        this.reserved = reserved;
    }

    void e() {
        finished = true;
    }

    void f() {
        finished = true;
        timedOut = true;
    }
}
