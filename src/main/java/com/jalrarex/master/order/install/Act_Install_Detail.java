/*
 * Shows the details of one install order to a worker and drives the order through its workflow
 * steps. The order id comes from the launching intent or from saved state. Every resume, every
 * task dispatched through BCDispatch, every successful operation and some returns from sub-screens
 * call getDetailForOrder. That method fetches the order over HTTP, stores the matching record in
 * the static mRptInfo and calls onRefreshData, which maps the report status to texts, visible
 * sections and button labels. onClick and onClickButtonConfirm read the same status to pick an
 * action (take the order over the socket client, send a departure operation, or open the password
 * popup), and MyAdapter lists the repair rows, each opening the device detail screen through
 * onStartActDetail.
 */
package com.jalrarex.master.order.install;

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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.jalrarex.master.master_worker.WorkerHelpActivity;
import com.jalrarex.master.master_worker.WorkerHelpSeeActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.order.Act_Order_Device_Detail;
import com.jalrarex.master.order.BCDispatch;
import com.jalrarex.master.order.BCInterface;
import com.jalrarex.master.order.BCTask;
import com.jalrarex.master.order.DevNewOrder;
import com.jalrarex.master.order.DevRepairInfo;
import com.jalrarex.master.order.OrderCancelActivity;
import com.jalrarex.master.order.OrderManager;
import com.jalrarex.master.order.RptData;
import com.jalrarex.master.order.RptDetailData;
import com.jalrarex.master.order.install.Pop_InputPassWord.popWindowsListener;
import com.jalrarex.master.shop.activity.LogisticsActivity;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import report.Report.report_operation;
import report.Report.report_status;

/**
 * Registers with BCDispatch as a BCInterface, so dispatched tasks refetch the order. It also
 * serves as the click listener for the buttons, the header image and the cancel popup item, and
 * supplies the overridden onClickService and onSucess, which open the first repair row and refetch
 * the order.
 */
public class Act_Install_Detail extends BaseActivity implements BCInterface, OnClickListener, popWindowsListener {
  private final static String TAG = "Act_Install_Detail";

  /**
   * Id of the order this screen shows. initData parses it from the "orderid" string extra, and
   * onRestoreInstanceState reads it back from saved state. It filters fetched records, and every
   * request and guard in this class uses it.
   */
  private int intOrderID;

  private TextView TextView_money;
  private TextView TextView_name_master;
  private TextView TextView_order_statu1;
  private TextView TextView_order_prompt;
  private TextView TextView_order_statu2;
  private TextView TextView_order_no;
  private TextView TextView_order_contacts;
  private TextView TextView_order_time;
  private TextView TextView_order_address;
  private ImageView Image_call_master;
  private Button but_order_confirm;
  private Button but_order_navi;
  private Button but_express;
  private ImageView entGroupRiv;
  /**
   * Built in onRefreshData from the order's eid, and handed to ImageBrowserActivity when the
   * header image is tapped.
   */
  private String entGroupPhoto;
  private RelativeLayout relative_info_master;
  private RelativeLayout relative_operation;
  private RelativeLayout relative_money;

  private MyAdapter myAdapter;
  /**
   * Static, so it outlives this activity and is shared by every instance. Whatever order was
   * fetched last is what the adapter reads; onRefreshData, onClick and a row's click use it only
   * while it is this screen's order, also on restore before the next fetch replaces it.
   */
  public static RptData mRptInfo;
  /**
   * Set in onRefreshData to the current record's repair_list. Until then it is null, so the
   * adapter reports zero rows.
   */
  private List<DevRepairInfo> repair_list;

  private ListView mListView_order;
  private TitleRelativeLayout titleRelative;

