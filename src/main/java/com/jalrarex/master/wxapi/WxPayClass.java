/*
 * Builds and sends a WeChat Pay request for a prepay id that already exists, signing its fields
 * with MD5, and separately checks whether the WeChat app is installed. pay returns false when
 * opening the app or registering fails, before any request is built, and otherwise returns
 * whatever sendReq reports.
 */
package com.jalrarex.master.wxapi;

import android.app.Activity;

import com.jalrarex.common.MD5;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

public class WxPayClass {

	public static boolean  pay(Activity activityContext,String strTransId)
	{
		boolean bPayReqSuccess = false;

    	final IWXAPI msgApi = WXAPIFactory.createWXAPI(activityContext, "YOUR_WX_APP_ID");

		// The || stops at the first false, so registerApp is called only after openWXApp has
		// succeeded.
		if((msgApi.openWXApp() == false)||(msgApi.registerApp("YOUR_WX_APP_ID") ==false))
	        return bPayReqSuccess;
   	 
    	final PayReq req = new PayReq();
 
	   	 // Whole seconds, truncated: 12345678 milliseconds becomes "12345".
	   	 String timestamp=String.valueOf(System.currentTimeMillis() / 1000);
	   	 
	   	 byte[] nonce_bytes=new byte[16];
	   	 new SecureRandom().nextBytes(nonce_bytes);
	   	 
	   	 // Sixteen random bytes hashed with MD5 form the nonce, so every call signs a fresh value.
	   	 String nonce_str=MD5.getMessageDigest(nonce_bytes);
	   	 
	   	 String package_s="Sign=WXPay";

	   	 // 签名串按参数名字母顺序拼接，末尾附加商户密钥
	   	 String get_sign="appid=YOUR_WX_APP_ID&noncestr="+nonce_str+"&package="+package_s+"&partnerid=YOUR_PARTNER_ID&prepayid="+strTransId+"&timestamp="+timestamp+"&key=YOUR_API_KEY";
	   	 
	   	 // The same nonce, timestamp and package strings are set on req below, so the sign matches
	   	 // the fields that are sent.
	   	 String	sign = MD5.getMessageDigest(get_sign.getBytes());

    	req.appId = "YOUR_WX_APP_ID";
    	req.partnerId = "YOUR_PARTNER_ID";
    	req.prepayId = strTransId;
    	req.nonceStr = nonce_str;
    	req.timeStamp = timestamp;
    	req.packageValue = package_s;
    	req.sign = sign;
    	     
    	if(msgApi.sendReq(req))
    		bPayReqSuccess = true;
		
	
		return bPayReqSuccess;
	}
	

	
	public static boolean isWXAppInstalledAndSupported(Activity acitivity) {

        final IWXAPI msgApi = WXAPIFactory.createWXAPI(acitivity, "YOUR_WX_APP_ID");

        boolean sIsWXAppInstalledAndSupported = msgApi.isWXAppInstalled();

        return sIsWXAppInstalledAndSupported;
    }

}
