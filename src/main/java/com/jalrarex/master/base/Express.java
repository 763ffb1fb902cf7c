/*
 * Sends a parcel number as the parameter nu in a GET to C.php.express, turns the JSON reply into
 * SetForExpress with Gson, and reports the outcome through exactly one listener call for each
 * request.
 */
package com.jalrarex.master.base;

import com.google.gson.Gson;
import com.jalrarex.common.Constant;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Parcel tracking: asks C.php.express for the number's trace. The listener runs on the thread
 * that called QueryExpress (it must have a Looper).
 */
public class Express {

    public interface QueryListener {
        /**
         * ok is true when the reply holds trace records (ret.data not empty).
         */
        void onListener(boolean ok, SetForExpress ret);
    }

    public void QueryExpress(String number, final QueryListener listener) {
        RequestParams params = new RequestParams();
        params.put("nu", number);
        RequestClient.request(Constant.REQUEST_GET, C.php.express, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                SetForExpress ret = null;
                try {
                    ret = new Gson().fromJson(content, SetForExpress.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: a reply that parses but has an empty data list gives false together
                // with the parsed object.
                listener.onListener(ret != null && ret.data != null && ret.data.size() > 0, ret);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // An HTTP failure also gives false and null, so false can carry either a parsed
                // but empty reply or nothing at all.
                listener.onListener(false, null);
            }
        });
    }
}
