/*
 * Shows one child's attendance taps for a single calendar month, grouped into expandable day rows.
 * mCalendar is fixed to GMT+8 and holds the shown month. refresh and the month buttons in onClick
 * turn it into a range from the month's first second to its last, in Unix seconds, and pass that
 * range to getAttendanceRecords. The portal callback either groups and sorts the records through
 * convertToGroups or clears them through noRecord. Both paths end in refreshLayout, which redraws
 * the list and dismisses the loading dialogs. On failure, the calendar value saved in
 * previousTimeMillis is put back, so the month label and the loaded data stay in step.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ProgressDialog;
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

import org.lanvalix.mmct.parentapp.AttendanceStatisticsActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.AttendanceRecord;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.adapter.AttendanceExpandableListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

/**
 * The Attendance Child View.
 * Embedded in SwipeRefreshLayout.
 * Embedded in BasePagerFragments.
 */
public class AttendanceChildView extends SwipeRefreshChildView implements View.OnClickListener{

    /**
     * One-shot callback: it is cleared in onSuccess before being called, so onFirstBatchLoaded
     * fires at most once, after the first successful load.
     */
    private AttendanceChildViewListener listener;
    /**
     * An interface of a callback object.
     */
    public interface AttendanceChildViewListener {
        void onFirstBatchLoaded();
    }



    private TextView footerTextView;
    /**
     * Position of the currently expanded group. The expand listener keeps it up to date so the
     * group click listener can keep at most one group open. It starts at 0.
     */
    private int expandPos;

    /**
     * Records keyed by the date string each AttendanceRecord returns; convertToGroups sorts each
     * list by tap time.
     */
    private HashMap<String, List<AttendanceRecord>> recordMap = new HashMap<String, List<AttendanceRecord>>();
    /**
     * The keys of recordMap, sorted newest day first; this is the group order handed to the
     * adapter.
     */
    private ArrayList<String> recordParentList = new ArrayList<String>();

    private AttendanceExpandableListAdapter listAdapter;
    private ExpandableListView listView;
    private Calendar mCalendar;
    private TextView tvMonth;
    private LinearLayout btnPreMonth;
    private LinearLayout btnNextMonth;
    private Button btnToday;

    /**
     * mMaxTimeInMillis is the moment the view was built; onSuccess disables the next-month button
     * once the shown month reaches it.
     */
    private long mMinTimeInMillis, mMaxTimeInMillis;
    private String mSchoolCode;
    private int mStudentId;
    private ProgressDialog mFirstLoadDialog;
    private ProgressDialog mRecordsLoadingDialog;
    private LinearLayout linearTopBar;

    private long previousTimeMillis = 0; //store the time before going forward or backward to restore if there is error in retrieving data


    /**
     * AttendanceChildView constructor.
     * @param context a context.
     * @param child the child whose attendance is shown.
     * @param listener object implementing AttendanceChildViewListener interface
     */
    public AttendanceChildView(final Context context, Child child, AttendanceChildViewListener listener) {
        super(context, child);

        this.listener = listener;

        // Without the "eattend" permission nothing is loaded. Swipe refresh is disabled, the top
        // bar and list are hidden, and the footer shows the permission message instead.
        if (child.hasPermission("eattend")) {
            setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            // Indeterminate, non-cancelable spinner for the first load. getAttendanceRecords
            // checks it so a second dialog is not stacked on top.
            mFirstLoadDialog = ProgressDialog.show(getContext(), null, null, true, false);
            mFirstLoadDialog.setContentView(R.layout.progressdialog);

            // School code and student id must be set before refresh, because every request sends
            // them.
            mSchoolCode = CommonUtils.subSchoolCode(child.getSchoolUrl());
            mStudentId = child.getUserId();

            refresh();
        } else {
            setEnabled(false);

            linearTopBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            ((View)linearTopBar.getParent()).setBackground(getResources().getDrawable(R.drawable.bg_pairing_card));


            footerTextView.setText(R.string.label_permission_eattendance);
            footerTextView.setVisibility(View.VISIBLE);
        }
    }



    @Override
    protected View onCreateEmbeddedView() {
        // Fixing GMT+8 makes day and month boundaries independent of the device time zone, so each
        // requested range covers a whole month in that zone.
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        mMinTimeInMillis = getMinTimeInMillis(-11);
        mMaxTimeInMillis = System.currentTimeMillis();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.attendance_child_view, null);

