// Stand-in for Alipay's SDK pay entry (com.alipay.sdk.app.PayTask). This is a billing service:
// every payment answers "cancelled by the user" (resultStatus 6001) unless a test calls
// setPaidForTest(true), which makes it answer success (resultStatus 9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static boolean paid = false;

    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Pays the signed order and returns the result as
     * "resultStatus={status};memo={text};result={text}".
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        // Answers at once, ignoring isShowPayLoading; Alipay's SDK first has the user pay.
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
