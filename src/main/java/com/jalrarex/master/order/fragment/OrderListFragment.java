/*
 * Shows one status's order list page by page in a pull-to-refresh XListView and opens the detail
 * screen for a tapped order. initData loads the first page through OrderListBizImpl, and
 * pull-to-refresh and load-more ask for more after a one-second delay. The biz calls back into
 * onOrderListSuccess or onOrderListFail with the same refreshState it was given, and updateStatus
 * uses it to stop the right indicator. page and listData are shared by these paths: page is the
 * next page to request, and listData backs the adapter.
 */
package com.jalrarex.master.order.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.BaseFragmentV4;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.order.Act_Order_Detail;
import com.jalrarex.master.order.OrderListActivity;
import com.jalrarex.master.order.OrderList_Info;
import com.jalrarex.master.order.adapter.OrderListAdapter;
import com.jalrarex.master.order.biz.OrderListBiz;
import com.jalrarex.master.order.biz.OrderListBizImpl;
import com.jalrarex.master.order.install.Act_Install_Detail;
import com.maxwin.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表界面Fragment
 *
 */
public class OrderListFragment extends BaseFragmentV4 implements OrderListBiz.OrderListCallBack,XListView.IXListViewListener,AdapterView.OnItemClickListener {
    private final String TAG = "OrderListFragment";
    private XListView x_list_view;
    private BaseActivity activity;
    private OrderListBiz biz = new OrderListBizImpl();
    /**
     * Next page number to request; starts at 1 and is bumped after each non-empty successful page.
     */
    private int page =1;
    private List<OrderList_Info.RptRelData> listData = new ArrayList<>();
    private OrderListAdapter adapter;
    private String status;
    /**
     * Created in initData; the delayed refresh and load-more requests are posted through it.
     */
    private Handler handler;

    /**
     * Status goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, and initData reads it back from there.
     */
    public static OrderListFragment newInstance(String status) {
        OrderListFragment fragment = new OrderListFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString("status",status);
        fragment.setArguments(bundle);
        return  fragment;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_order_list);
        x_list_view = (XListView) getViewById(R.id.x_list_view);
    }

    @Override
    protected void initEvent() {
        x_list_view.setXListViewListener(this);
        x_list_view.setOnItemClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Reads the status set by newInstance; a fragment built without newInstance has no
        // arguments here.
        status = getArguments().getString("status");

        // The cast requires the host to be OrderListActivity; the field is typed BaseActivity for
        // the loading view and toast calls below.
        activity = (OrderListActivity)getActivity();
        handler = new Handler();
        adapter = new OrderListAdapter(activity,listData);
        x_list_view.setAdapter(adapter);
        x_list_view.setPullLoadEnable(true);
        // The loading view shown here is hidden by updateStatus(0) when the first response or
        // failure arrives.
        activity.showLoadingView2();
        requestData(0);
    }

    @Override
    protected void onUserVisible() {

    }

    /**
     * refreshState is 0 for the first load, 1 for pull-to-refresh and 2 for load-more. It is
     * passed back unchanged in the callbacks so they know which indicator to stop. A
     * pull-to-refresh asks for page 1.
     */
    private void requestData(int refreshState){
        // First load and load-more send the current page as text; for example, after two non-empty
        // pages page is 3 and "3" is sent.
        biz.getOrderList(refreshState == 1 ? "1" : ""+page,status,refreshState,this);
    }
    @Override
    public void onOrderListSuccess(String jsonStr,int refreshState) {
        try{
            // Runs before parsing, so the indicator stops even when the JSON is bad or the server
            // reports an error.
            updateStatus(refreshState);
            OrderList_Info info = new Gson().fromJson(jsonStr,OrderList_Info.class);
            if (info != null && info.ret ==0){
                // A successful refresh replaces the list. page is reset to 1 and then bumped to 2
                // below if rows came back, and load-more is turned on again in case an earlier
                // empty page turned it off.
                if (refreshState ==1){
                    page =1;
                    listData.clear();
                    adapter.notifyDataSetChanged();
                    x_list_view.setPullLoadEnable(true);
                }
                    // An empty first load or refresh leaves load-more on. Only an empty load-more
                    // page turns it off.
                    if (info.data != null && info.data.size()>0){
                        page++;
                        listData.addAll(info.data);
                        adapter.notifyDataSetChanged();
                    }else {
                        if (refreshState == 2){
                            x_list_view.setPullLoadEnable(false);
                        }
                    }

            }else if (isAdded()){
                // isAdded guards getResources, which needs the fragment to be attached when the
                // response arrives.
                AppUtil.makeText(activity,getResources().getString(R.string.server_error));

            }
        }catch (JsonSyntaxException e){
            LogUtil.e(TAG, "[onOrderListSuccess] Exception");
            if (isAdded()){
                AppUtil.makeText(activity,getResources().getString(R.string.server_error));
            }
        }
    }

    @Override
    public void onOrderListFail(String str,int refreshState) {
        // activity is null only if this callback arrives before initData has run.
        if (isAdded() && activity != null){
            AppUtil.makeText(activity,getResources().getString(R.string.server_error));
        }
        // Stops the indicator for the failed request; page and listData keep their values, so the
        // same page is asked for again next time.
        updateStatus(refreshState);
    }


    @Override
    public void onRefresh() {
        // Waits one second before asking for page 1.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page is reset, and the old rows cleared, only when the refresh succeeds, so a
                // failed refresh keeps the current list and the page that follows it.
                requestData(1);

            }
        },1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData(2);
            }
        },1000);
    }
    /**
     * 0 hides the host's loading view, 1 stops the refresh header and 2 stops the load-more
     * footer; any other value does nothing.
     */
    private void updateStatus(int refreshState){
        switch (refreshState){
            case 0:
                activity.hideLoadingView2();
                break;
            case 1:
                x_list_view.stopRefresh();
                break;
            case 2:
                x_list_view.stopLoadMore();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the XListView header, so row n maps to listData[n-1], for example position
        // 1 to listData[0]; positions past the data, such as the footer, are ignored.
        if (position >0 && position <= listData.size()){
            // Type 5 opens the install detail screen and every other type opens the order detail
            // screen; both get the rptid as "orderid".
            if (Integer.parseInt(listData.get(position-1).type) ==5){
                Intent it = new Intent(activity, Act_Install_Detail.class);
                it.putExtra("orderid", listData.get(position-1).rptid);
                activity.startActivity(it);
            }else{
                Intent it = new Intent(activity, Act_Order_Detail.class);
                it.putExtra("orderid", listData.get(position-1).rptid);
                activity.startActivity(it);
            }


        }
    }
}
