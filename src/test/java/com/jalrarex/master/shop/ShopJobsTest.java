/*
 * Drives the shop screens under Robolectric against Backend's in-process endpoints and its Shop
 * data, then checks what the views show and which intents they start. Each test logs in first and
 * keeps a snapshot of Backend's endpoint map. A test can then replace an endpoint with one that
 * answers -1, or with one that wraps the saved handler, and the map is put back afterwards.
 * Replies arrive asynchronously, so every check idles the main looper until a condition holds or
 * WAIT runs out. Small helpers find the shop tab, build list and detail screens, count list rows
 * without footers and press Enter.
 */
package com.jalrarex.master.shop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.common.Constant;
import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.ImageArrayBrowserActivity;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.shop.activity.ProductCollectionActivity;
import com.jalrarex.master.shop.activity.ProductDetailActivity;
import com.jalrarex.master.shop.activity.ProductListActivity;
import com.jalrarex.master.shop.activity.SearchActivity;
import com.jalrarex.master.shop.activity.ShopFragment;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Shop;

/** Shop home, category list, search (and parts picking), product detail, favourites. */
public class ShopJobsTest extends AppTestBase {

    /**
     * Upper bound in milliseconds given to idleUntil for each asynchronous condition.
     */
    private static final int WAIT = 30000; // ms for a reply, on a busy machine
    /**
     * https is Backend's own endpoint map, read by reflection, so writing to it changes what the
     * app receives; saved is a copy of it taken before the test runs.
     */
    private Map<Object, Object> https, saved;

    @Before
    @SuppressWarnings("unchecked")
    public void logIn() throws Exception {
        // get reads the static field by reflection; the cast to a map cannot be checked, which is
        // why the method suppresses unchecked warnings.
        https = (Map<Object, Object>) get(Backend.class, "https"); // a test may swap an endpoint for a failing one
        // The copy is taken before login, so it holds every endpoint as seeded, and restoring puts
        // those handlers back.
        saved = new HashMap<Object, Object>(https);
        login("13800138001", "123456");
    }

    @After
    public void restoreMall() {
        // Null when logIn failed before reading the map; in that case nothing was swapped and
        // nothing is restored.
        if (https == null) return;
        // Writes while holding Backend.LOCK, so the restore does not interleave with other code
        // that holds that lock. putAll only overwrites keys found in the snapshot. The method is
        // also called in the middle of tests to undo a failing endpoint.
        synchronized (Backend.LOCK) {
            https.putAll(saved);
        }
    }

