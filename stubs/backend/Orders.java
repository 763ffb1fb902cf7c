// Stand-in for the app's backend server: the order store (repair orders, install orders type 5) with
// the customer's createOrder operation, the push to online masters, the rob list (cmd_report_valid,
// cmd_report_rob) and the order reads (get_rptinfos, get_rptrecords).
package backend;

import base.Base;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import report.Report;
import report.Report.report_status;

public class Orders {

    public static final int OK = 0, ERROR = -1, TAKEN = 60001, PAGE_SIZE = 10;

    /** One device of an order (T_REPORT.repair_list / the app's DevRepairInfo). */
    public static class Dev {
        public int devid, type, option1, option2, option3, dev_type;
        public String serial_no = "", brief_desc = "", user_desc = "", attachment = "{\"pic\":[]}",
                master_desc = "", part_list = "{\"part_list\":[]}", brand = "0", model = "", result = "",
                result_pic = "{\"pic\":[]}";

        public Report.dev_repair_info toProto() {
            return Report.dev_repair_info.newBuilder().setDevid(devid).setType(type).setOption1(option1)
                    .setOption2(option2).setOption3(option3).setBriefDesc(brief_desc).setUserDesc(user_desc)
                    .setAttachment(attachment).setMasterDesc(master_desc).setPartList(part_list).setBrand(brand)
                    .setModel(model).setDevType(dev_type).build();
        }

        /** DevRepairInfo keys (get_rptinfos) plus id/rptid (RptRelDev of get_rptrecords); all strings. */
        JsonObject toJson(Order o) {
            JsonObject j = new JsonObject();
            String[][] kv = {{"id", "" + devid}, {"rptid", "" + o.rptid}, {"devid", "" + devid},
                    {"serial_no", serial_no}, {"type", "" + type}, {"option1", "" + option1},
                    {"option2", "" + option2}, {"option3", "" + option3}, {"brief_desc", brief_desc},
                    {"user_desc", user_desc}, {"attachment", attachment}, {"master_desc", master_desc},
                    {"part_list", part_list}, {"brand", brand}, {"model", model}, {"status", "" + o.status.getNumber()},
                    {"rpt_type", "" + o.type}, {"dev_type", "" + dev_type}};
            for (String[] p : kv) j.addProperty(p[0], p[1]);
            return j;
        }
    }

    /** One order; master is the mstid of the master who took it, "0" while nobody has. */
    public static class Order {
        public long rptid, rptno, create_time, appointment, last_modify_time, close_time;
        public int type, creator, upkeep, car_fare, pay_id, cancel_reason_id, issethelp;
        public String master = "0";
        public report_status status = report_status.report_status_submit;
        public String uid = "", nick = "", name = "", phone = "", eid = "0", group_name = "个人用户",
                address = "", service_requirements = "", user_appraise = "", master_appraise = "",
                cancel_reason = "", logistics_company = "", logistics_number = "";
        public double lng, lat;
        public final List<Dev> repair_list = new ArrayList<Dev>();
        /** status_chg_table entries {name, status, time}. */
        public final JsonArray chg = new JsonArray();

        /** Moves the order to s; by (a nick) is the entry's name in status_chg_table. */
        public void setStatus(report_status s, String by) {
            status = s;
            last_modify_time = now();
            JsonObject e = new JsonObject();
            e.addProperty("name", by);
            e.addProperty("status", s.getNumber());
            e.addProperty("time", last_modify_time);
            chg.add(e);
        }

        /** Waiting for a master: nobody took it and it is neither cancelled nor expired. */
        public boolean open() {
            return master.equals("0") && (status == report_status.report_status_submit
                    || status == report_status.report_status_wait_resolve);
        }

        /** In the "finished" tab of my orders. */
        public boolean finished() {
            return status == report_status.report_status_pay_finished || status == report_status.report_status_user_appraised
                    || status == report_status.report_status_invalid || status == report_status.report_status_unresolvable;
        }

        String chgTable() {
            JsonObject o = new JsonObject();
            o.add("status_chg_table", chg);
            return o.toString();
        }

        /** Kilometres from the master's last uploaded position (0 when it has none). */
        public double distance(Store.Master m) {
            if (m == null || (m.longitude == 0 && m.latitude == 0)) return 0;
            double r = Math.PI / 180, dLat = (lat - m.latitude) * r, dLng = (lng - m.longitude) * r;
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(lat * r) * Math.cos(m.latitude * r) * Math.pow(Math.sin(dLng / 2), 2);
            return Math.round(6371 * 2 * Math.asin(Math.sqrt(a)) * 10) / 10.0;
        }

        /** T_REPORT as seen by master m (distance from m). */
        public Report.T_REPORT toReport(Store.Master m) {
            Report.T_REPORT.Builder b = Report.T_REPORT.newBuilder().setRptid(rptid).setRptno(rptno)
                    .setCreator(creator).setType(type).setGroupName(group_name).setUpkeep(upkeep)
                    .setAddress(address).setCreateTime(create_time).setMaster(Integer.parseInt(master))
                    .setDistance(distance(m)).setStatus(status).setStatusChgTable(chgTable()).setPayId(pay_id)
                    .setUserAppraise(user_appraise).setMasterAppraise(master_appraise)
                    .setCancelReasonId(cancel_reason_id).setCancelReason(cancel_reason).setAppointment(appointment)
                    .setServiceRequirements(service_requirements).setCarFare(car_fare);
            for (Dev d : repair_list) b.addRepairList(d.toProto());
            return b.build();
        }

