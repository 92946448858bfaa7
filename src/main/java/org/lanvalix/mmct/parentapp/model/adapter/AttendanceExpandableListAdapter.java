/*
 * Shows attendance as an expandable list where each group is a date string split on '-' and its
 * children come from the record list mapped to that string. update swaps both collections without
 * notifying the list, so callers refresh it afterwards. getChildrenCount splits a group's records
 * into tapped records and records with a reason or remark and caches the two lists in recordsMap.
 * getChildView reads that cache, so it needs the count for the group to have been computed first.
 * Children are a header, then tapped rows, then abnormal rows, while the group row shows the
 * weekday and a morning and afternoon summary.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.model.AttendanceRecord;

public class AttendanceExpandableListAdapter extends BaseExpandableListAdapter {

    private List<String> groupList;
    private HashMap<String, List<AttendanceRecord>> childMap;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Formats tap times on a 24-hour clock; tap timestamps are in seconds and are multiplied by
     * 1000 before formatting.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * One calendar is shared by child and group rows, and each use sets the fields it reads before
     * reading them.
     */
    private final Calendar calendar = Calendar.getInstance();

    // per group: [0] tapped records, [1] records with a reason or remark
    private SparseArray<List<List<AttendanceRecord>>> recordsMap = new SparseArray<>();

    public AttendanceExpandableListAdapter(Context c) {
        inflater = LayoutInflater.from(c);
        this.context = c;
    }

    public void update(List<String> groups, HashMap<String, List<AttendanceRecord>> children) {
        this.groupList = groups;
        this.childMap = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are not exposed as objects; getChildView takes its records from recordsMap
        // instead.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // 0 is the header row, 1 is a record row
        if (childPosition == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Because getChildTypeCount returns 2, a recycled view passed in here is of the same type
        // as the row being built.
        View v = convertView;
        if (convertView == null) {
            int type = getChildType(groupPosition, childPosition);
            if (type == 0) {
                v = inflater.inflate(R.layout.list_item_attendance_header, null);
            } else if (type == 1) {
                v = inflater.inflate(R.layout.list_item_attendance_record, null);
            }
        }
        // Header rows are returned as inflated, with no data bound.
        if (getChildType(groupPosition, childPosition) == 1 && v != null) {
            TextView cardName = (TextView) v.findViewById(R.id.text_card_record);
            TextView location = (TextView) v.findViewById(R.id.text_location);
            TextView remark = (TextView) v.findViewById(R.id.text_remark);

            List<List<AttendanceRecord>> lists = recordsMap.get(groupPosition);
            List<AttendanceRecord> records = lists.get(0);
            List<AttendanceRecord> abnormalRecords = lists.get(1);
            // Reorders the cached abnormal list in place on every bind, ranking a record ahead of
            // another when it is before noon.
            Collections.sort(abnormalRecords, (o1, o2) -> {
                if (o2.isBefore_noon()) {
                    return 1;
                } else if (o1.isBefore_noon()) {
                    return -1;
                } else {
                    return 0;
                }
            });

            // Row 0 is the header, rows 1 to records.size() are tapped records at childPosition -
            // 1, and later rows are abnormal records. Example: 2 tapped and 1 abnormal give 4
            // children, and child 3 maps to abnormal index 0.
            if (childPosition >= records.size() + 1) {
                // The bound check stops an index past the abnormal list from being read; such a
                // row keeps whatever text its view last held.
                if (abnormalRecords.size() > childPosition - records.size() - 1) {
                    AttendanceRecord record = abnormalRecords.get(childPosition - records.size() - 1);
                    // Category 0 rows join status and remark with " - ", while other categories go
                    // through getStatusAndReason, which skips empty parts.
                    if (record.getAttendance_category_id() == 0) {
                        cardName.setText(record.getStatusDescription() + " - " + record.getRemark());
                    } else {
                        String cardNameText = getStatusAndReason(record.isBefore_noon(), record.getStatusDescription(), record.getReasonDescription(), record.getRemark());
                        cardName.setText(cardNameText);
                    }
                    cardName.setTextColor(Color.RED);
                    location.setVisibility(View.GONE);
                    remark.setVisibility(View.GONE);
                }
            } else {
                // Resets the colour and visibility that an abnormal row may have left on a
                // recycled view.
                cardName.setTextColor(Color.BLACK);
                location.setVisibility(View.VISIBLE);
                remark.setVisibility(View.VISIBLE);
                AttendanceRecord record = records.get(childPosition - 1);
                cardName.setText(dateFormat.format(new Date(record.getTap_timestamp() * 1000)));

                location.setText(record.getReader_name());

                // A lateness note appears only for a dummy record that has an attendance time,
                // category 2 or 4, and a reason description.
                if (record.isDummy() && !TextUtils.isEmpty(record.getAttendance_time()) && (record.getAttendance_category_id() == 2 || record.getAttendance_category_id() == 4) && !TextUtils.isEmpty(record.getReasonDescription())) {
                    // The record date is read as year-month-day and the attendance time as
                    // hour:minute:second. The calendar turns them into epoch seconds in the
                    // default time zone so they can be compared with the tap timestamp.
                    String[] date = record.getDate().split("-");
                    String[] split = record.getAttendance_time().split(":");
                    remark.setText("");
                    try {
                        calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]), Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
                        long attendTime = calendar.getTimeInMillis() / 1000;
                        if (record.getTap_timestamp() > attendTime) {
                            long dif = record.getTap_timestamp() - attendTime;
                            // Example: a tap 150 seconds after the expected time gives dif 150 and
                            // shows the status with 2 and the minutes label, since integer
                            // division drops the extra 30 seconds. A 45-second gap shows 45 with
                            // the seconds label.
                            if (dif >= 60) {
                                remark.setText(record.getStatusDescription() + "," + dif / 60 + context.getString(R.string.label_mins));
                            } else {
                                remark.setText(record.getStatusDescription() + "," + dif + context.getString(R.string.label_seconds));
                            }
                            remark.setTextColor(Color.RED);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    remark.setText("");
                }
            }
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Recomputes both lists on every call and refreshes the group's cache.
        List<AttendanceRecord> recordList = childMap.get(getGroup(groupPosition));
        if (recordList == null) return 0;
        List<AttendanceRecord> records = new ArrayList<>();
        List<AttendanceRecord> abnormalRecords = new ArrayList<>();
        for (int i = 0; i < recordList.size(); i++) {
            AttendanceRecord record = recordList.get(i);
            // A dummy record marked as a non-school day hides all children and returns before the
            // cache is updated, so the group's earlier cached lists stay.
            if (record.isDummy() && record.isNo_school_day()) {
                // return 0 since no school text will show up instead of card records
                return 0;
            }
            // A tap timestamp of 0 means no tap, so such a record gets no tapped row.
            if (record.getTap_timestamp() != 0) {
                records.add(record);
            }
            // The two conditions are exclusive by category, so a record is added at most once
            // here, yet it can appear both as a tapped row and as an abnormal row.
            if (record.getAttendance_category_id() != -1 && record.getAttendance_category_id() != 0 && !TextUtils.isEmpty(record.getReasonDescription())) {
                abnormalRecords.add(record);
            }
            if (record.getRemark() != null && record.getRemark().trim().length() > 0 && record.getAttendance_category_id() == 0) {
                abnormalRecords.add(record);
            }
        }

        List<List<AttendanceRecord>> lists;
        // The group's existing outer list is reused, emptied and refilled with the new pair, so
        // index 0 is always the tapped list and index 1 the abnormal list.
        if (recordsMap.get(groupPosition) == null) {
            lists = new ArrayList<>();
        } else {
            lists = recordsMap.get(groupPosition);
            lists.clear();
        }

        lists.add(records);
        lists.add(abnormalRecords);
        recordsMap.put(groupPosition, lists);

        // The header is counted only when at least one row follows it.
        if (records.size() == 0 && abnormalRecords.size() == 0) {
            return 0;
        }
        return records.size() + abnormalRecords.size() + 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupList == null ? 0 : groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View layout = convertView;
        if (convertView == null) {
            layout = inflater.inflate(R.layout.list_item_attendance_parent, null);
        }

        TextView date = (TextView) layout.findViewById(R.id.text_parent_date);
        TextView day = (TextView) layout.findViewById(R.id.text_parent_day);
        TextView amTime = (TextView) layout.findViewById(R.id.text_parent_am_time);
        TextView pmTime = (TextView) layout.findViewById(R.id.text_parent_pm_time);
        amTime.setText("");
        pmTime.setText("");
        pmTime.setVisibility(View.VISIBLE);
        String dateStr = groupList.get(groupPosition);
        // The last part is shown as the day number, and the first three parts set the calendar so
        // its weekday name can be shown in the default locale.
        String[] split = dateStr.split("-");
        if (split != null && split.length >= 3) {
            String day1 = split[split.length - 1];
            int year = Integer.parseInt(split[0]);
            int month = Integer.parseInt(split[1]);
            calendar.set(year, month - 1, Integer.parseInt(split[2]));
            int actualDay = Integer.parseInt(day1);
            // Holds the field constant for the day of the week, not a day value.
            int weekDay = Calendar.DAY_OF_WEEK;
            date.setText("" + actualDay);
            day.setText(calendar.getDisplayName(weekDay, Calendar.SHORT, Locale.getDefault()));
        }
        List<AttendanceRecord> records = childMap.get(groupList.get(groupPosition));
        AttendanceRecord amRecord = null;
        AttendanceRecord pmRecord = null;
        // Keeps the latest morning and afternoon dummy records seen, and stops once both halves
        // have one.
        for (int i = 0; i < records.size(); i++) {
            AttendanceRecord record = records.get(i);
            if (record.isBefore_noon() && record.isDummy()) {
                amRecord = record;
            }
            if (!record.isBefore_noon() && record.isDummy()) {
                pmRecord = record;
            }
            if (amRecord != null && pmRecord != null) break;
        }
        // A non-school morning replaces the whole summary and hides the afternoon text.
        if (amRecord != null && amRecord.isNo_school_day()) {
            amTime.setText(context.getString(R.string.label_non_school_day));
            pmTime.setVisibility(View.INVISIBLE);
        } else {
            if (amRecord != null) {
                setAmOrPmText(true, amTime, amRecord);
            } else {
                amTime.setText(context.getResources().getString(R.string.label_am) + context.getResources().getString(R.string.label_no_tap_time));
            }
            if (pmRecord == null) {
                pmTime.setVisibility(View.INVISIBLE);
            } else {
                setAmOrPmText(false, pmTime, pmRecord);
            }
        }

        // The background depends on both expansion and whether the group has children, and calling
        // getChildrenCount here also refreshes the group's cache.
        if (isExpanded) {
            if (getChildrenCount(groupPosition) > 0) {
                layout.setBackground(context.getResources().getDrawable(R.drawable.bg_attendance_click2));
            } else {
                layout.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        } else {
            if (getChildrenCount(groupPosition) > 0) {
                layout.setBackground(context.getResources().getDrawable(R.drawable.bg_attendance_click));

            } else {
                layout.setBackgroundColor(context.getResources().getColor(R.color.attendance_gray));
            }
        }
        return layout;
    }

    private String getStatusAndReason(boolean isAm, String status, String reason, String remark) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(status))
            sb.append(status);
        // The reason is trimmed before the check, so it must be non-null, and a reason of only
        // whitespace is skipped.
        if (!TextUtils.isEmpty(reason.trim())) {
            sb.append(" - ");
            sb.append(reason);
        }
        if (!TextUtils.isEmpty(remark)) {
            sb.append(" - ");
            sb.append(remark);
        }
        return sb.toString();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds the AM or PM label followed by a tap time, a status or the no-tap text, and decides
     * whether to colour it red.
     */
    private void setAmOrPmText(boolean isAm, TextView tv, AttendanceRecord amRecord) {
        String noTapTime = context.getResources().getString(R.string.label_no_tap_time);
        String amStr = context.getResources().getString(isAm ? R.string.label_am : R.string.label_pm);
        String tapTime = amStr + noTapTime;
        boolean isSetColor = false;
        if (amRecord != null) {
            int type = amRecord.getAttendance_category_id();
            long tap_timestamp = amRecord.getTap_timestamp();
            boolean isNoReason = TextUtils.isEmpty(amRecord.getReasonDescription());
            // With a tap, the time is shown and is red only when the category is neither 0 nor 3
            // and a reason exists. Example: category 2 with a reason is red, and category 3 is
            // plain.
            if (tap_timestamp != 0) {// has a tap time
                tapTime = amStr + dateFormat.format(new Date(tap_timestamp * 1000));
                // highlight in red when the category is neither 0 nor 3 and there is a reason
                if (type != 3 && type != 0 && !isNoReason) {
                    isSetColor = true;
                } else {
                    isSetColor = false;
                }
            } else if (type == 0) {
                tapTime = amStr + amRecord.getStatusDescription();
            } else {
                if (type == 1 && !isNoReason) {// has a reason, show the status in red
                    tapTime = amStr + amRecord.getStatusDescription();
                    isSetColor = true;
                } else if (type == 3) {
                    tapTime = amStr + noTapTime;
                } else if (!isNoReason) {
                    tapTime = amStr + noTapTime;
                    isSetColor = true;
                }
            }
        }

        if (isSetColor) {
            SpannableString ss = new SpannableString(tapTime);
            // Red starts at index 5, so the first five characters keep the default colour; this
            // needs tapTime to be at least five characters long.
            ss.setSpan(new ForegroundColorSpan(Color.RED), 5, tapTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(ss);
        } else {
            tv.setText(tapTime);
        }
    }
}
