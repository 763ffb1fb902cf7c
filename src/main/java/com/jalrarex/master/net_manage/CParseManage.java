/*
 * Decodes one received frame made of a 1-byte type, a 4-byte head length, a 4-byte body length,
 * then the head and the body, and passes the results to the IParseListener. Type 0 is parsed as a
 * response head and -1 as a notify head, and any other type is dropped. Frames that fail the
 * length checks or head parsing are logged and discarded without a callback.
 */
package com.jalrarex.master.net_manage;

import base.Base;

import com.jalrarex.common.ByteUtil;
import com.jalrarex.common.LogUtil;

public class CParseManage {
	private final String TAG="CParseManage";
	/**
	 * Must be set through SetListener before frames arrive; while it is null, the callback throws
	 * a NullPointerException that the outer catch only logs.
	 */
	private IParseListener mListener;
	public void SetListener(IParseListener listener){
		mListener=listener;
	}
	
	public void onParseValidData(byte[] recData){
        int actual_len = recData.length;
        try{
         // Nine bytes is the fixed prefix, so at least one head or body byte is required; shorter
         // input is ignored without a log.
         if(actual_len > 9) {
                int offsize=0;
                //type
                byte type = recData[offsize];
                offsize+=1;
                //head_len
                byte []packetHeadByte=new byte[4];
                System.arraycopy(recData, offsize, packetHeadByte, 0, 4);
                int headLen=ByteUtil.bytesToInt(packetHeadByte);
                offsize+=4;
                //body_len
                System.arraycopy(recData, offsize, packetHeadByte, 0, 4);
                int bodyLen=ByteUtil.bytesToInt(packetHeadByte);
                offsize+=4;
                int allLen=headLen+bodyLen;
                // Lengths are compared as longs so that a sum past Integer.MAX_VALUE cannot slip
                // through. For example, a 20-byte frame leaves 11 bytes after the prefix, so head
                // 6 plus body 5 passes and head 6 plus body 6 is rejected; any trailing bytes are
                // ignored.
                if(allLen<=0 || headLen<0 || bodyLen<0
                        || (long)headLen+(long)bodyLen > (long)(actual_len-offsize)){
                    LogUtil.e(TAG, "[readData] allLen err !");
                    return;
                }else{
                    //head
                    byte[] dataHead=new byte[headLen];
                    System.arraycopy(recData, offsize, dataHead, 0, headLen);
                    offsize+=headLen;
                    //body
                    byte[] dataBody=new byte[bodyLen];
                    System.arraycopy(recData, offsize, dataBody, 0, bodyLen);
                    // 0 = response, -1 = notify
                    switch (type) {
						case 0:
						{
				            Base.gybs_rsp_head rspHead = null;
				            try {
				                rspHead = Base.gybs_rsp_head.parseFrom(dataHead);
				            } catch (Exception e) {
				                e.printStackTrace();
				                LogUtil.e(TAG,"parse rsp err: "+e.toString());
				            }
				            if(rspHead==null){
				                LogUtil.e(TAG,"parse rsp err !");
				                return;
				            }else{
				                LogUtil.i(TAG,"[recv] rsp: \n"+rspHead.toString());
				                
				                mListener.onParseRspPacket(rspHead, dataBody);
				            }
							break;
						}
						case -1:
						{
				               Base.gybs_notify_head notifyHead = null;
				                try {
				                    notifyHead = Base.gybs_notify_head.parseFrom(dataHead);
				                } catch (Exception e) {
				                    e.printStackTrace();
				                    LogUtil.e(TAG,"parse rsp notify: "+e.toString());
				                }
				                if(notifyHead==null){
				                    LogUtil.e(TAG, "parse notify err !");
				                    return;
				                }else{
				                LogUtil.i(TAG, "[recv] notify: \n"+notifyHead.toString());
				                
				                mListener.onParseNotifiyPacket(notifyHead, dataBody);
				                }
							break;
						}
						default:
							break;
					}
                }           
         }
        }catch(Exception e){
        	LogUtil.e(TAG, "parse frame err: "+e.toString());
        }
	}
}
