// Stand-in for the app's backend server: account endpoints (SMS-code and password login, register,
// password reset/change/state, profile).
package backend;

import com.google.gson.JsonObject;

class Account {

    static final int OK = 0, ERROR = -1, OLD_PW_WRONG = -2, WRONG_PW = 20001, WRONG_CODE = 20002,
            REGISTERED = 20005, NOT_REGISTERED = 20007;

    static void register() {
        Backend.open("login_auth_code", new Backend.Http() {
            public String handle(Backend.Req r) {
                String phone = r.p("phone");
                if ("1".equals(r.p("login_type"))) {
                    Backend.store().sendCode(phone);
                    return Backend.ret(OK);
                }
                if (!"2".equals(r.p("login_type"))) return Backend.ret(ERROR);
                if (!Backend.store().codeOk(phone, r.p("verfcode"))) return Backend.ret(WRONG_CODE);
                Store.Master m = Backend.store().byPhone(phone);
                if (m == null) return Backend.ret(NOT_REGISTERED);
                Backend.store().smsCodes.remove(phone);
                return loggedIn(r, m);
            }
        });
        Backend.open("login", new Backend.Http() {
            public String handle(Backend.Req r) {
                Store.Master m = Backend.store().byPhone(r.p("phone"));
                if (m == null) return Backend.ret(NOT_REGISTERED);
                if (m.password.isEmpty() || !m.password.equals(r.p("pw"))) return Backend.ret(WRONG_PW);
                return loggedIn(r, m);
            }
        });
        // op 1: send a code; otherwise (op 2, or UiSplash's form without op) phone + pw + verfcode creates the account.
        Backend.open("register", new Backend.Http() {
            public String handle(Backend.Req r) {
                String phone = r.p("phone");
                if (phone == null || phone.isEmpty()) return Backend.ret(ERROR);
                if (Backend.store().byPhone(phone) != null) return Backend.ret(REGISTERED);
                if ("1".equals(r.p("op"))) {
                    Backend.store().sendCode(phone);
                    return Backend.ret(OK);
                }
                if (!Backend.store().codeOk(phone, r.p("verfcode"))) return Backend.ret(WRONG_CODE);
                String pw = r.p("pw");
                if (pw == null || pw.isEmpty()) return Backend.ret(ERROR);
                Backend.store().smsCodes.remove(phone);
                return loggedIn(r, Backend.store().newMaster(phone, pw));
            }
        });
        // type 0 sends a code, 1 checks it (RetrievePasswordActivity), 2 checks it again and sets pw (ResetpwdActivity).
        Backend.open("set_pw_by_phone", new Backend.Http() {
            public String handle(Backend.Req r) {
                String phone = r.p("phone"), type = r.p("type");
                Store.Master m = Backend.store().byPhone(phone);
                if (m == null) return Backend.ret(NOT_REGISTERED);
                if ("0".equals(type)) {
                    Backend.store().sendCode(phone);
                    return Backend.ret(OK);
                }
                if (!Backend.store().codeOk(phone, r.p("verfcode"))) return Backend.ret(WRONG_CODE);
                if ("1".equals(type)) return Backend.ret(OK);
                String pw = r.p("pw");
                if (!"2".equals(type) || pw == null || pw.isEmpty()) return Backend.ret(ERROR);
                m.password = pw;
                Backend.store().smsCodes.remove(phone);
                return Backend.ret(OK);
            }
        });
        // oldpw "" sets a first password (PasswordSettingActivity); otherwise it must match.
        Backend.http("set_pw_by_old", new Backend.Http() {
            public String handle(Backend.Req r) {
                String oldpw = r.p("oldpw") == null ? "" : r.p("oldpw"), newpw = r.p("newpw");
                if (!r.master.password.equals(oldpw)) return Backend.ret(OLD_PW_WRONG);
                if (newpw == null || newpw.isEmpty()) return Backend.ret(ERROR);
                r.master.password = newpw;
                return Backend.ret(OK);
            }
        });
        Backend.http("get_pw_state", new Backend.Http() {
            public String handle(Backend.Req r) {
                JsonObject data = new JsonObject();
                data.addProperty("has_loginpw", r.master.password.isEmpty() ? 0 : 1);
                JsonObject o = new JsonObject();
                o.addProperty("ret", OK);
                o.add("data", data);
                return o.toString();
            }
        });
        Backend.http("set_profile", new Backend.Http() {
            public String handle(Backend.Req r) {
                Store.Master m = r.master;
                if (r.params.containsKey("nick")) m.nick = r.p("nick");
                if (r.params.containsKey("sex")) m.sex = r.p("sex");
                if (r.params.containsKey("descript")) m.descript = r.p("descript");
                if (r.params.containsKey("city")) m.city = r.p("city");
                if (r.params.containsKey("online")) m.online = r.p("online");
                return Backend.ret(OK);
            }
        });
    }

    /** Starts a session (cookie) and answers the app's UserInfo: {"ret":0,"data":{...}}. */
    static String loggedIn(Backend.Req r, Store.Master m) {
        r.login(m);
        JsonObject o = new JsonObject();
        o.addProperty("ret", OK);
        o.add("data", m.toJson());
        return o.toString();
    }
}
