/*
 * Checks the repair order detail screens against orders held in the Backend's Orders store. It
 * covers the status-driven layout of Act_Order_Detail, the quote screen's totals and limits,
 * cancelling, history grouping, the device record with photos, calling and navigation, and picking
 * parts from favourites, storage and the shop. Each test builds an order with RepairTestBase
 * helpers, changes it directly or through OrderOps, opens a screen, and asserts on views, toasts
 * and started intents. Tests that act on an order over the socket call connectTcp first. Backend
 * handlers a test replaces are put back in finally blocks, so later tests see the defaults.
 */
package com.jalrarex.master.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrarex.common.Constant;
import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.base.UserConfInfo;
import com.jalrarex.master.base.activity.ImageArrayBrowserActivity;
import com.jalrarex.master.storage.StorageManageActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.Backend;
import backend.OrderOps;
import backend.Orders;
import backend.Shop;
import backend.Storage;
import report.Report.report_operation;
import report.Report.report_status;

/** The rules the repair order screens rest on: status table, quote money, cancel reason, history, device record. */
public class DetailScreensTest extends RepairTestBase {

    @Test
    public void everyStatusDrawsItsTextsButtonsAndRows() {
        // status|待x|confirm button ("" = no operation row)|time button|navi|money row|cancel menu
        String[] table = {"submit|待接单|接单||||", "wait_resolve|待接单|接单||||", "master_fixed|待报价|去报价|上门时间|||m",
                "report_fixed|待报价|去报价|上门时间|||m", "submit_part|待确认|修改报价|上门时间||￥|m", "confirm_part|待上门|出发||导航|￥|m",
                "master_departure|待服务|重新报价|修好了|导航|￥|m", "master_arrived|待服务|重新报价|修好了|导航|￥|m",
                "repair_end|待验收|重新报价|||￥|m", "confirm_end|待支付||||￥|", "pay_finished|完成||||￥|", "user_appraised|完成||||￥|",
                "unresolvable|已过期|||||", "invalid|已取消|||||"};
        // Splitting with limit -1 keeps trailing empty fields, so all seven columns exist even
        // when the last ones are blank.
        for (String row : table) {
            String[] r = row.split("\\|", -1);
            Orders.Order o = order(0);
            // Only the two unassigned statuses leave master unset. Every other row belongs to
            // master 1001.
            if (!r[1].equals("待接单")) o.master = "1001";
            // valueOf needs the exact constant name, so a mistyped first column throws instead of
            // failing an assert.
            o.setStatus(report_status.valueOf("report_status_" + r[0]), "王先生");
            Act_Order_Detail a = detail(o);
            assertTrue(r[0], shows(a, r[1]));
            // The operation row shows exactly when the confirm column is non-empty. The time and
            // navi buttons are compared as text when visible and as "" when hidden.
            assertEquals(r[0], !r[2].isEmpty(), visible(a, R.id.relative_operation));
            if (!r[2].isEmpty()) {
                assertEquals(r[0], r[2], text(a, R.id.but_order_confirm));
                assertEquals(r[0], r[3], visible(a, R.id.but_order_time) ? text(a, R.id.but_order_time) : "");
                assertEquals(r[0], r[4], visible(a, R.id.but_order_navi) ? text(a, R.id.but_order_navi) : "");
            }
            // The money row appears once a quote exists. The title menu shows only where the last
            // column is m. The master info block hides for the labels that start with 已.
            assertEquals(r[0], !r[5].isEmpty(), visible(a, R.id.relative_money));
            assertEquals(r[0], !r[6].isEmpty(), visible(a, R.id.title_im_right));
            assertEquals(r[0], !r[1].startsWith("已"), visible(a, R.id.relative_info_master));
        }
        // An order held by another master must close the screen with a toast instead of being
        // drawn.
        Orders.Order other = taken(report_status.report_status_master_fixed);
        other.master = "1002";
        Act_Order_Detail a = detail(other);
        assertTrue(idleUntil(a::isFinishing, 30000));
        assertEquals("该订单已被其他师傅处理！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requoteAcceptedAfterDepartureKeepsTheOnSiteButtons() {
        connectTcp();
        Orders.Order o = order(0);
        Orders.rob(o.rptid, "1001");
        // Each OrderOps.operate returns 0 when the step is accepted. The steps are quote,
        // acceptance, departure, a second quote and a second acceptance.
        assertEquals(0, OrderOps.operate("1001", o.rptid, report_operation.report_op_submit_part, quoteParam(o, 0, 1)));
        OrderOps.acceptQuote(o.rptid);
        assertEquals(0, OrderOps.operate("1001", o.rptid, report_operation.report_op_departure, ""));
        assertEquals(0, OrderOps.operate("1001", o.rptid, report_operation.report_op_submit_part, quoteParam(o, 0, 2)));
        OrderOps.acceptQuote(o.rptid);
        // After the second acceptance the status is confirm_part again. Because the order has
        // departed, the screen must still show the on-site label.
        Act_Order_Detail a = detail(o);
        assertTrue(shows(a, "待服务"));
        quote(a); // 重新报价 opens the quote, it does not depart again
        // Opening the quote changes nothing in the order.
        assertEquals(report_status.report_status_confirm_part, o.status);
        a.findViewById(R.id.but_order_time).performClick(); // 修好了
        assertTrue(shows(a, "待验收"));
    }

    @Test
    public void eachDetailScreenActsOnItsOwnOrder() {
        connectTcp();
        Orders.Order mine = taken(report_status.report_status_confirm_part);
        Act_Order_Detail a = detail(mine);
        assertTrue(shows(a, "待上门"));
        // Building a second detail leaves the static Act_Order_Detail.mRptInfo holding that other
        // order.
        assertTrue(shows(detail(taken(report_status.report_status_master_departure)), "待服务")); // fetched last
        a.findViewById(R.id.but_order_confirm).performClick(); // not the other order's 重新报价
        // The confirm click on the first screen must start no activity.
        assertNull(nextStarted(a));
        // The refresh message makes the first screen reload its own order. The wait confirms
        // mRptInfo points back at it before the next click.
        a.processMsg(BCTask.OrderListRefresh);
        assertTrue(idleUntil(() -> ("" + mine.rptid).equals(Act_Order_Detail.mRptInfo.rptid), 30000));
        a.findViewById(R.id.but_order_confirm).performClick(); // 出发
        assertTrue(shows(a, "待服务"));
        assertEquals(report_status.report_status_master_departure, mine.status);
    }

    @Test
    public void quoteTotalFollowsCountsAndLabourMustBeInRange() {
        connectTcp();
        Orders.Order o = taken(report_status.report_status_master_fixed);
        // The quote holds two of the first part.
        assertEquals(0, OrderOps.operate("1001", o.rptid, report_operation.report_op_submit_part, quoteParam(o, 0, 2)));
        Act_Order_Detail a = detail(o);
        assertTrue(shows(a, "待确认"));
        assertEquals("￥34.00", text(a, R.id.TextView_money)); // car fare 10 + 2 x 12
        OrderStatusSubmitPart q = quote(a);
        assertTrue(idleUntil(() -> "￥34.00".equals(text(q, R.id.total)), 30000));
        ExpandableListView ex = q.findViewById(R.id.ex_list);
        View row = ex.getExpandableListAdapter().getChildView(0, 0, true, null, ex);
        // tv_3 adds one part: 34 + 12 = 46. Each press of tv_1 removes one: 46 - 12 - 12 = 22.
        row.findViewById(R.id.number_selector_tv_3).performClick();
        assertEquals("￥46.00", text(q, R.id.total));
        row.findViewById(R.id.number_selector_tv_1).performClick();
        row.findViewById(R.id.number_selector_tv_1).performClick();
        assertEquals("￥22.00", text(q, R.id.total));
        row.findViewById(R.id.number_selector_tv_1).performClick(); // at 1: asks before removing
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Removing the last part empties the group, leaving only the fare of 10.
        assertEquals(0, ex.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("￥10.00", text(q, R.id.total));

        // The labour cost typed on the cost screen comes back through the activity result and is
        // added: 10 + 200.50 = 210.50.
        q.findViewById(R.id.order_submit_part_upkeep_add).performClick();
        Intent ci = nextStarted(q);
        OrderStatusSubmitCost c = Robolectric.buildActivity(OrderStatusSubmitCost.class, ci).setup().get();
        ((TextView) c.findViewById(R.id.cost_et)).setText("200.5");
        c.findViewById(R.id.title_tv_right).performClick();
        shadowOf(q).receiveResult(ci, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("￥210.50", text(q, R.id.total));
        q.findViewById(R.id.confirm).performClick(); // 200.50 is above the 150 the order's faults allow
        // The refusal shows a toast (whose text ends in a space) and keeps the quote open so it
        // can be corrected.
        assertTrue(idleUntil(() -> "操作失败 ".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertFalse(q.isFinishing());

        a.findViewById(R.id.relative_money).performClick(); // the read-only quote
        OrderStatusSubmitPart v = Robolectric.buildActivity(OrderStatusSubmitPart.class, nextStarted(a)).setup().get();
        ExpandableListView vx = v.findViewById(R.id.ex_list);
        // Read-only mode hides the confirm button and the add-part control but still lists the
        // counts.
        assertFalse(visible(v, R.id.confirm));
        assertEquals(View.GONE, vx.getExpandableListAdapter().getGroupView(0, true, null, vx).findViewById(R.id.add_part).getVisibility());
        assertEquals("x2", text(vx.getExpandableListAdapter().getChildView(0, 0, true, null, vx), R.id.part_count));
    }

    @Test
    public void pastAppointmentIsRefusedByThePicker() {
        // Three hours before now, in seconds.
        long past = System.currentTimeMillis() / 1000 - 3 * 3600;
        Orders.Order o = order(past);
        o.master = "1001";
        o.setStatus(report_status.report_status_master_fixed, "张师傅");
        Act_Order_Detail a = detail(o);
        assertTrue(shows(a, "待报价"));
        a.findViewById(R.id.but_order_time).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ok).performClick();
        assertEquals("不能选择过去的时间\n        请重新选择", ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the appointment unchanged.
        assertEquals(past, o.appointment);
    }

    @Test
    public void cancelNeedsAReasonAndSendsTheTypedOne() {
        connectTcp();
        Orders.Order o = taken(report_status.report_status_master_fixed);
        Act_Order_Detail a = detail(o);
        assertTrue(shows(a, "待报价"));
        // The screen must choose the reason set for this order's type rather than the first entry
        // in the list.
        UserConfInfo conf = AccountManager.getInstance().getConfInfo(); // another type's set listed before type 3's
        conf.t_mstcancel_reason_option.get(0).rpt_type = 3;
        conf.t_mstcancel_reason_option.add(0, new Gson().fromJson("{\"rpt_type\":1,\"reason_option\":[{\"id\":9,\"descript\":\"其他\"}]}",
                UserConfInfo.TChgmstReasonOptionEntity.class));
        AccountManager.getInstance().saveConf(conf);
        a.findViewById(R.id.title_im_right).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_tv_cancel).performClick();
        Intent ci = nextStarted(a);
        OrderCancelActivity c = Robolectric.buildActivity(OrderCancelActivity.class, ci).setup().get();
        // Submitting with no reason chosen is refused with a toast.
        c.findViewById(R.id.title_tv_right).performClick();
        assertEquals("请选择取消订单原因", ShadowToast.getTextOfLatestToast());
        GridView grid = c.findViewById(R.id.cancel_order_grid);
        // The set for this order's type lists four reasons.
        assertEquals(4, grid.getAdapter().getCount());
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.item_cancel_order_cb).performClick(); // 缺少配件
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_cancel_order_cb).performClick(); // one reason at most
        ((TextView) c.findViewById(R.id.reason)).setText("客户\"改天\"再修");
        c.findViewById(R.id.title_tv_right).performClick();
        assertTrue(idleUntil(c::isFinishing, 30000));
        assertEquals(1, shadowOf(c).getResultCode());
        // The sent id is 3, and the typed text arrives with its quotes intact. The order goes back
        // to the pool with master "0" and status wait_resolve.
        assertEquals(3, o.cancel_reason_id);
        assertEquals("客户\"改天\"再修", o.cancel_reason);
        assertEquals("0", o.master);
        assertEquals(report_status.report_status_wait_resolve, o.status);
        // Result code 1 from the cancel screen also finishes the detail.
        shadowOf(a).receiveResult(ci, 1, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void historyIsGroupedByDayNewestFirst() {
        Orders.Order o = taken(report_status.report_status_master_fixed);
        // base is 43200 s into the day of create_time, counted in whole 86400 s days. For example,
        // create_time 100000 gives 86400 + 43200 = 129600. day1 is the same point one day earlier.
        long base = o.create_time - o.create_time % 86400 + 43200, day1 = base - 86400;
        // The first two change records are moved to day1, 60 s apart.
        o.chg.get(0).getAsJsonObject().addProperty("time", day1);
        o.chg.get(1).getAsJsonObject().addProperty("time", day1 + 60);
        int[] later = {4, 5, 6, 7, 4, 5};
        // Six further status changes, each stamped one second after the previous one starting at
        // base, so their order within the day is known.
        for (int i = 0; i < later.length; i++) {
            o.setStatus(report_status.forNumber(later[i]), "王先生");
            o.chg.get(o.chg.size() - 1).getAsJsonObject().addProperty("time", base + i);
        }
        Act_Order_Detail a = detail(o);
        assertTrue(shows(a, "待服务")); // confirm_part after departure
        a.findViewById(R.id.ll_record).performClick();
        OrderDetailOps ops = Robolectric.buildActivity(OrderDetailOps.class, nextStarted(a)).setup().get();
        assertEquals("订单记录", ((TitleRelativeLayout) ops.findViewById(R.id.trl_layout)).getTitleText().getText().toString());
        ExpandableListView ex = ops.findViewById(R.id.ex_list);
        ExpandableListAdapter e = ex.getExpandableListAdapter();
        SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss");
        // There are two day groups with the later day first. Within a day, children run newest
        // first, so base+5 is child 0, base+1 is child 4, and day1's older record is child 1 of
        // group 1.
        assertEquals(2, e.getGroupCount());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(base * 1000)), e.getGroup(0));
        assertEquals(t.format(new Date((base + 5) * 1000)) + " 报价确认，开始维修", e.getChild(0, 0));
        assertEquals(t.format(new Date((base + 4) * 1000)) + " 重新报价，待确认", e.getChild(0, 1));
        assertEquals(t.format(new Date((base + 1) * 1000)) + " 报价确认，待上门", e.getChild(0, 4));
        assertEquals(t.format(new Date(day1 * 1000)) + " 下单成功,待响应", e.getChild(1, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's graphics: photos decoded for real
    public void deviceRecordKeepsPhotosAndResultText() throws Exception {
        connectTcp();
        Orders.Order o = taken(report_status.report_status_master_fixed);
        // The first device gets one customer picture in its attachment JSON.
        o.repair_list.get(0).attachment = "{\"pic\":[{\"url\":\"http://pic/a.jpg\"}]}";
        Act_Order_Detail a = detail(o);
        assertTrue(shows(a, "待报价"));
        ListView list = a.findViewById(R.id.list_order);
        // The first device row opens the device detail in edit mode.
        list.getAdapter().getView(0, null, list).performClick();
        Intent di = nextStarted(a);
        assertTrue(di.getBooleanExtra("edit", false));
        Act_Order_Device_Detail d = Robolectric.buildActivity(Act_Order_Device_Detail.class, di).setup().get();
        d.findViewById(R.id.imageView_pic1).performClick(); // the customer's picture
        assertEquals(ImageArrayBrowserActivity.class.getName(), nextStarted(d).getComponent().getClassName());
        GridView gv = d.findViewById(R.id.que_des_image_gv);
        assertTrue(idleUntil(() -> gv.getVisibility() == View.VISIBLE, 30000));

        // Slot 1 of the grid is the after-service photo.
        gv.getAdapter().getView(1, null, gv).findViewById(R.id.item_que_des_image_iv_photo).performClick(); // 服务后
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_choose).performClick();
        Intent pick = nextStarted(d);
        // A real 8x8 JPEG is written so the native decoder can read the picked file.
        File jpg = new File(app.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        assertTrue(idleUntil(() -> gv.getAdapter().getItem(1) != null, 30000));
        String url = (String) gv.getAdapter().getItem(1);
        // The upload url must carry the user id, the order id and the _b_ segment.
        assertTrue(url, url.contains("/5_1001_" + o.rptid + "_b_"));
        ((TextView) d.findViewById(R.id.edit_reason)).setText("更换电容，试机正常");
        d.findViewById(R.id.title_tv_right).performClick();
        assertTrue(idleUntil(d::isFinishing, 30000));
        // Finishing saves the typed result on the order's device.
        assertEquals("更换电容，试机正常", o.repair_list.get(0).result);

        // Reopening with the same intent must load the saved result and the photo in slot 1, while
        // slot 0 stays empty.
        Act_Order_Device_Detail again = Robolectric.buildActivity(Act_Order_Device_Detail.class, di).setup().get();
        assertTrue(idleUntil(() -> "更换电容，试机正常".equals(text(again, R.id.edit_reason)), 30000));
        GridView gv2 = again.findViewById(R.id.que_des_image_gv);
        assertNull(gv2.getAdapter().getItem(0));
        assertEquals(url, gv2.getAdapter().getItem(1));
        ((TextView) again.findViewById(R.id.edit_reason)).setText("更换电容和风扇");
        Bundle state = new Bundle();
        again.onSaveInstanceState(state); // turned before 完成
        Act_Order_Device_Detail turned = Robolectric.buildActivity(Act_Order_Device_Detail.class, di).setup(state).get();
        // assertFalse on a 3 s wait fails if the restored text ever differs from the unsaved edit.
        assertFalse(idleUntil(() -> !"更换电容和风扇".equals(text(turned, R.id.edit_reason)), 3000));
        GridView gv3 = turned.findViewById(R.id.que_des_image_gv);
        // The grid is also restored visible with its photo.
        assertEquals(View.VISIBLE, gv3.getVisibility());
        assertEquals(url, gv3.getAdapter().getItem(1));
    }

    @Test
    public void navigateAndCallTheCustomer() {
        Orders.Order o = taken(report_status.report_status_confirm_part);
        Act_Order_Detail a = detail(o);
        assertTrue(shows(a, "待上门"));
        a.findViewById(R.id.but_order_navi).performClick(); // no map app here: a geo: view
        Intent nav = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The geo uri is built from the order's latitude and longitude.
        assertEquals("geo:39.9,116.4", nav.getDataString());
        a.findViewById(R.id.Image_call_master).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Intent call = nextStarted(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900139000", call.getDataString());
        // With CALL_PHONE denied, no intent starts and a failure toast appears instead.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        a.findViewById(R.id.Image_call_master).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertNull(nextStarted(a));
        assertEquals("操作失败 ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enterpriseCustomersOrderShowsItsLogo() {
        Orders.Order o = Orders.createOrder(3, "赵经理", "13900139008", "北京", 116.4, 39.9, 0, 0, Orders.dev(1001, "1", "1", ""));
        Act_Order_Detail a = detail(o);
        ImageView logo = a.findViewById(R.id.image_head_master);
        // The logo loads asynchronously, so the test waits for any drawable.
        assertTrue(idleUntil(() -> logo.getDrawable() != null, 30000));
        assertEquals("示例物业公司", text(a, R.id.TextView_name_master));
    }

    @Test
    public void diagnoseScreenOpensByItsIntent() {
        Orders.Order o = taken(report_status.report_status_master_fixed);
        o.repair_list.get(0).master_desc = "电容老化";
        assertTrue(shows(detail(o), "待报价"));
        ArrayList<String> texts = new ArrayList<String>();
        texts.add("电容老化");
        // The screen takes the order id as a string, a show flag and the list of diagnose texts.
        Intent i = new Intent().putExtra("id", "" + o.rptid).putExtra("show", false).putStringArrayListExtra("diagnose", texts);
        OrderStatusDiagnose d = Robolectric.buildActivity(OrderStatusDiagnose.class, i).setup().get();
        ExpandableListView ex = d.findViewById(R.id.ex_list);
        View g = ex.getExpandableListAdapter().getGroupView(0, false, null, ex);
        assertEquals("格力 KFR-35GW", text(g, R.id.eq_name));
        assertEquals("不制冷", text(g, R.id.textview_que1));
        TextView desc = ex.getExpandableListAdapter().getChildView(0, 0, true, null, ex).findViewById(R.id.desc);
        assertEquals("电容老化", desc.getText().toString());
        desc.setText("压缩机电容损坏");
        // Leaving by the back icon still returns the edited texts, with result code CANCELED.
        d.findViewById(R.id.title_iv_left).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
        assertEquals("压缩机电容损坏", shadowOf(d).getResultIntent().getStringArrayListExtra("diagnose").get(0));
    }

    @Test
    public void partsFromFavouritesAndStorageJoinTheQuote() throws Exception {
        connectTcp();
        final boolean[] done = {false}; // a favourite, as product detail keeps it
        RequestParams p = new RequestParams();
        p.put("goods_id", "2");
        // Adds goods 2 to the favourites over HTTP and waits for the reply, so the shop-parts list
        // has a row.
        RequestClient.request(Constant.REQUEST_POST, C.php.COLLECTION_PRODUCT + "?user_id=1001&user_type=2", p, new AsyncHttpResponseHandler() {
            public void onSuccess(int code, String content) {
                done[0] = true;
            }
        });
        assertTrue(idleUntil(() -> done[0], 30000));
        Storage.Part mine = new Storage.Part(); // a part in the master's own storage
        mine.id = "7";
        mine.name = "启动电容";
        // Prices are kept in hundredths, so 800 adds 8.00 to the total.
        mine.price = 800;
        mine.count = 5;
        Storage.of("1001").add(mine);
        Act_Order_Detail a = detail(taken(report_status.report_status_master_fixed));
        assertTrue(shows(a, "待报价"));
        OrderStatusSubmitPart q = quote(a);
        ExpandableListView ex = q.findViewById(R.id.ex_list);
        ex.getExpandableListAdapter().getGroupView(0, true, null, ex).findViewById(R.id.add_part).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_parts_add_shop_tv).performClick();
        Intent si = nextStarted(q);
        ShopPartsActivity shop = Robolectric.buildActivity(ShopPartsActivity.class, si).setup().get();
        ListView lv = shop.findViewById(R.id.shop_parts_lv);
        assertTrue(idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() >= 2, 30000)); // a row and the footer
        View row = lv.getAdapter().getView(0, null, lv); // 空调压缩机, 450.00
        row.findViewById(R.id.productcollection_activity_lv_item_parts_add).performClick();
        row.findViewById(R.id.productcollection_activity_lv_item_parts_add).performClick();
        // Two presses of add give a count of 2 on the shop screen.
        assertEquals("2", text(shop, R.id.shop_parts_count));
        shop.findViewById(R.id.shop_parts_finish_ll).performClick();
        // The shop's result is handed back to the quote as its activity result.
        shadowOf(q).receiveResult(si, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());

        ex.getExpandableListAdapter().getGroupView(0, true, null, ex).findViewById(R.id.add_part).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_parts_add_mybox_tv).performClick();
        Intent mi = nextStarted(q);
        // The storage screen opens in select mode.
        assertTrue(mi.getBooleanExtra("select", false));
        StorageManageActivity box = Robolectric.buildActivity(StorageManageActivity.class, mi).setup().get();
        // The storage screen's adapter is read by field name.
        BaseAdapter parts = (BaseAdapter) get(box, "adapter");
        assertTrue(idleUntil(() -> parts.getCount() == 1, 30000));
        parts.getView(0, null, null).findViewById(R.id.lv_item_parts_add).performClick();
        shadowOf(q).receiveResult(mi, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        assertEquals(2, ex.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("空调压缩机", text(ex.getExpandableListAdapter().getChildView(0, 0, true, null, ex), R.id.part_name));
        assertEquals("启动电容", text(ex.getExpandableListAdapter().getChildView(0, 1, true, null, ex), R.id.part_name));
        assertTrue(idleUntil(() -> "￥918.00".equals(text(q, R.id.total)), 30000)); // fare 10 + 2 x 450 + 8
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shopPartsTakeAReplyWithoutListAndADecimalPrice() throws Exception {
        // The default favourites handler is taken from the Backend's handler map so the finally
        // block can put it back.
        Backend.Http favourites = ((java.util.Map<String, Backend.Http>) get(Backend.class, "https")).get("PRODUCT_COLLECTION");
        try {
            // A reply with ret 0 and no data key must show the no-data tip.
            Backend.http("PRODUCT_COLLECTION", r -> Backend.ret(0)); // no favourites, and no data list
            ShopPartsActivity none = Robolectric.buildActivity(ShopPartsActivity.class).setup().get();
            assertTrue(idleUntil(() -> none.findViewById(R.id.shop_parts_nodatatip_ll).getVisibility() == View.VISIBLE, 30000));
            com.google.gson.JsonObject one = Shop.products().get(1).toJson();
            // sell_price is sent as a decimal string.
            one.addProperty("sell_price", "45000.00");
            Backend.http("PRODUCT_COLLECTION", r -> "{\"ret\":0,\"data\":[" + one + "]}");
            ShopPartsActivity shop = Robolectric.buildActivity(ShopPartsActivity.class).setup().get();
            ListView lv = shop.findViewById(R.id.shop_parts_lv);
            assertTrue(idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() >= 2, 30000));
            lv.getAdapter().getView(0, null, lv).findViewById(R.id.productcollection_activity_lv_item_parts_add).performClick();
            // The decimal price comes through as 45000.
            assertEquals(45000, ((List<PartInfo>) shadowOf(shop).getResultIntent().getSerializableExtra("list")).get(0).price);
        } finally {
            Backend.http("PRODUCT_COLLECTION", favourites);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inStockShopItemIsPickedThroughItsIntent() throws Exception {
        // Goods 2 has no stock.
        Shop.setStock("2", 0);
        CustomShop cs = Robolectric.buildActivity(CustomShop.class, new Intent().putExtra("gp", 0)).setup().get();
        ListView lv = cs.findViewById(R.id.lv);
        ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        // The first page brings 10 rows, and the footer click loads a second page for 18 in total.
        assertTrue(idleUntil(() -> rows.getCount() == 10, 30000));
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick(); // the footer: more
        assertTrue(idleUntil(() -> rows.getCount() == 18, 30000));
        assertEquals(Shop.products().get(17).goods_name, text(rows.getView(17, null, lv), R.id.name));
        View more = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), loading = more.findViewById(R.id.xlistview_footer_progressbar);
        // Removing the handler makes the goods request fail.
        Backend.Http goods = ((java.util.Map<String, Backend.Http>) get(Backend.class, "https")).remove("get_shop_goods");
        try { // unreachable: the failed load leaves the footer loading no longer
            more.performClick();
            assertTrue(idleUntil(() -> cs.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()), 30000));
            // The failed load hides the footer's progress bar.
            assertEquals(View.INVISIBLE, loading.getVisibility());
            Backend.open("get_shop_goods", goods);
            more.performClick(); // page 3 is empty: the end; more again does not leave the footer loading either
            assertTrue(idleUntil(() -> loading.getVisibility() == View.INVISIBLE, 30000));
            more.performClick();
            assertEquals(View.INVISIBLE, loading.getVisibility());
            Backend.open("get_shop_goods", r -> "{\"ret\":0,\"data\":[]}"); // the shop emptied: a refresh empties the list
            cs.onRefresh();
            // Only the header and footer rows are left.
            assertTrue(idleUntil(() -> lv.getCount() == 2, 30000)); // header and footer
        } finally {
            Backend.open("get_shop_goods", goods);
        }
        cs.onRefresh(); // pulled down
        assertTrue(idleUntil(() -> rows.getCount() == 10, 30000));
        View sold = rows.getView(1, null, lv);
        // A zero-stock row shows its stock and has no click listener, so it cannot be picked.
        assertEquals("库存 0件", text(sold, R.id.left));
        assertFalse(sold.hasOnClickListeners());
        View row = rows.getView(0, null, lv);
        assertEquals("¥3299", text(row, R.id.price));
        row.performClick();
        // Picking a row returns result code 1 with a one-item list and finishes the screen.
        assertEquals(1, shadowOf(cs).getResultCode());
        PartInfo p = ((List<PartInfo>) shadowOf(cs).getResultIntent().getSerializableExtra("list")).get(0);
        assertEquals("1", p.id);
        assertEquals(3299, p.price);
        assertTrue(cs.isFinishing());
        try { // a price written with decimals
            // Same reply as the default, but with the price written as 3299.00.
            Backend.open("get_shop_goods", r -> goods.handle(r).replace("\"3299\"", "\"3299.00\""));
            CustomShop dec = Robolectric.buildActivity(CustomShop.class, new Intent().putExtra("gp", 0)).setup().get();
            ListView dl = dec.findViewById(R.id.lv);
            assertTrue(idleUntil(() -> dl.getCount() == 12, 30000)); // header, 10 rows, footer
            // Adapter position 1 is the first row after the header.
            dl.getAdapter().getView(1, null, dl).performClick();
            assertEquals(3299, ((List<PartInfo>) shadowOf(dec).getResultIntent().getSerializableExtra("list")).get(0).price);
        } finally {
            Backend.open("get_shop_goods", goods);
        }
    }

    @Test
    public void titleBarsAreOrange() { // the white title texts and actions read on them
        int[] layouts = {R.layout.act_install_detail, R.layout.act_order_detail, R.layout.act_order_device_detail, R.layout.activity_assist_message,
                R.layout.my_order_detail_ops, R.layout.my_order_diagnose, R.layout.my_order_submit_cost, R.layout.my_order_submit_part};
        for (int l : layouts) {
            // Each layout's first child is its title bar. Its background must be a ColorDrawable
            // in color_orange, and the layout's entry name is the failure message.
            TitleRelativeLayout t = (TitleRelativeLayout) ((ViewGroup) LayoutInflater.from(app).inflate(l, null)).getChildAt(0);
            assertEquals(app.getResources().getResourceEntryName(l), app.getResources().getColor(R.color.color_orange),
                    ((ColorDrawable) t.getBackground()).getColor());
        }
    }
}
