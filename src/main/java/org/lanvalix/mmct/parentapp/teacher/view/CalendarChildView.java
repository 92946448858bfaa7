/*
 * Shows a teacher's calendar of events, either as a month grid with a per-day event list or as a
 * flat list of upcoming events, and fetches the events from the portal. getEvent works out a time
 * range from the current mode, the fetch callback groups the results by day, and filterData copies
 * the matching days into the expandable list. The grid adapter reads the same grouped map to draw
 * event dots, holiday colours and the selected cell. The fields selectedDate, previousClick,
 * needReload and isListViewMode are shared by the click handlers, the calendar callbacks and the
 * fetch callback, and they decide which date is shown and whether a page change triggers a new
 * fetch. The event-type checkboxes in the popup hold the filter state that filterByType reads.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.codbking.calendar.CalendarBean;
import com.codbking.calendar.CalendarDateView;
import com.codbking.calendar.CalendarItemViewHolder;
import com.codbking.calendar.CalendarLayout;
import com.codbking.calendar.CalendarUtil;
import com.codbking.calendar.CalendarView;
import com.codbking.calendar.ICaledarAdapter;
import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.CalendarModel;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.EventColor;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.TimetableData;
import org.lanvalix.mmct.parentapp.model.adapter.CalendarListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.DefaultPortalCallback;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.EventUtils;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class CalendarChildView extends SwipeRefreshChildView implements View.OnClickListener,
        CalendarView.OnCalendarChangeListener {

    private AlertDialog mLoadingDialog;
    private LinearLayout btnPreMonth;
    private LinearLayout btnNextMonth;
    private ExpandableListView mList;
    private CalendarLayout calendarLayout;
    private CalendarDateView mCalendarDateView;


    private TextView tvMonth, footerTextView;
    private View footerDivider;
    private TextView btnToday;

    /**
     * The date TextView of the grid cell that is currently highlighted; it is cleared when another
     * cell is selected.
     */
    private View previousClick;
    /**
     * The selected day as year-month-day joined by hyphens with no zero padding, built from
     * CalendarBean fields or Calendar values; it is read by the grid adapter, the fetch, month
     * paging and the mode switch.
     */
    private String selectedDate;
    private GradientDrawable itemSelectedDrawable;

    /**
     * The event types with colour and checked state shown in the filter popup; filterByType keeps
     * only events whose type matches a checked entry.
     */
    private ArrayList<EventColor> popupOptionEventList;
    /**
     * The fetched events grouped by start day in sort order, keyed by CommonUtils.defaultFormat;
     * list mode removes past days from this map itself.
     */
    private LinkedHashMap<String, ArrayList<Event>> mAllEvents;
    private LinkedHashMap<String, ArrayList<TimetableData>> mAllTimetable;

    private CalendarListAdapter<Event> mEventAdapter;
    private CalendarListAdapter<TimetableData> mTimetableAdapter;

    /**
     * Cycle day numbers keyed by CalendarBean.toString(), drawn as roman numerals in grid cells;
     * an empty fetch result leaves the previous map in place.
     */
    private HashMap<String, Integer> cycleTimetableDataMap;

    private Parent loginInfo;
    /**
     * One-shot flag: the prev, next and today buttons clear it so that the calendar scroll
     * callback caused by their own page change skips a second fetch and then sets it back to true.
     */
    private boolean needReload = true;
    private LinearLayout dayOfWeekLayout;
    private LinearLayout llDateSelecotr;

    private ICaledarAdapter mCalendarAdapter;
    private boolean isListViewMode = false;
    private ImageButton btnSwitchMode;

    /**
     * Callbacks to the host: onViewRequest gets the tapped event with its group's date tags, and
     * onLoaded runs after each successful fetch.
     */
    public interface CalendarChildViewListener {
        void onViewRequest(String[] tags, Object obj);

        void onLoaded();
    }

    private CalendarChildViewListener mListener;

    public CalendarChildView(Context context, CalendarChildViewListener listener) {
        super(context);
        mListener = listener;
        loginInfo = ParentApp.getInstance().getMyself();
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Starts the first fetch as soon as the view is built; getEvent checks mCalendarDateView
        // for null, and if it is null the month range stays at zero.
        getEvent();
    }

    @Override
    protected View onCreateEmbeddedView() {
        // ProgressDialog.show displays the dialog at once, so the first load shows a spinner until
        // the fetch callback hides it.
        mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
        mLoadingDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        mLoadingDialog.setContentView(R.layout.progressdialog);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_teacher_calendar_child_view, null);
        mEventAdapter = new CalendarListAdapter<Event>(getContext(), null, true);
        mTimetableAdapter = new CalendarListAdapter<TimetableData>(getContext(), null);
        tvMonth = (TextView) v.findViewById(R.id.textView_month);
        btnPreMonth = (LinearLayout) v.findViewById(R.id.btn_pre);
        btnNextMonth = (LinearLayout) v.findViewById(R.id.btn_next);
        mCalendarDateView = (CalendarDateView) v.findViewById(R.id.calendarDateView);
        mList = (ExpandableListView) v.findViewById(R.id.list);
        calendarLayout = (CalendarLayout) v.findViewById(R.id.calendarLayout);
        dayOfWeekLayout = (LinearLayout) v.findViewById(R.id.ll_day_of_week);
        btnToday = v.findViewById(R.id.btn_today);
        llDateSelecotr = v.findViewById(R.id.ll_date_selector);

        btnPreMonth.setOnClickListener(this);
        btnNextMonth.setOnClickListener(this);
        btnToday.setOnClickListener(this);
        v.findViewById(R.id.btn_evnet).setOnClickListener(this);
        v.findViewById(R.id.btn_mode_switch).setOnClickListener(this);

        btnSwitchMode = (ImageButton) v.findViewById(R.id.btn_mode_switch);
        // Pull-to-refresh starts disabled and is turned on only when the list is scrolled to its
        // top or the calendar is opened, so a downward drag over the list or folded calendar does
        // not start a refresh.
        setEnabled(false);

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With firstVisibleItem equal to 0 this is child 0, the top row; refresh is
                // allowed only while that row sits flush at the top or the list has no rows.
                View firstVisibleItemView = view.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0) {
                    // 判斷第一個item是否可見
                    if (firstVisibleItemView == null || firstVisibleItemView.getTop() == 0) {
                        // 第一個item的top值為0，說明完全可見
                        setEnabled(true);
                    } else {
                        setEnabled(false);
                    }
                } else {
                    // 如果滑到別的頁面，就設置成false
                    setEnabled(false);
                }
            }
        });

        calendarLayout.setListener(new CalendarLayout.CalendarStatusChangeListener() {
            @Override
            public void onCalendarOpen() {
                setEnabled(true);
            }

            @Override
            public void onCalendarFold() {
                setEnabled(false);
            }
        });

        initCalendar();
        initPopupList();
        //init list
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.layout_activities_teacher_footer, null);
        footerTextView = (TextView) footer.findViewById(R.id.textView_activities_footer);
        footerDivider = footer.findViewById(R.id.view_divider);
        mList.addFooterView(footer);
        mList.setFooterDividersEnabled(false);
        mList.setAdapter(mEventAdapter);

        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes group clicks, so the day headers stay expanded and
                // cannot be collapsed by a tap.
                return true;
            }
        });
        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Hands the tapped event and its group's date tags to the host; returning false
                // leaves the default child click handling in place.
                mListener.onViewRequest(mEventAdapter.getGroupViewDate(groupPosition), mEventAdapter.getItem(childPosition, groupPosition));
                return false;
            }
        });
        return v;
    }

    private void initPopupList() {
        // The event-type list is built only once, so checkbox states persist across refreshes and
        // mode switches; the permission flag decides which types the app returns.
        if (popupOptionEventList == null) {
            popupOptionEventList = ParentApp.getInstance().getEventColorList(ParentApp.getInstance().getMyself().hasPermission("student_activities"));
        }
    }

    private void initCalendar() {


        // Draws each grid day; cells are recycled through the view holder, so date text, event
        // dots and the roman numeral are reset before each bind.
        mCalendarAdapter = new ICaledarAdapter() {
            @Override
            public View getView(View v, ViewGroup parent, CalendarBean bean) {
                CalendarItemViewHolder vh;
                if (v == null) {
                    vh = new CalendarItemViewHolder();
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar_date, null);
                    vh.tvDate = (TextView) v.findViewById(R.id.text);
                    vh.tvRomanNumeral = (TextView) v.findViewById(R.id.tv_roman_numeral);
                    vh.eventContainer = (LinearLayout) v.findViewById(R.id.ll_event_container);
                    v.setTag(vh);
                } else {
                    vh = (CalendarItemViewHolder) v.getTag();
                }
                vh.tvDate.setText(bean.day + "");
                vh.eventContainer.removeAllViews();
                vh.tvRomanNumeral.setText("");
                // A non-zero monthFlag marks a day of the previous or next month: it is greyed,
                // gets no dots or highlight, and onItemClick pages to that month when it is
                // tapped.
                if (bean.monthFlag != 0) {
                    vh.tvDate.setTextColor(Color.GRAY);
                    vh.tvDate.setBackgroundResource(android.R.color.transparent);
                } else {
                    vh.tvDate.setTextColor(Color.BLACK);
                    // A week value of 1 marks the day as a holiday and colours it red;
                    // drawSelectedCycle later treats red text as the holiday mark and keeps it.
                    if (bean.week == 1) {
                        bean.setHoliday(true);
                        vh.tvDate.setTextColor(Color.RED);
                    }
                    vh.tvDate.setBackgroundResource(android.R.color.transparent);

                    if (cycleTimetableDataMap != null) {
                        EventUtils.setRomanNumberalText(cycleTimetableDataMap.get(bean.toString()), vh.tvRomanNumeral);
                    }
                    if (mAllEvents != null && mAllEvents.size() > 0) {
                        // The type filter is re-applied on every cell bind so the dots follow the
                        // popup checkboxes; since map keys are unique, a day gets at most one dot.
                        HashMap<String, ArrayList<Event>> tempMap = filterByType(mAllEvents);
                        for (String key : tempMap.keySet()) {
                            if (key.equals(bean.year + "-" + bean.month + "-" + bean.day)) {
                                // A day holding a holiday event is also marked as a holiday and
                                // turned red, whatever its weekday.
                                if (EventUtils.isHolidayBean(getContext(), tempMap.get(key))) {
                                    bean.setHoliday(true);
                                    vh.tvDate.setTextColor(Color.RED);
                                }
                                View eventCycle = new View(getContext());
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        CommonUtils.dp2px(getContext(), 4), CommonUtils.dp2px(getContext(), 4));
                                params.leftMargin = 3;
                                eventCycle.setLayoutParams(params);
                                eventCycle.setBackground(EventUtils.getEventCycleDrawable(getContext()));
                                vh.eventContainer.addView(eventCycle);
                            }
                        }
                    }
                    //init first view
                    vh.tvDate.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                    String currentDay = bean.year + "-" + bean.month + "-" + bean.day;
                    // When a date is already chosen its cell is highlighted and becomes
                    // previousClick; holiday days keep their red text instead of turning white.
                    if (!TextUtils.isEmpty(selectedDate)) {
                        if (currentDay.equals(selectedDate)) {
                            Logger.d("currentDay.equals(selectedDate) : " + currentDay);
                            previousClick = vh.tvDate;
                            previousClick.setBackground(EventUtils.getSelectItemBackground(getContext()));
                            if (!bean.isHoliday) {
                                ((TextView) previousClick).setTextColor(getResources().getColor(R.color.white));
                            }
                        }
                    } else {
                        // With no chosen date, today's cell is highlighted and its date stored as
                        // selectedDate, so later fetches and filters use today.
                        if (CommonUtils.getDateFormat(CommonUtils.defaultFormat, System.currentTimeMillis() / 1000).equals(currentDay)) {
                            previousClick = vh.tvDate;
                            previousClick.setBackground(EventUtils.getSelectItemBackground(getContext()));
                            if (!bean.isHoliday) {
                                ((TextView) previousClick).setTextColor(getResources().getColor(R.color.white));
                            }
                            selectedDate = bean.year + "-" + bean.month + "-" + bean.day;
                        }
                    }
                }
                return v;
            }

        };

        mCalendarDateView.setAdapter(mCalendarAdapter);
        mCalendarDateView.setOnCalendarChangeListener(this);
        // Starts the month header at the current month; paging, today and scrolling update it
        // later.
        setDateText(Calendar.getInstance());
    }

    @Override
    public void refresh() {
        getEvent();
    }

    /**
     * Fetches events for the current view. List mode sends today's midnight as the start with end
     * 0 and flag "y"; month mode sends the visible grid span in epoch seconds with flag "n".
     */
    private void getEvent() {
        long startTime = 0;
        long endTime = 0;
        boolean isListView = false;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Falls back to today when no date has been chosen yet, so the callback's filterData
        // always has a day to match in month mode.
        if (TextUtils.isEmpty(selectedDate)) {
            int[] ymd = CalendarUtil.getYMD(new Date());
            selectedDate = ymd[0] + "-" + ymd[1] + "-" + ymd[2];
        }

        if (isListViewMode) {
            startTime = c.getTimeInMillis() / 1000;
            isListView = true;
        } else {
            //month
            if (mCalendarDateView != null) {
                CalendarBean[] startEndDate = mCalendarDateView.getStartEndDate();
                if (startEndDate == null) {
                    // When the view gives no span, the range is the whole current month: the first
                    // day at 00:00:00 to the last day at 23:59:59, the last day taken from
                    // getActualMaximum, for example 30 in a 30-day month.
                    c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
                    startTime = c.getTimeInMillis() / 1000;
                    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                    c.set(Calendar.HOUR_OF_DAY, 23);
                    c.set(Calendar.MINUTE, 59);
                    c.set(Calendar.SECOND, 59);
                    endTime = c.getTimeInMillis() / 1000;
                } else {

                    // CalendarBean months are 1-based and Calendar months 0-based, hence the minus
                    // one; hour, minute and second are still 0 from above, so the start is
                    // midnight of the first grid day.
                    c.set(startEndDate[0].year, startEndDate[0].month - 1, startEndDate[0].day);
                    startTime = c.getTimeInMillis() / 1000;
                    c.set(startEndDate[1].year, startEndDate[1].month - 1, startEndDate[1].day,
                            23, 59, 59);
                    endTime = c.getTimeInMillis() / 1000;
                }
            }
        }
        final boolean listView = isListView;
        ParentApp.getPortalAdapter().getCalEvents(startTime, endTime, loginInfo.getUserId(), listView ? "y" : "n", null,
                new DefaultPortalCallback<CalendarModel>(getContext()) {
                    @Override
                    public void onSuccess(CalendarModel calendar) {
                        // A null model or null event list is handled as an empty result, so the
                        // list shows the empty footer rather than stale days.
                        if (calendar != null && calendar.getEvent_data() != null) {
                            ArrayList<Event> events = calendar.getEvent_data();
                            cycleTimetableDataMap = calendar.getCycle_timetable_data();
                            synchronized (this) {
                                groupEventDate(events);
                                mCalendarDateView.requestCalendar();
                            }
                        } else {
                            groupEventDate(new ArrayList<Event>());
                        }

                        // List mode passes null to show all days from today on; month mode shows
                        // only the selected day.
                        filterData(isListViewMode ? null : selectedDate);

                        onLayoutRefreshed();
                        mListener.onLoaded();
                        setRefreshing(false);

                        hideLoadingProgressBar();
                        // The calendar layout is made visible after every fetch, whether it
                        // succeeded or failed.
                        if (calendarLayout.getVisibility() == View.GONE) {
                            calendarLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorString) {
                        super.onFailure(statusCode, errorString);
                        setRefreshing(false);
                        hideLoadingProgressBar();
                        if (calendarLayout.getVisibility() == View.GONE) {
                            calendarLayout.setVisibility(View.VISIBLE);
                        }
                    }

                });
    }


    private void setDateText(Calendar calendar) {
        // Any default locale other than Chinese uses the English month format.
        boolean isEnglishLanguage = "zh".equals(Locale.getDefault().getLanguage()) ? false : true;
        tvMonth.setTextSize(2, (float) 16);
        tvMonth.setText(CommonUtils.getDateFormat(isEnglishLanguage ? CommonUtils.monthFormat : CommonUtils.monthFormatZh,
                (calendar.getTimeInMillis() / 1000)));
    }

    /**
     * Moves selectedDate one month forward or back and updates the header; an unparsable
     * selectedDate falls back to today first. Calendar.add clamps the day, so day 31 moved into a
     * 30-day month becomes day 30.
     */
    private void calculateDate(boolean isNextMonth) {
        Calendar calendar;
        try {
            String dates[] = selectedDate.split("-");
            calendar = Calendar.getInstance();
            calendar.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]));
        } catch (Exception e) {
            e.printStackTrace();
            int[] ymd = CalendarUtil.getYMD(new Date());
            calendar = Calendar.getInstance();
            calendar.set(ymd[0], ymd[1] - 1, ymd[2]);
        }
        calendar.add(Calendar.MONTH, isNextMonth ? 1 : -1);
        selectedDate = calendar.get(Calendar.YEAR) + "-"
                + (calendar.get(Calendar.MONTH) + 1) + "-"
                + calendar.get(Calendar.DAY_OF_MONTH);

        setDateText(calendar);
    }

    /**
     * Rebuilds mAllEvents from one fetch result. Events are sorted first, with the comparator flag
     * set in month mode and cleared in list mode, then grouped by start day, so the day order
     * follows that sort; each day's events are then sorted again with the flag set.
     */
    private void groupEventDate(List<Event> data) {
        if (mAllEvents == null) {
            mAllEvents = new LinkedHashMap<String, ArrayList<Event>>();
        } else {
            mAllEvents.clear();
        }
        EventUtils.handleSpecialEvent(data);
        Collections.sort(data, EventUtils.getEventComparable(isListViewMode ? false : true));
        for (int i = 0; i < data.size(); i++) {
            String key = CommonUtils.getDateFormat(CommonUtils.defaultFormat, data.get(i).getTimestart());
            if (mAllEvents.containsKey(key)) {
                ArrayList<Event> eventGroup = mAllEvents.get(key);
                eventGroup.add(data.get(i));
                mAllEvents.put(key, eventGroup);
            } else {
                ArrayList<Event> eventGroup = new ArrayList<>();
                eventGroup.add(data.get(i));
                mAllEvents.put(key, eventGroup);
            }
        }
        Set<String> groupDateSet = mAllEvents.keySet();
        for (String groupDate : groupDateSet) {
            ArrayList<Event> eventGroup = mAllEvents.get(groupDate);
            if (eventGroup != null && eventGroup.size() > 0)
                Collections.sort(eventGroup, EventUtils.getEventComparable(true));
        }
    }

    private void filterData(String filterDate) {
        LinkedHashMap<String, ArrayList<Event>> events;
        // List mode: days whose first event starts before today's midnight are removed from
        // mAllEvents itself, so they stay gone until the next fetch rebuilds the map.
        if (filterDate == null) {
            ArrayList<String> keys = new ArrayList<>();
            Set<String> groupDateSet = mAllEvents.keySet();
            for (String groupDate : groupDateSet) {
                Event e = mAllEvents.get(groupDate).get(0);
                Calendar currentDate = Calendar.getInstance();
                currentDate.set(Calendar.HOUR_OF_DAY, 0);
                currentDate.set(Calendar.MINUTE, 0);
                currentDate.set(Calendar.SECOND, 0);
                if (e.getTimestart() < (currentDate.getTimeInMillis() / 1000)) {
                    keys.add(groupDate);
                }
            }
            // Keys are collected first and removed afterwards because removing them while
            // iterating the key set would throw ConcurrentModificationException.
            for (int i = 0; i < keys.size(); i++) {
                mAllEvents.remove(keys.get(i));
            }

            events = mAllEvents;
        } else {
            // Date mode copies only the group whose key equals filterDate, so the list shows at
            // most one day.
            events = new LinkedHashMap<>();
            if (mAllEvents != null && mAllEvents.size() > 0) {
                Set<String> groupDateSet = mAllEvents.keySet();
                for (String groupDate : groupDateSet) {
                    if (filterDate.equals(groupDate)) {
                        events.put(groupDate, mAllEvents.get(groupDate));
                    }
                }
            }
        }
        HashMap<String, ArrayList<Event>> list = filterByType(events);
        mEventAdapter.updateList(list, isListViewMode ? false : true);
        CalendarListAdapter adapter = mEventAdapter;
        mList.setSelector(getResources().getDrawable(R.drawable.bg_default_click));
        // Setting the adapter again rebuilds the list rows, and then every group is expanded
        // because group clicks are consumed and cannot open them.
        mList.setAdapter(adapter);

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            mList.expandGroup(i);
        }

        if (!isListViewMode) {
            calendarLayout.open();
        }

        // The footer and its divider show only when no day is left after filtering, acting as the
        // empty-state message.
        footerTextView.setVisibility(adapter.getGroupCount() > 0 ? View.GONE : View.VISIBLE);
        footerDivider.setVisibility(adapter.getGroupCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns a new map that keeps only events whose type equals a checked popup type, in the same
     * day order; days with no matching event are left out. subList is reused for each day and
     * copied before storing, so the clear on the next day does not empty stored lists.
     */
    private HashMap<String, ArrayList<Event>> filterByType(HashMap<String, ArrayList<Event>> list) {
        HashMap<String, ArrayList<Event>> tempMap = new LinkedHashMap<>();
        ArrayList<Event> subList = new ArrayList<>();
        for (Map.Entry<String, ArrayList<Event>> entry : list.entrySet()) {
            subList.clear();
            for (int i = 0; i < entry.getValue().size(); i++) {
                for (int j = 0; j < popupOptionEventList.size(); j++) {
                    if (popupOptionEventList.get(j).isChecked() && entry.getValue().get(i).getType().equals(popupOptionEventList.get(j).getEventType())) {
                        subList.add(entry.getValue().get(i));
                    }
                }
            }
            if (subList.size() > 0 && !tempMap.containsKey(entry.getKey())) {
                tempMap.put(entry.getKey(), new ArrayList<Event>(subList));
            }
        }
        return tempMap;
    }

    /**
     * Shows a 200dp-wide dropdown of event types under the button, each with a 10dp coloured dot
     * and a checkbox bound to its EventColor.
     */
    private void showPopup(View v) {
        PopupWindow window = new PopupWindow(CommonUtils.dp2px(getContext(), 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.popup_calendar_event, null);
        final ListView list = (ListView) layout.findViewById(R.id.list);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return popupOptionEventList.size();
            }

            @Override
            public Object getItem(int position) {
                return popupOptionEventList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {

                // Each row is inflated fresh instead of reusing the recycled view, so each row
                // gets new listeners bound to its own EventColor.
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_calendar_event, null);
                final TextView eventName = (TextView) (view.findViewById(R.id.event_name));
                final EventColor eventColor = popupOptionEventList.get(position);
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);// oval shape
                shape.setColor(getResources().getColor(eventColor.getColor()));
                shape.setSize(CommonUtils.dp2px(getContext(), 10), CommonUtils.dp2px(getContext(), 10));
                eventName.setCompoundDrawablesWithIntrinsicBounds(shape, null, null, null);
                final CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
                cb.setChecked(eventColor.isChecked());
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Writes the choice back to the shared EventColor list, then re-filters
                        // the loaded events and redraws the grid dots; when nothing has been
                        // loaded yet it fetches instead.
                        eventColor.setChecked(b);
                        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
                        adapter.notifyDataSetChanged();
                        if (mAllEvents == null) {
                            refresh();
                        } else {
                            filterData(isListViewMode ? null : selectedDate);
                            mCalendarDateView.requestCalendar();
                        }
                    }
                });
                eventName.setText(eventColor.getEventName());
                eventName.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the name toggles the checkbox, but unchecking is refused when
                        // this is the only checked type: with checkCount 1 and the box checked
                        // nothing changes, so the filter never hides every type.
                        int checkCount = 0;
                        for (int i = 0; i < popupOptionEventList.size(); i++) {
                            if (popupOptionEventList.get(i).isChecked()) {
                                checkCount++;
                            }
                        }
                        // keep at least one event type checked
                        if (checkCount > 1 || !cb.isChecked()) {
                            cb.setChecked(!cb.isChecked());
                        }
                    }
                });
                return view;
            }
        });

        window.setContentView(layout);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        window.showAsDropDown(v);

    }

    /**
     * Moves the highlight to the tapped or scrolled-to cell and records its date as selectedDate.
     * The old cell gets black text back only if it is not red, so holiday colouring survives.
     */
    private void drawSelectedCycle(View view, CalendarBean bean) {
        for (int i = 0; i < mEventAdapter.getGroupCount(); i++) {
            mList.expandGroup(i);
        }
        if (previousClick != null) {
            previousClick.setBackgroundResource(android.R.color.transparent);
            if (((TextView) previousClick).getCurrentTextColor() != Color.RED) {
                ((TextView) previousClick).setTextColor(Color.BLACK);
            }
        }

        previousClick = view.findViewById(R.id.text);
        previousClick.setBackground(EventUtils.getSelectItemBackground(getContext()));
        previousClick.setSelected(true);
        if (((TextView) previousClick).getCurrentTextColor() != Color.RED) {
            ((TextView) previousClick).setTextColor(Color.WHITE);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(bean.year, bean.month - 1, bean.day);
        selectedDate = bean.year + "-" + bean.month + "-" + bean.day;
    }

    /**
     * Switches the layout between the hidden-grid list mode and the month grid, passing the
     * selected date split into year, month and day, or null when it cannot be parsed.
     */
    public void onViewModeChanged() {
        final Calendar cal = Calendar.getInstance();
        int[] ymd = null;
        try {
            String dates[] = selectedDate.split("-");
            cal.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]));
            ymd = new int[]{Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2])};
        } catch (Exception e) {
            e.printStackTrace();
            ymd = null;
        }

        if (isListViewMode) {
            calendarLayout.change(CalendarLayout.CalendarType.hide, ymd, mCalendarAdapter, this);
            dayOfWeekLayout.setVisibility(View.GONE);
        } else {
            calendarLayout.change(CalendarLayout.CalendarType.month, ymd, mCalendarAdapter, this);
            dayOfWeekLayout.setVisibility(View.VISIBLE);
        }
        // The date view is looked up again after change(), and later paging, today and fetch range
        // calls use the view found here.
        mCalendarDateView = (CalendarDateView) calendarLayout.getChildAt(0);
        // The header update and fetch run 200 ms later on the view's handler instead of straight
        // away.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setDateText(cal);
                refresh();
            }
        }, 200);
        // In list mode the today button and month selector are hidden, since the list starts from
        // today and does not page.
        if (isListViewMode) {
            btnToday.setVisibility(View.INVISIBLE);
            llDateSelecotr.setVisibility(View.INVISIBLE);
        } else {
            btnToday.setVisibility(View.VISIBLE);
            llDateSelecotr.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide() keeps the dialog so show() can reuse it on later loads; it is dismissed only when the
     * view leaves the window.
     */
    private void hideLoadingProgressBar() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.hide();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_evnet:
                showPopup(view);
                break;
            case R.id.btn_next:
            case R.id.btn_pre:
                // Paging sets needReload to false because changing the page raises
                // onCalendarScroll, and refresh is already called here; in list mode only
                // selectedDate and the header change.
                mLoadingDialog.show();
                boolean isNext = view.getId() == R.id.btn_next;
                needReload = false;
                calculateDate(isNext);
                if (!isListViewMode) {
                    int getcurrent = mCalendarDateView.getCurrentItem();
                    getcurrent += isNext ? 1 : -1;
                    mCalendarDateView.setCurrentItem(getcurrent, true);
                }
                refresh();
                break;
            case R.id.btn_today:
                mLoadingDialog.show();
                needReload = false;
                // Today resets selectedDate before refresh so the callback's filterData selects
                // today's events.
                int[] ym = CalendarUtil.getYMD(new Date());
                selectedDate = ym[0] + "-" + ym[1] + "-" + ym[2];
                if (!isListViewMode) {
                    mCalendarDateView.setToday();
                } else {
                    setDateText(Calendar.getInstance());
                }
                refresh();
                break;
            case R.id.btn_mode_switch:
                mLoadingDialog.show();
                // After the toggle the button shows the icon of the other mode, the one a tap
                // would switch to.
                isListViewMode = !isListViewMode;
                if (isListViewMode) {
                    btnSwitchMode.setImageResource(R.drawable.ic_teacher_calendar);
                } else {
                    btnSwitchMode.setImageResource(R.drawable.ic_teacher_listview);
                }
                onViewModeChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View v, int status, CalendarBean bean) {
        // Tapping a greyed day of the previous or next month first pages there through the prev or
        // next button, which moves selectedDate by a month; drawSelectedCycle then overwrites it
        // with the tapped day, so the fetch callback filters on that day.
        if (bean.monthFlag == -1) {
            btnPreMonth.performClick();
        } else if (bean.monthFlag == 1) {
            btnNextMonth.performClick();
        }
        filterData(bean.year + "-" + bean.month + "-" + bean.day);
        drawSelectedCycle(v, bean);
    }

    @Override
    public void onCalendarScroll(View v, int status, CalendarBean bean, boolean forward) {
        // Scrolling to another page highlights the reported day and updates the header; it fetches
        // only when the scroll was not started by a button, which instead consumes the cleared
        // needReload flag.
        drawSelectedCycle(v, bean);
        Calendar cal = Calendar.getInstance();
        cal.set(bean.year, bean.month - 1, bean.day);
        setDateText(cal);
        if (needReload) {
            mLoadingDialog.show();
            refresh();
        } else {
            needReload = true;
        }
    }
}
