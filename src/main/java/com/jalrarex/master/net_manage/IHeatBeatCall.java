/*
 * Lets a heartbeat timer ask its owner to send one heartbeat packet.
 */
package com.jalrarex.master.net_manage;

/**
 * 当信号器发送心跳默认是提供了数据，最外层可以直接发送
 */
public interface IHeatBeatCall {
	public void onSendBeatData();
}
