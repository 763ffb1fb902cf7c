/*
 * Keeps one outgoing request for matching and resending: its seq, command, sent bytes, reply
 * callback, last send time and resend count. The timeout check reads getSendTime and GetNumRepeat
 * to decide on a resend, and then updates both.
 */
package com.jalrarex.master.net_manage;

import base.Base;

import com.jalrarex.common.SocketCallback;

/**
 * A sent request waiting for its response: matched by seq, resent once by the timeout check.
 */
public class message_seq {
	private short mSeq;
	private SocketCallback mCallBack;
	private Base.gybs_cmd mCmd;
	private byte[] mData;
	/**
	 * Set at construction, so the wait is measured from creation until setSendTime replaces it.
	 */
	private long mSendTime = System.currentTimeMillis();
	private int mNumRepeat = 0;

	public message_seq(short seq, SocketCallback callback, Base.gybs_cmd cmd) {
		mSeq = seq;
		mCallBack = callback;
		mCmd = cmd;
	}

	public void SetData(byte[] data) {
		mData = data;
	}

	public byte[] getData() {
		return mData;
	}

	public SocketCallback getCallBack() {
		return mCallBack;
	}

	public int getMsgID() {
		// The short widens with its sign, so for example a seq of (short)40000 comes back as
		// -25536.
		return mSeq;
	}

	public long getSendTime() {
		return mSendTime;
	}

	public void setSendTime(long time) {
		mSendTime = time;
	}

	public int GetNumRepeat() {
		return mNumRepeat;
	}

	public void AddRepeat() {
		mNumRepeat++;
	}
}
