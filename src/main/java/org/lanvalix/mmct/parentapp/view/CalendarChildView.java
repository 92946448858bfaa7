/*
 * Shows a child's calendar as a day, week, month or upcoming-list view. It fetches events from the
 * portal for the range the current mode covers, then draws them as dots in calendar cells and as
 * date-grouped rows in an expandable list. getEvent computes a range in seconds from selectedDate
 * or the visible calendar pages, and its success callback groups the events by day into
 * mAllEvents, redraws the calendar and calls filterData to fill the list. The arrow buttons, the
 * mode selector, cell taps and calendar scrolls all move selectedDate and then refresh, while the
 * event-type popup toggles EventColor flags that filterByType applies to both cells and list.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.codbking.calendar.CalendarBean;
import com.codbking.calendar.CalendarDateView;
import com.codbking.calendar.CalendarItemViewHolder;
import com.codbking.calendar.CalendarLayout;
import com.codbking.calendar.CalendarUtil;
import com.codbking.calendar.CalendarView;
import com.codbking.calendar.ICaledarAdapter;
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

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.CalendarModel;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.EventColor;
import org.lanvalix.mmct.parentapp.model.adapter.CalendarListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.DefaultPortalCallback;
import org.lanvalix.mmct.parentapp.ui.AndroidSegmentedControlView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.EventUtils;

/**
 * Acts as its own click, mode-change and calendar listener, so every user action reaches the
 * handlers at the end of the class.
 */
