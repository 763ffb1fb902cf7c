// Stand-in for the app's backend server: the parts mall's carts (kept in Shop.cart) and orders: add to
// cart, cart lines, counts within stock, delete, commit, order list and detail, cancel, confirm receipt,
// payment requests (ORDER_PAY), the payment service's notice, the balance channel (TCP
// cmd_pgw_pay_by_cash, paid from Wallet cash) and shipping, with the parcel lookup tracking reads.
package backend;

import base.Base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pay.Pay;

public class ShopOrders {

    public static final int OK = 0, ERROR = -1, NO_STOCK = -2, NO_CASH = -3;
    /** order_status: 0 new, 1 payment requested (both "to pay"), 2 paid, 3 shipped ("to receive"), 6 done, 7 cancelled. */
    public static final int NEW = 0, PAYING = 1, PAID = 2, SHIPPED = 3, DONE = 6, CANCELLED = 7;

    /** One product of an order, priced when ordered (cents). */
    public static class Line {
        public String goods_id, goods_name, mini_img, sp_id, sp_name;
        public int sell_price, goods_count;
    }

    public static class Order {
        public String order_id, bill_no, mstid, accept_name, telephone, delivery_address,
                logistics_name = "", logistics_number = "", trade_no = "";
        /** Cents; payment = total - discount. trade_channel: the last one asked for (-1 none). */
        public int order_status, total_price, discount, trade_channel = -1, payTries;
        /** Seconds; 0 while not happened. */
        public long submit_time, pay_time, ship_time, deal_time;
        public final List<Line> lines = new ArrayList<Line>();

        public int payment() {
            return total_price - discount;
        }
    }

    private static Store owner;
    private static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private static int seq;

    private static void sync() {
        if (owner == Backend.store()) return;
        owner = Backend.store();
        orders.clear();
        seq = 0;
    }

    // ---- operations (tests, console, other modules) ----

    public static Order order(String billNo) {
        synchronized (Backend.LOCK) {
            sync();
            for (Order o : orders.values()) if (o.bill_no.equals(billNo)) return o;
            return null;
        }
    }

    /** The payment service's notice: the payment requested for this bill went through. */
    public static boolean paid(String billNo) {
        synchronized (Backend.LOCK) {
            Order o = order(billNo);
            if (o == null || o.order_status != PAYING) return false;
            o.order_status = PAID;
            o.pay_time = now();
            return true;
        }
    }

    /** Back office: a paid order leaves with a carrier (company name) under a parcel number. */
    public static boolean ship(String billNo, String company, String number) {
        synchronized (Backend.LOCK) {
            Order o = order(billNo);
            if (o == null || o.order_status != PAID) return false;
            o.order_status = SHIPPED;
            o.logistics_name = company;
            o.logistics_number = number;
            o.ship_time = now();
            return true;
        }
    }