        /** RptData JSON (get_rptinfos; also the RptRelData rows of get_rptrecords and UiSplash's RptRelInfo). */
        public JsonObject toJson(Store.Master m) {
            JsonObject j = new JsonObject();
            String[][] kv = {{"rptid", "" + rptid}, {"rptno", "" + rptno}, {"creator", "" + creator},
                    {"type", "" + type}, {"group_name", group_name}, {"ent_name", group_name}, {"eid", eid},
                    {"upkeep", "" + upkeep}, {"address", address}, {"create_time", "" + create_time},
                    {"master", master}, {"distance", "" + distance(m)}, {"status", "" + status.getNumber()},
                    {"status_chg_table", chgTable()}, {"pay_id", "" + pay_id}, {"user_appraise", user_appraise},
                    {"master_appraise", master_appraise}, {"cancel_reason_id", "" + cancel_reason_id},
                    {"cancel_reason", cancel_reason}, {"rework_parent_id", "0"}, {"rework_child_id", "0"},
                    {"appointment", "" + appointment}, {"service_requirements", service_requirements},
                    {"car_fare", "" + car_fare}, {"close_time", "" + close_time},
                    {"last_modify_time", "" + last_modify_time}, {"logistics_company", logistics_company},
                    {"logistics_number", logistics_number}, {"name", name}, {"nick", nick}, {"phone", phone},
                    {"rpt_type", "" + type}, {"uid", uid}, {"chgmst_reason", ""}, {"chgmst_reason_id", "0"}};
            for (String[] p : kv) j.addProperty(p[0], p[1]);
            j.addProperty("issethelp", issethelp);
            JsonArray devs = new JsonArray();
            for (Dev d : repair_list) devs.add(d.toJson(this));
            j.add("repair_list", devs);
            j.add("dev_infos", devs);
            return j;
        }
    }

    private static Store owner;
    private static Map<Long, Order> orders;

    /** The orders of the running store (a new store, e.g. after Backend.start, starts empty). */
    static Map<Long, Order> orders() {
        if (owner != Backend.store()) {
            owner = Backend.store();
            orders = new LinkedHashMap<Long, Order>();
        }
        return orders;
    }

    public static Order get(long rptid) {
        synchronized (Backend.LOCK) {
            return orders().get(rptid);
        }
    }

    public static Collection<Order> all() {
        synchronized (Backend.LOCK) {
            return new ArrayList<Order>(orders().values());
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A device to report: dev_type (config type_id), brand id, fault ids "1,2", model. */
    public static Dev dev(int devType, String brand, String briefDesc, String model) {
        Dev d = new Dev();
        d.dev_type = devType;
        d.type = devType;
        d.brand = brand;
        d.brief_desc = briefDesc;
        d.model = model;
        return d;
    }

    /**
     * The customer's side: places an order (type 1-2 maintenance, 3 repair, 4 rework, 5 install;
     * upkeep in cents, appointment in seconds or 0) and pushes it to every authenticated master who
     * takes orders (notify -> pull -> rpt_msg notify_master_obtain_task).
     */
    public static Order createOrder(int type, String nick, String phone, String addressText, double lng, double lat,
                                    long appointment, int upkeep, Dev... devs) {
        synchronized (Backend.LOCK) {
            Order o = new Order();
            Map<Long, Order> map = orders();
            o.rptid = 10001 + map.size();
            o.rptno = Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date()) + o.rptid);
            o.create_time = now();
            o.type = type;
            o.creator = (int) (o.rptid % 100000);
            o.uid = "" + o.creator;
            o.nick = o.name = nick;
            o.phone = phone;
            JsonObject customer = Backend.store().customer("phone", phone); // an enterprise's order
            if (customer != null) {
                o.eid = customer.get("eid").getAsString();
                o.group_name = customer.get("group_name").getAsString();
            }
            o.lng = lng;
            o.lat = lat;
            JsonObject a = new JsonObject();
            a.addProperty("A", "" + lng);
            a.addProperty("B", "" + lat);
            a.addProperty("C", addressText);
            o.address = a.toString();
            o.appointment = appointment;
            o.upkeep = upkeep;
            for (Dev d : devs) {
                d.devid = (int) o.rptid * 10 + o.repair_list.size() + 1;
                o.repair_list.add(d);
            }
            o.setStatus(report_status.report_status_submit, nick);
            map.put(o.rptid, o);
            for (Store.Master m : Backend.store().masters.values()) {
                if ("1".equals(m.online) && "2".equals(m.status)) push(o, Report.report_notify_type.notify_master_obtain_task, m.mstid);
            }
            return o;
        }
    }

