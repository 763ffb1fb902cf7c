/*
 * Drives the install-order detail screen, the two help screens and the parcel-tracking screen
 * under Robolectric against the in-process Backend. The tests check both what the screens show and
 * what the backend's order objects hold afterwards. Each test creates an order, opens
 * Act_Install_Detail with its rptid, and waits for the status label to read an expected text
 * before clicking. The static helpers do the polling: detail and shows wait on that label,
 * endPopup opens the end-of-service popup and waits for a fresh code, enter types digits on its
 * keypad, and ret reduces one raw TCP call to its head ret.
 */
package com.jalrarex.master.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.UserConfInfo;
import com.jalrarex.master.master_worker.WorkerHelpActivity;
import com.jalrarex.master.master_worker.WorkerHelpSeeActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.order.install.Act_Install_Detail;
import com.jalrarex.master.shop.activity.LogisticsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Consumer;

import backend.Backend;
import backend.Install;
import backend.Orders;
import backend.Wallet;
import base.Base;
import report.Report.report_operation;
import report.Report.report_status;

/** Install orders, help on an order and parcel tracking, through their screens and the stand-in. */
public class InstallOrderTest extends AppTestBase {

    /**
     * Keypad button ids indexed by digit, so KEYS[ch - '0'] turns a character '0'..'9' into its
     * button; any other character would index out of range.
     */
    private static final int[] KEYS = {R.id.pay_keyboard_zero, R.id.pay_keyboard_one, R.id.pay_keyboard_two,
            R.id.pay_keyboard_three, R.id.pay_keyboard_four, R.id.pay_keyboard_five, R.id.pay_keyboard_sex,
            R.id.pay_keyboard_seven, R.id.pay_keyboard_eight, R.id.pay_keyboard_nine};

    /**
     * Runs before every test so state that outlives a test starts fresh: the static mRptInfo and
     * AppUtil's toast field are cleared, the backend's conf is stored in AccountManager as a
     * UserConfInfo via a Gson round trip, and then the test logs in and connects TCP for the
     * ClientManage sends.
     */
    @Before
    public void reset() throws Exception {
        Act_Install_Detail.mRptInfo = null;
        set(AppUtil.class, "toast", null);
        AccountManager.getInstance().saveConf(new Gson().fromJson(Backend.store().conf.toString(), UserConfInfo.class));
        login("13800138001", "123456");
        connectTcp();
    }

    /**
     * Install order for the given courier number with 15000 as its amount, the figure the first
     * test expects to be added to master 1001's cash.
     */
    static Orders.Order order(String number) {
        return Install.createOrder("王先生", "13900139000", "北京市海淀区中关村大街1号=2单元", 116.30, 39.98, 15000,
                "顺丰速运", number, Orders.dev(1001, "1", "1", "KFR-35GW"));
    }

    /**
     * Passes the rptid as a string extra and fails with statu2 as the message unless the secondary
     * status label reaches that text; returns the controller so a test can pause and resume the
     * screen.
     */
    static ActivityController<Act_Install_Detail> detail(Orders.Order o, String statu2) {
        ActivityController<Act_Install_Detail> c = Robolectric.buildActivity(Act_Install_Detail.class,
                new Intent().putExtra("orderid", "" + o.rptid)).setup();
        assertTrue(statu2, shows(c.get(), statu2));
        return c;
    }

    static boolean shows(Activity a, String statu2) {
        // Returns false instead of throwing when the label never matches within 30000 ms; every
        // caller asserts on the result.
        return idleUntil(() -> statu2.equals(text(a.findViewById(R.id.TextView_order_statu2))), 30000);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static Intent started(Activity a, Class<?> c) {
        // The class-name check pins which screen the preceding click opened; a null intent fails
        // here with an exception rather than an assertion message.
        Intent i = nextStarted(a);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static boolean toast(String s) {
        // Only the latest toast is compared, so a matching toast that a later one replaced does
        // not count.
        return idleUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()), 30000);
    }

    /** The end-of-service popup as 服务结束 opens it, once the stand-in has sent a code. */
    static View endPopup(Act_Install_Detail a, Orders.Order o, String oldCode) {
        // The popup is taken from the application's latest popup window right after the click.
        a.findViewById(R.id.but_order_confirm).performClick();
        View pop = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        // Waits until the code differs from oldCode, so with null any code counts, and with the
        // previous code it returns only after a new one has been issued.
        assertTrue(idleUntil(() -> Install.code(o.rptid) != null && !Install.code(o.rptid).equals(oldCode), 30000));
        return pop;
    }