    /** The order shipped under a parcel number (company, ship_time, deal_time for tracking); null if none. */
    public static Order parcel(String number) {
        synchronized (Backend.LOCK) {
            sync();
            for (Order o : orders.values()) {
                if (number != null && number.equals(o.logistics_number)) return o;
            }
            return null;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** null if the product can be bought count times, else the ret refusing it. */
    private static Integer refuse(Shop.Product p, int count) {
        if (p == null || p.goods_status != 1 || count < 1) return ERROR;
        return count > p.store_count ? NO_STOCK : null;
    }

    private static Order mine(Backend.Req r) {
        sync();
        Order o = orders.get(r.p("order_id"));
        return o != null && o.mstid.equals(r.master.mstid) ? o : null;
    }

    // ---- endpoints ----

    static void register() {
        Backend.http("ADD_SHOPPINGCART", new Backend.Http() {
            public String handle(Backend.Req r) {
                Map<String, Integer> cart = Shop.cart(r.master.mstid);
                String id = r.p("goods_id");
                int count = Integer.parseInt(r.p("goods_count")) + (cart.containsKey(id) ? cart.get(id) : 0);
                Integer no = refuse(Shop.product(id), count);
                if (no != null) return Backend.ret(no);
                cart.put(id, count);
                return Backend.ret(OK);
            }
        });
        Backend.http("PRODUCT_SHOPPINGCART_DATA", new Backend.Http() {
            public String handle(Backend.Req r) {
                JsonArray data = new JsonArray();
                for (Map.Entry<String, Integer> e : Shop.cart(r.master.mstid).entrySet()) {
                    JsonObject j = Shop.product(e.getKey()).toJson();
                    j.addProperty("goods_count", "" + e.getValue());
                    data.add(j);
                }
                return reply(data);
            }
        });
        // goods_count is the line's new count, refused over the stock.
        Backend.http("MODIFY_PRODUCT_NUMBER", new Backend.Http() {
            public String handle(Backend.Req r) {
                Map<String, Integer> cart = Shop.cart(r.master.mstid);
                String id = r.p("goods_id");
                if (!cart.containsKey(id)) return Backend.ret(ERROR);
                int count = Integer.parseInt(r.p("goods_count"));
                Integer no = refuse(Shop.product(id), count);
                if (no != null) return Backend.ret(no);
                cart.put(id, count);
                return Backend.ret(OK);
            }
        });
        Backend.http("DELETE_PRODUCT", new Backend.Http() {
            public String handle(Backend.Req r) {
                return Backend.ret(Shop.cart(r.master.mstid).remove(r.p("goods_id")) == null ? ERROR : OK);
            }
        });
        // commit_info {"goodsList":[{goods_id, goods_count}]}; type 1 (from the cart) takes the lines out of the cart.
        Backend.http("COMMIT_ORDER", new Backend.Http() {
            public String handle(Backend.Req r) {
                sync();
                String name = r.p("name"), tel = r.p("tel"), address = r.p("address");
                if (empty(name) || empty(tel) || empty(address)) return Backend.ret(ERROR);
                Map<String, Integer> want = new LinkedHashMap<String, Integer>();
                for (JsonElement e : JsonParser.parseString(r.p("commit_info")).getAsJsonObject().getAsJsonArray("goodsList")) {
                    String id = e.getAsJsonObject().get("goods_id").getAsString();
                    int n = Integer.parseInt(e.getAsJsonObject().get("goods_count").getAsString());
                    want.put(id, n + (want.containsKey(id) ? want.get(id) : 0));
                }
                if (want.isEmpty()) return Backend.ret(ERROR);
                for (Map.Entry<String, Integer> e : want.entrySet()) {
                    Integer no = refuse(Shop.product(e.getKey()), e.getValue());
                    if (no != null) return Backend.ret(no);
                }
                Order o = new Order();
                o.order_id = "" + ++seq;
                o.bill_no = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", seq);
                o.mstid = r.master.mstid;
                o.accept_name = name;
                o.telephone = tel;
                o.delivery_address = address;
                o.submit_time = now();
                Map<String, Integer> cart = Shop.cart(o.mstid);
                for (Map.Entry<String, Integer> e : want.entrySet()) {
                    Shop.Product p = Shop.product(e.getKey());
                    Line l = new Line();
                    l.goods_id = p.goods_id;
                    l.goods_name = p.goods_name;
                    l.mini_img = p.mini_img;
                    l.sp_id = p.sp_id;
                    l.sp_name = p.sp_name;
                    l.sell_price = p.sell_price;
                    l.goods_count = e.getValue();
                    o.lines.add(l);
                    o.total_price += l.sell_price * l.goods_count;
                    p.store_count -= l.goods_count;
                    if ("1".equals(r.p("type"))) cart.remove(p.goods_id);
                }
                orders.put(o.order_id, o);
                JsonObject data = new JsonObject();
                data.addProperty("order_id", o.order_id);
                data.addProperty("bill_no", o.bill_no);
                data.addProperty("total_price", "" + o.total_price);
                data.addProperty("order_status", "" + o.order_status);
                return reply(data);
            }
        });
        // order_type 1 all, 2 to pay (0/1), 3 to receive (2-5); latest first, page_count rows per page.
        Backend.http("PRODUCT_ORDER_LIST", new Backend.Http() {
            public String handle(Backend.Req r) {
                sync();
                int type = Integer.parseInt(r.p("order_type")), page = Integer.parseInt(r.p("page")),
                        count = Integer.parseInt(r.p("page_count"));
                if (page < 1 || count < 1) return Backend.ret(ERROR);
                List<Order> list = new ArrayList<Order>();
                for (Order o : orders.values()) {
                    int s = o.order_status;
                    if (o.mstid.equals(r.master.mstid) && (type == 1 || type == 2 && (s == NEW || s == PAYING)
                            || type == 3 && s >= PAID && s <= 5)) list.add(o);
                }
                Collections.reverse(list);
                JsonArray data = new JsonArray();
                for (int i = (page - 1) * count; i < Math.min(list.size(), page * count); i++) {
                    Order o = list.get(i);
                    JsonObject j = new JsonObject();
                    j.addProperty("order_id", o.order_id);
                    j.addProperty("bill_no", o.bill_no);
                    j.addProperty("total_price", "" + o.total_price);
                    j.addProperty("order_status", "" + o.order_status);
                    j.add("sp_list", spList(o));
                    data.add(j);
                }
                return reply(data);
            }
        });
        // Times in seconds ("" while not happened); logistics_state "true" once shipped (read by Boolean.parseBoolean).
        Backend.http("PRODUCT_ORDER_DETAIL", new Backend.Http() {
            public String handle(Backend.Req r) {
                Order o = mine(r);
                if (o == null) return Backend.ret(ERROR);
                JsonObject j = new JsonObject();
                String[][] kv = {{"order_id", o.order_id}, {"bill_no", o.bill_no}, {"order_status", "" + o.order_status},
                        {"total_price", "" + o.total_price}, {"discount", "" + o.discount}, {"payment_price", "" + o.payment()},
                        {"accept_name", o.accept_name}, {"telephone", o.telephone}, {"delivery_address", o.delivery_address},
                        {"logistics_name", o.logistics_name}, {"logistics_number", o.logistics_number},
                        {"logistics_state", "" + (o.ship_time > 0)}, {"submit_time", "" + o.submit_time},
                        {"pay_time", time(o.pay_time)}, {"deal_time", time(o.deal_time)}};
                for (String[] p : kv) j.addProperty(p[0], p[1]);
                j.add("sp_list", spList(o));
                return reply(j);
            }
        });
        // Only an order still to pay can be cancelled; its goods go back to stock.
        Backend.http("CANCLE_ORDER", new Backend.Http() {
            public String handle(Backend.Req r) {
                Order o = mine(r);
                if (o == null || o.order_status != NEW && o.order_status != PAYING) return Backend.ret(ERROR);
                o.order_status = CANCELLED;
                for (Line l : o.lines) {
                    Shop.Product p = Shop.product(l.goods_id);
                    if (p != null) p.store_count += l.goods_count;
                }
                return Backend.ret(OK);
            }
        });
        Backend.http("CONFIRM_GOODS", new Backend.Http() {
            public String handle(Backend.Req r) {
                Order o = mine(r);
                if (o == null || o.order_status < PAID || o.order_status > 5) return Backend.ret(ERROR);
                o.order_status = DONE;
                o.deal_time = now();
                return Backend.ret(OK);
            }
        });
        // trade_channel 4 Alipay (sign: the order string), 3 WeChat / 5 UnionPay (trade_no), 0 balance
        // (then paid over TCP), 1 帮呗. The order waits for the payment service's notice (paid).
        Backend.http("ORDER_PAY", new Backend.Http() {
            public String handle(Backend.Req r) {
                Order o = mine(r);
                int channel = Integer.parseInt(r.p("trade_channel"));
                if (o == null || o.order_status != NEW && o.order_status != PAYING || channel < 0 || channel > 5
                        || channel == Pay.t_trade_channel.trade_chnl_union_credit_pay_VALUE) return Backend.ret(ERROR);
                request(o, channel);
                JsonObject data = new JsonObject();
                data.addProperty("order_id", o.order_id);
                data.addProperty("bill_no", o.bill_no);
                data.addProperty("total_price", "" + o.payment());
                data.addProperty("trade_no", o.trade_no);
                data.addProperty("sign", "out_trade_no=\"" + o.trade_no + "\"&subject=\"" + o.lines.get(0).goods_name
                        + "\"&total_fee=\"" + String.format("%.2f", o.payment() / 100.0) + "\"");
                return reply(data);
            }
        });
        // Balance: relate_id is the bill number; the items' amounts must make the order's payment, which the
        // master's cash must cover.
        Backend.tcp(Base.gybs_cmd.cmd_pgw_pay_by_cash, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                Pay.pgw_pay_req q = Pay.pgw_pay_req.parseFrom(body);
                String mstid = "" + head.getObj().getId();
                Order o = order(q.getRelateId());
                int amount = 0;
                for (Pay.pay_unit u : q.getItemsList()) amount += u.getAmount();
                if (q.getPayChnl() != Pay.t_trade_channel.trade_chnl_cash || o == null || !o.mstid.equals(mstid)
                        || o.order_status != NEW && o.order_status != PAYING || amount != o.payment()) {
                    return new Backend.Rsp(ERROR);
                }
                if (!Wallet.debit(mstid, amount)) return new Backend.Rsp(NO_CASH);
                request(o, Pay.t_trade_channel.trade_chnl_cash_VALUE);
                paid(o.bill_no);
                return new Backend.Rsp(OK, Pay.pgw_pay_rsp.newBuilder().setTradeNo(o.trade_no).setSign("").build());
            }
        });

        Backend.command("shoporders", new Backend.Command() { // shoporders <mstid>
            public String run(String[] a) {
                sync();
                StringBuilder s = new StringBuilder();
                for (Order o : orders.values()) {
                    if (a.length > 0 && !o.mstid.equals(a[0])) continue;
                    s.append(o.bill_no).append(" master ").append(o.mstid).append(" status ").append(o.order_status)
                            .append(" ¥").append(o.payment() / 100.0).append(" trade ").append(o.trade_no).append('\n');
                }
                return s.toString().trim();
            }
        });
        Backend.command("paid", new Backend.Command() { // paid <bill_no>: the payment service's notice
            public String run(String[] a) {
                return paid(a[0]) ? a[0] + " paid" : a[0] + " has no payment waiting";
            }
        });
        Backend.command("ship", new Backend.Command() { // ship <bill_no> <company> <number>
            public String run(String[] a) {
                return ship(a[0], a[1], a[2]) ? a[0] + " shipped" : a[0] + " is not paid";
            }
        });
    }

