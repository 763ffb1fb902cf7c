/*
 * Covers the years from 1970 through the year at construction. The item index counts years from
 * START_YEAR, both when selecting and when reporting.
 */
package com.jalrarex.common.date;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * Year wheel from 1970 to the current year, opening on the current year.
 */
public class YearPicker extends WheelView {

    private static final int START_YEAR = 1970;

    private OnChangeListener onChangeListener;

    public YearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The item count is year - 1969, so year - 1970 below selects the last item.
        setAdapter(new NumericWheelAdapter(START_YEAR, year, "%d年"));
        // No listener can be set yet, so this first change reaches nobody.
        setCurrentItem(year - START_YEAR);
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    @Override
    protected void onItemChanged(int index) {
        if (onChangeListener != null) {
            // Index 0 reports 1970.
            onChangeListener.onChange(START_YEAR + index);
        }
    }

    public interface OnChangeListener {
        void onChange(int year);
    }
}
