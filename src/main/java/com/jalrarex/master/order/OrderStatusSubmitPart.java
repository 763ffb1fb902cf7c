/*
 * Shows a repair order's parts quote, grouped by device, lets the technician edit it, and submits
 * it. initViews reads the order id and the "show" flag from the intent. It builds mPartList by
 * parsing each repair entry's JSON part list from the static Act_Order_Detail.mRptInfo and binds
 * it to an expandable list in which each group is a device and each child is a part. The total is
 * car fare plus upkeep plus the sum of count × price. calAll recomputes it after every count
 * change, after the car fare arrives from the server, and after the diagnosis, part-picking and
 * cost screens return through onActivityResult with request codes 0, 1 and 2. submitPart sends
 * mPartList and the upkeep as JSON; on success it sets result 2 and finishes, and "show" true
 * turns the screen read-only.
 */
package com.jalrarex.master.order;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.Base;

import com.google.gson.Gson;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.DialogUtil;
import com.jalrarex.common.GybsExpandableListView;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.common.model.DevDiagnose;
import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.shop.ui.NumSelector;
import com.jalrarex.master.shop.ui.NumSelector.OnNumItemClickListener;
import com.jalrarex.master.storage.StorageManageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import report.Report;

/**
 * Also registers with BCDispatch, so that a cancel notification for this same order closes the
 * screen.
 */
public class OrderStatusSubmitPart extends BaseActivity implements OnClickListener, BCInterface {
    public static final String        TAG                       = "OrderStatusSubmitPart";

    /**
     * Order id taken from the "id" extra; it is sent with each request and compared against cancel
     * notifications in processMsg.
     */
    protected String                  m_id;

    private GybsExpandableListView    exList;
    private TitleRelativeLayout       titleRelative;

    private Button                    confirm;
    private TextView                  TextView_Carfare;
    TextView                          m_upkeep;
    private TextView                  order_submit_part_upkeep_add;
    private ImageView                 order_submit_part_upkeep_right;
    private RelativeLayout            rl_upkeep;
    /**
     * Amounts are held as integers and shown through AppUtil.formatNumber(value, 100); this fare
     * starts from the report and is replaced by the server value in getCareFare.
     */
    private int                       mIntCareFare;
    /**
     * Holds one DevDiagnose per repair_list entry, in the same order. calParts and getGroupView
     * index both lists with the same position, so they must stay aligned.
     */
    private List<DevDiagnose>         mPartList                 = new ArrayList<DevDiagnose>();
    TextView                          m_total;

    /**
     * The group whose add button was tapped last; the part pickers receive it as "gp" and hand it
     * back.
     */
    int                               m_group;
    private MyExpandableListAdapter   adapter;
    TextView                          tv_diagnose;
    /**
     * Read-only mode from the "show" extra: it hides the confirm button, the count selectors and
     * the add controls, and skips the car fare request.
     */
    boolean                           isShow                    = false;

