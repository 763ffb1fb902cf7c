/*
 * Product search screen for the shop. On start it loads hot keywords from the server and shows
 * them as tappable chips. A typed or tapped keyword runs a paged product search into a
 * pull-to-refresh, load-more list. The activity switches between a keyword panel and a results
 * panel; back returns from results to keywords before it closes the screen. When opened from the
 * parts screen, the adapter can add products as parts. Added parts are collected into a list and
 * returned to the caller as the activity result.
 */
package com.jalrarex.master.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LoadMoreListView;
import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.shop.adapter.SearchActivityLvAdapter;
import com.jalrarex.master.shop.domain.ProductListInfo;
import com.jalrarex.master.shop.domain.ProductSearchHotInfo;
import com.jalrarex.master.shop.ui.FlowLayout;
import com.jalrarex.master.shop.utils.GsonTools;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener,
        LoadMoreListView.LoadMoreListener, AdapterView.OnItemClickListener, View.OnKeyListener,
        SwipeRefreshLayout.OnRefreshListener, TextWatcher, SearchActivityLvAdapter.OnClickAddPartsListener {
    private TextView search_activity_back;
    private EditText search_activity_et;
    private FlowLayout search_activity_fl;
    private LinearLayout search_activity_ll;
    private LoadMoreListView search_activity_lv;
    private RelativeLayout search_activity_rl;
    private SwipeRefreshLayout search_activity_srl;
    private ImageView search_activity_del_iv;
    private RelativeLayout search_finish_ll;

    /**
     * Next page to request. It is reset to 1 by each new search and goes up only after a reply
     * that has rows.
     */
    private int page = 1;
    private int pageSize = 10;
    private int lastPosition = 0;
    /**
     * Trimmed text of the current search. It is sent as search_value and is also reused by
     * load-more requests.
     */
    private String key;
    /** Counts the searches started; a reply to an earlier search than the current one is dropped. */
    private int searchTimes = 0;

    private SearchActivityLvAdapter lvAdapter;
    private List<ProductListInfo.Data> productList = new ArrayList<ProductListInfo.Data>();
    /**
     * True until the first successful reply after a reset. Only that reply switches panels and
     * picks between the list and the no-result view.
     */
    private boolean firstLoader = true;
    /**
     * Whether the results panel is showing. onBackPressed reads it to choose between going back to
     * keywords and leaving the screen.
     */
    private boolean showStateFlag = false;
    /**
     * Created on the main thread, so delayed refresh and load-more work runs on the UI thread.
     */
    private Handler handler = new Handler();

    private TextView search_count_tv;
    private LinearLayout search_activity_center_ll;

    /**
     * The same value is passed to the adapter, so the list rows can differ by entry point.
     */
    private String type = "1";//1-默认，2-从ShopPartsActivity进入
    /**
     * Badge number. It starts from the caller's partsCount and goes up by one for each part added
     * here.
     */
    private int count = 0;
    private List<PartInfo> listParts = new ArrayList<>();//用来存储当前的配件信息列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity_layout);

        // Views must be bound before initData, because the hot-keyword reply adds chips to
        // search_activity_fl.
        initView();
        initData();
    }

    private void initView() {
        search_activity_back = (TextView) findViewById(R.id.search_activity_back);
        search_activity_et = (EditText) findViewById(R.id.search_activity_et);
        search_activity_fl = (FlowLayout) findViewById(R.id.search_activity_fl);
        search_activity_ll = (LinearLayout) findViewById(R.id.search_activity_ll);
        search_activity_lv = (LoadMoreListView) findViewById(R.id.search_activity_lv);
        search_activity_rl = (RelativeLayout) findViewById(R.id.search_activity_rl);
        search_activity_srl = (SwipeRefreshLayout) findViewById(R.id.search_activity_srl);
        search_activity_del_iv = (ImageView) findViewById(R.id.search_activity_del_iv);
        search_finish_ll = (RelativeLayout) findViewById(R.id.search_finish_ll);
        search_count_tv = (TextView) findViewById(R.id.search_count_tv);
        search_activity_center_ll = (LinearLayout) findViewById(R.id.search_activity_center_ll);

        search_activity_back.setOnClickListener(this);
        search_activity_et.setOnClickListener(this);
        search_activity_del_iv.setOnClickListener(this);
        search_finish_ll.setOnClickListener(this);

        search_activity_et.setOnKeyListener(this);
        search_activity_lv.setLoadMoreListener(this);
        search_activity_lv.setPageSize(pageSize);
        search_activity_lv.setOnItemClickListener(this);
        search_activity_srl.setOnRefreshListener(this);

        search_activity_et.addTextChangedListener(this);

        // Any enterWay other than "ShopPartsActivity", including a missing extra, gives the
        // default type "1".
        type = "ShopPartsActivity".equals(getIntent().getStringExtra("enterWay")) ? "2" : "1";
        if ("2".equals(type))
            search_finish_ll.setVisibility(View.VISIBLE);

        lvAdapter = new SearchActivityLvAdapter(this, productList, type);
        lvAdapter.setOnClickAddPartsListener(this);
        search_activity_lv.setLoadMoreAdapter(lvAdapter);
        search_activity_srl.setColorSchemeResources(
                android.R.color.holo_orange_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_bright, android.R.color.holo_red_light);
        // Start on the keyword panel with the cursor shown and the keyboard open.
        switchShowPage(false);

        count = getIntent().getIntExtra("partsCount", 0);
        search_count_tv.setText(String.valueOf(count));
        // A count of zero or less hides the badge; addCount shows it again.
        if (count <= 0)
            search_count_tv.setVisibility(View.GONE);
    }

    private void initData() {
        RequestParams requestParams = new RequestParams();
        // A user with no data still sends the request, with an empty user_id.
        requestParams.put("user_id", AccountManager.getInstance().getUser().data == null ?
                "" : AccountManager.getInstance().getUser().data.mstid);
        requestParams.put("user_type", "2");

        RequestClient.request(Constant.REQUEST_GET,
                C.php.PRODUCT_SEARCH_HOT_LIST, requestParams,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        try {
                            final ProductSearchHotInfo productSearchHotInfo =
                                    GsonTools.changeGsonToBean(content,
                                            ProductSearchHotInfo.class);
                            // Only ret 0 counts as success; any other code or JSON that cannot be
                            // parsed shows the same server error toast.
                            if (productSearchHotInfo.ret == 0) {
                                updateUI(productSearchHotInfo);
                            } else {
                                AppUtil.makeText(
                                        SearchActivity.this,
                                        getResources().getString(R.string.server_error));
                            }
                        } catch (JsonSyntaxException e) {
                            AppUtil.makeText(
                                    SearchActivity.this,
                                    getResources().getString(R.string.server_error));
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        AppUtil.makeText(SearchActivity.this,
                                getResources().getString(R.string.server_error));
                    }
                });
    }

    private void updateUI(final ProductSearchHotInfo productSearchHotInfo) {
        // A null or empty keyword list adds no chips and shows no message.
        if (productSearchHotInfo.data != null && productSearchHotInfo.data.size() > 0) {
            for (final String hotKey : productSearchHotInfo.data) {
                TextView textView = (TextView) View.inflate(this,
                        R.layout.search_activity_fl_item, null);
                textView.setText(hotKey);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Setting the text before searching matters, because excuteSearchWork
                        // reads the keyword back from the field.
                        search_activity_et.setText(hotKey);
                        excuteSearchWork(false);
                    }
                });
                search_activity_fl.addMyView(textView, 0, 0, 5, 5);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_activity_et:
                switchShowPage(false);
                break;
            case R.id.search_activity_del_iv:
                search_activity_et.setText("");
                search_activity_et.setFocusableInTouchMode(true);
                switchShowPage(false);
                break;
            case R.id.search_activity_back:
                onBackPressed();
                break;
            case R.id.search_finish_ll:
                // The flag goes on the activity's own intent. Parts added earlier through addCount
                // are already stored there, so this result carries both isFinish and the list.
                getIntent().putExtra("isFinish", true);
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }
    }

    private void excuteSearchWork(boolean isRefresh) {
        // The reset runs before the keyword is checked. An empty keyword still raises searchTimes,
        // so any reply still on its way is dropped even though no new request is sent.
        resumeDefaultPamams(isRefresh);
        key = search_activity_et.getText().toString().trim();
        if (ShopUtils.isEmpty(key)) {
            ShopUtils.showToast(this, "搜索内容不能为空!");
        } else {
            searchProductList(isRefresh);
        }
    }

    /**
     * Puts paging back to page 1 for a new query. A refresh keeps the current rows on screen until
     * its reply replaces them. A new search clears them right away and returns to the keyword
     * panel.
     */
    private void resumeDefaultPamams(boolean isRefresh) {
        page = 1;
        pageSize = 10;
        lastPosition = 0;
        key = null;
        searchTimes++;

        firstLoader = true;
        if (!isRefresh) {
            productList.clear();
            lvAdapter.notifyDataSetChanged();
            switchShowPage(false);
        }
    }

    private void searchProductList(final boolean isRefresh) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", AccountManager.getInstance().getUser().data == null ?
                "" : AccountManager.getInstance().getUser().data.mstid);
        requestParams.put("user_type", "2");
        requestParams.put("page", String.valueOf(page));
        requestParams.put("page_count", String.valueOf(pageSize));
        requestParams.put("search_flag", "2");
        requestParams.put("search_value", key);
        // Captures the search number at send time. A reply is applied only if no newer search has
        // started since then.
        final int times = searchTimes;

        RequestClient.request(Constant.REQUEST_GET,
                C.php.SEARCH_PRODUCT_LIST, requestParams,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (times != searchTimes) return;
                        try {
                            final ProductListInfo productListInfo =
                                    GsonTools.changeGsonToBean(content,
                                            ProductListInfo.class);
                            if (productListInfo.ret == 0) {
                                updateSearchResultUI(productListInfo, isRefresh);

                                search_activity_srl.setRefreshing(false);
                                // Passes the number of rows received so the list can judge whether
                                // more pages exist. A null data list counts as 0.
                                search_activity_lv.loadMoreState(
                                        productListInfo.data == null ? 0 : productListInfo.data.size());
                            } else {
                                AppUtil.makeText(
                                        SearchActivity.this,
                                        getResources().getString(R.string.server_error));

                                // A failed refresh only stops the spinner. A failed new search or
                                // load-more marks the list footer as failed.
                                if (isRefresh) {
                                    search_activity_srl.setRefreshing(false);
                                } else {
                                    search_activity_lv.loadMoreFail();
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            AppUtil.makeText(
                                    SearchActivity.this,
                                    getResources().getString(R.string.server_error));

                            if (isRefresh) {
                                search_activity_srl.setRefreshing(false);
                            } else {
                                search_activity_lv.loadMoreFail();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        if (times != searchTimes) return;
                        AppUtil.makeText(SearchActivity.this,
                                getResources().getString(R.string.server_error));

                        if (isRefresh) {
                            search_activity_srl.setRefreshing(false);
                        } else {
                            search_activity_lv.loadMoreFail();
                        }
                    }
                });
    }

    /**
     * Appends one page of results. For example, a first reply with 10 rows moves page from 1 to 2
     * and shows 10 rows. A load-more reply with 3 rows then moves page to 3 and shows 13.
     */
    private void updateSearchResultUI(final ProductListInfo productListInfo, boolean isRefresh) {
        if (firstLoader) {
            switchShowPage(true);
        }

        if (productListInfo.data != null && productListInfo.data.size() > 0) {
            page++;

            if (isRefresh) {
                // On refresh the old rows are cleared only when new rows arrived. A refresh that
                // comes back empty leaves the old rows in the adapter and just hides the results
                // container.
                productList.clear();
            }

            productList.addAll(productListInfo.data);
            lvAdapter.notifyDataSetChanged();

            if (firstLoader) {
                search_activity_center_ll.setVisibility(View.VISIBLE);
                search_activity_rl.setVisibility(View.GONE);
            }
        } else {
            // An empty first page shows the no-result view. An empty later page changes no views
            // and leaves page as it is.
            if (firstLoader) {
                search_activity_center_ll.setVisibility(View.GONE);
                search_activity_rl.setVisibility(View.VISIBLE);
            }
        }

        if (firstLoader) {
            firstLoader = false;
        }
    }

    /**
     * true shows the results panel and hides the cursor and keyboard. false shows the keyword
     * panel, the cursor and the keyboard. The chosen state is stored for onBackPressed.
     */
    private void switchShowPage(boolean showStateFlag) {
        if (showStateFlag) {
            search_activity_ll.setVisibility(View.GONE);
            search_activity_center_ll.setVisibility(View.VISIBLE);
            search_activity_rl.setVisibility(View.VISIBLE);

            search_activity_et.setCursorVisible(false);
            AppUtil.closeInputMethod(this, search_activity_et);
        } else {
            search_activity_ll.setVisibility(View.VISIBLE);
            search_activity_center_ll.setVisibility(View.GONE);
            search_activity_rl.setVisibility(View.GONE);

            search_activity_et.setCursorVisible(true);
            AppUtil.openInputMethod(this, search_activity_et);
        }

        this.showStateFlag = showStateFlag;
    }

    @Override
    public void onBackPressed() {
        AppUtil.closeInputMethod(getApplicationContext(), search_activity_et);
        // From the results panel, back goes to the keyword panel and puts the cursor after the
        // kept text. A second back leaves the activity, keeping any result already set by
        // addCount.
        if (showStateFlag) {
            switchShowPage(false);
            String key = search_activity_et.getText().toString().trim();
            if (!ShopUtils.isEmpty(key)) {
                search_activity_et.setSelection(key.length());
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Positions at or past the number of data rows are ignored, so get(position) stays in
        // range.
        if (position < productList.size()) {
            Intent intent = new Intent(SearchActivity.this, ProductDetailActivity.class);
            intent.putExtra("productId", productList.get(position).goods_id);

            // 判断从哪里进入商品详情
            if ("ShopPartsActivity".equals(getIntent().getStringExtra("enterWay"))) {
                intent.putExtra("enterWay", "ShopPartsActivity");
            }

            startActivity(intent);
        }
    }

    /**
     * Loads canned product JSON from an asset file and shows it through updateSearchResultUI as a
     * first, non-refresh page. One particular keyword empties the data so the no-result view
     * shows.
     */
    private void test() {
        String json = ShopUtils.readAssetFile(this,
                "product_list_data_test.json");
        final ProductListInfo productListInfo =
                GsonTools.changeGsonToBean(json, ProductListInfo.class);
        if ("玛莎拉蒂".equals(search_activity_et.getText().toString().trim())) {
            productListInfo.data.clear();
        }

        updateSearchResultUI(productListInfo, false);

    }

    /**
     * Builds the keyword chips from a bundled asset file instead of the server reply.
     */
    private void testHot() {
        String json = ShopUtils.readAssetFile(this,
                "search_hot_list.json");
        final ProductSearchHotInfo productSearchHotInfo =
                GsonTools.changeGsonToBean(json, ProductSearchHotInfo.class);
        updateUI(productSearchHotInfo);
    }

    @Override
    public void loadMore() {
        // The next page is requested after 500 ms. It uses the current key and page, so it
        // continues the search that is showing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchProductList(false);
            }
        }, 500);
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // A refresh re-reads the keyword field. If the field is empty, the empty-text
                // toast is shown and no request is sent.
                excuteSearchWork(true);
            }
        }, 500);
    }


    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP makes one Enter press start one search, not one for the key
        // going down and another for it coming up.
        if (keyCode == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_UP) {
            AppUtil.closeInputMethod(getApplicationContext(), search_activity_et);
            excuteSearchWork(false);
        }
        // Returning false lets the EditText still handle the key event.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start,
                                  int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before,
                              int count) {
        // 如果输入框有内容显示删除按钮否则不显示
        if (search_activity_et.getText().length() > 0) {
            search_activity_del_iv.setVisibility(View.VISIBLE);
        } else {
            search_activity_del_iv.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Every tap appends a new PartInfo with count 1, so adding the same goods twice gives two
     * entries. sell_price is read as a number and rounded to whole cents. The result is set on
     * every add so the list reaches the caller whether the user leaves by back or by the finish
     * button.
     */
    private void addCount(ProductListInfo.Data data) {
        // 保存当前添加的商品信息
        PartInfo partInfo = new PartInfo();
        partInfo.url = data.mini_img;
        partInfo.id = data.goods_id;
        partInfo.name = data.goods_name;
        partInfo.price = ShopUtils.getPriceCents(data.sell_price);
        partInfo.count = 1;
        // listParts holds only the parts added on this screen, while count also includes the
        // caller's starting number. For example, partsCount 3 and two taps give a badge of 5 and
        // two entries in the list.
        listParts.add(partInfo);//将当前的partInfo添加到清单上

        count ++;
        search_count_tv.setText(String.valueOf(count));
        search_count_tv.setVisibility(View.VISIBLE);

        // The cast works because listParts is an ArrayList, which implements Serializable. The
        // whole list is put again on each add, so the newest value replaces the older extra.
        getIntent().putExtra("list", (Serializable) listParts);//传递到上一个页面
        setResult(RESULT_OK, getIntent());

        AppUtil.makeText(getApplicationContext(), "添加配件成功");
    }

    @Override
    public void onClick(ProductListInfo.Data data) {
        addCount(data);
    }
}
