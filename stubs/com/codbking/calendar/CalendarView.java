/*
 * Stand-in written for this project: one page of a CalendarDateView, a grid of seven columns
 * (Sunday first) holding one row for a week or six rows for a month, whose cells come from the
 * app's ICaledarAdapter. Replaces CalendarView of the codbking calendar view library
 * (com.codbking.calendar), which no registry serves.
 */
package com.codbking.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

@SuppressLint("ViewConstructor")
public class CalendarView extends ViewGroup {

    /**
     * Told about taps on cells and about the page a CalendarDateView settles on.
     */
    public interface OnCalendarChangeListener {

        /**
         * @param view     the tapped cell's view
         * @param position the cell's index in the grid
         * @param bean     the cell's date
         */
        void onItemClick(View view, int position, CalendarBean bean);

        /**
         * @param view     the view of the selected date's cell on the new page
         * @param position the new page's position in the pager
         * @param bean     the selected date
         * @param forward  true when the new page lies after the previous one
         */
        void onCalendarScroll(View view, int position, CalendarBean bean, boolean forward);
    }

    private static final int COLUMNS = 7;

    private final CalendarDateView mDateView;
    private List<CalendarBean> mBeans;
    private int mRowHeight;

    CalendarView(Context context, CalendarDateView dateView) {
        super(context);
        mDateView = dateView;
    }

    /**
     * Shows the dates, handing each existing cell back to the adapter for rebinding.
     */
    void bind(List<CalendarBean> beans, ICaledarAdapter adapter) {
        mBeans = beans;
        for (int i = 0; i < beans.size(); i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View cell = adapter.getView(old, this, beans.get(i));
            if (cell != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(cell, i, generateDefaultLayoutParams());
            }
            final int position = i;
            final CalendarBean bean = beans.get(i);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDateView.onCellClick(v, position, bean);
                }
            });
        }
        while (getChildCount() > beans.size()) {
            removeViewAt(getChildCount() - 1);
        }
        requestLayout();
    }

    /**
     * The view of the cell showing the date, or null if the page does not show it.
     */
    View getCellView(int year, int month, int day) {
        int index = indexOf(year, month, day);
        return index < 0 ? null : getChildAt(index);
    }

    CalendarBean getBean(int year, int month, int day) {
        int index = indexOf(year, month, day);
        return index < 0 ? null : mBeans.get(index);
    }

    /**
     * The row holding the date, or 0 if the page does not show it.
     */
    int getRow(int year, int month, int day) {
        int index = indexOf(year, month, day);
        return index < 0 ? 0 : index / COLUMNS;
    }

    int getRowHeight() {
        return mRowHeight;
    }

    private int indexOf(int year, int month, int day) {
        if (mBeans == null) {
            return -1;
        }
        for (int i = 0; i < mBeans.size() && i < getChildCount(); i++) {
            CalendarBean bean = mBeans.get(i);
            if (bean.year == year && bean.month == month && bean.day == day) {
                return i;
            }
        }
        return -1;
    }

    private int getRows() {
        return (getChildCount() + COLUMNS - 1) / COLUMNS;
    }

    /**
     * Each column gets a seventh of the width; a row is as tall as its tallest cell, or square
     * when the cells ask for no height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / COLUMNS;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        if (rowHeight == 0) {
            rowHeight = cellWidth;
        }
        mRowHeight = rowHeight;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
        int height = getRows() * rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = (r - l - getPaddingLeft() - getPaddingRight()) / COLUMNS;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % COLUMNS) * cellWidth;
            int top = getPaddingTop() + (i / COLUMNS) * mRowHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
