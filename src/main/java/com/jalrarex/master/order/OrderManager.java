/*
 * Keeps the app's single in-memory set of unconfirmed orders, keyed by order id, and mirrors it to
 * the local file named by savePath. Call init once at startup to load the saved list.
 * addUnconfirmedOrder and the delete methods change only memory; getUnconfirmedOrder is the step
 * that rewrites the file when the list has changed. The static helpers don't touch that state:
 * they read status tables, part lists and status codes and turn them into flags, totals or display
 * labels.
 */
package com.jalrarex.master.order;

import com.jalrarex.common.ByteUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.MD5;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.order.OrderList_Info.RptRelData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import report.Report.T_REPORT;
import report.Report.report_status;

public class OrderManager {
    public static final String TAG = "OrderManager";
    /**
     * Relative file name handed to ByteUtil both for the read in init and for the writes in reset
     * and getUnconfirmedOrder.
     */
    public static final String savePath = "od";

    private static final OrderManager ourInstance = new OrderManager();

    public static OrderManager getInstance() {
        return ourInstance;
    }

    /**
     * Orders keyed by their id string and sorted by numeric value, largest first: comparing "5"
     * with "12" gives 12 - 5 = 7, so "12" comes first. A null or empty key compares equal to any
     * key, so the TreeMap treats it as matching whatever key it meets. A non-numeric key makes
     * compare throw NumberFormatException.
     */
    private Map<String, RptData> unconfirmedOrder = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String obj1, String obj2) {
            if (obj1 == null || obj2 == null || obj1.equals("") || obj2.equals("")) {
                return 0;
            }
            return (int) (Long.parseLong(obj2) - Long.parseLong(obj1));
        }
    });
    /**
     * Digest of the list at the last write by getUnconfirmedOrder; init and reset leave it
     * unchanged.
     */
    private String lastMd5 = "";

    /**
     * Wrapper that is serialized to and parsed from the save file, so the list is stored as one
     * object with a data field.
     */
    public class UnconfirmedOrderList {
        List<RptData> data;

        public UnconfirmedOrderList(List<RptData> list) {
            data = list;
        }
    }

    private OrderManager() {

    }

    /**
     * Merges the saved list into the map without clearing it first, so entries already in memory
     * survive unless a saved entry has the same rptid. A null or zero-length read loads nothing,
     * and only IOException is caught.
     */
    public void init() {
        try {
            byte[] data = ByteUtil.readFile(savePath, MainApp.getInstance());
            if (data != null && data.length > 0) {
                UnconfirmedOrderList saved = new UnconfirmedOrderList(null);
                saved = ByteUtil.parseFromBytes(data, saved);
                if (saved != null && saved.data != null) {
                    for (RptData l : saved.data) {
                        unconfirmedOrder.put(l.rptid, l);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "[init] err: " + e.toString());
        }
    }

    /**
     * Empties memory and overwrites the save file with a wrapper whose data is null, which init
     * then skips.
     */
    public void reset() {
        unconfirmedOrder.clear();
        ByteUtil.writeFile(savePath, ByteUtil.toBytes(new UnconfirmedOrderList(null)), MainApp.getInstance());
    }

    /**
     * 按订单号从大到小返回订单列表，列表有变化时写入本地
     */
    public List<RptData> getUnconfirmedOrder() {
        List<RptData> ret = new ArrayList<>();

        Set<Map.Entry<String, RptData>> set = unconfirmedOrder.entrySet();
        Iterator<Map.Entry<String, RptData>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, RptData> entry = it.next();
            RptData info = entry.getValue();
            ret.add(info);
        }
        // The digest is taken over the list's toString, which is built from each RptData's
        // toString. The file is rewritten only when that digest differs from the one at the last
        // write, so repeated calls with an unchanged list do no disk I/O.
        String digest = MD5.getMessageDigest(ret.toString().getBytes());
        if (!digest.equals(lastMd5)) {
            lastMd5 = digest;
            ByteUtil.writeFile(savePath, ByteUtil.toBytes(new UnconfirmedOrderList(ret)), MainApp.getInstance());
        }
        return ret;

    }

    /**
     * The lookup goes through the numeric comparator, so "007" finds the entry stored under "7",
     * because both parse to 7 and compare as 0.
     */
    public RptData getUnconfirmedOrderById(String id) {
        return unconfirmedOrder.get(id);
    }

    /**
     * Each report is wrapped in RptData and stored under its rptid, replacing any entry with the
     * same id. Nothing is written to disk here. Listeners are notified once with OrderRobNew,
     * after the whole batch is stored.
     */
    public void addUnconfirmedOrder(List<T_REPORT> rptList, boolean isrefresh) {
        for (T_REPORT rpt : rptList) {
            RptData data = new RptData(rpt);
            unconfirmedOrder.put(data.rptid, data);
        }
        BCDispatch.getInstance().dispatchSingle(BCTask.OrderRobNew);
    }

    /**
     * 只保留 ids 中的订单，其余删除
     */
    public void onDelUnconfirmedOrder(List<Long> ids) {

        // Example: keys 9, 7 and 3 with ids [7] leave only 7. Each key is parsed to a long, so
        // contains compares boxed Long values; a non-numeric key throws NumberFormatException.
        Set<Map.Entry<String, RptData>> set = unconfirmedOrder.entrySet();
        Iterator<Map.Entry<String, RptData>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, RptData> entry = it.next();
            long id = Long.parseLong(entry.getKey());
            if (!ids.contains(id)) {
                it.remove();
            }
        }
    }

    /**
     * The int id is widened to long for the comparison. Every entry is visited, so all entries
     * whose key parses to id are removed.
     */
    public void onDelUnconFirmeOrderForId(int id)
    {
        Set<Entry<String, RptData>> set = unconfirmedOrder.entrySet();
        Iterator<Entry<String, RptData>> it = set.iterator();
        while (it.hasNext())
        {
            Entry<String, RptData> entry = it.next();
            long idSrc = Long.parseLong(entry.getKey());
            if (id == idSrc)
            {
                it.remove();
            }
        }
    }

    /**
     * Clears memory only; unlike reset, the save file keeps its contents until getUnconfirmedOrder
     * sees a changed list.
     */
    public void onClearAllUnOrder() {
        unconfirmedOrder.clear();
    }

    /**
     * Returns the keys as longs in the map's largest-first order; a key that fails to parse is
     * skipped instead of ending the loop.
     */
    public List<Long> getUnconfirmOrderID() {
        List<Long> ids = new ArrayList<Long>();
        Set<Entry<String, RptData>> set = unconfirmedOrder.entrySet();
        Iterator<Entry<String, RptData>> it = set.iterator();
        while (it.hasNext()) {
            try {

                Map.Entry<String, RptData> entry = it.next();
                long id = Long.parseLong(entry.getKey());
                ids.add(id);
            } catch (Exception e) {
                continue;
            }
        }
        return ids;
    }

    /**
     * Parses rpt.status_chg_table as a JSON object holding an array also named status_chg_table.
     * Returns true as soon as any entry's status equals the ordinal of
     * report_status_master_departure. Because the loop breaks on a match, a JSON error can only
     * occur before one, so malformed or missing fields yield false.
     */
    public static boolean JudgeArrived(RptData rpt) {
        JSONArray arr;
        JSONObject jsn;
        boolean back = false;
        try {
            jsn = new JSONObject(rpt.status_chg_table);
            arr = jsn.getJSONArray("status_chg_table");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject change = (JSONObject) arr.get(i);
                int status = change.getInt("status");
                if (report_status.report_status_master_departure.ordinal() == status) {
                    back = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return back;
    }

    /**
     * Maps a status code to its progress label. report_fixed and submit_part share a label, and
     * any status not listed returns an empty string.
     */
    public static String getStatusString(int statusNumber) {
        String s = "";
        report_status status = report_status.valueOf(statusNumber);
        switch (status) {
            case report_status_invalid:
                s = "订单取消";
                break;
            case report_status_submit:
                s = "下单成功,待响应";
                break;
            case report_status_master_fixed:
                s = "已接单,待报价";
                break;
            case report_status_report_fixed:
            case report_status_submit_part:
                s = "已报价，待确认";
                break;
            case report_status_confirm_part:
                s = "报价确认，待上门";
                break;
            case report_status_master_departure:
                s = "已出发";
                break;
            case report_status_master_arrived:
                s = "已到达，开始维修";
                break;
            case report_status_repair_end:
                s = "维修完成，待确认";
                break;
            case report_status_confirm_end:
                s = "确认完成，待支付";
                break;
            case report_status_pay_finished:
                s = "待评价";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Sums price times count over every part of every repair entry; for example, parts priced 50
     * with count 2 and 30 with count 1 give 100 + 30 = 130. A bare "[]" part_list is skipped
     * because it is an array, not the object this parser expects. Any other JSON error ends the
     * whole loop and returns the sum reached so far.
     */
    public static int calTotalPartCost(RptData rpt) {
        int total = 0;
        try {
            for (int i = 0; i < rpt.repair_list.size(); i++) {

                if (rpt.repair_list.get(i).part_list.equals("[]")) {
                    continue;
                }
                JSONObject json = new JSONObject(rpt.repair_list.get(i).part_list);
                JSONArray arr = json.getJSONArray("part_list");
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject temp = (JSONObject) arr.get(j);
                    int price = temp.getInt("price");
                    int count = temp.getInt("count");
                    total += count * price;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * Parses data.status as an int code, which throws NumberFormatException if it isn't numeric,
     * and returns a short prompt label. submit and wait_resolve share one label, as do departure
     * and arrived. Any unlisted status returns an empty string.
     */
    public static String getStatusPromptStr(RptRelData data)
    {
        String s = "";
        switch(report_status.valueOf(Integer.parseInt(data.status)))
        {
            case report_status_invalid:
                s = "已取消";
                break;
            case report_status_unresolvable:
                s = "已过期";
                break;
            case report_status_submit:
            case report_status_wait_resolve:
                s = "待接单";
                break;
            case report_status_master_fixed:
            case report_status_report_fixed:
                s = "待报价";
                break;
            case report_status_submit_part:
                s = "待确认";
                break;
            case report_status_confirm_part:
                s = "待出发";
                break;
            case report_status_master_departure:
            case report_status_master_arrived:
                s = "待服务";
                break;
            case report_status_repair_end:
                s = "待确认";
                break;
            case report_status_confirm_end:
                s = "待支付";
                break;
            case report_status_pay_finished:
                s = "已完成";
                break;
        }
        return s;
    }

    /**
     * Same mapping as getStatusPromptStr, except that master_fixed, report_fixed, submit_part and
     * confirm_part all collapse into one label.
     */
    public static String getInstallStatusPromptStr(RptRelData data)
    {
        String s = "";
        switch(report_status.valueOf(Integer.parseInt(data.status)))
        {
            case report_status_invalid:
                s = "已取消";
                break;
            case report_status_unresolvable:
                s = "已过期";
                break;
            case report_status_submit:
            case report_status_wait_resolve:
                s = "待接单";
                break;
            case report_status_master_fixed:
            case report_status_report_fixed:
            case report_status_submit_part:
            case report_status_confirm_part:
                s = "待上门";
                break;
            case report_status_master_departure:
            case report_status_master_arrived:
                s = "待服务";
                break;
            case report_status_repair_end:
                s = "待确认";
                break;
            case report_status_confirm_end:
                s = "待支付";
                break;
            case report_status_pay_finished:
                s = "已完成";
                break;
        }
        return s;
    }
}
