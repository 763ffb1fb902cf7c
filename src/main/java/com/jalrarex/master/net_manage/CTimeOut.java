/*
 * Runs a single repeating timeout on a java.util.Timer thread. setup_timeout cancels any earlier
 * task and schedules a new one that fires after the given delay and then again at that same period
 * until cancelled, passing the latest msgId to IOnTimerExpired. cancel_timeout stops the task but
 * keeps the timer usable.
 */
package com.jalrarex.master.net_manage;

import java.util.TimerTask;

public class CTimeOut {
	private IOnTimerExpired mCallBack;
	private int mMsg_ID;
	private IprsTimerTask mTimerTask;
	
	boolean m_bRun = true;
	private java.util.Timer timer = new java.util.Timer();
	
	public void setCallBackListener(IOnTimerExpired listener){
		this.mCallBack=listener;
	}
	public boolean onExit(){
		if(mTimerTask!=null){
			mTimerTask.cancel();
		}
		if(timer!=null){
			// Timer.cancel is permanent, so a setup_timeout after onExit would throw
			// IllegalStateException from schedule.
			timer.cancel();
		}
		mCallBack=null;
		return true;
	}
    synchronized public boolean setup_timeout(int msgId, long milliseconds)
    {
    	mMsg_ID = msgId;
    	if (timer != null)
    	{
    		if(mTimerTask != null)
        		mTimerTask.cancel();
    			
            mTimerTask = new IprsTimerTask();
            timer.schedule(mTimerTask, milliseconds, milliseconds);  
    	}
		return true;
    }
    
    synchronized public boolean cancel_timeout()
    {
    	if(mTimerTask != null)
    		mTimerTask.cancel();
    	
    	return true;
    }
    
    class IprsTimerTask extends TimerTask{
        @Override
        public void run(){
            IOnTimerExpired callBack = mCallBack; // onExit may clear the field meanwhile
            if(callBack != null)
            	callBack.OnTimeExpired(mMsg_ID);
        }
    }
}
