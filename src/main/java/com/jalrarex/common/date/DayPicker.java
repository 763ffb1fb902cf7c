/*
 * A WheelView fixed to the days 1 to 31, labelled with two digits and 日. It sets no current item,
 * so it opens on the first.
 */
package com.jalrarex.common.date;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Day-of-month wheel from 1 to 31.
 */
public class DayPicker extends WheelView {

    public DayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new NumericWheelAdapter(1, 31, "%02d日"));
    }

    public interface OnChangeListener {
        void onChange(int day);
    }
}
