/*
 * Stand-in written for this project: the date of one calendar cell. Replaces CalendarBean of the
 * codbking calendar view library (com.codbking.calendar), which no registry serves; it holds only
 * what the app's calendar screens read and set.
 */
package com.codbking.calendar;

import java.util.Calendar;

public class CalendarBean {

    public int year;

    /**
     * 1-based, as in the app's "y-m-d" date keys.
     */
    public int month;

    public int day;

    /**
     * Calendar.DAY_OF_WEEK of the date: 1 is Sunday, 7 is Saturday.
     */
    public int week;

    /**
     * In a month grid: -1 for a day of the previous month, 0 for the shown month, 1 for the next
     * month. Always 0 in a week row.
     */
    public int monthFlag;

    public boolean isHoliday;

    public CalendarBean(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        this.week = calendar.get(Calendar.DAY_OF_WEEK);
    }

    public void setHoliday(boolean holiday) {
        isHoliday = holiday;
    }

    /**
     * The day key, unpadded "y-m-d" with a 1-based month (e.g. "2024-3-5"): the app looks up the
     * portal's cycle-day map with it.
     */
    @Override
    public String toString() {
        return year + "-" + month + "-" + day;
    }
}
