// Stand-in for WeChat's open SDK (com.tencent.mm.sdk.openapi.IWXAPI): the calls the app makes.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * WeChat's sendReq accepts any BaseReq; here only PayReq.
 */
public interface IWXAPI {

    boolean isWXAppInstalled();

    boolean openWXApp();

    boolean registerApp(String appId);

    /**
     * Hands the request to the WeChat client; false if it could not be sent.
     */
    boolean sendReq(PayReq req);
}
