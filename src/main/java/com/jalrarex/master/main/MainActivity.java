/*
 * Startup screen that routes the user onward. onCreate sets the analytics app key and channel
 * according to Constant.mIsTest. Each onResume checks for an active network: if there is one, init
 * runs after a one-second delay; if not, a dialog offers to open system settings or exit. init
 * caches queued messages from SQLite into MainApp, sends an asynchronous configuration request,
 * opens LoginActivity or HomeActivity by login state and then finishes this screen.
 */
package com.jalrarex.master.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AppSQLite;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.UserConfInfo;
import com.jalrarex.master.message.MasterMessageInfo;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

public class MainActivity extends Activity {
    /**
     * Created on the main thread, so the delayed init also runs there.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if(!Constant.mIsTest){
            AnalyticsConfig.setAppkey(this, "YOUR_UMENG_APPKEY");
            AnalyticsConfig.setChannel("hanker");
        }else {
            AnalyticsConfig.setAppkey(this,"0000000");
            AnalyticsConfig.setChannel("");
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        NetWorkStatus();

        MobclickAgent.onResume(this);
    }

    //检查网络
    private void NetWorkStatus(){
        ConnectivityManager con=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = con.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which leads to the dialog
        // branch.
        if(gprs != null){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }, 1000);
        }else{
            CustomDialog.showDialogue(this, "", "系统检测到没有网络，查看设置？", new CustomDialog.ButtonCallBack() {

                @Override
                public void onOk(View v) {
                    // Opening system settings pauses this screen; coming back runs onResume, which
                    // checks the network again.
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                    CustomDialog.dismiss();
                }

                @Override
                public void onCancel(View v) {
                    // Cancel ends the whole process with status 0 instead of only closing this
                    // screen.
                    System.exit(0);
                }
            });
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // A pending init is dropped here; onResume posts it again.
        mHandler.removeCallbacksAndMessages(null);
        MobclickAgent.onPause(this);
    }

    public void init(){

        // A null or empty create_time is replaced by "0" before the configuration request.
        String create_time = AccountManager.getInstance().getConfInfo().create_time;
        try {
            // Any exception while reading the stored messages is only printed, so startup still
            // reaches the navigation below.
            HistoryMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(create_time != null && !create_time.equals("")){
            getConf(create_time);
        }else {
            getConf("0");
        }
        // getConf returns before its response arrives, so the next screen opens and this one
        // finishes without waiting for the configuration.
        if (!AccountManager.getInstance().getLoginStatus()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    public void getConf(String create_time){
        RequestParams requestParams = new RequestParams();
        requestParams.put("time",create_time);
        RequestClient.setTimeout(10000);
        RequestClient.setTimeout(20 * 1000);
        RequestClient.request(Constant.REQUEST_GET,C.php.mst_get_conf,requestParams,
                new AsyncHttpResponseHandler_Coustom(this){
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        try {
                            LogUtil.d("MainActivity",content);
                            // The reply is parsed into UserConfInfo and saved through
                            // AccountManager; malformed JSON ends the handler without saving and
                            // leaves the stored configuration unchanged.
                            UserConfInfo result = new Gson().fromJson(content, UserConfInfo.class);
                            AccountManager.getInstance().saveConf(result);
                        } catch (JsonSyntaxException in) {
                            return;
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // A failed request only shows the server_error text through
                        // AppUtil.makeText; nothing is saved.
                        AppUtil.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.server_error));
                    }
                });
    }

    private void HistoryMessage() throws Exception{
        LinkedList<MasterMessageInfo> list = null;

        // The queue is looked up under "msmq" followed by the user's mstid, so each mstid has its
        // own queue.
        String name = AccountManager.getInstance().getUser().data.mstid;
        list = new LinkedList<>();
        Cursor rs = AppSQLite.getInstantiation(this).getFileSet("msmq"+name);// 获取未处理消息的队列
        // A null cursor skips both reading and caching; a cursor with no rows still passes an
        // empty list to MainApp.
        if (rs != null) {
            while (rs.moveToNext()) {
                MasterMessageInfo messageInfo = new MasterMessageInfo();

                messageInfo.auth = rs.getInt(rs.getColumnIndex("auth"));
                messageInfo.mstid = rs.getString(rs.getColumnIndex("mstid"));
                messageInfo.messageid =  rs.getInt(rs.getColumnIndex("messageid"));
                messageInfo.privilege = rs.getString(rs.getColumnIndex("privilege"));
                messageInfo.type = rs.getInt(rs.getColumnIndex("type"));
                messageInfo.time = rs.getLong(rs.getColumnIndex("time"));
                messageInfo.body = rs.getString(rs.getColumnIndex("body"));
                messageInfo.title = rs.getString(rs.getColumnIndex("title"));
                // op is not read from the row and is always set to an empty string.
                messageInfo.op = "";

                list.add(messageInfo);
            }
            // The cursor is closed once every row has been copied, before the list goes to
            // MainApp.addMessageList.
            rs.close();
            //缓存历史消息
            MainApp.getInstance().addMessageList(0,list);
        }
    }
}
