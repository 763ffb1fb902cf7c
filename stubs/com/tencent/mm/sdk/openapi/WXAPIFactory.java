// Stand-in for WeChat's open SDK (com.tencent.mm.sdk.openapi.WXAPIFactory). This is a billing
// service: the WeChat client counts as not installed, so every call answers false and nothing is
// paid, unless a test calls setWXAppInstalledForTest(true). Then the calls answer true, but no
// payment result is ever delivered.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    private static boolean installed = false;

    public static void setWXAppInstalledForTest(boolean isInstalled) {
        installed = isInstalled;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public boolean openWXApp() {
                return installed;
            }

            @Override
            public boolean registerApp(String appId) {
                return installed;
            }

            @Override
            public boolean sendReq(PayReq req) {
                // Returns the flag only; WeChat's SDK would open the WeChat client with the
                // request.
                return installed;
            }
        };
    }
}