  /**
   * Read from the boolean "rob" extra, defaulting to false when the extra is absent.
   */
  private boolean mIsRob = false;
  /**
   * Used both as the request code for OrderCancelActivity and as the result code onActivityResult
   * expects. Only when both match does this screen finish.
   */
  public static final int CancelOderActivity_OK = 1;
  /**
   * When this value comes back as both request and result code, onActivityResult refetches the
   * order instead of closing.
   */
  public static final int OrderStatusSubmitPart_OK = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.act_install_detail);
    // Registration is undone in onDestroy. While registered, each dispatched task reaches
    // processMsg, which refetches the order.
    BCDispatch.getInstance().register(this);
    // Views must be bound before any render, because onRefreshData writes into these fields. A
    // restore can render before onResume runs.
    initView();
    // This only reads the id from the intent. The first fetch happens in onResume, which always
    // follows onCreate.
    initData();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    BCDispatch.getInstance().unRegister(this);
  }

  @Override
  public Boolean processMsg(BCTask task, Object... data) {
    getDetailForOrder(intOrderID);
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    MobclickAgent.onPageStart(TAG);
    MobclickAgent.onResume(this);
    MobclickAgent.onEvent(this, "orderDetail_1001");
    // Refetching on every resume means that returning from the cancel, help, logistics or device
    // screens shows the status the server now holds.
    getDetailForOrder(intOrderID);
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd(TAG);
    MobclickAgent.onPause(this);
  }

  private void initView() {
    titleRelative = (TitleRelativeLayout) findViewById(R.id.title_layout);
    titleRelative.setTitleText("订单详情");
    titleRelative.getTitleLeft().setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    titleRelative.getTitleRight().setVisibility(View.GONE);
    titleRelative.getImageViewRight().setVisibility(View.VISIBLE);

    // The menu image opens the full-screen popup from shouwRight. Its cancel item is handled in
    // onClick under pop_tv_cancel.
    titleRelative.getImageViewRight().setImageDrawable(getResources().getDrawable(R.drawable.btn_caidananniu));
    titleRelative.getImageViewRight().setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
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
    but_express =(Button)findViewById(R.id.but_express);
    // These buttons all route to onClick, which dispatches on the view id once the current record
    // is confirmed to be this screen's order.
    but_order_confirm.setOnClickListener(this);
    but_order_navi.setOnClickListener(this);
    but_express.setOnClickListener(this);
    
    findViewById(R.id.ll_help).setOnClickListener(this);
    findViewById(R.id.Image_call_master).setOnClickListener(this);
    entGroupRiv = (ImageView) findViewById(R.id.image_head_master);
    entGroupRiv.setOnClickListener(this);
    relative_info_master = (RelativeLayout) findViewById(R.id.relative_info_master);
    relative_money = (RelativeLayout) findViewById(R.id.relative_money);
    relative_money.setOnClickListener(this);
    findViewById(R.id.ll_record).setOnClickListener(this);

    relative_operation = (RelativeLayout) findViewById(R.id.relative_operation);
    mListView_order = (ListView) findViewById(R.id.list_order);
    // The adapter reads repair_list directly. The list stays empty until the first successful
    // fetch renders.
    myAdapter = new MyAdapter();
    mListView_order.setAdapter(myAdapter);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // The id is restored before super and before onRefreshData. That way the guard in
    // onRefreshData compares the static mRptInfo against the right order and redraws from it
    // before onResume fetches again.
    intOrderID = savedInstanceState.getInt("orderid");
    super.onRestoreInstanceState(savedInstanceState);
    onRefreshData();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The id is the only state saved. Everything else is rebuilt from mRptInfo or from the next
    // fetch.
    outState.putInt("orderid", intOrderID);
    super.onSaveInstanceState(outState);
  }

  /**
   * Gives the ListView a fixed height of 125 dp per row, so that it shows all rows inside the
   * outer ScrollView. For example, 3 rows at density 2.0 give 3 × 250 = 750 px.
   */
  private void onSetListViewHeigh() {
    ViewGroup.LayoutParams lp = mListView_order.getLayoutParams();
    lp.height = dip2px(this, 125) * repair_list.size();
    mListView_order.setLayoutParams(lp);
  }

  private int dip2px(Context context, float dpValue) {
    // The value is scaled by screen density and 0.5 is added before the int cast, which rounds to
    // the nearest pixel. For example, 125 dp at density 1.5 gives 187.5 + 0.5 = 188 px.
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dpValue * scale + 0.5f);
  }

  private int px2dip(Context context, float pxValue) {
    // This is the inverse of dip2px, with the same rounding. For example, 300 px at density 2.0
    // gives 150.5, which truncates to 150 dp.
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (pxValue / scale + 0.5f);
  }

  private void initData() {
    if (getIntent() != null) {
      // The order id arrives as a string extra and is parsed to int. A missing or non-numeric
      // extra throws here, during onCreate.
      intOrderID = Integer.parseInt(getIntent().getStringExtra("orderid"));
      mIsRob = getIntent().getBooleanExtra("rob", false);
      LogUtil.i(TAG, "Order ID: " + intOrderID);
    }
  }

  /**
   * The total shown in the money row: car_fare plus upkeep plus part cost, computed in
   * onRefreshData and shown through AppUtil.formatNumber(money, 100). If parsing fails, it keeps
   * the value from the previous render.
   */
  private int money;

  private void onRefreshData() {
    // Nothing is drawn until a record is fetched. The static record is also skipped when it
    // belongs to a different order, for example one left there by another instance of this screen.
    if (mRptInfo == null || Integer.parseInt(mRptInfo.rptid) != intOrderID) {
      return;
    }

    // A master value that is set, is not "0" and differs from the logged-in user's mstid means
    // another worker holds the order. The user gets a toast, the order is dropped from the
    // unconfirmed list, and the screen closes.
    if (!TextUtils.isEmpty(mRptInfo.master) &&
        !mRptInfo.master.equals("0") &&
        !mRptInfo.master.equals(AccountManager.getInstance().getUser().data.mstid)) {
      AppUtil.makeText(this, "该订单已被其他师傅处理！");
      OrderManager.getInstance().onDelUnconFirmeOrderForId(intOrderID);
      finish();
    }
    // The image URL is the configured base plus the eid plus ".jpg". For example, eid "42" gives
    // base + "42.jpg".
    entGroupPhoto = Constant.entgroup_image_url + mRptInfo.eid + ".jpg";
    ImageLocal.LoadImage(entGroupPhoto, entGroupRiv);
    repair_list = mRptInfo.repair_list;
    // The height must be recomputed before notifyDataSetChanged, or a changed row count would be
    // clipped or leave a gap inside the ScrollView.
    onSetListViewHeigh();
    myAdapter.notifyDataSetChanged();
    ((ScrollView) findViewById(R.id.scrollView1)).smoothScrollTo(0, 10);
    // The status arrives as a numeric string and is mapped to the report_status enum by its
    // protobuf number.
    report_status mrStatu = report_status.valueOf(Integer.parseInt(mRptInfo.status));
    // When the order already counts as arrived but the server still reports confirm_part, the
    // screen shows the "服务结束" layout, and onClickButtonConfirm applies the same override.
    if (OrderManager.getInstance().JudgeArrived(mRptInfo) && mrStatu == report_status.report_status_confirm_part) {
      mrStatu = report_status.report_status_master_departure;
    }
    // 订单信息
    TextView_order_contacts.setText(mRptInfo.nick + " " + AppUtil.formatPhone(mRptInfo.phone));
    // The nick is shown both in the contacts line, together with the formatted phone, and as the
    // name in the info header.
    TextView_name_master.setText(mRptInfo.nick);
    TextView_order_no.setText(mRptInfo.rptno);// 订单编号

    // An appointment of "0" means no set time. The time row is hidden, and the view's tag receives
    // epoch seconds two hours ahead: (now in ms + 7,200,000) / 1000.
    if (mRptInfo.appointment.equals("0")) {
      findViewById(R.id.linear_time).setVisibility(View.GONE);
      long time = (System.currentTimeMillis() + 2 * 60 * 60 * 1000) / 1000;
      TextView_order_time.setTag(time);
    } else {
      findViewById(R.id.linear_time).setVisibility(View.VISIBLE);
      try {
        // If the appointment is not numeric, the exception is swallowed, leaving the row visible
        // with its previous text and tag.
        long time = Long.parseLong(mRptInfo.appointment);
        String dateStr = DateUtil.getDateToStringWithFormat(time, "yyyy-MM-dd HH:mm");
        TextView_order_time.setTag(time);
        TextView_order_time.setText(dateStr);
      } catch (Exception e) {

      }
    }
    try {
      // If either fare string fails to parse, everything after it in this block is skipped. The
      // money and address then keep their previous values. For example, car_fare "500", upkeep
      // "2000" and parts 1500 give money = 4000.
      money = Integer.parseInt(mRptInfo.car_fare) + Integer.parseInt(mRptInfo.upkeep);
      money += OrderManager.getInstance().calTotalPartCost(mRptInfo);
      TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
      // The address field is JSON. Key "C" holds the display text, and only the part before the
      // first "=" is shown, so "Road 5=xyz" displays as "Road 5". Navigation reads the coordinates
      // from keys "A" and "B" of the same JSON.
      JSONObject jObj = new JSONObject(mRptInfo.address);
      String strAddress = jObj.getString("C");
      strAddress = strAddress.split("=")[0];
      TextView_order_address.setText(strAddress);
    } catch (Exception e) {
    }
    // repair_end and confirm_end change only the texts and hide the buttons, so the other views
    // keep what the layout or the previous render set.
    switch (mrStatu) {
    // The order is not taken yet. Help, money, the menu, navigation and the express button are
    // hidden. The confirm button reads "接单", which onClickButtonConfirm turns into onRobOrder.
    case report_status_submit:
    case report_status_wait_resolve: {
      LogUtil.i(TAG, "待接单");
      MobclickAgent.onEvent(this, "orderDetail_1002");
      findViewById(R.id.ll_help).setVisibility(View.GONE);
      relative_info_master.setVisibility(View.VISIBLE);
      relative_operation.setVisibility(View.VISIBLE);
      relative_money.setVisibility(View.GONE);
      titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);
      but_order_navi.setVisibility(View.GONE);

      TextView_order_statu1.setText(mRptInfo.nick + "已提交订单");
      TextView_order_prompt.setText("赶快来抢单吧！");

      TextView_order_statu2.setText("待接单");
      // 底部按钮
      but_order_navi.setVisibility(View.GONE);
      //隐藏快递查询按钮
      but_express.setVisibility(View.GONE);
      but_order_confirm.setVisibility(View.VISIBLE);
      but_order_confirm.setBackgroundResource(R.drawable.selector_button_order_press);
      but_order_confirm.setText("接单");
      but_order_confirm.setTextColor(getResources().getColor(R.color.color_white));
    }
      break;
    // The order is taken but the worker has not left, unless the arrived override already moved
    // confirm_part to departure. All sections and all three buttons show. The confirm button reads
    // "出发" and sends the departure operation.
    case report_status_report_fixed:
    case report_status_master_fixed:
    case report_status_submit_part:
    case report_status_confirm_part:
      LogUtil.i(TAG, "已确认, 待出发");

      MobclickAgent.onEvent(this, "orderDetail_1005");
      findViewById(R.id.ll_help).setVisibility(View.VISIBLE);
      relative_info_master.setVisibility(View.VISIBLE);
      relative_operation.setVisibility(View.VISIBLE);
      relative_money.setVisibility(View.VISIBLE);
      titleRelative.getImageViewRight().setVisibility(View.VISIBLE);
      but_order_navi.setVisibility(View.VISIBLE);
      but_express.setVisibility(View.VISIBLE);
      but_order_confirm.setVisibility(View.VISIBLE);
      TextView_order_statu2.setText("待上门");

      TextView_order_statu1.setText("恭喜抢单成功");
      TextView_order_prompt.setText("请准备好配件，跟客户确认上门时间哦！");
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
    // The worker is on the way or on site. The express button and the menu are hidden. The confirm
    // button reads "服务结束" and opens the password popup, while navigation stays available.
    case report_status_master_departure:
    case report_status_master_arrived: {
      MobclickAgent.onEvent(this, "orderDetail_1006");
      findViewById(R.id.ll_help).setVisibility(View.VISIBLE);
      relative_info_master.setVisibility(View.VISIBLE);
      relative_operation.setVisibility(View.VISIBLE);
      relative_money.setVisibility(View.VISIBLE);
      titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);
      //隐藏快递
      but_express.setVisibility(View.GONE);
      TextView_order_statu2.setText("待服务");
      TextView_order_statu1.setText("您已出发");
      TextView_order_prompt.setText("加油哦，客户正在等着你呢！");
      TextView_money.setVisibility(View.VISIBLE);
      TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
      TextView_money.setTextColor(getResources().getColor(R.color.color_font_gray_2e2e2e));
      but_order_navi.setVisibility(View.VISIBLE);
      but_order_navi.setBackgroundResource(R.drawable.selector_button_order_press);
      but_order_navi.setText("导航");
      but_order_navi.setTextColor(getResources().getColor(R.color.color_white));
      but_order_confirm.setBackgroundResource(R.drawable.selector_button_order_press);
      but_order_confirm.setText("服务结束");
      but_order_confirm.setTextColor(getResources().getColor(R.color.color_white));
    }
      break;
    // Hiding relative_operation removes all three bottom buttons at once, so no confirm action is
    // reachable from this status.
    case report_status_repair_end:
      MobclickAgent.onEvent(this, "orderDetail_1007");
      relative_operation.setVisibility(View.GONE);
      TextView_order_statu2.setText("待确认");
      TextView_order_statu1.setText("您已服务完成");
      TextView_order_prompt.setText("就等客户确认验收服务啦！");
      break;
    case report_status_confirm_end: {
      MobclickAgent.onEvent(this, "orderDetail_1008");
      relative_operation.setVisibility(View.GONE);
      TextView_order_statu2.setText("待支付");
      TextView_order_statu1.setText("已验收完成");
      TextView_order_prompt.setText("等待财务人员支付");
    }
      break;
    // Paid: the bottom buttons are hidden, and the final total, help and master info stay visible.
    case report_status_pay_finished:// 完成
      findViewById(R.id.ll_help).setVisibility(View.VISIBLE);
      relative_info_master.setVisibility(View.VISIBLE);
      relative_operation.setVisibility(View.GONE);
      relative_money.setVisibility(View.VISIBLE);
      titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);
      TextView_money.setVisibility(View.VISIBLE);
      TextView_money.setText("￥" + AppUtil.formatNumber(money, 100));
      TextView_money.setTextColor(getResources().getColor(R.color.color_font_gray_2e2e2e));

      TextView_order_statu2.setText("已完成");
      TextView_order_statu1.setText("订单完成");
      TextView_order_prompt.setText("一分耕耘一分收获，赶快去钱包数钱吧！");
      break;
    // Cancelled: the master info and buttons are hidden. The money row shows only when money is
    // positive, so an order with zero fares and no parts hides it.
    case report_status_invalid:// 取消
      findViewById(R.id.ll_help).setVisibility(View.VISIBLE);
      relative_info_master.setVisibility(View.GONE);
      relative_operation.setVisibility(View.GONE);
      if (money <= 0) {
        relative_money.setVisibility(View.GONE);
      } else {
        relative_money.setVisibility(View.VISIBLE);
      }
      titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);

      TextView_order_statu2.setText("已取消");
      TextView_order_statu1.setText("该订单已被取消");
      TextView_order_prompt.setText("非常感谢您的合作与支持");
      break;
    // Expired: every section except the status texts is hidden, and onClick also ignores all
    // clicks for this status.
    case report_status_unresolvable:// 订单过期
      findViewById(R.id.ll_help).setVisibility(View.GONE);
      relative_info_master.setVisibility(View.GONE);
      relative_operation.setVisibility(View.GONE);
      relative_money.setVisibility(View.GONE);
      titleRelative.getImageViewRight().setVisibility(View.INVISIBLE);
      TextView_order_statu2.setText("已过期");
      TextView_order_statu1.setText("该订单已过期");
      TextView_order_prompt.setText(" ");
      break;
    }
  }

  /**
   * Sizes a full-screen popup to the display's pixel width and height. Tapping the background
   * layout calls AppUtil.dismiss, while the cancel text goes through onClick, which also dismisses
   * before opening the cancel screen.
   */
  private void shouwRight(View view) {
    DisplayMetrics outMetrics = new DisplayMetrics();// 获得手机屏幕宽高
    this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
    int width = outMetrics.widthPixels;
    int height = outMetrics.heightPixels;
    // 获得popuView
    View popuView = View.inflate(this, R.layout.popwindow_cancel, null);
    TextView tv_cancel = (TextView) popuView.findViewById(R.id.pop_tv_cancel);
    tv_cancel.setOnClickListener(this);
    popuView.findViewById(R.id.rl_layout).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        AppUtil.dismiss();
      }
    });
    AppUtil.showPopupWindowFull(getApplicationContext(), view, popuView, width, height);
  }

  @Override
  public void onClick(View view) {
    // Same guard as onRefreshData. Clicks before the first fetch, or while the static record holds
    // another order, do nothing.
    if (mRptInfo == null || Integer.parseInt(mRptInfo.rptid) != intOrderID) {
      return;
    }
    // The raw status is used here without the arrived override; only onClickButtonConfirm applies
    // it.
    report_status mrStatu = report_status.valueOf(Integer.parseInt(mRptInfo.status));
    switch (mrStatu) {
    // For an expired order every click, including the cancel popup item and help, is ignored.
    case report_status_unresolvable: {

    }
      break;
    default:
      switch (view.getId()) {
      case R.id.but_order_navi: {
        onGoNavigation();
      }
        break;
      case R.id.but_express: {
        onClickQueryExpress();
      }
        break;
      case R.id.Image_call_master: {
        onCallMaster();
      }
        break;
      // The popup is dismissed first, then the cancel screen starts for a result, which
      // onActivityResult handles.
      case R.id.pop_tv_cancel: {
        AppUtil.dismiss();
        onCancelOrder();
      }
        break;
      case R.id.but_order_confirm: {
        onClickButtonConfirm(view);
      }
        break;
      case R.id.image_head_master:// 商家头像
        Intent intent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
        intent.putExtra("url", entGroupPhoto);
        startActivity(intent);
        break;
      case R.id.ll_help: {
        Intent it;
        // An issethelp of 0 opens WorkerHelpActivity, and any other value opens
        // WorkerHelpSeeActivity. Both receive the order id and the order's phone under
        // "masterPhone".
        if (mRptInfo.issethelp == 0) {
          it = new Intent(this, WorkerHelpActivity.class);
        } else {
          it = new Intent(this, WorkerHelpSeeActivity.class);
        }
        it.putExtra("orderID", intOrderID);
        it.putExtra("masterPhone", mRptInfo.phone);
        startActivity(it);
      }
        break;
      }
      break;
    }
  }

  /**
   * The confirm button's action follows the status as drawn: take the order, send departure, or
   * open the password popup to end service.
   */
  private void onClickButtonConfirm(View view) {
    // The same arrived override as onRefreshData is applied here, so the action always matches the
    // label drawn on the button.
    report_status mrStatu = report_status.valueOf(Integer.parseInt(mRptInfo.status));
    if (OrderManager.getInstance().JudgeArrived(mRptInfo) && mrStatu == report_status.report_status_confirm_part) {
      mrStatu = report_status.report_status_master_departure;
    }
    switch (mrStatu) {
    case report_status_submit:
    case report_status_wait_resolve:
      // 接单
      onRobOrder();
      break;
    case report_status_report_fixed:
    case report_status_confirm_part:
    case report_status_submit_part:
    case report_status_master_fixed:
      // On success, SendOperationQuest refetches the order, and the next render then moves to the
      // departed layout.
      SendOperationQuest(report_operation.report_op_departure);
      break;

    case report_status_master_departure:
    case report_status_master_arrived: {
      // 服务结束
      Pop_InputPassWord pop = new Pop_InputPassWord(this);
      pop.showPopMenu(view);
      pop.SetPhone(mRptInfo.phone, mRptInfo.rptid, mRptInfo.rptno);
    }
      break;
    // Other statuses have no confirm action. Most of them also hide the operation row in
    // onRefreshData.
    default:
      break;
    }
  }


  /**
   * 快递查询
   */

  private void onClickQueryExpress() {
    // The order's logistics company and tracking number are passed as the "corporation" and "code"
    // extras.
    Intent logisticsIntent = new Intent(Act_Install_Detail.this, LogisticsActivity.class);
    logisticsIntent.putExtra("corporation", mRptInfo.logistics_company);
    logisticsIntent.putExtra("code", mRptInfo.logistics_number);
    startActivity(logisticsIntent);
  }
  
  
  private void onGoNavigation() {
    try {
      // Key "A" of the address JSON is the destination longitude and key "B" the latitude. The
      // origin is MessageProtocol.latitude and longitude.
      String lng = new JSONObject(mRptInfo.address).getString("A");// 经度
      String lat = new JSONObject(mRptInfo.address).getString("B"); // 纬度
      // The com.autonavi.minimap package is preferred, then com.baidu.BaiduMap, and otherwise a
      // plain geo: view intent that any map handler may take.
      if (isAvilibleAPP(this, "com.autonavi.minimap")) {
        String uri = "androidamap://route?sourceApplication=softname&slat=" +
            MessageProtocol.latitude + "&slon=" + MessageProtocol.longitude +
            "&sname= &dlat=" + lat + "&dlon=" +
            lng + "&dname= &dev=0&m=0&t=2";
        Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(uri));
        intent.setPackage("com.autonavi.minimap");
        startActivity(intent);
      } else if (isAvilibleAPP(this, "com.baidu.BaiduMap")) {
        String uri = "intent://map/direction?" +
            "origin=latlng:" + MessageProtocol.latitude + "," + MessageProtocol.longitude + "|name:" +
            "&destination=latlng:" + lat + "," + lng + "|name:" +
            "&mode=driving&src=yourCompanyName|yourAppName#Intent;" +
            "scheme=bdapp;package=com.baidu.BaiduMap;end";
        Intent intent = Intent.getIntent(uri);
        startActivity(intent);
      } else {
        // For example, lat "31.2" and lng "121.4" give "geo:31.2,121.4".
        String uri = "geo:" + lat + "," + lng;
        Uri mUri = Uri.parse(uri);
        Intent it = new Intent("android.intent.action.VIEW", mUri);
        startActivity(it);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any exception lands here: bad address JSON, an intent URI that fails to parse, or no
      // activity to handle the intent. The dialog's confirm opens the market page for
      // com.autonavi.minimap, and cancel does nothing.
      CustomDialog.showDialogue(this, "", "是否下载高德地图?",
          "取消", "确定", new CustomDialog.ButtonCallBack() {
            @Override
            public void onCancel(View v) {

            }

            @Override
            public void onOk(View v) {
              Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
              Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
              startActivity(intent);
            }
          });
    }
  }

  /**
   * Reports whether a package is installed, by collecting the names of all installed packages and
   * checking membership. Each call walks the full package list.
   */
  private boolean isAvilibleAPP(Context context, String packageName) {
    final PackageManager packageManager = context.getPackageManager();
    List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
    List<String> pName = new ArrayList<String>();
    if (pinfo != null) {
      for (int i = 0; i < pinfo.size(); i++) {
        String pn = pinfo.get(i).packageName;
        pName.add(pn);
      }
    }
    return pName.contains(packageName);
  }

  private int getStatusBarHeight() {
    int result = 0;
    // Looks up the platform dimension "status_bar_height". The result stays 0 when the resource id
    // is not found.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Asks the socket client to take this order. A ret of -1 shows a server error and closes the
   * screen. A ret of 60001 shows the rob error, drops the order from the unconfirmed list and
   * closes the screen. A ret of 0 refetches and drops it from the list. Other codes only hide the
   * loading dialog.
   */
  private void onRobOrder() {
    showLoadingDialog();
    ClientManage.getInstance().Send_rob(String.valueOf(intOrderID), new SocketCallback() {
      @Override
      public void onSended() {}

      @Override
      public void onSuccess(GeneratedMessage head, byte[] body) {
        hideLoadingDialog();
        gybs_rsp_head hd = (gybs_rsp_head) head;
        switch (hd.getRet()) {
        case -1:
          AppUtil.makeText(Act_Install_Detail.this,
              getResources().getString(R.string.server_error));
          finish();
          break;
        case 60001:
          AppUtil.makeText(Act_Install_Detail.this,
              getResources().getString(R.string.rob_order_error));
          OrderManager.getInstance().onDelUnconFirmeOrderForId(intOrderID);
          finish();
          break;
        case 0:
          getDetailForOrder(intOrderID);
          OrderManager.getInstance().onDelUnconFirmeOrderForId(intOrderID);
          break;
        }
      }

      @Override
      public void onFailure(int statusCode) {
        // A transport failure leaves the screen open with its current data after the error toast.
        hideLoadingDialog();
        AppUtil.makeText(Act_Install_Detail.this,
            getResources().getString(R.string.server_error));
      }
    });
  }

  /**
   * Sends one operation for this order with an empty third argument. Any non-zero ret shows
   * "操作失败", while ret 0 refetches the order before showing "操作成功".
   */
  private void SendOperationQuest(final report_operation opt) {
    showLoadingDialog();

    ClientManage.getInstance().Send_OrderOperate(String.valueOf(intOrderID), opt, "",
        new SocketCallback() {
          @Override
          public void onSended() {}

          @Override
          public void onSuccess(GeneratedMessage head, byte[] body) {
            hideLoadingDialog();
            gybs_rsp_head hd = (gybs_rsp_head) head;
            if (hd.getRet() != 0) {
              AppUtil.makeText(Act_Install_Detail.this, "操作失败 !");
            } else {
              try {
                getDetailForOrder(intOrderID);
                AppUtil.makeText(Act_Install_Detail.this, "操作成功 !");
              } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "[agree]: err ");
              }
            }
          }

          @Override
          public void onFailure(int statusCode) {
            hideLoadingDialog();
            AppUtil.makeText(Act_Install_Detail.this,
                getResources().getString(R.string.server_error));
          }
        });
  }

  private void onCancelOrder() {
    Intent it = new Intent(this, OrderCancelActivity.class);
    it.putExtra("id", String.valueOf(intOrderID));
    // If OrderCancelActivity returns CancelOderActivity_OK, onActivityResult finishes this screen
    // as well.
    startActivityForResult(it, CancelOderActivity_OK);
  }

  private void onCallMaster() {
    // The number is captured before the dialog, so the call uses the phone of the record shown
    // when the dialog opened.
    final String number = mRptInfo.phone;
    CustomDialog.showDialogue(this, "", "确定呼叫" + AppUtil.formatPhone(number) + "?",
        "", "拨打", new CustomDialog.ButtonCallBack() {
          @Override
          public void onCancel(View v) {

          }

          @Override
          public void onOk(View v) {
            // The CALL_PHONE permission is only checked, never requested here. Without it the user
            // just gets a failure toast.
            if (ActivityCompat.checkSelfPermission(Act_Install_Detail.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
              AppUtil.makeText(Act_Install_Detail.this, "操作失败 ");
            } else {
              Intent intent = new Intent("android.intent.action.CALL", android.net.Uri.parse("tel:" + number));
              startActivity(intent);
            }
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A confirmed cancel closes this screen. The submit-part code refetches instead. Any other
    // pair is ignored.
    if (requestCode == CancelOderActivity_OK && resultCode == CancelOderActivity_OK) {
      finish();
    } else if (requestCode == OrderStatusSubmitPart_OK && resultCode == OrderStatusSubmitPart_OK) {
      getDetailForOrder(intOrderID);
    }
  }

  /**
   * Builds the device order for the detail screen from one repair row. Only dev_type may fail to
   * parse (the brand is then looked up under dev_type 0). type, devid, option2 and brand must be
   * numeric or this throws.
   */
  private void onStartActDetail(final int position) {
    DevRepairInfo deviceInfo = repair_list.get(position);
    DevNewOrder mOrder = new DevNewOrder();
    try {
      mOrder.dev_type = Integer.parseInt(repair_list.get(position).dev_type);
    } catch (Exception e) {}
    mOrder.type = Integer.parseInt(repair_list.get(position).type);
    mOrder.devid = Integer.parseInt(repair_list.get(position).devid);
    mOrder.maintainId = Integer.parseInt(repair_list.get(position).option2);// 抚机保养
    String brand = AccountManager.getInstance().getBrandForConfig(Integer.parseInt(deviceInfo.brand), mOrder.dev_type);
    if (TextUtils.isEmpty(brand)) {
      brand = "其他";
    }
    mOrder.name = brand + "-" + deviceInfo.model;
    mOrder.sn = deviceInfo.serial_no;
    mOrder.userDes = repair_list.get(position).user_desc;
    // The attachment JSON is parsed with Gson. A null result, as for a null string, leaves imgs
    // unset. Otherwise each picture's url is copied in order.
    Attachment atta = new Gson().fromJson(repair_list.get(position).attachment, Attachment.class);
    if (atta != null) {
      mOrder.imgs = new String[atta.pic.size()];
      for (int j = 0; j < atta.pic.size(); j++) {
        mOrder.imgs[j] = atta.pic.get(j).url;
      }
    }
    // 安装项
    if (repair_list.get(position).brief_desc != null) {
      // Install ids come from the comma-separated brief_desc. Non-numeric entries stay 0, so
      // "3,x,7" gives [3,0,7]. Because split drops trailing empty strings, "3,7," gives [3,7],
      // while an empty brief_desc gives [0].
      String[] quess = repair_list.get(position).brief_desc.split(",");
      if (quess != null && quess.length > 0) {
        mOrder.fixId = new int[quess.length];
        for (int i = 0; i < quess.length; i++) {
          try {
            mOrder.fixId[i] = Integer.parseInt(quess[i]);
          } catch (Exception e) {
          }
        }
      }
    }

    report_status mReport_status = report_status.valueOf(Integer.parseInt(mRptInfo.status));
    Intent intent = new Intent(this, Act_Order_Device_Detail.class);
    intent.putExtra("device", mOrder);
    intent.putExtra("rptid", intOrderID);
    // Edit mode is granted for statuses whose enum ordinal is from 2 through 7. The ordinal is
    // passed in any case, under "status".
    if (mReport_status != null && mReport_status.ordinal() > 1 &&
        mReport_status.ordinal() < 8) {
      intent.putExtra("edit", true);
    }
    if (mReport_status != null) {
      intent.putExtra("status", mReport_status.ordinal());
    }
    startActivity(intent);
  }

  /** 获取订单详情 */
  private void getDetailForOrder(int ids) {
    RequestParams params = new RequestParams();
    params.put("rptid", ids + "");
    // GETs C.php.get_rptinfos with this rptid. The body is parsed into RptDetailData, and only a
    // ret of 0 with data is used. Each record whose rptid equals intOrderID replaces mRptInfo and
    // triggers a redraw. Parse errors are printed, and HTTP failures are ignored, so the screen
    // keeps its last render.
    RequestClient.request(Constant.REQUEST_GET, C.php.get_rptinfos, params,
        new AsyncHttpResponseHandler_Coustom(this) {

          @Override
          public void onSuccess(int statusCode, String content) {
            super.onSuccess(statusCode, content);
            LogUtil.e(TAG, "[getRptRel] content: " + content);
            try {
              RptDetailData result = new Gson().fromJson(content, RptDetailData.class);
              if (result.ret == 0) {
                if (result.data != null) {
                  for (RptData rl : result.data) {
                    // Records are matched on intOrderID rather than on the ids argument. Every
                    // caller in this class passes intOrderID.
                    if (Integer.parseInt(rl.rptid) == intOrderID) {
                      mRptInfo = rl;
                      onRefreshData();
                    }
                  }
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onFailure(Throwable error, String content) {}
        });
  }

  @Override
  public void onClickService() {
    // Opens the device detail screen for the first repair row. This throws if repair_list is null
    // or empty.
    onStartActDetail(0);
  }

  @Override
  public void onSucess() {
    // Refetches the order, so the next render reflects the status the server reports.
    getDetailForOrder(intOrderID);
  }

  /**
   * One row per repair_list entry. getItem and getItemId are placeholders, so rows are addressed
   * only by position.
   */
  private class MyAdapter extends BaseAdapter {
    /**
     * One shared holder is reassigned on every getView, so it is only meaningful during a single
     * call.
     */
    ViewHolder holder;

    @Override
    public int getCount() {
      return repair_list == null ? 0 : repair_list.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
      if (repair_list != null && repair_list.size() != 0) {
        if (convertView == null) {
          holder = new ViewHolder();
          // Freshly inflated rows cache their views in a ViewHolder stored as the view's tag.
          // Recycled rows read that holder back.
          convertView = View.inflate(Act_Install_Detail.this, R.layout.item_repair_order, null);
          holder.eqName = (TextView) convertView.findViewById(R.id.TextView_name); //设备名
          holder.tv_number = (TextView) convertView.findViewById(R.id.TextView_sn);
          holder.tv_diagnosis = (TextView) convertView.findViewById(R.id.textview_diagnosis); // 故障诊断
          holder.tv_que = new TextView[4]; // 问题
          holder.tv_que[0] = (TextView) convertView.findViewById(R.id.textview_que1);
          holder.tv_que[1] = (TextView) convertView.findViewById(R.id.textview_que2);
          holder.tv_que[2] = (TextView) convertView.findViewById(R.id.textview_que3);
          holder.tv_que[3] = (TextView) convertView.findViewById(R.id.textview_que4);
          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }
        DevRepairInfo itemOrder = repair_list.get(position);
        // The brand name is looked up by brand and dev_type, both parsed as ints, and falls back
        // to "其他" when the lookup returns empty.
        String brand = AccountManager.getInstance().getBrandForConfig(Integer.parseInt(itemOrder.brand),
            Integer.parseInt(itemOrder.dev_type));
        if (TextUtils.isEmpty(brand)) {
          brand = "其他";
        }
        holder.eqName.setText(brand + "-" + itemOrder.model);
        if (TextUtils.isEmpty(itemOrder.serial_no)) {
          holder.tv_number.setText("未填写");
        } else {
          holder.tv_number.setText(itemOrder.serial_no);
        }
        // Tag slots are limited to four. Install options come first, then the maintenance option
        // when option2 > 0. Empty entries are skipped, so "3,,7" fills two slots. A fifth tag or
        // any non-numeric id lands in the catch, which hides the slots not filled yet.
        String[] quess = itemOrder.brief_desc == null ? new String[0] : itemOrder.brief_desc.split(",");
        // The label depends on the order status. It is blank before the order is taken, "已记录" when
        // paid or later by ordinal or when invalid, and "服务记录" otherwise.
        report_status status = report_status.valueOf(Integer.parseInt(mRptInfo.status));
        if (status.ordinal() == report_status.report_status_wait_resolve.ordinal() || status.ordinal() == report_status.report_status_submit.ordinal()) {
          holder.tv_diagnosis.setText(" ");
        } else if (status.ordinal() >= report_status.report_status_pay_finished.ordinal() || status.ordinal() == report_status.report_status_invalid.ordinal()) {
          holder.tv_diagnosis.setText("已记录");
        } else {
          holder.tv_diagnosis.setText("服务记录");
        }
        holder.tv_diagnosis.setTextColor(Color.rgb(102, 102, 102));

        int j = 0;
        int i = 0;
        try {
          for (i = 0; i < quess.length; i++) {
            LogUtil.d(TAG, "quess: " + quess[i]);
            if (TextUtils.isEmpty(quess[i])) {
              continue;
            }
            holder.tv_que[j].setText(AccountManager.getInstance().getConfForInstallOption(Integer.parseInt(quess[i]), Integer.parseInt(itemOrder.dev_type)));
            holder.tv_que[j].setBackgroundResource(R.drawable.selector_item_install_des);
            holder.tv_que[j].setVisibility(View.VISIBLE);
            j++;
          }
          if (Integer.parseInt(itemOrder.option2) > 0) {
            holder.tv_que[j].setText(AccountManager.getInstance().getConfForMainOption(Integer.parseInt(itemOrder.option2), Integer.parseInt(itemOrder.dev_type)));
            holder.tv_que[j].setBackgroundResource(R.drawable.selector_item_que_main_focu);
            holder.tv_que[j].setVisibility(View.VISIBLE);
            j++;
          }
          // Slots left over are made INVISIBLE rather than GONE, so the row keeps its layout. For
          // example, two install tags and an option2 of 0 hide slots 2 and 3.
          for (i = j; i < 4; i++) {
            holder.tv_que[i].setVisibility(View.INVISIBLE);
          }
        } catch (Exception e) {
          for (i = j; i < 4; i++) { // only the slots not filled yet
            holder.tv_que[i].setVisibility(View.INVISIBLE);
          }
        }

        // Set on every bind so a recycled row opens the position it now shows, while mRptInfo holds
        // this screen's order.
        convertView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Rows open the detail screen only while the static record still belongs to this
            // screen's order.
            if (Integer.parseInt(mRptInfo.rptid) == intOrderID) {
              onStartActDetail(position);
            }
          }
        });
      }

      return convertView;
    }

    /**
     * Caches the row's name, serial, diagnosis and four tag views, so that recycled rows skip
     * findViewById.
     */
    class ViewHolder {
      TextView eqName;
      TextView tv_number;
      TextView tv_diagnosis; //故障诊断
      TextView[] tv_que; //问题
    }
  }
}
