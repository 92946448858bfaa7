/*
 * Shows one child's homework in one of two modes: a week calendar whose list is filtered to the
 * tapped day, or a list of upcoming homework grouped by due date. loadAllHomeworks works out a
 * date range from the checked segment and the calendar's visible week, asks the portal adapter for
 * homework, and groups the reply into allHomeworkMap. filterData then copies either the selected
 * day's group or every group into filterHomeworkMap, and refreshLayout hands that map to the list
 * adapter. selectedDate is kept as unpadded year-month-day text and is shared by the cell
 * renderer, the navigation buttons, the tab switch and the loader. needReload lets a button that
 * has already called refresh skip the reload that onCalendarScroll would otherwise start.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.codbking.calendar.CalendarBean;
import com.codbking.calendar.CalendarDateView;
import com.codbking.calendar.CalendarLayout;
import com.codbking.calendar.CalendarUtil;
import com.codbking.calendar.CalendarView;
import com.codbking.calendar.ICaledarAdapter;
import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lanvalix.mmct.parentapp.MediaBrowserActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.model.NewHomework;
import org.lanvalix.mmct.parentapp.model.adapter.NewHomeworkListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.DefaultPortalCallback;
import org.lanvalix.mmct.parentapp.ui.AndroidSegmentedControlView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.MediaListStorage;

/**
 * Embedded child view that listens to its own buttons, the calendar, the segmented control and the
 * homework list adapter, and routes each of those events into a filter or a reload.
 */