    static void enter(View pop, String code) {
        for (char ch : code.toCharArray()) pop.findViewById(KEYS[ch - '0']).performClick();
    }

    /** The typed code was refused: the boxes are cleared for another try. */
    static boolean refused(View pop) {
        // A refused code leaves the sixth box empty again, while a typed code still awaiting its
        // check would leave it filled.
        return idleUntil(() -> text(pop.findViewById(R.id.pay_box6)).isEmpty(), 30000);
    }

    /** The head ret of one TCP request the app sends. */
    static int ret(Consumer<SocketCallback> send) {
        // MIN_VALUE means no reply yet, and -999 marks a transport failure, so neither can be
        // confused with the 0 or -1 rets the tests expect. The one-element array lets the callback
        // write a value that the polling lambda reads.
        int[] r = {Integer.MIN_VALUE};
        send.accept(new SocketCallback() {
            public void onSuccess(GeneratedMessage head, byte[] body) {
                // The reply head is cast to Base.gybs_rsp_head to read its ret.
                r[0] = ((Base.gybs_rsp_head) head).getRet();
            }

            public void onFailure(int code) {
                r[0] = -999;
            }

            public void onSended() {
            }
        });
        // Blocks until either callback has fired, failing after 30000 ms.
        assertTrue(idleUntil(() -> r[0] != Integer.MIN_VALUE, 30000));
        return r[0];
    }

    /** Take, depart, the service record from the popup, a wrong code refused, the printed code ends it. */
    @Test
    public void takeDepartAndEndWithTheCustomersCode() {
        Orders.Order o = order("SF1001");
        Act_Install_Detail a = detail(o, "待接单").get();
        // The help entry stays hidden while the order is still untaken.
        assertEquals(View.GONE, a.findViewById(R.id.ll_help).getVisibility());
        a.findViewById(R.id.but_order_confirm).performClick(); // 接单
        assertTrue(shows(a, "待上门"));
        // Taking the order assigns it to the logged-in master, 1001.
        assertEquals("1001", o.master);
        assertEquals(View.VISIBLE, a.findViewById(R.id.but_express).getVisibility());
        assertEquals("出发", text(a.findViewById(R.id.but_order_confirm)));
        a.findViewById(R.id.but_order_confirm).performClick();
        assertTrue(shows(a, "待服务"));
        assertEquals(report_status.report_status_master_departure, o.status);
        assertEquals("服务结束", text(a.findViewById(R.id.but_order_confirm)));

        // null as oldCode accepts the first code the backend issues.
        View pop = endPopup(a, o, null);
        assertEquals("验证码将发送至 139****9000", text(pop.findViewById(R.id.textview_phone)));
        pop.findViewById(R.id.textview_go).performClick(); // 填写服务记录: device 0, editable
        Intent rec = started(a, Act_Order_Device_Detail.class);
        // The record link opens the first device of the order in edit mode.
        assertEquals(o.repair_list.get(0).devid, ((DevNewOrder) rec.getSerializableExtra("device")).devid);
        assertTrue(rec.getBooleanExtra("edit", false));

        // The first code is kept so the next step can show that reopening the popup replaces it.
        String first = Install.code(o.rptid);
        pop = endPopup(a, o, first); // opened again: a new code
        String code = Install.code(o.rptid);
        // Picks a wrong code that cannot equal the real one: if the real code is 000000, 111111 is
        // typed, otherwise 000000.
        enter(pop, code.equals("000000") ? "111111" : "000000");
        assertTrue(toast(app.getString(R.string.code_error)));
        assertTrue(refused(pop));
        assertEquals(report_status.report_status_master_departure, o.status);
        // The earlier code is refused as well, so only the latest code is valid.
        enter(pop, first); // the replaced code no longer counts
        assertTrue(refused(pop));
        // Cash is read just before the correct code so the difference is the order's 15000.
        int cash = Wallet.cash("1001");
        enter(pop, code);
        assertTrue(shows(a, "已完成"));
        assertEquals(cash + 15000, Wallet.cash("1001"));
        assertEquals(report_status.report_status_pay_finished, o.status);
        assertEquals("订单完成", text(a.findViewById(R.id.TextView_order_statu1)));
        // A finished order shows no operation bar.
        assertEquals(View.GONE, a.findViewById(R.id.relative_operation).getVisibility());
    }

