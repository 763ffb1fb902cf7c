package com.jalrarex.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public class DialogUtil {

	/** A plain dialog (no title, transparent frame) showing the given view. Not shown yet. */
	public static Dialog getSimpleDialog(Activity activity, View view) {
		Dialog dialog = new Dialog(activity, R.style.MyDialog);
		dialog.setContentView(view);
		return dialog;
	}
}
