// Stand-in for the app's backend server: install orders (type 5, the device comes to the customer by a
// carrier: logistics company and number) on the Orders records. The master sets out right after
// taking one (cmd_report_operation departure) and ends it with the code the customer receives
// (cmd_send_verification_code prints the SMS, cmd_verify_verification_code settles the order to his
// wallet); help requests on an order (usr_set_rpthelp, usr_get_rpthelp); parcel tracking (express)
// from the shipments the stand-in itself recorded for install orders and shop orders, plus carrier scans.
package backend;

import base.Base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import report.Report;
import report.Report.report_status;

public class Install {

    static final int OK = 0, ERROR = -1, WRONG_CODE = 20002;

    /** A carrier's scan of a parcel: when (seconds) and what. */
    static class Scan {
        final long time;
        final String context;

        Scan(long time, String context) {
            this.time = time;
            this.context = context;
        }
    }

    private static Store owner;
    private static final Map<Long, String> codes = new HashMap<Long, String>();
    private static final Map<Long, JsonObject> helps = new HashMap<Long, JsonObject>();
    private static final Map<String, List<Scan>> scans = new HashMap<String, List<Scan>>();
    private static final Random random = new Random();

    private static void sync() {
        if (owner == Backend.store()) return;
        owner = Backend.store();
        codes.clear();
        helps.clear();
        scans.clear();
    }

    /** The customer's side: an install order whose device is on its way by company under number. */
    public static Orders.Order createOrder(String nick, String phone, String address, double lng, double lat,
                                           int upkeep, String company, String number, Orders.Dev... devs) {
        synchronized (Backend.LOCK) {
            Orders.Order o = Orders.createOrder(5, nick, phone, address, lng, lat, 0, upkeep, devs);
            o.logistics_company = company;
            o.logistics_number = number;
            return o;
        }
    }

    /** The carrier scans the parcel (in transit, out for delivery, delivered ...). */
    public static void scan(String number, String context) {
        synchronized (Backend.LOCK) {
            sync();
            if (!scans.containsKey(number)) scans.put(number, new ArrayList<Scan>());
            scans.get(number).add(new Scan(Orders.now(), context));
        }
    }

    private static boolean onSite(Orders.Order o) {
        return o.status == report_status.report_status_master_departure || o.status == report_status.report_status_master_arrived;
    }

    /** cmd_report_operation: install orders go out straight from being taken and end only by the customer's code. */
    static int operate(String mstid, long rptid, Report.report_operation op, String param) {
        synchronized (Backend.LOCK) {
            Orders.Order o = Orders.get(rptid);
            if (o == null || o.type != 5) return OrderOps.operate(mstid, rptid, op, param);
            if (!o.master.equals(mstid)) return ERROR;
            switch (op) {
                case report_op_departure:
                    if (o.status.getNumber() < report_status.report_status_master_fixed.getNumber()
                            || o.status.getNumber() > report_status.report_status_confirm_part.getNumber()) return ERROR;
                    o.setStatus(report_status.report_status_master_departure, Backend.store().master(mstid).nick);
                    return OK;
                case report_op_kill_bill:
                    return OrderOps.operate(mstid, rptid, op, param);
                default:
                    return ERROR;
            }
        }
    }

    /** cmd_send_verification_code: a new 6-digit code for the customer of the master's order on site. */
    static int sendCode(String mstid, long rptid) {
        synchronized (Backend.LOCK) {
            sync();
            Orders.Order o = Orders.get(rptid);
            if (o == null || o.type != 5 || !o.master.equals(mstid) || !onSite(o)) return ERROR;
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(rptid, code);
            System.out.println("SMS to " + o.phone + ": " + code + " (install order " + rptid + ")");
            return OK;
        }
    }

    /** The code last sent for the order (null if none). */
    public static String code(long rptid) {
        synchronized (Backend.LOCK) {
            sync();
            return codes.get(rptid);
        }
    }

    /** cmd_verify_verification_code: the customer's code ends the service and settles the order. */
    static int verify(String mstid, long rptid, String code) {
        synchronized (Backend.LOCK) {
            sync();
            Orders.Order o = Orders.get(rptid);
            if (o == null || !o.master.equals(mstid) || !onSite(o) || !codes.containsKey(rptid)) return ERROR;
            if (!codes.get(rptid).equals(code)) return WRONG_CODE;
            codes.remove(rptid);
            o.setStatus(report_status.report_status_repair_end, Backend.store().master(mstid).nick);
            o.setStatus(report_status.report_status_confirm_end, o.nick);
            o.setStatus(report_status.report_status_pay_finished, OrderOps.BACK_OFFICE);
            o.close_time = Orders.now();
            Wallet.credit(mstid, o.upkeep + o.car_fare);
            return OK;
        }
    }

    private static boolean question(int id) {
        for (JsonElement e : Backend.store().conf.getAsJsonArray("t_question_option")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return true;
        }
        return false;
    }

