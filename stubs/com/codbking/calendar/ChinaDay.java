/*
 * Stand-in written for this project: the Chinese lunar date of a day, worked out from a table of
 * the lunar years 1900 to 2100. Replaces ChinaDay of the codbking calendar view library
 * (com.codbking.calendar), which no registry serves. The table was computed for this project from
 * the astronomical Chinese calendar (new moons and solar terms at UTC+8, as ICU4J's
 * ChineseCalendar gives them).
 */
package com.codbking.calendar;

import java.util.Calendar;

public class ChinaDay {

    /**
     * Days from 1970-01-01 to the first day of lunar year 1900, 1900-01-31.
     */
    private static final long FIRST_NEW_YEAR = CalendarUtil.dayNumber(1900, 1, 31);

    /**
     * One entry per lunar year from 1900 (the year whose first day falls in that Gregorian year).
     * Bits 0-3: the month followed by a leap month (0: none); bit 3 + m set: month m has 30 days,
     * else 29; bit 16 set: the leap month has 30 days, else 29.
     */
    private static final int[] YEAR_INFO = {
            0x0bd28, 0x07520, 0x0ea50, 0x0b2a5, 0x064b0, 0x0a9b0, 0x1aa64, 0x056a0, 0x0b590, 0x0baa2,  // 1900-1909
            0x07520, 0x0da56, 0x0b250, 0x0a4b0, 0x1a4b5, 0x02ad0, 0x056b0, 0x15b13, 0x0da90, 0x1e927,  // 1910-1919
            0x0e920, 0x0d250, 0x1d0d6, 0x0a560, 0x02b60, 0x1ad54, 0x06d40, 0x0ea90, 0x0f4a2, 0x0e920,  // 1920-1929
            0x06a66, 0x052b0, 0x0a570, 0x19565, 0x0b5a0, 0x06d40, 0x17613, 0x07490, 0x1b137, 0x0a930,  // 1930-1939
            0x052b0, 0x151b6, 0x0aad0, 0x056a0, 0x1da54, 0x0ba40, 0x0b490, 0x0d4b2, 0x0a950, 0x0aad7,  // 1940-1949
            0x05360, 0x0aad0, 0x1aca5, 0x0db20, 0x0da40, 0x1ea13, 0x0d4a0, 0x05958, 0x0a970, 0x05560,  // 1950-1959
            0x05756, 0x0ad50, 0x06d20, 0x07554, 0x0ea50, 0x064a0, 0x064f3, 0x0a9b0, 0x0ada7, 0x056a0,  // 1960-1969
            0x0b690, 0x0bb25, 0x0b520, 0x0b250, 0x0b2b4, 0x0a4b0, 0x0aab8, 0x02ad0, 0x056d0, 0x15a96,  // 1970-1979
            0x0da90, 0x0d920, 0x0e954, 0x0d250, 0x0e4da, 0x0a560, 0x02b60, 0x12b57, 0x06d50, 0x0ea90,  // 1980-1989
            0x0f525, 0x0e920, 0x0d260, 0x052e3, 0x0a570, 0x0ad68, 0x035a0, 0x06d50, 0x07695, 0x07490,  // 1990-1999
            0x06930, 0x0a9b4, 0x052b0, 0x0a5b0, 0x0aae2, 0x056a0, 0x0dd57, 0x0ba40, 0x0b490, 0x0d535,  // 2000-2009
            0x0a950, 0x052d0, 0x053d4, 0x0ab50, 0x0baa9, 0x05d20, 0x0da50, 0x1e8a6, 0x0e4a0, 0x0c950,  // 2010-2019
            0x0a9e4, 0x05560, 0x0ab50, 0x0ada2, 0x06d20, 0x07656, 0x0f250, 0x064a0, 0x06575, 0x04ab0,  // 2020-2029
            0x055b0, 0x056e3, 0x0b690, 0x0f52b, 0x0b520, 0x0b250, 0x1d0b6, 0x0a4b0, 0x04ab0, 0x02bb5,  // 2030-2039
            0x05ad0, 0x0b6a0, 0x0daa2, 0x0d920, 0x0ea57, 0x0d250, 0x0a550, 0x1a4d5, 0x04b60, 0x05b50,  // 2040-2049
            0x16d23, 0x0ec90, 0x0f928, 0x0e920, 0x0d260, 0x15166, 0x0a570, 0x04d60, 0x13654, 0x07550,  // 2050-2059
            0x07490, 0x074b3, 0x06930, 0x0aab7, 0x052b0, 0x0a5b0, 0x0aba5, 0x056a0, 0x0b650, 0x0baa4,  // 2060-2069
            0x0b490, 0x0d958, 0x0a950, 0x052d0, 0x056d6, 0x0ab50, 0x05aa0, 0x05d54, 0x0da50, 0x0d4a0,  // 2070-2079
            0x0e4d3, 0x0c960, 0x0cce7, 0x05560, 0x0ab50, 0x1ad25, 0x06d20, 0x0ea50, 0x072a4, 0x068b0,  // 2080-2089
            0x06978, 0x04ab0, 0x055b0, 0x15566, 0x0b6a0, 0x07520, 0x0b954, 0x0b450, 0x0a8b0, 0x0a4f2,  // 2090-2099
            0x04ab0   // 2100-2100
    };

    private static final String[] MONTHS = {
            "正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "十一月", "十二月"};

    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};

    private static final String[] DAY_UNITS = {
            "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private static final String LEAP = "閏";

    /**
     * The lunar month and day of the date, in the default time zone, of a time in epoch seconds
     * (the unit the app passes), e.g. "四月初八" or "閏二月十五"; "" outside the table's years.
     */
    public static String getLunarDisplay(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        long offset = CalendarUtil.dayNumber(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)) - FIRST_NEW_YEAR;
        if (offset < 0) {
            return "";
        }
        for (int info : YEAR_INFO) {
            int leapMonth = info & 0xf;
            for (int month = 1; month <= 12; month++) {
                int days = (info >> (3 + month) & 1) == 1 ? 30 : 29;
                if (offset < days) {
                    return display(month, false, (int) offset + 1);
                }
                offset -= days;
                if (month == leapMonth) {
                    days = (info >> 16 & 1) == 1 ? 30 : 29;
                    if (offset < days) {
                        return display(month, true, (int) offset + 1);
                    }
                    offset -= days;
                }
            }
        }
        return "";
    }

    private static String display(int month, boolean leap, int day) {
        String dayText;
        if (day == 10) {
            dayText = "初十";
        } else if (day == 20) {
            dayText = "二十";
        } else if (day == 30) {
            dayText = "三十";
        } else {
            dayText = DAY_TENS[day / 10] + DAY_UNITS[day % 10 - 1];
        }
        return (leap ? LEAP : "") + MONTHS[month - 1] + dayText;
    }
}