    /** A new payment attempt on the channel: a fresh trade number, the order waits for payment. */
    private static void request(Order o, int channel) {
        o.trade_channel = channel;
        o.trade_no = o.bill_no + String.format("%02d", ++o.payTries);
        o.order_status = PAYING;
    }

    /** Lines grouped by seller, sellers in the order first met. */
    private static JsonArray spList(Order o) {
        Map<String, JsonObject> sps = new LinkedHashMap<String, JsonObject>();
        for (Line l : o.lines) {
            JsonObject sp = sps.get(l.sp_id);
            if (sp == null) {
                sps.put(l.sp_id, sp = new JsonObject());
                sp.addProperty("sp_id", l.sp_id);
                sp.addProperty("sp_name", l.sp_name);
                sp.add("goods_list", new JsonArray());
            }
            JsonObject g = new JsonObject();
            String[][] kv = {{"goods_id", l.goods_id}, {"goods_name", l.goods_name}, {"mini_img", l.mini_img},
                    {"sell_price", "" + l.sell_price}, {"goods_count", "" + l.goods_count}};
            for (String[] p : kv) g.addProperty(p[0], p[1]);
            sp.getAsJsonArray("goods_list").add(g);
        }
        JsonArray a = new JsonArray();
        for (JsonObject sp : sps.values()) a.add(sp);
        return a;
    }

    private static String time(long t) {
        return t > 0 ? "" + t : "";
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String reply(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", OK);
        o.add("data", data);
        return o.toString();
    }
}
