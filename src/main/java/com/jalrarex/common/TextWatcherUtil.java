/*
 * Enables a button only while every one of a set of EditTexts is non-empty. One TextWatcher is
 * shared by all the fields, and after any edit it rechecks every field. A single instance is
 * created on the first call and reused after that.
 */
package com.jalrarex.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Keeps a button enabled only while every given field holds text.
 */
public class TextWatcherUtil {

	private static TextWatcherUtil instance;

	public static TextWatcherUtil getInstantiation() {
		if (instance == null) {
			instance = new TextWatcherUtil();
		}
		return instance;
	}

	/**
	 * The same watcher goes on every field, so an edit to any one of them rechecks all of them.
	 * The last call sets the button's state at once, before any typing.
	 */
	public void textViewTouch(final TextView button, final EditText... editTexts) {
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateEnabled(button, editTexts);
			}
		};
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(watcher);
		}
		updateEnabled(button, editTexts);
	}

	private void updateEnabled(TextView button, EditText[] editTexts) {
		// With no fields passed, the loop never runs and the button ends up enabled.
		boolean allFilled = true;
		for (EditText editText : editTexts) {
			if (editText.getText().length() == 0) {
				allFilled = false;
			}
		}
		button.setEnabled(allFilled);
	}
}
