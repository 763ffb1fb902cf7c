/*
 * Base Activity for order screens: holds an order id and title-bar views for subclasses, and
 * goToOrderDetail does nothing unless a subclass overrides it.
 */
package com.jalrarex.master.order;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.TextView;

public class BaseOrderActivity extends Activity {
    protected String m_id;
    // 标题栏相关
    protected ImageButton back_IB;
    protected TextView titleTV;
    protected TextView rightTV;


    protected void goToOrderDetail() {
        return;
    }

}
