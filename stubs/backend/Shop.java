// Stand-in for the app's backend server: the parts mall's catalogue (categories, products with
// prices in cents, stock, sellers, pictures, content), home page, lists, search with hot words,
// product detail, favourites and the cart count of each master. Seeded from seed.json ("products",
// "shop"); the carts are filled by ShopOrders.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Shop {

    public static final int OK = 0, ERROR = -1, HOME_GOODS = 4;

    /** One product; prices in cents (market_price 0: none), store_count = stock. */
    public static class Product {
        public String goods_id, goods_name, category_id, mini_img = "", ad_words = "", sp_id, sp_name,
                brand_id = "0", brand_name = "";
        public int sell_price, market_price, sales_count, store_count, goods_status = 1;
        public List<String> ad_img = new ArrayList<String>();
        /** [{key, value}] rows of the detail's second page. */
        public JsonArray content = new JsonArray();

        /** The row the lists, the collection and the cart read (all values as text). */
        public JsonObject toJson() {
            JsonObject j = new JsonObject();
            String[][] kv = {{"goods_id", goods_id}, {"goods_name", goods_name}, {"mini_img", mini_img},
                    {"ad_words", ad_words}, {"sell_price", "" + sell_price},
                    {"market_price", market_price > 0 ? "" + market_price : ""}, {"sales_count", "" + sales_count},
                    {"store_count", "" + store_count}, {"sp_id", sp_id}, {"sp_name", sp_name},
                    {"brand_id", brand_id}, {"brand_name", brand_name}, {"goods_status", "" + goods_status}};
            for (String[] p : kv) j.addProperty(p[0], p[1]);
            return j;
        }
    }

    private static Store owner;
    private static final Map<String, Product> products = new LinkedHashMap<String, Product>();
    /** categoryId -> categoryName, in home page order. */
    private static final Map<String, String> categories = new LinkedHashMap<String, String>();
    private static JsonArray ads = new JsonArray();
    private static final List<String> hotWords = new ArrayList<String>();
    private static final Map<String, LinkedHashSet<String>> favourites = new HashMap<String, LinkedHashSet<String>>();
    private static final Map<String, LinkedHashMap<String, Integer>> carts = new HashMap<String, LinkedHashMap<String, Integer>>();

    /** (Re)seeds the catalogue when the backend was started with a new store. */
    private static void sync() {
        if (owner == Backend.store()) return;
        owner = Backend.store();
        products.clear();
        categories.clear();
        hotWords.clear();
        favourites.clear();
        carts.clear();
        for (JsonElement e : owner.products) {
            Product p = Backend.GSON.fromJson(e, Product.class);
            products.put(p.goods_id, p);
        }
        JsonObject shop = owner.seed.has("shop") ? owner.seed.getAsJsonObject("shop") : new JsonObject();
        if (shop.has("categories")) {
            for (JsonElement e : shop.getAsJsonArray("categories")) {
                categories.put(e.getAsJsonObject().get("categoryId").getAsString(),
                        e.getAsJsonObject().get("categoryName").getAsString());
            }
        }
        ads = shop.has("ads") ? shop.getAsJsonArray("ads") : new JsonArray();
        if (shop.has("hot_words")) {
            for (JsonElement e : shop.getAsJsonArray("hot_words")) hotWords.add(e.getAsString());
        }
    }

    // ---- lookups and operations (ShopOrders, tests, console) ----

    public static Product product(String goodsId) {
        synchronized (Backend.LOCK) {
            sync();
            return goodsId == null ? null : products.get(goodsId);
        }
    }

    public static List<Product> products() {
        synchronized (Backend.LOCK) {
            sync();
            return new ArrayList<Product>(products.values());
        }
    }

    /** The master's cart: goods_id -> count, in the order added (live; change it under Backend.LOCK). */
    public static Map<String, Integer> cart(String mstid) {
        synchronized (Backend.LOCK) {
            sync();
            LinkedHashMap<String, Integer> c = carts.get(mstid);
            if (c == null) carts.put(mstid, c = new LinkedHashMap<String, Integer>());
            return c;
        }
    }

    /** goods_ids the master keeps as favourites, latest first. */
    public static List<String> favourites(String mstid) {
        synchronized (Backend.LOCK) {
            sync();
            List<String> l = new ArrayList<String>(favSet(mstid));
            Collections.reverse(l);
            return l;
        }
    }

    /** Back office: sets a product's stock; false if there is no such product. */
    public static boolean setStock(String goodsId, int stock) {
        synchronized (Backend.LOCK) {
            Product p = product(goodsId);
            if (p == null) return false;
            p.store_count = stock;
            return true;
        }
    }

    private static LinkedHashSet<String> favSet(String mstid) {
        LinkedHashSet<String> s = favourites.get(mstid);
        if (s == null) favourites.put(mstid, s = new LinkedHashSet<String>());
        return s;
    }

    // ---- endpoints ----

    static void register() {
        Backend.open("PRODUCT_HOME_DATA", new Backend.Http() {
            public String handle(Backend.Req r) {
                sync();
                JsonArray goods = new JsonArray();
                for (Map.Entry<String, String> c : categories.entrySet()) {
                    JsonArray list = new JsonArray();
                    for (Product p : inCategory(c.getKey())) {
                        if (list.size() < HOME_GOODS) list.add(p.toJson());
                    }
                    JsonObject cat = new JsonObject();
                    cat.addProperty("categoryName", c.getValue());
                    cat.addProperty("categoryId", c.getKey());
                    cat.add("goods", list);
                    goods.add(cat);
                }
                JsonObject data = new JsonObject();
                data.add("ad", ads.deepCopy());
                data.add("Goods", goods);
                return reply(data);
            }
        });
        Backend.http("SHOPCAR_COUNT", new Backend.Http() {
            public String handle(Backend.Req r) {
                JsonObject data = new JsonObject();
                data.addProperty("num", "" + cart(r.master.mstid).size());
                return reply(data);
            }
        });
        Backend.open("HOME_PRODUCT_LIST", new Backend.Http() {
            public String handle(Backend.Req r) {
                sync();
                return page(r, inCategory(r.p("category_id")));
            }
        });
        // search_flag 1: search_value is a category id (home "more"); 2: a keyword found in product names.
        Backend.open("SEARCH_PRODUCT_LIST", new Backend.Http() {
            public String handle(Backend.Req r) {
                sync();
                String v = r.p("search_value") == null ? "" : r.p("search_value").trim();
                if ("1".equals(r.p("search_flag"))) return page(r, inCategory(v));
                if (!"2".equals(r.p("search_flag")) || v.isEmpty()) return Backend.ret(ERROR);
                List<Product> found = new ArrayList<Product>();
                for (Product p : products.values()) {
                    if (p.goods_name.toLowerCase().contains(v.toLowerCase())) found.add(p);
                }
                return page(r, found);
            }
        });
        Backend.open("PRODUCT_SEARCH_HOT_LIST", new Backend.Http() {
            public String handle(Backend.Req r) {
                sync();
                JsonObject o = new JsonObject();
                o.addProperty("ret", OK);
                o.add("data", Backend.GSON.toJsonTree(hotWords));
                return o.toString();
            }
        });
        // favorite_flag "true"/"false": the form ProductDetailActivity reads (Boolean.parseBoolean).
        Backend.open("PRODUCT_DETAIL_DATA", new Backend.Http() {
            public String handle(Backend.Req r) {
                Product p = product(r.p("goods_id"));
                if (p == null) return Backend.ret(ERROR);
                JsonObject data = p.toJson();
                data.add("ad_img", Backend.GSON.toJsonTree(p.ad_img));
                data.add("content", p.content.deepCopy());
                data.addProperty("favorite_flag", "" + (r.master != null && favSet(r.master.mstid).contains(p.goods_id)));
                return reply(data);
            }
        });
        // A toggle: adds the product to the master's favourites, or removes it if there already.
        Backend.http("COLLECTION_PRODUCT", new Backend.Http() {
            public String handle(Backend.Req r) {
                Product p = product(r.p("goods_id"));
                if (p == null) return Backend.ret(ERROR);
                LinkedHashSet<String> s = favSet(r.master.mstid);
                if (!s.remove(p.goods_id)) s.add(p.goods_id);
                return Backend.ret(OK);
            }
        });
        Backend.http("PRODUCT_COLLECTION", new Backend.Http() {
            public String handle(Backend.Req r) {
                List<Product> list = new ArrayList<Product>();
                for (String id : favourites(r.master.mstid)) list.add(products.get(id));
                return page(r, list);
            }
        });

        Backend.command("goods", new Backend.Command() { // goods: id, name, price (cents), stock
            public String run(String[] a) {
                StringBuilder s = new StringBuilder();
                for (Product p : products()) {
                    s.append(p.goods_id).append(' ').append(p.goods_name).append(String.format(" ¥%d.%02d", p.sell_price / 100, p.sell_price % 100))
                            .append(" stock ").append(p.store_count).append('\n');
                }
                return s.toString().trim();
            }
        });
        Backend.command("stock", new Backend.Command() { // stock <goods_id> <count>
            public String run(String[] a) {
                return setStock(a[0], Integer.parseInt(a[1])) ? "stock of " + a[0] + ": " + a[1] : "no goods " + a[0];
            }
        });
    }

    private static List<Product> inCategory(String categoryId) {
        List<Product> l = new ArrayList<Product>();
        for (Product p : products.values()) {
            if (p.category_id.equals(categoryId)) l.add(p);
        }
        return l;
    }

    /** Page `page` (1-based) of page_count rows; a page past the end is empty. */
    private static String page(Backend.Req r, List<Product> all) {
        int page = Integer.parseInt(r.p("page")), count = Integer.parseInt(r.p("page_count"));
        if (page < 1 || count < 1) return Backend.ret(ERROR);
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) data.add(all.get(i).toJson());
        return reply(data);
    }

    private static String reply(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", OK);
        o.add("data", data);
        return o.toString();
    }
}
