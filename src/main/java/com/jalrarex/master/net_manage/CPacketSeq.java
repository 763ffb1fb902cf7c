/*
 * Hands out request sequence numbers from one static short counter shared by every caller.
 */
package com.jalrarex.master.net_manage;

//记序的类,用来区分发向网络请求的位置
public class CPacketSeq {

	//记序
	private static short  packet_seq = 0;
	
	//获取现在的序
	public static short get_seq(){
		// Pre-increments, so the first value after start or clearseq is 1; after 32767 the counter
		// wraps to -32768.
		return ++packet_seq;
	}
	
	//主动清理序号
	public static void clearseq(){
		packet_seq = 0;
	}
}
