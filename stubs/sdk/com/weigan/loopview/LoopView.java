/**
 * Stand-in for the LoopView wheel: a vertical wheel of text items. Dragging or flinging scrolls it, a tap on an
 * item above or below the centre scrolls to it, and it settles on the nearest item, which is then the selected
 * one and is reported to the OnItemSelectedListener. Setting the position from code reports nothing.
 */
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int touchSlop;
    private List<String> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    private int centerTextColor = Color.BLACK;
    private int outerTextColor = Color.GRAY;
    private int selectedItem;
    private float scrollPosition;
    private VelocityTracker velocityTracker;
    private float lastY;
    private float downY;
    private boolean dragging;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** The size in scaled pixels (sp). */
    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setOuterTextColor(int color) {
        outerTextColor = color;
        invalidate();
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        setCurrentPosition(selectedItem);
        requestLayout();
    }

    public void setInitPosition(int position) {
        // Clamps against the current items, so a call before setItems ends at 0 and is not kept;
        // the library keeps the initial position for later.
        setCurrentPosition(position);
    }

    /** Moves the wheel to the item at once, without telling the listener. */
    public void setCurrentPosition(int position) {
        removeCallbacks(settle);
        scroller.forceFinished(true);
        selectedItem = clamp(position);
        scrollPosition = selectedItem * itemHeight();
        invalidate();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Stops at both ends; the library's wheel loops around by default.
     */
    private int clamp(int position) {
        return Math.max(0, Math.min(position, items.size() - 1));
    }

    private float itemHeight() {
        return paint.getTextSize() * 1.6f;
    }

    private float maxScroll() {
        return Math.max(0, items.size() - 1) * itemHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String item : items) {
            widest = Math.max(widest, paint.measureText(item));
        }
        int width = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        float baseline = -(paint.ascent() + paint.descent()) / 2f;
        int first = (int) Math.floor((scrollPosition - centerY) / itemHeight);
        int last = (int) Math.ceil((scrollPosition + centerY) / itemHeight);
        for (int i = Math.max(0, first); i <= Math.min(last, items.size() - 1); i++) {
            float y = centerY + i * itemHeight - scrollPosition;
            paint.setColor(Math.abs(y - centerY) < itemHeight / 2f ? centerTextColor : outerTextColor);
            canvas.drawText(items.get(i), getWidth() / 2f, y + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(settle);
                scroller.forceFinished(true);
                lastY = downY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollPosition = Math.max(0, Math.min(maxScroll(), scrollPosition + lastY - event.getY()));
                    invalidate();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocity = (int) -velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                        scroller.fling(0, Math.round(scrollPosition), 0, velocity, 0, 0, 0, Math.round(maxScroll()));
                        // end the fling on an item
                        int end = Math.round(clamp(Math.round(scroller.getFinalY() / itemHeight())) * itemHeight());
                        scroller.setFinalY(end);
                        removeCallbacks(settle);
                        postOnAnimation(settle);
                    } else {
                        scrollToItem(Math.round(scrollPosition / itemHeight()));
                    }
                } else {
                    scrollToItem(Math.round((scrollPosition + event.getY() - getHeight() / 2f) / itemHeight()));
                }
                recycleTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                recycleTracker();
                scrollToItem(Math.round(scrollPosition / itemHeight()));
                return true;
            default:
                return true;
        }
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Scrolls smoothly to the item, then selects it. */
    private void scrollToItem(int position) {
        int start = Math.round(scrollPosition);
        int end = Math.round(clamp(position) * itemHeight());
        removeCallbacks(settle);
        scroller.startScroll(0, start, 0, end - start, 250);
        postOnAnimation(settle);
    }

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollPosition = scroller.getCurrY();
                invalidate();
                postOnAnimation(this);
                return;
            }
            int position = clamp(Math.round(scrollPosition / itemHeight()));
            scrollPosition = position * itemHeight();
            selectedItem = position;
            invalidate();
            if (listener != null) {
                listener.onItemSelected(position);
            }
        }
    };
}
