/*
 * Drives one repair order through every status on the master's side. The detail screen takes the
 * order, sets an appointment and opens the quote screen. The quote screen's part and labour
 * sub-screens feed a running total back to it, and the submitted quote is then checked on the
 * order object itself. Later statuses come from OrderOps calls made on the customer's and back
 * office's behalf, and each is awaited on the detail screen's status label. Each screen is built
 * separately, so every started intent and result is handed across by hand, which fixes the order
 * of the steps.
 */
package com.jalrarex.master.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.OrderOps;
import backend.Orders;
import report.Report.report_status;

/** A repair order from taking it to being paid, through the detail screen and its quote screens. */
public class RepairOrderTest extends RepairTestBase {

    /**
     * Builds a part for a shop result, with the price in cents, so 3500 shows as 35.00; count
     * starts at 1, so two equal entries must be merged by the quote screen.
     */
    static PartInfo part(String id, String name, int price) {
        PartInfo p = new PartInfo();
        p.id = id;
        p.name = name;
        p.url = "";
        p.price = price;
        p.count = 1;
        p.from = 2;
        return p;
    }

    @Test
    public void takeQuoteDepartFinishAndGetPaid() {
        connectTcp();
        // Appointment 0 means no time is set yet, which is why the time row is expected to be
        // hidden below.
        Orders.Order o = order(0);
        Act_Order_Detail a = detail(o);
        assertTrue(shows(a, "待接单"));
        // The phone number is shown masked, keeping only its first three and last four digits.
        assertEquals("王先生 139****9000", text(a, R.id.TextView_order_contacts));
        assertEquals("北京市朝阳区建国路1号", text(a, R.id.TextView_order_address));
        assertEquals(View.GONE, a.findViewById(R.id.linear_time).getVisibility());
        // Taking the order assigns it to the logged-in master, so o.master becomes that master's
        // id.
        a.findViewById(R.id.but_order_confirm).performClick(); // 接单
        assertTrue(shows(a, "待报价"));
        assertEquals("1001", o.master);

        // appointment: the picker opens two hours ahead; OK sends op_update_time
        a.findViewById(R.id.but_order_time).performClick();
        // Pressing OK without moving the picker keeps its default time, which must land after the
        // order's create time.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ok).performClick();
        assertTrue(idleUntil(() -> o.appointment > o.create_time && visible(a, R.id.linear_time), 30000));

        // quote: car fare from report_getinfo, parts the shop returns for device 0, labour within the range
        OrderStatusSubmitPart q = quote(a);
        assertTrue(idleUntil(() -> "¥ 10.00".equals(text(q, R.id.car_fare)), 30000));
        ExpandableListView ex = q.findViewById(R.id.ex_list);
        // The add button sits in the group view, so the group view is rendered directly for device
        // 0 and clicked there.
        ex.getExpandableListAdapter().getGroupView(0, true, null, ex).findViewById(R.id.add_part).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_parts_add_shop_tv).performClick();
        Intent shop = nextStarted(q);
        assertEquals(ShopPartsActivity.class.getName(), shop.getComponent().getClassName());
        ArrayList<PartInfo> picked = new ArrayList<PartInfo>();
        picked.add(part("11", "压缩机电容", 3500));
        picked.add(part("12", "密封圈", 1200));
        // A duplicate of id 11: the screen merges it into one row with count 2, leaving two
        // children rather than three.
        picked.add(part("11", "压缩机电容", 3500));
        shadowOf(q).receiveResult(shop, 1, new Intent().putExtra("gp", 0).putExtra("list", picked));
        assertEquals(2, ex.getExpandableListAdapter().getChildrenCount(0));
        // 2 × 35.00 + 12.00 = 82.00 of parts, plus the 10.00 car fare, gives 92.00.
        assertEquals("￥92.00", text(q, R.id.total));

        q.findViewById(R.id.order_submit_part_upkeep_add).performClick();
        Intent ci = nextStarted(q);
        OrderStatusSubmitCost c = Robolectric.buildActivity(OrderStatusSubmitCost.class, ci).setup().get();
        assertTrue(idleUntil(() -> "¥ 60.00 ~ 150.00".equals(text(c, R.id.cost_tv)), 30000));
        ((TextView) c.findViewById(R.id.cost_et)).setText("60");
        c.findViewById(R.id.title_tv_right).performClick();
        // The labour screen's result is handed to the quote screen by hand, because each screen
        // was built on its own and no result is delivered automatically.
        shadowOf(q).receiveResult(ci, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // 92.00 plus 60.00 labour gives 152.00.
        assertEquals("￥152.00", text(q, R.id.total));
        q.findViewById(R.id.confirm).performClick();
        assertTrue(idleUntil(q::isFinishing, 30000));
        assertEquals("报价成功 !", ShadowToast.getTextOfLatestToast());
        // Labour is stored in cents, so the 60 typed gives 6000.
        assertEquals(6000, o.upkeep);
        // The merged capacitor row is stored with count 2, confirming that duplicates are merged
        // before submit and not just in the list.
        assertEquals("{\"part_list\":[{\"id\":\"11\",\"name\":\"压缩机电容\",\"url\":\"\",\"price\":3500,\"count\":2,\"from\":2},"
                + "{\"id\":\"12\",\"name\":\"密封圈\",\"url\":\"\",\"price\":1200,\"count\":1,\"from\":2}]}", o.repair_list.get(0).part_list);
        // The detail screen only refreshes to the new status once it receives the quote screen's
        // result code.
        shadowOf(a).receiveResult(new Intent(a, OrderStatusSubmitPart.class), shadowOf(q).getResultCode(), null);
        assertTrue(shows(a, "待确认"));
        assertEquals("￥152.00", text(a, R.id.TextView_money));

        // the later steps come from the customer and the back office as pushed status updates
        assertEquals(0, OrderOps.acceptQuote(o.rptid));
        assertTrue(shows(a, "待上门"));
        assertEquals("王先生已确认报价", text(a, R.id.TextView_order_statu1));
        // The same confirm button now marks the master as departed.
        a.findViewById(R.id.but_order_confirm).performClick();
        assertTrue(shows(a, "待服务"));
        // At this status the time button ends the repair, which is why the order moves to
        // repair_end.
        a.findViewById(R.id.but_order_time).performClick();
        assertTrue(shows(a, "待验收"));
        assertEquals(report_status.report_status_repair_end, o.status);
        assertEquals(0, OrderOps.acceptRepair(o.rptid));
        assertTrue(shows(a, "待支付"));
        assertEquals("王先生已验收完成", text(a, R.id.TextView_order_statu1));
        assertEquals(0, OrderOps.pay(o.rptid));
        assertTrue(shows(a, "完成"));
        assertEquals("财务已付款，订单完成", text(a, R.id.TextView_order_statu1));
    }
}
