/*
 * Item i of the wheel is the date i days after firstDay. Each label and each reported date is
 * computed on demand by cloning firstDay and adding days. reset recomputes firstDay and the item
 * count, then selects the requested date. onItemChanged turns the index back into year, month, day
 * and weekday for the listener.
 */
package com.jalrarex.common.date;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date wheel, one item per day written as "9月13日 星期日". It runs from today (or from the
 * date it was reset to, if that is earlier) to a year after today, and opens on today.
 */
public class DatePicker extends WheelView {

    private static final String[] DAY_OF_WEEK_CN = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    // The date of item 0.
    private Calendar firstDay;
    private OnChangeListener onChangeListener;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset(context, Calendar.getInstance());
    }

    /**
     * Chinese weekday name for a Calendar.DAY_OF_WEEK value, e.g. Calendar.SUNDAY gives "星期日".
     */
    public static String getDayOfWeekCN(int dayOfWeek) {
        // Calendar numbers the weekdays from 1 for Sunday to 7 for Saturday, so subtracting 1
        // indexes the table: Calendar.SATURDAY, which is 7, gives index 6, "星期六".
        return DAY_OF_WEEK_CN[dayOfWeek - 1];
    }

    /**
     * Rebuilds the days so that they include the calendar's date, and moves the wheel to it.
     */
    public void reset(Context context, Calendar calendar) {
        Calendar today = Calendar.getInstance();
        firstDay = (Calendar) (dayNumber(calendar) < dayNumber(today) ? calendar : today).clone();
        // Adding 366 to the days before today puts the last item exactly 365 days after today. For
        // example, a reset to a date 10 days back gives 376 items, and item 375 is firstDay plus
        // 375 days.
        int count = (int) (dayNumber(today) - dayNumber(firstDay)) + 366;
        setAdapter(new NumericWheelAdapter(0, count - 1, null) {
            @Override
            public String getItem(int index) {
                Calendar day = getDay(index);
                return (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日 "
                        + getDayOfWeekCN(day.get(Calendar.DAY_OF_WEEK));
            }
        });
        // A date more than 365 days ahead gives an index past the end, which setCurrentItem
        // ignores.
        setCurrentItem((int) (dayNumber(calendar) - dayNumber(firstDay)));
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    @Override
    protected void onItemChanged(int index) {
        if (onChangeListener != null) {
            Calendar day = getDay(index);
            onChangeListener.onChange(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                    day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.DAY_OF_WEEK));
        }
    }

    private Calendar getDay(int index) {
        Calendar day = (Calendar) firstDay.clone();
        // Working on a clone keeps firstDay fixed. add rolls over month and year ends, so index 20
        // from the 13th of a 30-day month lands on the 3rd of the next month.
        day.add(Calendar.DAY_OF_MONTH, index);
        return day;
    }

    /**
     * Days since the epoch of the calendar's date, ignoring its time and zone offset.
     */
    private static long dayNumber(Calendar calendar) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // UTC has no daylight-saving shifts, so every day is exactly this many milliseconds and
        // the division gives a whole day count.
        return utc.getTimeInMillis() / (24L * 60 * 60 * 1000);
    }

    public interface OnChangeListener {
        /**
         * @param month       1 to 12
         * @param day_of_week a Calendar.DAY_OF_WEEK value
         */
        void onChange(int year, int month, int day, int day_of_week);
    }
}