        linearTopBar = (LinearLayout) view.findViewById(R.id.linear_top_bar);

        tvMonth = (TextView) view.findViewById(R.id.textView_month);
        listView = (ExpandableListView) view.findViewById(R.id.listview_record);

        btnPreMonth = (LinearLayout) view.findViewById(R.id.btn_pre_month);
        btnPreMonth.setOnClickListener((View.OnClickListener) this);
        btnNextMonth = (LinearLayout) view.findViewById(R.id.btn_next_month);
        btnNextMonth.setOnClickListener((View.OnClickListener) this);
        btnToday = (Button) view.findViewById(R.id.btn_today);
        btnToday.setOnClickListener(this);
        view.findViewById(R.id.btn_summary).setOnClickListener(this);

        tvMonth.setOnClickListener(this);
        // Chinese locales get the year, 年, then the traditional Chinese month name; other locales
        // get the US month name, two spaces, then the year. onSuccess uses the same format.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            tvMonth.setText(mCalendar.get(Calendar.YEAR)+"年"+mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.TRADITIONAL_CHINESE));
        } else {
            tvMonth.setText(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)+"  "+mCalendar.get(Calendar.YEAR));
        }

        listAdapter = new AttendanceExpandableListAdapter(getContext());

        // Listview Group click listener
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true consumes the click, so the default expand/collapse toggle does not
            // run.
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Days with no records cannot be opened.
                if (listAdapter.getChildrenCount(groupPosition) == 0) {
                    return true;
                }

                // Tapping the open group returns false, so the default handler collapses it.
                // Tapping another group collapses the open one first, so only one group is ever
                // expanded.
                if (groupPosition == expandPos) {
                    return false;
                } else {
                    parent.collapseGroup(expandPos);
                    parent.expandGroup(groupPosition);
                    return true;
                }
            }
        });

        // Listview Group expanded listener
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandPos = groupPosition;
            }
        });

        // Listview on child click listener
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Consumed, so tapping a child row does nothing.
                return true;
            }
        });

        // Init empty notice view
        footerTextView = (TextView) view.findViewById(R.id.textView_notice_footer);
        // Starts hidden while there is no data; refreshLayout shows it when the adapter has no
        // groups.
        if (recordParentList == null || recordParentList.size() <= 0) {
            footerTextView.setVisibility(View.GONE);
        }

        // Set listview data
        listView.setFooterDividersEnabled(false);
        listView.setAdapter(listAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe refresh is enabled only when the list is at its very top: item 0 is first
                // visible and its top edge is at 0, or no child is laid out yet. Elsewhere a
                // pull-down scrolls the list instead of reloading.
                View firstChild = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstChild == null || firstChild.getTop() == 0))
                    setEnabled(true);
                else
                    setEnabled(false);
            }
        });

        setEnabled(true);

        return view;
    }


    /**
     * Keeps the calendar's year and month. It sets day one at 00:00:00, then the last day at
     * 23:59:59, and divides each time by 1000 to get seconds. The calendar is left at the month's
     * last second, which onSuccess compares with mMaxTimeInMillis.
     */
    @Override
    public void refresh() {
        // Reload the records of the currently selected month

        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMinimum(Calendar.DATE),0,0,0);
        long timeStart = mCalendar.getTimeInMillis() / 1000;

        // getActualMaximum is read for the month just set; for a 30-day month it returns 30, so
        // the range ends on day 30 at 23:59:59.
        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DATE),23,59,59);
        long timeEnd = mCalendar.getTimeInMillis() / 1000;

        getAttendanceRecords(timeStart, timeEnd);
    }



    @Override
    public void refreshForRecentChange() {
        refresh();
    }


    private void getAttendanceRecords(long start, long end) {
        // A separate spinner is shown only when neither the first-load dialog nor the swipe
        // indicator is already visible.
        if ((mFirstLoadDialog == null || !mFirstLoadDialog.isShowing()) && !isRefreshing()) {
            mRecordsLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
            mRecordsLoadingDialog.setContentView(R.layout.progressdialog);
        }

        ParentApp.getPortalAdapter().getAttendanceRecords(mSchoolCode, mStudentId, start, end, false, new PortalAdapter.PortalCallback<List<AttendanceRecord>>() {
            @Override
            public void onSuccess(List<AttendanceRecord> portalObject) {
                // A null list is handled like an empty month.
                if (portalObject != null) {
                    convertToGroups(portalObject);
                } else {
                    noRecord();
                }

                // The label is updated only on success, so it always names the month whose data is
                // shown.
                if ("zh".equals(Locale.getDefault().getLanguage())) {
                    tvMonth.setText(mCalendar.get(Calendar.YEAR)+"年"+mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.TRADITIONAL_CHINESE));
                } else {
                    tvMonth.setText(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)+"  "+mCalendar.get(Calendar.YEAR));
                }
                // Example: for the current month, the calendar sits at the month's last second,
                // later than mMaxTimeInMillis, so next is disabled and dimmed. Any earlier month
                // ends before that moment and leaves next enabled.
                if (mCalendar.getTimeInMillis() >= mMaxTimeInMillis) {
                    btnNextMonth.setEnabled(false);
                    btnNextMonth.setAlpha(0.5f);
                } else {
                    btnNextMonth.setEnabled(true);
                    btnNextMonth.setAlpha(1.0f);
                }

                previousTimeMillis = 0;   //the shown month loaded, so there is nothing to restore
                setRefreshing(false);     //stop the refresh indicator

                if (listener != null) {
                    // Copied and cleared before the call, so a load started from inside the
                    // callback cannot notify a second time.
                    AttendanceChildViewListener firstBatchListener = listener;
                    listener = null;
                    firstBatchListener.onFirstBatchLoaded();
                }
            }

            @Override
            public void onFailure(int error_code, String error_message) {
                // restore the previous time if error returns
                if (previousTimeMillis > 0) {
                    mCalendar.setTimeInMillis(previousTimeMillis);
                }
                onFailureFunction(error_code, error_message);
            }
        });
    }

    /**
     * Runs after the adapter has new data. It notifies the adapter, collapses all groups, shows
     * the empty notice when there are no groups, dismisses both spinners, then calls
     * onLayoutRefreshed.
     */
    private void refreshLayout() {
        int size = listAdapter.getGroupCount();
        listAdapter.notifyDataSetChanged();
        closeAllItem();

        // Adjust layout visibility
        footerTextView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);

        DialogUtils.dismiss(mFirstLoadDialog);
        DialogUtils.dismiss(mRecordsLoadingDialog);

        onLayoutRefreshed();
    }

    @Override
    public void onClick(View view) {
        long timeStart;
        long timeEnd;
        switch (view.getId()) {
            case R.id.btn_pre_month:
                previousTimeMillis = mCalendar.getTimeInMillis();   //get current time before changing the calendar time
                // A lenient Calendar rolls month -1 back a year, so January minus one becomes
                // December. The second set reads getActualMaximum after the first set has moved
                // the calendar, so it uses the new month's length.
                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)-1, mCalendar.getActualMinimum(Calendar.DATE),0,0,0);
                timeStart = mCalendar.getTimeInMillis() / 1000;

                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DATE),23,59,59);
                timeEnd = mCalendar.getTimeInMillis() / 1000;
                getAttendanceRecords(timeStart, timeEnd);
                break;
            case R.id.btn_next_month:
                previousTimeMillis = mCalendar.getTimeInMillis();   //get current time before changing the calendar time
                // Month +1 from December rolls into January of the next year.
                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)+1, mCalendar.getActualMinimum(Calendar.DATE),0,0,0);
                timeStart = mCalendar.getTimeInMillis() / 1000;

                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DATE),23,59,59);
                timeEnd = mCalendar.getTimeInMillis() / 1000;
                getAttendanceRecords(timeStart, timeEnd);
                break;
            case R.id.btn_today:
                previousTimeMillis = mCalendar.getTimeInMillis();   //get current time before changing the calendar time
                // Jumps to the current time, then builds the same first-to-last-second range as
                // refresh.
                mCalendar.setTimeInMillis(System.currentTimeMillis());

                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMinimum(Calendar.DATE),0,0,0);
                timeStart = mCalendar.getTimeInMillis() / 1000;

                mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DATE),23,59,59);
                timeEnd = mCalendar.getTimeInMillis() / 1000;
                getAttendanceRecords(timeStart, timeEnd);
                break;
            case R.id.btn_summary:
                // Opens the statistics screen with the student id, the school code and the whole
                // Calendar object, which is Serializable, so it can start on the shown month.
                Intent intent = new Intent(getContext(), AttendanceStatisticsActivity.class);
                intent.putExtra("key.studeng.id",mStudentId);
                intent.putExtra("key.calendar",mCalendar);
                intent.putExtra("key.school.code",mSchoolCode);
                getContext().startActivity(intent);
                break;
            }
    }


    /**
     * Sorts date keys newest first by comparing the year, month and day numbers split on "-".
     * Example: for day 5 and day 12 of the same month, 5 < 12 returns 1, so day 12 sorts first. A
     * non-numeric part shows a general alert and counts as equal.
     */
    private Comparator<String> dayComparator = new Comparator<String>() {
        @Override
        public int compare(String yyyyMMdd1, String yyyyMMdd2) {
            String[] t1 = yyyyMMdd1.split("-");
            String[] t2 = yyyyMMdd2.split("-");

            try {
                if (Integer.parseInt(t1[0]) != Integer.parseInt(t2[0]))
                    return Integer.parseInt(t1[0]) < Integer.parseInt(t2[0]) ? 1 : -1;
                else if (Integer.parseInt(t1[1]) != Integer.parseInt(t2[1]))
                    return Integer.parseInt(t1[1]) < Integer.parseInt(t2[1]) ? 1 : -1;
                else if (Integer.parseInt(t1[2]) != Integer.parseInt(t2[2]))
                    return Integer.parseInt(t1[2]) < Integer.parseInt(t2[2]) ? 1 : -1;
                else
                    return 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                ParentApp.showGeneralAlert(getContext(), 0, "", false);
            }
            return 0;
        }
    };

    /**
     * Ascending by tap timestamp, so a day's taps read earliest first.
     */
    private Comparator<AttendanceRecord> timeComparator = new Comparator<AttendanceRecord>() {
        @Override
        public int compare(AttendanceRecord ar1, AttendanceRecord ar2) {
            return ar1.getTap_timestamp() > ar2.getTap_timestamp() ? 1 : (ar1.getTap_timestamp() < ar2.getTap_timestamp() ? -1 : 0);
        }
    };

    /**
     * Rebuilds both collections from scratch. The first record of a date creates its list and adds
     * the date once to recordParentList; later records for that date are appended. The dates and
     * each day's list are then sorted before the adapter is updated.
     */
    private void convertToGroups(List<AttendanceRecord> arrayList) {
        //Group records by date
        recordMap.clear();
        recordParentList.clear();

        for (int i=0; i<arrayList.size(); i++) {
            List<AttendanceRecord> childList = new ArrayList<AttendanceRecord>();
            String dateStr = arrayList.get(i).getDate();

            if (recordMap.get(dateStr) != null) {
                recordMap.get(dateStr).add(arrayList.get(i));
            } else {
                childList.add(arrayList.get(i));
                recordMap.put(dateStr, childList);
                recordParentList.add(dateStr);
            }
        }

        Collections.sort(recordParentList, dayComparator);

        for (int i=0; i<recordParentList.size(); i++) {
            Collections.sort(recordMap.get(recordParentList.get(i)), timeComparator);
        }

        listAdapter.update(recordParentList, recordMap);
        refreshLayout();
    }

    /**
     * Clears both collections and gives the adapter empty data, so refreshLayout shows the empty
     * notice.
     */
    private void noRecord() {
        recordMap.clear();
        recordParentList.clear();
        listAdapter.update(recordParentList, recordMap);

        refreshLayout();
    }

    private void onFailureFunction(int error_code, String error_message) {
        setRefreshing(false);

        DialogUtils.dismiss(mFirstLoadDialog);
        DialogUtils.dismiss(mRecordsLoadingDialog);

        // Codes -2 and -1 map to fixed no-response and network alerts. Any other code shows the
        // portal's own code and message.
        if (error_code == -2) {
            ParentApp.showAlert(getContext(), R.string.alert_server_no_response, false);
        } else if (error_code == -1) {
            ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
        } else {
            ParentApp.showGeneralAlert(getContext(), error_code, error_message, false);
        }
    }

    /**
     * Get the minimum Time In Milliseconds
     * @param offset number of months from current time
     * @return Time In Milliseconds after the offset is counted.
     */
    private long getMinTimeInMillis(int offset) {
        // Uses the device's default time zone, not GMT+8. add rolls across years and clamps the
        // day to the target month's length, so -11 gives eleven months before now.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, offset);

        return calendar.getTimeInMillis();
    }

    private void closeAllItem() {
        int count = listAdapter.getGroupCount();
        for (int i = 0; i < count; i++){
            listView.collapseGroup(i);
        }
    }

}
