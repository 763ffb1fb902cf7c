/*
 * A plain EditText subclass that adds nothing. Its three constructors let layouts inflate it; the
 * two-argument one is the one LayoutInflater calls with the XML attributes.
 */
package com.jalrarex.common.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText used by name in layouts (the screens cast to it). Length limits come from the layout's
 * android:maxLength.
 */
public class EditTextLimit extends EditText {

	public EditTextLimit(Context context) {
		super(context);
	}

	public EditTextLimit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextLimit(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
