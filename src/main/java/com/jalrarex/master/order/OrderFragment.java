/*
 * Shows the grab-order screen: a list of unconfirmed orders held by OrderManager, plus a title and
 * panels that follow login, authentication, accepting state and network connectivity. onCreateView
 * builds the views, registers a connectivity receiver, an authentication-success receiver and a
 * BCDispatch listener, then requests valid orders; onDestroyView releases all three. Server
 * requests go through OrderFragmentBiz, which answers through the callback methods implemented
 * here; the valid-order callback reconciles OrderManager's store, and onUpdateUI copies it into
 * mListInfo for the adapter. bAcceptOrderFlag is the accepting state shared by the title, the
 * popup menu and the status toggle.
 */
package com.jalrarex.master.order;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import base.Base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.account.authent.Act_Authent;
import com.jalrarex.master.account.authent.Auth_Info;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.order.adapter.OrderFragmentAdapter;
import com.jalrarex.master.order.biz.OrderFragmentBiz;
import com.jalrarex.master.order.biz.OrderFragmentBizImpl;
import com.jalrarex.master.order.install.Act_Install_Detail;
import com.maxwin.view.XListView;

import java.util.ArrayList;
import java.util.List;

import report.Report;

/**
 * 抢单
 */
public class OrderFragment extends Fragment
        implements View.OnClickListener, XListView.IXListViewListener, BCInterface, AdapterView.OnItemClickListener, OrderFragmentBiz.OrderStatusCallBack, OrderFragmentBiz.AuthStateCallBack,OrderFragmentBiz.ValidOrderCallBack {
    private static final String TAG = "OrderFragment";
    /**
     * Intents with this action that reach authBroadCastReceiver trigger a fresh
     * authentication-state query.
     */
    public static final String auth_success_action ="auth_success_action_receiver";
    private TextView start_get_order;
    private ScrollView scrollView1;
    private LinearLayout start_get_order_ll;
    private Context context;
    private XListView listView;
    private ImageView common_title_search_btn;
    private OrderFragmentAdapter adapter;
    /**
     * The same instance is handed to the adapter in initData, so it must be refilled in place
     * rather than reassigned.
     */
    private List<RptData> mListInfo = new ArrayList<RptData>();
    private TextView tv_accept_order, tv_title;
    private TextView TextView_submit;
    private AuthBroadCastReceiver authBroadCastReceiver;
    private Handler handle;
    private PopupWindow popupwindow;
    private OrderFragmentBiz biz;

    /**
     * Holds the last list read from OrderManager by onUpdateUI; it may be null.
     */
    private List<RptData> listInfoTemp;
    /**
     * Current accepting state; it starts true and is overwritten from AccountManager in initState
     * and when the popup opens, and from the confirmed status in onOrderStatusSuccess.
     */
    private boolean bAcceptOrderFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the fragment across configuration changes; onCreateView still runs for each new
        // view, so biz and the handler are rebuilt each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is the host activity; the popup code casts it back to Activity to dim its
        // window.
        context = this.getActivity();
        biz = new OrderFragmentBizImpl();
        handle = new Handler();
        View view = inflater.inflate(R.layout.fragment_rob, container, false);
        // init must run first, because initData, initEvent and later initState all use the views
        // it looks up.
        init(view);
        initData();
        initEvent();
        initReceiver();
        // 广播分发初始化
        BCDispatch.getInstance().register(this);
        registerBoradcastReceiver();

        // Valid orders are requested at view creation whatever the login state; the reply arrives
        // in onValidOrderSuccess or onValidOrderFail.
        getValidOrder();
        return view;
    }

    /**
     * Connectivity changes only update the title suffix; this registration is paired with the
     * unregister in onDestroyView.
     */
    private void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 注册广播
        context.registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    private void initEvent() {
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);
        TextView_submit.setOnClickListener(this);
        start_get_order.setOnClickListener(this);
        common_title_search_btn.setOnClickListener(this);
    }

    private void initReceiver() {
        authBroadCastReceiver = new AuthBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(auth_success_action);
        // Registered on the activity and unregistered on it in onDestroyView, so each created view
        // registers once and releases once.
        getActivity().registerReceiver(authBroadCastReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each release here undoes a registration made in onCreateView; leaving one out would keep
        // delivering callbacks to a fragment whose view is gone.
        context.unregisterReceiver(mBroadcastReceiver);

        BCDispatch.getInstance().unRegister(this);

        if(authBroadCastReceiver!=null){
            getActivity().unregisterReceiver(authBroadCastReceiver);
        }
    }

    @Override
    public Boolean processMsg(BCTask task, Object... args) {
        // Only OrderRobNew is handled, and it reloads the list from OrderManager; the method
        // returns false in every case.
        switch (task){
            case OrderRobNew:{
                onUpdateUI();
            }break;
        }

        return false;
    }

    private void initData() {
        // The adapter keeps a reference to mListInfo, which is why onUpdateUI mutates that list
        // rather than replacing it.
        adapter = new OrderFragmentAdapter(getActivity(), mListInfo);
        listView.setAdapter(adapter);
    }

    private void init(View view) {
        listView = (XListView) view.findViewById(R.id.lv);
        tv_title = (TextView) view.findViewById(R.id.title);
        common_title_search_btn = (ImageView) view.findViewById(R.id.common_title_search_btn);
        TextView_submit = (TextView) view.findViewById(R.id.TextView_submit);
        scrollView1 = (ScrollView) view.findViewById(R.id.scrollView1);
        start_get_order_ll = (LinearLayout) view.findViewById(R.id.start_get_order_ll);
        start_get_order = (TextView) view.findViewById(R.id.start_get_order);
    }

    /**
     * 每次回到页面进行刷新
     */
    public void onResume() {
        super.onResume();
        // Visibility and title are recomputed from the current account state before the list is
        // reloaded.
        initState();
        onUpdateUI();
    }

    /**
     * 初始化当前状态
     **/
    private void initState() {
        // When not logged in or not authenticated, the list and search button are hidden and the
        // scroll view prompt is shown; otherwise the stored order status chooses between the list
        // and the start-accepting panel.
        if (!(AccountManager.getInstance().getLoginStatus()
                && AccountManager.getInstance().onIsAuth())) {
            listView.setVisibility(View.INVISIBLE);
            common_title_search_btn.setVisibility(View.GONE);
            scrollView1.setVisibility(View.VISIBLE);
            start_get_order_ll.setVisibility(View.GONE);
            tv_title.setText("休息中");
        } else {
            bAcceptOrderFlag = AccountManager.getInstance().getOrderStatus();
            tv_title.setText(bAcceptOrderFlag ? "接单中" : "休息中");
            scrollView1.setVisibility(View.GONE);
            common_title_search_btn.setVisibility(View.VISIBLE);
            if (bAcceptOrderFlag) {
                start_get_order_ll.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
            } else {
                start_get_order_ll.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }
        }
        // Offline adds the "(未连接)" suffix; the connectivity receiver updates it later.
        if (!AppUtil.NetWorkStatus(MainApp.getInstance())) {
            tv_title.setText(bAcceptOrderFlag ? "接单中" + "(未连接)" : "休息中" + "(未连接)");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_search_btn:
                // Opens the options popup, whose two entries route back into this method as
                // my_order and tv_accept_order.
                initmPopupWindowView(view);
                break;
            case R.id.TextView_submit:
                // The button lives in the scroll view that initState shows only when logged out or
                // unauthenticated: logged out goes to login, logged in goes to authentication.
                if (!AccountManager.getInstance().getLoginStatus()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), Act_Authent.class);
                    startActivity(intent);
                }
                break;
            case R.id.start_get_order:
                // Requests accepting status and asks for valid orders straight away, without
                // waiting for the status reply.
                biz.setOrderStatus(true, this);
                getValidOrder();
                break;
            case R.id.my_order:
                // The popup is dismissed and cleared before navigating; dismissing also restores
                // the window alpha through the dismiss listener.
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                //判断用户是否登录
                if (!AccountManager.getInstance().getLoginStatus()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), OrderListActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_accept_order:
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                if (!AccountManager.getInstance().getLoginStatus()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    // The flag is flipped before the server answers and passed as the requested
                    // status; onOrderStatusSuccess sets it again from the confirmed status when
                    // ret is 0.
                    bAcceptOrderFlag = !bAcceptOrderFlag;
                    biz.setOrderStatus(bAcceptOrderFlag, this);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh only issues a request when logged in and accepting; it is posted on
        // handle with a one-second delay, and the reply stops the refresh indicator.
        if (AccountManager.getInstance().getLoginStatus()) {
            if (AccountManager.getInstance().getOrderStatus()) {
                handle.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        getValidOrder();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Dims the host window to 0.7 alpha and shows the options menu below v, shifted by -5 and -1
     * pixels; alpha returns to 1 when the menu is touched or dismissed.
     */
    public void initmPopupWindowView(View v) {
        // 获取自定义布局文件的视图
        View customView = getActivity().getLayoutInflater().inflate(R.layout.pop_home_option,
                null, false);

        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = 0.7f;
        ((Activity) context).getWindow().setAttributes(lp);
        // 创建一个PopupWindow
        popupwindow = new PopupWindow(getActivity());
        popupwindow.setContentView(customView);
        popupwindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupwindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupwindow.setFocusable(true);
        // 点击空白处时，隐藏掉pop窗口
        popupwindow.setOutsideTouchable(true);
        // A background drawable is needed for the outside-touch setting to dismiss the popup;
        // after showing, it is replaced by an empty ColorDrawable.
        popupwindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        // getLocationOnScreen获取自身在屏幕上的绝对位置
        v.getLocationOnScreen(location);
        popupwindow.showAsDropDown(v, -5, -1);
        popupwindow.setBackgroundDrawable(new ColorDrawable());
        popupwindow.update();

        // 监听弹出框的触屏事件，触摸后就消失掉
        customView.setOnTouchListener(new View.OnTouchListener() {

            // Any touch on the menu dismisses it and restores full alpha; returning false leaves
            // the event unconsumed.
            public boolean onTouch(View v, MotionEvent event) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
                lp.alpha = 1f;
                ((Activity) context).getWindow().setAttributes(lp);
                return false;
            }
        });

        popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
                lp.alpha = 1f;
                ((Activity) context).getWindow().setAttributes(lp);
            }
        });

        // Reads the stored status so the toggle label offers the opposite action: 关闭接单 while
        // accepting, 开始接单 otherwise.
        bAcceptOrderFlag = AccountManager.getInstance().getOrderStatus();
        tv_accept_order = (TextView) customView.findViewById(R.id.tv_accept_order);
        tv_accept_order.setText(bAcceptOrderFlag ? "关闭接单" : "开始接单");
        customView.findViewById(R.id.tv_accept_order).setOnClickListener(this);
        customView.findViewById(R.id.my_order).setOnClickListener(this);
    }

    /**
     * 网络状态变化的广播监听
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the connectivity action is registered; the title keeps its accepting or resting
            // word and gains or loses the "(未连接)" suffix.
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    if (AppUtil.NetWorkStatus(MainApp.getInstance())) {
                        tv_title.setText(bAcceptOrderFlag ? "接单中" : "休息中");
                    } else {
                        tv_title.setText(bAcceptOrderFlag ? "接单中" + "(未连接)" : "休息中" + "(未连接)");
                    }
                }
                break;
            }
        }
    };

    /**
     * 刷新抢单列表
     */
    private void onUpdateUI() {
        // Copies OrderManager's unconfirmed orders into mListInfo; a null or empty result leaves
        // the list empty before the adapter redraws.
        listInfoTemp = OrderManager.getInstance().getUnconfirmedOrder();
        mListInfo.clear();
        if (listInfoTemp != null && listInfoTemp.size() > 0) {
            mListInfo.addAll(listInfoTemp);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 获取有效抢单列表
     */
    private void getValidOrder() {
        ((HomeActivity)getActivity()).checkPostCord();
        // The host activity must be a HomeActivity for the cast above; the request carries the ids
        // of orders already stored as unconfirmed, and the reply comes to onValidOrderSuccess or
        // onValidOrderFail.
        biz.getValidOrder(OrderManager.getInstance().getUnconfirmOrderID(), this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions are offset by one for the list header: position 1 is mListInfo.get(0), and
        // position size() is the last entry. The header itself (position 0) opens nothing.
        if (mListInfo.size() > 0 && position > 0 && position <= mListInfo.size()) {
            // type must be a decimal integer string or parseInt throws; 5 opens the install detail
            // and any other value opens the general order detail, both marked with "rob" true.
            // Example: position 3 with three entries opens mListInfo.get(2).
            if (Integer.parseInt(mListInfo.get(position - 1).type) == 5) {
                Intent intent = new Intent(getActivity(), Act_Install_Detail.class);
                intent.putExtra("orderid", mListInfo.get(position - 1).rptid);
                intent.putExtra("rob", true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), Act_Order_Detail.class);
                intent.putExtra("orderid", mListInfo.get(position - 1).rptid);
                intent.putExtra("rob", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onOrderStatusSuccess(String resultStr, boolean status) {
        try {
            ResultInfo result = new Gson().fromJson(resultStr, ResultInfo.class);
            // Only ret 0 stores the status, updates the flag and title, and swaps between list and
            // start panel; any other ret leaves the screen unchanged.
            if(result.ret == 0){
                AccountManager.getInstance().setOrderStatus(status);
                bAcceptOrderFlag = status;
                tv_title.setText(status ? "接单中" : "休息中");
                if (status) {
                    start_get_order_ll.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    start_get_order_ll.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (JsonSyntaxException e) {
            // A malformed reply is only logged.
            LogUtil.e(TAG, "[OrderFragment] Exception"+e.toString());
        }
    }

    @Override
    public void onOrderStatusFail(String resultStr, boolean status) {

    }

    @Override
    public void onAuthStateSuccess(String resultStr) {
        try {
            Auth_Info authInfo = new Gson().fromJson(resultStr, Auth_Info.class);
            // Only certification_result 2 together with skill_result 5 counts as authenticated;
            // then the auth state "2", work experience and name are stored, the screen state is
            // recomputed and orders requested. Any other pair, for example 2 and 4, changes
            // nothing.
            if (authInfo.ret == 0) {
                int certification_result = authInfo.data.certification_result;
                int skill_result = authInfo.data.skill_result;
                if (certification_result == 2 && skill_result == 5) {
                    // 已认证
                    AccountManager.getInstance().saveAuthState("2");
                    AccountManager.getInstance().setWorkExperience(authInfo.data.skill.work_experience);
                    AccountManager.getInstance().setNick(authInfo.data.certification_info.name);
                    initState();
                    getValidOrder();
                }
            }
        } catch (JsonSyntaxException e) {
            LogUtil.e(TAG,e.toString());
        }
    }

    @Override
    public void onAuthStateFail(String resultStr) {

    }

    @Override
    public void onValidOrderSuccess(GeneratedMessage head, byte[] body) {
        // The refresh indicator stops on every reply, before the status check.
        listView.stopRefresh();
        Base.gybs_rsp_head rspHead = (Base.gybs_rsp_head) head;
        // A nonzero ret in the response head is only logged; the store and the list stay as they
        // were.
        if (rspHead.getRet() != 0) {
            LogUtil.e(TAG, "[report_master_pickup_rsp]: err none zero ");
        } else {
            // 解析
            try {
                Report.report_valid_rsp validOrder = Report.report_valid_rsp.parseFrom(body);
                LogUtil.i(TAG, "rsp order:" + validOrder.toString());

                // An empty text form means the parsed message has no field set, and then every
                // stored unconfirmed order is cleared.
                if (TextUtils.isEmpty(validOrder.toString())) {
                    LogUtil.i(TAG, "getValidOrder is empty");

                    // 含删除本地报价过期的单子
                    OrderManager.getInstance().onClearAllUnOrder();
                } else {
                    List<Report.T_REPORT> listOrderTemp = new ArrayList<Report.T_REPORT>();
                    // 有未报价的单子
                    List<Long> validIds = new ArrayList<Long>();
                    // Collects the ids the server still lists as valid; with none, no stored order
                    // is deleted below.
                    for (int i = 0; i < validOrder.getRptidListCount(); i++) {
                        validIds.add(validOrder.getRptidList(i));
                    }
                    // Drops the orders not listed before adding the reported orders, so an id that
                    // appears in both lists ends up present.
                    if (validIds.size() > 0) {
                        // 删除本地报价过期的单子
                        OrderManager.getInstance().onDelUnconfirmedOrder(validIds);
                    }
                    // Each reported order is gathered, then all are added to the store in one
                    // call.
                    for (int i = 0; i < validOrder.getReportCount(); i++) {
                        Report.T_REPORT order = validOrder.getReport(i);
                        listOrderTemp.add(order);
                    }

                    // 添加本地数据库未报价的单子
                    OrderManager.getInstance().addUnconfirmedOrder(listOrderTemp, false);
                }

                // Runs after both branches so the list shows the store's new content; a parse
                // failure skips it and the list keeps its old entries.
                onUpdateUI();

            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onValidOrderFail(int statusCode) {
        // Stops the refresh indicator; the list keeps its content.
        listView.stopRefresh();
    }

    /**
     * On auth_success_action it asks the server for this master's authentication state, which is
     * handled in onAuthStateSuccess.
     */
    class AuthBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (auth_success_action.equals(intent.getAction())) {
                biz.getAuthState(AccountManager.getInstance().getUser().data.mstid, OrderFragment.this);
            }
        }
    }
}
