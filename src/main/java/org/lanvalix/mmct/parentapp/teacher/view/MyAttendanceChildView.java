/*
 * Shows a teacher's own tap records for one calendar month in an expandable list, with one group
 * per date and that day's taps under it. refresh and the month buttons move mCalendar to a month,
 * turn it into a range in epoch seconds from the first second to the last second of that month,
 * and ask the portal adapter for records. On success convertToGroups groups the records by date
 * string, puts dates newest first and taps oldest first, and hands both to the adapter before
 * refreshLayout redraws. mCalendar is shared by all these steps, so it must still point at the
 * fetched month when the callback relabels the title and checks the next-month limit. Without the
 * "eattend" permission the constructor makes no request and shows a notice instead.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MyAttendanceRecord;
import org.lanvalix.mmct.parentapp.model.adapter.MyAttendanceExpandableListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.teacher.MyAttendanceStatisticsActivity;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

/**
 * Teacher's own attendance view
 */
public class MyAttendanceChildView extends SwipeRefreshChildView implements View.OnClickListener{

    private TextView tvMonth;
    private LinearLayout btnPreMonth, btnNextMonth;
    private Button btnToday;
    private ExpandableListView listView;
    private MyAttendanceExpandableListAdapter listAdapter;
    private TextView footerTextView;
    private LinearLayout linearTopBar;
    private String mSchoolCode;
    /**
     * Marks the month being shown, in GMT+8; after each range is built it rests on that month's
     * last second.
     */
    private Calendar mCalendar;
    private int mTeacherId;
    private long mMinTimeInMillis;
    private long mMaxTimeInMillis;
    /**
     * Maps each date string to that date's records; its keys are exactly the entries of
     * recordParentList.
     */
    private HashMap<String, List<MyAttendanceRecord>> recordMap = new HashMap<String, List<MyAttendanceRecord>>();
    /**
     * Date keys in display order, newest first once dayComparator has sorted them.
     */
    private ArrayList<String> recordParentList = new ArrayList<String>();

    /**
     * Time of mCalendar before the last month navigation, or 0 when none awaits a result;
     * onFailure restores it and onSuccess clears it.
     */
    private long previousTimeMillis = 0;


    /**
     * Compares "year-month-day" strings part by part as integers, so day 10 of a month sorts
     * before day 9 of the same month, which plain string order would reverse.
     */
    private Comparator<String> dayComparator = new Comparator<String>() {
        /**
         * sort record in descending by day
         * @param d1 the first day
         * @param d2 the second day
         * @return 0 is same date, -1 if d1 is later then d2, otherwise return 1
         */
        @Override
        public int compare(String d1, String d2) {

            String[] d1Split = d1.split("-");
            String[] d2Split = d2.split("-");

            try {
                if (Integer.parseInt(d1Split[0]) == Integer.parseInt(d2Split[0])) {
                    if (Integer.parseInt(d1Split[1]) == Integer.parseInt(d2Split[1])) {
                        if (Integer.parseInt(d1Split[2]) == Integer.parseInt(d2Split[2])) {
                            return 0;
                        }else{
                            // Returning 1 when d1 is the smaller value places the earlier date
                            // after the later one, which gives descending order; the month and
                            // year branches follow the same rule.
                            return (Integer.parseInt(d1Split[2]) < Integer.parseInt(d2Split[2]) ? 1 : -1);
                        }
                    }else{
                        return (Integer.parseInt(d1Split[1]) < Integer.parseInt(d2Split[1]) ? 1 : -1);
                    }
                }else {
                    return (Integer.parseInt(d1Split[0]) < Integer.parseInt(d2Split[0]) ? 1 : -1);
                }
            }catch(NumberFormatException e){
                e.printStackTrace();
                // A part that is not a number raises the general alert with code 0 on that
                // comparison, and the pair is then treated as equal.
                ParentApp.showGeneralAlert(getContext(), 0,"",false);
            }
            return 0;
        }
    };

