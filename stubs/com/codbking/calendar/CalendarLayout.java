/*
 * Stand-in written for this project: holds a CalendarDateView (its first child) above the content
 * (the next child). Month pages fold to the selected row when the content is dragged up and open
 * again when it is dragged down from its top; week pages do not fold; the hidden calendar leaves
 * the content alone. The layout's calendarType="week" starts it on week pages. Replaces
 * CalendarLayout of the codbking calendar view library (com.codbking.calendar), which no registry
 * serves.
 */
package com.codbking.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class CalendarLayout extends FrameLayout {

    public enum CalendarType {
        month, week, hide
    }

    public interface CalendarStatusChangeListener {

        void onCalendarOpen();

        void onCalendarFold();
    }

    private CalendarType mType = CalendarType.month;
    private boolean mFolded;
    private CalendarStatusChangeListener mListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public CalendarLayout(Context context) {
        this(context, null);
    }

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        String type = attrs == null ? null : attrs.getAttributeValue(null, "calendarType");
        if (type != null) {
            mType = CalendarType.valueOf(type);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        CalendarDateView dateView = getDateView();
        if (dateView != null && mType != CalendarType.month) {
            dateView.change(mType, null, null, null);
        }
    }

    public void setListener(CalendarStatusChangeListener listener) {
        mListener = listener;
    }

    /**
     * Shows month pages, week pages or no calendar, around the given date ({year, month
     * (1-based), day}; null keeps the selected date), with the given cells and listener.
     */
    public void change(CalendarType type, int[] ymd, ICaledarAdapter adapter,
            CalendarView.OnCalendarChangeListener listener) {
        mType = type;
        CalendarDateView dateView = getDateView();
        if (dateView != null) {
            dateView.change(type, ymd, adapter, listener);
            dateView.setVisibility(type == CalendarType.hide ? GONE : VISIBLE);
        }
        if (type != CalendarType.month) {
            setFolded(false);
        }
        requestLayout();
    }

    /**
     * Unfolds the month.
     */
    public void open() {
        setFolded(false);
    }

    private void setFolded(boolean folded) {
        if (mFolded == folded) {
            return;
        }
        mFolded = folded;
        requestLayout();
        if (mListener != null) {
            if (folded) {
                mListener.onCalendarFold();
            } else {
                mListener.onCalendarOpen();
            }
        }
    }

    private CalendarDateView getDateView() {
        View first = getChildAt(0);
        return first instanceof CalendarDateView ? (CalendarDateView) first : null;
    }

    private boolean isCalendarShown(CalendarDateView dateView) {
        return dateView != null && dateView.getVisibility() != GONE;
    }

    private boolean isFoldedMonth(CalendarDateView dateView) {
        return mFolded && mType == CalendarType.month && dateView.getRowHeight() > 0;
    }

    /**
     * The height of the calendar part left visible: one row when folded.
     */
    private int getShownCalendarHeight(CalendarDateView dateView) {
        if (!isCalendarShown(dateView)) {
            return 0;
        }
        return isFoldedMonth(dateView) ? dateView.getRowHeight() : dateView.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        CalendarDateView dateView = getDateView();
        int calendarHeight = 0;
        if (isCalendarShown(dateView)) {
            measureChild(dateView, widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            calendarHeight = getShownCalendarHeight(dateView);
        }
        int contentHeight = 0;
        for (int i = dateView == null ? 0 : 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, height - calendarHeight),
                    MeasureSpec.EXACTLY);
            child.measure(getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight(), child.getLayoutParams().width),
                    childHeightSpec);
            contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
        }
        int wanted = calendarHeight + contentHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        CalendarDateView dateView = getDateView();
        if (isCalendarShown(dateView)) {
            // Folded, the selected row is moved to the top.
            int shift = isFoldedMonth(dateView)
                    ? dateView.getSelectedRow() * dateView.getRowHeight() : 0;
            dateView.layout(x, y - shift, x + dateView.getMeasuredWidth(),
                    y - shift + dateView.getMeasuredHeight());
            y += getShownCalendarHeight(dateView);
        }
        for (int i = dateView == null ? 0 : 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    /**
     * The calendar is drawn only within its visible part.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        CalendarDateView dateView = getDateView();
        if (child != dateView) {
            return super.drawChild(canvas, child, drawingTime);
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getPaddingTop() + getShownCalendarHeight(dateView));
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    /**
     * Takes vertical drags that fold (up, starting on the content) or open (down, with the content
     * at its top) a month.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        CalendarDateView dateView = getDateView();
        if (mType != CalendarType.month || !isCalendarShown(dateView)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                    int contentTop = getPaddingTop() + getShownCalendarHeight(dateView);
                    if (!mFolded && dy < 0 && mDownY >= contentTop) {
                        mDragging = true;
                    } else if (mFolded && dy > 0 && !contentCanScrollUp()) {
                        mDragging = true;
                    }
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                mDragging = false;
                setFolded(ev.getY() < mDownY);
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private boolean contentCanScrollUp() {
        View content = getChildAt(1);
        return content != null && content.canScrollVertically(-1);
    }
}
