// Stand-in for UnionPay's payment plugin entry (com.unionpay.UPPayAssistEx): both calls open the
// stand-in pay screen com.unionpay.uppay.PayActivity for a result (request code 10), which answers
// "cancel" unless a test calls PayActivity.setPaidForTest(true).
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {

    private static final int REQUEST_CODE = 10;

    public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
                                     String tn, String mode) {
        Intent intent = new Intent(activity, payActivity);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * UnionPay's startPay returns an int on whether the plugin started; this returns nothing.
     */
    public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        startPayByJAR(activity, PayActivity.class, spId, sysProvider, tn, mode);
    }
}
