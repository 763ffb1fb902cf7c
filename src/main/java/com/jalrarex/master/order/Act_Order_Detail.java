/*
 * Shows one repair order to the logged-in master and drives its next step. The order id comes from
 * the launching intent; getDetailForOrder fetches the order over HTTP and stores the matching
 * record in the static mRptInfo; onRefreshData then redraws the labels, price, address, device
 * list and the buttons for the current status. Taps go through onClick to handlers that either
 * open other screens for a result or send an order operation through ClientManage, and each
 * success path refetches so the screen follows the server. A refetch also runs on every resume, on
 * every BCDispatch message and when the quote editor returns its result code. The drawn layout and
 * the button actions share one status mapping, including the confirm_part override, so the two
 * must change together.
 */
package com.jalrarex.master.order;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import base.Base.gybs_rsp_head;

import com.google.gson.Gson;
import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.DateUtil;
import com.jalrarex.common.ImageLocal;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.common.customview.CustomDialog.ButtonCallBack;
import com.jalrarex.common.date.DateTimeUtils;
import com.jalrarex.common.model.Attachment;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.MessageProtocol;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.base.activity.ImageBrowserActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import report.Report;
import report.Report.report_status;

/**
 * Registers with BCDispatch for its whole life, from onCreate to onDestroy. It implements
 * OnClickListener, so one onClick routes the action buttons, the call icon, the avatar, the money
 * row, the record row and the popup's cancel entry.
 */
public class Act_Order_Detail extends BaseActivity implements BCInterface, OnClickListener
{
    /**
     * Tag for log lines and the page name given to MobclickAgent, so onPageStart in onResume and
     * onPageEnd in onPause pair up under the same name.
     */
    private final String TAG = "Act_Order_Detail";
    private TextView TextView_money, TextView_order_statu1, TextView_order_prompt, TextView_order_statu2, TextView_order_no, TextView_order_time,
            TextView_order_address, TextView_order_contacts, TextView_name_master;
    private Button but_order_confirm, but_order_time, but_order_navi;
    private ImageView Image_call_master, entGroupRiv;
    private TitleRelativeLayout titleRelative;
    private RelativeLayout relative_money, relative_info_master, relative_operation;

    /**
     * After each redraw this is the same list object as mRptInfo.repair_list. The adapter reads it
     * on every getView, and onSetListViewHeigh sizes the list from its length.
     */
    private List<DevRepairInfo> repair_list;
    private ListView mListView_order;
    private MyAdapter myAdapter;

    /**
     * These serve both as request codes and as the result codes that onActivityResult expects
     * back. The child screen must set exactly this value, not RESULT_OK, for the matching branch
     * to run. Example: a cancel screen returning 0x0001 closes this screen, while one returning
     * RESULT_OK (-1) leaves it open.
     */
    public static final int CancelOderActivity_OK = 0x0001;
    public static final int OrderStatusSubmitPart_OK = 0x0002;