public class CalendarChildView extends SwipeRefreshChildView implements
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        CalendarView.OnCalendarChangeListener {

    /**
     * Mode ids compared with the segmented control's checked id in every switch, so its buttons'
     * ids must equal these values; getEvent matches TAG_DAY through its literal -1 case.
     */
    private static final int TAG_WEEK = 0;
    private static final int TAG_MONTH = 1;
    private static final int TAG_LIST = 2;

    private static final int TAG_DAY = -1;

    private TextView tvMonth;

    private LinearLayout btnPreMonth;

    private LinearLayout btnNextMonth;
    /**
     * Cleared by the previous, next and today buttons, which call refresh themselves, so an
     * onCalendarScroll that follows skips its own reload and sets this back to true.
     */
    private boolean needReload = true;
    private Button btnToday;

    private AndroidSegmentedControlView segmentedControl;
    private LinearLayout dayOfWeekLayout;

    private CalendarLayout calendarLayout;
    /**
     * Cell binder built in initCalendar; it is also handed to calendarLayout.change whenever the
     * mode switches.
     */
    private ICaledarAdapter mCalendarAdapter;
    private CalendarDateView mCalendarDateView;
    private CalendarListAdapter<Event> mEventAdapter;

    /**
     * Event types with colour and checked flag; the same objects are read by filterByType, the
     * cell binder and the popup rows.
     */
    private ArrayList<EventColor> popupOptionEventList;

    /**
     * Date as year, month and day joined with hyphens and no zero padding (month 3, day 5 ends in
     * "-3-5"), the same form every CalendarBean comparison builds; when empty, the next fetch or
     * cell bind sets it to today.
     */
    private String selectedDate;
    /**
     * Date label of the highlighted cell; its tag holds that cell's date string so getView can
     * tell a recycled view from the one already highlighted.
     */
    private View previousClick;
    /**
     * Cycle-day numbers keyed by CalendarBean.toString(), replaced on every successful fetch that
     * carries event data.
     */
    private HashMap<String, Integer> cycleTimetableDataMap;
    /**
     * Events of the last fetch grouped by day key in sorted order; filterData in list mode removes
     * past days from it in place.
     */
    private LinkedHashMap<String, ArrayList<Event>> mAllEvents;
    private ExpandableListView mList;

    private LinearLayout llDateSelecotr;

    private AlertDialog mLoadingDialog;
    private Child mChild;
    private TextView footerTextView;

    /**
     * Receives load completion and taps on event rows.
     */
    private CalendarChildViewListener mListener;

    public interface CalendarChildViewListener {
        void onLoaded();

        void onViewRequest(Child child, Object event, String[] type);
    }

    /**
     * getEvent reads segmentedControl, mCalendarDateView and mChild, so the embedded view must
     * already exist when it runs at the end of this constructor.
     */
    public CalendarChildView(Context context, Child child, CalendarChildViewListener listener) {
        super(context, child);
        this.mListener = listener;
        this.mChild = child;
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });
        getEvent();
    }

    @Override
    protected View onCreateEmbeddedView() {
        // The spinner stays up until the first getEvent response dismisses it, on success or
        // failure.
        mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
        mLoadingDialog.setContentView(R.layout.progressdialog);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_calendar_child_view,
                null);
        mEventAdapter = new CalendarListAdapter<>(getContext(), null);
        tvMonth = (TextView) root.findViewById(R.id.textView_month);

        btnPreMonth = (LinearLayout) root.findViewById(R.id.btn_pre);
        btnNextMonth = (LinearLayout) root.findViewById(R.id.btn_next);

        mCalendarDateView = (CalendarDateView) root.findViewById(R.id.calendarDateView);
        mList = (ExpandableListView) root.findViewById(R.id.list);

        calendarLayout = (CalendarLayout) root.findViewById(R.id.calendarLayout);
        dayOfWeekLayout = (LinearLayout) root.findViewById(R.id.ll_day_of_week);

        btnToday = (Button) root.findViewById(R.id.btn_today);
        segmentedControl = (AndroidSegmentedControlView) root.findViewById(R.id.ascv);

        llDateSelecotr = (LinearLayout) root.findViewById(R.id.ll_date_selector);

        btnPreMonth.setOnClickListener(this);
        btnNextMonth.setOnClickListener(this);
        btnToday.setOnClickListener(this);
        root.findViewById(R.id.btn_evnet).setOnClickListener(this);
        segmentedControl.setOnCheckedChangeListener(this);

        // Starts disabled; the scroll and fold listeners below switch it on only while the list is
        // at its top or the calendar is open, so a drag meant for the list or calendar does not
        // start a refresh.
        setEnabled(false);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleCount,
                                 int totalItemCount) {
                // getChildAt takes an index among attached rows, which equals the adapter position
                // only when firstVisibleItem is 0, the one case the check relies on; a missing row
                // counts as being at the top.
                View firstVisibleItemView = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0
                        && (firstVisibleItemView == null || firstVisibleItemView.getTop() == 0)) {
                    setEnabled(true);
                } else {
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
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.layout_activities_footer,
                null);
        footerTextView = (TextView) footer.findViewById(R.id.textView_activities_footer);
        // The footer carries the no-events text; filterData hides it whenever any group exists.
        mList.addFooterView(footer);
        mList.setFooterDividersEnabled(false);
        mList.setAdapter(mEventAdapter);
        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                // Consuming group clicks means day groups can't be collapsed, matching filterData
                // and drawSelectedCycle, which expand them all.
                return true;
            }
        });
        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Passes the tapped event along with its group's date values as the adapter
                // reports them.
                mListener.onViewRequest(getChild(), mEventAdapter.getItem(childPosition,
                        groupPosition), mEventAdapter.getGroupViewDate(groupPosition));
                return false;
            }
        });
        return root;
    }

    private void initPopupList() {
        // Loaded once, with a flag for whether the child has the student_activities permission;
        // later toggles change these same objects rather than reloading them.
        if (popupOptionEventList == null) {
            popupOptionEventList = ParentApp.getInstance().getEventColorList(
                getChild().hasPermission("student_activities"));
        }
    }

    private void initCalendar() {
        // Binds one day cell: resets the recycled holder, colours the number, adds the cycle
        // numeral and an event dot, then applies the selection highlight.
        mCalendarAdapter = new ICaledarAdapter() {
            @Override
            public View getView(View convertView, ViewGroup parentView, CalendarBean bean) {
                CalendarItemViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new CalendarItemViewHolder();
                    convertView = LayoutInflater.from(parentView.getContext()).inflate(
                            R.layout.item_calendar_date, null);
                    viewHolder.tvDate = (TextView) convertView.findViewById(R.id.text);
                    viewHolder.tvRomanNumeral = (TextView) convertView.findViewById(R.id.tv_roman_numeral);
                    viewHolder.eventContainer = (LinearLayout) convertView.findViewById(R.id.ll_event_container);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (CalendarItemViewHolder) convertView.getTag();
                }
                // Recycled cells keep old dots and numerals, so both are cleared before rebinding.
                viewHolder.tvDate.setText(bean.day + "");
                viewHolder.eventContainer.removeAllViews();
                viewHolder.tvRomanNumeral.setText("");
                // A non-zero monthFlag marks a neighbouring month's day (onItemClick pages back
                // for -1 and forward for 1); such cells are greyed and get no numeral or dot.
                if (bean.monthFlag != 0) {
                    viewHolder.tvDate.setTextColor(Color.GRAY);
                } else {
                    viewHolder.tvDate.setTextColor(Color.BLACK);
                    // Week value 1 is treated as a holiday: red text, and isHoliday later keeps
                    // the selection styling from turning it white.
                    if (bean.week == 1) {
                        bean.setHoliday(true);
                        viewHolder.tvDate.setTextColor(Color.RED);
                    }

                    if (cycleTimetableDataMap != null) {
                        // Numerals are drawn only in month and week modes.
                        if (segmentedControl.getCheckedRadioButtonId() == TAG_MONTH
                                || segmentedControl.getCheckedRadioButtonId() == TAG_WEEK) {
                            EventUtils.setRomanNumberalText(cycleTimetableDataMap.get(bean.toString()), viewHolder.tvRomanNumeral);

                        }
                    }

                    if (mAllEvents != null && mAllEvents.size() > 0) {
                        // The type filter is rerun for every bound cell, so toggling a type in the
                        // popup changes the dots once requestCalendar redraws.
                        HashMap<String, ArrayList<Event>> filterdList = filterByType(mAllEvents);
                        for (String date : filterdList.keySet()) {
                            // Map keys are unique, so at most one key matches and each cell gets
                            // at most one 4dp dot; the getDateFormat key has to equal this string
                            // for any dot to appear.
                            if (date.equals(bean.year + "-" + bean.month + "-" + bean.day)) {
                                if (EventUtils.isHolidayBean(getContext(), filterdList.get(date))) {
                                    bean.setHoliday(true);
                                    viewHolder.tvDate.setTextColor(Color.RED);
                                }

                                View eventCycle = new View(getContext());
                                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                                        CommonUtils.dp2px(getContext(), 4),
                                        CommonUtils.dp2px(getContext(), 4));
                                params.leftMargin = 3;
                                eventCycle.setLayoutParams(params);
                                eventCycle.setBackground(EventUtils.getEventCycleDrawable(getContext()));
                                viewHolder.eventContainer.addView(eventCycle);
                            }
                        }
                    }
                }
                // The highlight is cleared first because the holder may be a recycled cell that
                // was previously selected.
                viewHolder.tvDate.setBackgroundResource(android.R.color.transparent);
                String date = bean.year + "-" + bean.month + "-" + bean.day;
                if (!TextUtils.isEmpty(selectedDate)) {
                    if (date.equals(selectedDate)) {
                        // Skips highlighting only when another view already holds the highlight
                        // for this same date; a first highlight, a previous view for another date,
                        // or this very view all take the highlight.
                        if (previousClick == null
                                || (!date.equals(previousClick.getTag()) || previousClick
                                .equals(viewHolder.tvDate))) {
                            previousClick = viewHolder.tvDate;
                            previousClick.setTag(date);
                            previousClick
                                    .setBackground(EventUtils.getSelectItemBackground(getContext()));
                            if (!bean.isHoliday) {
                                ((TextView) previousClick).setTextColor(getResources().getColor(
                                        R.color.white));
                            }
                        }
                    }
                } else {
                    // With no selection yet, today's cell is highlighted and becomes selectedDate;
                    // the match needs defaultFormat to produce the same unpadded string as the
                    // bean.
                    String today = CommonUtils.getDateFormat(CommonUtils.defaultFormat,
                            System.currentTimeMillis() / 1000);
                    if (today.equals(date)) {
                        previousClick = viewHolder.tvDate;
                        previousClick.setBackground(EventUtils
                                .getSelectItemBackground(getContext()));
                        if (!bean.isHoliday) {
                            ((TextView) previousClick).setTextColor(getResources().getColor(
                                    R.color.white));
                        }
                        selectedDate = bean.year + "-" + bean.month + "-" + bean.day;
                    }
                }

                return convertView;
            }
        };
        // Registering this class routes cell taps and page scrolls to onItemClick and
        // onCalendarScroll.
        mCalendarDateView.setAdapter(mCalendarAdapter);
        mCalendarDateView.setOnCalendarChangeListener(this);
        setDateText(Calendar.getInstance());
    }

    @Override
    public void refresh() {
        getEvent();
    }

    /**
     * Builds the fetch range in epoch seconds starting from midnight of the current day. Day mode
     * spans the selected day, week and month span the calendar's visible start and end, and list
     * mode starts today with the "y" flag. Any other checked id leaves both bounds at 0.
     */
    private void getEvent() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long from = 0;
        long to = 0;
        // An empty selection defaults to today so every mode below has a date to work from.
        if (TextUtils.isEmpty(selectedDate)) {
            int[] today = CalendarUtil.getYMD(new Date());
            selectedDate = today[0] + "-" + today[1] + "-" + today[2];
        }
        boolean isList = false;
        int checkedId = segmentedControl.getCheckedRadioButtonId();
        switch (checkedId) {
            // Day mode runs from midnight of selectedDate to the next midnight, so to is normally
            // from + 86400; a parse failure leaves the range on today.
            case -1:
                try {
                    String[] splits = selectedDate.split("-");
                    calendar.set(Integer.parseInt(splits[0]), Integer.parseInt(splits[1]) - 1, Integer.parseInt(splits[2]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                from = calendar.getTimeInMillis() / 1000;
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                to = calendar.getTimeInMillis() / 1000;
                break;
            case TAG_WEEK:
            case TAG_MONTH:
                // Before the date view exists, the range stays 0 to 0.
                if (mCalendarDateView == null) {
                    break;
                }
                CalendarBean[] dates = mCalendarDateView.getStartEndDate();
                // Without visible start and end dates, falls back to the whole current month,
                // first day 00:00:00 to last day 23:59:59, regardless of the selected month.
                if (dates == null) {
                    calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                    from = calendar.getTimeInMillis() / 1000;
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    to = calendar.getTimeInMillis() / 1000;
                } else {
                    // Calendar months are 0-based while CalendarBean months are 1-based, hence the
                    // -1.
                    calendar.set(dates[0].year, dates[0].month - 1, dates[0].day);
                    from = calendar.getTimeInMillis() / 1000;
                    calendar.set(dates[1].year, dates[1].month - 1, dates[1].day, 23, 59, 59);
                    to = calendar.getTimeInMillis() / 1000;
                }
                break;
            // to is left at 0; only from and the "y" flag describe the list request.
            case TAG_LIST:
                isList = true;
                from = calendar.getTimeInMillis() / 1000;
                break;
        }

        ParentApp.getPortalAdapter().getCalEvents(
                from,
                to,
                mChild.getUserId(),
                isList ? "y" : "n",
                null,
                new DefaultPortalCallback<CalendarModel>(getContext()) {

                    // Groups and redraws when event data arrives; otherwise an empty list replaces
                    // the old groups so stale events disappear. checkedId is the mode at request
                    // time, so a mode switched mid-request still filters by the old one.
                    @Override
                    public void onSuccess(CalendarModel data) {
                        if (data != null && data.getEvent_data() != null) {
                            ArrayList<Event> eventList = data.getEvent_data();
                            cycleTimetableDataMap = data.getCycle_timetable_data();
                            // Grouping comes before requestCalendar so the redrawn cells read the
                            // new mAllEvents.
                            synchronized (this) {
                                groupEventDate(eventList);
                                mCalendarDateView.requestCalendar();
                            }
                        } else {
                            groupEventDate(new ArrayList<Event>());
                        }
                        // List mode passes null so filterData shows all upcoming days instead of
                        // one date.
                        filterData(checkedId == TAG_LIST ? null : selectedDate);
                        onLayoutRefreshed();
                        mListener.onLoaded();
                        // The calendar is made visible again on both outcomes, and the spinner and
                        // loading dialog are ended in both callbacks so neither stays up.
                        if (calendarLayout.getVisibility() == View.GONE) {
                            calendarLayout.setVisibility(View.VISIBLE);
                        }
                        setRefreshing(false);
                        DialogUtils.dismiss(mLoadingDialog);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // The default callback's own failure handling runs first.
                        super.onFailure(errorCode, errorMessage);
                        if (calendarLayout.getVisibility() == View.GONE) {
                            calendarLayout.setVisibility(View.VISIBLE);
                        }
                        setRefreshing(false);
                        DialogUtils.dismiss(mLoadingDialog);
                    }
                });
    }

    /**
     * Writes the header label for the current mode. Week shows the first and last day numbers plus
     * the month of the given calendar, month and list show the month at a larger size, and day
     * mode shows the full date. Chinese locales get their own formats.
     */
    private void setDateText(Calendar calendar) {
        tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        boolean isZH = "zh".equals(Locale.getDefault().getLanguage());
        switch (segmentedControl.getCheckedRadioButtonId()) {
            case TAG_WEEK:
                CalendarBean[] dates = mCalendarDateView.getStartEndDate();
                // Week mode keeps the old text when the view has no start and end dates.
                if (dates == null) {
                    return;
                }
                if (isZH) {
                    tvMonth.setText(dates[0].day + "日" + "-" + dates[1].day + "日 "
                            + CommonUtils.getDateFormat(CommonUtils.monthFormatZh, calendar.getTimeInMillis() / 1000));
                } else {
                    tvMonth.setText(dates[0].day + "-" + dates[1].day + " "
                            + CommonUtils.getDateFormat(CommonUtils.monthFormat, calendar.getTimeInMillis() / 1000));
                }
                break;
            case TAG_MONTH:
            case TAG_LIST:
                tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvMonth.setText(CommonUtils.getDateFormat(isZH ? CommonUtils.monthFormatZh
                        : CommonUtils.monthFormat, calendar.getTimeInMillis() / 1000));
                break;
            default:
                tvMonth.setText(CommonUtils.getDateFormat(isZH ? CommonUtils.dateFormatZh : CommonUtils.dmyFormat,
                        calendar.getTimeInMillis() / 1000));
                break;
        }
    }

    /**
     * Moves selectedDate one step, a day in day mode, seven days in week mode, a month in month
     * and list modes, then rewrites the label. An unparsable selectedDate restarts from today.
     * Calendar.add handles rollover: stepping back from day 1 of month 3 lands on the last day of
     * month 2, and a month step from day 31 clamps to the shorter month's end.
     */
    private void calculateDate(boolean next) {
        Calendar calendar = null;
        try {
            String[] dated = selectedDate.split("-");
            calendar = Calendar.getInstance();
            calendar.set(Integer.valueOf(dated[0]), Integer.valueOf(dated[1]) - 1,
                    Integer.valueOf(dated[2]));
        } catch (Exception e) {
            e.printStackTrace();
            int[] today = CalendarUtil.getYMD(new Date());
            calendar = Calendar.getInstance();
            calendar.set(today[0], today[1] - 1, today[2]);
        }
        switch (segmentedControl.getCheckedRadioButtonId()) {
            case TAG_DAY:
                calendar.add(Calendar.DAY_OF_MONTH, next ? 1 : -1);
                break;
            case TAG_WEEK:
                calendar.add(Calendar.DAY_OF_MONTH, next ? 7 : -7);
                break;
            case TAG_MONTH:
                calendar.add(Calendar.MONTH, next ? 1 : -1);
                break;
            case TAG_LIST:
                calendar.add(Calendar.MONTH, next ? 1 : -1);
                break;
        }
        selectedDate = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
                + calendar.get(Calendar.DATE);
        setDateText(calendar);
    }

    /**
     * Rebuilds mAllEvents in place. Special events are handled first, then the whole list is
     * sorted (the comparator flag is false only in list mode) and bucketed by the day key of each
     * start time. The LinkedHashMap keeps days in their first-seen order from that sort, and each
     * day's bucket is then sorted again with the flag set to true.
     */
    private void groupEventDate(List<Event> publicList) {
        if (mAllEvents == null) {
            mAllEvents = new LinkedHashMap<>();
        } else {
            mAllEvents.clear();
        }

        EventUtils.handleSpecialEvent(publicList);

        int checkedId = segmentedControl.getCheckedRadioButtonId();

        Collections.sort(publicList, EventUtils.getEventComparable(checkedId != TAG_LIST));

        for (int i = 0; i < publicList.size(); i++) {
            String key = CommonUtils.getDateFormat(CommonUtils.defaultFormat, publicList.get(i)
                    .getTimestart());
            if (mAllEvents.containsKey(key)) {
                ArrayList<Event> list = mAllEvents.get(key);
                list.add(publicList.get(i));
                mAllEvents.put(key, list);
            } else {
                ArrayList<Event> list = new ArrayList<>();
                list.add(publicList.get(i));
                mAllEvents.put(key, list);
            }
        }

        for (String key : mAllEvents.keySet()) {
            ArrayList<Event> list = mAllEvents.get(key);
            if (list != null && list.size() > 0) {
                Collections.sort(list, EventUtils.getEventComparable(true));
            }
        }
    }

    /**
     * Feeds the list adapter. A null date means list mode and keeps every day whose first event
     * starts today or later; otherwise only the group whose key equals date is kept. The chosen
     * days then pass the type filter before the list is rebound with every group expanded.
     */
    private void filterData(String date) {
        int checkedId = segmentedControl.getCheckedRadioButtonId();
        LinkedHashMap<String, ArrayList<Event>> eventList;
        // This branch needs groupEventDate to have run, and since removing past days edits
        // mAllEvents itself, the calendar dots lose those days too.
        if (date == null) {
            ArrayList<String> outDatedDateList = new ArrayList<>();
            for (String eventDate : mAllEvents.keySet()) {
                // Only the first event of each day is tested against today's midnight; if it
                // starts earlier, the whole day is dropped.
                Event event = mAllEvents.get(eventDate).get(0);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                if (event.getTimestart() < calendar.getTimeInMillis() / 1000) {
                    outDatedDateList.add(eventDate);
                }
            }

            // Removal waits until after the loop because removing keys while iterating keySet
            // would throw ConcurrentModificationException.
            for (int i = 0; i < outDatedDateList.size(); i++) {
                mAllEvents.remove(outDatedDateList.get(i));
            }

            eventList = mAllEvents;
        } else {
            eventList = new LinkedHashMap<>();
            if (mAllEvents != null && mAllEvents.size() > 0) {
                for (String eventDate : mAllEvents.keySet()) {
                    if (date.equals(eventDate)) {
                        ArrayList<Event> events = mAllEvents.get(eventDate);
                        eventList.put(eventDate, events);
                    }
                }
            }
        }

        HashMap<String, ArrayList<Event>> result = filterByType(eventList);

        mEventAdapter.updateList(result, checkedId != TAG_LIST);

        mList.setSelector(getResources().getDrawable(R.drawable.bg_default_click));
        // Re-setting the adapter makes the list rebuild from the updated data before every group
        // is expanded.
        mList.setAdapter(mEventAdapter);
        for (int i = 0; i < mEventAdapter.getGroupCount(); i++) {
            mList.expandGroup(i);
        }

        // Month mode reopens the calendar, and the open listener then re-enables this view.
        if (checkedId == TAG_MONTH) {
            calendarLayout.open();
        }

        footerTextView.setVisibility(mEventAdapter.getGroupCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps, per day, the events whose type equals the type of a checked EventColor, and drops
     * days left empty. An event matching two checked entries is added twice. A day with one
     * checked-type event and one unchecked-type event ends up with a one-event list.
     */
    private HashMap<String, ArrayList<Event>> filterByType(HashMap<String, ArrayList<Event>> eventMap) {
        HashMap<String, ArrayList<Event>> result = new LinkedHashMap<>();

        ArrayList<Event> tempList = new ArrayList<>();
        for (Map.Entry<String, ArrayList<Event>> entry : eventMap.entrySet()) {
            tempList.clear();
            for (int j = 0; j < entry.getValue().size(); j++) {
                for (int i = 0; i < popupOptionEventList.size(); i++) {
                    if (popupOptionEventList.get(i).isChecked() && entry.getValue().get(j).getType().equals(popupOptionEventList.get(i).getEventType()))
                        tempList.add(entry.getValue().get(j));
                }
            }
            // tempList is reused for every day, so a copy is stored.
            if (tempList.size() > 0 && !result.containsKey(entry.getKey())) {
                result.put(entry.getKey(), new ArrayList<>(tempList));
            }
        }
        return result;
    }

    /**
     * Opens a 180dp dropdown under the event button listing every EventColor with a colour dot and
     * checkbox. Each toggle updates the shared flag and refilters list and calendar from the held
     * events, or fetches when none are held yet.
     */
    private void showPopup(View root) {
        PopupWindow window = new PopupWindow(CommonUtils.dp2px(getContext(), 180),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout popupView = (LinearLayout) LayoutInflater
                .from(getContext()).inflate(
                        R.layout.popup_calendar_event, null);
        final ListView list = (ListView) popupView.findViewById(R.id.list);
        list.setAdapter(new BaseAdapter() {
            @Override
            public Object getItem(int position) {
                return popupOptionEventList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Each row is inflated anew and convertView is ignored, so the listeners always
                // bind to the current position.
                View v = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_calendar_event, null);
                TextView tvName = (TextView) v.findViewById(R.id.event_name);
                final EventColor eventColor = popupOptionEventList.get(position);
                GradientDrawable circleDrawble = new GradientDrawable();
                circleDrawble.setShape(GradientDrawable.OVAL);
                circleDrawble.setColor(getResources().getColor(eventColor.getColor()));
                circleDrawble.setSize(CommonUtils.dp2px(getContext(), 10),
                        CommonUtils.dp2px(getContext(), 10));

                tvName.setCompoundDrawablesWithIntrinsicBounds(circleDrawble, null, null, null);
                final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox1);

                checkBox.setChecked(eventColor.isChecked());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // notifyDataSetChanged rebinds the rows so every checkbox mirrors its
                        // flag.
                        eventColor.setChecked(b);
                        boolean isList = segmentedControl.getCheckedRadioButtonId() == TAG_LIST;
                        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();

                        // With nothing fetched yet there is nothing to filter, so a full fetch
                        // runs instead.
                        if (mAllEvents == null) {
                            refresh();
                        } else {
                            filterData(isList ? null : selectedDate);
                            mCalendarDateView.requestCalendar();
                        }
                    }
                });

                tvName.setText(eventColor.getEventName());
                tvName.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With two types checked, tapping a checked name unchecks it; with only
                        // this one checked, the tap is ignored.
                        int enableCount = 0;
                        for (int i = 0; i < popupOptionEventList.size(); i++) {
                            if (popupOptionEventList.get(i).isChecked()) {
                                enableCount++;
                            }
                        }
                        // keep at least one event type checked
                        if (enableCount > 1 || !checkBox.isChecked()) {
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    }
                });
                return v;
            }

            @Override
            public int getCount() {
                return popupOptionEventList.size();
            }
        });

        window.setContentView(popupView);
        // A background combined with outside-touchable and focusable lets a touch outside or the
        // back key close the popup.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        window.showAsDropDown(root);
    }

    /**
     * Moves the highlight to the tapped or scrolled-to cell and stores its date as selectedDate.
     * Red text marks holidays and is kept on both cells; other text turns black when deselected
     * and white when selected.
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
        previousClick
                .setBackground(EventUtils.getSelectItemBackground(getContext()));
        previousClick.setSelected(true);
        if (((TextView) previousClick).getCurrentTextColor() != Color.RED) {
            ((TextView) previousClick).setTextColor(Color.WHITE);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(bean.year, bean.month - 1, bean.day);
        selectedDate = bean.year + "-" + bean.month + "-" + bean.day;
    }

    /**
     * Switches display mode by telling the calendar layout the new type and the selected day,
     * which is null if selectedDate doesn't parse. Day and list modes hide the calendar and
     * weekday header, and list mode also hides Today and the date arrows.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
        mLoadingDialog.setContentView(R.layout.progressdialog);
        final Calendar calendar = Calendar.getInstance();
        int[] dated = null;
        try {
            String[] splits = selectedDate.split("-");
            calendar.set(Integer.parseInt(splits[0]), Integer.parseInt(splits[1]) - 1, Integer.parseInt(splits[2]));
            dated = new int[]{Integer.parseInt(splits[0]), Integer.parseInt(splits[1]), Integer.parseInt(splits[2])};
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (i) {
            case TAG_DAY:
                calendarLayout.change(CalendarLayout.CalendarType.hide, dated, mCalendarAdapter,
                        this);
                dayOfWeekLayout.setVisibility(View.GONE);
                break;
            case TAG_WEEK:
                calendarLayout.change(CalendarLayout.CalendarType.week, dated, mCalendarAdapter,
                        this);
                dayOfWeekLayout.setVisibility(View.VISIBLE);
                break;
            case TAG_MONTH:
                calendarLayout.change(CalendarLayout.CalendarType.month, dated, mCalendarAdapter,
                        this);
                dayOfWeekLayout.setVisibility(View.VISIBLE);
                break;
            case TAG_LIST:
                calendarLayout.change(CalendarLayout.CalendarType.hide, dated, mCalendarAdapter,
                        this);
                dayOfWeekLayout.setVisibility(View.GONE);
                break;
        }
        // The layout may hold a different CalendarDateView after change, so the field is re-read
        // from its first child; getEvent and the arrows would otherwise work on the old view.
        mCalendarDateView = (CalendarDateView) calendarLayout.getChildAt(0);

        // The label and fetch run 200 ms later, after the layout change, because both read
        // getStartEndDate in week mode and getEvent reads it for week and month.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setDateText(calendar);
                refresh();
            }
        }, 200);

        if (i == TAG_LIST) {
            btnToday.setVisibility(View.INVISIBLE);
            llDateSelecotr.setVisibility(View.INVISIBLE);
        } else {
            btnToday.setVisibility(View.VISIBLE);
            llDateSelecotr.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Read before any change, so arrow paging applies to the mode in force when the button was
        // pressed.
        int checkedId = segmentedControl.getCheckedRadioButtonId();
        switch (view.getId()) {
            case R.id.btn_next:
            case R.id.btn_pre:
                // Prev and next shift selectedDate, page the calendar in week and month modes, and
                // fetch the new range directly.
                boolean next = view.getId() == R.id.btn_next;
                mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
                mLoadingDialog.setContentView(R.layout.progressdialog);
                needReload = false;
                calculateDate(next);
                if (checkedId == TAG_WEEK || checkedId == TAG_MONTH) {
                    int currentItem = next ? mCalendarDateView.getCurrentItem() + 1
                            : mCalendarDateView.getCurrentItem() - 1;
                    mCalendarDateView.setCurrentItem(currentItem, true);
                }
                refresh();
                break;

            case R.id.btn_today:
                mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
                mLoadingDialog.setContentView(R.layout.progressdialog);
                // Today resets selectedDate; setToday moves the calendar views, while other modes
                // only need the label rewritten.
                needReload = false;
                int[] today = CalendarUtil.getYMD(new Date());
                selectedDate = today[0] + "-" + today[1] + "-" + today[2];

                if (checkedId == TAG_WEEK || checkedId == TAG_MONTH) {
                    mCalendarDateView.setToday();
                } else {
                    setDateText(Calendar.getInstance());
                }
                refresh();
                break;
            case R.id.btn_evnet:
                showPopup(view);
                break;
            default:
                break;
        }
    }

    /**
     * A cell from the previous (-1) or next (1) month first performs the matching arrow click,
     * which shifts selectedDate one step and pages; the tapped date then filters the list, and
     * drawSelectedCycle overwrites selectedDate with it.
     */
    @Override
    public void onItemClick(View v, int position, CalendarBean bean) {
        if (bean.monthFlag == -1) {
            btnPreMonth.performClick();
        } else if (bean.monthFlag == 1) {
            btnNextMonth.performClick();
        }

        filterData(bean.year + "-" + bean.month + "-" + bean.day);
        drawSelectedCycle(v, bean);
    }

    /**
     * Highlights the bean's cell, relabels and fetches, unless a button just suppressed the
     * reload; in that case the flag is reset so the next scroll fetches again.
     */
    @Override
    public void onCalendarScroll(View v, int displayPosition, CalendarBean bean,
            boolean isInitiate) {
        drawSelectedCycle(v, bean);
        Calendar calendar = Calendar.getInstance();
        calendar.set(bean.year, bean.month - 1, bean.day);
        setDateText(calendar);

        if (needReload) {
            mLoadingDialog = ProgressDialog.show(getContext(), null, null, true, false);
            mLoadingDialog.setContentView(R.layout.progressdialog);
            refresh();
        } else {
            this.needReload = true;
        }
    }

}