    /**
     * Orders a day's records by tap timestamp, earliest first, so the adapter shows each day's
     * taps in time order.
     */
    private Comparator<MyAttendanceRecord> timeComparator = new Comparator<MyAttendanceRecord>() {

        /**
         * sort record in ascending by time
         * @param d1 the first record
         * @param d2 the second record
         * @return 1 if the d1 tap timestamp is larger then d2; -1 if is samller and 0 if equal
         */
        @Override
        public int compare(MyAttendanceRecord d1, MyAttendanceRecord d2) {
            if (d1.getTap_timestamp() > d2.getTap_timestamp()) {
                return 1;
            } else if (d1.getTap_timestamp() < d2.getTap_timestamp()) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * Index of the group that was expanded last, so the group click handler can keep at most one
     * day open; it starts at 0.
     */
    private int expandPos;

    /**
     * Callbacks from MyAttendanceChildView.
     */
    public interface SelfAttendanceChildViewListener {

        void onFirstBatchLoaded();
    }
    private SelfAttendanceChildViewListener listener;

    /**
     * Constructs a MyAttendanceChildView instance.
     *
     * @param child    the child student data bundle
     */
    public MyAttendanceChildView(Context context, Child child, SelfAttendanceChildViewListener listener) {
        super(context, child);
        this.listener = listener;
        // With the permission, swipe-to-refresh is wired and the current month loads at once;
        // without it, the top bar and the list are hidden and the footer shows the permission
        // notice.
        if (child.hasPermission("eattend")) {
            setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            // The school URL and user id must be stored before refresh, because
            // getMyAttendanceRecords sends them with every request.
            mSchoolCode = child.getSchoolUrl();
            mTeacherId = child.getUserId();
            refresh();
        }
        else {
            setEnabled(false);
            linearTopBar.setVisibility(GONE);
            listView.setVisibility(GONE);

            ((View) linearTopBar.getParent()).setBackground(getResources().getDrawable(R.drawable.bg_pairing_card));
            footerTextView.setText(R.string.label_permission_eattendance);
            footerTextView.setVisibility(VISIBLE);

        }
    }

    @Override
    protected View onCreateEmbeddedView() {

        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Eleven months before now, worked out in the device's default time zone rather than in
        // GMT+8.
        mMinTimeInMillis = getMinTimeInMillis(-11);
        // The moment of creation; once the shown month's last second reaches it, the next-month
        // button is disabled.
        mMaxTimeInMillis = System.currentTimeMillis();


        View view = LayoutInflater.from(getContext()).inflate(R.layout.attendance_child_view, null);
        linearTopBar = (LinearLayout) view.findViewById(R.id.linear_top_bar);
        tvMonth = (TextView) view.findViewById(R.id.textView_month);
        listView = (ExpandableListView) view.findViewById(R.id.listview_record);
        btnPreMonth = (LinearLayout) view.findViewById(R.id.btn_pre_month);
        btnPreMonth.setOnClickListener(this);
        btnNextMonth = (LinearLayout) view.findViewById(R.id.btn_next_month);
        btnNextMonth.setOnClickListener(this);
        btnToday = (Button) view.findViewById(R.id.btn_today);
        btnToday.setOnClickListener(this);
        view.findViewById(R.id.btn_summary).setVisibility(GONE);


        tvMonth.setOnClickListener(this);

        // Chinese shows the year, "年" and then the month name; other languages show the US month
        // name, two spaces and the year.
        if(Locale.getDefault().getLanguage().equals("zh"))
            tvMonth.setText(mCalendar.get(Calendar.YEAR) + "年" + mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.TRADITIONAL_CHINESE));
        else
            tvMonth.setText(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)+ "  " + mCalendar.get(Calendar.YEAR));

        listAdapter = new MyAttendanceExpandableListAdapter(getContext());

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A date with no taps consumes the click, so the group cannot open.
                if (listAdapter.getChildrenCount(groupPosition) == 0) {
                    return true;
                }
                // Returning false lets the list handle a click on the group that is already open,
                // which collapses it.
                if (groupPosition == expandPos) {
                    return false;
                }

                // Collapses the previously open group before expanding the tapped one, so only one
                // day is shown at a time.
                parent.collapseGroup(expandPos);
                parent.expandGroup(groupPosition);
                return true;
            }
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandPos = groupPosition;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Consuming child clicks makes tapping a single record do nothing.
                return true;
            }
        });

        footerTextView = (TextView) view.findViewById(R.id.textView_notice_footer);
        // The footer stays hidden until the first load ends; refreshLayout shows it when a month
        // has no dates.
        if (recordParentList == null || recordParentList.size() <= 0) {
            footerTextView.setVisibility(GONE);
        }

        listView.setFooterDividersEnabled(false);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View v = view.getChildAt(firstVisibleItem);
                // Pull-to-refresh is enabled only while the first row sits at the very top, so
                // dragging down in the middle of the list scrolls it instead.
                if ((firstVisibleItem == 0) && ((v == null) || (v.getTop() == 0))) {
                    setEnabled(true);
                } else {
                    setEnabled(false);
                }

            }
        });

        setEnabled(true);

        return view;
    }

    @Override
    public void refresh() {
        // The range runs from day 1 at 00:00:00 to the last day at 23:59:59 of mCalendar's month;
        // for a 30-day month endTime equals startTime + 30 × 86400 − 1, and the division by 1000
        // drops the millisecond field, which set does not reset.
        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long startTime = mCalendar.getTimeInMillis()/1000;
        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
        long endTime = mCalendar.getTimeInMillis()/1000;
        getMyAttendanceRecords(startTime, endTime);
    }

    @Override
    public void refreshForRecentChange() {
        refresh();
    }

    private void getMyAttendanceRecords(long startTime, long endTime) {

        ParentApp.getPortalAdapter().getTeacherAttendanceRecords(mSchoolCode, mTeacherId, startTime, endTime, false, new PortalAdapter.PortalCallback<List<MyAttendanceRecord>>() {
            @Override
            public void onSuccess(List<MyAttendanceRecord> data) {

                // A null result is treated as a month with no records.
                if(data != null){
                    convertToGroups(data);
                }else{
                    noRecord();
                }

                if("zh".equals(Locale.getDefault().getLanguage()))
                    tvMonth.setText(mCalendar.get(Calendar.YEAR) + "年" + mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.TRADITIONAL_CHINESE));
                else
                    tvMonth.setText(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)+ "  " + mCalendar.get(Calendar.YEAR));

                // mCalendar rests on the month's last second, so while the current month is shown
                // that second is at or past creation time and next-month is disabled; any earlier
                // month enables it.
                if(mCalendar.getTimeInMillis() >= mMaxTimeInMillis){
                    btnNextMonth.setEnabled(false);
                    btnNextMonth.setAlpha(0.5f);
                }else{
                    btnNextMonth.setEnabled(true);
                    btnNextMonth.setAlpha(1f);
                }

                // Clearing this marks the navigation as completed, so a later failed refresh does
                // not jump back a month.
                previousTimeMillis = 0;
                setRefreshing(false);

            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // Restores the month shown before the last navigation, so the label and the data
                // stay on the same month. It is zero when no navigation awaits its result.
                if (previousTimeMillis > 0) {
                    mCalendar.setTimeInMillis(previousTimeMillis);
                }

                onFailureFunction(errCode, errMsg);
            }
        });
    }

    /**
     * Redraws after the adapter data changes: it collapses every group and shows the footer notice
     * only when the month has no dates.
     */
    private void refreshLayout() {

        int groupCount = listAdapter.getGroupCount();
        listAdapter.notifyDataSetChanged();
        closeAllItem();

        if(groupCount == 0){
            footerTextView.setVisibility(VISIBLE);
        }else{
            footerTextView.setVisibility(GONE);
        }

        onLayoutRefreshed();
    }


    /**
     * Each navigation button first stores the current time for rollback on failure, then moves
     * mCalendar and builds the same first-second to last-second range as refresh; clicks on the
     * month title reach the default case and do nothing.
     */
    @Override
    public void onClick(View v) {

        long startTime, endTime;

        switch(v.getId()){
            case R.id.btn_summary:
                Intent intent = new Intent(getContext(), MyAttendanceStatisticsActivity.class);
                intent.putExtra("key.studeng.id", mTeacherId);
                intent.putExtra("key.calendar", mCalendar);
                intent.putExtra("key.school.code", mSchoolCode);
                getContext().startActivity(intent);

                break;

            case R.id.btn_next_month:
                previousTimeMillis = mCalendar.getTimeInMillis();
                // Calendar is lenient, so month index 11 plus 1 rolls over to January of the
                // following year.
                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                startTime = mCalendar.getTimeInMillis()/1000;
                // The day maximum is read after the first set, so it belongs to the new month, for
                // example 28 or 29 for February.
                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
                endTime = mCalendar.getTimeInMillis()/1000;
                getMyAttendanceRecords(startTime, endTime);

                break;

            case R.id.btn_pre_month:
                previousTimeMillis = mCalendar.getTimeInMillis();
                // Month 0 minus 1 rolls back to December of the previous year.
                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)-1, mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                startTime = mCalendar.getTimeInMillis()/1000;
                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
                endTime = mCalendar.getTimeInMillis()/1000;
                getMyAttendanceRecords(startTime, endTime);

                break;

            case R.id.btn_today:

                previousTimeMillis = mCalendar.getTimeInMillis();
                // Jumps to now first, so the range below covers the current month.
                mCalendar.setTimeInMillis(System.currentTimeMillis());

                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                startTime = mCalendar.getTimeInMillis()/1000;
                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
                endTime = mCalendar.getTimeInMillis()/1000;
                getMyAttendanceRecords(startTime, endTime);

                break;

            default:
                break;
        }
    }

    /**
     * Groups the records by their date string, keeping first-seen order in recordParentList; a new
     * list is made on each pass but is only stored when the date is seen for the first time.
     */
    private void convertToGroups(List<MyAttendanceRecord> data) {
        //clear the original record
        recordMap.clear();
        recordParentList.clear();

        for (int i = 0; i < data.size(); i++) {
            List<MyAttendanceRecord> recordList = new ArrayList<MyAttendanceRecord>();
            String date = data.get(i).getDate();

            if(recordMap.get(date) != null){
                recordMap.get(date).add(data.get(i));
            }else{
                recordList.add(data.get(i));
                recordMap.put(date, recordList);
                recordParentList.add(date);
            }

        }

        //record sorting
        Collections.sort(recordParentList, dayComparator);
        // Each date's own list is sorted by tap time after the dates themselves have been sorted.
        for(int i = 0; i < recordParentList.size(); i++){
            Collections.sort(recordMap.get(recordParentList.get(i)), timeComparator);
        }

        listAdapter.update(recordParentList, recordMap);
        refreshLayout();
    }

    /**
     * Empties both structures and pushes them to the adapter, so the footer notice appears.
     */
    private void noRecord(){
        recordMap.clear();
        recordParentList.clear();
        listAdapter.update(recordParentList, recordMap);
        refreshLayout();
    }

    /**
     * Stops the spinner, then shows the no-response alert for code −2, the network alert for −1,
     * and the general alert with the server's code and message for any other code.
     */
    private void onFailureFunction(int code, String msg){
        setRefreshing(false);
        if(code == -2) {
            ParentApp.showAlert(getContext(), R.string.alert_server_no_response, false);
        }else if(code == -1){
            ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
        }else{
            ParentApp.showGeneralAlert(getContext(), code, msg, false);
        }

    }

    /**
     * Returns the time n months from now; for example, n = −11 gives the same moment eleven months
     * earlier.
     */
    private long getMinTimeInMillis(int n) {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, n);

        return calendar.getTimeInMillis();
    }

    /**
     * Collapses every group, so after a reload no day is left open from the previous data.
     */
    private void closeAllItem(){
        int count = listAdapter.getGroupCount();
        for(int i = 0; i < count; i++) {
            listView.collapseGroup(i);
        }
    }
}
