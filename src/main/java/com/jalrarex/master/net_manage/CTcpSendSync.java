/*
 * Writes outgoing bytes straight to a socket's output stream on the caller's thread and reports a
 * lost connection through IConnectListener. The stream is taken once in the constructor and closed
 * by onStop.
 */
package com.jalrarex.master.net_manage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ConcurrentModificationException;

public class CTcpSendSync{
	 private final String TAG="CTcpSendSync";
	private Socket m_socket = null;
	private OutputStream mOutputStream;
	private IConnectListener mICallBack;
	public CTcpSendSync(Socket socket){
		m_socket = socket;
		try {
			mOutputStream = m_socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void setCallBack(IConnectListener icallback){
		mICallBack=icallback;	
	}
	public void onStop(){
		try {
			if(mOutputStream!=null)
			{
				mOutputStream.close();
			}
			mOutputStream=null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void SendData(byte[] data){
	       try{
	           if(m_socket !=null && m_socket.isConnected())
	           {
	        	   // If the input side is shut down, the data is dropped silently with no
	        	   // callback.
	        	   if(!m_socket.isInputShutdown())
	        	   {
		           try {
		               mOutputStream.write(data);
		               mOutputStream.flush();
		           }
		           catch (IOException e) {
		               e.printStackTrace();
		               if(mICallBack!=null){
		               mICallBack.onConnectStatuListener(false);
		               }
		           }
	        	   }
	            }
	           else
	           {
	        	   if(mICallBack!=null){
		               mICallBack.onConnectStatuListener(false);
		               }
	           }
	       }catch (ConcurrentModificationException e) {
	       }
	       catch(Exception e){
	    	   
	       }
	   }
}