    /** Queues rpt_msg {op, report} for the master and notifies its connections; returns how many got it. */
    public static int push(Order o, Report.report_notify_type op, String mstid) {
        synchronized (Backend.LOCK) {
            return Backend.notifyMaster(mstid, Report.report_notify_msg.newBuilder().setOp(op)
                    .setReport(o.toReport(Backend.store().master(mstid))).build());
        }
    }

    /** Tells the order's master that its status changed (his detail screens refetch). */
    public static int notifyStatusUpdate(Order o) {
        return o.master.equals("0") ? 0 : push(o, Report.report_notify_type.notify_status_update, o.master);
    }

    /** cmd_report_rob's rule: the first master gets the order (0), any later one 60001, the same one again 0. */
    public static int rob(long rptid, String mstid) {
        synchronized (Backend.LOCK) {
            Order o = orders().get(rptid);
            Store.Master m = Backend.store().master(mstid);
            if (o == null || m == null) return ERROR;
            if (o.master.equals(m.mstid)) return OK;
            if (!o.open()) return TAKEN;
            o.master = m.mstid;
            o.setStatus(report_status.report_status_master_fixed, m.nick);
            return OK;
        }
    }

    private static Store.Master master(Base.gybs_req_head head) {
        return Backend.store().master(String.valueOf(head.getObj().getId()));
    }

    static void register() {
        // The master's list of open orders: rptid_list holds the ids the app keeps (every open one),
        // report the open orders themselves; nothing open gives an empty reply (the app clears its list).
        Backend.tcp(Base.gybs_cmd.cmd_report_valid, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                Report.report_valid_req.parseFrom(body);
                Report.report_valid_rsp.Builder b = Report.report_valid_rsp.newBuilder();
                for (Order o : orders().values()) {
                    if (!o.open()) continue;
                    b.addRptidList(o.rptid);
                    b.addReport(o.toReport(master(head)));
                }
                return new Backend.Rsp(OK, b.build());
            }
        });
        Backend.tcp(Base.gybs_cmd.cmd_report_rob, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                return new Backend.Rsp(rob(Report.report_rob_req.parseFrom(body).getRptid(),
                        String.valueOf(head.getObj().getId())));
            }
        });
        Backend.http("get_rptinfos", new Backend.Http() {
            public String handle(Backend.Req r) {
                Order o = orders().get(Long.parseLong(r.p("rptid")));
                if (o == null) return Backend.ret(ERROR);
                JsonArray data = new JsonArray();
                data.add(o.toJson(r.master));
                JsonObject j = new JsonObject();
                j.addProperty("ret", OK);
                j.add("data", data);
                return j.toString();
            }
        });
        // My orders, newest first, PAGE_SIZE a page: status "1" in progress, "2" finished.
        Backend.http("get_rptrecords", new Backend.Http() {
            public String handle(Backend.Req r) {
                boolean done = "2".equals(r.p("status"));
                List<Order> mine = new ArrayList<Order>();
                for (Order o : orders().values()) {
                    if (o.master.equals(r.master.mstid) && o.finished() == done) mine.add(0, o);
                }
                int from = (Integer.parseInt(r.p("page")) - 1) * PAGE_SIZE;
                JsonArray data = new JsonArray();
                for (int i = Math.max(0, from); i < Math.min(mine.size(), from + PAGE_SIZE); i++) {
                    data.add(mine.get(i).toJson(r.master));
                }
                JsonObject j = new JsonObject();
                j.addProperty("ret", OK);
                j.add("data", data);
                return j.toString();
            }
        });

        // order <type> <dev_type> <brand_id> <fault ids> <address...>: a customer's order, pushed to masters
        Backend.command("order", new Backend.Command() {
            public String run(String[] a) {
                String addr = String.join(" ", Arrays.copyOfRange(a, 4, a.length));
                Order o = createOrder(Integer.parseInt(a[0]), "王先生", "13900139000", addr, 116.40, 39.90, 0,
                        "5".equals(a[0]) ? 15000 : 0, dev(Integer.parseInt(a[1]), a[2], a[3], ""));
                return "order " + o.rptid + " created";
            }
        });
        Backend.command("orders", new Backend.Command() {
            public String run(String[] a) {
                StringBuilder s = new StringBuilder();
                for (Order o : orders().values()) {
                    s.append(o.rptid).append(" type ").append(o.type).append(' ').append(o.status)
                            .append(" master ").append(o.master).append('\n');
                }
                return s.toString().trim();
            }
        });
        Backend.command("rob", new Backend.Command() { // rob <rptid> <mstid>: another master takes the order
            public String run(String[] a) {
                return "ret " + rob(Long.parseLong(a[0]), a[1]);
            }
        });
        // rptstatus <rptid> <status number> [name]: the customer's or back office's step (accept quote, pay ...)
        Backend.command("rptstatus", new Backend.Command() {
            public String run(String[] a) {
                Order o = orders().get(Long.parseLong(a[0]));
                o.setStatus(report_status.valueOf(Integer.parseInt(a[1])), a.length > 2 ? a[2] : o.nick);
                return "notified " + notifyStatusUpdate(o) + " connection(s)";
            }
        });
    }
}
