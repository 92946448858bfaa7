/*
 * Backs an expandable list in which each group is one key of a map from String keys to item lists,
 * and each child is an item that is either an Event or a TimetableData. The group key list is
 * rebuilt from the map's keySet, and every position lookup goes from key list to map to item list.
 * Group headers take their date from the first item of the group and highlight the group whose key
 * equals today's date string. Child rows show either class, grade and venue lines or a
 * description, depending on the teacher mode flag set at construction.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.codbking.calendar.ChinaDay;
import com.pccw.hktedu.parentapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.EventClass;
import org.lanvalix.mmct.parentapp.model.TimetableData;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class CalendarListAdapter<T> extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Keys are matched in getGroupView against today's date formatted with
     * CommonUtils.defaultFormat, so only keys in that format can be highlighted as today.
     */
    private HashMap<String, ArrayList<T>> calendarBeanMap;
    /**
     * Copy of the map's keys that fixes group positions; it stays null when the map is null, and
     * getGroupCount reports that as zero groups.
     */
    private ArrayList<String> eventKeyList;
    private GradientDrawable cycleDrawable;
    /**
     * Set by updateList; when true, the first group shows its top divider.
     */
    private boolean showTopDivider = true;
    private boolean isTeacherMode = false;

    /**
     * Loaded from R.array.event_type_array; getChildView compares Event.getType() against entries
     * 0 to 4, so the array needs at least five entries.
     */
    private String[] eventType;

    public CalendarListAdapter(Context context, HashMap<String, ArrayList<T>> calendarBeanMap) {
        this.context = context;
        this.calendarBeanMap = calendarBeanMap;
        if (calendarBeanMap != null) {
            if (eventKeyList == null) {
                eventKeyList = new ArrayList<String>();
            }
            // Keys are copied in keySet order, so group order is whatever the HashMap yields, not
            // sorted by date.
            for (String key : calendarBeanMap.keySet()) {
                eventKeyList.add(key);
            }
        }
        eventType = context.getResources().getStringArray(R.array.event_type_array);

    }

    /**
     * Same as the two-argument constructor, but also sets the teacher mode flag, which switches
     * child rows between class and venue lines and the description, and picks the colour of
     * today's header.
     */
    public CalendarListAdapter(Context context, HashMap<String, ArrayList<T>> calendarBeanMap, boolean isTeacherMode) {
        this.context = context;
        this.calendarBeanMap = calendarBeanMap;
        if (calendarBeanMap != null) {
            if (eventKeyList == null) {
                eventKeyList = new ArrayList<String>();
            }
            for (String key : calendarBeanMap.keySet()) {
                eventKeyList.add(key);
            }
        }
        eventType = context.getResources().getStringArray(R.array.event_type_array);
        this.isTeacherMode = isTeacherMode;
    }

    @Override
    public int getGroupCount() {
        if (eventKeyList == null) return 0;
        return eventKeyList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return calendarBeanMap.get(eventKeyList.get(groupPosition));
    }

    /**
     * getGroupId and getChildId both return 0 and hasStableIds is false, so the list cannot use
     * ids to track rows across data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the map is checked; after updateList(null), both map and key list are null, so this
        // still returns 0.
        if (calendarBeanMap == null) return 0;
        return calendarBeanMap.get(eventKeyList.get(groupPosition)).size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return calendarBeanMap.get(eventKeyList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_calendar_group, null);
            holder = new ViewHolder();
            holder.tvIsToday = (TextView) convertView.findViewById(R.id.tv_istoday);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.viewDivider = convertView.findViewById(R.id.view_divider);
            holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the first group can show the divider. INVISIBLE keeps its space, so all headers
        // keep the same height. Both branches set visibility, so a recycled header never keeps a
        // stale divider.
        if (groupPosition == 0 && showTopDivider) {
            holder.viewDivider.setVisibility(View.VISIBLE);
        } else {
            holder.viewDivider.setVisibility(View.INVISIBLE);
        }

        int startDate = 0;
        // Every group list needs at least one item, because the header date comes from get(0); an
        // empty list throws here. If the item is neither type, startDate stays 0.
        Object object = calendarBeanMap.get(eventKeyList.get(groupPosition)).get(0);
        if (object instanceof Event) {
            startDate = ((Event) object).getTimestart();
        } else if (object instanceof TimetableData) {
            startDate = ((TimetableData) object).getStarttime();
        }
        long date = startDate;

        // The header shows the weekday, month and year in the Chinese or default format, followed
        // by the lunar date from ChinaDay in parentheses. Timestamps are in seconds, matching the
        // division of currentTimeMillis by 1000 on the next line.
        holder.tvDate.setText(CommonUtils.getDateFormat((CommonUtils.isZh() ? CommonUtils.dayofWeekMonthYearFormatZh : CommonUtils.dayofWeekMonthYearFormat), date) + "  (" + ChinaDay.getLunarDisplay(date) + ")");
        String today = CommonUtils.getDateFormat(CommonUtils.defaultFormat, (System.currentTimeMillis()) / 1000);
        // Today is detected from the group key, not from item timestamps. Both branches set the
        // label visibility and the background, so a recycled header never keeps today's styling.
        if (eventKeyList.get(groupPosition).equals(today)) {
            holder.tvIsToday.setText(context.getString(R.string.label_event_today) + " - ");
            holder.tvIsToday.setVisibility(View.VISIBLE);
            if (isTeacherMode) {
                holder.rlContent.setBackgroundColor(context.getResources().getColor(R.color.app_theme_main));
            } else {
                holder.rlContent.setBackgroundColor(context.getResources().getColor(R.color.attendance_blue));
            }
        } else {
            holder.tvIsToday.setVisibility(View.GONE);
            holder.rlContent.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_calendar_view, parent, false);
            holder = new ChildViewHolder();
            holder.eventName = (TextView) convertView.findViewById(R.id.tv_event_name);
            holder.eventTime = (TextView) convertView.findViewById(R.id.tv_event_time);
            holder.eventDescription = (TextView) convertView.findViewById(R.id.tv_description);
            holder.clazz = (TextView) convertView.findViewById(R.id.tv_class);
            holder.venue = (TextView) convertView.findViewById(R.id.tv_venue);
            holder.ivHasNote = (ImageView) convertView.findViewById(R.id.iv_attachment);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Any exception while binding is printed and swallowed; the view is still returned, with
        // whatever fields were set before the failure.
        try {
            SimpleDateFormat dateFormat = null;
            T object = calendarBeanMap.get(eventKeyList.get(groupPosition)).get(childPosition);
            if (object instanceof Event) {
                Event event = (Event) object;
                holder.eventName.setCompoundDrawablesWithIntrinsicBounds(event.getEventCycleDrawable(context), null, null, null);
                holder.eventName.setText(event.getName(context));
                // Whole-day events (flag 1) show a fixed label instead of times; otherwise start
                // and end use the same locale-dependent time format.
                if (event.getIswholeday() == 1) {
                    holder.eventTime.setText(context.getString(R.string.hint_event_whole_day));
                } else {
                    if (CommonUtils.isZh()) {
                        dateFormat = CommonUtils.timeFormatZh;
                    } else {
                        dateFormat = CommonUtils.timeFormat;
                    }
                    holder.eventTime.setText(CommonUtils.getDateFormat(dateFormat, event.getTimestart()) + "-" + CommonUtils.getDateFormat(dateFormat, event.getTimeend()));
                }

                if (isTeacherMode) {
                    holder.eventDescription.setVisibility(View.GONE);
                    // classes info
                    if (event.getType().equals(eventType[0]) || event.getType().equals(eventType[1])) {
                        holder.clazz.setText(context.getString(R.string.label_calendar_event_class) + context.getString(R.string.label_calendar_event_all));
                        holder.clazz.setVisibility(View.VISIBLE);
                    } else if (event.getType().equals(eventType[2]) || event.getType().equals(eventType[4])) {
                        List<EventClass> classname = event.getClassinfo();
                        StringBuilder stringBuilder = new StringBuilder();

                        stringBuilder.append(context.getString(R.string.label_calendar_event_class));
                        // With five classes 1A to 1E, the loop builds "1A,1B,1C,1D..." and stops
                        // at i == 3, so at most four names appear.
                        for (int i = 0; i < classname.size(); i++) {
                            stringBuilder.append(classname.get(i).getGradeName());
                            stringBuilder.append(classname.get(i).getClassName());
                            if (i == 3) {
                                stringBuilder.append("...");
                                break;
                            }
                            stringBuilder.append(",");
                        }
                        // For one to three entries, the loop leaves a trailing comma, removed
                        // here: two classes give "1A,1B," then "1A,1B". With no classes, only the
                        // label remains and nothing is deleted.
                        if (event.getClassinfo().size() <= 3 && event.getClassinfo().size() > 0) {
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        }
                        holder.clazz.setText(stringBuilder.toString());
                        holder.clazz.setVisibility(View.VISIBLE);
                    } else if (event.getType().equals(eventType[3])) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(context.getString(R.string.label_calendar_event_grade));
                        // Same truncation as the class list, but using grade names only.
                        for (int i = 0; i < event.getClassinfo().size(); i++) {
                            stringBuilder.append(event.getClassinfo().get(i).getGradeName());
                            if (i == 3) {
                                stringBuilder.append("...");
                                break;
                            }
                            stringBuilder.append(",");
                        }
                        if (event.getClassinfo().size() <= 3 && event.getClassinfo().size() > 0) {
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        }
                        holder.clazz.setText(stringBuilder.toString());
                        holder.clazz.setVisibility(View.VISIBLE);
                    } else {
                        holder.clazz.setVisibility(View.GONE);
                    }

                    // venue
                    if (!TextUtils.isEmpty(event.getVenue())) {
                        holder.venue.setText(context.getString(R.string.label_calendar_event_venue) + event.getVenue());
                        holder.venue.setVisibility(View.VISIBLE);
                    } else {
                        holder.venue.setVisibility(View.GONE);
                    }
                } else {
                    holder.eventDescription.setVisibility(View.VISIBLE);
                    // Html.fromHtml renders the description's markup; a null or empty description
                    // is replaced by an empty string first.
                    holder.eventDescription.setText(Html.fromHtml(TextUtils.isEmpty(event.getDescription()) ? "" : event.getDescription()));
                }
            } else if (object instanceof TimetableData) {
                TimetableData timetableData = (TimetableData) object;
                // All timetable rows share one lazily built dot drawable rather than a per-item
                // one.
                holder.eventName.setCompoundDrawablesWithIntrinsicBounds(getEventCycleDrawable(), null, null, null);
                holder.eventName.setText(timetableData.getItemName());
                holder.eventTime.setText(timetableData.getDisplayTimeStart() + "-" + timetableData.getDisplayTimeEnd());
                // Timetable rows hide every optional line explicitly, because the view may be
                // recycled from an Event row that showed them.
                holder.eventDescription.setVisibility(View.GONE);
                holder.clazz.setVisibility(View.GONE);
                holder.venue.setVisibility(View.GONE);
                holder.ivHasNote.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the data and the divider flag without calling notifyDataSetChanged, so the caller
     * has to trigger the refresh. Passing null clears both the map and the key list, so counts
     * drop to zero. Otherwise the existing key list is cleared and refilled in keySet order.
     */
    public void updateList(HashMap<String, ArrayList<T>> calendarBeanMap, boolean show) {
        if (calendarBeanMap == null) {
            this.calendarBeanMap = null;
            this.eventKeyList = null;
        } else {
            this.calendarBeanMap = calendarBeanMap;
            if (eventKeyList == null) {
                eventKeyList = new ArrayList<String>();
            } else {
                eventKeyList.clear();
            }
            for (String key : calendarBeanMap.keySet()) {
                eventKeyList.add(key);
            }
        }
        this.showTopDivider = show;
    }

    /**
     * Argument order is child then group, the reverse of getChild. Returns null when there is no
     * key list or when any lookup fails, for example an out-of-range position.
     */
    public T getItem(int childPosition, int groupPosition) {
        if (eventKeyList != null) {
            try {
                return calendarBeanMap.get(eventKeyList.get(groupPosition)).get(childPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private Drawable getEventCycleDrawable() {
        // Built once on first use as an 8dp oval in attendance_blue, then reused for every
        // timetable row.
        if (cycleDrawable == null) {
            cycleDrawable = new GradientDrawable();
            cycleDrawable.setShape(GradientDrawable.OVAL);
            cycleDrawable.setSize(CommonUtils.dp2px(context, 8), CommonUtils.dp2px(context, 8));
            cycleDrawable.setColor(context.getResources().getColor(R.color.attendance_blue));
        }
        return cycleDrawable;
    }

    /**
     * Holds the header's views in the row tag, so recycled headers skip findViewById.
     */
    final class ViewHolder {
        TextView tvIsToday;
        TextView tvDate;
        View viewDivider;
        RelativeLayout rlContent;
    }

    /**
     * Child-row counterpart of ViewHolder, filled once per inflated row and read back from the
     * tag.
     */
    final class ChildViewHolder {
        TextView eventName;
        TextView eventTime;
        TextView eventDescription;
        TextView clazz;
        TextView venue;
        ImageView ivHasNote;
    }

    /**
     * The formatted date and the weekday name of the group, from its first item as its header.
     */
    public String[] getGroupViewDate(int groupPosition) {
        // Needs a non-empty group, like getGroupView. Falls back to timestamp 0 when the first
        // item is neither type. The weekday name uses a SimpleDateFormat built on each call with
        // the default locale.
        Object object = calendarBeanMap.get(eventKeyList.get(groupPosition)).get(0);
        long date = object instanceof Event ? ((Event) object).getTimestart()
                : object instanceof TimetableData ? ((TimetableData) object).getStarttime() : 0;
        return new String[]{CommonUtils.getDateFormat((CommonUtils.isZh() ? CommonUtils.dateFormatZh : CommonUtils.dateFormat), date),
                CommonUtils.getDateFormat(new SimpleDateFormat("EEEE"), date)};
    }
}
