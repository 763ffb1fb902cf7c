// Stand-in for the app's backend server: a taken repair order's life on the Orders records. The
// master's operations (cmd_report_operation: update_time, submit_part, departure, repair_end,
// kill_bill), the quote figures (cmd_report_getinfo: labour cost range, car fare), the device
// service record (get/set master_maintenance_result), and the customer's and back office's steps
// the app never sends (accept the quote, accept the repair, pay, let it expire).
package backend;

import base.Base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.EnumSet;
import java.util.Set;

import report.Report;
import report.Report.report_status;

public class OrderOps {

    static final int OK = 0, ERROR = -1;
    /** Labour per difficulty degree of a fault or maintenance option; car fare: base within 3 km, then per km (cents). */
    static final int LABOUR_PER_DEGREE = 3000, FARE_BASE = 1000, FARE_PER_KM = 200, FARE_FREE_KM = 3;
    static final String BACK_OFFICE = "财务";

    private static final Set<report_status> QUOTABLE = EnumSet.of(report_status.report_status_master_fixed,
            report_status.report_status_report_fixed, report_status.report_status_submit_part,
            report_status.report_status_master_departure, report_status.report_status_master_arrived,
            report_status.report_status_repair_end);
    /** The master's cancel (top-right menu) is offered from taking the order until the repair is accepted. */
    private static final Set<report_status> CANCELABLE = EnumSet.range(report_status.report_status_master_fixed,
            report_status.report_status_repair_end);
    /** The service record can be written while the order is in hand (the app edits it for these). */
    private static final Set<report_status> RECORDABLE = EnumSet.range(report_status.report_status_master_fixed,
            report_status.report_status_master_arrived);

    /** The master has set out at least once (a re-quote after departure keeps him on site). */
    static boolean departed(Orders.Order o) {
        for (JsonElement e : o.chg) {
            if (e.getAsJsonObject().get("status").getAsInt() == report_status.report_status_master_departure.getNumber()) return true;
        }
        return false;
    }

    /** Applies the master's operation to his order; returns the reply's ret. */
    public static int operate(String mstid, long rptid, Report.report_operation op, String param) {
        synchronized (Backend.LOCK) {
            Orders.Order o = Orders.get(rptid);
            Store.Master m = Backend.store().master(mstid);
            if (o == null || m == null || !o.master.equals(mstid)) return ERROR;
            report_status s = o.status;
            switch (op) {
                case report_op_update_time: {
                    if (s != report_status.report_status_master_fixed && s != report_status.report_status_report_fixed
                            && s != report_status.report_status_submit_part || departed(o)) return ERROR;
                    long time = Long.parseLong(JsonParser.parseString(param).getAsJsonObject().get("time").getAsString());
                    if (time <= Orders.now()) return ERROR;
                    o.appointment = time;
                    o.last_modify_time = Orders.now();
                    return OK;
                }
                case report_op_submit_part: {
                    boolean requote = s == report_status.report_status_confirm_part && departed(o);
                    if (!QUOTABLE.contains(s) && !requote) return ERROR;
                    JsonObject p = JsonParser.parseString(param).getAsJsonObject();
                    int upkeep = p.get("upkeep").getAsInt();
                    int[] range = laborRange(o);
                    if (upkeep < 0 || upkeep > 0 && (upkeep < range[0] || upkeep > range[1])) return ERROR;
                    JsonArray lists = p.getAsJsonArray("part_lists");
                    int parts = 0;
                    for (JsonElement e : lists) {
                        JsonObject d = e.getAsJsonObject();
                        Orders.Dev dev = dev(o, d.get("devid").getAsInt());
                        if (dev == null) return ERROR;
                        for (JsonElement pe : d.getAsJsonArray("part_list")) {
                            JsonObject pt = pe.getAsJsonObject();
                            if (pt.get("count").getAsInt() < 1 || pt.get("price").getAsInt() < 0) return ERROR;
                            parts += pt.get("count").getAsInt() * pt.get("price").getAsInt();
                        }
                    }
                    int fare = carFare(o, m);
                    if (fare + upkeep + parts <= 0) return ERROR;
                    for (JsonElement e : lists) {
                        JsonObject d = e.getAsJsonObject();
                        Orders.Dev dev = dev(o, d.get("devid").getAsInt());
                        JsonObject pl = new JsonObject();
                        pl.add("part_list", d.getAsJsonArray("part_list"));
                        dev.part_list = pl.toString();
                        if (d.has("master_desc") && !d.get("master_desc").isJsonNull()) dev.master_desc = d.get("master_desc").getAsString();
                    }
                    o.upkeep = upkeep;
                    o.car_fare = fare;
                    o.setStatus(report_status.report_status_submit_part, m.nick);
                    return OK;
                }
                case report_op_departure:
                    if (s != report_status.report_status_confirm_part) return ERROR;
                    o.setStatus(report_status.report_status_master_departure, m.nick);
                    return OK;
                case report_op_repair_end:
                    if (s != report_status.report_status_master_departure && s != report_status.report_status_master_arrived
                            && !(s == report_status.report_status_confirm_part && departed(o))) return ERROR;
                    o.setStatus(report_status.report_status_repair_end, m.nick);
                    return OK;
                case report_op_kill_bill: {
                    if (!CANCELABLE.contains(s)) return ERROR;
                    JsonObject p = JsonParser.parseString(param).getAsJsonObject();
                    String ids = p.get("reason_id").getAsString(), reason = p.get("reason").getAsString();
                    // Config reason ids; 1999 (other reason) comes with the typed text and only with it.
                    for (String id : ids.split(",")) {
                        if (id.equals("1999") ? reason.trim().isEmpty() : !cancelReason(id)) return ERROR;
                    }
                    if (!reason.trim().isEmpty() && !("," + ids).endsWith(",1999")) return ERROR;
                    // The order goes back to the pool for another master, with the reason kept.
                    o.cancel_reason_id = Integer.parseInt(ids.split(",")[0]);
                    o.cancel_reason = reason;
                    o.master = "0";
                    o.upkeep = 0;
                    o.car_fare = 0;
                    for (Orders.Dev d : o.repair_list) d.part_list = "{\"part_list\":[]}";
                    o.setStatus(report_status.report_status_wait_resolve, m.nick);
                    for (Store.Master other : Backend.store().masters.values()) {
                        if (!other.mstid.equals(mstid) && "1".equals(other.online) && "2".equals(other.status)) {
                            Orders.push(o, Report.report_notify_type.notify_master_obtain_task, other.mstid);
                        }
                    }
                    return OK;
                }
                default:
                    return ERROR;
            }
        }
    }

