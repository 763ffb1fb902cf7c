/*
 * Shows a paged product list either for a home category or for a search, chosen by the
 * "cateGoryType" extra. initData sends categoryId as category_id to the home list endpoint when
 * that extra is "HomeCategory"; otherwise it sends the same value as search_value, with
 * search_flag 1, to the search endpoint. updateUI appends each page and moves the page counter
 * forward, while pull-to-refresh and load-more both call initData after a 500 ms delay through one
 * Handler. Tapping a row opens ProductDetailActivity with that row's goods_id.
 */
package com.jalrarex.master.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LoadMoreListView;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.shop.adapter.ProductListActivityLvAdapter;
import com.jalrarex.master.shop.domain.ProductListInfo;
import com.jalrarex.master.shop.utils.GsonTools;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        LoadMoreListView.LoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout productlist_activity_srl;
    private LoadMoreListView productlist_activity_lv;

    private List<ProductListInfo.Data> productList;
    private ProductListActivityLvAdapter lvAdapter;

    /**
     * Next page to ask for on a load-more. It starts at 1 and rises by one after each non-empty
     * page, so after a first load of 10 items it is 2.
     */
    private int page = 1;
    /**
     * Sent as page_count and also given to the list view, which then gets each response's item
     * count through loadMoreState.
     */
    private int pageSize = 10;

    private int lastPosition = 0;

    /**
     * Created while the activity is constructed on the main thread, so the delayed loads run on
     * the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Filled from intent extras in initView. categoryId doubles as the search text in search mode,
     * and categoryName is both the title and part of the empty message.
     */
    private String cateGoryType;
    private String categoryId;
    private String categoryName;

    private TextView productlist_activity_nodata_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.productlist_activity_layout);
        initView();
        // The first load is not a refresh, so it asks for page 1 and a failure puts the list into
        // its load-more failed state.
        initData(false);
    }

    private void initView() {
        productlist_activity_lv = (LoadMoreListView) findViewById(R.id.productlist_activity_lv);
        productlist_activity_lv.setOnItemClickListener(this);
        productlist_activity_lv.setLoadMoreListener(this);

        productlist_activity_srl = (SwipeRefreshLayout) findViewById(R.id.productlist_activity_srl);
        productlist_activity_srl.setOnRefreshListener(this);
        productlist_activity_srl.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_green_light, android.R.color.holo_blue_bright, android.R.color.holo_red_light);

        productList = new ArrayList<>();
        lvAdapter = new ProductListActivityLvAdapter(this, productList);

        productlist_activity_lv.setPageSize(pageSize);
        productlist_activity_lv.setLoadMoreAdapter(lvAdapter);

        cateGoryType = getIntent().getStringExtra("cateGoryType");
        categoryId = getIntent().getStringExtra("categoryId");
        categoryName = getIntent().getStringExtra("categoryName");

        productlist_activity_nodata_tv = (TextView) findViewById(R.id.productlist_activity_nodata_tv);

        showTopView(true);
        setTopTitleText(categoryName);
        getTopLeftImageView().setOnClickListener(this);
        showLoadingView();
    }

    /**
     * 获取商品列表1. 首页分类商品 2.搜索商品
     */
    private void initData(final boolean isRefresh) {
        String addressUrl;
        RequestParams params = new RequestParams();
        if ("HomeCategory".equals(cateGoryType)) {
            params.put("user_id", AccountManager.getInstance().getUser().data == null ? "" : AccountManager
                    .getInstance().getUser().data.mstid);
            params.put("user_type", "2");
            // A refresh always asks for page 1 without touching page; page moves only in updateUI.
            params.put("page", String.valueOf(isRefresh ? 1 : page));
            params.put("page_count", String.valueOf(pageSize));
            params.put("category_id", categoryId);
            addressUrl = C.php.HOME_PRODUCT_LIST;
        } else {
            params.put("user_id", AccountManager.getInstance().getUser().data == null ? "" : AccountManager
                    .getInstance().getUser().data.mstid);
            params.put("user_type", "2");
            params.put("page", String.valueOf(isRefresh ? 1 : page));
            params.put("page_count", String.valueOf(pageSize));
            params.put("search_flag", "1");
            params.put("search_value", categoryId);
            addressUrl = C.php.SEARCH_PRODUCT_LIST;
        }

        RequestClient.request(Constant.REQUEST_GET, addressUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    ProductListInfo info = GsonTools.changeGsonToBean(content, ProductListInfo.class);
                    if (info.ret == 0) {
                        hideLoadingView();
                        updateUI(info, isRefresh);
                        productlist_activity_srl.setRefreshing(false);
                        // A null data list counts as zero items returned.
                        productlist_activity_lv.loadMoreState(info.data == null ? 0 : info.data.size());
                        return;
                    } else {
                        AppUtil.makeText(ProductListActivity.this, getResources().getString(R.string.server_error));
                    }
                } catch (JsonSyntaxException e) {
                    AppUtil.makeText(ProductListActivity.this, getResources().getString(R.string.server_error));
                }
                // Reached only on a non-zero ret or malformed JSON, because success returns early.
                // The loading view gives way to the list. A refresh just stops the spinner, while
                // a load-more (or the first load) puts the list into its failed state.
                hideLoadingView();
                if (isRefresh) {
                    productlist_activity_srl.setRefreshing(false);
                } else {
                    productlist_activity_lv.loadMoreFail();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                AppUtil.makeText(ProductListActivity.this, getResources().getString(R.string.server_error));
                hideLoadingView();
                if (isRefresh) {
                    productlist_activity_srl.setRefreshing(false);
                } else {
                    productlist_activity_lv.loadMoreFail();
                }
            }
        });
    }

    private void updateUI(ProductListInfo info, boolean isRefresh) {
        // A null or empty page leaves both the items and page unchanged, except on a refresh:
        // page goes back to 1 then, so the old items go too and a later loadMore asks page 1 anew.
        if (info.data != null && info.data.size() > 0) {
            if (isRefresh) {
                productList.clear();
                page = 1;
            }
            // After a reset to 1 this gives 2, so a refresh with 10 items leaves page at 2; a
            // later load-more with 10 more items moves it to 3.
            page++;
            productList.addAll(info.data);
            lvAdapter.notifyDataSetChanged();
        } else if (isRefresh) {
            productList.clear();
            page = 1;
            lvAdapter.notifyDataSetChanged();
        }

        // With no items, a home category hides the refreshable list and shows the no-data text
        // built from categoryName, while search mode keeps the list shown and hides that text.
        if (productList.size() <= 0) {
            if ("HomeCategory".equals(cateGoryType)) {
                productlist_activity_srl.setVisibility(View.GONE);
                productlist_activity_nodata_tv.setVisibility(View.VISIBLE);
                productlist_activity_nodata_tv.setText("暂无" + categoryName + "商品~");
            } else {
                productlist_activity_srl.setVisibility(View.VISIBLE);
                productlist_activity_nodata_tv.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        // position indexes productList directly, so it relies on the adapter rows lining up with
        // that list.
        intent.putExtra("productId", productList.get(position).goods_id);
        startActivity(intent);
    }

    private void test() {
        String content = ShopUtils.readAssetFile(this, "product_list_data_test.json");
        ProductListInfo info = GsonTools.changeGsonToBean(content, ProductListInfo.class);
        // Feeds a bundled asset into updateUI as a load-more, without the network or the loading
        // view.
        updateUI(info, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_iv_left:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void loadMore() {
        // The page sent is read when the runnable runs, 500 ms later, not when loadMore is called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initData(false);
            }
        }, 500);
    }

    @Override
    public void onRefresh() {
        // Waits 500 ms before asking for page 1, while the spinner keeps showing until the
        // response clears it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The refresh asks for page 1. page is reset, and old items cleared, only once the
                // refresh succeeds, so a failed refresh keeps the list and the page that follows it.
                initData(true);
            }
        }, 500);
    }
}
