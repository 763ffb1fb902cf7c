package com.jalrarex.master.account.biz;

/**
 * Each request ends in exactly one of its callback's two methods, and both methods receive the raw
 * response text.
 */
public interface LoginBiz {

    /**
     * Callers parse content themselves, because the biz layer passes the response through
     * unchanged.
     */
    interface PwdLoginCallback {
        void onPwdLoginSuccess(String content);
        void onPwdLoginFail(String content);
    } // end PwdLoginCallback

    interface AuthCodeLoginCallback {
        void onAuthCodeLoginSuccess(String content);
        void onAuthCodeLoginFail(String content);
    } // end AuthCodeLoginCallback

    interface AuthCodeCallback {
        void onAuthCodeSuccess(String content);
        void onAuthCodeFail(String content);
    } // end AuthCodeCallback


    /**
     * http请求：密码登录
     *
     * @param phone    电话号码
     * @param pwd      密码
     */
    void pwdLogin(String phone, String pwd, PwdLoginCallback callback);

    /**
     * http请求：使用验证码登录
     *
     * @param phone    电话号码
     * @param verfCode 验证码
     */
    void authCodeLogin(String phone, String verfCode, AuthCodeLoginCallback callback);

    /**
     * http请求：获取验证码
     *
     * @param phone 电话号码
     */
    void getAuthCode(String phone, AuthCodeCallback callback);

}
