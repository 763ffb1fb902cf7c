/*
 * Pairs a 12-item wheel with a listener. The wheel counts items from 0, so the override adds 1 to
 * report the calendar month.
 */
package com.jalrarex.common.date;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Month wheel from 1 to 12, opening on January.
 */
public class MonthPicker extends WheelView {

    private OnChangeListener onChangeListener;

    public MonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new NumericWheelAdapter(1, 12, "%02d月"));
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Reports the month as 1 to 12.
     */
    @Override
    protected void onItemChanged(int index) {
        if (onChangeListener != null) {
            // Index 0 becomes 1 and index 11 becomes 12.
            onChangeListener.onChange(index + 1);
        }
    }

    public interface OnChangeListener {
        void onChange(int month);
    }
}
