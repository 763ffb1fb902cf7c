/*
 * Sends the three login-related requests as POSTs through RequestClient and hands the raw response
 * text to the matching caller-supplied callback. Each method builds a fresh RequestParams, picks
 * an endpoint, and wraps the callback in an anonymous handler that logs the body and forwards it
 * unchanged. Nothing is parsed or stored here. Each method returns before its request completes,
 * and the callback runs later, once the handler reports success or failure.
 */
package com.jalrarex.master.account.biz;

import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class LoginBizImpl implements LoginBiz {

    /**
     * Log tag used by all three handlers; each body is logged under it with a bracketed method
     * label, so success and failure lines can be told apart.
     */
    private final String TAG = "LoginBiz";

    public LoginBizImpl() {
    }

    @Override
    public void authCodeLogin(String phone, String verfCode, final AuthCodeLoginCallback callback) {
        // authCodeLogin and getAuthCode post to the same endpoint; this request differs only by
        // login_type "2" plus the verfcode field, while getAuthCode sends "1" and no code.
        RequestParams param = new RequestParams();
        param.put("phone", phone);
        param.put("login_type", "2");
        param.put("verfcode", verfCode);
        RequestClient.request(
                Constant.REQUEST_POST,
                C.php.login_auth_code,
                param,
                new AsyncHttpResponseHandler() {
                    // The body is forwarded unparsed, so the callback gets whatever text the
                    // server returned, even when that text itself describes an error.
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        LogUtil.d(TAG, "[authCodeLogin success] content: " + content);
                        callback.onAuthCodeLoginSuccess(content);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        LogUtil.d(TAG, "[authCodeLogin fail] content: " + content);
                        callback.onAuthCodeLoginFail(content);
                    }
                });
    }

    @Override
    public void getAuthCode(String phone, final AuthCodeCallback callback) {
        RequestParams param = new RequestParams();
        param.put("phone", phone);
        param.put("login_type", "1");
        RequestClient.request(
                Constant.REQUEST_POST,
                C.php.login_auth_code,
                param,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        LogUtil.d(TAG, "[getAuthCode success] content: " + content);
                        callback.onAuthCodeSuccess(content);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        LogUtil.d(TAG, "[getAuthCode fail] content: " + content);
                        callback.onAuthCodeFail(content);
                    }
                });
    }

    @Override
    public void pwdLogin(String phone, String pwd, final PwdLoginCallback callback) {
        RequestParams param = new RequestParams();
        param.put("phone", phone);
        // The password goes under the key pw and no login_type is sent; this is the only request
        // here that uses the plain login endpoint.
        param.put("pw", pwd);
        RequestClient.request(
                Constant.REQUEST_POST,
                C.php.login,
                param,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        LogUtil.d(TAG, "[pwdLogin success] content: " + content);
                        callback.onPwdLoginSuccess(content);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        LogUtil.d(TAG, "[pwdLogin fail] content: " + content);
                        callback.onPwdLoginFail(content);
                    }
                });
    }
}