    /**
     * Both bounds start at 0 and change only when the cost screen returns; they are passed back to
     * it on the next open.
     */
    int                               m_min                     = 0;
    int                               m_max                     = 0;
    /**
     * Upkeep amount; whether it is above 0 decides if the row opens the editor or a separate add
     * control is shown.
     */
    int                               nUpKeep                   = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_order_submit_part);
        // Registers before initViews because initViews may finish early, and onDestroy always
        // unregisters.
        BCDispatch.getInstance().register(this);
        initViews();
        // initViews calls finish when the report data is missing, so isFinishing keeps the fare
        // request from being sent in that case.
        if (!isShow && !isFinishing()) {
            getCareFare();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BCDispatch.getInstance().unRegister(this);
    }

    @Override
    public Boolean processMsg(BCTask task, Object... data) {
        Boolean ret = false;
        switch (task) {
        case OrderCancelResult:
            // data[0] is cast to String, so a notification carrying another type there would throw
            // here.
            if (data[0] != null) {
                String id = (String) data[0];
                if (id.equals(m_id)) {
                    finish();
                    ret = true;
                }
            }
            break;
        default:
            break;
        }

        return ret;
    }

    private void initViews() {
        Bundle bd = getIntent().getExtras();
        m_id = bd.getString("id");
        // Without the "show" extra, the flag defaults to false, which means edit mode.
        isShow = bd.getBoolean("show", false);
        // The part groups and the totals are built from this static report, so the screen shows a
        // refresh hint and closes when it is absent.
        if ((Act_Order_Detail.mRptInfo == null) || (Act_Order_Detail.mRptInfo.repair_list == null)) {
            AppUtil.makeText(this, "数据异常，请刷新！");
            finish();
            return;
        }
        titleRelative = (TitleRelativeLayout) findViewById(R.id.title_layout);
        titleRelative.setTitleText(getResources().getString(R.string.order_partlist));
        titleRelative.getTitleLeft().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderStatusSubmitPart.this.finish();
            }
        });
        titleRelative.getTitleRight().setVisibility(View.GONE);
        titleRelative.getTitleLeft().setFocusable(true);
        titleRelative.getTitleLeft().setFocusableInTouchMode(true);
        titleRelative.getTitleLeft().requestFocus();

        // Each repair entry stores its parts as JSON text in part_list. The entry's devid string
        // is parsed into an int, which throws NumberFormatException if it is not numeric.
        for (int i = 0; i < Act_Order_Detail.mRptInfo.repair_list.size(); i++) {
            DevRepairInfo rp = Act_Order_Detail.mRptInfo.repair_list.get(i);
            Gson gson = new Gson();
            DevDiagnose dd = gson.fromJson(rp.part_list, DevDiagnose.class);
            dd.devid = Integer.parseInt(Act_Order_Detail.mRptInfo.repair_list.get(i).devid);
            dd.master_desc = rp.master_desc;
            mPartList.add(dd);
        }

        exList = (GybsExpandableListView) findViewById(R.id.ex_list);
        adapter = new MyExpandableListAdapter();
        exList.setAdapter(adapter);
        // Returning true consumes group clicks, so the groups expanded below can never be
        // collapsed by the user.
        exList.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        for (int i = 0; i < mPartList.size(); i++) {
            exList.expandGroup(i);
        }

        TextView distance = (TextView) findViewById(R.id.distance);
        // The check `!(dis >= 0.1)` also catches NaN. For example, 0.04 becomes "0.1 公里" and 3.26
        // becomes "3.3 公里".
        double dis = Double.parseDouble(Act_Order_Detail.mRptInfo.distance);
        if (!(dis >= 0.1)) {
            dis = 0.1;
        }
        distance.setText(String.format("%.1f", dis) + " 公里");
        
        TextView_Carfare = (TextView) findViewById(R.id.car_fare);
        mIntCareFare = Integer.parseInt(Act_Order_Detail.mRptInfo.car_fare);
        TextView_Carfare.setText("￥" + AppUtil.formatNumber(mIntCareFare, 100));

        m_total = (TextView) findViewById(R.id.total);

        // The same parsed upkeep feeds both the label and the total computed by calAll below.
        nUpKeep = Integer.parseInt(Act_Order_Detail.mRptInfo.upkeep);
        m_upkeep = (TextView) findViewById(R.id.upkeep);
        m_upkeep.setText("￥" + AppUtil.formatNumber(nUpKeep, 100));
        order_submit_part_upkeep_add = (TextView) findViewById(R.id.order_submit_part_upkeep_add);
        order_submit_part_upkeep_right = (ImageView) findViewById(R.id.order_submit_part_upkeep_right);
        rl_upkeep = (RelativeLayout) findViewById(R.id.rl_upkeep);

        confirm = (Button) findViewById(R.id.confirm);

        // Must run after m_total and confirm are looked up, because calAll writes to both.
        calAll();

        findViewById(R.id.diagnose).setOnClickListener(this);
       
        // The diagnose button is hidden right after its listener is attached, so only the status
        // text in tv_diagnose remains visible.
        findViewById(R.id.diagnose).setVisibility(View.GONE);
        tv_diagnose = (TextView) findViewById(R.id.tip_diagnose);
        checkDiagnose();

        // Read-only mode only colours the total. Edit mode wires confirm and either the
        // existing-upkeep row (upkeep above 0) or the add link (upkeep 0).
        if (isShow) {
            confirm.setVisibility(View.GONE);
            m_total.setTextColor(getResources().getColor(R.color.color_font_orange));
        }
        else {
            confirm.setOnClickListener(this);
            if (nUpKeep > 0) {
                rl_upkeep.setOnClickListener(this);
                m_upkeep.setTextColor(getResources().getColor(R.color.color_font_orange));
                order_submit_part_upkeep_right.setVisibility(View.VISIBLE);               
            }
            else {
                order_submit_part_upkeep_add.setVisibility(View.VISIBLE);
                order_submit_part_upkeep_add.setOnClickListener(this);
            }
        }
    }

    /**
     * Appends one fixed part with count 1 and price 30 to the given group; it recomputes no total
     * and refreshes no list.
     */
    private void addPart(int groupPosition) {
        PartInfo info = new PartInfo();
        info.url = "";
        
        info.id = "1000";
        info.name = "润滑油";
        info.from = 1;
        info.count = 1;
        info.price = 30;
        mPartList.get(groupPosition).part_list.add(info);
    }

    private void removePart(int groupPosition, int childPosition) {
        mPartList.get(groupPosition).part_list.remove(childPosition);
    }

    /**
     * Marks the order as diagnosed only when every device has a non-empty master_desc; with no
     * devices at all the loop finds nothing and shows "已诊断".
     */
    private void checkDiagnose() {
        boolean diag = true;
        for (int i = 0; i < mPartList.size(); i++) {
            if (mPartList.get(i).master_desc.equals("")) {
                diag = false;
                break;
            }
        }
        if (diag) {
            tv_diagnose.setText("已诊断");
        }
        else {
            tv_diagnose.setText("未诊断");
        }
    }

    /**
     * Example: car fare 1500, upkeep 2000 and one part of 2 × 3000 give 9500, shown as
     * formatNumber(9500, 100). Confirm stays disabled whenever the sum is 0 or less.
     */
    private void calAll() {
        int tot = mIntCareFare + nUpKeep;
        tot += calParts();
        if (tot <= 0) {
            confirm.setEnabled(false);
        }
        else {
            confirm.setEnabled(true);
        }
        m_total.setText("￥" + AppUtil.formatNumber(tot, 100));
    }

    /**
     * Loops over repair_list's size but reads mPartList, which relies on the two lists having the
     * same length. A null part_list is replaced with an empty list and adds nothing, so the first
     * calAll in initViews leaves every group with a list that later merges can append to.
     */
    private int calParts() {
        int tot = 0;

        for (int i = 0; i < Act_Order_Detail.mRptInfo.repair_list.size(); i++) {
            // 主机
            DevDiagnose dd = mPartList.get(i);
            if (dd.part_list == null) {
                dd.part_list = new ArrayList<PartInfo>();
                continue;
            }
            for (int j = 0; j < dd.part_list.size(); j++) {
                PartInfo info = dd.part_list.get(j);
                tot += info.count * info.price;
            }
        }

        return tot;
    }

    @Override
    public void onClick(View v) {
        // Each target launches a screen whose result comes back through onActivityResult, except
        // confirm, which submits directly.
        switch (v.getId()) {
        case R.id.diagnose:
            Intent diagnoseIntent = new Intent(this, OrderStatusDiagnose.class);
            diagnoseIntent.putExtra("id", m_id);
            if (isShow) {
                diagnoseIntent.putExtra("show", true);
            }
            else {
                diagnoseIntent.putExtra("show", false);
            }
            // 诊断结果同步
            ArrayList<String> diagnose = new ArrayList<String>();
            for (int i = 0; i < mPartList.size(); i++) {
                diagnose.add(mPartList.get(i).master_desc);
            }
            diagnoseIntent.putStringArrayListExtra("diagnose", diagnose);
            startActivityForResult(diagnoseIntent, 0);
            break;
        case R.id.rl_upkeep:
            // Opens the cost editor with request code 2, passing the current bounds and upkeep;
            // the add link below does the same thing.
            Intent editCostIntent = new Intent(this, OrderStatusSubmitCost.class);
            editCostIntent.putExtra("id", m_id);
            editCostIntent.putExtra("min", m_min);
            editCostIntent.putExtra("max", m_max);
            editCostIntent.putExtra("cur", nUpKeep);
            startActivityForResult(editCostIntent, 2);
            break;
        case R.id.order_submit_part_upkeep_add:
           Intent addCostIntent = new Intent(this, OrderStatusSubmitCost.class);
           addCostIntent.putExtra("id", m_id);
           addCostIntent.putExtra("min", m_min);
           addCostIntent.putExtra("max", m_max);
           addCostIntent.putExtra("cur", nUpKeep);
           startActivityForResult(addCostIntent, 2);
           break;  
        case R.id.confirm:
            // Disabled before sending to block repeat submissions; both callbacks in submitPart
            // enable it again.
            v.setEnabled(false);
            submitPart();
            break;

        default:
            break;
        }
    }

    // 获取车费
    private void getCareFare() {
        // Replaces the fare taken from the report with the server value and recomputes the total.
        // A non-zero ret shows a toast; status codes 2 and 1 map to two messages, and any other
        // code fails silently.
        ClientManage.getInstance().Send_getCareFare(m_id, new SocketCallback() {

            @Override
            public void onSended() {
                LogUtil.d(TAG, "[getCostRange] request");
            }

            @Override
            public void onSuccess(GeneratedMessage head, byte[] body) {
                Base.gybs_rsp_head hd = (Base.gybs_rsp_head) head;

                if (hd.getRet() != 0) {
                    AppUtil.makeText(OrderStatusSubmitPart.this, "获取失败 ");
                }
                else {
                    try {
                        Report.report_getinfo_rsp bd = Report.report_getinfo_rsp.parseFrom(body);
                        LogUtil.i(TAG, "[getCareFare:]" + bd.toString());
                        mIntCareFare = bd.getCarefare();
                        // The same total shown with a different yuan sign and a space after it,
                        // unlike the initViews label.
                        if (TextView_Carfare != null) {
                            TextView_Carfare.setText("¥ " + AppUtil.formatNumber(mIntCareFare, 100));
                        }
                        calAll();
                    }
                    catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "[getCostRange]: err ");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode) {
                if (statusCode == 2) {
                    AppUtil.makeText(OrderStatusSubmitPart.this, getResources().getString(R.string.server_hint6));
                }
                if (statusCode == 1) {
                    AppUtil.makeText(OrderStatusSubmitPart.this, getResources().getString(R.string.server_error));
                }
            }
        });
    }

    /**
     * Builds the payload by concatenation, for example {"upkeep":2000,"part_lists":[...]}, where
     * the list is every DevDiagnose in group order as Gson serializes it, including devid and
     * master_desc.
     */
    public void submitPart() {
        Gson gs = new Gson();
        String json = gs.toJson(mPartList);
        String jstr = "{\"upkeep\":" + nUpKeep + ",\"part_lists\":" + json + "}";
        showLoadingDialog();
        ClientManage.getInstance().Send_OrderOperate(m_id, Report.report_operation.report_op_submit_part, jstr, new SocketCallback() {

            @Override
            public void onSuccess(GeneratedMessage head, byte[] body) {
                hideLoadingDialog();
                // Re-enabled on every response so that a failed or rejected submit can be retried.
                confirm.setEnabled(true);
                Base.gybs_rsp_head hd = (Base.gybs_rsp_head) head;

                if (hd.getRet() != 0) {
                    AppUtil.makeText(OrderStatusSubmitPart.this, "操作失败 ");
                }
                else {
                    try {
                        // Parsing only checks that the body is well-formed. If it fails, the
                        // loading dialog is already hidden and the screen stays open with just a
                        // log line.
                        Report.report_operation_rsp.parseFrom(body);
                        AppUtil.makeText(OrderStatusSubmitPart.this, "报价成功 !");
                        // Result code 2 tells the caller that the quote was submitted.
                        setResult(2);
                        finish();
                    }
                    catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "[arrive]: err ");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode) {
                confirm.setEnabled(true);
                hideLoadingDialog();
                if (statusCode == 2) {
                    AppUtil.makeText(OrderStatusSubmitPart.this, getResources().getString(R.string.server_hint6));
                }
                if (statusCode == 1) {
                    AppUtil.makeText(OrderStatusSubmitPart.this, getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onSended() {
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 诊断结果
        if (requestCode == 0 && resultCode == 0) {
            if (data != null) {
                ArrayList<String> diagnose = data.getExtras().getStringArrayList("diagnose");
                for (int i = 0; i < diagnose.size(); i++) {
                    mPartList.get(i).master_desc = diagnose.get(i);
                }
                checkDiagnose();
            }
        }
        // 购买配件
        else if (requestCode == 1 && resultCode == 1) {
            if (data != null) {
                int gp = data.getExtras().getInt("gp");
                ArrayList<PartInfo> retList = (ArrayList<PartInfo>) data.getExtras().getSerializable("list");
                if (retList != null) {
                    if (retList.size() > 0) {
                        // 检查是否存在
                        List<String> checkList = new ArrayList<String>();
                        for (PartInfo item : mPartList.get(gp).part_list) {
                            checkList.add(item.id);
                        }
                        for (PartInfo item : retList) {
                            if (!checkList.contains(item.id)) {
                                checkList.add(item.id);
                                mPartList.get(gp).part_list.add(item);
                            }
                            else {
                                // 存在，则增加
                                for (int i = 0; i < mPartList.get(gp).part_list.size(); i++) {
                                    PartInfo pt = mPartList.get(gp).part_list.get(i);
                                    if (item.id.equals(mPartList.get(gp).part_list.get(i).id)) {
                                        pt.count += item.count;
                                        mPartList.get(gp).part_list.set(i, pt);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs even when nothing was returned. Re-expanding keeps the group open after the
                // list refreshes.
                calAll();
                exList.expandGroup(gp);
                adapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == 2 && resultCode == 2) {
            if (data != null) {
                m_min = data.getIntExtra("min", 0);
                m_max = data.getIntExtra("max", 0);
                nUpKeep = data.getIntExtra("cur", 0);
                
                m_upkeep.setText("￥" + AppUtil.formatNumber(nUpKeep, 100));
                order_submit_part_upkeep_add.setVisibility(View.GONE);
                rl_upkeep.setOnClickListener(this);
                m_upkeep.setTextColor(getResources().getColor(R.color.color_font_orange));
                order_submit_part_upkeep_right.setVisibility(View.VISIBLE);
                
                calAll();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Groups are mPartList entries and children are their parts. Views are inflated fresh on each
     * call and convertView is ignored, so the listeners always capture the current PartInfo.
     */
    private class MyExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            DevDiagnose dd = mPartList.get(groupPosition);
            return dd.part_list.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions, and hasStableIds below reports true.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            DevDiagnose dd = mPartList.get(groupPosition);
            return dd.part_list == null ? 0 : dd.part_list.size();
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = View.inflate(OrderStatusSubmitPart.this, R.layout.item_order_submit_part2, null);
            final PartInfo info = (PartInfo) getChild(groupPosition, childPosition);
            TextView partName = (TextView) view.findViewById(R.id.part_name);
            partName.setText(info.name);
            final TextView partCount = (TextView) view.findViewById(R.id.part_count);
            partCount.setText("x" + info.count);
            final TextView partTotal = (TextView) view.findViewById(R.id.part_total);
            ImageView pic = (ImageView) view.findViewById(R.id.pic);
            // An empty url means no picture, so the image view keeps its layout default.
            if (!info.url.equals("")) {
                ImageLoader.getInstance().displayImage(info.url, pic);
            }
            // This label shows the unit price, not count × price; only the overall total in calAll
            // multiplies by count.
            partTotal.setText("¥" + AppUtil.formatNumber(info.price, 100));
            View v = view.findViewById(R.id.part_line);
            // The separator line is hidden under the last child of each group.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                v.setVisibility(View.GONE);
            }
            else {
                v.setVisibility(View.VISIBLE);
            }

            final NumSelector part_total_numselector = (NumSelector) view.findViewById(R.id.part_total_numselector);
            part_total_numselector.setBuyNumber(info.count);
            part_total_numselector.setAccEnable(false);
            // In read-only mode the plain "x" count text replaces the selector.
            if (isShow) {
                part_total_numselector.setVisibility(View.GONE);
                partCount.setVisibility(View.VISIBLE);
            }
            else {
                partCount.setVisibility(View.GONE);
                part_total_numselector.setOnNumItemClickListener(new OnNumItemClickListener() {
                    @Override
                    public void OnNumItemAccClick(NumSelector view, int number) {
                        // The count never drops below 1 by decrementing. At 1, a confirmation
                        // dialog instead removes this PartInfo object from its group and refreshes
                        // the list.
                        if (info.count > 1) {
                            info.count--;
                            // The text is updated even though partCount is hidden in edit mode,
                            // and it loses its "x" prefix.
                            partCount.setText("" + info.count);
                            partTotal.setText("¥" + AppUtil.formatNumber(info.price, 100));
                            calAll();
                            part_total_numselector.setBuyNumber(info.count);
                        }
                        else {
                            CustomDialog.showDialogue(OrderStatusSubmitPart.this, "", "确定删除该配件", new CustomDialog.ButtonCallBack() {
                                @Override
                                public void onOk(View v) {
                                    DevDiagnose dd = mPartList.get(groupPosition);
                                    dd.part_list.remove(info);
                                    calAll();

                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onCancel(View v) {
                                }
                            });
                        }

                    }

                    @Override
                    public void OnNumItemAddClick(NumSelector view, int number) {
                        // Each part's count is capped at 50; taps beyond that do nothing.
                        if (info.count < 50) {
                            info.count++;
                            partCount.setText("" + info.count);
                            partTotal.setText("¥" + AppUtil.formatNumber(info.price, 100));
                            calAll();
                            part_total_numselector.setBuyNumber(info.count);
                        }
                    }
                });
            }

            return view;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mPartList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mPartList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int gp, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = View.inflate(OrderStatusSubmitPart.this, R.layout.item_order_submit_part1, null);
            ImageView iv = (ImageView) view.findViewById(R.id.status_ioc);
            if (isExpanded) {
                iv.setImageResource(R.drawable.tab_bxjd_02);
            }
            else {
                iv.setImageResource(R.drawable.tab_bxjd_01);
            }
            TextView eqName = (TextView) view.findViewById(R.id.eq_name);
            DevRepairInfo de = Act_Order_Detail.mRptInfo.repair_list.get(gp);
            String brand = AccountManager.getInstance().getBrandForConfig(Integer.parseInt(de.brand), Integer.parseInt(de.dev_type));
            if (TextUtils.isEmpty(brand)) {
                brand = "其他";
            }
            eqName.setText(brand + " " + de.model);
            TextView eqSN = (TextView) view.findViewById(R.id.eq_serial);
            if (TextUtils.isEmpty(de.serial_no)) {
                eqSN.setText("机器编号：未填写");
            }
            else {
                eqSN.setText("机器编号：" + de.serial_no);
            }
            TextView addPartView = (TextView) view.findViewById(R.id.add_part);
            if (isShow) {
                addPartView.setVisibility(View.GONE);
            }
            else {
                // Records which group the add button was in before opening the dialog, because the
                // dialog's listeners read m_group only when clicked.
                addPartView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_group = gp;
                        showAddDialog();
                    }
                });
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * The dialog is created once and reused; its listeners read m_group at click time, so they
     * always target the most recently tapped group.
     */
    private Dialog partsAddDialog;
    private void showAddDialog() {
        if (partsAddDialog == null) {
            View dialog_parts_add = View.inflate(getApplicationContext(), R.layout.dialog_parts_add, null);
            partsAddDialog = DialogUtil.getSimpleDialog(this, dialog_parts_add);
            
            TextView shop = (TextView) dialog_parts_add.findViewById(R.id.dialog_parts_add_shop_tv);
            TextView mybox = (TextView) dialog_parts_add.findViewById(R.id.dialog_parts_add_mybox_tv);
            shop.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // Both choices start request code 1 with "gp"; the returned "gp" picks the
                    // group to merge into in onActivityResult. The storage screen also receives
                    // "select" true.
                    Intent intent = new Intent(getApplicationContext(), ShopPartsActivity.class);
                    intent.putExtra("gp", m_group);
                    startActivityForResult(intent, 1);
                    partsAddDialog.dismiss();
                }
            });
            
            mybox.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(OrderStatusSubmitPart.this, StorageManageActivity.class);
                    intent.putExtra("select", true);
                    intent.putExtra("gp", m_group);
                    startActivityForResult(intent, 1);
                    partsAddDialog.dismiss();
                }
            });
        }
        // Guards against showing the already visible dialog a second time.
        if (!partsAddDialog.isShowing()) {
            partsAddDialog.show();
        }
    }
}