    private static boolean cancelReason(String id) {
        for (JsonElement t : Backend.store().conf.getAsJsonArray("t_mstcancel_reason_option")) {
            for (JsonElement r : t.getAsJsonObject().getAsJsonArray("reason_option")) {
                if (r.getAsJsonObject().get("id").getAsString().equals(id)) return true;
            }
        }
        return false;
    }

    static Orders.Dev dev(Orders.Order o, int devid) {
        for (Orders.Dev d : o.repair_list) if (d.devid == devid) return d;
        return null;
    }

    /** Labour cost range in cents: the difficulty degrees of every device's faults and maintenance option (at least 1). */
    static int[] laborRange(Orders.Order o) {
        int min = 0, max = 0;
        for (Orders.Dev d : o.repair_list) {
            int dmin = 0, dmax = 0;
            for (String id : d.brief_desc.split(",")) {
                JsonObject opt = option("t_fault_option", d.dev_type, id);
                if (opt == null) continue;
                dmin += opt.get("difficulty_degree_min").getAsInt();
                dmax += opt.get("difficulty_degree_max").getAsInt();
            }
            JsonObject main = option("t_maintain_option", d.dev_type, "" + d.option2);
            if (main != null) {
                dmin += main.get("difficulty_degree_min").getAsInt();
                dmax += main.get("difficulty_degree_max").getAsInt();
            }
            min += Math.max(1, dmin);
            max += Math.max(1, dmax);
        }
        return new int[] {min * LABOUR_PER_DEGREE, max * LABOUR_PER_DEGREE};
    }

