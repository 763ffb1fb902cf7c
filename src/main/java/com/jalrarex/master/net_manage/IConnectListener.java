/*
 * Callbacks for connection status changes and for raw bytes received.
 */
package com.jalrarex.master.net_manage;

public interface IConnectListener {
	public void onConnectStatuListener(boolean isConnect);

	public void onReceviceListener(byte[] data);
}
