/*
 * Lists shop goods fetched page by page from the server in a pull-to-refresh list, and returns the
 * one the user taps to the calling screen. initViews wires up the list and asks for the first
 * page. onRefresh and onLoadMore both go through requestData, which shares page, isMaxPage and
 * mlist with its response handler. A non-empty reply appends its items and advances page, while an
 * empty one marks the end. Tapping a row whose stock count is not zero puts a one-part list into
 * the result intent, sets result code 1 and finishes.
 */
package com.jalrarex.master.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.R;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.maxwin.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomShop extends Activity implements XListView.IXListViewListener, View.OnClickListener{
    public static final String TAG = "CustomShop";

    private XListView listView;
    MyAdapter adapter;
    /**
     * Backing list for the adapter; it is cleared only when a reply arrives while page is 1.
     */
    private List<ItemInfo> mlist = new ArrayList<ItemInfo>();

    /**
     * Next page to ask for: it starts at 1, goes up after each non-empty reply, and onRefresh
     * resets it to 1.
     */
    int page = 1;

    boolean isMaxPage = false;
    boolean isLoading = false;

    // 标题栏相关
    protected ImageButton back_IB;
    protected TextView titleTV;
    protected TextView rightTV;
    int gp = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i("CustomShop", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_shop);

        initViews();
    }

    private void initViews() {
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras, or bundle is null; gp is 0 when the key is absent.
        gp = bundle.getInt("gp");

        titleTV = (TextView) findViewById(R.id.common_title_tv);
        rightTV = (TextView) findViewById(R.id.common_title_search_btn);
        titleTV.setText("商城");
        rightTV.setVisibility(View.INVISIBLE);
        back_IB = (ImageButton) findViewById(R.id.common_title_left_btn);
        back_IB.setOnClickListener(this);

        listView = (XListView)findViewById(R.id.lv);
        // With load-more enabled, the list footer calls onLoadMore, which continues from the
        // current page.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        requestData();
    }

    private void requestData() {

        // After an empty page no further request is sent until onRefresh clears isMaxPage; the
        // footer's loading state ends at once.
        if (isMaxPage) {
            listView.stopLoadMore();
            return;
        }
        isLoading = true;
        RequestParams params = new RequestParams();
        params.put("page", "" + page);
        RequestClient.request(
                Constant.REQUEST_GET,
                C.php.get_shop_goods,
                params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        LogUtil.d(TAG, "[getsp] content: " + content);
                        // One handler serves both refresh and load-more, so both list states are
                        // ended whichever started the request.
                        listView.stopRefresh();
                        listView.stopLoadMore();

                        try {
                            JSONObject obj = new JSONObject(content);
                            // ret is compared as text, so a numeric 0 and the string "0" both
                            // count as success.
                            String ret = obj.get("ret").toString();
                            if (ret.equals("0")) {
                                JSONArray arr = new JSONArray(obj.getString("data"));
                                // Clearing only for page 1 lets a refresh replace the list while
                                // load-more appends. E.g. after pages 1 and 2 (page is 3), a
                                // refresh sets page to 1; its reply clears and refills the list,
                                // and page becomes 2.
                                if (page == 1) mlist.clear();
                                for (int i = 0; i < arr.length(); ++i) {
                                    // Gson fills ItemInfo by matching JSON keys to its field
                                    // names; no element is skipped.
                                    ItemInfo item = new Gson().fromJson(arr.get(i).toString(), ItemInfo.class);
                                    mlist.add(item);
                                }
                                // E.g. with pages 1 and 2 loaded, page is 3; if page 3 comes back
                                // empty, isMaxPage stops further requests and page stays at 3.
                                if (arr.length() == 0) {
                                    isMaxPage = true;
                                    // A refresh may have cleared the list above.
                                    adapter.notifyDataSetChanged();
                                }else{
                                    ++page;
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                // On a non-zero ret the list, page and isMaxPage are left as they
                                // were.
                                isLoading = false;
                            }
                        } catch (JSONException e) {
                            // A parse error is only printed; the list states were already stopped
                            // above.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // A toast, and the list leaves its refreshing or loading state; page and
                        // isMaxPage are untouched, so the next load asks for the same page again.
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        AppUtil.makeText(CustomShop.this,
                                CustomShop.this.getResources().getString(R.string.server_error));
                    }
                });
    }

    @Override
    public void onRefresh() {
        // All paging state is reset before the request, so the reply for page 1 clears the list.
        isMaxPage = false;
        isLoading = false;
        page = 1;
        requestData();
    }

    @Override
    public void onLoadMore() {
        requestData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.common_title_left_btn:
                this.finish();
                break;
            default:
                break;
        }
    }


    // 适配器
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count follows mlist, so it changes only after notifyDataSetChanged.
            return mlist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemInfo item = mlist.get(position);
            View view = View.inflate(CustomShop.this, R.layout.custom_show_item, null);
            TextView brank = (TextView)view.findViewById(R.id.brank);
            TextView name  = (TextView)view.findViewById(R.id.name);
            TextView price = (TextView)view.findViewById(R.id.price);
            TextView left  = (TextView)view.findViewById(R.id.left);
            TextView desc  = (TextView)view.findViewById(R.id.desc);
            ImageView pic  = (ImageView)view.findViewById(R.id.pic);

            ImageLoader.getInstance().displayImage(item.ad_img, pic);
            brank.setText(item.brand_name);
            name.setText(item.name);
            // Price gets a currency prefix; stock is shown with a count label.
            price.setText("¥" + item.market_price);
            left.setText("库存 " + item.store_count +"件");
            desc.setText(item.description);

            // store_count arrives as text; a value that is not an integer throws
            // NumberFormatException here. Rows with a count of 0 get no click listener and cannot
            // be picked.
            int count = Integer.parseInt(item.store_count);
            if (count != 0){
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This intent is never started; it only carries the chosen part back to
                        // the caller through setResult with code 1.
                        Intent it = new Intent(CustomShop.this, OrderStatusSubmitPart.class);
                        List<PartInfo> list = new ArrayList<PartInfo>();
                        PartInfo part = new PartInfo();
                        part.url = item.ad_img;
                        part.id = item.id;
                        part.name = item.name;
                        // market_price may have a decimal part, e.g. "12.5"; it is rounded to a
                        // whole number.
                        part.price = ShopUtils.getPriceCents(item.market_price);
                        // Each pick returns exactly one part with a count of 1.
                        part.count = 1;
                        list.add(part);
                        it.putExtra("list", (Serializable)list);
                        setResult(1, it);
                        CustomShop.this.finish();
                    }
                });
            }

            return view;
        }
    }

    /**
     * Field names must match the server's JSON keys for Gson. All fields are strings, so
     * store_count is parsed later in getView.
     */
    private class ItemInfo{
        public String id;
        public String ad_img;
        public String brand_name;
        public String name;
        public String market_price;
        public String store_count;
        public String description;
    }
}
