/*
 * Response handler that inspects each successful body for a ret code and, on the session-expired
 * value, logs the account out and opens PasswordLoginActivity. Subclasses call super.onSuccess
 * before their own handling. Bodies that are not JSON or that lack ret are ignored without any
 * effect.
 */
package com.jalrarex.master.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrarex.master.account.PasswordLoginActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONObject;

public class AsyncHttpResponseHandler_Coustom extends AsyncHttpResponseHandler {
	private Context mContext;
	public AsyncHttpResponseHandler_Coustom(Context context) {
		this.mContext = context;
	}

	@Override
	public void onSuccess(int i, String s) {
		try {
			JSONObject jsonObject = new JSONObject(s);
			int nRet = jsonObject.getInt("ret");
			// 20008: 登录失效，退出并跳转到登录页
			if (nRet == 20008){
				AccountManager.getInstance().setLogout();
				if (mContext != null) {
					Intent intent = new Intent(mContext, PasswordLoginActivity.class);
					// Needed because the context may be the application context, which can only
					// start an activity in a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}

			}

		}catch (Exception e){
		}
	}
}