    private static JsonObject option(String table, int devType, String id) {
        if (id.isEmpty() || !Backend.store().conf.has(table)) return null;
        for (JsonElement t : Backend.store().conf.getAsJsonArray(table)) {
            if (t.getAsJsonObject().get("type_id").getAsInt() != devType) continue;
            for (JsonElement e : t.getAsJsonObject().getAsJsonArray("data")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Car fare in cents from the master's distance to the customer. */
    static int carFare(Orders.Order o, Store.Master m) {
        double km = o.distance(m);
        return FARE_BASE + (int) Math.ceil(Math.max(0, km - FARE_FREE_KM)) * FARE_PER_KM;
    }

    // ---- the customer's and back office's steps: each moves the order on and tells its master ----

    private static int step(long rptid, report_status from, report_status to, String by) {
        synchronized (Backend.LOCK) {
            Orders.Order o = Orders.get(rptid);
            if (o == null || o.status != from) return ERROR;
            o.setStatus(to, by == null ? o.nick : by);
            Orders.notifyStatusUpdate(o);
            return OK;
        }
    }

    /** The customer accepts the quote: submit_part -> confirm_part. */
    public static int acceptQuote(long rptid) {
        return step(rptid, report_status.report_status_submit_part, report_status.report_status_confirm_part, null);
    }

    /** The customer accepts the finished repair: repair_end -> confirm_end. */
    public static int acceptRepair(long rptid) {
        return step(rptid, report_status.report_status_repair_end, report_status.report_status_confirm_end, null);
    }

    /** The back office pays the master: confirm_end -> pay_finished. */
    public static int pay(long rptid) {
        return step(rptid, report_status.report_status_confirm_end, report_status.report_status_pay_finished, BACK_OFFICE);
    }

    /** The order lapses before its work was done: -> unresolvable. */
    public static int expire(long rptid) {
        synchronized (Backend.LOCK) {
            Orders.Order o = Orders.get(rptid);
            if (o == null || o.finished() || o.status.getNumber() >= report_status.report_status_repair_end.getNumber()
                    && o.status != report_status.report_status_wait_resolve) return ERROR;
            return step(rptid, o.status, report_status.report_status_unresolvable, BACK_OFFICE);
        }
    }

    static void register() {
        Backend.tcp(Base.gybs_cmd.cmd_report_operation, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                Report.report_operation_req req = Report.report_operation_req.parseFrom(body);
                int ret = operate(String.valueOf(head.getObj().getId()), req.getRptid(), req.getOp(), req.getParam());
                return new Backend.Rsp(ret, Report.report_operation_rsp.newBuilder().setOp(req.getOp()).build());
            }
        });
        Backend.tcp(Base.gybs_cmd.cmd_report_getinfo, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                Report.report_getinfo_req req = Report.report_getinfo_req.parseFrom(body);
                String mstid = String.valueOf(head.getObj().getId());
                Orders.Order o = Orders.get(req.getRptid());
                if (o == null || !o.master.equals(mstid)) return new Backend.Rsp(ERROR);
                Report.report_getinfo_rsp.Builder b = Report.report_getinfo_rsp.newBuilder();
                if (req.getOp() == Report.report_getinfo_type.report_getinfo_carefare) {
                    b.setCarefare(carFare(o, Backend.store().master(mstid)));
                } else {
                    int[] r = laborRange(o);
                    b.setLaborcostMin(r[0]).setLaborcostMax(r[1]);
                }
                return new Backend.Rsp(OK, b.build());
            }
        });
        Backend.tcp(Base.gybs_cmd.cmd_get_master_maintenance_result, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                Report.get_master_maintenance_result_req req = Report.get_master_maintenance_result_req.parseFrom(body);
                Orders.Order o = Orders.get(req.getRptid());
                Orders.Dev d = o == null ? null : dev(o, req.getDevid());
                if (d == null || !o.master.equals(String.valueOf(head.getObj().getId()))) return new Backend.Rsp(ERROR);
                return new Backend.Rsp(OK, Report.get_master_maintenance_result_rsp.newBuilder()
                        .setPicUrl(d.result_pic).setResult(d.result).setDevid(d.devid).build());
            }
        });
        Backend.tcp(Base.gybs_cmd.cmd_set_master_maintenance_result, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                Report.set_master_maintenance_result_req req = Report.set_master_maintenance_result_req.parseFrom(body);
                Orders.Order o = Orders.get(req.getRptid());
                Orders.Dev d = o == null ? null : dev(o, req.getDevid());
                if (d == null || !o.master.equals(String.valueOf(head.getObj().getId()))) return new Backend.Rsp(ERROR);
                int result = ERROR;
                if (RECORDABLE.contains(o.status)) {
                    JsonParser.parseString(req.getPicUrl()).getAsJsonObject().getAsJsonArray("pic");
                    d.result_pic = req.getPicUrl();
                    d.result = req.getResult();
                    result = OK;
                }
                return new Backend.Rsp(OK, Report.set_master_maintenance_result_rsp.newBuilder().setResult(result).build());
            }
        });

        // The shop's goods with their stock, 10 a page (CustomShop, UiSplash getsp); prices in whole yuan.
        Backend.open("get_shop_goods", new Backend.Http() {
            public String handle(Backend.Req r) {
                java.util.List<Shop.Product> all = Shop.products();
                int from = (Integer.parseInt(r.p("page")) - 1) * 10;
                JsonArray data = new JsonArray();
                for (int i = Math.max(0, from); i < Math.min(all.size(), from + 10); i++) {
                    Shop.Product p = all.get(i);
                    JsonObject j = new JsonObject();
                    String[][] kv = {{"id", p.goods_id}, {"ad_img", p.mini_img}, {"brand_name", p.brand_name},
                            {"name", p.goods_name}, {"market_price", "" + (p.market_price > 0 ? p.market_price : p.sell_price) / 100},
                            {"store_count", "" + p.store_count}, {"description", p.ad_words}};
                    for (String[] e : kv) j.addProperty(e[0], e[1]);
                    data.add(j);
                }
                JsonObject o = new JsonObject();
                o.addProperty("ret", OK);
                o.add("data", data);
                return o.toString();
            }
        });

        // rptquoteok <rptid> | rptrepairok <rptid> | rptpay <rptid> | rptexpire <rptid>: the customer's / back office's step
        String[] names = {"rptquoteok", "rptrepairok", "rptpay", "rptexpire"};
        for (final String n : names) {
            Backend.command(n, new Backend.Command() {
                public String run(String[] a) {
                    long id = Long.parseLong(a[0]);
                    int ret = n.equals("rptquoteok") ? acceptQuote(id) : n.equals("rptrepairok") ? acceptRepair(id)
                            : n.equals("rptpay") ? pay(id) : expire(id);
                    return ret == OK ? "order " + id + " now " + Orders.get(id).status : "refused: order " + id
                            + (Orders.get(id) == null ? " unknown" : " is " + Orders.get(id).status);
                }
            });
        }
    }
}