    /** On site and after: a re-quote accepted on site still ends service; acceptance and payment show no buttons. */
    @Test
    public void buttonsFollowTheStatusShownOnSiteAndAfterService() {
        Orders.Order o = order("SF1003");
        // The state is set directly in the backend: taken by 1001, departed, then confirm_part,
        // which still shows the on-site text.
        Orders.rob(o.rptid, "1001");
        // brief_desc is set to null before the screen loads.
        o.repair_list.get(0).brief_desc = null; // a device without install options
        o.setStatus(report_status.report_status_master_departure, "王先生");
        o.setStatus(report_status.report_status_confirm_part, "王先生");
        Act_Install_Detail a = detail(o, "待服务").get();
        // In confirm_part the main button still opens the end-of-service popup; the assertion only
        // checks that a popup exists.
        a.findViewById(R.id.but_order_confirm).performClick(); // 服务结束, not a second departure
        assertNotNull(shadowOf(app).getLatestPopupWindow());
        o.setStatus(report_status.report_status_repair_end, "王先生");
        // OrderListRefresh makes the screen show the status the backend changed.
        a.processMsg(BCTask.OrderListRefresh);
        assertTrue(shows(a, "待确认"));
        // While awaiting confirmation the operation bar is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.relative_operation).getVisibility());
        o.setStatus(report_status.report_status_confirm_end, "财务");
        a.processMsg(BCTask.OrderListRefresh);
        assertTrue(shows(a, "待支付"));
    }

    /** The install order's rules: departure only once taken, codes only on site and only by the order's master. */
    @Test
    public void operationAndCodeRules() {
        // The second order is created with type 3, which the departure check below treats by the
        // repair rules.
        Orders.Order o = order("SF1002"), repair = Orders.createOrder(3, "李女士", "13700137000", "北京", 116.3, 39.9, 0, 0,
                Orders.dev(1001, "1", "1", ""));
        ClientManage cm = ClientManage.getInstance();
        // Send_SendVerCode and Send_CheckVerCode take an int id, while Send_OrderOperate takes the
        // id as a string.
        int id = (int) o.rptid;
        // Before anyone takes the order, both departure and a code request return -1.
        assertEquals(-1, ret(cb -> cm.Send_OrderOperate("" + id, report_operation.report_op_departure, "", cb)));
        assertEquals(-1, ret(cb -> cm.Send_SendVerCode(id, cb)));
        Orders.rob(o.rptid, "1001");
        Orders.rob(repair.rptid, "1001");
        assertEquals(-1, ret(cb -> cm.Send_SendVerCode(id, cb))); // not yet set out
        // a repair order still goes by the repair rules: no departure before the quote is accepted
        assertEquals(-1, ret(cb -> cm.Send_OrderOperate("" + repair.rptid, report_operation.report_op_departure, "", cb)));
        // Departure succeeds once the order is taken, while repair_end is still refused for an
        // install order.
        assertEquals(0, ret(cb -> cm.Send_OrderOperate("" + id, report_operation.report_op_departure, "", cb)));
        assertEquals(-1, ret(cb -> cm.Send_OrderOperate("" + id, report_operation.report_op_repair_end, "", cb)));
        // Checking before any code has been sent returns -1 even with a well-formed code.
        assertEquals(-1, ret(cb -> cm.Send_CheckVerCode(id, "123456", cb))); // no code sent yet
        assertEquals(0, ret(cb -> cm.Send_SendVerCode(id, cb)));
        String code = Install.code(o.rptid);
        assertEquals(6, code.length());
        // Changing the owner shows that the check is bound to the order's master; restoring it
        // lets the same code pass.
        o.master = "1002"; // someone else's order: neither sent nor checked for me
        assertEquals(-1, ret(cb -> cm.Send_CheckVerCode(id, code, cb)));
        o.master = "1001";
        assertEquals(0, ret(cb -> cm.Send_CheckVerCode(id, code, cb)));
        // After a successful check the order has ended, a second check returns -1, and the backend
        // no longer holds a code.
        assertEquals(-1, ret(cb -> cm.Send_CheckVerCode(id, code, cb))); // already ended
        assertNull(Install.code(o.rptid));
    }

