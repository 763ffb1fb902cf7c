/*
 * Shows an order's status history as a timeline grouped by day. initViews parses time and status
 * pairs from Act_Order_Detail.mRptInfo, sorts them by time key, and walks them once to build mData
 * (day to rows) and groupList (days in the order met). Each row's text depends on its status and
 * on earlier entries. The adapter reads both lists back to front, so the latest day, and the
 * latest row within each day, come first; every group is expanded.
 */
package com.jalrarex.master.order;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.DateUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.TitleRelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import report.Report;

public class OrderDetailOps extends BaseOrderActivity implements View.OnClickListener {
    public static final String TAG = "OrderDetailOps";
    private ExpandableListView exList;

    private MyExpandableListAdapter adapter;

    /**
     * Keyed by "yyyy-MM-dd"; each day's rows are in ascending time order.
     */
    private Map<String, List<String>> mData = new TreeMap<>();

    /**
     * Days in the order they were first met, which is ascending because entries are walked in
     * sorted order.
     */
    List<String> groupList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_order_detail_ops);

        initViews();
    }

    private void initViews() {
        TitleRelativeLayout layout = (TitleRelativeLayout) findViewById(R.id.trl_layout);
        layout.getTitleLeft().setOnClickListener(this);

        if (getIntent() != null) {
            // orderid is an int extra (0 if missing), kept as text in m_id.
            m_id = String.valueOf(getIntent().getIntExtra("orderid", 0));
            if (Act_Order_Detail.mRptInfo == null) {
                AppUtil.makeText(this, "数据异常，请刷新！");
                // finish() does not end this method; the null check inside the try returns before
                // any JSON is read.
                finish();
            }
        }

        exList = (ExpandableListView) findViewById(R.id.ex_list);
        adapter = new MyExpandableListAdapter();

        Map<String, Integer> tmpMap = new TreeMap<>();
        try {

            if (Act_Order_Detail.mRptInfo == null) {
                // Returning here leaves the list without an adapter, so it stays empty.
                return;
            }
            JSONObject obj = new JSONObject(Act_Order_Detail.mRptInfo.status_chg_table);
            // The outer text is a JSON object whose "status_chg_table" field holds the array, read
            // as text and parsed again.
            JSONArray jsonArray = new JSONArray(obj.getString("status_chg_table"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                // Keys are time as text; two entries with the same time keep only the later
                // status.
                tmpMap.put("" + jsonObj.getLong("time"), jsonObj.getInt("status"));
            }

            System.out.println(jsonArray);
        } catch (Exception e) {
            // On a parse error, entries read before it are kept and still shown.
            e.printStackTrace();
        }

        // Keys sort as text, so the order follows time only when all timestamps have the same
        // number of digits; e.g. "1000" sorts before "999". An empty map comes back as null and
        // the block below is skipped.
        tmpMap = mapSortByKey(tmpMap);

        if (tmpMap != null) {
            int offerTimes = 0;
            boolean isRepair = false;
            for (Map.Entry<String, Integer> entry : tmpMap.entrySet()) {
                String day = DateUtil.getDateToStringWithFormat(Long.parseLong(entry.getKey()), "yyyy-MM-dd");
                List<String> listDate = mData.get(day);
                // The first entry of a day starts a new row list and adds the day to groupList.
                if (listDate == null) {
                    listDate = new ArrayList();
                    groupList.add(day);
                }

                // Once an arrival entry is seen, isRepair stays true for every later entry.
                if (entry.getValue() == Report.report_status.report_status_master_arrived.getNumber()) {
                    isRepair = true;
                }
                String statusText;
                if (entry.getValue() == Report.report_status.report_status_confirm_part.getNumber()) {
                    if (isRepair) {
                        statusText = "报价确认，开始维修";
                    } else {
                        statusText = OrderManager.getStatusString(entry.getValue());
                    }
                }else if (entry.getValue() == Report.report_status.report_status_submit_part.getNumber()) {
                    // offerTimes counts part-submission entries: the first reads "已报价，待确认", the
                    // second and later "重新报价，待确认".
                    if (++offerTimes >= 2) {
                        statusText = "重新报价，待确认";
                    }else{
                        statusText = "已报价，待确认";
                    }
                }else {
                    statusText = OrderManager.getStatusString(entry.getValue());

                }
                listDate.add(DateUtil.getDateToStringWithFormat(Long.parseLong(entry.getKey()), "HH:mm:ss")
                        + " " + statusText);

                // Needed for a new day's list; for a day already present it stores the same list
                // again.
                mData.put(day, listDate);
            }
            exList.setAdapter(adapter);

            // Expanding every group shows all rows without any taps.
            for (int i = 0; i < groupList.size(); i++) {
                exList.expandGroup(i);
            }
        }

    }

    /**
     * 使用Map按key进行排序
     *
     * @param unsort_map
     * @return
     */
    private SortedMap<String, Integer> mapSortByKey(Map<String, Integer> unsort_map) {

        // Sorted keys go into a TreeMap, which orders String keys the same way. tailMap from
        // firstKey is a view of the whole map; empty input gives null.
        TreeMap<String, Integer> result = new TreeMap<>();

        Object[] unsort_key = unsort_map.keySet().toArray();
        Arrays.sort(unsort_key);

        for (int i = 0; i < unsort_key.length; ++i) {
            result.put(unsort_key[i].toString(), unsort_map.get(unsort_key[i]));
        }

        return result == null ? null : (result.size() > 0 ? result.tailMap(result.firstKey()) : null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_iv_left:
                this.finish();
                break;
            default:
                break;
        }
    }


    private class MyExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Groups are read back to front: with groupList [d1, d2, d3], position 0 maps to d3.
            String key = groupList.get(groupList.size() - 1 - groupPosition);
            List<String> rows = mData.get(key);
            // Rows are reversed the same way, so the latest time in a day is child 0.
            return rows.get(rows.size() - 1 - childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            String key = groupList.get(groupList.size() - 1 - groupPosition);
            return mData.get(key).size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            // A fresh row is inflated on each call, so the hidden line views never carry over to
            // another row.
            View view = View.inflate(OrderDetailOps.this, R.layout.item_order_detail_ops2,
                    null);
            View lt = view.findViewById(R.id.l_t);
            View lb = view.findViewById(R.id.l_b);
            ImageView view1 = (ImageView) view.findViewById(R.id.l_m);
            TextView content = (TextView) view.findViewById(R.id.content);

            content.setText(getChild(groupPosition, childPosition).toString());

            // The first row hides its upper line view and the last row its lower one, so the
            // timeline starts and ends at the group's rows.
            if (childPosition == 0) {
                lt.setVisibility(View.INVISIBLE);
            }
            if (isLastChild) {
                lb.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupList.size() - 1 - groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            View view = View.inflate(OrderDetailOps.this, R.layout.item_order_detail_ops1,
                    null);
            TextView content = (TextView) view.findViewById(R.id.content);
            content.setText(getGroup(groupPosition).toString());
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

}
