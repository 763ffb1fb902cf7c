// Stand-in for the app's backend server: technician authentication (certification_get/put, the
// training companies), the picture upload mst_uploadicon of the whole app with its stored files
// (served back at /files/<name>; a master's head photo and a seeded customer's logo also on the
// pictures host's paths), and the back-office review that passes or rejects a master.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import message.Message;

public class Auth {

    /** certification_result (0 = none): submitted, passed, rejected; skill_result: submitted, passed. */
    static final int SUBMITTED = 1, PASSED = 2, REJECTED = 3, SKILL_SUBMITTED = 4, SKILL_PASSED = 5;

    /** A master's certification record; its fields are those of the app's Auth_Info.data. */
    static class Cert {
        int certification_result, skill_result, agreement;
        String certification_reason = "", skill_reason = "";
        JsonObject skill, certification_info;
    }

    private static Store of;
    private static final Map<String, Cert> certs = new HashMap<String, Cert>();
    private static final Map<String, byte[]> files = new HashMap<String, byte[]>();

    /** Records belong to the running store: a restarted backend starts without them. */
    private static void sync() {
        if (of != Backend.store()) {
            of = Backend.store();
            certs.clear();
            files.clear();
        }
    }

    /** The master's record; a master the seed marks authenticated (status "2") starts passed. */
    static Cert cert(Store.Master m) {
        sync();
        Cert c = certs.get(m.mstid);
        if (c == null) {
            c = new Cert();
            if ("2".equals(m.status)) {
                c.certification_result = PASSED;
                c.skill_result = SKILL_PASSED;
                c.agreement = 1;
                c.certification_info = new JsonObject();
                c.certification_info.addProperty("name", m.nick);
                c.skill = new JsonObject();
                c.skill.addProperty("work_experience", m.work_experience);
            }
            certs.put(m.mstid, c);
        }
        return c;
    }

    /** A stored upload by file name, or null. */
    static byte[] file(String name) {
        synchronized (Backend.LOCK) {
            sync();
            return files.get(name);
        }
    }

    private static final Pattern PICTURE = Pattern.compile("/app/(icon/mstid/source/2|eid/logo/mini/3)_(\\d+)\\.jpg");

