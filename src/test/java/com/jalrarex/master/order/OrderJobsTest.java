/*
 * Runs the master's order flows from app launch. MainActivity hands off to HomeActivity, whose
 * first pager page is OrderFragment with the orders open to take. The tests cover that list,
 * taking an order from the detail screen, the paged my-orders list, refresh syncing, and the
 * status prompt tables. Orders are created directly in Backend, which pushes them to online
 * masters, and the tests wait with idleUntil for the screens to catch up. The screen tests call
 * startHome first, since it logs in, waits for TCP and sets the home field that nextStarted reads.
 */
package com.jalrarex.master.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.main.MainActivity;
import com.jalrarex.master.order.fragment.OrderListFragment;
import com.maxwin.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Backend;
import backend.Orders;
import report.Report.report_status;

public class OrderJobsTest extends AppTestBase {

    private static final long WAIT = 30000; // ms for a reply to arrive
    /**
     * Set by startHome; activities launched from the order fragment are read off it.
     */
    private HomeActivity home;

    /** Master 1001 (authenticated, taking orders) logs in; the launcher fetches the config and opens home; TCP is online. */
    private OrderFragment startHome() throws Exception {
        login("13800138001", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the launcher's delayed hand-off run so its intent can be read.
        later();
        Intent i = nextStarted(main);
        assertEquals(HomeActivity.class.getName(), i.getComponent().getClassName());
        // HomeActivity is built only after the fetched config holds t_devtype_option.
        assertTrue(idleUntil(() -> AccountManager.getInstance().getConfInfo().t_devtype_option != null, WAIT));
        home = Robolectric.buildActivity(HomeActivity.class, i).setup().get();
        assertTrue("tcp online", idleUntil(() -> online(), WAIT));
        // The fragment is found by the ViewPager's generated tag for page 0.
        return (OrderFragment) home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":0");
    }

    /**
     * Type 3 order whose device lists faults "1,2", which the rows show as two problem labels.
     */
    private static Orders.Order order(String addr) {
        return Orders.createOrder(3, "王先生", "13900139000", addr, 116.40, 39.90, 0, 0,
                Orders.dev(1001, "1", "1,2", "KFR-35"));
    }

    private static int rows(XListView lv) {
        // Position 0 is the header, so the first order row is at adapter position 1.
        return lv.getAdapter().getCount() - 2; // header and footer
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Lets the app's 1 s delays (launcher, pull-to-refresh, load-more) run. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pushedOrderLandsInTheRobListAndOpensItsDetail() throws Exception {
        // Turns on the vibrate-on-push preference that the vibrator check below relies on.
        app.getSharedPreferences("assist", Context.MODE_PRIVATE).edit().putString("message_shock", "true").commit();
        OrderFragment f = startHome();
        assertEquals("接单中", text(f.getView(), R.id.title));
        XListView lv = (XListView) f.getView().findViewById(R.id.lv);
        // No orders exist yet, so the list must settle empty before the push.
        assertTrue(idleUntil(() -> rows(lv) == 0, 30000));

        Orders.Order o = order("北京市朝阳区建国路1号=3单元");
        // Creating the order in the backend pushes it to the online master; no refresh is needed.
        assertTrue("pushed order shown", idleUntil(() -> rows(lv) == 1, WAIT));
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("空调 X 1", text(row, R.id.eName));
        assertEquals("格力-KFR-35", text(row, R.id.eq_name));
        // The address is shown only up to the '='.
        assertEquals("北京市朝阳区建国路1号", text(row, R.id.eAddr));
        assertEquals("不制冷", text(row, R.id.eq_problem_1));
        assertEquals("漏水", text(row, R.id.eq_problem_2));
        assertNotNull("vibrated", shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // Clicking the header row starts nothing.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0); // the header opens nothing
        assertNull(nextStarted(home));
        lv.performItemClick(row, 1, 1);
        Intent i = nextStarted(home);
        assertEquals(Act_Order_Detail.class.getName(), i.getComponent().getClassName());
        assertEquals("" + o.rptid, i.getStringExtra("orderid"));

        f.getView().findViewById(R.id.common_title_search_btn).performClick(); // menu: my orders
        ((PopupWindow) get(f, "popupwindow")).getContentView().findViewById(R.id.my_order).performClick();
        assertEquals(OrderListActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        f.getView().findViewById(R.id.common_title_search_btn).performClick(); // menu: stop taking orders
        View menu = ((PopupWindow) get(f, "popupwindow")).getContentView();
        assertEquals("关闭接单", text(menu, R.id.tv_accept_order));
        menu.findViewById(R.id.tv_accept_order).performClick();
        assertTrue(idleUntil(() -> "休息中".equals(text(f.getView(), R.id.title)), WAIT));
        // Stopping order taking sets the master's online flag to "0" in the backend, and the start
        // button sets it back to "1".
        assertEquals("0", Backend.store().master("1001").online);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.start_get_order_ll).getVisibility());
        f.getView().findViewById(R.id.start_get_order).performClick();
        assertTrue(idleUntil(() -> "接单中".equals(text(f.getView(), R.id.title)), WAIT));
        assertEquals("1", Backend.store().master("1001").online);
    }

