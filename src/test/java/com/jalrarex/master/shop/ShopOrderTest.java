/*
 * Drives the cart, order confirmation, consignee entry, payment and shop-order screens under
 * Robolectric. After each step it checks both the views and the state in Backend's Shop,
 * ShopOrders and Wallet. Each test logs in, starts with the PayTask test hook set to unpaid, and
 * keeps a snapshot of Backend's endpoint map that is restored afterwards. Helpers chain the
 * screens: the intent a built activity starts is read with nextStarted and fed to the next open,
 * and results are handed back with receiveResult. commit and pay build on product, open and tap,
 * so most tests reach a fresh order in one call.
 */
package com.jalrarex.master.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.address.AddressChooseActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.net_manage.IConnectListener;
import com.jalrarex.master.payment.PayChannelActivity;
import com.jalrarex.master.shop.activity.ConsigneeInfoActivity;
import com.jalrarex.master.shop.activity.ProductConfirmOrderActivity;
import com.jalrarex.master.shop.activity.ProductDetailActivity;
import com.jalrarex.master.shop.activity.ProductOrderDetailActivity;
import com.jalrarex.master.shop.activity.ProductOrderListActivity;
import com.jalrarex.master.shop.activity.ShoppingCartActivity;
import com.jalrarex.master.shop.domain.PayInfo;
import com.jalrarex.master.shop.page.BasePage;
import com.jalrarex.master.shop.page.ProductOrderListSubPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.Shop;
import backend.ShopOrders;
import backend.Wallet;

/** The cart, confirming (with the consignee), shop orders and paying, driven through their screens. */
public class ShopOrderTest extends AppTestBase {

    /**
     * Account id whose cart, orders, wallet and saved consignee the tests read and set.
     */
    static final String MST = "1001";
    static final long WAIT = 30000;

    /**
     * Typed view of Backend's endpoint map. saved is a copy made before login; it is used both to
     * restore the map and as the real handler inside wrappers.
     */
    private Map<String, Backend.Http> https, saved;

    @Before
    @SuppressWarnings("unchecked")
    public void logIn() throws Exception {
        https = (Map<String, Backend.Http>) get(Backend.class, "https"); // a test may swap an endpoint
        saved = new HashMap<String, Backend.Http>(https);
        login("13800138001", "123456");
        // Each test starts with payment answering unpaid; tests that need a completed payment
        // switch it on themselves.
        PayTask.setPaidForTest(false);
    }

    @After
    public void restoreEndpoints() {
        if (https != null) synchronized (Backend.LOCK) {
            https.putAll(saved);
        }
    }

    /** The cart answers its prices with a decimal part ("45000.00" cents), as a server may. */
    void decimalCartPrices() {
        Backend.Http cart = saved.get("PRODUCT_SHOPPINGCART_DATA");
        // Wraps the seeded cart handler so that, for example, "sell_price":"5900" becomes
        // "sell_price":"5900.00". The pattern needs the digits to run straight into the closing
        // quote, so a value that already has a decimal part is left alone.
        Backend.http("PRODUCT_SHOPPINGCART_DATA", r -> cart.handle(r).replaceAll("(\"sell_price\":\"\\d+)\"", "$1.00\""));
    }

    // ---- helpers ----

    <T extends Activity> T open(Class<T> c, Intent i) {
        // Copies the intent so the caller's copy is left untouched, then points it at the class
        // being built; intents captured with nextStarted can therefore be reused.
        return Robolectric.buildActivity(c, new Intent(i).setClass(app, c)).setup().get();
    }