    /** usr_set_rpthelp: one help request per order, by its master, of config questions and/or text. */
    static int setHelp(String mstid, long rptid, String content, String questionids) {
        synchronized (Backend.LOCK) {
            sync();
            Orders.Order o = Orders.get(rptid);
            if (o == null || !o.master.equals(mstid) || helps.containsKey(rptid)) return ERROR;
            JsonArray ids = JsonParser.parseString(questionids).getAsJsonArray();
            for (JsonElement e : ids) if (!question(e.getAsInt())) return ERROR;
            if (ids.size() == 0 && content.trim().isEmpty()) return ERROR;
            JsonObject h = new JsonObject();
            h.addProperty("content", content);
            h.add("questionids", ids);
            helps.put(rptid, h);
            o.issethelp = 1;
            return OK;
        }
    }

    /** The parcel's trace, newest first, in the tracking service's shape; empty data for a number nobody shipped. */
    static JsonObject trace(String number) {
        synchronized (Backend.LOCK) {
            sync();
            String company = null;
            List<Scan> all = new ArrayList<Scan>();
            boolean signed = false;
            for (Orders.Order o : Orders.all()) {
                if (o.type == 5 && number.equals(o.logistics_number)) {
                    company = o.logistics_company;
                    all.add(new Scan(o.create_time, "[" + company + "]已揽收"));
                }
            }
            ShopOrders.Order s = company == null ? ShopOrders.parcel(number) : null;
            if (s != null) {
                company = s.logistics_name;
                all.add(new Scan(s.ship_time, "[" + company + "]已揽收"));
                if (s.deal_time > 0) {
                    all.add(new Scan(s.deal_time, "已签收，签收人：" + s.accept_name));
                    signed = true;
                }
            }
            JsonObject j = new JsonObject();
            j.addProperty("nu", number);
            JsonArray data = new JsonArray();
            if (company == null) {
                j.addProperty("message", "查无此单号");
                j.addProperty("status", "201");
                j.add("data", data);
                return j;
            }
            if (scans.containsKey(number)) all.addAll(scans.get(number));
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject r = new JsonObject();
                r.addProperty("context", all.get(i).context);
                r.addProperty("time", f.format(new Date(all.get(i).time * 1000)));
                r.addProperty("ftime", f.format(new Date(all.get(i).time * 1000)));
                data.add(r);
            }
            j.addProperty("message", "ok");
            j.addProperty("status", "200");
            j.addProperty("com", company);
            j.addProperty("ischeck", signed ? "1" : "0");
            j.addProperty("state", signed ? "3" : "0");
            j.add("data", data);
            return j;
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
        Backend.tcp(Base.gybs_cmd.cmd_send_verification_code, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                return new Backend.Rsp(sendCode(String.valueOf(head.getObj().getId()),
                        Report.send_verification_code.parseFrom(body).getRptid()));
            }
        });
        Backend.tcp(Base.gybs_cmd.cmd_verify_verification_code, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                Report.verify_verification_code req = Report.verify_verification_code.parseFrom(body);
                return new Backend.Rsp(verify(String.valueOf(head.getObj().getId()), req.getRptid(), req.getCode()));
            }
        });
        // type "2": help asked by the order's master.
        Backend.http("usr_set_rpthelp", new Backend.Http() {
            public String handle(Backend.Req r) {
                if (!"2".equals(r.p("type"))) return Backend.ret(ERROR);
                return Backend.ret(setHelp(r.master.mstid, Long.parseLong(r.p("rptid")), r.p("content"), r.p("questionids")));
            }
        });
        Backend.http("usr_get_rpthelp", new Backend.Http() {
            public String handle(Backend.Req r) {
                sync();
                long id = Long.parseLong(r.p("rptid"));
                Orders.Order o = Orders.get(id);
                if (!"2".equals(r.p("type")) || o == null || !o.master.equals(r.master.mstid) || !helps.containsKey(id)) {
                    return Backend.ret(ERROR);
                }
                JsonObject j = new JsonObject();
                j.addProperty("ret", OK);
                j.add("data", helps.get(id));
                return j.toString();
            }
        });
        Backend.http("express", new Backend.Http() {
            public String handle(Backend.Req r) {
                return trace(r.p("nu")).toString();
            }
        });

        // install <dev_type> <brand_id> <install option ids> <company> <number> <address...>
        Backend.command("install", new Backend.Command() {
            public String run(String[] a) {
                Orders.Order o = createOrder("王先生", "13900139000", String.join(" ", Arrays.copyOfRange(a, 5, a.length)),
                        116.40, 39.90, 15000, a[3], a[4], Orders.dev(Integer.parseInt(a[0]), a[1], a[2], ""));
                return "install order " + o.rptid + " created";
            }
        });
        Backend.command("scan", new Backend.Command() { // scan <number> <text...>: the carrier's scan
            public String run(String[] a) {
                scan(a[0], String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
                return trace(a[0]).toString();
            }
        });
        Backend.command("rpthelp", new Backend.Command() { // rpthelp <rptid>: the help asked on the order
            public String run(String[] a) {
                sync();
                JsonObject h = helps.get(Long.parseLong(a[0]));
                return h == null ? "no help on " + a[0] : h.toString();
            }
        });
    }
}
