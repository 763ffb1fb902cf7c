/*
 * Shows a paged list of warehouse parts fetched by POST from the server, ten per page, in a
 * pull-to-refresh list. Every resume and every pull-down requests page 1 and replaces the list,
 * while scrolling to the end requests the stored page and appends it. When started with the
 * boolean extra "select", the add button is hidden and a finish bar is shown instead. Each part
 * the adapter reports as tapped is then copied into a running list, which is put into this
 * activity's intent under "list" and returned as result code 1.
 */
package com.jalrarex.master.storage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.loopj.android.http.RequestParams;
import com.maxwin.view.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * ======================================================
 * 类的介绍: 仓库管理
 */
public class StorageManageActivity extends BaseActivity implements
        View.OnClickListener, XListView.IXListViewListener, PartsListAdapter.OnClickAddPartsListener {

    private XListView mXListView;
    /**
     * Handed to the adapter in initData; afterwards its contents change only through the adapter's
     * replaceItems and appendItems.
     */
    private LinkedList<PartsInfo.Parts> partsList;
    private PartsListAdapter adapter;
    private String TAG = "StorageManageActivity";
    /**
     * Next page for load-more, advanced only on success: after a refresh it is 2, and after two
     * load-mores it is 4.
     */
    private int page = 1;
    private TextView tv_add;

    /**
     * Parts picked in select mode, in tap order; duplicates are kept, so tapping one part twice
     * adds two entries, each with count 1.
     */
    private List<PartInfo> listParts = new ArrayList<PartInfo>();
    private RelativeLayout storage_finish_ll;
    private TextView storage_count_tv;
    private boolean isSelect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);

        initView();
        initData();
        // The loading view is hidden by either callback of the request that onResume starts right
        // after this.
        showLoadingView();
    }

    private void initView() {
        showTopView(true);
        setTopTitleText(R.string.storage_title);
        this.getTopLeftImageView().setOnClickListener(this);
        tv_add = (TextView) findViewById(R.id.tv_add);
        tv_add.setOnClickListener(this);
        mXListView = (XListView) findViewById(R.id.storage_list);
        // Enables the footer, so scrolling to the end calls onLoadMore.
        mXListView.setPullLoadEnable(true);
        mXListView.setXListViewListener(this);

        storage_finish_ll = (RelativeLayout) findViewById(R.id.storage_finish_ll);
        storage_count_tv = (TextView) findViewById(R.id.storage_count_tv);
        storage_finish_ll.setOnClickListener(this);
        // initData reads the same "select" extra for the adapter, so the buttons and the adapter's
        // mode follow one flag.
        boolean isSelect = getIntent().getBooleanExtra("select", false);
        if (isSelect) {
            storage_finish_ll.setVisibility(View.VISIBLE);
            tv_add.setVisibility(View.GONE);
        } else {
            storage_finish_ll.setVisibility(View.GONE);
            tv_add.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        partsList = new LinkedList<PartsInfo.Parts>();
        adapter = new PartsListAdapter(this, partsList, TAG,
                getIntent().getBooleanExtra("select",false));
        adapter.setOnClickAddPartsListener(this);
        mXListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add: // 添加配件
                Intent intent = new Intent(StorageManageActivity.this, AddPartsActivity.class);
                startActivity(intent);
                break;
            // The result was already set by addCount on every tap, so the finish bar only has to
            // close the screen.
            case R.id.storage_finish_ll:
                finish();
                break;
            case R.id.title_iv_left:
                finish();
                break;
        }
    }

    /**
     * A status of 1 replaces the list and 2 appends to it; any other value only refreshes the
     * view. The page index and the page size of 10 go into the URL query, and the type goes into
     * the POST body.
     */
    private void requestData(int pageIndex, final int status) {
        String url = C.spliceUrl(C.php.MST_WAREHOUSE) + "&page=" + pageIndex
                + "&page_count=" + 10;
        RequestParams params = new RequestParams();
        params.put("type", "2");
        RequestClient.request(Constant.REQUEST_POST, url, params,
                new AsyncHttpResponseHandler_Coustom(this) {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        hideLoadingView();
                        LogUtil.e("qwert", "content==" + content);
                        LogUtil.d(TAG, "[getdev] content: " + content);
                        Gson gson = new Gson();
                        try {
                            PartsInfo partsInfo = gson.fromJson(content, PartsInfo.class);
                            // Only ret 0 changes the list or the page; any other ret is handled
                            // like a parse error and leaves both as they were.
                            if (partsInfo.ret == 0) {
                                List<PartsInfo.Parts> parts = partsInfo.data;
                                if (status == 1) { // 下拉刷新
                                    adapter.replaceItems(parts);
                                    // Page 1 has just been loaded, so the next load-more asks for
                                    // page 2.
                                    page = 2;
                                } else if (status == 2) { // 加载更多
                                    adapter.appendItems(parts);
                                    page++;
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            LogUtil.e(TAG, "[getdev] Exception");
                        }
                        // Placed after the try, so it also runs when parsing throws
                        // JsonSyntaxException, and both list indicators still stop.
                        adapter.notifyDataSetChanged();
                        mXListView.stopRefresh();
                        mXListView.stopLoadMore();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        hideLoadingView();
                        mXListView.stopRefresh();
                        mXListView.stopLoadMore();
                        AppUtil.makeText(getApplicationContext(),
                                getResources().getString(R.string.server_error));
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the first page each time the screen returns, for example after
        // AddPartsActivity closes, so newly added parts appear.
        page = 1;
        requestData(page, 1);
    }

    @Override
    public void onRefresh() { // 下拉刷新
        // Passes 1 directly; page itself is reset to 2 only when this request succeeds.
        requestData(1, 1);
        Log.d("下拉更新----", page + "");
    }

    @Override
    public void onLoadMore() { // 加载更多
        // If this request fails, page stays unchanged, so the next scroll retries the same page.
        requestData(page, 2);
        Log.d("加载更多----", page + "");
    }

    /**
     * Callback from the adapter when a part's add control is tapped.
     */
    @Override
    public void onClick(PartsInfo.Parts partsInfo) {
        addCount(partsInfo);
    }

    private void addCount(PartsInfo.Parts partsInfo) {
        PartInfo partInfo = new PartInfo();
        partInfo.url = partsInfo.pic;
        partInfo.id = partsInfo.id;
        partInfo.name = partsInfo.name;
        // Integer.parseInt accepts only a whole number, so a price string such as "12.50" throws
        // NumberFormatException.
        partInfo.price = Integer.parseInt(partsInfo.price);
        partInfo.count = 1;
        listParts.add(partInfo);
        storage_count_tv.setText(String.valueOf(listParts.size()));
        storage_count_tv.setVisibility(View.VISIBLE);
        // The whole list so far is written back after every tap and the result is set again, so
        // the last tap decides what the caller receives on finish.
        getIntent().putExtra("list", (Serializable) listParts);
        setResult(1, getIntent());
        AppUtil.makeText(getApplicationContext(), "添加配件成功");
    }
}