    /**
     * Id of the order shown, parsed from the "orderid" string extra in initData and saved across
     * recreation under the int key "orderid". Every fetch, operation and launched screen uses it,
     * and fetched records with other ids are ignored.
     */
    private int intOrderID;
    private boolean mIsRob = false;
    /**
     * Total price, recomputed on each redraw as car fare plus upkeep plus OrderManager's part
     * cost. It stays in the integer units the server sends and is passed to AppUtil.formatNumber
     * together with 100.
     */
    private int money;
    /**
     * Name from the last entry of the order's status change table. It is placed in front of the
     * status line for confirm_part, confirm_end and pay_finished.
     */
    private String mOpName;
    /**
     * Avatar URL rebuilt on each redraw, then passed as the "url" extra when the avatar is tapped.
     */
    private String entGroupPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_detail);
        // Registered here and removed in onDestroy, so processMsg can trigger refetches for as
        // long as this screen exists, including while it is paused.
        BCDispatch.getInstance().register(this);
        // initView must run before any redraw because onRefreshData writes to the views it finds.
        // The first fetch waits until onResume, after initData has set intOrderID.
        initView();
        initData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        BCDispatch.getInstance().unRegister(this);
    }

    @Override
    public Boolean processMsg(BCTask task, Object... data)
    {
        // Every dispatched task triggers a refetch of this order, whatever its type or data, and
        // the method always returns false.
        getDetailForOrder(intOrderID);
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        MobclickAgent.onEvent(this, "orderDetail_1001");
        // Refetching on every resume keeps the screen current after the screens it launched, such
        // as the device detail screen or the operation record, even when they return no result.
        getDetailForOrder(intOrderID);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    private void initView()
    {
        titleRelative = (TitleRelativeLayout) findViewById(R.id.title_layout);
        titleRelative.setTitleText("订单详情");
        // 设置左边按钮
        titleRelative.getTitleLeft().setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });

        // 隐藏右边按钮
        titleRelative.getTitleRight().setVisibility(View.GONE);
        // The right title image opens the popup with the cancel entry. onRefreshData makes it
        // INVISIBLE for statuses where cancelling is not offered: waiting to be grabbed,
        // confirm_end, pay_finished, unresolvable and invalid.
        titleRelative.getImageViewRight().setVisibility(View.VISIBLE);
        titleRelative.getImageViewRight().setImageDrawable(getResources().getDrawable(R.drawable.btn_caidananniu));
        titleRelative.getImageViewRight().setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    shouwRight(view);
                }
            });

        TextView_money = (TextView) findViewById(R.id.TextView_money);
        TextView_name_master = (TextView) findViewById(R.id.TextView_name_master);
        TextView_order_statu1 = (TextView) findViewById(R.id.TextView_order_statu1);
        TextView_order_prompt = (TextView) findViewById(R.id.TextView_order_prompt);
        TextView_order_statu2 = (TextView) findViewById(R.id.TextView_order_statu2);

        TextView_order_no = (TextView) findViewById(R.id.TextView_order_no);
        TextView_order_contacts = (TextView) findViewById(R.id.TextView_order_contacts);
        TextView_order_time = (TextView) findViewById(R.id.TextView_order_time);
        TextView_order_address = (TextView) findViewById(R.id.TextView_order_address);

        but_order_confirm = (Button) findViewById(R.id.but_order_confirm);
        but_order_navi = (Button) findViewById(R.id.but_order_navi);
        but_order_time = (Button) findViewById(R.id.but_order_time);

        // The three action buttons share this activity's onClick, which picks the handler by view
        // id and only acts once this screen's order is loaded.
        but_order_confirm.setOnClickListener(this);
        but_order_navi.setOnClickListener(this);
        but_order_time.setOnClickListener(this);

        Image_call_master = (ImageView) findViewById(R.id.Image_call_master);
        Image_call_master.setOnClickListener(this);

        // The head image both shows the avatar loaded in onRefreshData and opens it full size
        // through onClick.
        entGroupRiv = (ImageView) findViewById(R.id.image_head_master);
        entGroupRiv.setOnClickListener(this);

        relative_info_master = (RelativeLayout) findViewById(R.id.relative_info_master);

        relative_money = (RelativeLayout) findViewById(R.id.relative_money);
        relative_money.setOnClickListener(this);

        // The record row keeps no field; its id alone routes a tap to OrderDetailOps.
        findViewById(R.id.ll_record).setOnClickListener(this);

        relative_operation = (RelativeLayout) findViewById(R.id.relative_operation);

        mListView_order = (ListView) findViewById(R.id.list_order);
        // One adapter serves the screen for its whole life; a redraw only swaps repair_list and
        // notifies it.
        myAdapter = new MyAdapter();
        mListView_order.setAdapter(myAdapter);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The id is read back before super and the refresh, so later fetches target the right
        // order. The refresh only shows something if mRptInfo still holds this order, fetched
        // earlier in this process.
        intOrderID = savedInstanceState.getInt("orderid");
        super.onRestoreInstanceState(savedInstanceState);
        onRefreshData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saved so that a recreated screen restores the id in onRestoreInstanceState rather than
        // relying on the intent alone.
        outState.putInt("orderid", intOrderID);
        super.onSaveInstanceState(outState);
    }

    /**
     * onSetListViewHeigh:(根据子布局计算ListView的高度). <br/>
     */
    private void onSetListViewHeigh()
    {
        // Sizes the ListView for all of its rows at 125dp each, so it needs no scrolling of its
        // own inside the outer ScrollView. Example: at density 2.0, three devices give 250 px per
        // row and 750 px in total.
        LayoutParams lp = mListView_order.getLayoutParams();
        lp.height = dip2px(this, 125) * repair_list.size();
        mListView_order.setLayoutParams(lp);
    }

    private int dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. Example: 125dp at density 1.5 is
        // 187.5, plus 0.5 gives 188.
        return (int) (dpValue * scale + 0.5f);
    }

    private int px2dip(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    @SuppressWarnings("deprecation")
    private void initData()
    {
        if (getIntent() != null)
        {
            // The "orderid" extra must be a decimal string. A missing or non-numeric value makes
            // parseInt throw here, during onCreate.
            intOrderID = Integer.parseInt(getIntent().getStringExtra("orderid"));
            mIsRob = getIntent().getBooleanExtra("rob", false);
            LogUtil.i(TAG, "Order ID: " + intOrderID);
        }
    }

    /**
     * This field is static, so it is shared by every instance of this screen and outlives any one
     * of them. It holds whichever order was fetched last, and onRefreshData draws everything from
     * it, and onClick acts on it, only while it is this screen's order.
     */
    public static RptData mRptInfo;

    private void GetOperaName()
    {
        if (mRptInfo != null)
        {
            // status_chg_table is a JSON string nested inside the record. Gson parses it into
            // chg_table, and only the name of the entry at the end of its list is kept.
            chg_table table = new Gson().fromJson(mRptInfo.status_chg_table, chg_table.class);
            mOpName = table.status_chg_table.get(table.status_chg_table.size() - 1).name;
        }
    }

    /**
     * update (根据订单数据刷新). <br/>
     */
    private void onRefreshData()
    {
        // Redraws only when the stored record is this screen's order. A record left by another
        // order's screen is ignored until this screen's own fetch replaces it.
        if (mRptInfo != null && Integer.parseInt(mRptInfo.rptid) == intOrderID)
        {
            GetOperaName();
            // An empty or "0" master value passes this check. A master id other than the logged-in
            // one shows a message, drops the order from OrderManager's unconfirmed list and closes
            // the screen. finish only schedules closing, so the rest of this redraw still runs.
            if (!TextUtils.isEmpty(mRptInfo.master) && !mRptInfo.master.equals("0")
                && !mRptInfo.master.equals(AccountManager.getInstance().getUser().data.mstid))
            {
                AppUtil.makeText(this, "该订单已被其他师傅处理！");
                OrderManager.getInstance().onDelUnconFirmeOrderForId(intOrderID);
                finish();
            }
            // 加载头像
            entGroupPhoto = Constant.entgroup_image_url + mRptInfo.eid + ".jpg";
            ImageLocal.LoadImage(entGroupPhoto, entGroupRiv);

            repair_list = mRptInfo.repair_list;
            // The height is reset before the adapter is notified, so the list grows or shrinks
            // with the device count on every redraw.
            onSetListViewHeigh();
            myAdapter.notifyDataSetChanged();
            ScrollView mScrollView = (ScrollView) findViewById(R.id.scrollView1);
            mScrollView.smoothScrollTo(0, 10);
            mScrollView = null;

            // The server sends the status as a decimal string holding the protobuf enum number.
            // valueOf(int) maps it to the enum that drives this layout, the click handlers and the
            // adapter rows.
            Report.report_status status = Report.report_status.valueOf(Integer.parseInt(mRptInfo.status));
            // When the order already counts as arrived but the server still reports confirm_part
            // (a re-quote accepted after departure), the screen is drawn with the departed/arrived
            // layout and buttons. The confirm and time buttons apply the same override.
            if (OrderManager.getInstance().JudgeArrived(mRptInfo)
                && status == Report.report_status.report_status_confirm_part)
            {
                status = Report.report_status.report_status_master_departure;
            }

            // The contact line joins the order's nick and its phone formatted by AppUtil.
            // onCallMaster dials that same phone.
            TextView_order_contacts.setText(mRptInfo.nick + " " + AppUtil.formatPhone(mRptInfo.phone));
            TextView_name_master.setText(mRptInfo.group_name);
            TextView_order_no.setText(mRptInfo.rptno);

            // An appointment of "0" hides the time row and tags the time view with a default of
            // two hours from now, in seconds. Example: with currentTimeMillis at 10,000,000 the
            // tag is (10,000,000 + 7,200,000) / 1000 = 17,200.
            if (mRptInfo.appointment.equals("0"))
            {
                findViewById(R.id.linear_time).setVisibility(View.GONE);
                long timestamp = (System.currentTimeMillis() + 2 * 60 * 60 * 1000) / 1000;
                TextView_order_time.setTag(timestamp);
            } else
            {
                findViewById(R.id.linear_time).setVisibility(View.VISIBLE);
                try
                {
                    // A non-zero appointment is parsed as a long, stored as the view's tag and
                    // shown with the "yyyy-MM-dd HH:mm" pattern. A value that fails to parse
                    // leaves the previous text and tag in place.
                    long timestamp = Long.parseLong(mRptInfo.appointment);
                    String time = DateUtil.getDateToStringWithFormat(timestamp, "yyyy-MM-dd HH:mm");
                    TextView_order_time.setTag(timestamp);
                    TextView_order_time.setText(time);
                } catch (Exception e)
                {

                }
            }

            try
            {
                // Example: car_fare "500", upkeep "1200" and a part cost of 300 give money 2000,
                // which goes to formatNumber with 100. A non-numeric fare or upkeep jumps to the
                // empty catch, which keeps the old money text and also skips the address update
                // below.
                money = Integer.parseInt(mRptInfo.car_fare) + Integer.parseInt(mRptInfo.upkeep);
                money += OrderManager.getInstance().calTotalPartCost(mRptInfo);
                TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
                // The address field is a JSON string. Key "C" holds the display text, and
                // everything from the first "=" on is dropped, so {"C":"Room 5=x"} shows "Room 5".
                // Keys "A" and "B" are read by onGoNavigation.
                String address = new JSONObject(mRptInfo.address).getString("C");
                String[] temprelative = address.split("=");
                address = temprelative[0];
                TextView_order_address.setText(address);
            } catch (Exception e)
            {

            }

            // Each case sets the panels, the right menu, the status texts and the button labels.
            // The labels must match what onClickButtonConfirm and onClickButtonTime do for the
            // same status. Statuses not listed fall to default and keep whatever the previous
            // redraw set.
            switch (status)
            {
            // Waiting to be grabbed: only the confirm button shows, and onClickButtonConfirm sends
            // it to onRobOrder. The right menu is invisible, so the cancel entry cannot be opened.
            case report_status_wait_resolve:
            case report_status_submit:
                LogUtil.i(TAG, "待接单");
                MobclickAgent.onEvent(this, "orderDetail_1002");
                relative_info_master.setVisibility(View.VISIBLE);
                relative_operation.setVisibility(View.VISIBLE);
                relative_money.setVisibility(View.GONE);
                titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);
                but_order_navi.setVisibility(View.GONE);
                but_order_time.setVisibility(View.GONE);
                TextView_order_statu1.setText(mRptInfo.nick + "已提交订单");
                TextView_order_prompt.setText("赶快来抢单吧！");
                TextView_order_statu2.setText("待接单");
                but_order_navi.setVisibility(View.GONE);
                but_order_time.setVisibility(View.GONE);
                but_order_confirm.setVisibility(View.VISIBLE);
                but_order_confirm.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_confirm.setText("接单");
                but_order_confirm.setTextColor(getResources().getColor(R.color.color_white));
                break;
            // Grabbed but not yet quoted: confirm opens the quote editor with show=false, and the
            // time button opens the appointment picker.
            case report_status_master_fixed:
            case report_status_report_fixed:
                LogUtil.i(TAG, "待报价");
                MobclickAgent.onEvent(this, "orderDetail_1003");
                relative_info_master.setVisibility(View.VISIBLE);
                relative_operation.setVisibility(View.VISIBLE);
                relative_money.setVisibility(View.GONE);
                titleRelative.getImageViewRight().setVisibility(View.VISIBLE);
                but_order_navi.setVisibility(View.GONE);
                but_order_time.setVisibility(View.VISIBLE);
                TextView_order_statu2.setText("待报价");
                TextView_order_statu1.setText("您已接单");
                TextView_order_prompt.setText("恭喜接单成功，立即联系客户报价吧！");
                but_order_navi.setVisibility(View.GONE);
                but_order_time.setVisibility(View.VISIBLE);
                but_order_confirm.setVisibility(View.VISIBLE);
                but_order_confirm.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_confirm.setText("去报价");
                but_order_confirm.setTextColor(getResources().getColor(R.color.color_white));
                but_order_time.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_time.setText("上门时间");
                but_order_time.setTextColor(getResources().getColor(R.color.color_white));
                break;
            // Quote sent and awaiting the customer: confirm reopens the quote editor, and the time
            // button stays only while OrderManager.JudgeArrived is false. The money and
            // appointment texts switch to the theme color.
            case report_status_submit_part:
                LogUtil.i(TAG, "等待确认,可以修改报价");
                MobclickAgent.onEvent(this, "orderDetail_1004");
                relative_info_master.setVisibility(View.VISIBLE);
                relative_operation.setVisibility(View.VISIBLE);
                relative_money.setVisibility(View.VISIBLE);
                titleRelative.getImageViewRight().setVisibility(View.VISIBLE);
                but_order_navi.setVisibility(View.GONE);
                but_order_time.setVisibility(View.VISIBLE);
                TextView_order_statu2.setText("待确认");
                TextView_order_statu1.setText("您已提交报价");
                TextView_order_prompt.setText("客户确认后，您就可以准备上门咯！");
                but_order_navi.setVisibility(View.GONE);
                but_order_confirm.setVisibility(View.VISIBLE);
                but_order_confirm.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_confirm.setText("修改报价");
                but_order_confirm.setTextColor(getResources().getColor(R.color.color_white));
                
                // 是否需要修改时间
                if (!OrderManager.getInstance().JudgeArrived(mRptInfo))
                {
                    but_order_time.setVisibility(View.VISIBLE);
                    but_order_time.setBackgroundResource(R.drawable.selector_button_order_press);
                    but_order_time.setText("上门时间");
                    but_order_time.setTextColor(getResources().getColor(R.color.color_white));
                } else
                {
                    but_order_time.setVisibility(View.GONE);
                }

                TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
                TextView_money.setTextColor(getResources().getColor(R.color.them_color));
                TextView_order_time.setTextColor(getResources().getColor(R.color.them_color));
                ((TextView) findViewById(R.id.TextView_order_time_prompt)).setTextColor(getResources().getColor(R.color.them_color));
                break;
            // Quote accepted and not yet departed: confirm sends the departure operation,
            // navigation is offered and the time button is hidden.
            case report_status_confirm_part:
                LogUtil.i(TAG, "已确认, 待出发");
                MobclickAgent.onEvent(this, "orderDetail_1005");
                relative_info_master.setVisibility(View.VISIBLE);
                relative_operation.setVisibility(View.VISIBLE);
                relative_money.setVisibility(View.VISIBLE);
                titleRelative.getImageViewRight().setVisibility(View.VISIBLE);
                but_order_navi.setVisibility(View.VISIBLE);
                but_order_time.setVisibility(View.GONE);
                but_order_confirm.setVisibility(View.VISIBLE);
                TextView_order_statu2.setText("待上门");
                TextView_order_statu1.setText(mOpName + "已确认报价");
                TextView_order_prompt.setText("请准备好配件，按预约时间准时上门哦！");
                TextView_money.setVisibility(View.VISIBLE);
                TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
                TextView_money.setTextColor(getResources().getColor(R.color.color_font_gray_2e2e2e));
                but_order_confirm.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_confirm.setText("出发");
                but_order_confirm.setTextColor(getResources().getColor(R.color.color_white));
                but_order_navi.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_navi.setText("导航");
                but_order_navi.setTextColor(getResources().getColor(R.color.color_white));
                break;
            // Departed or arrived, which also covers confirm_part overridden above: confirm
            // reopens the quote editor, and the relabelled time button sends the repair_end
            // operation through onClickButtonTime.
            case report_status_master_departure:
            case report_status_master_arrived:
                MobclickAgent.onEvent(this, "orderDetail_1006");
                relative_info_master.setVisibility(View.VISIBLE);
                relative_operation.setVisibility(View.VISIBLE);
                relative_money.setVisibility(View.VISIBLE);
                titleRelative.getImageViewRight().setVisibility(View.VISIBLE);
                TextView_order_statu2.setText("待服务");
                TextView_order_statu1.setText("您已出发");
                TextView_order_prompt.setText("加油哦，客户正在等着你呢！");
                TextView_money.setVisibility(View.VISIBLE);
                TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
                TextView_money.setTextColor(getResources().getColor(R.color.color_font_gray_2e2e2e));
                but_order_navi.setVisibility(View.VISIBLE);
                but_order_time.setVisibility(View.VISIBLE);
                but_order_confirm.setVisibility(View.VISIBLE);
                but_order_confirm.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_confirm.setText("重新报价");
                but_order_confirm.setTextColor(getResources().getColor(R.color.color_white));
                but_order_navi.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_navi.setText("导航");
                but_order_navi.setTextColor(getResources().getColor(R.color.color_white));
                but_order_time.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_time.setText("修好了");
                but_order_time.setTextColor(getResources().getColor(R.color.color_white));
                break;
            // Work reported finished: only confirm remains, and it opens the quote editor again.
            case report_status_repair_end:
                MobclickAgent.onEvent(this, "orderDetail_1007");
                relative_info_master.setVisibility(View.VISIBLE);
                relative_operation.setVisibility(View.VISIBLE);
                relative_money.setVisibility(View.VISIBLE);
                titleRelative.getImageViewRight().setVisibility(View.VISIBLE);
                TextView_order_statu2.setText("待验收");
                TextView_order_statu1.setText("您已服务完成");
                TextView_order_prompt.setText("就等客户确认验收服务啦！");
                TextView_money.setVisibility(View.VISIBLE);
                TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
                TextView_money.setTextColor(getResources().getColor(R.color.color_font_gray_2e2e2e));
                but_order_navi.setVisibility(View.GONE);
                but_order_time.setVisibility(View.GONE);
                but_order_confirm.setVisibility(View.VISIBLE);
                but_order_confirm.setBackgroundResource(R.drawable.selector_button_order_press);
                but_order_confirm.setText("重新报价");
                but_order_confirm.setTextColor(getResources().getColor(R.color.color_white));
                break;
            // From this status on, the operation panel is hidden, so no action button can be
            // tapped, while the money panel stays visible.
            case report_status_confirm_end:
                MobclickAgent.onEvent(this, "orderDetail_1008");
                relative_info_master.setVisibility(View.VISIBLE);
                relative_operation.setVisibility(View.GONE);
                relative_money.setVisibility(View.VISIBLE);
                titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);
                TextView_money.setVisibility(View.VISIBLE);
                TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
                TextView_money.setTextColor(getResources().getColor(R.color.color_font_gray_2e2e2e));
                TextView_order_statu2.setText("待支付");
                TextView_order_statu1.setText(mOpName + "已验收完成");
                TextView_order_prompt.setText("等待财务人员支付");
                break;
            case report_status_pay_finished:
            case report_status_user_appraised:
                MobclickAgent.onEvent(this, "orderDetail_1009");
                relative_info_master.setVisibility(View.VISIBLE);
                relative_operation.setVisibility(View.GONE);
                relative_money.setVisibility(View.VISIBLE);
                titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);
                TextView_money.setVisibility(View.VISIBLE);
                TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
                TextView_money.setTextColor(getResources().getColor(R.color.color_font_gray_2e2e2e));
                TextView_order_statu2.setText("完成");
                TextView_order_statu1.setText(mOpName + "已付款，订单完成");
                TextView_order_prompt.setText("非常感谢您的合作与支持！");
                break;
            // Expired and cancelled orders hide the master info, operation and money panels.
            case report_status_unresolvable:
                relative_info_master.setVisibility(View.GONE);
                relative_operation.setVisibility(View.GONE);
                relative_money.setVisibility(View.GONE);
                titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);
                TextView_order_statu2.setText("已过期");
                TextView_order_statu1.setText("该订单已过期");
                TextView_order_prompt.setText(" ");
                break;
            case report_status_invalid:
                relative_info_master.setVisibility(View.GONE);
                relative_operation.setVisibility(View.GONE);
                relative_money.setVisibility(View.GONE);
                titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);
                TextView_order_statu2.setText("已取消");
                TextView_order_statu1.setText("该订单已被取消");
                TextView_order_prompt.setText("非常感谢您的合作与支持");
                break;
            default:
                break;
            }
        }
    }

    private void shouwRight(View view)
    {
        // 获得窗口的高度
        DisplayMetrics metrics = new DisplayMetrics();
        // The full screen size goes to AppUtil.showPopupWindowFull. The popup's cancel text reuses
        // this activity's onClick, which dismisses the popup and opens the cancel screen.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        View popuView = View.inflate(this, R.layout.popwindow_cancel, null);
        TextView tv_cancel = (TextView) popuView.findViewById(R.id.pop_tv_cancel);
        tv_cancel.setOnClickListener(this);

        popuView.findViewById(R.id.rl_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Tapping the popup's rl_layout view closes it through AppUtil.dismiss, the same
                // call onClick makes before cancelling.
                AppUtil.dismiss();
            }
        });
        AppUtil.showPopupWindowFull(getApplicationContext(), view, popuView, displayWidth, displayHeight);
    }

    @Override
    public void onClick(View view)
    {
        // Clicks do nothing until this screen's order has been loaded. In the unresolvable status
        // every click is ignored, including the cancel entry in the menu.
        if (mRptInfo != null && Integer.parseInt(mRptInfo.rptid) == intOrderID)
        {
            // 得到订单的状态
            Report.report_status status = Report.report_status.valueOf(Integer.parseInt(mRptInfo.status));
            switch (status)
            {
            // 状态为 unresolvable 不做任何操作
            case report_status_unresolvable:
                break;
            default:
                Intent intent;
                switch (view.getId())
                {
                // The cancel entry lives in the popup from shouwRight. The popup is closed first,
                // and the cancel screen is then opened for a result.
                case R.id.pop_tv_cancel:
                    AppUtil.dismiss();
                    onCancelOrder();
                    break;
                case R.id.but_order_confirm:
                    onClickButtonConfirm();
                    break;
                case R.id.but_order_navi:
                    onGoNavigation();
                    break;
                case R.id.but_order_time:
                    onClickButtonTime();
                    break;
                case R.id.Image_call_master:
                    onCallMaster();
                    break;
                case R.id.image_head_master:
                    // Opens the full avatar using the URL built during the last redraw.
                    intent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
                    intent.putExtra("url", entGroupPhoto);
                    startActivity(intent);
                    break;
                case R.id.relative_money:
                    // The money-row and record-row checks use the raw status without the
                    // confirm_part override. In the submit status both do nothing.
                    if (status != report_status.report_status_submit)
                    {
                        // The money row opens the quote screen with show=true, while the confirm
                        // button opens it with show=false. Both use the same request code, so
                        // either one refetches on return.
                        intent = new Intent(this, OrderStatusSubmitPart.class);
                        intent.putExtra("id", String.valueOf(intOrderID));
                        intent.putExtra("show", true);
                        startActivityForResult(intent, OrderStatusSubmitPart_OK);
                    }
                    break;
                case R.id.ll_record:
                    if (status != report_status.report_status_submit)
                    {
                        intent = new Intent(this, OrderDetailOps.class);
                        intent.putExtra("orderid", intOrderID);
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void onClickButtonConfirm()
    {
        // The confirm button acts on the status as drawn: accept the order, open the quote editor,
        // or send the departure operation.
        Report.report_status status = Report.report_status.valueOf(Integer.parseInt(mRptInfo.status));
        // Applies the same override as onRefreshData, so the action matches the label drawn on the
        // button.
        if (OrderManager.getInstance().JudgeArrived(mRptInfo) && status == Report.report_status.report_status_confirm_part)
            status = Report.report_status.report_status_master_departure;
        Intent intent;
        switch (status)
        {
        case report_status_wait_resolve:
        case report_status_submit:
            onRobOrder();
            break;
        case report_status_master_fixed:
        case report_status_report_fixed:
            // Every branch that opens the quote editor passes the id as a string with show=false.
            // Its result code OrderStatusSubmitPart_OK triggers a refetch in onActivityResult.
            intent = new Intent(this, OrderStatusSubmitPart.class);
            intent.putExtra("id", String.valueOf(intOrderID));
            intent.putExtra("show", false);
            startActivityForResult(intent, OrderStatusSubmitPart_OK);
            break;
        case report_status_submit_part:
            intent = new Intent(this, OrderStatusSubmitPart.class);
            intent.putExtra("id", String.valueOf(intOrderID));
            intent.putExtra("show", false);
            startActivityForResult(intent, OrderStatusSubmitPart_OK);
            break;
        case report_status_confirm_part:
            // Only confirm_part sends the departure operation directly. The reply is handled in
            // SendOperationQuest, which refetches on success.
            SendOperationQuest(Report.report_operation.report_op_departure);
            break;
        case report_status_master_departure:
        case report_status_master_arrived:
            intent = new Intent(this, OrderStatusSubmitPart.class);
            intent.putExtra("id", String.valueOf(intOrderID));
            intent.putExtra("show", false);
            startActivityForResult(intent, OrderStatusSubmitPart_OK);
            break;
        case report_status_repair_end:
            intent = new Intent(this, OrderStatusSubmitPart.class);
            intent.putExtra("id", String.valueOf(intOrderID));
            intent.putExtra("show", false);
            startActivityForResult(intent, OrderStatusSubmitPart_OK);
            break;
        default:
            break;
        }
    }

    private void onClickButtonTime()
    {
        // Same override again, so after arrival a confirm_part order uses the time button to
        // report the repair finished.
        Report.report_status status = Report.report_status.valueOf(Integer.parseInt(mRptInfo.status));
        if (OrderManager.getInstance().JudgeArrived(mRptInfo) && status == Report.report_status.report_status_confirm_part)
            status = Report.report_status.report_status_master_departure;
        switch (status)
        {
        case report_status_master_fixed:
        case report_status_report_fixed:
        case report_status_submit_part:
            // 获得窗口的高度
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int displayWidth = metrics.widthPixels;
            int displayHeight = metrics.heightPixels;
            // The picker is anchored to the time button and sized from the screen metrics minus
            // the status bar height. It writes into TextView_order_time, and the chosen value
            // reaches the server only through the callback to onUpdateTime.
            DateTimeUtils timePicker = new DateTimeUtils(this, but_order_time);
            timePicker.modifyMoonHour(displayWidth, displayHeight, getStatusBarHeight(), TextView_order_time,
                new DateTimeUtils.timeCallBack() {
                    @Override
                    public void onCallBack(long time)
                    {
                        onUpdateTime(time);
                    }
                });
            break;
        case report_status_master_departure:
        case report_status_master_arrived:
            SendOperationQuest(Report.report_operation.report_op_repair_end);
            break;
        default:
            break;
        }
    }

    /**
     * onGoNavigation:(打开地图导航). <br/>
     */
    private void onGoNavigation()
    {
        String longitude = null;
        String latitude = null;
        try
        {
            // Longitude comes from key "A" and latitude from key "B" of the same address JSON,
            // giving the destination.
            longitude = new JSONObject(mRptInfo.address).getString("A");
            latitude = new JSONObject(mRptInfo.address).getString("B");
            // Apps are tried in a fixed order: the com.autonavi.minimap package, then
            // com.baidu.BaiduMap, then any app that handles a geo: URI. The origin in both app
            // URIs comes from MessageProtocol.latitude and MessageProtocol.longitude.
            if (isAvilibleAPP(this, "com.autonavi.minimap"))
            {
                String uriStr = "androidamap://route?" + "sourceApplication=" + "softname" + "&slat="
                    + MessageProtocol.latitude + "&slon=" + MessageProtocol.longitude + "&sname= &dlat=" + latitude
                    + "&dlon=" + longitude + "&dname= &dev=0&m=0&t=2";
                Uri uri = Uri.parse(uriStr);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.autonavi.minimap");
                startActivity(intent);
            } else if (isAvilibleAPP(this, "com.baidu.BaiduMap"))
            {
                String uriStr = "intent://map/direction?origin=latlng:" + MessageProtocol.latitude + ","
                    + MessageProtocol.longitude + "|name:" + "&destination=latlng:" + latitude + "," + longitude
                    + "|name:" + "&mode=driving&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
                // Intent.getIntent parses the intent: URI, with its scheme and package, into an
                // intent aimed at that package.
                Intent intent = Intent.getIntent(uriStr);
                startActivity(intent);
            } else
            {
                String uriStr = "geo:" + latitude + "," + longitude;
                Uri uri = Uri.parse(uriStr);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure in this block ends here, including bad address JSON or no app for the
            // geo: URI. The dialog then offers the market page of the com.autonavi.minimap
            // package.
            CustomDialog.showDialogue(this, "", "是否下载高德地图?", "取消", "确定", new ButtonCallBack() {
                @Override
                public void onOk(View v)
                {
                    Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }

                @Override
                public void onCancel(View v)
                {

                }
            });

        }
    }

    /**
     * isAvilibleAPP:(检测是否安装地图). <br/>
     */
    private boolean isAvilibleAPP(Context context, String packageName)
    {
        // 获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        // Builds the full list of installed package names and tests membership. Every call scans
        // all packages, and onGoNavigation may call it twice.
        List<String> packageNames = new ArrayList<String>();
        if (packageInfos != null)
        {
            for (int i = 0; i < packageInfos.size(); i++)
            {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        // 判断packageNames中是否有目标程序的包名，有true，没有false
        return packageNames.contains(packageName);
    }

    /**
     * getStatusBarHeight:(获取状态栏高度): <br/>
     */
    private int getStatusBarHeight()
    {
        int result = 0;
        // Looks up the platform's status_bar_height dimension. An id of 0 means it was not found,
        // and the method then returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * onUpdateTime:(更新时间): <br/>
     */
    private void onUpdateTime(final long timeStamp)
    {
        // Example: a timeStamp of 1700 produces {"time":"1700"} as the operation payload.
        String timeText = String.valueOf(timeStamp);
        String json = "{\"time\":\"" + timeText + "\"}";
        // The loading dialog is hidden in both onSuccess and onFailure; onSended does nothing.
        showLoadingDialog();
        ClientManage.getInstance().Send_OrderOperate(String.valueOf(intOrderID), Report.report_operation.report_op_update_time,
            json, new SocketCallback() {
                @Override
                public void onSended()
                {
                }
                @Override
                public void onSuccess(GeneratedMessage head, byte[] body)
                {
                    hideLoadingDialog();
                    gybs_rsp_head hd = (gybs_rsp_head) head;
                    // Any non-zero ret counts as refused.
                    if (hd.getRet() != 0)
                    {
                        AppUtil.makeText(Act_Order_Detail.this, "操作失败 ");
                        getDetailForOrder(intOrderID); // the picker already wrote the refused time
                    } else
                    {
                        try
                        {
                            // On success the order is refetched and the time row is shown, even if
                            // it was hidden because the appointment was "0".
                            getDetailForOrder(intOrderID);
                            findViewById(R.id.linear_time).setVisibility(View.VISIBLE);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            LogUtil.e(TAG, "[sendOrderOperate]: report_operation_rsp err ");
                            return;
                        }

                        try
                        {
                            // The picked time is shown at once, before the refetch replies. The
                            // redraw that follows then writes the server's value over it.
                            String time = DateUtil.getDateToStringWithFormat(timeStamp, "yyyy-MM-dd HH:mm");
                            TextView_order_time.setTag(timeStamp);
                            TextView_order_time.setText(time);
                        } catch (Exception e)
                        {

                        }

                    }
                }

                @Override
                public void onFailure(int statusCode)
                {
                    hideLoadingDialog();
                    AppUtil.makeText(Act_Order_Detail.this, getResources().getString(R.string.server_error));
                }
            });

    }

    private void onRobOrder()
    {
        // The dialog shown here is hidden in both onSuccess and onFailure.
        showLoadingDialog();
        ClientManage.getInstance().Send_rob(String.valueOf(intOrderID), new SocketCallback() {
            @Override
            public void onSended()
            {
            }

            @Override
            public void onSuccess(GeneratedMessage head, byte[] body)
            {
                hideLoadingDialog();
                gybs_rsp_head hd = (gybs_rsp_head) head;
                // A ret of 0 means grabbed: refetch and drop the order from OrderManager's
                // unconfirmed list. 60001 shows rob_order_error, drops the order and closes the
                // screen. -1 shows server_error and closes the screen. Any other value only hides
                // the loading dialog.
                switch (hd.getRet())
                {
                case 0:
                    getDetailForOrder(intOrderID);
                    // 删除抢单列表中的该订单
                    OrderManager.getInstance().onDelUnconFirmeOrderForId(intOrderID);
                    break;
                case 60001:
                    AppUtil.makeText(Act_Order_Detail.this, getResources().getString(R.string.rob_order_error));
                    OrderManager.getInstance().onDelUnconFirmeOrderForId(intOrderID);
                    finish();
                    break;
                case -1:
                    AppUtil.makeText(Act_Order_Detail.this, getResources().getString(R.string.server_error));
                    finish();
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onFailure(int statusCode)
            {
                hideLoadingDialog();
                AppUtil.makeText(Act_Order_Detail.this, getResources().getString(R.string.server_error));
            }
        });

    }

    private void SendOperationQuest(Report.report_operation operation)
    {
        showLoadingDialog();
        // Operations sent here carry an empty payload, unlike the JSON sent by onUpdateTime.
        ClientManage.getInstance().Send_OrderOperate(String.valueOf(intOrderID), operation, "", new SocketCallback() {
            @Override
            public void onSended()
            {
            }

            @Override
            public void onSuccess(GeneratedMessage head, byte[] body)
            {
                hideLoadingDialog();
                gybs_rsp_head hd = (gybs_rsp_head) head;
                if (hd.getRet() != 0)
                {
                    AppUtil.makeText(Act_Order_Detail.this, "操作失败 !");
                } else
                {
                    try
                    {
                        // The refetch is asynchronous, so the success message appears before the
                        // redraw.
                        getDetailForOrder(intOrderID);
                        AppUtil.makeText(Act_Order_Detail.this, "操作成功 !");
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        LogUtil.e(TAG, "[agree]: err ");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode)
            {
                hideLoadingDialog();
                AppUtil.makeText(Act_Order_Detail.this, getResources().getString(R.string.server_error));
            }
        });
    }

    private void onCancelOrder()
    {
        // The "id" extra is the order id as a string. onActivityResult closes this screen only
        // when the cancel screen returns CancelOderActivity_OK.
        Intent intent = new Intent(this, OrderCancelActivity.class);
        intent.putExtra("id", String.valueOf(intOrderID));
        startActivityForResult(intent, CancelOderActivity_OK);
    }

    private void onCallMaster()
    {
        // The number is read from mRptInfo when tapped, the same phone shown next to the contact
        // nick.
        final String number = mRptInfo.phone;
        CustomDialog.showDialogue(this, "", "确定呼叫" + AppUtil.formatPhone(number) + "?", "", "拨打", new ButtonCallBack() {
            @Override
            public void onOk(View v)
            {
                // Without the CALL_PHONE permission this only shows a failure message and requests
                // nothing. With it, ACTION_CALL dials at once, with no dialer confirmation step.
                if (ActivityCompat.checkSelfPermission(Act_Order_Detail.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                {
                    AppUtil.makeText(Act_Order_Detail.this, "操作失败 ");
                }else
                {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                    startActivity(intent);
                }
            }

            @Override
            public void onCancel(View v)
            {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancellation ends this screen and a saved quote refetches the order. Any other
        // pairing, such as backing out with RESULT_CANCELED, adds nothing beyond the refetch
        // onResume already runs.
        if (requestCode == CancelOderActivity_OK && resultCode == CancelOderActivity_OK)
        {
            finish();
        } else if (requestCode == OrderStatusSubmitPart_OK && resultCode == OrderStatusSubmitPart_OK)
        {
            getDetailForOrder(intOrderID);
        }
    }

    private void getDetailForOrder(int ids)
    {

        RequestParams params = new RequestParams();
        // The order id is sent as a string parameter "rptid" in a GET to C.php.get_rptinfos.
        params.put("rptid", "" + ids);
        RequestClient.request(Constant.REQUEST_GET, C.php.get_rptinfos, params, new AsyncHttpResponseHandler_Coustom(Act_Order_Detail.this) {

            @Override
            public void onSuccess(int statusCode, String content)
            {
                super.onSuccess(statusCode, content);
                LogUtil.e(TAG, "[getRptRel] content: " + content);
                try
                {
                    // Gson parses the reply, and only ret 0 is used. Each returned record whose
                    // rptid equals intOrderID, not the ids argument, replaces mRptInfo and
                    // triggers a redraw. Other records are skipped, and parse errors are only
                    // logged.
                    RptDetailData result = new Gson().fromJson(content, RptDetailData.class);
                    if (result.ret == 0)
                    {
                        for (RptData rl : result.data)
                        {
                            if (Integer.parseInt(rl.rptid) == intOrderID)
                            {
                                mRptInfo = rl;
                                onRefreshData();
                            }
                        }
                    }
                } catch (Exception e)
                {
                    LogUtil.e(TAG, "[getrptis] Exception");
                }

            }

            // A failed request leaves the screen as it was last drawn.
            @Override
            public void onFailure(Throwable error, String content)
            {

            }
        });
    }

    private class MyAdapter extends BaseAdapter
    {

        /**
         * Holder of the row bound most recently; getView reassigns it at the start of every bind.
         */
        ViewHolder holder;

        @Override
        public int getCount()
        {
            // Before the first load repair_list is null, so the list shows no rows.
            return repair_list == null ? 0 : repair_list.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Rows are addressed only by position through repair_list. Item and id lookups are not
            // used by this adapter's own code.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            if (repair_list != null && repair_list.size() != 0)
            {
                if (convertView == null)
                {
                    holder = new ViewHolder();
                    convertView = View.inflate(Act_Order_Detail.this, R.layout.item_repair_order, null);
                    holder.eqName = (TextView) convertView.findViewById(R.id.TextView_name);
                    holder.tv_number = (TextView) convertView.findViewById(R.id.TextView_sn);
                    holder.tv_diagnosis = (TextView) convertView.findViewById(R.id.textview_diagnosis);
                    // There are four tag slots in total, filled first with the fault options from
                    // brief_desc and then with one main repair option. Needing more than four
                    // overflows the array; the catch below then hides the slots not filled yet.
                    holder.tv_que = new TextView[4];
                    holder.tv_que[0] = (TextView) convertView.findViewById(R.id.textview_que1);
                    holder.tv_que[1] = (TextView) convertView.findViewById(R.id.textview_que2);
                    holder.tv_que[2] = (TextView) convertView.findViewById(R.id.textview_que3);
                    holder.tv_que[3] = (TextView) convertView.findViewById(R.id.textview_que4);
                    // 将item绑定在viewHolder对象上
                    convertView.setTag(holder);
                } else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                DevRepairInfo itemOrder = repair_list.get(position);

                // The numeric brand and dev_type strings go to AccountManager's config lookup. An
                // empty result falls back to a fixed label, and the row shows brand-model.
                String brand = AccountManager.getInstance().getBrandForConfig(Integer.parseInt(itemOrder.brand),
                    Integer.parseInt(itemOrder.dev_type));
                if (TextUtils.isEmpty(brand))
                    brand = "其他";
                holder.eqName.setText(brand + "-" + itemOrder.model);
                // sn
                if (TextUtils.isEmpty(itemOrder.serial_no))
                {
                    holder.tv_number.setText("未填写");
                } else
                {
                    holder.tv_number.setText(itemOrder.serial_no);
                }
                // 问题列表
                String[] quess = itemOrder.brief_desc == null ? new String[0] : itemOrder.brief_desc.split(",");
                Report.report_status status = Report.report_status.valueOf(Integer.parseInt(mRptInfo.status));
                // Comparing ordinals of the same enum is the same as comparing the constants. The
                // diagnosis label is blank while the order is waiting to be grabbed.
                if (status.ordinal() == Report.report_status.report_status_wait_resolve.ordinal()
                    || status.ordinal() == Report.report_status.report_status_submit.ordinal())
                {
                    holder.tv_diagnosis.setText(" ");
                } else
                {
                    holder.tv_diagnosis.setText("服务记录");
                }
                holder.tv_diagnosis.setTextColor(Color.rgb(102, 102, 102));
                int k = 0;
                try
                {
                    for (int j = 0; j < quess.length; j++)
                    {
                        LogUtil.d(TAG, "quess: " + quess[j]);
                        if (TextUtils.isEmpty(quess[j]))
                        {
                            continue;
                        }
                        String quesName = AccountManager.getInstance().getConfForFaultOption(Integer.parseInt(quess[j]),
                            Integer.parseInt(itemOrder.dev_type));
                        holder.tv_que[k].setText(quesName);
                        holder.tv_que[k].setBackgroundResource(R.drawable.selector_item_que_des_focu);
                        holder.tv_que[k].setVisibility(View.VISIBLE);
                        k++;
                    }
                    // 主维修方案
                    if (Integer.parseInt(itemOrder.option2) > 0)
                    {
                        String name = AccountManager.getInstance().getConfForMainOption(Integer.parseInt(itemOrder.option2),
                            Integer.parseInt(itemOrder.dev_type));
                        holder.tv_que[k].setText(name);
                        holder.tv_que[k].setBackgroundResource(R.drawable.selector_item_que_main_focu);
                        holder.tv_que[k].setVisibility(View.VISIBLE);
                        k++;
                    }
                    // Leftover slots must be hidden because a recycled row may still show tags
                    // from the device it displayed before.
                    for (int m = k; m < 4; m++)
                    {
                        holder.tv_que[m].setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e)
                {
                    // Only the slots not filled yet are hidden.
                    for (int m = k; m < 4; m++)
                    {
                        holder.tv_que[m].setVisibility(View.INVISIBLE);
                    }
                }

                // The listener is set again on every bind so a recycled row opens the device at
                // its current position, while mRptInfo holds this screen's order.
                convertView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        if (Integer.parseInt(mRptInfo.rptid) == intOrderID)
                            onStartActDetail(position);
                    }
                });
            }
            return convertView;
        }

        /**
         * Copies the row's device into a DevNewOrder and opens Act_Order_Device_Detail with it,
         * the order id and the status ordinal.
         */
        private void onStartActDetail(int position)
        {
            DevRepairInfo deviceInfo = repair_list.get(position);
            DevNewOrder mOrder = new DevNewOrder();
            try
            {
                // A dev_type that fails to parse keeps DevNewOrder's default. devid and option2
                // are parsed without a catch, so a non-numeric value throws out of the row click.
                mOrder.dev_type = Integer.parseInt(repair_list.get(position).dev_type);
            } catch (Exception e)
            {
            }
            mOrder.devid = Integer.parseInt(repair_list.get(position).devid);
            mOrder.maintainId = Integer.parseInt(repair_list.get(position).option2);
            // 设置品牌名称型号
            String brand = AccountManager.getInstance().getBrandForConfig(Integer.parseInt(deviceInfo.brand),
                Integer.parseInt(deviceInfo.dev_type));
            if (TextUtils.isEmpty(brand))
                brand = "其他";
            mOrder.name = brand + "-" + deviceInfo.model;
            // 系列号
            mOrder.sn = deviceInfo.serial_no;
            // 故障描述
            mOrder.userDes = repair_list.get(position).user_desc;

            // 加载图片数据
            Attachment atta = new Gson().fromJson(repair_list.get(position).attachment, Attachment.class);
            if (atta != null)
            {
                mOrder.imgs = new String[atta.pic.size()];
                for (int j = 0; j < atta.pic.size(); j++)
                {
                    mOrder.imgs[j] = atta.pic.get(j).url;
                }
            }
            // 问题处理
            if (repair_list.get(position).brief_desc != null)
            {
                // Unlike the row display, empty pieces are not skipped here: "3,,7" gives fixId
                // [3, 0, 7], with the failed parse leaving the default 0.
                String[] quess = repair_list.get(position).brief_desc.split(",");
                if (quess != null && quess.length > 0)
                {
                    mOrder.fixId = new int[quess.length];
                    for (int i = 0; i < quess.length; i++)
                    {
                        try
                        {
                            mOrder.fixId[i] = Integer.parseInt(quess[i]);
                        } catch (Exception e)
                        {
                        }
                    }
                }
            }
            Report.report_status status = Report.report_status.valueOf(Integer.parseInt(mRptInfo.status));
            Intent mIntent = new Intent(Act_Order_Detail.this, Act_Order_Device_Detail.class);
            mIntent.putExtra("device", mOrder);
            mIntent.putExtra("rptid", intOrderID);
            // Ordinals 2 through 7 add edit=true. The "status" extra carries the enum ordinal, not
            // the protobuf number that mRptInfo.status holds.
            if (status != null && status.ordinal() > 1 && status.ordinal() < 8)
            {
                mIntent.putExtra("edit", true);
            }
            if (status != null)
                mIntent.putExtra("status", status.ordinal());
            startActivity(mIntent);
        }

        class ViewHolder
        {
            /**
             * Views of one row, found once when it is inflated and reused through the view tag.
             * tv_que holds the four tag slots in layout order.
             */
            TextView eqName;
            TextView tv_number;
            TextView tv_diagnosis;
            TextView[] tv_que;
        }
    }
}
