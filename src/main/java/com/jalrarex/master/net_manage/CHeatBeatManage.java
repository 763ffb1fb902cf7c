/*
 * Bridges a CTimeOut timer to an IHeatBeatCall callback. The constructor registers this object as
 * the timer's listener, and setup_timeout arms the timer with the caller's delay. Each expiry
 * calls onSendBeatData so the owner can send a heartbeat. onExit cancels the timer before
 * releasing it.
 */
package com.jalrarex.master.net_manage;

//每25秒发送一次心跳包
public class CHeatBeatManage implements IOnTimerExpired {
    //发送心跳包时间间隔 -- 25秒发送一次
    public static final int HEATBEAT_TIME = 25 * 1000;

    private IHeatBeatCall mCall = null;

    private CTimeOut mTimeOut = null;

    //接收回调
    public CHeatBeatManage(IHeatBeatCall call) {
        this.mCall = call;
        this.mTimeOut = new CTimeOut();
        this.mTimeOut.setCallBackListener(this);
    }

    //要求释放资源
    public void onExit() {
        cancel_timeout();
        this.mTimeOut.onExit();
    }

    //定时器
    public void setup_timeout(long timeoutVal) {
        this.mTimeOut.setup_timeout(0, timeoutVal);
    }

    //定时器
    public boolean cancel_timeout() {
        this.mTimeOut.cancel_timeout();
        return true;
    }

    //timeout
    @Override
    public void OnTimeExpired(int nTimeID) {
        //上报给函数，用于发送心跳包
        this.mCall.onSendBeatData();
    }

}
