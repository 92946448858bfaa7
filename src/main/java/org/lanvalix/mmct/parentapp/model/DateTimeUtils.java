/*
 * Turns epoch-second timestamps into display strings. getTimeString builds a time-range label from
 * a start and a duration. getDateStrings returns a month and day pair, and replaces any earlier
 * day with today. Both share getShortMonthString, which gives Chinese month names when the default
 * locale language is "zh" and uppercase English abbreviations otherwise. The shared static
 * formatters use fixed Locale.US patterns.
 */
package org.lanvalix.mmct.parentapp.model;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date/Time utilities
 */

public class DateTimeUtils {
	
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	
	/**
	 * start and duration are in seconds. If both ends fall on the same calendar day, the result is
	 * "HH:mm - HH:mm, yyyy/MM/dd". For example, a start at 09:00 with a duration of 5400 gives
	 * "09:00 - 10:30, " followed by that date. Otherwise each end carries its own date.
	 */
	public static String getTimeString(long start, long duration) {
		Calendar sCal = Calendar.getInstance();
		Calendar eCal = Calendar.getInstance();
		
		// The 1000L literal makes the multiplication run in long, so large second values do not
		// overflow int arithmetic.
		sCal.setTimeInMillis(start * 1000L);
		eCal.setTimeInMillis((start + duration) * 1000L);
		
		// Both YEAR and DAY_OF_YEAR are compared, so the same day number in two different years is
		// not treated as the same day.
		if (sCal.get(Calendar.YEAR) == eCal.get(Calendar.YEAR)
				&& sCal.get(Calendar.DAY_OF_YEAR) == eCal.get(Calendar.DAY_OF_YEAR))
		// same day
		{
			return timeFormat.format(sCal.getTime()) + " - " + timeFormat.format(eCal.getTime()) + ", "
			        + dateFormat.format(sCal.getTime());
		}
		else {
			return timeFormat.format(sCal.getTime()) + ", " + dateFormat.format(sCal.getTime()) + " - "
			        + timeFormat.format(eCal.getTime()) + ", " + dateFormat.format(eCal.getTime());
		}
	}
	
	/**
	 * Returns {month, day of month}. Today and future times show their own date. Any earlier day
	 * is replaced by today's month and day, so a past timestamp is displayed as today.
	 */
	public static String[] getDateStrings(long textTime) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd", Locale.US);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(textTime * 1000);
		if (!DateUtils.isToday(textTime * 1000)) {
			Calendar todayCalendar = Calendar.getInstance();
			// Clearing the hour, minute, second and millisecond gives midnight at the start of
			// today, so "before" below matches only earlier calendar days.
			todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
			todayCalendar.set(Calendar.MINUTE, 0);
			todayCalendar.set(Calendar.SECOND, 0);
			todayCalendar.set(Calendar.MILLISECOND, 0);
			
			if (calendar.getTime().before(todayCalendar.getTime())) {
				return new String[] { getShortMonthString(todayCalendar),
				        simpleDateFormat.format(todayCalendar.getTime()) };
			}
		}
		return new String[] { getShortMonthString(calendar), simpleDateFormat.format(calendar.getTime()) };
	}
	
	/**
	 * For month values outside the twelve cases, or for any non-"zh" language, this falls through
	 * to the English path. That path formats "MMM" in Locale.US and uppercases it, so January
	 * gives "JAN".
	 */
	private static String getShortMonthString(Calendar calendar) {
		Locale currentLocale = Locale.getDefault();
		if (currentLocale.getLanguage().equals("zh")) {
			switch (calendar.get(Calendar.MONTH)) {
				case Calendar.JANUARY:
					return "一月";
					
				case Calendar.FEBRUARY:
					return "二月";
					
				case Calendar.MARCH:
					return "三月";
					
				case Calendar.APRIL:
					return "四月";
					
				case Calendar.MAY:
					return "五月";
					
				case Calendar.JUNE:
					return "六月";
					
				case Calendar.JULY:
					return "七月";
					
				case Calendar.AUGUST:
					return "八月";
					
				case Calendar.SEPTEMBER:
					return "九月";
					
				case Calendar.OCTOBER:
					return "十月";
					
				case Calendar.NOVEMBER:
					return "十一月";
					
				case Calendar.DECEMBER:
					return "十二月";
					
				default:
					break;
			}
		}
		return new SimpleDateFormat("MMM", Locale.US).format(calendar.getTime()).toUpperCase();
	}
}
