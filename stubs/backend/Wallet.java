// Stand-in for the app's backend server: the masters' wallets (cash, frozen cash and 帮呗 in cents),
// credited by paid repair orders and debited by the shop's balance channel; the pay password, the bound
// withdrawal accounts with their channel, and withdrawals that move cash to frozen (mst_get_accinfo,
// mst_get_bindpaynos, TCP cmd_facc_status_get, cmd_user_finance, cmd_pgw_withdraw).
package backend;

import base.Base;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pay.Pay;

public class Wallet {

    public static final int OK = 0, ERROR = -1, WRONG_PW = -2, NO_CASH = -3, BELOW_MIN = -4, NOT_BOUND = -5,
            TOO_MANY = -6;
    /** Smallest withdrawal (cents) and most bound accounts, as the app's screens have them. */
    public static final int MIN_WITHDRAW = 3000, MAX_ACCOUNTS = 5;
    /** Starting balances {cash, frozen, bb} (cents) of the seeded masters. */
    private static final Map<String, int[]> SEED = new HashMap<String, int[]>();

    static {
        SEED.put("1001", new int[]{30000, 0, 2000});
    }

    public static class Bound {
        public String payno, bank_name, bank_city;
        public Pay.t_trade_channel chnl;
    }

    public static class Purse {
        public int cash, frozen, bb;
        /** null while none is set. */
        public String paypw;
        public final List<Bound> accounts = new ArrayList<Bound>();
        /** Withdrawals made, each {amount, channel number, payno}, their cash held in frozen. */
        public final List<String[]> withdrawals = new ArrayList<String[]>();
    }

    private static Store owner;
    private static final Map<String, Purse> purses = new HashMap<String, Purse>();

    /** The master's wallet (created with its seed balance). */
    public static Purse of(String mstid) {
        synchronized (Backend.LOCK) {
            if (owner != Backend.store()) {
                owner = Backend.store();
                purses.clear();
            }
            Purse p = purses.get(mstid);
            if (p == null) {
                purses.put(mstid, p = new Purse());
                int[] s = SEED.get(mstid);
                if (s != null) {
                    p.cash = s[0];
                    p.frozen = s[1];
                    p.bb = s[2];
                }
            }
            return p;
        }
    }

    public static int cash(String mstid) {
        return of(mstid).cash;
    }

    /** Back office: sets the master's cash (cents). */
    public static void setCash(String mstid, int cents) {
        synchronized (Backend.LOCK) {
            of(mstid).cash = cents;
        }
    }

    /** Takes cents from the master's cash; false (nothing taken) if the cash does not cover it. */
    public static boolean debit(String mstid, int cents) {
        synchronized (Backend.LOCK) {
            Purse p = of(mstid);
            if (cents > p.cash) return false;
            p.cash -= cents;
            return true;
        }
    }

    /** Adds cents to the master's cash (a paid repair order). */
    public static void credit(String mstid, int cents) {
        synchronized (Backend.LOCK) {
            of(mstid).cash += cents;
        }
    }

    private static Bound bound(Purse p, Pay.t_trade_channel chnl, String payno) {
        for (Bound b : p.accounts) if (b.chnl == chnl && b.payno.equals(payno)) return b;
        return null;
    }

    /** finance_setting_req of the master: create_paypw (also the reset path), set_paypw, check_paypw, set_bind, set_unbind. */
    static int finance(String mstid, Pay.finance_setting_req q) {
        Purse p = of(mstid);
        switch (q.getOp()) {
            case create_paypw:
                if (!q.getPasswd().matches("\\d{6}")) return ERROR;
                p.paypw = q.getPasswd();
                return OK;
            case set_paypw:
                if (p.paypw == null || !p.paypw.equals(q.getOldpwd())) return WRONG_PW;
                if (!q.getPasswd().matches("\\d{6}")) return ERROR;
                p.paypw = q.getPasswd();
                return OK;
            case check_paypw:
                return p.paypw != null && p.paypw.equals(q.getPasswd()) ? OK : WRONG_PW;
            case set_bind:
                boolean bank = q.getTradeChnl() == Pay.t_trade_channel.trade_chnl_union_debit_pay;
                if (!bank && q.getTradeChnl() != Pay.t_trade_channel.trade_chnl_alipay || q.getPayno().isEmpty()
                        || bank && (q.getBankName().isEmpty() || q.getBankCity().isEmpty())) return ERROR;
                if (bound(p, q.getTradeChnl(), q.getPayno()) != null) return ERROR;
                if (p.accounts.size() >= MAX_ACCOUNTS) return TOO_MANY;
                Bound b = new Bound();
                b.chnl = q.getTradeChnl();
                b.payno = q.getPayno();
                b.bank_name = q.getBankName();
                b.bank_city = q.getBankCity();
                p.accounts.add(b);
                return OK;
            case set_unbind:
                return p.accounts.remove(bound(p, q.getTradeChnl(), q.getPayno())) ? OK : NOT_BOUND;
            default:
                return ERROR;
        }
    }

