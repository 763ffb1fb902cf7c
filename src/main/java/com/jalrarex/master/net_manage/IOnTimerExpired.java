/*
 * Called when a request timer expires, with the sequence it was armed with.
 */
package com.jalrarex.master.net_manage;

public interface IOnTimerExpired {
	public void OnTimeExpired(int msgID);
}