    private Act_Order_Detail openDetail(Orders.Order o) {
        // The rob extra opens the detail in take mode, which waits for the untaken status.
        Intent i = new Intent(app, Act_Order_Detail.class).putExtra("orderid", "" + o.rptid).putExtra("rob", true);
        Act_Order_Detail d = Robolectric.buildActivity(Act_Order_Detail.class, i).setup().get();
        assertTrue(idleUntil(() -> "待接单".equals(text(d.getWindow().getDecorView(), R.id.TextView_order_statu2)), WAIT));
        return d;
    }

    @Test
    public void twoMastersTakeTheSameOrderAndTheSecondGets60001() throws Exception {
        startHome();
        Orders.Order a = order("A路1号"), b = order("B路2号");
        // Both pushed orders are recorded as unconfirmed before either is taken.
        assertTrue(idleUntil(() -> OrderManager.getInstance().getUnconfirmOrderID().size() == 2, WAIT));

        Act_Order_Detail d = openDetail(a);
        d.findViewById(R.id.but_order_confirm).performClick();
        assertTrue("taken by me", idleUntil(() -> "待报价".equals(text(d.getWindow().getDecorView(), R.id.TextView_order_statu2)), WAIT));
        assertEquals("1001", a.master);
        // A later rob by another master returns TAKEN and leaves 1001 as owner.
        assertEquals(Orders.TAKEN, Orders.rob(a.rptid, "1002"));

        Act_Order_Detail d2 = openDetail(b);
        // Master 1002 takes b first, so 1001's tap fails: the screen closes with rob_order_error
        // and b leaves the unconfirmed set.
        assertEquals(Orders.OK, Orders.rob(b.rptid, "1002")); // another master is quicker
        d2.findViewById(R.id.but_order_confirm).performClick();
        assertTrue("closed", idleUntil(d2::isFinishing, WAIT));
        assertEquals(app.getString(R.string.rob_order_error), ShadowToast.getTextOfLatestToast());
        assertTrue(OrderManager.getInstance().getUnconfirmOrderID().isEmpty());
        assertEquals("1002", b.master);
    }

