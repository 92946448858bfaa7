/*
 * Shows a month picker as always-expanded year groups, each holding a grid of month buttons, and
 * returns the chosen month's start and end in seconds as the result. onCreate registers with
 * ParentApp and reads the grid type from the intent. getMonth then fills yearList and monthMap
 * before refresh attaches DateExpandAdapter, and that order matters because the adapter reads both
 * fields. Each year group has a single child row whose grid uses a DateAdapter over that year's
 * months. Only months inside a window that ends with the current month can be chosen.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.DateSelectItem;
import org.lanvalix.mmct.parentapp.ui.NoScrollGridView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class DateSelectorActivity extends Activity implements ParentApp.ParentAppListener {

    /**
     * Grid layout type: 0 gives three columns and anything else gives six. DateAdapter also uses
     * it as its view type, so it must be 0 or 1; the intent default is 1.
     */
    private int mType;
    private String mSchoolCode;
    private long mCurrentTime;
    private ExpandableListView listviewDate;

    /**
     * Keyed by year string, with each year mapping to its twelve months; yearList keeps the keys
     * in insertion order, which a HashMap does not.
     */
    private HashMap<String, List<DateSelectItem>> monthMap;
    private List<String> yearList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParentApp.getInstance().addListener(this);
        mType = getIntent().getIntExtra("key.date.type", 1);
        mSchoolCode = getIntent().getStringExtra("key.school.code");
        mCurrentTime = getIntent().getLongExtra("key.current.time", 0);
        initView();

        getMonth();
        refresh();
    }

    private void initView() {
        setContentView(R.layout.activity_form);
        View dateView = LayoutInflater.from(this).inflate(R.layout.activity_date_selector, null);
        TextView title = findViewById(R.id.textView_form_title);
        Button prevBtn = findViewById(R.id.textView_form_action_prev);
        Button nextBtn = findViewById(R.id.textView_form_action_next);
        title.setText("");
        prevBtn.setText("<");
        // The form's prev button serves as back, and next is hidden but keeps its space.
        nextBtn.setVisibility(View.INVISIBLE);

        FrameLayout frame = findViewById(R.id.frameLayout_form_content);
        listviewDate = dateView.findViewById(R.id.expand_listview_date);
        listviewDate.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Groups stay expanded
                return true;
            }
        });
        frame.addView(dateView);

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Each call builds a new adapter and expands every group, since the group click listener
     * blocks expanding by tap.
     */
    private void refresh() {
        DateExpandAdapter dateExpandAdapter = new DateExpandAdapter();
        listviewDate.setAdapter(dateExpandAdapter);

        for (int i = 0; i < dateExpandAdapter.getGroupCount(); i++){
            listviewDate.expandGroup(i);
        }
    }

    /**
     * Builds 24 months, from January of last year to December of this year, and disables those
     * outside the range from min to max.
     */
    private List<DateSelectItem> getMonth() {
        final Calendar calendar = Calendar.getInstance();
        Calendar minCalendar = (Calendar) calendar.clone();
        // setCalendarField receives the month twelve before the current one, day 1 and 00:00:00,
        // and min is the resulting instant.
        minCalendar = CommonUtils.setCalendarField(minCalendar, calendar.get(Calendar.MONTH) - 12, 1, 0, 0, 0);
        long min = minCalendar.getTimeInMillis();

        Calendar maxCalendar = (Calendar) calendar.clone();
        maxCalendar.setTimeInMillis(System.currentTimeMillis());
        // max is built from the current month, its last day (taken from calendar, which still
        // holds the present) and 23:59:59.
        maxCalendar = CommonUtils.setCalendarField(maxCalendar, calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
        long max = maxCalendar.getTimeInMillis();

        yearList = new ArrayList<String>();
        monthMap = new HashMap<String, List<DateSelectItem>>();
        List<DateSelectItem> monthList = new ArrayList<>();
        int startYear = calendar.get(Calendar.YEAR) - 1;
        // startCal is the same object as calendar, not a copy; min and max are already taken, so
        // the loop may overwrite it.
        final Calendar startCal = calendar;
        for (int i = 0; i < 24; i++) {
            // Month index i runs past 11 and the lenient Calendar rolls it into the next year, so
            // i = 13 gives February of startYear + 1. set() leaves the milliseconds as they were,
            // and the division by 1000 drops them.
            startCal.set(startYear, i, 1, 0, 0, 0);
            long startMillSec = startCal.getTimeInMillis() / 1000;

            // The end is the month's last day at 23:59:59, such as the 28th or 29th for February,
            // so the item spans the whole month in seconds.
            startCal.set(startYear, i, startCal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
            long endMillSec = startCal.getTimeInMillis() / 1000;

            DateSelectItem dateItem;
            if (Locale.getDefault().getLanguage().equals("zh")) {
                dateItem = new DateSelectItem(0, startCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.CHINESE), startMillSec, endMillSec);
            } else {
                dateItem = new DateSelectItem(0, startCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH), startMillSec, endMillSec);
            }

            // startCal still holds the month's end, so a month is disabled when its last second
            // falls before min or after max; every month after the current one is therefore
            // disabled.
            if (startCal.getTimeInMillis() < min || startCal.getTimeInMillis() > max) {
                dateItem.setEnable(false);
            }

            // A year seen for the first time starts a new list, so each year keeps its own months,
            // and the put after the add keeps the key pointing at the current list.
            if (!yearList.contains(String.valueOf(startCal.get(Calendar.YEAR)))) {
                yearList.add(String.valueOf(startCal.get(Calendar.YEAR)));
                monthMap.put(String.valueOf(startCal.get(Calendar.YEAR)), null);
                monthList = new ArrayList<>();
            }
            monthList.add(dateItem);
            monthMap.put(String.valueOf(startCal.get(Calendar.YEAR)), monthList);
        }
        return monthList;
    }

    class DateExpandAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return yearList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return yearList.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * One child per year: the whole year's months sit in a single grid row.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return monthMap.get(getGroup(groupPosition));
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(DateSelectorActivity.this).inflate(R.layout.item_date_select_parent, null);
            TextView tv = view.findViewById(R.id.textView_year);
            tv.setText(getGroup(groupPosition).toString());
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(DateSelectorActivity.this).inflate(R.layout.item_date_select_child, null);
            NoScrollGridView gvDate = view.findViewById(R.id.gridView_time);
            if (mType == 0) {
                gvDate.setNumColumns(3);
            } else {
                gvDate.setNumColumns(6);
            }
            // This is the same list that getChild returns for this group.
            DateAdapter dateAdapter = new DateAdapter(monthMap.get(yearList.get(groupPosition)), mType);
            gvDate.setAdapter(dateAdapter);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Selection comes from the radio buttons in the grid, whose listener ends the
            // activity.
            return false;
        }

    }

    private class DateAdapter extends BaseAdapter {

        private List<DateSelectItem> dateList;
        private int viewType;
        public DateAdapter(List<DateSelectItem> dateItems, int viewType) {
            dateList = dateItems;
            this.viewType = viewType;
        }

        @Override
        public int getCount() {
            return dateList.size();
        }

        /**
         * getItemViewType returns viewType, which must stay below this count of 2 for view
         * recycling, so mType can only be 0 or 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public Object getItem(int position) {
            return dateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RadioButton dateRadio;
            // The RadioButton is kept as the view's tag, so a recycled view skips the lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(DateSelectorActivity.this).inflate(R.layout.item_date, null);
                dateRadio = (RadioButton) convertView.findViewById(R.id.radio_date_item);
                convertView.setTag(dateRadio);
            } else {
                dateRadio = (RadioButton) convertView.getTag();
            }

            final DateSelectItem dateItem = dateList.get(position);
            dateRadio.setText(dateItem.getName());
            // A disabled month cannot be checked, so it never sends a result.
            if (!dateItem.isEnable()) {
                dateRadio.setEnabled(false);
            }

            if (getItemViewType(position) == 0) {
                dateRadio.setBackground(getResources().getDrawable(R.drawable.bg_date_item));
            } else if (getItemViewType(position) == 1) {
                dateRadio.setBackground(getResources().getDrawable(R.drawable.bg_date_item));
            }

            // Any checked change sends the result and closes the screen, so the first tap on an
            // enabled month is the choice.
            dateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Intent intent = new Intent();
                    intent.setPackage("com.pccw.hktedu.parentapp");
                    // The start is the month's first second in epoch seconds. For the current
                    // month the end, its last day at 23:59:59, is still ahead, so the cap below
                    // gives the present moment instead.
                    intent.putExtra("key.start.time", dateItem.getStart_time());
                    // End time is capped at the current time (in seconds)
                    intent.putExtra("key.end.time", dateItem.getEnd_time() > System.currentTimeMillis() / 1000 ? System.currentTimeMillis() / 1000 : dateItem.getEnd_time());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
            return convertView;
        }
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume){
        // Only a failed renewal closes the picker, which reports it as cancelled.
        if (!success){
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child child){
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade){
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }

    @Override
    protected void onDestroy() {
        // Paired with addListener in onCreate so that ParentApp stops calling back into a
        // destroyed activity.
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }
}