    /** A withdrawal to a bound account: right pay password, at least MIN_WITHDRAW, within cash; cash moves to frozen. */
    static int withdraw(String mstid, Pay.pgw_withdraw_req q) {
        Purse p = of(mstid);
        if (p.paypw == null || !p.paypw.equals(q.getPasswd())) return WRONG_PW;
        if (bound(p, q.getPayChnl(), q.getPayNo()) == null) return NOT_BOUND;
        if (q.getAmount() < MIN_WITHDRAW) return BELOW_MIN;
        if (q.getAmount() > p.cash) return NO_CASH;
        p.cash -= q.getAmount();
        p.frozen += q.getAmount();
        p.withdrawals.add(new String[]{"" + q.getAmount(), "" + q.getPayChnl().getNumber(), q.getPayNo()});
        return OK;
    }

    static JsonObject toJson(String mstid) {
        Purse p = of(mstid);
        JsonObject d = new JsonObject();
        d.addProperty("cash", "" + p.cash);
        d.addProperty("cash_frozen", "" + p.frozen);
        d.addProperty("bb", "" + p.bb);
        d.addProperty("bb_frozen", "0");
        d.addProperty("bind_paynos", p.accounts.size());
        return d;
    }

    private static String reply(com.google.gson.JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", OK);
        o.add("data", data);
        return o.toString();
    }

    static void register() {
        Backend.http("mst_get_accinfo", new Backend.Http() {
            public String handle(Backend.Req r) {
                return reply(toJson(r.master.mstid));
            }
        });
        // trade: the channel's number (4 Alipay, 5 bank card).
        Backend.http("mst_get_bindpaynos", new Backend.Http() {
            public String handle(Backend.Req r) {
                JsonArray a = new JsonArray();
                for (Bound b : of(r.master.mstid).accounts) {
                    JsonObject o = new JsonObject();
                    o.addProperty("payno", b.payno);
                    o.addProperty("trade", "" + b.chnl.getNumber());
                    a.add(o);
                }
                return reply(a);
            }
        });
        Backend.tcp(Base.gybs_cmd.cmd_facc_status_get, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) {
                return new Backend.Rsp(OK, Pay.facc_status_rsp.newBuilder().setStatus(Pay.t_status_type.facc_status_normal)
                        .setHasPaypw(of("" + head.getObj().getId()).paypw == null ? 0 : 1).build());
            }
        });
        Backend.tcp(Base.gybs_cmd.cmd_user_finance, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                return new Backend.Rsp(finance("" + head.getObj().getId(), Pay.finance_setting_req.parseFrom(body)));
            }
        });
        Backend.tcp(Base.gybs_cmd.cmd_pgw_withdraw, new Backend.Tcp() {
            public Backend.Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                return new Backend.Rsp(withdraw("" + head.getObj().getId(), Pay.pgw_withdraw_req.parseFrom(body)));
            }
        });

        Backend.command("wallet", new Backend.Command() { // wallet <mstid>
            public String run(String[] a) {
                Purse p = of(a[0]);
                StringBuilder s = new StringBuilder(toJson(a[0]).toString()).append(p.paypw == null ? " no" : " has")
                        .append(" pay password");
                for (Bound b : p.accounts) s.append("\n  account ").append(b.chnl).append(' ').append(b.payno)
                        .append(' ').append(b.bank_name).append(' ').append(b.bank_city);
                for (String[] w : p.withdrawals) s.append("\n  withdrawal ").append(w[0]).append(" to ").append(w[2]);
                return s.toString();
            }
        });
        Backend.command("credit", new Backend.Command() { // credit <mstid> <cents>
            public String run(String[] a) {
                credit(a[0], Integer.parseInt(a[1]));
                return a[0] + " cash " + cash(a[0]);
            }
        });
    }
}