    @Test
    public void myOrdersComeInPagesAndAnEmptyPageTurnsLoadMoreOff() throws Exception {
        startHome();
        // Twelve ongoing orders for 1001, one finished, one owned by 1002 that never appears, and
        // a type 4 order marked invalid; the finished tab therefore holds two rows.
        for (int n = 0; n < 12; n++) Orders.rob(order("C路" + n + "号").rptid, "1001");
        Orders.Order done = order("D路9号");
        Orders.rob(done.rptid, "1001");
        done.setStatus(report_status.report_status_pay_finished, "财务");
        Orders.rob(order("E路1号").rptid, "1002");
        Orders.Order rework = Orders.createOrder(4, "王先生", "13900139000", "F路1号", 116.40, 39.90, 0, 0,
                Orders.dev(1001, "1", ",1,2", "KFR-35"));
        Orders.rob(rework.rptid, "1001");
        rework.setStatus(report_status.report_status_invalid, "王先生");

        OrderListActivity act = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        XListView going = list(act, 0), finished = list(act, 1);
        // The first page holds 10 of the 12 ongoing orders.
        assertTrue(rows(going) + "/" + rows(finished), idleUntil(() -> rows(going) == 10 && rows(finished) == 2, WAIT));
        View row = finished.getAdapter().getView(2, null, finished);
        assertEquals("已完成", text(row, R.id.status));
        // Passing row back as convertView checks that the status and problem labels are rebound,
        // not left from the finished order.
        finished.getAdapter().getView(1, row, finished); // the row reused for the cancelled rework order
        assertEquals("已取消", text(row, R.id.status));
        assertEquals("不制冷", text(row, R.id.eq_problem_1));
        assertEquals("漏水", text(row, R.id.eq_problem_2));
        assertEquals("待报价", text(going.getAdapter().getView(1, null, going), R.id.status));

        // The backend is stopped so the refresh fails; afterwards the saved store is written back
        // into Backend's store field, so the same orders are served again.
        Object store = Backend.store(); // a pull-to-refresh that fails keeps the rows and the next page
        Backend.stop();
        ShadowToast.reset();
        ((OrderListFragment) act.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        later();
        assertTrue(idleUntil(() -> app.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        Backend.start(HOST, PORT);
        set(Backend.class, "store", store);
        ListAdapter a = going.getAdapter();
        // The footer is the adapter's last item.
        View footer = a.getView(a.getCount() - 1, null, going); // "查看更多" under the last row
        footer.performClick();
        later();
        // The second page adds the remaining two orders.
        assertTrue("page 2", idleUntil(() -> rows(going) == 12, WAIT));
        View content = footer.findViewById(com.jalrarex.common.R.id.xlistview_footer_content);
        assertEquals(View.VISIBLE, content.getVisibility());
        // A third request returns an empty page, which hides the footer and leaves the count at
        // 12.
        footer.performClick();
        later();
        assertTrue("load-more off", idleUntil(() -> content.getVisibility() == View.GONE, WAIT));
        assertEquals(12, rows(going));

        // Row 12 is the first order created in this test, id 10001, so the list runs newest first.
        going.performItemClick(going.getAdapter().getView(12, null, going), 12, 12);
        Intent i = nextStarted(act);
        assertEquals(Act_Order_Detail.class.getName(), i.getComponent().getClassName());
        assertEquals("10001", i.getStringExtra("orderid"));
    }

    private static XListView list(OrderListActivity act, int tab) {
        // Fragment index equals tab index: 0 is ongoing, 1 is finished.
        OrderListFragment f = (OrderListFragment) act.getSupportFragmentManager().getFragments().get(tab);
        return (XListView) f.getView().findViewById(R.id.x_list_view);
    }

    @Test
    public void validListSyncKeepsOpenOrdersDropsTakenOnesAndAddsMissedOnes() throws Exception {
        OrderFragment f = startHome();
        XListView lv = (XListView) f.getView().findViewById(R.id.lv);
        Orders.Order a = order("A路1号"), b = order("B路2号");
        assertTrue(idleUntil(() -> rows(lv) == 2, WAIT));
        Orders.rob(b.rptid, "1002");
        // Under Backend.LOCK the master is offline only while C is created, so C is stored but
        // never pushed to 1001.
        synchronized (Backend.LOCK) {
            Backend.store().master("1001").online = "0"; // not pushed to 1001
            order("C路3号");
            Backend.store().master("1001").online = "1";
        }
        f.onRefresh();
        later();
        // The refresh drops b (10002, taken by 1002), keeps a and adds the missed C: ids [10003,
        // 10001], two rows.
        assertTrue(idleUntil(() -> OrderManager.getInstance().getUnconfirmOrderID().toString().equals("[10003, 10001]")
                && rows(lv) == 2, WAIT));

        Orders.rob(a.rptid, "1002");
        // 10003 is C's id, the third order created in this test.
        Orders.rob(10003, "1002");
        f.onRefresh();
        later();
        // Once every open order is taken, the empty reply clears both the list and the unconfirmed
        // ids.
        assertTrue("empty reply clears", idleUntil(() -> rows(lv) == 0, WAIT));
        assertTrue(OrderManager.getInstance().getUnconfirmOrderID().isEmpty());
    }

    @Test
    public void statusPromptPerReportStatus() {
        // Both arrays are indexed by report_status number; the install table shows one text for
        // statuses 2 to 5, where the repair table shows the quote and departure steps.
        String[] repair = {"已取消", "待接单", "待报价", "待报价", "待确认", "待出发", "待服务", "待服务", "待确认", "待支付",
                "已完成", "", "已过期", "待接单"};
        String[] install = {"已取消", "待接单", "待上门", "待上门", "待上门", "待上门", "待服务", "待服务", "待确认", "待支付",
                "已完成", "", "已过期", "待接单"};
        for (report_status s : report_status.values()) {
            // RptRelData is an inner class, so it needs an enclosing OrderList_Info instance.
            OrderList_Info.RptRelData d = new OrderList_Info().new RptRelData();
            d.status = "" + s.getNumber();
            assertEquals(s.name(), repair[s.getNumber()], OrderManager.getStatusPromptStr(d));
            assertEquals(s.name(), install[s.getNumber()], OrderManager.getInstallStatusPromptStr(d));
        }
    }
}
