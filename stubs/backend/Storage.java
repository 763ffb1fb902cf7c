// Stand-in for the app's backend server: each master's parts storage (MST_WAREHOUSE paged, MST_UPLOAD,
// MST_SETGOODS, MST_GOODS_REMOVE), prices kept as integer cents; the console command "parts <mstid>" lists them.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Storage {

    public static class Part {
        public String id, name, brand = "", model = "", category = "4", apply_model = "", des = "", pic = "";
        public int price, count;
    }

    private static Store owner;
    private static int nextId;
    private static final Map<String, List<Part>> parts = new HashMap<String, List<Part>>();

    /** The master's parts, oldest first (live list; callers hold Backend.LOCK to change it). */
    public static List<Part> of(String mstid) {
        synchronized (Backend.LOCK) {
            if (owner != Backend.store()) {
                owner = Backend.store();
                parts.clear();
                nextId = 1;
            }
            List<Part> l = parts.get(mstid);
            if (l == null) parts.put(mstid, l = new ArrayList<Part>());
            return l;
        }
    }

    private static Part find(String mstid, String id) {
        for (Part p : of(mstid)) if (p.id.equals(id)) return p;
        return null;
    }

    /** Fills p from the form; false when the name is empty or the price (cents, "1250.0" allowed) is not above 0. */
    private static boolean fill(Part p, Backend.Req r) {
        String name = r.p("name"), price = r.p("price");
        int cents;
        try {
            cents = (int) Math.round(Double.parseDouble(price));
        } catch (Exception e) {
            return false;
        }
        if (name == null || name.trim().isEmpty() || cents <= 0) return false;
        p.name = name;
        p.price = cents;
        p.brand = str(r.p("brand"));
        p.model = str(r.p("model"));
        p.apply_model = str(r.p("apply_model"));
        p.des = str(r.p("desc"));
        p.pic = str(r.p("pic"));
        p.category = r.p("category") == null ? "4" : r.p("category");
        try {
            p.count = Integer.parseInt(r.p("count"));
        } catch (Exception e) {
            p.count = 0;
        }
        return true;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    static void register() {
        Backend.http("MST_WAREHOUSE", new Backend.Http() {
            public String handle(Backend.Req r) {
                int page = Integer.parseInt(r.p("page") == null ? "1" : r.p("page"));
                int size = Integer.parseInt(r.p("page_count") == null ? "10" : r.p("page_count"));
                List<Part> l = of(r.master.mstid);
                JsonArray a = new JsonArray();
                for (int i = Math.max(0, (page - 1) * size); i < Math.min(l.size(), page * size); i++) {
                    JsonObject o = Backend.GSON.toJsonTree(l.get(i)).getAsJsonObject();
                    o.addProperty("price", "" + l.get(i).price);
                    o.addProperty("count", "" + l.get(i).count);
                    a.add(o);
                }
                JsonObject o = new JsonObject();
                o.addProperty("ret", 0);
                o.add("data", a);
                return o.toString();
            }
        });
        Backend.http("MST_UPLOAD", new Backend.Http() {
            public String handle(Backend.Req r) {
                Part p = new Part();
                if (!fill(p, r)) return Backend.ret(-1);
                of(r.master.mstid);
                p.id = "" + nextId++;
                of(r.master.mstid).add(p);
                return Backend.ret(0);
            }
        });
        Backend.http("MST_SETGOODS", new Backend.Http() {
            public String handle(Backend.Req r) {
                Part p = find(r.master.mstid, str(r.p("id")));
                Part q = new Part();
                if (p == null || !fill(q, r)) return Backend.ret(-1);
                q.id = p.id;
                List<Part> l = of(r.master.mstid);
                l.set(l.indexOf(p), q);
                return Backend.ret(0);
            }
        });
        Backend.http("MST_GOODS_REMOVE", new Backend.Http() {
            public String handle(Backend.Req r) {
                Part p = find(r.master.mstid, str(r.p("id")));
                if (p == null) return Backend.ret(-1);
                of(r.master.mstid).remove(p);
                return Backend.ret(0);
            }
        });
        Backend.command("parts", new Backend.Command() {
            public String run(String[] a) {
                return Backend.GSON.toJson(of(a[0]));
            }
        });
    }
}