    /** Ask for help with two questions and a note, then the order's help entry shows it. */
    @Test
    public void askForHelpThenSeeIt() {
        Orders.Order o = order("SF1003");
        Orders.rob(o.rptid, "1001");
        ActivityController<Act_Install_Detail> c = detail(o, "待上门");
        c.get().findViewById(R.id.ll_help).performClick();
        Intent ask = started(c.get(), WorkerHelpActivity.class);
        // The order id travels as an int extra named orderID.
        assertEquals(o.rptid, ask.getIntExtra("orderID", 0));
        WorkerHelpActivity h = Robolectric.buildActivity(WorkerHelpActivity.class, ask).setup().get();
        assertEquals("缺少配件", text(h.findViewById(R.id.custom_2).findViewById(R.id.textView)));
        // Submit stays disabled until a question is ticked.
        assertFalse(h.findViewById(R.id.help_submit).isEnabled());
        h.findViewById(R.id.custom_2).performClick();
        h.findViewById(R.id.custom_6).performClick();
        // custom_1 is tapped twice so it ends unticked, leaving custom_2 and custom_6; this is why
        // the help view shows two labels and hides the third.
        h.findViewById(R.id.custom_1).performClick();
        h.findViewById(R.id.custom_1).performClick(); // ticked off again
        ((TextView) h.findViewById(R.id.help_suggest)).setText("墙体承重不够");
        h.findViewById(R.id.help_submit).performClick();
        assertTrue(idleUntil(h::isFinishing, 30000));
        assertEquals(1, o.issethelp);

        // Pausing and resuming refetches the order, which refreshes the static mRptInfo the wait
        // reads.
        c.pause().resume(); // back on the order: refetched, the help entry now shows what was sent
        assertTrue(idleUntil(() -> Act_Install_Detail.mRptInfo.issethelp == 1, 30000));
        c.get().findViewById(R.id.ll_help).performClick();
        WorkerHelpSeeActivity s = Robolectric.buildActivity(WorkerHelpSeeActivity.class,
                started(c.get(), WorkerHelpSeeActivity.class)).setup().get();
        assertTrue(idleUntil(() -> "墙体承重不够".equals(text(s.findViewById(R.id.tv_helpSuggest))), 30000));
        assertEquals("缺少配件", text(s.findViewById(R.id.help_commentLabel1).findViewById(R.id.tv_worker_reputation)));
        assertEquals("安装条件不具备", text(s.findViewById(R.id.help_commentLabel2).findViewById(R.id.tv_worker_reputation)));
        assertEquals(View.GONE, s.findViewById(R.id.help_commentLabel3).getVisibility());

        // one help per order: a second request is refused
        h = Robolectric.buildActivity(WorkerHelpActivity.class, ask).setup().get();
        h.findViewById(R.id.custom_3).performClick();
        h.findViewById(R.id.help_submit).performClick();
        // The second request reuses the same intent; the server error toast appears and the screen
        // stays open.
        assertTrue(toast(app.getString(R.string.server_error)));
        assertFalse(h.isFinishing());
    }

    static LogisticsActivity track(Intent i) {
        LogisticsActivity l = Robolectric.buildActivity(LogisticsActivity.class, i).setup().get();
        assertTrue(idleUntil(() -> {
            // Each poll also advances the main looper 500 ms so the screen's delayed load can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the screen waits a second
            // Done once either the trace list or the no-trace hint is visible.
            return l.findViewById(R.id.ll_logistics_trace).getVisibility() == View.VISIBLE
                    || l.findViewById(R.id.rl_logisticsHint).getVisibility() == View.VISIBLE;
        }, 30000));
        return l;
    }

    /** The install order's parcel from the courier button, newest scan first; an unknown number has no trace. */
    @Test
    public void trackTheParcel() {
        Orders.Order o = order("SF1004");
        Orders.rob(o.rptid, "1001");
        // Adds a newer scan to the parcel, which then has two entries with the new one first.
        Install.scan("SF1004", "[北京海淀区]派件中");
        Act_Install_Detail a = detail(o, "待上门").get();
        a.findViewById(R.id.but_express).performClick();
        Intent i = started(a, LogisticsActivity.class);
        LogisticsActivity l = track(i);
        assertEquals("顺丰速运", text(l.findViewById(R.id.tv_logistics_corporation)));
        assertEquals("SF1004", text(l.findViewById(R.id.tv_logistics_number)));
        ListView list = l.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The screen shows square brackets as 【】.
        assertEquals("【北京海淀区】派件中", text(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_conent)));
        assertEquals("【顺丰速运】已揽收", text(list.getAdapter().getView(1, null, list).findViewById(R.id.tv_conent)));

        // The same intent with its code extra replaced by an unknown number shows the hint and no
        // trace list.
        l = track(new Intent(i).putExtra("code", "SF9999"));
        assertEquals(View.VISIBLE, l.findViewById(R.id.rl_logisticsHint).getVisibility());
        assertNotEquals(View.VISIBLE, l.findViewById(R.id.ll_logistics_trace).getVisibility());
    }
}
