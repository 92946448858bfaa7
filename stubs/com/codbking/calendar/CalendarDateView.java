/*
 * Stand-in written for this project: a ViewPager paging a calendar by month (six-row grids) or by
 * week (one row), Sunday first, from January 1900 to December 2100, keeping a selected date.
 * Replaces CalendarDateView of the codbking calendar view library (com.codbking.calendar), which
 * no registry serves.
 */
package com.codbking.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarDateView extends ViewPager {

    private static final int FIRST_YEAR = 1900;
    private static final int LAST_YEAR = 2100;
    private static final int MONTH_ROWS = 6;

    /**
     * Sunday 1899-12-31 begins the first week page.
     */
    private static final long FIRST_WEEK_START = CalendarUtil.dayNumber(FIRST_YEAR - 1, 12, 31);

    private final SparseArray<CalendarView> mPages = new SparseArray<>();
    private ICaledarAdapter mCalendarAdapter;
    private CalendarView.OnCalendarChangeListener mListener;
    /**
     * month or week.
     */
    private CalendarLayout.CalendarType mType = CalendarLayout.CalendarType.month;
    private final PagerAdapter mPagerAdapter = new DatePagerAdapter();
    private boolean mPagerAdapterSet;

    /**
     * The selected date as {year, month (1-based), day}.
     */
    private int[] mSelected = CalendarUtil.getYMD(new Date());
    private int mLastPosition = -1;
    private boolean mChangingType;

    public CalendarDateView(Context context) {
        this(context, null);
    }

    public CalendarDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });
    }

    /**
     * Fills the pages from the adapter and shows the page of the selected date (today at first).
     */
    public void setAdapter(ICaledarAdapter adapter) {
        mCalendarAdapter = adapter;
        showPages();
    }

    public void setOnCalendarChangeListener(CalendarView.OnCalendarChangeListener listener) {
        mListener = listener;
    }

    /**
     * The first and the last date of the page shown, or null before an adapter is set.
     */
    public CalendarBean[] getStartEndDate() {
        if (mCalendarAdapter == null) {
            return null;
        }
        List<CalendarBean> beans = beansOf(getCurrentItem());
        return new CalendarBean[]{beans.get(0), beans.get(beans.size() - 1)};
    }

    /**
     * Binds every page again through the adapter, with fresh dates.
     */
    public void requestCalendar() {
        if (mCalendarAdapter == null) {
            return;
        }
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).bind(beansOf(mPages.keyAt(i)), mCalendarAdapter);
        }
    }

    /**
     * Selects today and moves to its page; the listener's onCalendarScroll follows.
     */
    public void setToday() {
        mSelected = CalendarUtil.getYMD(new Date());
        int position = positionOf(mSelected);
        if (position != getCurrentItem()) {
            setCurrentItem(position, true);
        } else {
            requestLayout();
            notifyScroll(position, false);
        }
    }

    /**
     * Switches between month and week pages around the given date ({year, month (1-based), day};
     * null keeps the selected date), with the given cells and listener. No scroll is reported.
     * CalendarType.hide keeps the pages as they are; the CalendarLayout hides this view.
     */
    void change(CalendarLayout.CalendarType type, int[] ymd, ICaledarAdapter adapter,
            CalendarView.OnCalendarChangeListener listener) {
        if (type != CalendarLayout.CalendarType.hide) {
            mType = type;
        }
        if (ymd != null && ymd.length == 3) {
            mSelected = new int[]{ymd[0], ymd[1], ymd[2]};
        }
        mCalendarAdapter = adapter;
        mListener = listener;
        showPages();
    }

    /**
     * The row of the selected date on the page shown, for folding.
     */
    int getSelectedRow() {
        CalendarView page = mPages.get(getCurrentItem());
        return page == null ? 0 : page.getRow(mSelected[0], mSelected[1], mSelected[2]);
    }

    /**
     * The height of one row of cells, once measured.
     */
    int getRowHeight() {
        CalendarView page = mPages.get(getCurrentItem());
        return page == null ? 0 : page.getRowHeight();
    }

    boolean isMonthPages() {
        return mType == CalendarLayout.CalendarType.month;
    }

    void onCellClick(View view, int position, CalendarBean bean) {
        mSelected = new int[]{bean.year, bean.month, bean.day};
        // A folded month shows the selected row.
        requestLayout();
        if (mListener != null) {
            mListener.onItemClick(view, position, bean);
        }
    }

    private void showPages() {
        if (mCalendarAdapter == null) {
            return;
        }
        clampSelected();
        int position = positionOf(mSelected);
        mChangingType = true;
        if (!mPagerAdapterSet) {
            mPagerAdapterSet = true;
            super.setAdapter(mPagerAdapter);
        } else {
            mPagerAdapter.notifyDataSetChanged();
        }
        setCurrentItem(position, false);
        mChangingType = false;
        mLastPosition = position;
        requestCalendar();
        requestLayout();
    }

    /**
     * Paging to a page that does not hold the selected date moves the selection by as many months
     * (the day kept where the month is long enough) or weeks (the weekday kept).
     */
    private void onPageChanged(int position) {
        if (mChangingType) {
            return;
        }
        int steps = mLastPosition < 0 ? 0 : position - mLastPosition;
        mLastPosition = position;
        if (positionOf(mSelected) != position) {
            if (isMonthPages()) {
                int months = mSelected[0] * 12 + mSelected[1] - 1 + steps;
                int year = months / 12;
                int month = months % 12 + 1;
                mSelected = new int[]{year, month,
                        Math.min(mSelected[2], CalendarUtil.daysInMonth(year, month))};
            } else {
                CalendarBean bean = CalendarUtil.dateOf(
                        CalendarUtil.dayNumber(mSelected[0], mSelected[1], mSelected[2]) + 7L * steps);
                mSelected = new int[]{bean.year, bean.month, bean.day};
            }
            clampSelected();
        }
        requestLayout();
        notifyScroll(position, steps > 0);
    }

    /**
     * Gives the listener the selected date's cell on the page; a page not made yet is waited for.
     */
    private void notifyScroll(final int position, final boolean forward) {
        if (mListener == null) {
            return;
        }
        CalendarView page = mPages.get(position);
        View cell = page == null ? null : page.getCellView(mSelected[0], mSelected[1], mSelected[2]);
        if (cell == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    CalendarView page = mPages.get(position);
                    View cell = page == null ? null
                            : page.getCellView(mSelected[0], mSelected[1], mSelected[2]);
                    if (cell != null && position == getCurrentItem() && mListener != null) {
                        mListener.onCalendarScroll(cell, position,
                                page.getBean(mSelected[0], mSelected[1], mSelected[2]), forward);
                    }
                }
            });
            return;
        }
        mListener.onCalendarScroll(cell, position,
                page.getBean(mSelected[0], mSelected[1], mSelected[2]), forward);
    }

    private void clampSelected() {
        if (mSelected[0] < FIRST_YEAR) {
            mSelected = new int[]{FIRST_YEAR, 1, 1};
        } else if (mSelected[0] > LAST_YEAR) {
            mSelected = new int[]{LAST_YEAR, 12, 31};
        }
    }

    private int positionOf(int[] ymd) {
        if (isMonthPages()) {
            return (ymd[0] - FIRST_YEAR) * 12 + ymd[1] - 1;
        }
        return (int) ((CalendarUtil.dayNumber(ymd[0], ymd[1], ymd[2]) - FIRST_WEEK_START) / 7);
    }

    private int pageCount() {
        if (isMonthPages()) {
            return (LAST_YEAR - FIRST_YEAR + 1) * 12;
        }
        return positionOf(new int[]{LAST_YEAR, 12, 31}) + 1;
    }

    /**
     * The dates of a page: a week from Sunday, or the six weeks from the Sunday on or before the
     * first of the month.
     */
    private List<CalendarBean> beansOf(int position) {
        List<CalendarBean> beans = new ArrayList<>();
        long start;
        int days;
        int year = 0;
        int month = 0;
        if (isMonthPages()) {
            year = FIRST_YEAR + position / 12;
            month = position % 12 + 1;
            CalendarBean first = new CalendarBean(year, month, 1);
            start = CalendarUtil.dayNumber(year, month, 1) - (first.week - 1);
            days = MONTH_ROWS * 7;
        } else {
            start = FIRST_WEEK_START + 7L * position;
            days = 7;
        }
        for (int i = 0; i < days; i++) {
            CalendarBean bean = CalendarUtil.dateOf(start + i);
            if (isMonthPages() && (bean.year != year || bean.month != month)) {
                bean.monthFlag = bean.year * 12 + bean.month < year * 12 + month ? -1 : 1;
            }
            beans.add(bean);
        }
        return beans;
    }

    /**
     * Without a fixed height the pager is as tall as the page shown.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }
        int height = 0;
        CalendarView page = mPages.get(getCurrentItem());
        if (page != null) {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = page.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private class DatePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CalendarView page = new CalendarView(container.getContext(), CalendarDateView.this);
            page.bind(beansOf(position), mCalendarAdapter);
            container.addView(page);
            mPages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (mPages.get(position) == object) {
                mPages.remove(position);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Pages are made again after a switch between month and week.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