public class NewHomeworkChildView extends SwipeRefreshChildView
        implements View.OnClickListener, CalendarView.OnCalendarChangeListener, RadioGroup.OnCheckedChangeListener,
        NewHomeworkListAdapter.onChildEventListener {
    private static final String TAG = NewHomeworkChildView.class.getSimpleName();
    /**
     * TAG_DAY and TAG_LIST are compared directly with the segmented control's checked id, so the
     * week tab must report 0 and the list tab must report 1; any other id leaves every request
     * date at 0.
     */
    private static final int TAG_DAY = 0;
    private static final int TAG_LIST = 1;
    /**
     * Every loading action replaces this reference with a new dialog, so only the most recent
     * dialog can be dismissed by the load or check callbacks.
     */
    private AlertDialog mLoadingDialog;
    private HomeworkChildViewListener listener;
    private ExpandableListView mList;
    /**
     * Groups keyed by compact date text; in week mode the key is the homework's hwdate, which must
     * use the same zero-padded form as formatSelectedDate for filterData to find it.
     */
    private Map<String, ArrayList<NewHomework>> allHomeworkMap;
    /**
     * Holds the subset shown in the list; it shares list objects with allHomeworkMap, so sorting
     * one also reorders the other.
     */
    private Map<String, ArrayList<NewHomework>> filterHomeworkMap;
    private TextView footerTextView;
    private NewHomeworkListAdapter listAdapter;
    private LinearLayout btnPreMonth;
    private LinearLayout btnNextMonth;
    private TextView tvMonth;
    private LinearLayout dayOfWeekLayout;
    private CalendarLayout calendarLayout;
    private LinearLayout llTopBar;
    private ICaledarAdapter mCalendarAdapter;
    private CalendarDateView mCalendarDateView;
    /**
     * Date TextView currently painted with the selection oval; it is reset to transparent when
     * another cell is selected.
     */
    private android.view.View previousClick;
    /**
     * Unpadded text such as year-3-5 built from 1-based months, compared as a string with each
     * calendar cell's year-month-day text.
     */
    private String selectedDate;
    private GradientDrawable itemSelectedDrawable;
    private AndroidSegmentedControlView segmentedControl;
    private Button btnToday;
    private LinearLayout llDateSelecotr;
    /**
     * Cleared by the navigation buttons before they page the calendar, so that the next
     * onCalendarScroll only sets it back to true instead of loading a second time.
     */
    private boolean needReload = true;

    /**
     * Pull-to-refresh and the first load both go through loadAllHomeworks, which reads
     * segmentedControl and mCalendarDateView, so the embedded view must already exist when this
     * constructor reaches its load.
     */
    public NewHomeworkChildView(Context ctx, Child child, HomeworkChildViewListener listener) {
        super(ctx, child);
        this.listener = listener;
        allHomeworkMap = new LinkedHashMap<>();
        filterHomeworkMap = new LinkedHashMap<>();

        this.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                loadAllHomeworks();
            }
        });

        loadAllHomeworks();
    }

    /**
     * Previous and next move selectedDate by seven days and page the calendar by one item; Today
     * jumps both back to the current date. Each path then reloads from the server.
     */
    @Override public void onClick(android.view.View v) {
        switch (v.getId()) {
            case R.id.btn_next:
            case R.id.btn_pre:
                boolean isNxt = false;
                if (v.getId() == R.id.btn_next) {
                    isNxt = true;
                }
                mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
                mLoadingDialog.setContentView(R.layout.progressdialog);
                needReload = false;
                calculateDate(isNxt);
                // Example: if the calendar shows item 10, next requests item 11 and previous
                // requests item 9.
                int monthScrollSize = mCalendarDateView.getCurrentItem() + (isNxt ? 1 : -1);
                mCalendarDateView.setCurrentItem(monthScrollSize, true);
                refresh();
                break;
            case R.id.btn_today:
                mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
                mLoadingDialog.setContentView(R.layout.progressdialog);
                needReload = false;
                int[] ymd = CalendarUtil.getYMD(new Date());
                selectedDate = ymd[0] + "-" + ymd[1] + "-" + ymd[2];
                // needReload was cleared above, so a scroll callback raised by setToday does not
                // start a second load before refresh runs.
                mCalendarDateView.setToday();
                refresh();
                break;
        }
    }

    /**
     * Moves selectedDate by one week and updates the header. If selectedDate is null or malformed,
     * the shift starts from today instead.
     */
    private void calculateDate(boolean isNxt) {
        Calendar cal = null;
        try {
            String[] ymd = selectedDate.split("-");
            cal = Calendar.getInstance();
            // Months are zero-based in Calendar, hence the minus one; the time-of-day fields keep
            // the current time and are ignored by the date text.
            cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        } catch (Exception e) {
            e.printStackTrace();
            int[] myymd = CalendarUtil.getYMD(new Date());
            cal = Calendar.getInstance();
            cal.set(myymd[0], myymd[1] - 1, myymd[2]);
        }
        // Calendar.add normalises overflow. Example: month 4 day 28 plus 7 becomes month 5 day 5,
        // and the text is rebuilt unpadded with a 1-based month.
        cal.add(Calendar.DATE, isNxt ? 7 : -7);
        selectedDate = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
        setDateText(cal);
    }

    /**
     * A tap on a day only filters data already loaded for the visible week; it makes no server
     * request.
     */
    @Override
    public void onItemClick(android.view.View v, int Position, CalendarBean bean) {
        filterData(formatSelectedDate(bean.year, bean.month, bean.day));
        drawSelectedCycle(v, bean);
        refreshLayout();
    }

    /**
     * An empty date keeps every group, sorting each one in place. A date with no group leaves the
     * filter empty, and refreshLayout then shows the footer message.
     */
    private void filterData(String newHomeworkDate) {
        filterHomeworkMap.clear();
        if (TextUtils.isEmpty(newHomeworkDate)) {
            for (String key : allHomeworkMap.keySet()) {
                ArrayList<NewHomework> list = allHomeworkMap.get(key);
                sortHomeWorkBySubject(list);
            }
            filterHomeworkMap.putAll(allHomeworkMap);
        } else {
            ArrayList<NewHomework> list = allHomeworkMap.get(newHomeworkDate);
            if (list != null) {
                sortHomeWorkBySubject(list);
                filterHomeworkMap.put(newHomeworkDate, list);
            }
        }
    }

    /**
     * LinkedHashMap keeps groups in the order their hwdate first appears in the server list, and
     * items in each group keep the server order until filterData sorts them.
     */
    private Map<String, ArrayList<NewHomework>> groupHomeworkByDate(List<NewHomework> nhwList) {
        Map<String, ArrayList<NewHomework>> map = new LinkedHashMap<String,
                ArrayList<NewHomework>>();
        for (int i = 0; i < nhwList.size(); i++) {
            NewHomework nhw = nhwList.get(i);
            if (!ParentApp.getInstance().isProductionEnvironment() && nhw.getAttachment() != null && !TextUtils.isEmpty(nhw.getAttachment().getUrl())) {
                nhw.getAttachment().setUrl(nhw.getAttachment().getUrl().replace("https://", "http://"));
            }
            String key = nhw.getHwdate();
            if (map.containsKey(key)) {
                ArrayList<NewHomework> list = map.get(key);
                list.add(nhw);
                map.put(key, list);
            } else {
                ArrayList<NewHomework> list = new ArrayList<NewHomework>();
                list.add(nhw);
                map.put(key, list);
            }
        }
        // Switches the adapter out of list mode; this runs inside the success callback, after the
        // adapter was created in onCreateEmbeddedView.
        listAdapter.setListViewMode(false);
        return map;
    }

    /**
     * Sorts the caller's list in place by deadline, so groups are created in ascending due order
     * and each group's items are ordered by deadline.
     */
    private Map<String, ArrayList<NewHomework>> groupHomeworkByDueDate(List<NewHomework> nhwList) {
        Collections.sort(nhwList, new Comparator<NewHomework>() {
            @Override public int compare(NewHomework o1, NewHomework o2) {
                return (int) (o1.getDeadline() - o2.getDeadline());
            }
        });
        Map<String, ArrayList<NewHomework>> map = new LinkedHashMap<String,
                ArrayList<NewHomework>>();
        for (int i = 0; i < nhwList.size(); i++) {
            NewHomework nhw = nhwList.get(i);
            if (!ParentApp.getInstance().isProductionEnvironment() && nhw.getAttachment() != null && !TextUtils.isEmpty(nhw.getAttachment().getUrl())) {
                nhw.getAttachment().setUrl(nhw.getAttachment().getUrl().replace("https://", "http://"));
            }
            // Deadlines are passed as epoch seconds, as elsewhere in this class where millis are
            // divided by 1000. The key is a numeric date string in compactDateFormat.
            String key = CommonUtils.getDateFormat(CommonUtils.compactDateFormat, nhw.getDeadline());
            if (map.containsKey(key)) {
                ArrayList<NewHomework> list = map.get(key);
                list.add(nhw);
                map.put(key, list);
            } else {
                // A photo-only homework can never open a new due-date group. It is kept only if an
                // earlier item in deadline order already created the group for that day.
                if (!nhw.isOnlyPhoto()) {
                    ArrayList<NewHomework> list = new ArrayList<NewHomework>();
                    list.add(nhw);
                    map.put(key, list);
                }
            }
        }
        listAdapter.setListViewMode(true);
        return map;
    }

    /**
     * Builds the compact key used by the grouped maps. Example: month 3 and day 12 are appended
     * after the year as 03 and 12, so each key is year digits followed by four digits.
     */
    private String formatSelectedDate(int year, int month, int day) {
        StringBuilder builder = new StringBuilder();
        builder.append(year);
        if (month < 10) builder.append(0);
        builder.append(month);
        if (day < 10) builder.append(0);
        builder.append(day);
        return builder.toString();
    }

    private void sortHomeWorkBySubject(ArrayList<NewHomework> list) {
        Collections.sort(list, mComparator);
    }

    /**
     * Orders first by NewHomework's own compareTo and breaks ties by deadline only when both
     * deadlines are non-zero. Items it still treats as equal keep their previous relative order,
     * because Collections.sort is stable.
     */
    private static Comparator mComparator = new Comparator<NewHomework>() {
        public int compare(NewHomework nhw1, NewHomework nhw2) {
            int ret = nhw1.compareTo(nhw2);
            if (ret == 0 && nhw1.getDeadline() != 0 && nhw2.getDeadline() != 0) {
                ret = (int) (nhw1.getDeadline() - nhw2.getDeadline());
            }
            return ret;
        }
    };

    /**
     * Called when the calendar pages or changes. It moves the selection to the given day, rewrites
     * the header from that day, and reloads unless a button handler has just cleared needReload.
     */
    @Override public void onCalendarScroll(android.view.View v, int postion, CalendarBean bean, boolean differ) {
        drawSelectedCycle(v, bean);
        Calendar c = Calendar.getInstance();
        c.set(bean.year, bean.month - 1, bean.day);
        setDateText(c);
        if (needReload) {
            mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
            mLoadingDialog.setContentView(R.layout.progressdialog);
            refresh();
        } else {
            needReload = true;
        }
    }

    /**
     * Shows the loading dialog before any view is inflated; the first load's callback dismisses
     * it. Builds the adapter, wires every listener and sets up the calendar.
     */
    @Override protected android.view.View onCreateEmbeddedView() {

        mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
        mLoadingDialog.setContentView(R.layout.progressdialog);

        android.view.View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_new_homework_child_view, null);
        listAdapter = new NewHomeworkListAdapter(getContext(), null, this);
        tvMonth = (TextView) view.findViewById(R.id.textView_month);
        btnPreMonth = (LinearLayout) view.findViewById(R.id.btn_pre);
        btnNextMonth = (LinearLayout) view.findViewById(R.id.btn_next);

        mCalendarDateView = (CalendarDateView) view.findViewById(R.id.calendarDateView);
        mList = (ExpandableListView) view.findViewById(R.id.list);
        calendarLayout = (CalendarLayout) view.findViewById(R.id.calendarLayout);
        dayOfWeekLayout = (LinearLayout) view.findViewById(R.id.ll_day_of_week);
        btnToday = (Button) view.findViewById(R.id.btn_today);
        segmentedControl = (AndroidSegmentedControlView) view.findViewById(R.id.ascv);
        llDateSelecotr = (LinearLayout) view.findViewById(R.id.ll_date_selector);
        llTopBar = (LinearLayout) view.findViewById(R.id.linear_top_bar);
        btnPreMonth.setOnClickListener(this);
        btnNextMonth.setOnClickListener(this);
        btnToday.setOnClickListener(this);
        segmentedControl.setOnCheckedChangeListener(this);

        // Pull-to-refresh is allowed only while the list is scrolled to its top, so a downward
        // drag elsewhere scrolls the list instead.
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override public void onScroll(AbsListView absListView, int
                    firstVisibleItem, int visibleItemCount, int totalItemCount) {

                android.view.View firstVisibleItemView = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstVisibleItemView == null || firstVisibleItemView.getTop() == 0)) {
                    // 如果首个元素的上边缘，距离父布局值为0，就说明ListView滚动到了最顶部，此时应该启用下拉刷新
                    NewHomeworkChildView.this.setEnabled(true);
                } else {
                    // 否则禁用下拉刷新
                    NewHomeworkChildView.this.setEnabled(false);
                }
            }
        });
        // Folding the calendar disables pull-to-refresh and opening it enables it again; the list
        // scroll listener can later override either state.
        calendarLayout.setListener(new CalendarLayout.CalendarStatusChangeListener() {
            @Override public void onCalendarOpen() {
                NewHomeworkChildView.this.setEnabled(true);
            }

            @Override public void onCalendarFold() {
                NewHomeworkChildView.this.setEnabled(false);
            }
        });
        initCalendar();
        android.view.View footerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_activities_footer, null);
        footerTextView = (TextView) footerView.findViewById(R.id.textView_activities_footer);
        // The footer always holds the empty-state text; refreshLayout only toggles its visibility.
        footerTextView.setText(R.string.label_homework_footer_empty);

        mList.setGroupIndicator(null);
        mList.addFooterView(footerView);
        mList.setFooterDividersEnabled(false);
        mList.setAdapter(listAdapter);
        // Consuming every group click stops groups from collapsing; together with the expandGroup
        // loops this keeps all date groups open.
        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, android.view.View v,
                                        int groupPosition, long id) {
                return true;
            }
        });
        mList.setSelector(getResources().getDrawable(R.color.transparent));
        return view;
    }

    /**
     * Installs the cell renderer and registers this view for calendar changes, then writes an
     * initial header from the current time.
     */
    private void initCalendar() {
        mCalendarAdapter = new ICaledarAdapter() {
            @Override public android.view.View getView(android.view.View convertView, ViewGroup parentView, CalendarBean bean) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.item_calendar_date, null);
                }

                TextView tvDate = (TextView) convertView
                        .findViewById(R.id.text);
                LinearLayout mEventContainer = (LinearLayout) convertView.findViewById(R.id.ll_event_container);
                tvDate.setText("" + bean.day);
                // Cells are recycled, so event markers, text colour and background are reset on
                // every bind before the selection is applied.
                mEventContainer.removeAllViews();

                // Cells whose monthFlag is non-zero are drawn grey and the others black.
                if (bean.monthFlag != 0) {
                    tvDate.setTextColor(0xff888888);
                } else {
                    tvDate.setTextColor(0xff000000);
                }
                tvDate.setBackgroundColor(NewHomeworkChildView.this.getContext().getResources().getColor(android.R.color.transparent));

                // Built in the same unpadded form as selectedDate so the two can be compared as
                // strings.
                String mStr = bean.year + "-" + bean.month + "-" + bean.day;

                if (!TextUtils.isEmpty(selectedDate)) {
                    if (mStr.equals(selectedDate)) {
                        previousClick = tvDate;
                        previousClick.setBackground(getSelectItemBackground());
                    }
                } else {
                    // With nothing selected yet, today's cell is selected if
                    // CommonUtils.defaultFormat renders today in the same unpadded form;
                    // selectedDate is then set from that cell.
                    if (CommonUtils.getDateFormat(CommonUtils.defaultFormat, System.currentTimeMillis() / 1000).equals(mStr)) {
                        previousClick = tvDate;
                        previousClick.setBackground(getSelectItemBackground());
                        selectedDate = bean.year + "-" + bean.month + "-" + bean.day;
                    }
                }
                return convertView;
            };
        };
        mCalendarDateView.setAdapter(mCalendarAdapter);
        mCalendarDateView.setOnCalendarChangeListener(this);
        setDateText(Calendar.getInstance());
    }

    /**
     * Creates the oval once and reuses the same drawable for whichever cell is selected.
     */
    private Drawable getSelectItemBackground() {
        if (itemSelectedDrawable == null) {
            itemSelectedDrawable = new GradientDrawable();
            itemSelectedDrawable.setShape(GradientDrawable.OVAL);
            itemSelectedDrawable.setColor(getResources().getColor(R.color.attendance_blue));
        }
        return itemSelectedDrawable;
    }

    /**
     * Expands every list group, removes the highlight from the previous cell, highlights the text
     * view inside v, and stores the bean as the new selectedDate.
     */
    private void drawSelectedCycle(android.view.View v, CalendarBean bean) {
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            mList.expandGroup(i);
        }

        if (previousClick != null) {
            previousClick.setBackgroundResource(android.R.color.transparent);
        }
        previousClick = v.findViewById(R.id.text);
        previousClick.setBackground(getSelectItemBackground());
        previousClick.setSelected(true);

        Calendar c = Calendar.getInstance();
        c.set(bean.year, bean.month - 1, bean.day);
        selectedDate = bean.year + "-" + bean.month + "-" + bean.day;
    }

    /**
     * Parses selectedDate into cal and cymd before switching layout. If parsing fails, cal keeps
     * the current time and cymd stays null when passed to change.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
        mLoadingDialog.setContentView(R.layout.progressdialog);
        Calendar cal = Calendar.getInstance();
        int[] cymd = null;
        try {
            String[] ymd = selectedDate.split("-");
            cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            cymd = new int[]{Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2])};
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (checkedId) {

            case TAG_DAY:
                // Week tab: the calendar is shown as a week, together with the day-of-week header
                // and the top bar.
                calendarLayout.change(CalendarLayout.CalendarType.week, cymd, mCalendarAdapter, this);
                dayOfWeekLayout.setVisibility(android.view.View.VISIBLE);
                llTopBar.setVisibility(android.view.View.VISIBLE);
                break;
            case TAG_LIST:
                // List tab: the calendar, the day-of-week header and the top bar are all hidden.
                calendarLayout.change(CalendarLayout.CalendarType.hide, cymd, mCalendarAdapter, this);
                dayOfWeekLayout.setVisibility(android.view.View.GONE);
                llTopBar.setVisibility(android.view.View.GONE);
                break;
        }
        // The calendar view is read again from the layout's first child, so later calls use
        // whatever view the layout holds after change.
        mCalendarDateView = (CalendarDateView) calendarLayout.getChildAt(0);
        // The header update and the reload run 200 ms later on this view's queue, after the layout
        // change above; the reload then reads the newly checked tab.
        this.postDelayed(new Runnable() {
            @Override public void run() {
                setDateText(cal);
                refresh();
            }
        }, 200);

        // INVISIBLE rather than GONE keeps the space of the Today button and the date selector, so
        // the bar does not shift between tabs.
        if (checkedId == TAG_LIST) {
            btnToday.setVisibility(android.view.View.INVISIBLE);
            llDateSelecotr.setVisibility(android.view.View.INVISIBLE);
        } else {
            btnToday.setVisibility(android.view.View.VISIBLE);
            llDateSelecotr.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Header text is the first and last day numbers of the visible week, followed by the month
     * from cal, with day suffixes when the locale language is zh.
     */
    private void setDateText(Calendar cal) {
        tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        boolean isZh = "zh".equals(Locale.getDefault().getLanguage());
        int tabIndex = segmentedControl.getCheckedRadioButtonId();
        CalendarBean startEndDate[] = mCalendarDateView.getStartEndDate();
        // Without a range from the calendar, the current week is used instead. Example:
        // DAY_OF_WEEK is 4 on a Wednesday, so adding minus 3 reaches Sunday and adding 6 more
        // reaches Saturday. This fallback ignores cal.
        if (startEndDate == null) {
            startEndDate = new CalendarBean[2];
            Calendar localCal = Calendar.getInstance();
            localCal.add(Calendar.DATE, -localCal.get(Calendar.DAY_OF_WEEK) + 1);
            startEndDate[0] = new CalendarBean(localCal.get(Calendar.YEAR), localCal
                    .get(Calendar.MONTH) + 1, localCal.get(Calendar.DATE));
            localCal.add(Calendar.DATE, 6);
            startEndDate[1] = new CalendarBean(localCal.get(Calendar.YEAR), localCal
                    .get(Calendar.MONTH) + 1, localCal.get(Calendar.DATE));
        }
        if (isZh) {
            tvMonth.setText(startEndDate[0].day + "日-" + startEndDate[1].day + "日 " + CommonUtils.getDateFormat(CommonUtils.monthFormatZh, cal.getTimeInMillis() / 1000));
        } else {
            tvMonth.setText(startEndDate[0].day + "-" + startEndDate[1].day + " " + CommonUtils.getDateFormat(CommonUtils.monthFormat, cal.getTimeInMillis() / 1000));
        }
    }

    /**
     * The host receives tapped homework through onViewRequest, and onLoaded after each successful
     * load.
     */
    public interface HomeworkChildViewListener {
        public void onViewRequest(Child moreDetailChild, Object item);

        public void onLoaded();
    }

    @Override public void onChildClickListener(android.view.View v, NewHomework nhw) {
        if (listener != null) {
            listener.onViewRequest(getChild(), nhw);
        }
    }

    /**
     * The checkbox already shows the new state. On failure the box is reverted to !isChecked and
     * an alert is shown; on success only the dialog is closed.
     */
    @Override
    public void onChildCheckChangedListener(final CompoundButton cb, NewHomework nhw,
                                            final boolean isChecked) {
        mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
        mLoadingDialog.setContentView(R.layout.progressdialog);
        ParentApp.getPortalAdapter().checkHomework(nhw.getId(),
                getChild().getUserId(),
                isChecked,
                new DefaultPortalCallback<String>(getContext()) {

                    @Override public void onSuccess(String result) {
                        DialogUtils.dismiss(mLoadingDialog);
                    }

                    @Override public void onFailure(int errorCode, String reason) {
                        super.onFailure(errorCode, reason);
                        cb.setChecked(!isChecked);

                        ParentApp.showAlert(NewHomeworkChildView.this.getContext(), R.string.alert_server_no_response, false);
                        DialogUtils.dismiss(mLoadingDialog);
                    }
                });
    }

    /**
     * Reads the itemid and sid parameters from the photo URL and opens the media browser on that
     * single photo. Without exactly two values it does nothing.
     */
    @Override public void onGroupPhotoClickListener(String accompanyingPhotoUrl) {
        String[] outValue = CommonUtils.splitUrlParams(new String[]{"itemid", "sid"}, accompanyingPhotoUrl);
        if (outValue == null || 2 != outValue.length) {
            return;
        }
        Intent intent = new Intent(getContext(),
                MediaBrowserActivity.class);
        intent.putExtra("key.sid", outValue[1]);
        intent.putExtra("key.should.show.control.panel", false);
        intent.putExtra("key.display.slideshow.button", false);

        ArrayList<MediaModel> mediaList = new ArrayList<>();
        mediaList.add(new MediaModel(accompanyingPhotoUrl, outValue[0], MediaModel.MediaType.PHOTO));

        // The media list travels through MediaListStorage rather than the intent, and is stored
        // before startActivity so the browser can read it.
        MediaListStorage.storeMediaList(mediaList);

        getContext().startActivity(intent);
    }

    /**
     * The footer is visible only when the filter is empty. Groups are expanded again after the
     * adapter update, the calendar layout is shown if it was GONE, and the base class is told
     * through onLayoutRefreshed.
     */
    private void refreshLayout() {
        footerTextView.setVisibility(filterHomeworkMap.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
        listAdapter.updateList(filterHomeworkMap, true);
        if (calendarLayout.getVisibility() == View.GONE) {
            calendarLayout.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            mList.expandGroup(i);
        }
        onLayoutRefreshed();
    }

    @Override
    public void refresh() {
        loadAllHomeworks();
    }

    /**
     * Requests homework for the checked tab: the week tab uses a hwdate range and the list tab
     * uses a deadline range, each as compact date integers. The other pair stays 0.
     */
    private void loadAllHomeworks() {
        setRefreshing(true);
        // cal starts at midnight today. set(year, month, day) below keeps that zero time until the
        // end date sets 23:59:59, which does not change the formatted day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The tab is captured now, so the reply is grouped for the tab that was checked when the
        // request was sent.
        final int checkedId = segmentedControl.getCheckedRadioButtonId();
        if (TextUtils.isEmpty(selectedDate)) {
            int[] ints = CalendarUtil.getYMD(new Date());
            selectedDate = ints[0] + "-" + ints[1] + "-" + ints[2];
        }
        int startDate = 0, endDate = 0, DueStartDate = 0, DueEndDate = 0;
        switch (checkedId) {
            case TAG_DAY:
                // If the calendar view is missing, both week dates stay 0. If it has no range yet,
                // Sunday to Saturday of the current week is used, as in setDateText.
                if (mCalendarDateView != null) {
                    CalendarBean startEndDate[] = mCalendarDateView.getStartEndDate();
                    if (startEndDate == null) {
                        cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_WEEK) + 1);
                        startDate = Integer.parseInt(CommonUtils.getDateFormat(CommonUtils.compactDateFormat, cal.getTimeInMillis() / 1000));
                        cal.add(Calendar.DATE, 6);
                        endDate = Integer.parseInt(CommonUtils.getDateFormat(CommonUtils.compactDateFormat, cal.getTimeInMillis() / 1000));
                    } else {
                        cal.set(startEndDate[0].year, startEndDate[0].month - 1, startEndDate[0].day);
                        startDate = Integer.parseInt(CommonUtils.getDateFormat(CommonUtils.compactDateFormat, cal.getTimeInMillis() / 1000));
                        cal.set(startEndDate[1].year, startEndDate[1].month - 1, startEndDate[1].day, 23, 59, 59);
                        endDate = Integer.parseInt(CommonUtils.getDateFormat(CommonUtils.compactDateFormat, cal.getTimeInMillis() / 1000));
                    }
                }
                break;
            case TAG_LIST:
                // List mode asks for every homework due from today up to the fixed end bound
                // 20990101.
                DueStartDate = Integer.parseInt(CommonUtils.getDateFormat(CommonUtils.compactDateFormat, cal.getTimeInMillis() / 1000));
                DueEndDate = 20990101;
                break;
        }

        ParentApp.getPortalAdapter()
                .retrieveHomeworkList(getChild().getUserId(),
                        startDate,
                        endDate,
                        DueStartDate,
                        DueEndDate,
                        "", new DefaultPortalCallback<List<NewHomework>>(getContext()) {
                    // Regroups the reply, then filters: list mode keeps all groups; week mode
                    // converts selectedDate into the padded key and keeps only that day. The
                    // calendar is asked to refresh through requestCalendar before the list is
                    // redrawn.
                    @Override public void onSuccess(List<NewHomework> homeworkList) {
                        synchronized (this) {
                            boolean sortByDeadline = checkedId == TAG_LIST;
                            if (sortByDeadline) {
                                allHomeworkMap = groupHomeworkByDueDate(homeworkList);
                            } else {
                                allHomeworkMap = groupHomeworkByDate(homeworkList);
                            }

                            filterHomeworkMap.clear();
                            String[] ymd = selectedDate.split("-");
                            String newHomeworkDate = formatSelectedDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
                            filterData(sortByDeadline ? "" : newHomeworkDate);
                            mCalendarDateView.requestCalendar();
                            refreshLayout();
                            // listener is used without a null check here, unlike
                            // onChildClickListener, so a null listener is not supported once a
                            // load succeeds.
                            listener.onLoaded();
                            setRefreshing(false);
                            DialogUtils.dismiss(mLoadingDialog);
                        }
                    }

                    // The base callback handles the error; this override only stops the spinner
                    // and closes the dialog, leaving the previous data on screen.
                    @Override public void onFailure(int errorCode, String reason) {
                        super.onFailure(errorCode, reason);

                        setRefreshing(false);
                        DialogUtils.dismiss(mLoadingDialog);
                    }
                });

    }
}
