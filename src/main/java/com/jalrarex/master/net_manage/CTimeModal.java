/*
 * Keeps an ordered list of pending message_seq entries together with an optional CTimeOut, and
 * guards every list access with the list's own monitor. Index-based get and remove return null for
 * an index outside 0..size-1 rather than throwing. onClearMessage, which onExit also reaches,
 * cancels the timer task before emptying the list.
 */
package com.jalrarex.master.net_manage;

import com.jalrarex.common.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class CTimeModal {
	private final String TAG="CTimeModal";
	public static final int COUNT_REPEAT=1;
	public static final long TIME_EXPIRED=4000;//单位ms
	
	private CTimeOut mTime; 
	private List<message_seq> mListMessage=null;
	public CTimeModal(){
		if(mListMessage==null){
			mListMessage=new LinkedList<message_seq>();
		}
	}
	public void onExit(){
		onClearMessage();
	}
	public void setTimeOut(CTimeOut time ){
		this.mTime=time;
	}
	public CTimeOut getTimeOut(){
		return mTime;
	}
	public void AddMessage(message_seq msg){
		synchronized (mListMessage) {
			if(mListMessage!=null)
			{
				LogUtil.i(TAG,"Add Message");
				mListMessage.add(msg);
			}
		}
		
	}
	/**
	 * Removing from the LinkedList shifts later entries down, and AddMessage appends, so index 0
	 * always yields the oldest remaining message.
	 */
	public message_seq RemoveMessage(int index){
		synchronized (mListMessage) {
			if(mListMessage!=null && index>=0 && index<mListMessage.size())
			{
				return mListMessage.remove(index);
			}else{
				return null;
			}
		}
		
	}
	
	public message_seq getMessage(int index){
		synchronized (mListMessage) {
			if(mListMessage!=null && index>=0 && index<mListMessage.size())
			{
				return mListMessage.get(index);
			}else{
				return null;
			}
		}
	}
	public boolean onClearMessage(){
		if(mTime!=null)
		 mTime.cancel_timeout();
		
		synchronized (mListMessage) {
			if(mListMessage!=null)
			{
				mListMessage.clear();
			}
			return true;
		}
		
	}
	public int getMessageSize(){
		synchronized (mListMessage) {
			if(mListMessage!=null)
			{
				return mListMessage.size();
			}else{
				return 0;
			}
		}
	}
}