    @Test
    public void homeShowsSeededCategoriesCartBadgeAndOpensACategory() {
        // Puts product 2 into account 1001's cart before the home screen loads, so the cart badge
        // has something to count and must become visible.
        Shop.cart("1001").put("2", 1);
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View shop = shopView(h);
        ViewGroup ll = shop.findViewById(R.id.fragment_shop_ll);
        // The shop tab fills this container with one section per category once the home data
        // arrives; three sections are expected.
        assertTrue(idleUntil(() -> ll.getChildCount() == 3, WAIT));
        String[] names = {"整机", "配件", "保养"};
        for (int i = 0; i < 3; i++) assertEquals(names[i], text(ll.getChildAt(i), R.id.fragment_shop_gorycate_name));
        // Section 1 is the second category. Its grid adapter reports four products, and cell 0 is
        // bound with no recycled view; its price shows cents as yuan with two decimals.
        GridView gv = ll.getChildAt(1).findViewById(R.id.fragment_shop_gorycate_gv);
        assertEquals(4, gv.getAdapter().getCount());
        View cell = gv.getAdapter().getView(0, null, gv);
        assertEquals("空调压缩机", text(cell, R.id.fragment_shop_category_gv_item_name));
        assertEquals("¥450.00", text(cell, R.id.fragment_shop_category_gv_item_currentprice));
        View badge = shop.findViewById(R.id.fragment_shop_cart_count);
        assertTrue(idleUntil(() -> badge.getVisibility() == View.VISIBLE, WAIT));
        while (nextStarted(h) != null) continue; // what the home screen started by itself
        // The section's more button must open the product list for category 2 as a search-category
        // listing; the product cell must then open the detail screen with its product id.
        ll.getChildAt(1).findViewById(R.id.fragment_shop_gorycate_more).performClick();
        Intent i = nextStarted(h);
        assertEquals(ProductListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("SearchCategory", i.getStringExtra("cateGoryType"));
        assertEquals("2", i.getStringExtra("categoryId"));
        cell.performClick();
        assertEquals("2", nextStarted(h).getStringExtra("productId"));
    }

    @Test
    public void homeShowsTheCachedPageFirstAndAFailedReplyKeepsIt() {
        // The first start loads the three sections normally; the second start below must show them
        // before any reply, from what the first start left behind.
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup first = shopView(h).findViewById(R.id.fragment_shop_ll);
        assertTrue(idleUntil(() -> first.getChildCount() == 3, WAIT));
        AtomicInteger asked = new AtomicInteger();
        // From here on, the home endpoint counts its calls and answers -1, so no section on the
        // next start can come from a reply.
        Backend.open("PRODUCT_HOME_DATA", r -> {
            asked.incrementAndGet();
            return Backend.ret(-1);
        });
        h = Robolectric.buildActivity(HomeActivity.class).setup().get(); // next start
        ViewGroup ll = shopView(h).findViewById(R.id.fragment_shop_ll);
        // Checked right after setup with no idling, so the three sections must come from the data
        // kept by the first start.
        assertEquals(3, ll.getChildCount());
        // The second start still asks the endpoint, so the failing reply does reach the screen.
        assertTrue(idleUntil(() -> asked.get() > 0, WAIT));
        // The result is ignored: this only runs the main looper for 300 ms, so the failed reply's
        // callbacks run before the sections are checked again.
        idleUntil(() -> false, 300);
        assertEquals(3, ll.getChildCount());
        assertEquals("保养", text(ll.getChildAt(2), R.id.fragment_shop_gorycate_name));
    }

    @Test
    public void categoryPagesToItsEnd() {
        // Set before the list screen is built, so product 2's row carries a photo URL in the first
        // page.
        Shop.product("2").mini_img = PHOTO;
        ProductListActivity a = Robolectric.buildActivity(ProductListActivity.class,
                list("HomeCategory", "2", "配件")).setup().get();
        ListView lv = a.findViewById(R.id.productlist_activity_lv);
        // The first page fills ten product rows; rows leaves out the footer.
        assertTrue(idleUntil(() -> rows(lv) == 10, WAIT));
        // Row 0 is product 2 with PHOTO and row 6 is a product without a photo, so the same
        // recycled view is bound to each in turn.
        photoComesBackOnARecycledRow(lv, 0, 6, R.id.productlist_activity_lv_item_photo);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("空调压缩机", text(row, R.id.productlist_activity_lv_item_name));
        assertEquals("¥520.00", text(row, R.id.productlist_activity_lv_item_originalprice));
        assertEquals("30人付款", text(row, R.id.productlist_activity_lv_item_paynumber));
        row = lv.getAdapter().getView(6, null, lv);
        assertEquals("¥19.90", text(row, R.id.productlist_activity_lv_item_currentprice));
        // Row 6 shows only its current price; its original-price view is gone.
        assertEquals(View.GONE, row.findViewById(R.id.productlist_activity_lv_item_originalprice).getVisibility());
        // loadMore is called directly instead of scrolling. Advancing the looper 500 ms lets any
        // delayed posting run; the second page then brings the total to 12 and the footer switches
        // to its end view.
        a.loadMore();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(idleUntil(() -> rows(lv) == 12, WAIT));
        assertEquals(View.VISIBLE, footer(lv).findViewById(R.id.loadend).getVisibility());
        assertEquals("空调铜管 6.35mm×15m", text(lv.getAdapter().getView(11, null, lv), R.id.productlist_activity_lv_item_name));
        // performItemClick with a null view works from the position alone; position 11 must open
        // product 16.
        lv.performItemClick(null, 11, 0);
        assertEquals("16", nextStarted(a).getStringExtra("productId"));
    }

    @Test
    public void failedPageIsRetriedFromTheFooterAndAnEmptyCategorySaysSo() {
        Backend.open("SEARCH_PRODUCT_LIST", r -> Backend.ret(-1)); // the first page fails: its footer retries it
        ProductListActivity a = Robolectric.buildActivity(ProductListActivity.class,
                list("SearchCategory", "2", "配件")).setup().get();
        ListView lv = a.findViewById(R.id.productlist_activity_lv);
        View first = footer(lv).findViewById(R.id.loadingfailure);
        // Waits for both the failure footer and the list being on screen, so a failed first page
        // still leaves the list showing with its retry footer.
        assertTrue(idleUntil(() -> first.getVisibility() == View.VISIBLE && lv.isShown(), WAIT));
        // Puts the seeded search endpoint back before the retry, so the footer click gets a real
        // first page.
        restoreMall();
        first.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(idleUntil(() -> rows(lv) == 10, WAIT));
        Backend.open("SEARCH_PRODUCT_LIST", r -> Backend.ret(-1));
        a.loadMore();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        View failed = footer(lv).findViewById(R.id.loadingfailure);
        // After the second page fails, the footer shows its retry view and a server-error toast
        // appears.
        assertTrue(idleUntil(() -> failed.getVisibility() == View.VISIBLE, WAIT));
        assertEquals(a.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        restoreMall();
        // Retrying asks for the failed page again, so two more rows arrive and the end footer
        // appears.
        failed.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(idleUntil(() -> rows(lv) == 12, WAIT)); // page 2, not page 3
        assertEquals(View.VISIBLE, footer(lv).findViewById(R.id.loadend).getVisibility());
        Backend.open("SEARCH_PRODUCT_LIST", r -> Backend.ret(-1)); // a failed refresh keeps the rows and their page
        ShadowToast.reset();
        // ShadowToast was reset just above, so any toast seen now comes only from this refresh.
        a.onRefresh();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, WAIT));
        assertEquals(12, rows(lv));
        AtomicReference<String> asked = new AtomicReference<>();
        Backend.Http search = (Backend.Http) saved.get("SEARCH_PRODUCT_LIST");
        // The wrapper records the page parameter of the next request and still answers from the
        // seeded handler, so the list keeps working.
        Backend.open("SEARCH_PRODUCT_LIST", r -> {
            asked.set(r.p("page"));
            return search.handle(r);
        });
        a.loadMore();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(idleUntil(() -> asked.get() != null, WAIT));
        assertEquals("3", asked.get()); // not page 1 again

        // Category 9 has no products; the empty-state text carries the category name passed in the
        // intent.
        a = Robolectric.buildActivity(ProductListActivity.class, list("HomeCategory", "9", "工具")).setup().get();
        TextView none = a.findViewById(R.id.productlist_activity_nodata_tv);
        assertTrue(idleUntil(() -> none.getVisibility() == View.VISIBLE, WAIT));
        assertEquals("暂无工具商品~", none.getText().toString());
    }

