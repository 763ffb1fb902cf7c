// Stand-in for the app's backend server: its in-memory state (masters, sessions, SMS codes, config,
// products), seeded at start from seed.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    /** A technician account; the JSON fields are those of the app's UserInfo.UserData. */
    public static class Master {
        public String mstid, nick, status, online, phone, email, sex, descript, reg_time, field,
                work_experience, rpt_count, si, country, city;
        public String password = "";
        public double longitude, latitude;
        /** Pull messages of type 1 (rpt_msg, mst_certificate_msg); index = position + 1. */
        public final transient List<com.google.protobuf.Message> msgs = new ArrayList<com.google.protobuf.Message>();
        /** Highest index handed out to this master so far (usr_maxidx). */
        public transient int usrIdx;
        /** set_account_status_msg waiting for the next pull (not indexed: the app does not count them). */
        public final transient List<message.Message.T_SET_ACCOUNT_STATUS_MSG> statusMsgs =
                new ArrayList<message.Message.T_SET_ACCOUNT_STATUS_MSG>();

        /** UserInfo.data of login/register replies. */
        public JsonObject toJson() {
            JsonObject o = Backend.GSON.toJsonTree(this).getAsJsonObject();
            o.remove("password");
            o.remove("longitude");
            o.remove("latitude");
            o.addProperty("has_pw", password != null && password.length() > 0 ? 1 : 0);
            return o;
        }
    }

    public final Map<String, Master> masters = new LinkedHashMap<String, Master>();
    /** session id (cookie) -> mstid. */
    public final Map<String, String> sessions = new HashMap<String, String>();
    public final Set<String> endedSessions = new HashSet<String>();
    /** phone -> last SMS code sent. */
    public final Map<String, String> smsCodes = new HashMap<String, String>();
    /** UserConfInfo as mst_get_conf returns it (without ret). */
    public JsonObject conf;
    public JsonArray products;
    /** The whole seed file, for area modules that keep their own sections in it. */
    public JsonObject seed;
    /** The seed file's folder (customer logos beside it). */
    public File dir;

    private final SecureRandom random = new SecureRandom();

    public static Store load(String path) throws IOException {
        Store s = new Store();
        Reader in = new InputStreamReader(new FileInputStream(new File(path)), "UTF-8");
        try {
            s.seed = JsonParser.parseReader(in).getAsJsonObject(); // lenient: the leading comment is allowed
        } finally {
            in.close();
        }
        s.dir = new File(path).getParentFile();
        s.conf = s.seed.getAsJsonObject("conf");
        s.products = s.seed.has("products") ? s.seed.getAsJsonArray("products") : new JsonArray();
        if (s.seed.has("masters")) {
            for (JsonElement e : s.seed.getAsJsonArray("masters")) {
                Master m = new Gson().fromJson(e, Master.class);
                s.masters.put(m.mstid, m);
            }
        }
        return s;
    }

    /** The seeded enterprise customer {eid, group_name, phone, logo} whose key is value, or null. */
    public JsonObject customer(String key, String value) {
        for (JsonElement e : seed.has("customers") ? seed.getAsJsonArray("customers") : new JsonArray()) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    public Master master(String mstid) {
        return mstid == null ? null : masters.get(mstid);
    }

    public Master byPhone(String phone) {
        for (Master m : masters.values()) {
            if (m.phone != null && m.phone.equals(phone)) return m;
        }
        return null;
    }

    public Master newMaster(String phone, String password) {
        int id = 1000;
        for (String k : masters.keySet()) id = Math.max(id, Integer.parseInt(k));
        Master m = new Master();
        m.mstid = String.valueOf(id + 1);
        m.phone = phone;
        m.password = password;
        m.nick = "师傅" + phone.substring(Math.max(0, phone.length() - 4));
        m.status = "0";
        m.online = "0";
        m.email = m.sex = m.descript = m.field = m.work_experience = m.si = m.city = "";
        m.country = "中国";
        m.rpt_count = "0";
        m.reg_time = String.valueOf(System.currentTimeMillis() / 1000);
        masters.put(m.mstid, m);
        return m;
    }

    /** Makes a 4-digit code for phone (the app takes exactly 4 characters) and prints it as the SMS. */
    public String sendCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return code;
    }

    public boolean codeOk(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone));
    }

    public String newSession(Master m) {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(sid, m.mstid);
        return sid;
    }

    /** Master of a live session, or null when the session is unknown or ended. */
    public Master sessionMaster(String sid) {
        if (sid == null || endedSessions.contains(sid)) return null;
        return master(sessions.get(sid));
    }
}
