/*
 * Holds the process-wide TCP connection to C.consts.socketIp on port 20001. initClient connects,
 * starts a ThreadTcpReceive on its own thread and, because mIsAsyn is false, prepares a
 * CTcpSendSync that writes on the caller's thread. setCallBack forwards a listener only to workers
 * that already exist, so it has to follow initClient. stop tears down the workers and the socket,
 * ReConnet is stop followed by initClient, and sendData routes bytes to the queued or the direct
 * sender according to mIsAsyn.
 */
package com.jalrarex.master.net_manage;

import com.jalrarex.common.LogUtil;
import com.jalrarex.master.base.C;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CTcpManage {
	private final String TAG="CTcpManage";
	private final int mTime_out_connect=5000;//5秒，单位是毫秒
	private final int mTime_out_read=3000;//3秒，单位是毫秒
	private boolean mIsAsyn=false;//是否异步
	/**
	 * Created lazily by getInstance, using double-checked locking on the object monitor.
	 */
	private	static CTcpManage instance = null;
	private static Object object = new Object();
	private Socket m_socket = null;
	private OutputStream mOutputStream;
	
	private ThreadTcpReceive threadReceRunable = null;
	private ThreadTcpSend threadSendRunable = null;
	
	private Thread m_threadRece = null;
	private Thread m_threadSend = null;
	
	private String ipStr = C.consts.socketIp;
	private int portInt = 20001;
	
	private CTcpSendSync mTcpSend;//同步发送实例
	public static CTcpManage getInstance() {
		if (null == instance) {
			synchronized (object) {
				if(null == instance)
				{
					instance = new CTcpManage();
				}
			}
		}
		return instance;
	}
	
	public boolean initClient() {
		try {
			LogUtil.i(TAG, "initClient");
			m_socket = new Socket();
			m_socket.connect(new InetSocketAddress(ipStr, portInt),
					mTime_out_connect); // 设置连接超时时间（为ms）

			// Blocking reads on this socket throw SocketTimeoutException after 3 seconds without
			// data; the connect call above gives up after 5 seconds.
			m_socket.setSoTimeout(mTime_out_read); // 代表读取输入数据的超时

			mOutputStream = m_socket.getOutputStream();

		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		if (m_socket != null) {
			// Workers are created only when their field is null; stop clears these fields, which
			// lets a later initClient build fresh ones bound to the new socket.
			if (threadReceRunable == null) {
				threadReceRunable = new ThreadTcpReceive(m_socket);
			}
			if (m_threadRece == null) {
				m_threadRece = new Thread(threadReceRunable);
				m_threadRece.start();
			}
			if(mIsAsyn){
			if (threadSendRunable == null) {
				threadSendRunable = new ThreadTcpSend(m_socket);
			}
			if (m_threadSend == null) {
				m_threadSend = new Thread(threadSendRunable);
				m_threadSend.start();
			}
			}
			else{
				if (mTcpSend == null) {
					mTcpSend = new CTcpSendSync(m_socket);
				}
			}
			LogUtil.i(TAG, "initeClient end");
			return true;
		}
		return false;
	}
	public void setCallBack(IConnectListener icallback){
		if(threadReceRunable!=null){
		threadReceRunable.setCallBack(icallback);
		}
		if(threadSendRunable!=null){
		threadSendRunable.setCallBack(icallback);
		}
		if(mTcpSend!=null){
			mTcpSend.setCallBack(icallback);
		}
		
	}
	public void stop() {
		if (threadReceRunable != null) {
			threadReceRunable.stop();
			threadReceRunable = null;
		}
		if (m_threadRece != null) {
			m_threadRece = null;
		}
		if(mIsAsyn)
		{
			if (threadSendRunable != null) {
				threadSendRunable.stop();
				threadSendRunable = null;
			}
			if (m_threadSend != null) {
				m_threadSend = null;
			}
		}
		else{
			if (mTcpSend != null) {
				mTcpSend.onStop();
				mTcpSend=null;
			}
		}
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}
			mOutputStream = null;
			if (m_socket != null) {
				m_socket.close();
			}
			m_socket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean ReConnet() {
		stop();
		return initClient();
	}

	// 发送消息byte[]类型的消息
	public void sendDataAsyn(byte[] data) {
		LogUtil.i(TAG, "send data Asyn");
		if (threadSendRunable != null) {
			threadSendRunable.setSendBuffer(data);
		}
	}
	public void sendData(byte[] data){
		if(mIsAsyn)
		{
			sendDataAsyn(data);
		}
		else
		{
			sendDataSync(data);
		}
	}
	// 发送消息byte[]类型的消息
	public void sendDataSync(byte[] data) {
		LogUtil.i(TAG, "send data Sync");
		if (mTcpSend != null) {
			mTcpSend.SendData(data);
		}
	}

}
