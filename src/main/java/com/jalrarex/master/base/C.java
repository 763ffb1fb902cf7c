/*
 * Builds every server URL once, when the class is first loaded, from a host prefix and a fixed
 * path: phpHost plus /api/ for the app API, mallHost plus /mall/ for the mall, and phpHost plus
 * /h5/ for web pages. A non-empty master.server system property replaces both hosts and the socket
 * host; otherwise the hosts come from Constant. Changing the property after loading has no effect.
 */
package com.jalrarex.master.base;

import com.jalrarex.common.Constant;

/**
 * Server addresses. Lower-case names are the app API on Constant.diomain_name, upper-case names
 * the mall API on Constant.SERVICE_ADDRESS.
 */
public class C {
    // System property master.server=host:port (read once) replaces both HTTP hosts with http://host:port and socketIp with host.
    private static final String server = System.getProperty("master.server");
    /**
     * An empty property counts as unset, so both hosts fall back to Constant.
     */
    private static final boolean hasServer = server != null && server.length() > 0;
    private static final String phpHost = hasServer ? "http://" + server : "http://" + Constant.diomain_name;
    private static final String mallHost = hasServer ? "http://" + server : Constant.SERVICE_ADDRESS;

    /**
     * The mall URLs are members of this class too, reached as C.php.PRODUCT_HOME_DATA and the
     * like.
     */
    public static class php {
        public static final String login = phpHost + "/api/login";
        public static final String register = phpHost + "/api/register";
        public static final String login_auth_code = phpHost + "/api/login_auth_code";
        public static final String set_pw_by_old = phpHost + "/api/set_pw_by_old";
        public static final String set_pw_by_phone = phpHost + "/api/set_pw_by_phone";
        public static final String get_pw_state = phpHost + "/api/get_pw_state";
        public static final String set_profile = phpHost + "/api/set_profile";
        public static final String certification_get = phpHost + "/api/certification_get";
        public static final String certification_put = phpHost + "/api/certification_put";
        public static final String company_list = phpHost + "/api/company_list";
        public static final String company_detail = phpHost + "/api/company_detail";
        public static final String mst_uploadicon = phpHost + "/api/mst_uploadicon";
        public static final String get_rptrecords = phpHost + "/api/get_rptrecords";
        public static final String get_rptinfos = phpHost + "/api/get_rptinfos";
        public static final String get_shop_goods = phpHost + "/api/get_shop_goods";
        public static final String upload_cord = phpHost + "/api/upload_cord";
        public static final String usr_set_rpthelp = phpHost + "/api/usr_set_rpthelp";
        public static final String usr_get_rpthelp = phpHost + "/api/usr_get_rpthelp";
        public static final String mst_get_accinfo = phpHost + "/api/mst_get_accinfo";
        public static final String mst_get_bindpaynos = phpHost + "/api/mst_get_bindpaynos";
        public static final String mst_get_conf = phpHost + "/api/mst_get_conf";
        // 最新版本 (ver_code, ver_name, url)
        public static final String get_app_version = phpHost + "/api/get_app_version";
        // 物流查询
        public static final String express = phpHost + "/api/express";
        // H5页面目录
        public static final String h5 = phpHost + "/h5/";

        public static final String PRODUCT_HOME_DATA = mallHost + "/mall/PRODUCT_HOME_DATA";
        public static final String SHOPCAR_COUNT = mallHost + "/mall/SHOPCAR_COUNT";
        public static final String PRODUCT_DETAIL_DATA = mallHost + "/mall/PRODUCT_DETAIL_DATA";
        public static final String COLLECTION_PRODUCT = mallHost + "/mall/COLLECTION_PRODUCT";
        public static final String ADD_SHOPPINGCART = mallHost + "/mall/ADD_SHOPPINGCART";
        public static final String PRODUCT_COLLECTION = mallHost + "/mall/PRODUCT_COLLECTION";
        public static final String PRODUCT_SHOPPINGCART_DATA = mallHost + "/mall/PRODUCT_SHOPPINGCART_DATA";
        public static final String MODIFY_PRODUCT_NUMBER = mallHost + "/mall/MODIFY_PRODUCT_NUMBER";
        public static final String DELETE_PRODUCT = mallHost + "/mall/DELETE_PRODUCT";
        public static final String PRODUCT_SEARCH_HOT_LIST = mallHost + "/mall/PRODUCT_SEARCH_HOT_LIST";
        public static final String SEARCH_PRODUCT_LIST = mallHost + "/mall/SEARCH_PRODUCT_LIST";
        public static final String HOME_PRODUCT_LIST = mallHost + "/mall/HOME_PRODUCT_LIST";
        public static final String COMMIT_ORDER = mallHost + "/mall/COMMIT_ORDER";
        public static final String ORDER_PAY = mallHost + "/mall/ORDER_PAY";
        public static final String PRODUCT_ORDER_LIST = mallHost + "/mall/PRODUCT_ORDER_LIST";
        public static final String PRODUCT_ORDER_DETAIL = mallHost + "/mall/PRODUCT_ORDER_DETAIL";
        public static final String CANCLE_ORDER = mallHost + "/mall/CANCLE_ORDER";
        public static final String CONFIRM_GOODS = mallHost + "/mall/CONFIRM_GOODS";
        public static final String MST_SETGOODS = mallHost + "/mall/MST_SETGOODS";
        public static final String MST_UPLOAD = mallHost + "/mall/MST_UPLOAD";
        public static final String MST_GOODS_REMOVE = mallHost + "/mall/MST_GOODS_REMOVE";
        public static final String MST_WAREHOUSE = mallHost + "/mall/MST_WAREHOUSE";
    }

    public static class consts {
        // TCP服务器地址，端口见CTcpManage
        public static final String socketIp = hasServer
                ? (server.indexOf(':') >= 0 ? server.substring(0, server.lastIndexOf(':')) : server)
                : Constant.diomain_name;
    }

    /**
     * 商城接口的用户参数，如 url?user_id=15&user_type=2；调用方可继续追加 "&page=1"。
     */
    public static String spliceUrl(String url) {
        // The query starts with "?", so url must not already carry one. mstid is read on every
        // call, so the URL follows whichever user is loaded at that moment, and a user with data
        // must be present.
        return url + "?user_id=" + AccountManager.getInstance().getUser().data.mstid + "&user_type=2";
    }
}
