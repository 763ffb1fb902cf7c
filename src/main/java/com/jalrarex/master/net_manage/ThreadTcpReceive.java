/*
 * Runs as the socket's read loop. Each read is appended to a pending buffer, complete frames are
 * cut from its front and passed on, and the leftover tail waits for the next read. stop() and
 * setCallBack may be called from other threads. Both fields are volatile, so the loop sees changes
 * at its next check.
 */
package com.jalrarex.master.net_manage;

import com.jalrarex.common.ByteUtil;
import com.jalrarex.common.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads the socket and hands each whole frame (9-byte prefix: type, head length, body length,
 * both big-endian, then head and body) to the callback, however the stream is split. Read
 * timeouts are ignored; end of stream or a read error reports offline once, unless stop() was
 * called.
 */
public class ThreadTcpReceive implements Runnable {
	private final String TAG = "ThreadTcpReceive";
	private static final int PREFIX_LEN = 9;
	private Socket m_socket;
	private volatile IConnectListener mICallBack;
	private volatile boolean isStop = false;

	public ThreadTcpReceive(Socket socket) {
		m_socket = socket;
	}

	public void setCallBack(IConnectListener icallback) {
		mICallBack = icallback;
	}

	public void stop() {
		isStop = true;
	}

	@Override
	public void run() {
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			InputStream in = m_socket.getInputStream();
			while (!isStop) {
				int n;
				try {
					n = in.read(buf);
				} catch (SocketTimeoutException e) {
					// A timeout goes back to the loop test, so stop() takes effect within one
					// timeout when a read timeout is set.
					continue;
				}
				if (n < 0) {
					break;
				}
				pending.write(buf, 0, n);
				byte[] data = pending.toByteArray();
				int offset = 0;
				// For example, headLen 4 and bodyLen 10 make a 23-byte frame. With 30 bytes
				// buffered, one frame is delivered and 7 bytes are kept.
				while (data.length - offset >= PREFIX_LEN) {
					byte[] len = new byte[4];
					// Bytes 1-4 hold the head length and bytes 5-8 the body length. Byte 0 (type)
					// stays in the frame for the callback.
					System.arraycopy(data, offset + 1, len, 0, 4);
					int headLen = ByteUtil.bytesToInt(len);
					System.arraycopy(data, offset + 5, len, 0, 4);
					int bodyLen = ByteUtil.bytesToInt(len);
					if (headLen < 0 || bodyLen < 0) {
						// No frame boundary can be found in a corrupt stream: drop what is buffered.
						LogUtil.e(TAG, "bad frame length");
						offset = data.length;
						break;
					}
					// A long keeps the sum from overflowing int. Any frame that passes the next
					// check is no longer than the buffer, so it fits in an int.
					long frameLen = (long) PREFIX_LEN + headLen + bodyLen;
					if (data.length - offset < frameLen) {
						break;
					}
					byte[] frame = new byte[(int) frameLen];
					System.arraycopy(data, offset, frame, 0, frame.length);
					offset += frame.length;
					IConnectListener callBack = mICallBack;
					// isStop is checked per frame, so frames already buffered are not delivered
					// after stop().
					if (callBack != null && !isStop) {
						callBack.onReceviceListener(frame);
					}
				}
				// Only the unconsumed tail is kept for the next read.
				pending.reset();
				pending.write(data, offset, data.length - offset);
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "read err: " + e.toString());
		}
		IConnectListener callBack = mICallBack;
		// Offline is reported only when the loop ended because of end of stream or an error, not
		// because of stop().
		if (!isStop && callBack != null) {
			callBack.onConnectStatuListener(false);
		}
	}
}