    @Test
    public void searchFindsByPartOfTheNameAndRefusesABlankQuery() {
        // Gives product 2 a photo, so its row in the hot-keyword results can be checked as a
        // recycled row against row 1.
        Shop.product("2").mini_img = PHOTO;
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ViewGroup hot = s.findViewById(R.id.search_activity_fl);
        // The hot keywords load into this layout as five TextViews; child 2 is tapped below as a
        // query.
        assertTrue(idleUntil(() -> hot.getChildCount() == 5, WAIT));
        EditText et = s.findViewById(R.id.search_activity_et);
        ListView lv = s.findViewById(R.id.search_activity_lv);
        // A query of only spaces counts as blank: a toast refuses it and the hot-keyword panel
        // stays visible.
        et.setText("   ");
        enter(et);
        assertEquals("搜索内容不能为空!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_activity_ll).getVisibility());
        // Search matches on part of the name, and this substring finds exactly one product.
        et.setText("压缩");
        enter(et);
        assertTrue(idleUntil(() -> rows(lv) == 1, WAIT));
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_activity_center_ll).getVisibility());
        assertEquals("空调压缩机", text(lv.getAdapter().getView(0, null, lv), R.id.search_activity_lv_item_name));
        assertEquals("空调", ((TextView) hot.getChildAt(2)).getText().toString());
        // Tapping a hot keyword runs it as a query, which finds seven products.
        hot.getChildAt(2).performClick();
        assertTrue(idleUntil(() -> rows(lv) == 7, WAIT));
        photoComesBackOnARecycledRow(lv, 0, 1, R.id.search_activity_lv_item_photo);

