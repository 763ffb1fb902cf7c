/*
 * Callers queue byte arrays from any thread with setSendBuffer. The run loop takes them one at a
 * time and writes and flushes each before the next, so they leave in queue order.
 */
package com.jalrarex.master.net_manage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous sender: writes queued buffers to the socket in order. A write error reports
 * offline, unless stop() was called.
 */
public class ThreadTcpSend implements Runnable {
	private Socket m_socket;
	private volatile IConnectListener mICallBack;
	private volatile boolean isStop = false;
	/**
	 * The queue is unbounded, so offer always succeeds and setSendBuffer never blocks.
	 */
	private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();

	public ThreadTcpSend(Socket socket) {
		m_socket = socket;
	}

	public void setCallBack(IConnectListener icallback) {
		mICallBack = icallback;
	}

	public void stop() {
		isStop = true;
	}

	public void setSendBuffer(byte[] data) {
		mQueue.offer(data);
	}

	@Override
	public void run() {
		try {
			OutputStream out = m_socket.getOutputStream();
			while (!isStop) {
				// The one-second wait lets stop() end the loop within about a second even when
				// idle. Buffers still queued at that point are not written.
				byte[] data = mQueue.poll(1, TimeUnit.SECONDS);
				if (data != null) {
					out.write(data);
					out.flush();
				}
			}
		} catch (IOException e) {
			IConnectListener callBack = mICallBack;
			if (!isStop && callBack != null) {
				callBack.onConnectStatuListener(false);
			}
		} catch (InterruptedException e) {
		}
	}
}
