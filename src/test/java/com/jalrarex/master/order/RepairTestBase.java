/*
 * Shared setup and helpers for repair-order screen tests. Each test first clears the detail
 * screen's static report, resets the AppUtil toast field, stores the backend's launch config as
 * the master's configuration and logs in master 1001. Tests then create an order on the backend
 * and drive the detail and quote screens. The text helpers read a TextView by id. shows polls the
 * status label for up to 30 seconds, because status changes arrive asynchronously.
 */
package com.jalrarex.master.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.UserConfInfo;

import org.junit.Before;
import org.robolectric.Robolectric;

import backend.Backend;
import backend.Orders;
import report.Report.report_status;

/** Master 1001 logged in with the launch config; a customer's air-conditioner order; screen helpers. */
public abstract class RepairTestBase extends AppTestBase {

    @Before
    public void loggedIn() throws Exception {
        // The static report would otherwise carry the previous test's order into the next detail
        // screen.
        Act_Order_Detail.mRptInfo = null;
        set(AppUtil.class, "toast", null);
        // The config is round-tripped through JSON so that the saved object has the app's own
        // UserConfInfo type.
        AccountManager.getInstance().saveConf(new Gson().fromJson(Backend.store().conf.toString(), UserConfInfo.class));
        login("13800138001", "123456");
    }

    static Orders.Order order(long appointment) {
        // The detail screen shows only the address text before "=", as the expected address in
        // RepairOrderTest proves.
        return Orders.createOrder(3, "王先生", "13900139000", "北京市朝阳区建国路1号=3单元", 116.40, 39.90, appointment, 0,
                Orders.dev(1001, "1", "1,2", "KFR-35GW"));
    }

    /** An order master 1001 holds, moved to s. */
    static Orders.Order taken(report_status s) {
        Orders.Order o = order(0);
        o.master = "1001";
        // Moves the status directly on the backend, skipping the screens, so a test can start from
        // any point in the flow.
        o.setStatus(s, "王先生");
        return o;
    }

    /** op_submit_part's param: upkeep and count x 密封圈 (12.00) on the order's device. */
    static String quoteParam(Orders.Order o, int upkeep, int count) {
        // The 1200 price is in cents, so count 2 means 24.00 of parts.
        return "{\"upkeep\":" + upkeep + ",\"part_lists\":[{\"devid\":" + o.repair_list.get(0).devid + ",\"master_desc\":\"\","
                + "\"part_list\":[{\"id\":\"12\",\"name\":\"密封圈\",\"url\":\"\",\"price\":1200,\"count\":" + count + ",\"from\":2}]}]}";
    }

    static Act_Order_Detail detail(Orders.Order o) {
        // The order id is passed as a string, not as a long.
        return Robolectric.buildActivity(Act_Order_Detail.class, new Intent().putExtra("orderid", "" + o.rptid)).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean shows(Activity a, String statu2) {
        // Waits because status text is set after network replies or pushes and is not set
        // synchronously.
        return idleUntil(() -> statu2.equals(text(a, R.id.TextView_order_statu2)), 30000);
    }

    /** The quote screen as the detail screen's confirm button opens it. */
    static OrderStatusSubmitPart quote(Act_Order_Detail a) {
        a.findViewById(R.id.but_order_confirm).performClick();
        Intent i = nextStarted(a);
        // Fails early if the confirm button opened any screen other than the quote screen, which
        // happens only at the status that awaits a quote.
        assertEquals(OrderStatusSubmitPart.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(OrderStatusSubmitPart.class, i).setup().get();
    }
}