        // a second search before the first one's answer shows only its own rows
        AtomicInteger asked = new AtomicInteger();
        Backend.Http search = (Backend.Http) saved.get("SEARCH_PRODUCT_LIST");
        // The wrapper counts requests and still answers from the saved handler.
        Backend.open("SEARCH_PRODUCT_LIST", r -> {
            asked.incrementAndGet();
            return search.handle(r);
        });
        // The typed query and the hot keyword are sent back to back without idling, so both
        // replies are outstanding at once; only the second query's seven rows may remain.
        et.setText("压缩");
        enter(et);
        hot.getChildAt(2).performClick();
        assertTrue(idleUntil(() -> asked.get() == 2 && rows(lv) == 7, WAIT));
        // Runs the looper for one more second, so a late reply to the first query would have
        // landed before the count is checked.
        idleUntil(() -> false, 1000);
        assertEquals(7, rows(lv));
        // A query with no matches shows the no-result layout and hides the result panel.
        et.setText("洗碗机");
        enter(et);
        assertTrue(idleUntil(() -> s.findViewById(R.id.search_activity_rl).getVisibility() == View.VISIBLE, WAIT));
        assertEquals(View.GONE, s.findViewById(R.id.search_activity_center_ll).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void partsPickingAddsFoundPartsForTheQuote() {
        Backend.Http search = (Backend.Http) saved.get("SEARCH_PRODUCT_LIST"); // a price with a decimal part
        // Turns the seeded "1500" into "1500.00" in the reply, so the screen has to read a price
        // with a decimal part.
        Backend.open("SEARCH_PRODUCT_LIST", r -> search.handle(r).replace("\"sell_price\":\"1500\"", "\"sell_price\":\"1500.00\""));
        // Opened as the parts picker with two parts already chosen; an added part is counted on
        // top of them.
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)
                .putExtra("enterWay", "ShopPartsActivity").putExtra("partsCount", 2)).setup().get();
        EditText et = s.findViewById(R.id.search_activity_et);
        ListView lv = s.findViewById(R.id.search_activity_lv);
        et.setText("电容");
        enter(et);
        assertTrue(idleUntil(() -> rows(lv) == 1, WAIT));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.search_activity_lv_item_parts_add).performClick();
        // The two parts chosen before plus the one just added make 3.
        assertEquals("3", ((TextView) s.findViewById(R.id.search_count_tv)).getText().toString());
        // Finishing sets RESULT_OK, marks isFinish and returns the picked parts as a serializable
        // list.
        s.findViewById(R.id.search_finish_ll).performClick();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent result = shadowOf(s).getResultIntent();
        assertTrue(result.getBooleanExtra("isFinish", false));
        PartInfo p = ((List<PartInfo>) result.getSerializableExtra("list")).get(0);
        assertEquals("14", p.id);
        // "1500.00" is read back as the whole number 1500, in the same unit as sent.
        assertEquals(1500, p.price);
        assertEquals(1, p.count);
    }

    @Test
    public void detailShowsPriceAndPagesAndRefusesACountOverStock() {
        // detail waits until the pages are attached and the name is filled before any of these
        // views is read.
        ProductDetailActivity d = detail("1");
        assertEquals("¥2999.00", text(d.getWindow().getDecorView(), R.id.productdetail_activity_page1_price));
        assertEquals("¥3299.00", text(d.getWindow().getDecorView(), R.id.productdetail_activity_page1_originalprice));
        assertEquals("商家  示例配件商城", text(d.getWindow().getDecorView(), R.id.productdetail_activity_page1_commanyname));
        ListView content = d.findViewById(R.id.productdetail_activity_page2_lv);
        assertEquals("能效", text(content.getAdapter().getView(1, null, content), R.id.productdetail_activity_page2_item_key));
        View plus = d.findViewById(R.id.number_selector_tv_3);
        TextView count = d.findViewById(R.id.number_selector_tv_2);
        // The counter starts at 1, so 19 presses reach 20. The next press is refused with the
        // stock toast and the count stays at 20.
        for (int i = 1; i < 20; i++) plus.performClick();
        assertEquals("20", count.getText().toString());
        plus.performClick();
        assertEquals("库存不足,无法继续添加", ShadowToast.getTextOfLatestToast());
        assertEquals("20", count.getText().toString());
        // Minus lowers the count by one, from 20 to 19.
        d.findViewById(R.id.number_selector_tv_1).performClick();
        assertEquals("19", count.getText().toString());
        ViewGroup pictures = d.findViewById(R.id.productdetail_activity_page1_rv);
        // Pictures appear after later layout passes, so up to 50 steps of 50 ms are run until the
        // recycler has a child.
        for (int i = 0; i < 50 && pictures.getChildCount() == 0; i++) frames();
        // Tapping a picture opens the image browser with both picture URLs.
        pictures.getChildAt(0).performClick();
        Intent gallery = nextStarted(d);
        assertEquals(ImageArrayBrowserActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getStringArrayExtra("urls").length);
    }

    @Test
    public void favouriteThenUnfavouriteChangesTheFavouritesList() {
        Backend.http("PRODUCT_COLLECTION", r -> Backend.ret(-1)); // a failed load leaves the loading view
        View failed = Robolectric.buildActivity(ProductCollectionActivity.class).setup().get()
                .findViewById(R.id.productcollection_activity_lv);
        // Waits for the list view to be shown; the server-error toast then confirms that the
        // failure path ran.
        assertTrue(idleUntil(failed::isShown, WAIT));
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // Restores the seeded favourites endpoint before the real flow.
        restoreMall();

        ProductDetailActivity d = detail("3");
        TextView fav = d.findViewById(R.id.productdetail_activity_collection);
        // Product 3 starts out not favourited.
        assertEquals("收藏", fav.getText().toString());
        fav.performClick();
        // The label changes to its favourited text only after the reply, hence the wait.
        assertTrue(idleUntil(() -> "已收藏".equals(fav.getText().toString()), WAIT));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        // The controller is kept so the same favourites screen can be stopped here and brought
        // back at the end.
        ActivityController<ProductCollectionActivity> cc = Robolectric.buildActivity(ProductCollectionActivity.class).setup();
        ListView lv = cc.get().findViewById(R.id.productcollection_activity_lv);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 1, WAIT));
        assertEquals("R410A制冷剂 10kg", text(lv.getAdapter().getView(0, null, lv), R.id.productcollection_activity_lv_name));
        // Opening the favourite passes ProductCollectionActivity as enterWay.
        lv.performItemClick(null, 0, 0);
        Intent open = nextStarted(cc.get());
        assertEquals("ProductCollectionActivity", open.getStringExtra("enterWay"));
        // Stopping the screen mimics leaving the favourites for the detail screen.
        cc.pause().stop();

        // Built from the favourites' own intent, the detail shows the product as favourited once
        // loaded; tapping again removes it.
        d = Robolectric.buildActivity(ProductDetailActivity.class, open).setup().get();
        TextView fav2 = d.findViewById(R.id.productdetail_activity_collection);
        assertTrue(idleUntil(() -> "已收藏".equals(fav2.getText().toString()), WAIT));
        fav2.performClick();
        assertTrue(idleUntil(() -> "收藏".equals(fav2.getText().toString()), WAIT));
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());

        cc.restart().resume(); // back to the favourites: it reloads and finds none
        View none = cc.get().findViewById(R.id.productcollection_activity_tv_nodata);
        assertTrue(idleUntil(() -> none.getVisibility() == View.VISIBLE, WAIT));
        // Backend's favourites for account 1001 are empty, so the removal reached the backend and
        // did not only change the label.
        assertTrue(Shop.favourites("1001").isEmpty());
    }

    @Test
    public void pricesAreCentsShownAsYuan() {
        // Prices are integer cents held in strings: "1990" gives 19 yuan and 90 fen, so "19.90",
        // and "5" is padded to "0.05".
        String[][] cases = {{"0", "0.00"}, {"5", "0.05"}, {"1990", "19.90"}, {"569900", "5699.00"}};
        for (String[] c : cases) assertEquals(c[1], ShopUtils.getFormatPrice(c[0]));
    }

    /** A picture the stand-in serves (a seeded customer's logo), as a product's photo. */
    private static final String PHOTO = Constant.entgroup_image_url + "3001.jpg";

    /** A row bound to a product without a photo, then again to one with PHOTO, shows the photo. */
    private static void photoComesBackOnARecycledRow(ListView lv, int withPhoto, int without, int photoId) {
        // Binds the photo row fresh, then waits until its ImageView holds a BitmapDrawable whose
        // bitmap is one of those ImageLoader keeps in memory for PHOTO, so a placeholder or any
        // other image does not count.
        View row = lv.getAdapter().getView(withPhoto, null, lv);
        ImageView photo = row.findViewById(photoId);
        BooleanSupplier shown = () -> photo.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils
                .findCachedBitmapsForImageUri(PHOTO, ImageLoader.getInstance().getMemoryCache())
                .contains(((BitmapDrawable) photo.getDrawable()).getBitmap());
        assertTrue(idleUntil(shown, WAIT));
        // Rebinding the same view to the photo-less row must clear the image at once, with no
        // idling in between, so a stale photo never shows on a recycled row.
        lv.getAdapter().getView(without, row, lv);
        assertFalse(shown.getAsBoolean());
        // Binding it back to the photo row must show PHOTO again within 2 s, with its bitmap
        // already in memory.
        lv.getAdapter().getView(withPhoto, row, lv);
        assertTrue(idleUntil(shown, 2000));
    }

    /**
     * Looks for the ShopFragment among the home activity's framework fragments and returns its
     * view; fails the test when the tab is missing.
     */
    private static View shopView(HomeActivity h) {
        for (android.app.Fragment f : h.getFragmentManager().getFragments()) {
            if (f instanceof ShopFragment) return f.getView();
        }
        throw new AssertionError("no shop tab");
    }

    /**
     * Builds the intent the list screen reads: a listing type, a category id and the category name
     * it shows.
     */
    private Intent list(String type, String id, String name) {
        return new Intent(app, ProductListActivity.class).putExtra("cateGoryType", type).putExtra("categoryId", id)
                .putExtra("categoryName", name);
    }

    private ProductDetailActivity detail(String id) {
        ProductDetailActivity d = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(app, ProductDetailActivity.class).putExtra("productId", id)).setup().get();
        // the pages join the pager at its first layout, once the reply has shown the content
        assertTrue(idleUntil(() -> {
            // Each poll advances the looper 50 ms so layout passes run; the name view can be null
            // until the pages join the pager.
            frames();
            TextView name = d.findViewById(R.id.productdetail_activity_page1_name);
            return name != null && name.getText().length() > 0;
        }, WAIT));
        return d;
    }

    private static void frames() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static int rows(ListView lv) {
        // The list adapter also counts footer views, so they are subtracted to leave the product
        // rows.
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    private static View footer(ListView lv) {
        // The footer sits at the last adapter position.
        return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void enter(EditText et) {
        // Sends a full key press, down and then up, so a listener that acts on either event sees
        // it.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}
