/*
 * Sends HTTP requests through one shared AsyncHttpClient. request is the full path: it adds common
 * parameters, hands the client to AccountManager.saveCookie for the login, register and auth-code
 * URLs, and attaches stored cookies for every other URL. get and post only attach cookies, and
 * requestForUrl adds neither cookies nor common parameters. Because the client is shared, a cookie
 * store or timeout set by one call stays in force for all later calls.
 */
package com.jalrarex.master.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.MySSLSocketFactory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class RequestClient {

    public static final String TAG = "RequestClient";

    private static List<Cookie> cookies;
    private static AsyncHttpClient mClient = new AsyncHttpClient();

    public static void get(String _url, RequestParams params, AsyncHttpResponseHandler handler) {
        if(params != null) {
            LogUtil.i(TAG, "[get]:" + _url + "?" + params.toString());
        }
        attachCookie(_url);
        mClient.get(_url, params, handler);
    }

    public static void post(String _url, RequestParams params, AsyncHttpResponseHandler handler) {
        if(params != null) {
            LogUtil.i(TAG, "[post]:" + _url + "?" + params.toString());
        }
        attachCookie(_url);
        mClient.post(_url, params, handler);
    }

    private static void attachCookie(String _url) {
        //附加cookie(登录注册除外)
        if(!_url.equals(C.php.login) && !_url.equals(C.php.register) && !_url.equals(C.php.login_auth_code)){
            List<Cookie> cks = AccountManager.getInstance().getCookie();
            if(cks.size() != 0){
                BasicCookieStore bcs = new BasicCookieStore();
                bcs.addCookies(cks.toArray(new Cookie[cks.size()]));
                mClient.setCookieStore(bcs);
            }
        }
    }


    public static void setTimeout(int time){
        mClient.setTimeout(time);
    }

    public static void setConnectTimeout(int time){
        mClient.setTimeout(time);
    }


    private static String version = null;
    private static Context ctx = null;
    /**
     * The first call installs the custom SSL socket factory, once. If the package lookup fails,
     * version stays null and is looked up again on the next call.
     */
    public static void getCommonParams(RequestParams params) {
        if (null == ctx) {
            ctx = MainApp.getInstance();

            mClient.setSSLSocketFactory(MySSLSocketFactory.getSocketFactory());
        }
        if (null == version) {
            try {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx
                        .getPackageName(), 0);
                version = String.valueOf(pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // should be impossible
                e.printStackTrace();
            }
        }

        if (AccountManager.getInstance().isLogin) {
            params.put("mstid", AccountManager.getInstance().getUser().data.mstid);
        }

        params.put("os", "2");
        params.put("app_ver", version);
        params.put("push_id", "10010");
        params.put("timestamp", (System.currentTimeMillis() / 1000) + "");// seconds
    }

    public static void request(int method, String _url, RequestParams params, AsyncHttpResponseHandler handler) {
        getCommonParams(params);

        // For these URLs the client is handed to AccountManager before sending, and attachCookie
        // below does nothing for them.
        if (_url.equals(C.php.login) || _url.equals(C.php.register) || _url.equals(C.php.login_auth_code)) {
            AccountManager.getInstance().saveCookie(mClient);
        }

        attachCookie(_url);

        if (method == Constant.REQUEST_GET) {
            LogUtil.i(TAG, "[get]:" + _url + "?" + params.toString());
            mClient.get(_url, params, handler);
        } else {
            LogUtil.i(TAG, "[post]:" + _url + "?" + params.toString());
            mClient.post(_url, params, handler);
        }
    }

    public static void requestForUrl(int method, String url,
                                     RequestParams params, AsyncHttpResponseHandler handler) {
        // Sets a 10000 ms timeout on the shared client, which also applies to later calls. params
        // must be non-null because it is logged with toString().
        setTimeout(10000);
        setConnectTimeout(10000);
        if (method == Constant.REQUEST_GET) {
            LogUtil.i(TAG, "[get]:" + url + "?" + params.toString());
            mClient.get(url, params, handler);
        } else {
            LogUtil.i(TAG, "[post]:" + url + "?" + params.toString());
            mClient.post(url, params, handler);
        }
    }
}
