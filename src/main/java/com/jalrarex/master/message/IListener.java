/*
 * Callbacks that a popup fires on confirmation or on cancel.
 */
package com.jalrarex.master.message;

interface IListener {
	public void onOK();
	public void onCancel();
}
