/*
 * Sends the password-update and password-state requests through RequestClient using
 * AsyncHttpResponseHandler_Coustom, so each successful response is first checked for an expired
 * login before it reaches the caller. setPwdUpdate posts the old and new password, and getPwdState
 * issues a GET. Both forward the raw response text to their callback unparsed.
 */
package com.jalrarex.master.account.biz;

import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.RequestClient;
import com.loopj.android.http.RequestParams;

public class PassWordBizImpl implements PassWordBiz {
    private final String TAG = "PassWordBiz";

    public PassWordBizImpl() {
    }

    @Override
    public void setPwdUpdate(String oldpw, String newpw, final PassWordUpdateCallBack callBack) {

        RequestParams param = new RequestParams();
        param.put("oldpw", oldpw);
        param.put("newpw", newpw);

        RequestClient.request(
                Constant.REQUEST_POST,
                C.php.set_pw_by_old,
                param,
                new AsyncHttpResponseHandler_Coustom
                        (MainApp.getInstance().getApplicationContext()) {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        // Must stay first: the parent reads the ret code and, on an expired
                        // session, logs out and opens the login screen; after that the callback
                        // below still receives the same content.
                        super.onSuccess(statusCode, content);
                        LogUtil.d(TAG, "setPwdUpdate content = " + content);
                        callBack.onPwdUpdateSuccess(content);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Failures bypass the parent class, so no ret check or forced logout
                        // happens on this path.
                        LogUtil.d(TAG, "setPwdUpdate fail = " + content);
                        callBack.onPwdUpdateFail(content);
                    }
                });
    }

    @Override
    public void getPwdState(final PassWordStateCallBack callBack) {
        // An empty RequestParams is still passed, so the GET carries no query fields.
        RequestParams param = new RequestParams();
        RequestClient.request(
                Constant.REQUEST_GET,
                C.php.get_pw_state,
                param,
                new AsyncHttpResponseHandler_Coustom
                        (MainApp.getInstance().getApplicationContext()) {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        LogUtil.d(TAG, "getPwdState content = " + content);
                        callBack.onPwdStateSuccess(content);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        LogUtil.d(TAG, "getPwdState fail = " + content);
                        callBack.onPwdStateFail(content);
                    }
                });
    }
}
