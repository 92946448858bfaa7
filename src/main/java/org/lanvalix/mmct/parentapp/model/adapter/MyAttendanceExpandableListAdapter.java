/*
 * Drives an expandable list with one group row per day and, under it, a header child followed by
 * that day's card-tap rows and then its status or remark rows. Group keys are day strings split on
 * "-" into year, month and day; each key looks up its records in the map given to update.
 * getChildrenCount splits a day's records into a card list and a noon list and caches the pair in
 * recordsMap, which getChildView reads, so it must have run for a group before that group's
 * children are drawn. getGroupView picks one record per time slot into the four slot lists, and
 * getChildView checks those lists to label tap rows.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.model.MyAttendanceRecord;

public class MyAttendanceExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Parses the "HH:mm:ss" school start and leave strings, and formats tap times shown in group
	 * and child rows.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
	private final DateFormat reportingTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	/**
	 * Shared by every getGroupView call, which sets its date fields each time before reading the
	 * weekday name.
	 */
	private final Calendar calendar = Calendar.getInstance();

	private LayoutInflater inflater;

	private List<String> groupList;
	private HashMap<String, List<MyAttendanceRecord>> childMap;
	/**
	 * The four slot lists are filled by getGroupView and only emptied by update, so repeated draws
	 * of a group append the same chosen record again until the next update; lookups by contains
	 * still match.
	 */
	private List<MyAttendanceRecord> amInTimeList;
	private List<MyAttendanceRecord> amLeaveTimeList;
	private List<MyAttendanceRecord> pmInTimeList;
	private List<MyAttendanceRecord> pmLeaveTimeList;
	private Context context;

	/**
	 * Keyed by group position; index 0 holds that day's card-tap records and index 1 its status or
	 * remark records, as built in getChildrenCount.
	 */
	private SparseArray<List<List<MyAttendanceRecord>>> recordsMap = new SparseArray<>();

	public MyAttendanceExpandableListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Must run before any view is drawn, since the count and view methods read childMap and the
	 * slot lists without null checks; existing slot lists are cleared in place rather than
	 * replaced.
	 */
	public void update(List<String> groupList, HashMap<String, List<MyAttendanceRecord>> childMap) {
		this.groupList = groupList;
		this.childMap = childMap;
		if (amInTimeList != null) {
			amInTimeList.clear();
		} else {
			amInTimeList = new ArrayList<>();
		}
		if (amLeaveTimeList != null) {
			amLeaveTimeList.clear();
		} else {
			amLeaveTimeList = new ArrayList<>();
		}
		if (pmInTimeList != null) {
			pmInTimeList.clear();
		} else {
			pmInTimeList = new ArrayList<>();
		}
		if (pmLeaveTimeList != null) {
			pmLeaveTimeList.clear();
		} else {
			pmLeaveTimeList = new ArrayList<>();
		}
	}

	@Override
	public int getGroupCount() {
		if (groupList == null) {
			return 0;
		}
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<MyAttendanceRecord> children = childMap.get(getGroup(groupPosition));
		if (children == null) {
			return 0;
		}
		List<MyAttendanceRecord> cardRecords = new ArrayList<>();
		List<MyAttendanceRecord> noonRecords = new ArrayList<>();
		for (int i = 0; i < children.size(); i++) {
			MyAttendanceRecord record = children.get(i);
			// A dummy record marking a non-school day hides the whole day's children, whatever
			// other records were already gathered.
			if (record.isDummy() && record.isNo_school_day()) {
				return 0;
			}
			if (record.getTap_timestamp() != 0) {
				cardRecords.add(record);
			}
			// The two noon checks exclude each other through category 0, so a record joins
			// noonRecords at most once, though it can also be in cardRecords.
			if (record.getAttendance_category_id() != -1 && record.getAttendance_category_id() != 0
					&& !TextUtils.isEmpty(record.getReasonDescription())) {
				noonRecords.add(record);
			}
			if (record.getRemark() != null && record.getRemark().trim().length() > 0 && record.getAttendance_category_id() == 0) {
				noonRecords.add(record);
			}
		}

		List<List<MyAttendanceRecord>> list;
		// Reuses the cached outer list when present, so the new pair replaces the old one for this
		// position.
		if (recordsMap.get(groupPosition) == null) {
			list = new ArrayList<>();
		} else {
			list = recordsMap.get(groupPosition);
			list.clear();
		}
		list.add(cardRecords);
		list.add(noonRecords);
		recordsMap.put(groupPosition, list);

		// One extra child is the header; for example two taps and one remark give four children:
		// the header at 0, taps at 1 and 2, and the remark at 3.
		if (cardRecords.size() == 0 && noonRecords.size() == 0) {
			return 0;
		} else {
			return cardRecords.size() + noonRecords.size() + 1;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Position 0 is the header type and every later position is a record row, matching the two
		// types declared above.
		if (childPosition == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_my_attendance_teacher, null);
		}
		TextView dateText = (TextView) convertView.findViewById(R.id.text_parent_date);
		TextView dayText = (TextView) convertView.findViewById(R.id.text_parent_day);
		TextView reportingText = (TextView) convertView.findViewById(R.id.text_teacher_reporting_time);
		TextView inTimeText = (TextView) convertView.findViewById(R.id.text_teacher_in_time);
		TextView leaveTimeText = (TextView) convertView.findViewById(R.id.text_teacher_leave_time);
		// Recycled rows keep old text and visibility, so both are reset before filling.
		inTimeText.setText("");
		leaveTimeText.setText("");
		reportingText.setText("");
		leaveTimeText.setVisibility(View.VISIBLE);

		String ymd = groupList.get(groupPosition);
		String[] elements = ymd.split("-");
		if (elements != null && elements.length >= 3) {
			String day = elements[elements.length - 1];
			// The key's month is 1-based while Calendar months start at 0, hence the minus one;
			// parsing the day also drops a leading zero, so "05" shows as "5".
			calendar.set(Integer.parseInt(elements[0]), Integer.parseInt(elements[1]) - 1, Integer.parseInt(elements[2]));
			dateText.setText(String.valueOf(Integer.parseInt(day)));
			dayText.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
		}

		MyAttendanceRecord firstDummyRecord = null;
		List<MyAttendanceRecord> children = childMap.get(groupList.get(groupPosition));
		// The first record of the day supplies the reporting window and the non-school-day flag.
		if (children.size() > 0) {
			MyAttendanceRecord record = children.get(0);
			firstDummyRecord = record;
			if (!record.isNo_school_day()) {
				String reporting = record.getSchool_start_time();
				String leaving = record.getLeave_time();
				String originalReporting = reporting;
				// For start "08:00:00" and leave "15:30:00" this yields "08:00-15:30"; if the
				// leave time fails to parse, only "08:00" is kept, and if the start fails, the
				// text stays empty.
				if (reporting != null && reporting.trim().length() > 0) {
					reporting = "";
					try {
						Date reportingDate = dateFormat.parse(originalReporting);
						reporting += reportingTimeFormat.format(reportingDate);
						if (leaving != null && leaving.trim().length() > 0) {
							Date leavingDate = dateFormat.parse(leaving);
							leaving = reportingTimeFormat.format(leavingDate);
							reporting += "-";
							reporting += leaving;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					reporting = "";
				}
				reportingText.setText(reporting);
			}
		}
		MyAttendanceRecord amInRecord = null;
		MyAttendanceRecord amLeaveRecord = null;
		MyAttendanceRecord pmInRecord = null;
		MyAttendanceRecord pmLeaveRecord = null;
		// For each slot type 1 to 4, only dummy records count. The in slots (1 and 3) keep the
		// earliest positive tap time and the leave slots (2 and 4) the latest. A record with no
		// positive time replaces the chosen one only while that one also has none. For example, an
		// in slot holding time 100 takes 90 but skips 110 and 0.
		for (int i = 0; i < children.size(); i++) {
			MyAttendanceRecord record = children.get(i);
			if (record.getTime_type() == 1 && record.isDummy()) {
				if (amInRecord != null) {
					long currentTimestamp = amInRecord.getTap_timestamp();
					long newTimestamp = record.getTap_timestamp();
					if (currentTimestamp > 0 && (newTimestamp <= 0 || (newTimestamp >= currentTimestamp))) {
						continue;
					}
				}
				amInRecord = record;
			} else if (record.getTime_type() == 2 && record.isDummy()) {
				if (amLeaveRecord != null) {
					long currentTimestamp = amLeaveRecord.getTap_timestamp();
					long newTimestamp = record.getTap_timestamp();
					if (currentTimestamp > 0 && (newTimestamp <= 0 || (newTimestamp <= currentTimestamp))) {
						continue;
					}
				}
				amLeaveRecord = record;
			} else if (record.getTime_type() == 3 && record.isDummy()) {
				if (pmInRecord != null) {
					long currentTimestamp = pmInRecord.getTap_timestamp();
					long newTimestamp = record.getTap_timestamp();
					if (currentTimestamp > 0 && (newTimestamp <= 0 || (newTimestamp >= currentTimestamp))) {
						continue;
					}
				}
				pmInRecord = record;
			} else if (record.getTime_type() == 4 && record.isDummy()) {
				if (pmLeaveRecord != null) {
					long currentTimestamp = pmLeaveRecord.getTap_timestamp();
					long newTimestamp = record.getTap_timestamp();
					if (currentTimestamp > 0 && (newTimestamp <= 0 || (newTimestamp <= currentTimestamp))) {
						continue;
					}
				}
				pmLeaveRecord = record;
			}
		}
		if (amInRecord != null) {
			amInTimeList.add(amInRecord);
		}
		if (amLeaveRecord != null) {
			amLeaveTimeList.add(amLeaveRecord);
		}
		if (pmInRecord != null) {
			pmInTimeList.add(pmInRecord);
		}
		if (pmLeaveRecord != null) {
			pmLeaveTimeList.add(pmLeaveRecord);
		}

		// Only the morning-in record feeds the in text and the afternoon-leave record the leave
		// text; the other two slots only label child rows.
		if (firstDummyRecord != null && firstDummyRecord.isNo_school_day()) {
			inTimeText.setText(context.getString(R.string.label_non_school_day));
			leaveTimeText.setVisibility(View.INVISIBLE);
		} else {
			if (amInRecord != null) {
				setInOrLeaveText(true, inTimeText, amInRecord);
			}
			if (pmLeaveRecord == null) {
				leaveTimeText.setVisibility(View.INVISIBLE);
			} else {
				setInOrLeaveText(false, leaveTimeText, pmLeaveRecord);
			}
		}

		// Calling getChildrenCount here also rebuilds this group's cached record pair before its
		// children are drawn.
		if (isExpanded) {
			if (this.getChildrenCount(groupPosition) > 0) {
				convertView.setBackground(context.getResources().getDrawable(R.drawable.bg_attendance_click2));
			} else {
				convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
			}
		} else {
			if (this.getChildrenCount(groupPosition) > 0) {
				convertView.setBackground(context.getResources().getDrawable(R.drawable.bg_attendance_click));
			} else {
				convertView.setBackgroundColor(context.getResources().getColor(R.color.attendance_gray));
			}
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Layout is chosen by child type, so a recycled view always matches the row it is
			// reused for.
			switch (getChildType(groupPosition, childPosition)) {
				case 0: {
					convertView = inflater.inflate(R.layout.list_item_attendance_header, null);
					break;
				}
				case 1: {
					convertView = inflater.inflate(R.layout.list_item_attendance_record, null);
					break;
				}
			}
		}
		if (getChildType(groupPosition, childPosition) == 1) {
			if (convertView != null) {
				TextView cardRecord = (TextView) convertView.findViewById(R.id.text_card_record);
				TextView location = (TextView) convertView.findViewById(R.id.text_location);
				TextView remark = (TextView) convertView.findViewById(R.id.text_remark);

				List<List<MyAttendanceRecord>> children = recordsMap.get(groupPosition);
				final List<MyAttendanceRecord> cardRecords = children.get(0);
				List<MyAttendanceRecord> noonRecords = children.get(1);
				// Sorts the cached noon list in place on each draw, moving records flagged before
				// noon ahead of the others.
				Collections.sort(noonRecords, new Comparator<MyAttendanceRecord>() {
					@Override
					public int compare(MyAttendanceRecord o1, MyAttendanceRecord o2) {
						if (o2.isBefore_noon()) {
							return 1;
						} else if (o1.isBefore_noon()) {
							return -1;
						} else {
							return 0;
						}
					}
				});

				// Positions 1 to cardRecords.size() map to cardRecords[position - 1], later ones
				// to the noon list; with two card records, position 3 maps to noon index 0.
				if (childPosition >= cardRecords.size() + 1) {
					if (noonRecords.size() > childPosition - cardRecords.size() - 1) {
						MyAttendanceRecord record = noonRecords.get(childPosition - cardRecords.size() - 1);
						if (record.getAttendance_category_id() == 0) {
							cardRecord.setText(record.getStatusDescription() + " - " + record.getRemark());
						} else {
							cardRecord.setText(getStatusAndReason(record.isBefore_noon(), record.getStatusDescription(),
									record.getReasonDescription(), record.getRemark()));
						}
						// Status rows are red with location and remark hidden; the card branch
						// below restores black text and visibility for recycled views.
						cardRecord.setTextColor(0xffff0000);
						location.setVisibility(View.GONE);
						remark.setVisibility(View.GONE);
					}
				} else {
					cardRecord.setTextColor(0xff000000);
					location.setVisibility(View.VISIBLE);
					remark.setVisibility(View.VISIBLE);
					MyAttendanceRecord record = cardRecords.get(childPosition - 1);
					// Tap timestamps are in seconds, so they are multiplied by 1000 to get
					// milliseconds for Date.
					cardRecord.setText(dateFormat.format(new Date(record.getTap_timestamp() * 1000)));
					location.setText(record.getReader_name());
					remark.setTextColor(0xff000000);
					// The slot lists are checked in this order, so a record found in more than one
					// list gets the first matching label.
					if (amInTimeList.contains(record)) {
						remark.setText(R.string.label_remark_am_in);
					} else if (amLeaveTimeList.contains(record)) {
						remark.setText(R.string.label_remark_am_leave);
					} else if (pmInTimeList.contains(record)) {
						remark.setText(R.string.label_remark_pm_in);
					} else if (pmLeaveTimeList.contains(record)) {
						remark.setText(R.string.label_remark_pm_leave);
					} else {
						remark.setText("");
					}
				}
			}
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Joins the non-empty parts with " - ", for example status "Absent", reason "Sick" and an
	 * empty remark give "Absent - Sick". reason must not be null; getChildView passes it only for
	 * records that passed the non-empty reason check in getChildrenCount.
	 */
	private String getStatusAndReason(boolean isBeforeNoon, String status, String reason, String remark) {
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(status)) {
			builder.append(status);
		}
		if (!TextUtils.isEmpty(reason.trim())) {
			builder.append(" - ");
			builder.append(reason);
		}
		if (!TextUtils.isEmpty(remark)) {
			builder.append(" - ");
			builder.append(remark);
		}
		return builder.toString();
	}

	/**
	 * Builds label plus value, colouring the label purple and the value red when highlighted. A
	 * nonzero tap shows the time, red for categories other than 0 and 3 with a reason. With no
	 * tap, category 0 shows the status, category 1 with a reason shows the status in red, and
	 * category 3 shows the no-tap text. Any other category shows the no-tap text, red when a
	 * reason exists.
	 */
	private void setInOrLeaveText(boolean in_time, TextView textView, MyAttendanceRecord record) {
		String emptyValue = context.getResources().getString(R.string.label_no_tap_time);
		String inTimeLabel = context.getResources().getString(in_time ? R.string.label_in_time : R.string.label_leave_time);
		int labelLen = inTimeLabel.length();
		boolean isReasonHighlight = false;
		String inTimeText = inTimeLabel;
		if (record != null) {
			boolean isEmptyReason = TextUtils.isEmpty(record.getReasonDescription());
			int type = record.getAttendance_category_id();
			long timestamp = record.getTap_timestamp();
			if (timestamp != 0) {
				inTimeText += dateFormat.format(new Date(timestamp * 1000));
				isReasonHighlight = type != 3 && type != 0 && !isEmptyReason;
			} else if (record.getAttendance_category_id() == 0) {
				inTimeText += record.getStatusDescription();
			} else if (record.getAttendance_category_id() == 1 && !isEmptyReason) {
				inTimeText += record.getStatusDescription();
				isReasonHighlight = true;
			} else if (record.getAttendance_category_id() == 3) {
				inTimeText += emptyValue;
			} else {
				inTimeText += emptyValue;
				isReasonHighlight = !isEmptyReason;
			}
		} else {
			inTimeText += emptyValue;
		}

		SpannableString s = new SpannableString(inTimeText);
		s.setSpan(new ForegroundColorSpan(Color.rgb(128, 0, 128)), 0, labelLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (isReasonHighlight) {
			s.setSpan(new ForegroundColorSpan(0xffff0000), labelLen, inTimeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(s);
	}
}
