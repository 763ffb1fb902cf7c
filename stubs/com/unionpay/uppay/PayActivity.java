// Stand-in for UnionPay's payment plugin screen (com.unionpay.uppay.PayActivity). This is a
// billing service: it closes at once and returns the extra pay_result = "cancel", or "success"
// after a test calls setPaidForTest(true).
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

    private static boolean paid = false;

    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        // Ignores tn and mode; UnionPay's screen has the user pay first.
        data.putExtra("pay_result", paid ? "success" : "cancel");
        setResult(RESULT_OK, data);
        finish();
    }
}
