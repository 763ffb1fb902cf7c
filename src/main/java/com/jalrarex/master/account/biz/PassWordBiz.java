/*
 * Declares the password-change and password-state requests, each reporting its raw response string
 * through a paired success and fail callback, so a caller must implement both methods of the
 * callback it passes.
 */
package com.jalrarex.master.account.biz;

/**
 * 修改密码Biz
 */
public interface PassWordBiz {

    interface PassWordUpdateCallBack {
        void onPwdUpdateSuccess(String content);

        void onPwdUpdateFail(String content);
    } // end PassWordUpdateCallBack

    interface PassWordStateCallBack {
        void onPwdStateSuccess(String content);

        void onPwdStateFail(String content);
    } // end PassWordStateCallBack


    /**
     * http请求：更新密码
     */
    void setPwdUpdate(String oldpw, String newpw, PassWordUpdateCallBack callBack);

    /**
     * http请求：获取密码状态
     */
    void getPwdState(PassWordStateCallBack callBack);
}
