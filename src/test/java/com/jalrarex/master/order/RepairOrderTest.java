package com.jalrarex.master.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.UserConfInfo;
import com.jalrarex.master.net_manage.ClientManage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.Backend;
import backend.OrderOps;
import backend.Orders;
import report.Report.report_status;

/** A repair order from taking it to being paid, driven through the detail screen and its quote screens. */
public class RepairOrderTest extends AppTestBase {

    @Before
    public void reset() throws Exception {
        Act_Order_Detail.mRptInfo = null;
        set(AppUtil.class, "toast", null);
        AccountManager.getInstance().saveConf(new Gson().fromJson(Backend.store().conf.toString(), UserConfInfo.class));
        login("13800138001", "123456");
    }

    static Orders.Order order(long appointment) {
        return Orders.createOrder(3, "王先生", "13900139000", "北京市朝阳区建国路1号=3单元", 116.40, 39.90, appointment, 0,
                Orders.dev(1001, "1", "1,2", "KFR-35GW"));
    }

    static Act_Order_Detail detail(Orders.Order o) {
        return Robolectric.buildActivity(Act_Order_Detail.class, new Intent().putExtra("orderid", "" + o.rptid)).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity a, String statu2) {
        return idleUntil(() -> statu2.equals(text(a, R.id.TextView_order_statu2)), 20000);
    }

    static void connect() {
        ClientManage.getInstance().init();
        assertTrue("tcp", idleUntil(() -> {
            try {
                return (Boolean) get(ClientManage.getInstance(), "mCurConnectStatu");
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }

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

    /** The quote screen as the detail screen's confirm button opens it. */
    static OrderStatusSubmitPart quote(Act_Order_Detail a) {
        a.findViewById(R.id.but_order_confirm).performClick();
        Intent i = nextStarted(a);
        assertEquals(OrderStatusSubmitPart.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(OrderStatusSubmitPart.class, i).setup().get();
    }

    @Test
    public void takeQuoteDepartFinishAndGetPaid() throws Exception {
        connect();
        Orders.Order o = order(0);
        Act_Order_Detail a = detail(o);
        assertTrue(shows(a, "待接单"));
        assertEquals("王先生 139****9000", text(a, R.id.TextView_order_contacts));
        assertEquals("北京市朝阳区建国路1号", text(a, R.id.TextView_order_address));
        assertEquals(View.GONE, a.findViewById(R.id.linear_time).getVisibility());

        a.findViewById(R.id.but_order_confirm).performClick(); // 接单
        assertTrue(shows(a, "待报价"));
        assertEquals("1001", o.master);

        // appointment: the picker opens two hours ahead; OK sends op_update_time
        a.findViewById(R.id.but_order_time).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ok).performClick();
        assertTrue(idleUntil(() -> o.appointment > o.create_time, 20000));
        assertTrue(idleUntil(() -> a.findViewById(R.id.linear_time).getVisibility() == View.VISIBLE, 20000));

        // quote: car fare from report_getinfo, two parts picked for device 0, labour within the range
        OrderStatusSubmitPart q = quote(a);
        assertTrue(idleUntil(() -> "¥ 10.00".equals(text(q, R.id.car_fare)), 20000));
        ExpandableListView ex = q.findViewById(R.id.ex_list);
        ex.getExpandableListAdapter().getGroupView(0, true, null, ex).findViewById(R.id.add_part).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_parts_add_shop_tv).performClick();
        Intent shop = nextStarted(q);
        assertEquals(ShopPartsActivity.class.getName(), shop.getComponent().getClassName());
        ArrayList<PartInfo> picked = new ArrayList<PartInfo>();
        picked.add(part("11", "压缩机电容", 3500));
        picked.add(part("12", "密封圈", 1200));
        picked.add(part("11", "压缩机电容", 3500));
        shadowOf(q).receiveResult(shop, 1, new Intent().putExtra("gp", 0).putExtra("list", picked));
        assertEquals(2, ex.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("￥92.00", text(q, R.id.total));

        q.findViewById(R.id.order_submit_part_upkeep_add).performClick();
        Intent ci = nextStarted(q);
        OrderStatusSubmitCost c = Robolectric.buildActivity(OrderStatusSubmitCost.class, ci).setup().get();
        assertTrue(idleUntil(() -> "¥ 60.00 ~ 150.00".equals(text(c, R.id.cost_tv)), 20000));
        ((TextView) c.findViewById(R.id.cost_et)).setText("60");
        c.findViewById(R.id.title_tv_right).performClick();
        shadowOf(q).receiveResult(ci, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("￥152.00", text(q, R.id.total));

        q.findViewById(R.id.confirm).performClick();
        assertTrue(idleUntil(q::isFinishing, 20000));
        assertEquals("报价成功 !", ShadowToast.getTextOfLatestToast());
        assertEquals(6000, o.upkeep);
        assertEquals("{\"part_list\":[{\"id\":\"11\",\"name\":\"压缩机电容\",\"url\":\"\",\"price\":3500,\"count\":2,\"from\":2},"
                + "{\"id\":\"12\",\"name\":\"密封圈\",\"url\":\"\",\"price\":1200,\"count\":1,\"from\":2}]}", o.repair_list.get(0).part_list);
        shadowOf(a).receiveResult(new Intent(a, OrderStatusSubmitPart.class), shadowOf(q).getResultCode(), null);
        assertTrue(shows(a, "待确认"));
        assertEquals("￥152.00", text(a, R.id.TextView_money));

        // each later step comes from the customer or the back office as a pushed status update
        assertEquals(0, OrderOps.acceptQuote(o.rptid));
        assertTrue(shows(a, "待上门"));
        assertEquals("王先生已确认报价", text(a, R.id.TextView_order_statu1));
        assertEquals("出发", text(a, R.id.but_order_confirm));

        a.findViewById(R.id.but_order_confirm).performClick(); // 出发
        assertTrue(shows(a, "待服务"));
        assertEquals("修好了", text(a, R.id.but_order_time));
        a.findViewById(R.id.but_order_time).performClick();
        assertTrue(shows(a, "待验收"));
        assertEquals(report_status.report_status_repair_end, o.status);

        assertEquals(0, OrderOps.acceptRepair(o.rptid));
        assertTrue(shows(a, "待支付"));
        assertEquals("王先生已验收完成", text(a, R.id.TextView_order_statu1));
        assertEquals(View.GONE, a.findViewById(R.id.relative_operation).getVisibility());
        assertEquals(0, OrderOps.pay(o.rptid));
        assertTrue(shows(a, "完成"));
        assertEquals("财务已付款，订单完成", text(a, R.id.TextView_order_statu1));
        assertFalse(a.isFinishing());
    }
}