    void tap(View v) throws Exception {
        set(AppUtil.class, "lastClickTime", 0L); // a user's taps, not a double tap
        // Idling afterwards runs the work the click posted to the main thread before the caller
        // checks anything.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitToast(String text) {
        // Compares only against the latest toast, so a test resets ShadowToast before an action
        // whose toast text may already be the latest.
        assertTrue("toast " + text + ", saw " + ShadowToast.getTextOfLatestToast(),
                idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }

    static void dialogOk() {
        // Acts on CustomDialog's static mLoadDialog, the dialog last shown, by clicking its ok
        // button.
        assertNotNull(CustomDialog.mLoadDialog);
        CustomDialog.mLoadDialog.findViewById(com.jalrarex.common.R.id.ok).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Row of an adapter view, bound as the list binds it. */
    static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        // Polls nextStarted while idling; the one-element array carries the intent out of the
        // lambda, because a lambda cannot assign a local variable.
        assertTrue(idleUntil(() -> (next[0] = nextStarted(a)) != null, WAIT));
        return next[0];
    }

    /** Sub page i's view of a screen with pages (pageList). */
    static View page(Activity a, int i) throws Exception {
        // Reads the screen's pageList field by reflection and returns the view of sub page i.
        return ((BasePage) ((List<?>) get(a, "pageList")).get(i)).getView();
    }

    ProductDetailActivity product(String goodsId) throws Exception {
        // Opens the product's detail screen; page 0 showing a name means the detail reply has been
        // bound.
        ProductDetailActivity d = open(ProductDetailActivity.class, new Intent().putExtra("productId", goodsId));
        TextView name = page(d, 0).findViewById(R.id.productdetail_activity_page1_name);
        assertTrue(idleUntil(() -> name.length() > 0, WAIT));
        return d;
    }

    void addToCart(String goodsId) throws Exception {
        tap(product(goodsId).findViewById(R.id.productdetail_activity_add_shoppingcart));
        // Waiting for the success toast means Backend's cart holds the product when this returns.
        waitToast("加入购物车成功");
    }

    /** The cart screen once its sellers are shown. */
    ShoppingCartActivity cart(int sellers) {
        ShoppingCartActivity cart = open(ShoppingCartActivity.class, new Intent());
        ViewGroup ll = cart.findViewById(R.id.shoppingcart_activity_ll);
        // One child per seller is laid out once the cart reply is shown.
        assertTrue(idleUntil(() -> ll.getChildCount() == sellers, WAIT));
        return cart;
    }

    static AdapterView<?> grid(ShoppingCartActivity cart, int seller) {
        ViewGroup ll = cart.findViewById(R.id.shoppingcart_activity_ll);
        return ll.getChildAt(seller).findViewById(R.id.shoppingcart_activity_ll_item_gv);
    }

    /** Buys count × goodsId now (consignee saved before); returns the pay screen's intent. */
    Intent commit(String goodsId, int count) throws Exception {
        // Saves a default consignee under keys ending in the account id, so the confirm screen has
        // an address and commit is not refused.
        AppUtil.putString(app, "北京市东城区1号", "master_default_address_" + MST);
        AppUtil.putString(app, "张师傅", "master_default_people_" + MST);
        AppUtil.putString(app, "13912345678", "master_default_tel_" + MST);
        ProductDetailActivity d = product(goodsId);
        // The counter starts at 1, so count − 1 presses of plus are made; for count 2 that is one
        // press.
        for (int i = 1; i < count; i++) tap(page(d, 0).findViewById(R.id.number_selector_tv_3));
        // Buy now starts the confirm screen, which is opened from that intent; its commit then
        // starts the pay screen.
        tap(d.findViewById(R.id.productdetail_activity_add_pay));
        ProductConfirmOrderActivity c = open(ProductConfirmOrderActivity.class, nextStarted(d));
        tap(c.findViewById(R.id.productconfirm_order_activity_commit));
        return started(c);
    }

    /** Pays on the pay screen through the channel row; returns the order detail the screen then opens. */
    ProductOrderDetailActivity pay(Intent payIntent, int channelRow, boolean serviceNotice) throws Exception {
        PayChannelActivity p = open(PayChannelActivity.class, payIntent);
        // Taps the channel row and then confirm; the pay screen must finish and start the next
        // screen, which is opened as the order detail.
        tap(p.findViewById(channelRow));
        tap(p.findViewById(R.id.btn_confirm));
        Intent next = started(p);
        assertTrue(p.isFinishing());
        // The order is expected to be marked paid in ShopOrders only when the payment is set to
        // succeed.
        if (serviceNotice) assertTrue(ShopOrders.paid(payIntent.getStringExtra("orderNumber")));
        return detail(next);
    }

    ProductOrderDetailActivity detail(Intent i) {
        ProductOrderDetailActivity d = open(ProductOrderDetailActivity.class, i);
        // The state text being filled means the order reply has been bound.
        assertTrue(idleUntil(() -> text(d, R.id.productorderdetail_activity_orderstate).length() > 0, WAIT));
        return d;
    }

    static int state(Intent payIntent) {
        // Reads the order's status straight from ShopOrders, not from the screen.
        return ShopOrders.order(payIntent.getStringExtra("orderNumber")).order_status;
    }

    // ---- jobs ----

    @Test
    public void cartCountsDeletesAndChecksOut() throws Exception {
        addToCart("2"); // 空调压缩机 ¥450.00, seller 1
        addToCart("4"); // 空调清洗剂套装 ¥59.00, seller 2
        decimalCartPrices();
        ShoppingCartActivity cart = cart(2);
        // With nothing selected, the checkout button is disabled.
        assertFalse(cart.findViewById(R.id.shoppingcart_activity_totalSpecies).isEnabled());

        // select: all of seller 1, and product 4 by itself
        ViewGroup ll = cart.findViewById(R.id.shoppingcart_activity_ll);
        // The seller checkbox selects all of seller 0's products and the row checkbox selects
        // product 4 alone: 450.00 + 59.00 = 509.00 over 2 pieces.
        tap(ll.getChildAt(0).findViewById(R.id.shoppingcart_activity_ll_item_cb));
        tap(row(grid(cart, 1), 0).findViewById(R.id.shoppingcart_activity_ll_item_gv_item_cb));
        assertEquals("¥509.00", text(cart, R.id.shoppingcart_activity_totalPrice));
        assertEquals("去结算(2)", text(cart, R.id.shoppingcart_activity_totalSpecies));

        // count of product 2: 1 -> 2 on the stand-in, totals follow
        View r = row(grid(cart, 0), 0);
        // Plus goes to the backend, and the row text changes only after it answers; the totals
        // then become 2 × 450.00 + 59.00 = 959.00 over 3 pieces.
        tap(r.findViewById(R.id.number_selector_tv_3));
        assertTrue(idleUntil(() -> "2".equals(text(r, R.id.number_selector_tv_2)), WAIT));
        assertEquals(2, (int) Shop.cart(MST).get("2"));
        assertEquals("¥959.00", text(cart, R.id.shoppingcart_activity_totalPrice));
        assertEquals("去结算(3)", text(cart, R.id.shoppingcart_activity_totalSpecies));

        // delete product 4: minus at 1 asks first
        tap(row(grid(cart, 1), 0).findViewById(R.id.number_selector_tv_1));
        // Minus at count 1 asks through a dialog and then deletes; the emptied seller's section
        // goes away, leaving 2 × 450.00 = 900.00.
        dialogOk();
        waitToast("删除成功");
        assertEquals(1, ll.getChildCount());
        assertFalse(Shop.cart(MST).containsKey("4"));
        assertEquals("¥900.00", text(cart, R.id.shoppingcart_activity_totalPrice));

        // unselect, select again, check out
        tap(ll.getChildAt(0).findViewById(R.id.shoppingcart_activity_ll_item_cb));
        // Unselecting leaves 0.00 and disables checkout again.
        assertEquals("¥0.00", text(cart, R.id.shoppingcart_activity_totalPrice));
        assertFalse(cart.findViewById(R.id.shoppingcart_activity_totalSpecies).isEnabled());
        tap(ll.getChildAt(0).findViewById(R.id.shoppingcart_activity_ll_item_cb));
        // Checkout passes the selection as a PayInfo with one seller whose first product is 2.
        tap(cart.findViewById(R.id.shoppingcart_activity_totalSpecies));
        Intent confirm = nextStarted(cart);
        assertEquals("1", confirm.getStringExtra("type"));
        PayInfo info = (PayInfo) confirm.getSerializableExtra("payInfo");
        assertEquals(1, info.companyInfoList.size());
        assertEquals("2", info.companyInfoList.get(0).productInfoList.get(0).productNumber);

        // a row recycled for another product of the seller leaves the first one's check and the totals
        Shop.cart(MST).put("3", 1); // R410A制冷剂 10kg ¥360.00, seller 1
        // The cart reopens with one seller holding products 2 and 3.
        ShoppingCartActivity two = cart(1);
        View first = row(grid(two, 0), 0);
        // Checks product 2's row (2 × 450.00), then rebinds that view to position 1, product 3.
        // The totals must stay 900.00 over 2 pieces, so the rebind must not change the selection.
        tap(first.findViewById(R.id.shoppingcart_activity_ll_item_gv_item_cb));
        grid(two, 0).getAdapter().getView(1, first, grid(two, 0));
        assertEquals("¥900.00", text(two, R.id.shoppingcart_activity_totalPrice));
        assertEquals("去结算(2)", text(two, R.id.shoppingcart_activity_totalSpecies));
    }

    @Test
    public void confirmsWithConsigneeAndCommits() throws Exception {
        addToCart("2");
        addToCart("4");
        decimalCartPrices();
        // Product 2's stock before ordering, compared with the stock after commit.
        int stock = Shop.product("2").store_count;
        ShoppingCartActivity cart = cart(2);
        // Selects only seller 0, that is product 2, for checkout; product 4 stays in the cart
        // unselected.
        tap(((ViewGroup) cart.findViewById(R.id.shoppingcart_activity_ll)).getChildAt(0)
                .findViewById(R.id.shoppingcart_activity_ll_item_cb));
        tap(cart.findViewById(R.id.shoppingcart_activity_totalSpecies));
        Intent confirm = nextStarted(cart);
        // A copy without its type extra must be refused: the screen finishes with a toast.
        Intent untyped = new Intent(confirm);
        untyped.removeExtra("type");
        assertTrue(open(ProductConfirmOrderActivity.class, untyped).isFinishing()); // refused without its type
        assertEquals("非法跳转", ShadowToast.getTextOfLatestToast());
        ProductConfirmOrderActivity c = open(ProductConfirmOrderActivity.class, confirm);
        // The confirm screen totals only the selected line, 450.00.
        assertEquals("¥450.00", text(c, R.id.productconfirm_order_activity_pay_totalprice));

        // no address yet: refused
        assertEquals(View.VISIBLE, c.findViewById(R.id.productconfirm_order_activity_address_no_tv).getVisibility());
        // With no address, commit is refused.
        tap(c.findViewById(R.id.productconfirm_order_activity_commit));
        waitToast("请选择收货地址");

        // The add-address row opens the consignee screen, which prefills the logged-in user's
        // phone.
        tap(c.findViewById(R.id.productconfirm_order_activity_address_add_rl));
        Intent consignee = nextStarted(c);
        ConsigneeInfoActivity ci = open(ConsigneeInfoActivity.class, consignee);
        assertEquals("13800138001", text(ci, R.id.consignee_info_tel_et)); // the master's own phone
        tap(ci.findViewById(R.id.consignee_info_address_rl));
        Intent choose = nextStarted(ci);
        AddressChooseActivity ac = open(AddressChooseActivity.class, choose);
        AdapterView<?> regions = ac.findViewById(R.id.address_choose_listview);
        // The list shows one level at a time. Each name is found by scanning items from 0 and is
        // then clicked, which loads the next level; the first name appears at two successive
        // levels.
        for (String name : new String[] {"北京市", "北京市", "东城区"}) {
            int i = 0;
            while (!name.equals(regions.getAdapter().getItem(i))) i++;
            regions.performItemClick(null, i, i);
        }
        ((EditText) ac.findViewById(R.id.keyWord)).setText("东直门1号");
        // tv_ok sets the chooser's result. receiveResult hands it to the consignee screen, because
        // separately built activities do not deliver results to each other.
        tap(ac.findViewById(R.id.tv_ok));
        shadowOf(ci).receiveResult(choose, Activity.RESULT_OK, shadowOf(ac).getResultIntent());
        assertEquals("北京市东城区东直门1号", text(ci, R.id.consignee_info_address_tv));

        // phone rule, contact required
        EditText tel = ci.findViewById(R.id.consignee_info_tel_et), people = ci.findViewById(R.id.consignee_info_contact_et);
        // Each number must be refused with phone_tip1; ShadowToast is reset before every tap so an
        // earlier identical toast cannot satisfy the wait.
        for (String bad : new String[] {"12345", "14612345678", "1541234567", "19912345678"}) {
            tel.setText(bad);
            ShadowToast.reset();
            tap(ci.getTopRightTextView());
            waitToast(app.getString(R.string.phone_tip1));
        }
        // A valid number passes, but a contact of only a space is refused and the screen stays
        // open.
        tel.setText("13912345678");
        people.setText(" ");
        tap(ci.getTopRightTextView());
        waitToast("联系人不能为空!");
        assertFalse(ci.isFinishing());
        people.setText("王五");
        tap(ci.getTopRightTextView());
        assertEquals(Activity.RESULT_OK, shadowOf(ci).getResultCode());
        // The consignee's result is passed to the confirm screen, which then shows the name and
        // phone.
        shadowOf(c).receiveResult(consignee, Activity.RESULT_OK, shadowOf(ci).getResultIntent());
        assertEquals("收货人:王五 13912345678", text(c, R.id.productconfirm_order_activity_name));

        tap(c.findViewById(R.id.productconfirm_order_activity_commit));
        Intent pay = started(c);
        assertEquals(PayChannelActivity.class.getName(), pay.getComponent().getClassName());
        // The pay intent carries the total in cents: 450.00 becomes "45000".
        assertEquals("45000", pay.getStringExtra("payTotalPrice"));
        assertEquals("空调压缩机", pay.getStringExtra("orderName"));
        ShopOrders.Order o = ShopOrders.order(pay.getStringExtra("orderNumber"));
        assertEquals("王五", o.accept_name);
        assertEquals("北京市东城区东直门1号", o.delivery_address);
        assertEquals(0, o.order_status);
        // Committing takes one unit of stock and removes only the ordered line from Backend's
        // cart.
        assertEquals(stock - 1, Shop.product("2").store_count);
        assertEquals("[4]", Shop.cart(MST).keySet().toString()); // the ordered line left the cart
    }

    @Test
    public void paysWithAlipayThenConfirmsReceipt() throws Exception {
        // Two of product 4 at 5900 cents each: 2 × 5900 = 11800.
        Intent payIntent = commit("4", 2);
        assertEquals("11800", payIntent.getStringExtra("payTotalPrice"));

        // Alipay's stand-in answers unpaid: the screen goes on to the order, which stays to pay
        ProductOrderDetailActivity d = pay(payIntent, R.id.rl_ali, false);
        assertEquals("待支付", text(d, R.id.productorderdetail_activity_orderstate));
        assertEquals(1, state(payIntent));

        // paid from the detail's pay entry; the payment service's notice reaches the stand-in
        PayTask.setPaidForTest(true);
        // action2 on the pending detail opens the pay screen again, and its intent goes straight
        // into pay.
        tap(d.findViewById(R.id.productorderdetail_activity_action2));
        d = pay(nextStarted(d), R.id.rl_ali, true);
        assertEquals("待收货", text(d, R.id.productorderdetail_activity_orderstate));
        // 11800 cents is shown as ¥118.00.
        assertEquals("¥118.00", text(d, R.id.productorderdetail_activity_pay_price));

        // shipped: the logistics entry hands company and number to tracking
        assertTrue(ShopOrders.ship(payIntent.getStringExtra("orderNumber"), "顺丰速运", "SF1001"));
        d = detail(d.getIntent());
        // Once shipped, action1 opens tracking with company, number and state extras.
        tap(d.findViewById(R.id.productorderdetail_activity_action1));
        Intent track = nextStarted(d);
        assertEquals("顺丰速运 SF1001 已发货", track.getStringExtra("corporation") + " " + track.getStringExtra("code")
                + " " + track.getStringExtra("state"));

        // action2 now confirms receipt through the dialog; afterwards the action bar is hidden.
        tap(d.findViewById(R.id.productorderdetail_activity_action2));
        dialogOk();
        waitToast("确认成功");
        ProductOrderDetailActivity done = d;
        assertTrue(idleUntil(() -> "已完成".equals(text(done, R.id.productorderdetail_activity_orderstate)), WAIT));
        assertEquals(View.GONE, d.findViewById(R.id.productorderdetail_activity_ll).getVisibility());
        assertEquals(6, state(payIntent));
    }

    @Test
    public void orderListTabsCancelAndRefresh() throws Exception {
        // Creates one unpaid order of product 2, then, with payment succeeding, a paid order of
        // product 4; the stock is read after both.
        Intent toPay = commit("2", 1);
        PayTask.setPaidForTest(true);
        Intent paid = commit("4", 1);
        pay(paid, R.id.rl_ali, true);
        int stock = Shop.product("2").store_count;

        ProductOrderListActivity list = open(ProductOrderListActivity.class, new Intent());
        AdapterView<?> all = page(list, 0).findViewById(R.id.prodcutorderlist_subpage_lv);
        // The all tab lists both orders, latest first; the unpaid one offers its pay action and
        // counts one piece.
        assertTrue(idleUntil(() -> all.getAdapter().getCount() == 2, WAIT));
        assertEquals("待收货", text(row(all, 0), R.id.productorderlistsubpage_lv_item_paystate)); // latest first
        assertEquals("待支付", text(row(all, 1), R.id.productorderlistsubpage_lv_item_paystate));
        assertEquals("去支付", text(row(all, 1), R.id.productorderlistsubpage_lv_item_payaction));
        assertEquals("共1件商品", text(row(all, 1), R.id.productorderlistsubpage_lv_item_totalnumber));

        // scrolled to the end: a failed next page is asked for again on the next scroll to the end
        List<String> pages = new ArrayList<String>();
        // The first call fails and later calls use the saved handler; pages records each request's
        // page parameter.
        Backend.http("PRODUCT_ORDER_LIST", r -> {
            pages.add(r.p("page"));
            return pages.size() == 1 ? Backend.ret(-1) : saved.get("PRODUCT_ORDER_LIST").handle(r);
        });
        ProductOrderListSubPage tab = (ProductOrderListSubPage) ((List<?>) get(list, "pageList")).get(0);
        // The tab's scroll listener is called directly, as a scroll to the end would call it. Both
        // calls must ask for page 2, because a failed page leaves the page number where it was.
        tab.onScrollStateChanged((AbsListView) all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitToast(app.getString(R.string.server_error));
        tab.onScrollStateChanged((AbsListView) all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(idleUntil(() -> pages.size() == 2, WAIT));
        assertEquals("[2, 2]", pages.toString());
        restoreEndpoints();

        // cancel the unpaid one from its detail: the list refreshes on the broadcast
        row(all, 1).performClick();
        ProductOrderDetailActivity d = detail(nextStarted(list));
        tap(d.findViewById(R.id.productorderdetail_activity_action1));
        dialogOk();
        waitToast("取消成功");
        assertTrue(idleUntil(() -> "已取消".equals(text(d, R.id.productorderdetail_activity_orderstate)), WAIT));
        assertEquals(7, state(toPay));
        // Cancelling returns the unit of stock to product 2.
        assertEquals(stock + 1, Shop.product("2").store_count);
        // The list reloads on the broadcast and shows the cancelled status in place, still with
        // two rows.
        assertTrue(idleUntil(() -> all.getAdapter().getCount() == 2
                && "已取消".equals(text(row(all, 1), R.id.productorderlistsubpage_lv_item_paystate)), WAIT));

        // tabs: nothing to pay, one to receive (loaded once, not twice after the refresh)
        AdapterView<?> toReceive = page(list, 2).findViewById(R.id.prodcutorderlist_subpage_lv);
        // The tab is found by its label, and the label's parent is clicked.
        tap((View) byText(list.findViewById(R.id.productorderlist_activity_pager), "待收货").getParent()); // the tab
        assertTrue(idleUntil(() -> toReceive.getAdapter().getCount() == 1, WAIT));
        tap((View) byText(list.findViewById(R.id.productorderlist_activity_pager), "待支付").getParent());
        // After a second away, the to-receive tab must still hold one row, not a duplicate; the
        // to-pay tab is empty because the only unpaid order was cancelled.
        idleUntil(() -> false, 1000);
        assertEquals(1, toReceive.getAdapter().getCount());
        assertEquals(0, ((AdapterView<?>) page(list, 1).findViewById(R.id.prodcutorderlist_subpage_lv)).getAdapter().getCount());
    }

    static View byText(View v, String text) {
        // Depth-first search for the first TextView whose text is exactly this; returns null when
        // there is none.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- rules ----

    @Test
    public void balancePaysOnlyWhenCashCovers() throws Exception {
        boolean[] up = new boolean[1];
        // Starts the ClientManage connection and waits for its listener to report connected before
        // paying.
        ClientManage.getInstance().init(new IConnectListener() {
            public void onConnectStatuListener(boolean isConnect) {
                up[0] = isConnect;
            }

            public void onReceviceListener(byte[] data) {
            }
        });
        assertTrue(idleUntil(() -> up[0], WAIT));
        Intent payIntent = commit("4", 1);
        // 5000 cents in cash against an order of 5900 cents.
        Wallet.setCash(MST, 5000); // ¥50.00 for ¥59.00

        PayChannelActivity p = open(PayChannelActivity.class, payIntent);
        // rl_left is the channel row used for the balance; the refusal leaves both the order
        // status and the cash unchanged.
        tap(p.findViewById(R.id.rl_left));
        tap(p.findViewById(R.id.btn_confirm));
        waitToast("操作失败 !");
        assertEquals(1, state(payIntent));
        assertEquals(5000, Wallet.cash(MST));

        // With 10000 cents the same screen pays and opens the order detail, leaving 10000 − 5900 =
        // 4100.
        Wallet.setCash(MST, 10000);
        tap(p.findViewById(R.id.btn_confirm));
        assertEquals(ProductOrderDetailActivity.class.getName(), started(p).getComponent().getClassName());
        assertEquals(2, state(payIntent));
        assertEquals(4100, Wallet.cash(MST));
    }

    @Test
    public void countsStayWithinStock() throws Exception {
        addToCart("2");
        int stock = Shop.product("2").store_count; // 3 in the seed
        // the cart refuses a count over the stock before asking the stand-in
        ShoppingCartActivity cart = cart(1);
        View r = row(grid(cart, 0), 0);
        // Raises the count one press at a time from 2 up to the stock, waiting for each value the
        // backend confirms before the next press.
        for (int n = 2; n <= stock; n++) {
            tap(r.findViewById(R.id.number_selector_tv_3));
            String want = "" + n;
            assertTrue(idleUntil(() -> want.equals(text(r, R.id.number_selector_tv_2)), WAIT));
        }
        // One press past the stock is refused by the cart itself, and the backend still holds a
        // count equal to the stock.
        tap(r.findViewById(R.id.number_selector_tv_3));
        waitToast("库存不足,无法继续添加");
        assertEquals(stock, (int) Shop.cart(MST).get("2"));

        // the stand-in refuses too once the stock fell under the count: changing it, adding more, ordering it
        Shop.setStock("2", 1);
        ShadowToast.reset();
        tap(r.findViewById(R.id.number_selector_tv_1));
        waitToast(app.getString(R.string.server_error));
        assertEquals("" + stock, text(r, R.id.number_selector_tv_2));
        ShadowToast.reset();
        // Adding more from the detail screen is refused too.
        tap(product("2").findViewById(R.id.productdetail_activity_add_shoppingcart));
        waitToast(app.getString(R.string.server_error));

        tap(((ViewGroup) cart.findViewById(R.id.shoppingcart_activity_ll)).getChildAt(0)
                .findViewById(R.id.shoppingcart_activity_ll_item_cb));
        tap(cart.findViewById(R.id.shoppingcart_activity_totalSpecies));
        // A saved consignee means the only refusal can come from the stock.
        AppUtil.putString(app, "北京市东城区1号", "master_default_address_" + MST);
        AppUtil.putString(app, "张师傅", "master_default_people_" + MST);
        AppUtil.putString(app, "13912345678", "master_default_tel_" + MST);
        ProductConfirmOrderActivity c = open(ProductConfirmOrderActivity.class, nextStarted(cart));
        ShadowToast.reset();
        // Committing the order is refused, and both the stock and the cart's count stay as they
        // were.
        tap(c.findViewById(R.id.productconfirm_order_activity_commit));
        waitToast(app.getString(R.string.server_error));
        assertEquals(1, Shop.product("2").store_count);
        assertEquals(stock, (int) Shop.cart(MST).get("2"));
    }
}
