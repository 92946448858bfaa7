/*
 * Shows records grouped by status name: each group key from statusNameList looks up its records in
 * reasonMap. A group's children are a header at position 0 followed by one row per record showing
 * its formatted date and reason. The group row's icon colour comes from the first record's
 * category id. Every group and child view is inflated fresh on each call, with the recycled view
 * ignored.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.model.MyAttendanceRecord;

public class MyAttendanceSummaryDetailAdapter extends BaseExpandableListAdapter {

	private List<String> statusNameList;
	private HashMap<String,List<MyAttendanceRecord>> reasonMap;

	private Context context;

	public MyAttendanceSummaryDetailAdapter(Context context, String type, List<String> statusNameList, HashMap<String,List<MyAttendanceRecord>> reasonMap) {
		super();
		this.context = context;
		this.statusNameList = statusNameList;
		this.reasonMap = reasonMap;
	}

	@Override
	public int getGroupCount() {
		return statusNameList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<MyAttendanceRecord> recordList = reasonMap.get(getGroup(groupPosition));
		if(recordList==null){
			return 0;
		}else{
			int size = recordList.size();
			// The extra child is the header row, so three records give four children and an empty
			// list gives none.
			return size==0?0:size+1;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return statusNameList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(reasonMap.get(getGroup(groupPosition))!=null &&reasonMap.get(getGroup(groupPosition)).size()>0){
			// Subtracts one because position 0 is the header, which is never passed here by
			// getChildView.
			return reasonMap.get(getGroup(groupPosition)).get(childPosition-1);
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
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
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_item_attendance_details_parent, null);
		TextView tvReason = view.findViewById(R.id.textView_reason_name);
		tvReason.setText((String)getGroup(groupPosition));
		// Every listed status name must map to a non-empty record list here, since the first
		// record is read without a check; category ids outside 1 to 4 leave the row without an
		// icon.
		int type = reasonMap.get(getGroup(groupPosition)).get(0).getAttendance_category_id();
		switch (type) {
			case 1:
				tvReason.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_red, 0, 0, 0);
				break;
			case 2:
				tvReason.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_yellow, 0, 0, 0);
				break;
			case 3:
				tvReason.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_pink, 0, 0, 0);
				break;
			case 4:
				tvReason.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_blue, 0, 0, 0);
				break;
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = null;
		// Position 0 is the header and gets no data; every later position shows one record.
		if (getChildType(groupPosition, childPosition) == 0) {
			view = LayoutInflater.from(context).inflate(R.layout.list_item_attendance_details_child_header, null);
		} else {
			MyAttendanceRecord childString = (MyAttendanceRecord) getChild(groupPosition, childPosition);
			view = LayoutInflater.from(context).inflate(R.layout.list_item_attendance_details_child, null);
			TextView tvDate = view.findViewById(R.id.textView_detail_date);
			TextView tvReason=view.findViewById(R.id.textView_detail_reason);
			tvDate.setText(formatDate(childString.getDate()));
			tvReason.setText(childString.getReasonDescription());
		}
		return view;
	}

	/**
	 * Expects a year-month-day string; for a "zh" default language the same format resource gets
	 * the month number then the day, otherwise the day then the short English month name. Fewer
	 * than three parts give an empty string.
	 */
	private String formatDate (String dateStr){
		String[] elements = dateStr.split("-");
		if(elements!=null && elements.length>=3){
			Calendar calendar = Calendar.getInstance();
			calendar.set(Integer.parseInt(elements[0]), Integer.parseInt(elements[1])-1, Integer.parseInt(elements[2]));
			if(Locale.getDefault().getLanguage().equals("zh")) {
				return context.getResources().getString(R.string.label_statistics_date_title,
						(calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH));
			}else{
				return context.getResources().getString(R.string.label_statistics_date_title,
						calendar.get(Calendar.DAY_OF_MONTH), calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
			}
		}
		return "";

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		if(childPosition==0){
			return 0;
		}else{
			return 1;
		}
	}
}
