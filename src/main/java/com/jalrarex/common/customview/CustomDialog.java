/*
 * Builds a prompt dialog from one layout and hides the title and cancel rows depending on the
 * arguments. The dialog on screen is kept in a static field. Each show closes the previous dialog
 * first, and each button closes its own dialog before calling back. As a result, the field never
 * points at a dialog that a click has already dismissed.
 */
package com.jalrarex.common.customview;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.common.R;

/**
 * 通用提示对话框（R.layout.custom_dialog）。同一时间只显示一个，保存在 mLoadDialog 里。
 * 点击任一按钮先关闭对话框，再回调 ButtonCallBack。
 */
public class CustomDialog {

	/** The dialog currently shown, or null. */
	public static Dialog mLoadDialog;

	public interface ButtonCallBack {
		void onOk(View v);

		void onCancel(View v);
	}

	/** Two buttons with the layout's own texts (取消 / 确定). */
	public static void showDialogue(Context context, String title, String msg, ButtonCallBack callBack) {
		// Empty strings, not null, keep both buttons with the texts from the layout.
		showDialogue(context, title, msg, "", "", callBack);
	}

	/**
	 * An empty title hides the title row. A null cancelText leaves only the OK button; an empty
	 * cancelText or okText keeps the layout's text. callBack may be null.
	 */
	public static void showDialogue(Context context, String title, String msg, String cancelText,
			String okText, final ButtonCallBack callBack) {
		// mLoadDialog is about to be replaced, so any earlier dialog is closed here rather than
		// left on screen with no reference to it.
		dismiss();
		View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
		if (TextUtils.isEmpty(title)) {
			view.findViewById(R.id.top_title).setVisibility(View.GONE);
			view.findViewById(R.id.custom_dialog_line1).setVisibility(View.GONE);
		} else {
			((TextView) view.findViewById(R.id.dialog_title)).setText(title);
		}
		((TextView) view.findViewById(R.id.dialog_content)).setText(msg);

		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		TextView ok = (TextView) view.findViewById(R.id.ok);
		if (cancelText == null) {
			cancel.setVisibility(View.GONE);
			view.findViewById(R.id.custom_dialog_line2).setVisibility(View.GONE);
		} else if (cancelText.length() > 0) {
			cancel.setText(cancelText);
		}
		if (!TextUtils.isEmpty(okText)) {
			ok.setText(okText);
		}

		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close(dialog);
				if (callBack != null) {
					callBack.onCancel(v);
				}
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing before the callback lets onOk or onCancel open another dialog. That new
				// dialog then stays as mLoadDialog instead of being cleared by this click.
				close(dialog);
				if (callBack != null) {
					callBack.onOk(v);
				}
			}
		});
		dialog.setContentView(view);
		mLoadDialog = dialog;
		dialog.show();
	}

	public static void dismiss() {
		if (mLoadDialog != null) {
			close(mLoadDialog);
		}
	}

	private static void close(Dialog dialog) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// A click on an older dialog, still open when a newer one was shown, leaves the newer
		// one's reference in place.
		if (mLoadDialog == dialog) {
			mLoadDialog = null;
		}
	}
}
