/*
 * Maps item indexes to consecutive integers without storing them, so each label is formatted only
 * when asked for.
 */
package com.jalrarex.common.date;

/**
 * Items of a {@link WheelView}: the whole numbers from min to max, each written with format
 * (e.g. "%02d" gives "05"). A null format writes the plain number.
 */
public class NumericWheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public int getItemsCount() {
        // Both ends are included: 1 to 12 gives 12 items.
        return maxValue - minValue + 1;
    }

    /**
     * Text of the item at index, where index 0 is minValue.
     */
    public String getItem(int index) {
        int value = minValue + index;
        // With min 1 and format "%02d月", index 4 gives "05月".
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
