/*
 * A 24-item wheel whose items start at 0, so the index is the hour itself. Selecting and reporting
 * both pass the hour through unchanged.
 */
package com.jalrarex.common.date;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * Hour wheel from 0 to 23, opening on the current hour.
 */
public class TimePicker extends WheelView {

    private OnChangeListener onChangeListener;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new NumericWheelAdapter(0, 23, "%02d时"));
        // HOUR_OF_DAY runs from 0 to 23, matching the item indexes one for one.
        setCurrentItem(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Moves the wheel to the calendar's hour.
     */
    public void reset(Context context, Calendar calendar) {
        // Moving to a different hour also reaches onItemChanged, so a listener that has been set
        // hears of it.
        setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    @Override
    protected void onItemChanged(int index) {
        if (onChangeListener != null) {
            onChangeListener.onChange(index);
        }
    }

    public interface OnChangeListener {
        void onChange(int hour);
    }
}
