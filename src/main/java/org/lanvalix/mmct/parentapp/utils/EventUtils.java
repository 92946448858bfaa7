/*
 * Turns calendar events in repeat-rule or multi-day form into one entry per day, and supplies
 * helpers for ordering and displaying them. handleSpecialEvent reads each event's rule through
 * parseRepeatEventRule and measures its span with differentDays. It filters generated days through
 * needSkip and only edits the passed list after the scan, removing first and then appending. The
 * comparators order events by start time, optionally putting public holidays first. Two drawables
 * are cached in static fields shared by all callers until cleanDrawableCache clears them, and the
 * remaining helpers map numbers to Roman numerals and detect holiday-type events.
 */
package org.lanvalix.mmct.parentapp.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.EventRule;

public class EventUtils {
    private static GradientDrawable itemSelectedDrawable;
    private static GradientDrawable eventCycleDrawable;

    /**
     * Reads the semicolon-separated parts of a repeat rule. UNTIL keeps the first 8 characters
     * after '=', the yyyyMMdd part. INTERVAL keeps only its first digit, so INTERVAL=12 gives 1.
     * BYDAY maps each two-letter code to a Calendar weekday and ignores unknown codes. Other parts
     * are ignored.
     */
    public static EventRule parseRepeatEventRule(String rRule) {
        // split runs outside the try, so a null rule throws to the caller; a rule made only of
        // semicolons splits to an empty array and yields null.
        String[] array = rRule.split(";");
        EventRule eventRule = null;

        if (array != null && array.length > 0) {
            eventRule = new EventRule();

            String str;

            try {
                for (int i = 0; i < array.length; i++) {
                    str = array[i];

                    if (str.startsWith("UNTIL")) {
                        eventRule.setDurning(str.split("=")[1].substring(0, 8));
                    } else if (str.startsWith("INTERVAL")) {
                        eventRule.setInterval(Integer.parseInt(str.split("=")[1].substring(0, 1)));
                    } else if (str.startsWith("BYDAY")) {
                        String[] arrayWeekDay = str.split("=");
                        arrayWeekDay = arrayWeekDay[1].split(",");
                        for (int ind = 0; ind < arrayWeekDay.length; ind++) {
                            str = arrayWeekDay[ind];
                            if ("MO".equals(str)) {
                                eventRule.putDayofweek(Calendar.MONDAY);
                            } else if ("TU".equals(str)) {
                                eventRule.putDayofweek(Calendar.TUESDAY);
                            } else if ("WE".equals(str)) {
                                eventRule.putDayofweek(Calendar.WEDNESDAY);
                            } else if ("TH".equals(str)) {
                                eventRule.putDayofweek(Calendar.THURSDAY);
                            } else if ("FR".equals(str)) {
                                eventRule.putDayofweek(Calendar.FRIDAY);
                            } else if ("SA".equals(str)) {
                                eventRule.putDayofweek(Calendar.SATURDAY);
                            } else if ("SU".equals(str)) {
                                eventRule.putDayofweek(Calendar.SUNDAY);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A part without '=', with too short a value or with a non-digit interval throws
                // inside the loop, and the whole rule is then discarded as null rather than kept
                // half filled.
                eventRule = null;
                e.printStackTrace();
            }
        }

        return eventRule;
    }

    /**
     * Splits repeating and multi-day events into per-day events, updating the list in place.
     *
     * @param list events to expand
     */
    public static void handleSpecialEvent(List<Event> list) {
        // Additions and removals are gathered and applied after the loop, so the list does not
        // change while it is indexed and generated copies are never expanded again.
        List<Event> needAdd = new ArrayList<>();
        List<Event> needRemove = new ArrayList<>();

        Calendar clStart = Calendar.getInstance();
        Calendar clEnd = Calendar.getInstance();
        Calendar clRepeat = Calendar.getInstance();
        // yyyyMMdd matches both the UNTIL value and the dates compared in needSkip.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        for (int ind1 = 0; ind1 < list.size(); ind1++) {
            // Event times are in seconds; Calendar needs milliseconds.
            clStart.setTimeInMillis(list.get(ind1).getTimestart() * 1000L);
            clEnd.setTimeInMillis(list.get(ind1).getTimeend() * 1000L);
            Event event = list.get(ind1);

            int differentDays = differentDays(clStart.getTimeInMillis(), clEnd.getTimeInMillis());

            if (!TextUtils.isEmpty(list.get(ind1).getRrule())) {
                EventRule eventRule = parseRepeatEventRule(list.get(ind1).getRrule());

                if (eventRule != null) {
                    // A repeating event without both weekdays and an end date is left in the list
                    // unchanged.
                    if (eventRule.getDayofweek() == null || eventRule.getDurning() == null) {
                        continue;
                    }

                    try {
                        clRepeat.setTimeInMillis(sdf.parse(eventRule.getDurning()).getTime());

                        // 事件拆分時間截止時間設置為當天23:59:59
                        clRepeat.set(Calendar.HOUR_OF_DAY, 23);
                        clRepeat.set(Calendar.MINUTE, 59);
                        clRepeat.set(Calendar.SECOND, 59);

                        // 日程結束時間設置為拆分事件時的截止時間
                        clEnd.set(clRepeat.get(Calendar.YEAR), clRepeat.get(Calendar.MONTH), clRepeat.get(Calendar.DAY_OF_MONTH));

                        // 如果截止時間小於事件開始時間，移除本事件
                        if (clRepeat.before(clStart) && !needRemove.contains(event)) {
                            needRemove.add(event);
                        } else {
                            // 本事件是從事件開始開始，應在個重複周期內拆取出來
                            if (!eventRule.getDayofweek().contains(clStart.get(Calendar.DAY_OF_WEEK))
                                    && !needRemove.contains(event)) {
                                // 如果不是本事件設定的星期，移除本事件
                                needRemove.add(event);
                            } else {
                                // A kept original now ends on the UNTIL day at its own end time of
                                // day, the same end that every copy receives.
                                event.setTimeend((int) (clEnd.getTimeInMillis() / 1000));
                            }

                            // 拆事件進入第二天拆迭
                            clStart.add(Calendar.DAY_OF_MONTH, 1);
                            int dayOfWeek;
                            // Walks day by day from the day after the start up to 23:59:59 of the
                            // UNTIL day; each copy starts on the current day at the original start
                            // time, since clStart keeps that time of day.
                            while (clStart.before(clRepeat)) {
                                dayOfWeek = clStart.get(Calendar.DAY_OF_WEEK);
                                if (eventRule.getDayofweek().contains(dayOfWeek)) {
                                    Event mEvent = new Event(
                                            event.getId(),
                                            event.getCname(),
                                            event.getEname(),
                                            event.getDescription(),
                                            (int)(clStart.getTimeInMillis()/1000),
                                            event.getTimestart(),
                                            (int)(clEnd.getTimeInMillis()/1000),
                                            event.getType(),
                                            event.getRrule(),
                                            event.getIswholeday(),
                                            event.getUhubfileid(),
                                            event.getVenue(),
                                            event.hasNote() ? 1:0,
                                            event.getClassinfo(),
                                            event.getExcludeholiday(),
                                            event.getExcludeholidaydates(),
                                            event.getExcludedates()

                                    );

                                    // Exclusion dates are checked only for generated days; the
                                    // first occurrence is kept or removed above without this
                                    // check.
                                    if (!needSkip(event, sdf.format(new Date(clStart.getTimeInMillis())))) {
                                        needAdd.add(mEvent);
                                    }
                                }

                                // 星期日迭代器每兩個星期加一周
                                if (dayOfWeek == Calendar.SUNDAY && eventRule.getInterval() == 2) {
                                    // Any interval other than 2 steps weekly. With 2, a Sunday is
                                    // followed by a jump of 7 days plus the daily step below, so
                                    // the next day checked is the Monday of the week after next.
                                    clStart.add(Calendar.WEEK_OF_MONTH, 1);
                                }

                                // 迭代器每次加一天
                                clStart.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        }

                    } catch (ParseException e) {
                        // A malformed UNTIL date leaves the event as it is.
                        e.printStackTrace();
                        continue;
                    }
                }
            } else if (differentDays > 0) {
                // Example: a timed event from 22:00 to 01:00 two days later spans 2 calendar days
                // and gets copies on both following days at 22:00; a whole-day event whose stored
                // end falls two days after its start gets a copy only for the day between.
                if (event.getIswholeday() == 1) {
                    differentDays--;
                }
                // Each copy starts one day later than the last at the original time of day and
                // keeps the original end.
                for (int dayIndex = 0; dayIndex < differentDays; dayIndex++) {
                    clStart.add(Calendar.DAY_OF_MONTH, 1);

                    Event mEvent = new Event(
                            event.getId(),
                            event.getCname(),
                            event.getEname(),
                            event.getDescription(),
                            (int)(clStart.getTimeInMillis()/1000),
                            event.getTimestart(),
                            (int)(clEnd.getTimeInMillis()/1000),
                            event.getType(),
                            event.getRrule(),
                            event.getIswholeday(),
                            event.getUhubfileid(),
                            event.getVenue(),
                            event.hasNote() ? 1:0,
                            event.getClassinfo(),
                            event.getExcludeholiday(),
                            event.getExcludeholidaydates(),
                            event.getExcludedates()
                    );

                    // add new generated event into original list
                    if (!needSkip(event, sdf.format(new Date(clStart.getTimeInMillis())))) {
                        needAdd.add(mEvent);
                    }
                }
            }
        }

        // Removals run before additions, so copies carrying the original's fields cannot be
        // removed along with it; new entries go to the end, out of time order.
        if (needRemove.size() > 0) {
            list.removeAll(needRemove);
        }

        if (needAdd.size() > 0) {
            list.addAll(needAdd);
        }
    }

    /**
     * True when the yyyyMMdd date is among the event's excluded dates, or among its excluded
     * holiday dates when excludeholiday is 1; a null event or empty date never skips.
     */
    private static boolean needSkip(Event event, String needSkipDate) {
        if (event == null || TextUtils.isEmpty(needSkipDate)) {
            return false;
        } else {
            if (event.getExcludeholiday() == 1) {
                for (int ind = 0; ind < event.getExcludeHolidayDatesArray().length; ind++) {
                    if (event.getExcludeHolidayDatesArray()[ind].equals(needSkipDate)) {
                        return true;
                    }
                }
            }
            for (int ind = 0; ind < event.getExcludeDatesArray().length; ind++) {
                if (event.getExcludeDatesArray()[ind].equals(needSkipDate)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Puts public-holiday events before all others and otherwise orders by ascending timestart;
     * equal starts compare as 0, which keeps their order under a stable sort such as
     * Collections.sort.
     */
    private static Comparator EVENT_COMPARABLE_ASC = new Comparator<Event>() {
        @Override
        public int compare(Event o1, Event o2) {
            if ("publicholiday".equals(o1.getType()) && !"publicholiday".equals(o2.getType())) {
                return -1;
            } else if ("publicholiday".equals(o2.getType()) && !"publicholiday".equals(o1.getType())) {
                return 1;
            } else {
                if (o1.getTimestart() > o2.getTimestart()) {
                    return 1;
                } else if (o1.getTimestart() < o2.getTimestart()) {
                    return -1;
                }

                return 0;
            }
        }
    };

    /**
     * Orders by ascending timestart only, giving holidays no special place.
     */
    private static Comparator EVENT_COMPARABLE_EXCLUDE_PUBLICHOLIDAY_ASC = new Comparator<Event>() {
        @Override
        public int compare(Event o1, Event o2) {
            if (o1.getTimestart() > o2.getTimestart()) {
                return 1;
            } else if (o1.getTimestart() < o2.getTimestart()) {
                return -1;
            }

            return 0;
        }
    };

    public static Comparator getEventComparable(boolean includePublicholiday) {
        return includePublicholiday ? EVENT_COMPARABLE_ASC : EVENT_COMPARABLE_EXCLUDE_PUBLICHOLIDAY_ASC;
    }

    /**
     * Counts calendar-day boundaries in the default time zone, ignoring the time of day, e.g.
     * 23:00 to 01:00 the next day gives 1. Across years it adds the length of each year from year1
     * up to but not including year2, then the day-of-year difference: from day 365 of a common
     * year to day 1 of the next gives 365 + (1 - 365) = 1.
     */
    public static int differentDays(long timestamp1, long timestamp2) {
        Calendar clStart = Calendar.getInstance();
        clStart.setTimeInMillis(timestamp1);
        Calendar clEnd = Calendar.getInstance();
        clEnd.setTimeInMillis(timestamp2);

        // count days of year
        int day1 = clStart.get(Calendar.DAY_OF_YEAR);
        int day2 = clEnd.get(Calendar.DAY_OF_YEAR);

        int year1 = clStart.get(Calendar.YEAR);
        int year2 = clEnd.get(Calendar.YEAR);
        int day = 0;
        if (year1 != year2) //Cross Multiple Years
        {
            for (int i = year1; i < year2; i++) {
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0)
                    // Leap Years
                    day += 366;
                else
                    // None Leap Years
                    day += 365;
            }
            // Add the different day of year (final year)
            return day + (day2 - day1);
        } else    //Single Year
        {
            return day2 - day1;
        }
    }

    public static void setRomanNumberalText(Integer number, TextView tvJuan) {
        if (number == null) {
            tvJuan.setText("");
        } else {
            switch (number) {
                case 1:
                    tvJuan.setText("I");
                    break;
                case 2:
                    tvJuan.setText("II");
                    break;
                case 3:
                    tvJuan.setText("III");
                    break;
                case 4:
                    tvJuan.setText("IV");
                    break;
                case 5:
                    tvJuan.setText("V");
                    break;
                case 6:
                    tvJuan.setText("VI");
                    break;
                case 7:
                    tvJuan.setText("VII");
                    break;
                default:
                    tvJuan.setText("");
            }
        }
    }

    /**
     * True when any event's type equals entry 5 or 6 of the event_type_array resource; a null or
     * empty list gives false, and a non-empty list needs that array to have at least seven
     * entries.
     */
    public static boolean isHolidayBean(Context context, List<Event> child) {
        if (child != null) {
            String[] eventTypeArray = context.getResources().getStringArray(R.array.event_type_array);
            Event eventBean;
            for (int ind = 0; ind < child.size(); ind++) {
                eventBean = child.get(ind);
                if (eventBean.getType().equals(eventTypeArray[5])
                        || eventBean.getType().equals(eventTypeArray[6])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Built once from the first caller's context and then shared: later calls return the same
     * instance whatever context they pass, until cleanDrawableCache runs.
     */
    public static Drawable getSelectItemBackground(Context context) {
        if (itemSelectedDrawable == null) {
            itemSelectedDrawable = new GradientDrawable();

            itemSelectedDrawable.setShape(GradientDrawable.OVAL);
            itemSelectedDrawable.setCornerRadius(CommonUtils.dp2px(context, 3));
            itemSelectedDrawable.setColor(context.getResources().getColor(R.color.attendance_blue));
        }

        return itemSelectedDrawable;
    }

    /**
     * Same caching as getSelectItemBackground, for an 8dp grey circle created on first use.
     */
    public static Drawable getEventCycleDrawable(Context context) {
        if (eventCycleDrawable == null) {
            eventCycleDrawable = new GradientDrawable();

            eventCycleDrawable.setShape(GradientDrawable.OVAL);
            eventCycleDrawable.setSize(CommonUtils.dp2px(context, 8), CommonUtils.dp2px(context, 8));
            eventCycleDrawable.setColor(context.getResources().getColor(android.R.color.darker_gray));
        }

        return eventCycleDrawable;
    }

    /**
     * The next getter calls rebuild the drawables from whatever context they then receive.
     */
    public static void cleanDrawableCache() {
        itemSelectedDrawable = null;
        eventCycleDrawable = null;
    }
}
