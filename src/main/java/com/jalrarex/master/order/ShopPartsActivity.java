/*
 * Lists the user's collected products one page at a time in a load-more list and lets the user
 * pick parts from it. Each pick becomes a PartInfo appended to listParts. After every change the
 * whole list is put back on this activity's intent as "list", with result code 1. onCreate builds
 * the views and then requests page 1. A successful response appends its items, advances page and
 * passes the page's size to the list. loadMore asks for the next page after a short delay. The
 * magnifier opens SearchActivity for a result, and the parts it returns are merged into the same
 * listParts.
 */
package com.jalrarex.master.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LoadMoreListView;
import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.R;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.shop.activity.ProductDetailActivity;
import com.jalrarex.master.shop.activity.SearchActivity;
import com.jalrarex.master.shop.adapter.ProductCollectionActivityLvAdapter;
import com.jalrarex.master.shop.domain.ProductCollectionInfo;
import com.jalrarex.master.shop.utils.GsonTools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShopPartsActivity extends BaseActivity implements View.OnClickListener, LoadMoreListView.LoadMoreListener,
        AdapterView.OnItemClickListener, ProductCollectionActivityLvAdapter.OnClickAddPartsListener {

    /**
     * Built when the activity is constructed, so it posts to the main thread; loadMore uses it to
     * delay the next request.
     */
    private Handler handler = new Handler();
    private int pageSize = 10; // 每页条数
    /**
     * The next page to request, counted from 1. It advances only after a successful non-empty
     * response, so a failed or empty load asks for the same page again.
     */
    private int page = 1; // 当前页数
    private LoadMoreListView shop_parts_lv; // 列表
    private List<ProductCollectionInfo.Data> productList = new ArrayList<ProductCollectionInfo.Data>(); // 数据源
    private ProductCollectionActivityLvAdapter lvAdapter; // 适配器

    private LinearLayout shop_parts_finish_ll;
    private LinearLayout shop_parts_nodatatip_ll;// 无数据提示
    private TextView shop_parts_count;// 有数据统计
    /**
     * Holds parts picked here and parts returned from search, in the order they arrived. Picking
     * the same product twice gives two entries, each with count 1.
     */
    private List<PartInfo> listParts = new ArrayList<PartInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_parts);
        initView();
        // Must come after initView, because the response handler writes to the list view and the
        // adapter.
        requestData();
    }


    private void initView() {

        // 无数据提示
        shop_parts_nodatatip_ll = (LinearLayout) findViewById(R.id.shop_parts_nodatatip_ll);

        // 列表
        shop_parts_lv = (LoadMoreListView) findViewById(R.id.shop_parts_lv);

        // 完成
        shop_parts_finish_ll = (LinearLayout) findViewById(R.id.shop_parts_finish_ll);

        // 统计总数
        shop_parts_count = (TextView) findViewById(R.id.shop_parts_count);

        // 列表适配器
        productList = new ArrayList<ProductCollectionInfo.Data>();
        // The adapter gets this list instance, and updateUI later appends to it, so the rows
        // appear without building a new adapter.
        lvAdapter = new ProductCollectionActivityLvAdapter(this, productList, "2");

        // Keep this equal to the page_count sent in requestData, because loadMoreState compares
        // each page's size against it.
        shop_parts_lv.setPageSize(pageSize);
        shop_parts_lv.setLoadMoreAdapter(lvAdapter);
        shop_parts_lv.setLoadMoreListener(this);
        shop_parts_lv.setOnItemClickListener(this);

        // 点击加入维修单监听
        lvAdapter.setOnClickAddPartsListener(this);

        // 完成
        shop_parts_finish_ll.setOnClickListener(this);

        // 顶部
        showTopView(true);
        setTopTitleText("商城配件");
        // The left and right title images both go to onClick: the left one closes the screen and
        // the right one opens search.
        getTopLeftImageView().setOnClickListener(this);
        getTopRightImageView().setOnClickListener(this);

        // 放大镜图片
        getTopRightImageView().setImageDrawable(
                getResources().getDrawable(R.drawable.icon_bxjd_baiseshousuo));
        getTopRightImageView().setVisibility(View.VISIBLE);

        // Only the success branch of requestData hides this.
        showLoadingView();
    }

    /**
     * onActivityResult matches the literal 10000, so change the two together.
     */
    private int searchRequestCode = 10000;// 搜索码

    /**
     * 请求数据
     */
    private void requestData() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id",
                AccountManager.getInstance().getUser().data.mstid);
        requestParams.put("user_type", "2");
        // Both the page number and the page size are sent as text; page starts at 1.
        requestParams.put("page", String.valueOf(page));
        requestParams.put("page_count", String.valueOf(pageSize));
        RequestClient.request(Constant.REQUEST_GET, C.php.PRODUCT_COLLECTION,
                requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        try {
                            // If the content is not valid JSON, the exception below is caught with
                            // no action and control falls through to loadMoreFail.
                            ProductCollectionInfo productCollectionInfo = GsonTools
                                    .changeGsonToBean(content,
                                            ProductCollectionInfo.class);
                            // ret 0 is success. loadMoreState gets the size of this page (0 when
                            // no data list came), and the list compares it with the page size set
                            // in initView.
                            if (productCollectionInfo.ret == 0) {
                                hideLoadingView();
                                updateUI(productCollectionInfo);
                                shop_parts_lv
                                        .loadMoreState(productCollectionInfo.data == null ? 0
                                                : productCollectionInfo.data.size());
                                // Returning here skips the loadMoreFail call that ends the
                                // non-zero-ret and bad-JSON paths.
                                return;
                            } else {
                                AppUtil.makeText(ShopPartsActivity.this,
                                        getResources()
                                                .getString(R.string.server_error));
                            }
                        } catch (JsonSyntaxException e) {

                        }
                        shop_parts_lv.loadMoreFail();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // A network failure only tells the list; the loading view and the rows
                        // stay as they were.
                        shop_parts_lv.loadMoreFail();
                    }
                });
    }

    /**
     * 加载后操作
     *
     * @param productCollectionInfo
     */
    private void updateUI(ProductCollectionInfo productCollectionInfo) {
        // An empty page adds nothing and keeps page as it is. Visibility is still worked out from
        // the whole list, so an empty first page shows the no-data tip and hides both the list and
        // the finish button.
        if (productCollectionInfo.data != null
                && productCollectionInfo.data.size() > 0) {
            page++;
            productList.addAll(productCollectionInfo.data);
            lvAdapter.notifyDataSetChanged();
        }
        if (productList.size() > 0) {
            shop_parts_nodatatip_ll.setVisibility(View.GONE);
            shop_parts_lv.setVisibility(View.VISIBLE);
            shop_parts_finish_ll.setVisibility(View.VISIBLE);
        } else {
            shop_parts_nodatatip_ll.setVisibility(View.VISIBLE);
            shop_parts_lv.setVisibility(View.GONE);
            shop_parts_finish_ll.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Finishing needs no extra step, because addCount and onActivityResult have already put
        // the current listParts into the result.
        switch (v.getId()) {
            case R.id.shop_parts_finish_ll:
                finish();
                break;
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.title_im_right:// 放大镜，即搜索
                // Sends the number of parts chosen so far as partsCount and waits for a result
                // under searchRequestCode.
                startActivityForResult(
                        new Intent(getApplicationContext(), SearchActivity.class).
                                putExtra("enterWay", "ShopPartsActivity").
                                putExtra("partsCount", listParts.size()),
                        searchRequestCode);
                break;
        }
    }

    /**
     * 商城配件添加计数，更新界面
     *
     * @param info
     */
    private void addCount(ProductCollectionInfo.Data info) {
        // Each pick becomes a part with count 1 and from 2, using the product's image, id and
        // name.
        PartInfo temPartInfo = new PartInfo();
        temPartInfo.url = info.mini_img;
        temPartInfo.id = info.goods_id;
        temPartInfo.name = info.goods_name;
        // sell_price is cents in text, "1200" or "1200.00"; it is rounded to whole cents.
        temPartInfo.price = ShopUtils.getPriceCents(info.sell_price);
        temPartInfo.count = 1;
        temPartInfo.from = 2;
        listParts.add(temPartInfo);
        shop_parts_count.setText(String.valueOf(listParts.size()));
        shop_parts_count.setVisibility(View.VISIBLE);
        // The whole list is put again on this activity's own intent under "list" and set as the
        // result each time, so the caller gets the current list however the screen closes.
        getIntent().putExtra("list", (Serializable) listParts);
        setResult(1, getIntent());
        AppUtil.makeText(getApplicationContext(), "添加配件成功");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks at positions past the end of productList do nothing.
        if (position < productList.size()) {
            Intent intent = new Intent(this, ProductDetailActivity.class);
            intent.putExtra("productId", productList.get(position).goods_id);
            intent.putExtra("enterWay", "ShopPartsActivity");
            startActivity(intent);
        }
    }

    @Override
    public void loadMore() {
        // Waits 500 ms before requesting. Each loadMore call posts its own request, so two calls
        // within the delay send two requests.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        }, 500);
    }

    @Override
    public void onClick(ProductCollectionInfo.Data info) {
        if (info != null)
            addCount(info);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled search leaves listParts unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10000: {
                    // Expects an ArrayList of PartInfo under "list". When that extra is missing,
                    // temp is null and nothing changes.
                    List<PartInfo> temp = (ArrayList<PartInfo>) data.getSerializableExtra("list");
                    if (listParts != null && temp != null) {
                        listParts.addAll(temp);
                        shop_parts_count.setText(String.valueOf(listParts.size()));
                        shop_parts_count.setVisibility(View.VISIBLE);
                        getIntent().putExtra("list", (Serializable) listParts);
                        setResult(1, getIntent());
                        // The result is set before finishing, so when search asks this screen to
                        // close too, the caller still receives the merged list.
                        if (data.hasExtra("isFinish") && data.getBooleanExtra("isFinish", false)) {
                            finish();
                        }
                    }
                }
                break;
            }
        }
    }

}