    /**
     * The pictures host: 2_<mstid>.jpg is the head photo a master uploaded for authentication, 3_<eid>.jpg the
     * logo of a seeded customer (a file beside the seed); null when there is none.
     */
    static byte[] picture(String path) throws IOException {
        Matcher p = PICTURE.matcher(path);
        synchronized (Backend.LOCK) {
            if (!p.matches()) return null;
            if (p.group(1).startsWith("eid")) {
                JsonObject c = Backend.store().customer("eid", p.group(2));
                return c == null || !c.has("logo") ? null
                        : Files.readAllBytes(new File(Backend.store().dir, c.get("logo").getAsString()).toPath());
            }
            Store.Master m = Backend.store().master(p.group(2));
            JsonObject info = m == null ? null : cert(m).certification_info;
            if (info == null || !info.has("pic_real")) return null;
            String url = info.get("pic_real").getAsString();
            return file(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    static void register() {
        // type 3 (parts, PhotoUtil.uploadImage) answers {"url","file_name"}; the others answer the url itself.
        Backend.http("mst_uploadicon", new Backend.Http() {
            public String handle(Backend.Req r) {
                Backend.Upload u = r.files.get("data");
                String type = r.p("type");
                if (u == null || u.data.length == 0 || type == null || type.isEmpty()) return Backend.ret(-1);
                String name = u.filename.substring(u.filename.lastIndexOf('/') + 1);
                sync();
                files.put(name, u.data);
                String url = "http://" + r.host() + "/files/" + name;
                JsonObject o = new JsonObject();
                o.addProperty("ret", 0);
                if ("3".equals(type)) {
                    JsonObject d = new JsonObject();
                    d.addProperty("url", url);
                    d.addProperty("file_name", name);
                    o.add("data", d);
                } else {
                    o.addProperty("data", url);
                }
                return o.toString();
            }
        });
        Backend.http("certification_get", new Backend.Http() {
            public String handle(Backend.Req r) {
                Store.Master m = Backend.store().master(r.p("master_id"));
                if (m == null) return Backend.ret(-1);
                JsonObject o = new JsonObject();
                o.addProperty("ret", 0);
                o.add("data", Backend.GSON.toJsonTree(cert(m)));
                return o.toString();
            }
        });
        Backend.http("certification_put", new Backend.Http() {
            public String handle(Backend.Req r) {
                for (String k : new String[]{"id_no", "name", "id_pic_fside", "id_pic_bside", "pic_real"}) {
                    if (r.p(k) == null || r.p(k).isEmpty()) return Backend.ret(-1);
                }
                if (!"1".equals(r.p("agreement")) || company(r.p("train_spid")) == null) return Backend.ret(-1);
                Cert c = cert(r.master);
                String now = String.valueOf(System.currentTimeMillis() / 1000);
                c.certification_info = new JsonObject();
                for (String k : new String[]{"id_no", "name", "id_pic_fside", "id_pic_bside", "pic_real"}) {
                    c.certification_info.addProperty(k, r.p(k));
                }
                c.certification_info.addProperty("up_time", now);
                c.skill = new JsonObject();
                c.skill.addProperty("train_spid", r.p("train_spid"));
                c.skill.addProperty("train_msti", r.master.mstid);
                c.skill.addProperty("up_time", now);
                c.certification_result = SUBMITTED;
                c.skill_result = SKILL_SUBMITTED;
                c.agreement = 1;
                c.certification_reason = c.skill_reason = "";
                return Backend.ret(0);
            }
        });
        Backend.http("company_list", new Backend.Http() {
            public String handle(Backend.Req r) {
                int page = Integer.parseInt(r.p("page")), size = Integer.parseInt(r.p("page_size"));
                if (page < 1 || size < 1) return "{\"result\":\"FAIL\"}";
                JsonArray all = companies(), list = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
                    JsonObject c = all.get(i).getAsJsonObject().deepCopy();
                    c.remove("description");
                    c.remove("certifiers");
                    list.add(c);
                }
                return ok(null, list);
            }
        });
        Backend.http("company_detail", new Backend.Http() {
            public String handle(Backend.Req r) {
                JsonObject c = company(r.p("sp_id"));
                if (c == null) return "{\"result\":\"FAIL\",\"code\":-1}";
                return ok(c.get("description").getAsString(), c.getAsJsonArray("certifiers"));
            }
        });

        Backend.command("pass", new Backend.Command() { // pass <mstid>
            public String run(String[] a) {
                return "passed; notified " + review(a[0], true, null) + " connection(s)";
            }
        });
        Backend.command("reject", new Backend.Command() { // reject <mstid> <reason...>
            public String run(String[] a) {
                StringBuilder s = new StringBuilder();
                for (int i = 1; i < a.length; i++) s.append(i > 1 ? " " : "").append(a[i]);
                review(a[0], false, s.toString());
                return "rejected";
            }
        });
    }

    /**
     * Back office: decides a submitted certification. Passing makes the master authenticated
     * (status "2") and sends the TCP certification message; rejecting keeps the reason for the app.
     * Returns how many connections got the message (0 when rejected).
     */
    public static int review(String mstid, boolean pass, String reason) {
        synchronized (Backend.LOCK) {
            Store.Master m = Backend.store().master(mstid);
            if (m == null) throw new IllegalArgumentException("no master " + mstid);
            Cert c = cert(m);
            if (c.certification_result != SUBMITTED) throw new IllegalStateException("nothing submitted by " + mstid);
            String now = String.valueOf(System.currentTimeMillis() / 1000);
            c.certification_info.addProperty("dis_time", now);
            c.skill.addProperty("dis_time", now);
            if (!pass) {
                c.certification_result = REJECTED;
                c.certification_reason = reason;
                return 0;
            }
            c.certification_result = PASSED;
            c.skill_result = SKILL_PASSED;
            if (m.work_experience == null || m.work_experience.isEmpty()) m.work_experience = now;
            c.skill.addProperty("work_experience", m.work_experience);
            m.status = "2";
            m.nick = c.certification_info.get("name").getAsString();
        }
        return Backend.notifyMaster(mstid, Message.T_MST_CERTIFICATION_MSG.newBuilder().setTitle("")
                .setTimestamp(System.currentTimeMillis() / 1000).build());
    }

    /** The seed's training companies (AuthTechInfo.Company fields plus description and certifiers). */
    private static JsonArray companies() {
        JsonElement e = Backend.store().seed.get("companies");
        return e == null ? new JsonArray() : e.getAsJsonArray();
    }

    private static JsonObject company(String spId) {
        for (JsonElement e : companies()) {
            if (e.getAsJsonObject().get("sp_id").getAsString().equals(spId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** {"result":"OK","code":0,"message":{"description","list"}} of company_list and company_detail. */
    private static String ok(String description, JsonArray list) {
        JsonObject msg = new JsonObject();
        if (description != null) msg.addProperty("description", description);
        msg.add("list", list);
        JsonObject o = new JsonObject();
        o.addProperty("result", "OK");
        o.addProperty("code", 0);
        o.add("message", msg);
        return o.toString();
    }
}
