/*
 * Stand-in written for this project: date helpers of the calendar views. Replaces CalendarUtil of
 * the codbking calendar view library (com.codbking.calendar), which no registry serves.
 */
package com.codbking.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * The date in the default time zone as {year, month (1-based), day}.
     */
    public static int[] getYMD(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE)};
    }

    /**
     * Days from 1970-01-01 to the date (month 1-based), free of time zones and daylight saving.
     */
    static long dayNumber(int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day);
        // Midnight UTC is a whole number of days from the epoch, so the division is exact.
        return calendar.getTimeInMillis() / DAY_MILLIS;
    }

    /**
     * The date (month 1-based) that is the given number of days from 1970-01-01.
     */
    static CalendarBean dateOf(long dayNumber) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.setTimeInMillis(dayNumber * DAY_MILLIS);
        return new CalendarBean(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));
    }

    static int daysInMonth(int year, int month) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
