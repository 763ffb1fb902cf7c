/*
 * Callbacks from the packet parser, each giving a decoded protobuf head and the raw body, split
 * into responses and notifications.
 */
package com.jalrarex.master.net_manage;

import com.google.protobuf.GeneratedMessage;

public interface IParseListener {
	public void onParseRspPacket(com.google.protobuf.GeneratedMessage head, byte[] body);

	/**
	 * notify 数据包解析完成回调
	 * @param result
	 * @param body
	 */
	public void onParseNotifiyPacket(com.google.protobuf.GeneratedMessage result, byte[] body);
}
