/*
 * Draws a strip of adapter items centred on currentItem and turns finger drags into item steps. A
 * drag adds its pixels to scrollOffset. Each half item passed moves currentItem by one and takes a
 * full row off the offset, so the text keeps moving smoothly while the selection changes. Lifting
 * the finger zeroes the offset, which snaps the selected item back to the middle line. Subclasses
 * learn of every change through onItemChanged.
 */
package com.jalrarex.common.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical wheel of text items. Dragging moves the items; the item on the middle line is the
 * current one, and the drag snaps back to it when the finger lifts.
 */
public class WheelView extends View {

    private NumericWheelAdapter adapter;
    private int visibleItems = 5;
    // Cyclic wheels wrap around from the last item to the first and back.
    private boolean cyclic = false;
    private int currentItem = 0;

    // Drag distance in pixels not yet turned into an item change.
    private float scrollOffset = 0;
    private float lastY;

    private Paint textPaint;
    private Paint linePaint;
    private int itemHeight;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#e8e8e8"));
        linePaint.setStrokeWidth(2);
        // Each row is twice the text size tall: at 18sp with a scaled density of 2, that is 36 px
        // text in 72 px rows.
        itemHeight = (int) (textSize * 2);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // A shorter list (e.g. a month with fewer days) keeps the last item selected.
        int count = adapter.getItemsCount();
        if (currentItem >= count) {
            currentItem = count - 1;
            // The listener hears of the clamped item. A list that grows leaves currentItem where
            // it was.
            onItemChanged(currentItem);
        }
        // A new list starts with no partial drag, and requestLayout lets onMeasure fit the widest
        // new label.
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Selects the item at index (0-based) and reports it through onItemChanged if it differs.
     */
    public void setCurrentItem(int index) {
        // Out-of-range indexes and a missing adapter are ignored without notice, and the selection
        // stays as it was.
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
            return;
        }
        if (index != currentItem) {
            currentItem = index;
            onItemChanged(index);
        }
        invalidate();
    }

    /**
     * Called whenever the current item changes; pickers turn the index into their value here.
     */
    protected void onItemChanged(int index) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                width = Math.max(width, (int) textPaint.measureText(adapter.getItem(i)));
            }
        }
        // The widest label plus one text size of margin on each side.
        width += (int) textPaint.getTextSize() * 2;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // The two lines frame the middle row, one item high, where the current item is drawn.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        // One extra row is drawn beyond each visible edge, so items sliding in during a drag
        // already have text. Five visible items give i from -3 to 3.
        int half = visibleItems / 2 + 1;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // Wraps in both directions: with 12 items, index -1 becomes 11 and index 12
                // becomes 0.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * itemHeight + scrollOffset;
            textPaint.setColor(i == 0 ? Color.parseColor("#2e2e2e") : Color.parseColor("#a0a0a0"));
            // Subtracting the average of ascent and descent centres the glyphs vertically on y.
            canvas.drawText(adapter.getItem(index), centerX, y - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            // Returning true, even without an adapter, keeps the view receiving the rest of the
            // gesture.
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the change since the last event is passed on, so scroll counts each step
                // once.
                scroll(event.getY() - lastY);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Zeroing the leftover drag is what makes the snap: the selected item returns to
                // the middle line.
                scrollOffset = 0;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Dragging down by half an item brings up the previous item, dragging up the next one.
     */
    private void scroll(float dy) {
        int count = adapter.getItemsCount();
        scrollOffset += dy;
        // Take 72 px rows and a 40 px drag downward. 40 is more than 36, so the offset becomes -32
        // and the previous item is selected. That item was drawn at centre -72 + 40 = -32 before
        // the change and stays there, so nothing jumps.
        while (scrollOffset > itemHeight / 2f) {
            if (!cyclic && currentItem == 0) {
                // At the first item of a non-cyclic wheel, the offset is held at half a row, so
                // further dragging shows no movement; the same holds at the last item below.
                scrollOffset = itemHeight / 2f;
                break;
            }
            scrollOffset -= itemHeight;
            moveTo(currentItem - 1, count);
        }
        while (scrollOffset < -itemHeight / 2f) {
            if (!cyclic && currentItem == count - 1) {
                scrollOffset = -itemHeight / 2f;
                break;
            }
            scrollOffset += itemHeight;
            moveTo(currentItem + 1, count);
        }
        invalidate();
    }

    private void moveTo(int index, int count) {
        // The modulo wraps cyclic wheels. A non-cyclic wheel never gets here out of range, because
        // the loops stop at the ends first.
        setCurrentItem(((index % count) + count) % count);
    }
}
