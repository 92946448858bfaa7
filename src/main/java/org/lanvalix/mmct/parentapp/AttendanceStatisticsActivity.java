/*
 * Shows attendance statistics for one student over a date range. onCreate reads a student id,
 * school code and Calendar from the intent, turns the Calendar into that month's first and last
 * second, and asks the portal adapter for reply statistics. The callback hands the result to
 * paddingData, which fills the title, date range, school-day total and reason rows, computes the
 * attendance and on-time percentages, and animates two donut charts toward them with a Timer. The
 * menu icon opens a popup list that launches a date selector, whose result replaces mStartTime and
 * mEndTime and reloads. The fetched details, time range and progress dialog are shared by these
 * steps, and tapping rows passes details on to detail and rate screens.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.lanvalix.mmct.parentapp.model.AttendanceDetail;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.ReplyStatistics;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.DonutProgress;
import org.lanvalix.mmct.parentapp.ui.WrapWidthListView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.Constants;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

/**
 * @ClassName: AttendanceStatisticsActivity
 * @Description:考勤报表Activity
 */
public class AttendanceStatisticsActivity extends Activity implements AdapterView.OnItemClickListener,
        ParentApp.ParentAppListener {

    /**
     * Request code for the date selector launched from onItemClick; onActivityResult matches it to
     * know that the result carries a new time range.
     */
    public final static int SELECT_DATE_CODE = 20001;

    private TextView textViewStatisticsTitle;
    private TextView textViewStatisticsDate;
    private TextView textViewTotalDay;
    /**
     * Both range ends are in seconds since the epoch, not milliseconds: they are multiplied by
     * 1000 wherever a Calendar is built from them. They stay 0 until a range is computed, and
     * getDateRange returns an empty text for 0.
     */
    private long mStartTime;
    private long mEndTime;

    private PopupWindow mPopWindow;

    private ScrollView scrollRoot;
    private LinearLayout linearActionbar;
    private int mStudentId;
    private String mSchoolCode;

    private RelativeLayout relativeAttendance;
    private RelativeLayout relativeOntime;

    private LinearLayout linearReason;
    private LinearLayout linearReasonDetail;
    private ImageView reasonArrows;
    private ImageView ontimeArrows;
    private ImageView attendanceArrows;

    private DonutProgress onTimeProgress;
    private DonutProgress attendanceProgress;

    /**
     * Targets for the donut animation. paddingData writes them, and the timer task reads them on
     * the UI thread on every tick.
     */
    private float onTimePrecentage = 0;
    private float attendancePrecentage = 0;

    /**
     * Details from the last successful load. They are read later by the reason-detail click and by
     * ChartOnClickListener, so a new load changes what those screens receive.
     */
    private ArrayList<AttendanceDetail> mDetails;

    private ProgressDialog mDialog;

    /**
     * Only the newest animation timer is kept here, so a reload or onDestroy can cancel it.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is registered before anything else and removed in onDestroy, so session,
        // relation and upgrade callbacks reach this screen for its whole life.
        ParentApp.getInstance().addListener(this);

        initView();

        // A missing int extra gives 0, which the next check treats as invalid.
        mStudentId = getIntent().getIntExtra("key.studeng.id", 0);
        mSchoolCode = getIntent().getStringExtra("key.school.code");
        Calendar calendar = (Calendar) getIntent().getSerializableExtra("key.calendar");

        // If any of the three inputs is missing, no request is made. paddingData then shows the
        // empty state, and because mStartTime and mEndTime are still 0, the date text is blank.
        if (mStudentId == 0 || TextUtils.isEmpty(mSchoolCode) || calendar == null) {
            ParentApp.showAlert(AttendanceStatisticsActivity.this,
                    R.string.alert_server_no_response, false);
            paddingData(null, true);
        } else {
            // The dialog is shown before the request starts. paddingData dismisses it when it
            // finishes, on both the success path and the error path.
            mDialog = ProgressDialog.show(this, null, null, true, false);
            mDialog.setContentView(R.layout.progressdialog);

            // getStartAndEndTime changes the Calendar it is given. After this call the Calendar
            // from the intent holds the month's last second.
            long[] timers = getStartAndEndTime(calendar);

            mStartTime = timers[0];
            mEndTime = timers[1];

            // The range is stored in the fields first because paddingData reads mStartTime and
            // mEndTime, not the values passed to this method.
            getStatisticsData(mStartTime, mEndTime);
        }
    }

    private void getStatisticsData(long startTime, long endTime) {

        // The third argument is passed as 0. The callback only ever calls paddingData, so a null
        // result is shown as the same empty state as an error.
        ParentApp.getPortalAdapter()
                .getAttendanceReplyStatistics(mSchoolCode, mStudentId, 0, startTime, endTime,
                        new PortalAdapter.PortalCallback<ReplyStatistics>() {

                            @Override
                            public void onSuccess(ReplyStatistics statistics) {
                                if (statistics != null) {
                                    paddingData(statistics, false);
                                } else {
                                    paddingData(null, true);
                                }

                            }

                            @Override
                            public void onFailure(int code, String message) {
                                // The empty state is drawn before the alert is shown. paddingData
                                // already dismisses the dialog, so the second dismiss here only
                                // matters if that call did not reach its end.
                                paddingData(null, true);
                                DialogUtils.dismiss(mDialog);
                                // Code -2 shows the server-no-response alert and -1 the network
                                // alert. Any other code is passed, together with its message, to
                                // the general alert.
                                if (code == -2) {
                                    ParentApp.showAlert(AttendanceStatisticsActivity.this,
                                            R.string.alert_server_no_response, false);
                                } else if (code == -1) {
                                    ParentApp.showAlert(AttendanceStatisticsActivity.this,
                                            R.string.alert_network_error, false);
                                } else {
                                    ParentApp.showGeneralAlert(AttendanceStatisticsActivity.this,
                                            code, message, false);
                                }
                            }
                        });
    }

    /** 初始化View */
    private void initView() {
        // The shared form layout supplies the action bar and a content frame. The statistics
        // layout is inflated separately and added to that frame below, which is why its views are
        // found through itemLayout and not through the activity.
        setContentView(R.layout.activity_form);

        View itemLayout = LayoutInflater.from(this).inflate(R.layout.activity_statistics, null);

        linearActionbar = (LinearLayout) findViewById(R.id.linear_actionbar);
        TextView titleTextView = (TextView) findViewById(R.id.textView_form_title);
        Button prevActionButton = (Button) findViewById(R.id.textView_form_action_prev);
        Button nextActionButton = (Button) findViewById(R.id.textView_form_action_next);
        ImageView imgActionIcon = (ImageView) findViewById(R.id.imageView_form_action_next);

        scrollRoot = (ScrollView) itemLayout.findViewById(R.id.scroll_root);
        onTimeProgress = (DonutProgress) itemLayout.findViewById(R.id.on_time_rate_progress);
        attendanceProgress = (DonutProgress) itemLayout
                .findViewById(R.id.attendance_rate_progress);
        textViewStatisticsTitle = (TextView) itemLayout
                .findViewById(R.id.textView_statistics_title);
        textViewStatisticsDate = (TextView) itemLayout.findViewById(R.id.textView_statistics_date);
        textViewTotalDay = (TextView) itemLayout.findViewById(R.id.textView_total_day);
        reasonArrows = (ImageView) itemLayout.findViewById(R.id.button_reason);
        ontimeArrows = (ImageView) itemLayout.findViewById(R.id.button_ontime);
        attendanceArrows = (ImageView) itemLayout.findViewById(R.id.button_attendance);
        linearReason = (LinearLayout) itemLayout.findViewById(R.id.linear_reason_layout);
        linearReasonDetail = (LinearLayout) itemLayout.findViewById(R.id.linear_detail_reason);
        relativeAttendance = (RelativeLayout) itemLayout.findViewById(R.id.relative_attendance);
        relativeOntime = (RelativeLayout) itemLayout.findViewById(R.id.relative_on_time);

        titleTextView.setText(R.string.label_stitistics_summary);
        prevActionButton.setText("<");

        // The text action on the right is hidden and replaced by an icon, which opens the
        // statistics-type popup.
        nextActionButton.setVisibility(View.GONE);
        imgActionIcon.setVisibility(View.VISIBLE);
        imgActionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_dot));
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout_form_content);
        frameLayout.addView(itemLayout);

        prevActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AttendanceStatisticsActivity.this.finish();
            }
        });

        imgActionIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popUpWindow();
            }
        });

    }

    /**
     * @Description:组装报表数据
     */
    private void paddingData(ReplyStatistics dataSource, boolean bError) {
        // Both charts restart from 0 on every call, so each load animates again from empty instead
        // of from the previous value.
        onTimeProgress.setProgress(0);
        attendanceProgress.setProgress(0);

        // bError is checked as well as a null result, so a call with an error flag always takes
        // the empty-state branch below.
        if (dataSource != null && !bError && dataSource.getResult() != null) {
            ReplyStatistics.Result result = dataSource.getResult();
            mDetails = (ArrayList<AttendanceDetail>) result.getDetails();

            // The range length is compared in seconds. A range longer than this threshold gets the
            // semester title; a shorter one is titled with the start month's name followed by the
            // summary label.
            if (mEndTime - mStartTime > 2678400l) {
                textViewStatisticsTitle.setText(getString(R.string.title_attendance_semester_summary));
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mStartTime * 1000);
                StringBuilder sb = new StringBuilder();
                // Chinese month names are appended with no separator. The English name gets a
                // trailing space, so the result reads as the month name, a space, and then the
                // label.
                if (Locale.getDefault().getLanguage().equals("zh")) {
                    sb.append(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                            Locale.CHINESE));
                } else {
                    sb.append(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                            Locale.ENGLISH));
                    sb.append(" ");
                }
                sb.append(getString(R.string.label_stitistics_summary));
                textViewStatisticsTitle.setText(sb.toString());
            }

            textViewStatisticsDate.setText(getDateRange(mStartTime, mEndTime));
            textViewTotalDay.setText(getString(R.string.label_accumulate_school_days)
                    + result.getTotal_school_days());

            // The reason area is reset before it is rebuilt: the arrow is hidden, old rows are
            // removed, and the click and background are cleared. This stops a reload from keeping
            // rows or a click target from the previous range.
            reasonArrows.setVisibility(View.INVISIBLE);
            linearReason.removeAllViews();
            linearReasonDetail.setOnClickListener(null);
            linearReasonDetail.setBackground(null);
            List<AttendanceDetail> abNormalDetails = null;
            if (mDetails != null && mDetails.size() > 0) {
                linearReason.removeAllViews();
                boolean bEmpty = true;
                for (int i = 0; i < mDetails.size(); i++) {
                    int nCategoryId = mDetails.get(i).getAttendance_category_id();
                    // Details in categories 2 and 4 are collected as they pass through the loop.
                    // This list later feeds the on-time calculation.
                    if (nCategoryId == 2 || nCategoryId == 4) {
                        if (abNormalDetails == null) {
                            abNormalDetails = new ArrayList<AttendanceDetail>();
                        }
                        abNormalDetails.add(mDetails.get(i));
                    }
                    TextView textView = (TextView) LayoutInflater.from(this).inflate(
                            R.layout.item_statistics_reason, null);
                    // Categories 1 to 4 each get a colored dot drawable. Any other id falls
                    // through to default and gets a row with no dot.
                    switch (nCategoryId) {
                    case 1:
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_red, 0,
                                0, 0);
                        break;
                    case 2:
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_yellow,
                                0, 0, 0);
                        break;
                    case 3:
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_pink, 0,
                                0, 0);
                        break;
                    case 4:
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_blue, 0,
                                0, 0);
                        break;
                    default:
                        break;
                    }
                    textView.setText(mDetails.get(i).getStatusDescription() + ": "
                            + mDetails.get(i).getTotal_days());
                    linearReason.addView(textView);

                    // The detail row becomes tappable if at least one detail has a non-null record
                    // list. If every record list is null, the arrow stays hidden and the row stays
                    // inert.
                    if (mDetails.get(i).getRecords() != null) {
                        bEmpty = false;
                    }
                }
                if (!bEmpty) {
                    reasonArrows.setVisibility(View.VISIBLE);
                    linearReasonDetail.setBackground(getResources().getDrawable(
                            R.drawable.bg_list_item));
                    linearReasonDetail.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AttendanceStatisticsActivity.this,
                                    AttendanceStatisticsDetailActivity.class);
                            // The whole mDetails list is passed on, not only the details that have
                            // records.
                            intent.putParcelableArrayListExtra("key.attendance.record", mDetails);
                            intent.putExtra("key.school.code", mSchoolCode);
                            startActivity(intent);
                        }
                    });
                }
            }

            // The rate is only computed when both totals are positive. Otherwise it is 0.
            if (result.getTotal_attendance_days() > 0 && result.getTotal_school_days() > 0) {
                // The cast to float comes before the division, so the quotient is not an integer
                // division. For example, 18 attended of 20 school days gives 18f / 20 * 100 = 90.
                attendancePrecentage = (float) result.getTotal_attendance_days()
                        / result.getTotal_school_days() * 100;
            } else {
                attendancePrecentage = 0;
            }

            if (abNormalDetails != null && abNormalDetails.size() > 0
                    && result.getTotal_attendance_days() > 0) {
                int lateDays = 0;
                for (int i = 0; i < abNormalDetails.size(); i++) {
                    // Example: with 18 attended days, and 2 days in category 2 plus 1 in category
                    // 4, lateDays is 3. The rate becomes 100 - 3 / 18 * 100, which is about 83.3.
                    lateDays += abNormalDetails.get(i).getTotal_days();
                }
                // Days in categories 2 and 4 are summed and their share of attended days is
                // taken from 100. With no such details, or no attended days, the rate is 100,
                // which later hides the on-time arrow and disables that row.
                onTimePrecentage = 100 - (float) lateDays / result.getTotal_attendance_days() * 100;
            } else {
                onTimePrecentage = 100;
            }

            // Any running animation is cancelled first. Otherwise two timers would both step the
            // same charts.
            if (timer != null) {
                timer.cancel();
            }
            // The task cancels this local timer, not the field. A newer load can replace the
            // field, and each task still stops its own timer.
            final Timer animationTimer = new Timer();
            timer = animationTimer;
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // TimerTask runs on a background thread, so the view updates are posted to the
                    // UI thread.
                    AttendanceStatisticsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Each chart grows by 1 per tick until it reaches its target. Ticks
                            // start after 1 ms and repeat every 10 ms, so a target of 90 takes
                            // about 90 ticks, roughly 0.9 s.
                            if (onTimeProgress.getProgress() < onTimePrecentage) {
                                onTimeProgress.setProgress(onTimeProgress.getProgress() + 1);
                            }

                            if (attendanceProgress.getProgress() < attendancePrecentage) {
                                attendanceProgress.setProgress(attendanceProgress.getProgress() + 1);
                            }

                            // The timer stops only when both charts have reached their targets. A
                            // chart that gets there first simply stops growing while the other one
                            // continues.
                            if (onTimeProgress.getProgress() >= onTimePrecentage
                                    && attendanceProgress.getProgress() >= attendancePrecentage) {
                                animationTimer.cancel();
                            }
                        }
                    });
                }
            }, 1, 10);

            // Both rows use the same listener class with the same day totals. ChartOnClickListener
            // tells the rows apart by view id.
            relativeAttendance.setOnClickListener(new ChartOnClickListener(result
                    .getTotal_attendance_days(), result.getTotal_school_days()));
            relativeOntime.setOnClickListener(new ChartOnClickListener(result
                    .getTotal_attendance_days(), result.getTotal_school_days()));

            // A full 100 percent rate hides the arrow and disables the row, so there is no
            // drill-down when there is nothing below 100 to show. For example, 20 of 20 days gives
            // exactly 100.
            if (attendancePrecentage == 100) {
                attendanceArrows.setVisibility(View.INVISIBLE);
                relativeAttendance.setEnabled(false);
            } else {
                attendanceArrows.setVisibility(View.VISIBLE);
                relativeAttendance.setEnabled(true);
            }

            if (onTimePrecentage == 100) {
                ontimeArrows.setVisibility(View.INVISIBLE);
                relativeOntime.setEnabled(false);
            } else {
                ontimeArrows.setVisibility(View.VISIBLE);
                relativeOntime.setEnabled(true);
            }
        } else {
            // Empty state: all drill-downs are disabled, the month title is used, and the total
            // reads 0. The date text still uses whatever range is stored, which can be blank.
            reasonArrows.setVisibility(View.INVISIBLE);
            ontimeArrows.setVisibility(View.INVISIBLE);
            attendanceArrows.setVisibility(View.INVISIBLE);
            relativeAttendance.setEnabled(false);
            relativeOntime.setEnabled(false);

            textViewStatisticsTitle.setText(getString(R.string.title_attendance_month_summary));
            textViewStatisticsDate.setText(getDateRange(mStartTime, mEndTime));
            textViewTotalDay.setText(getString(R.string.label_accumulate_school_days) + "0");
            linearReason.removeAllViews();

            onTimeProgress.setProgress(0);
            attendanceProgress.setProgress(0);
        }

        DialogUtils.dismiss(mDialog);
    }

    /**
     * The popup's top edge sits under the action bar. Its y value is the top of the visible window
     * frame plus the action bar's height.
     */
    private void popUpWindow() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int y = frame.top + linearActionbar.getHeight();

        // A fresh view is inflated on each call and passed to showAtLocation as the parent.
        View parentView = getLayoutInflater().inflate(R.layout.activity_main, null);

        // The popup and its list are built once and reused on later taps. Because it is focusable
        // and touchable outside, with an empty drawable as its background, a tap outside the popup
        // closes it.
        if (mPopWindow == null) {
            WrapWidthListView listView = new WrapWidthListView(this);
            listView.setBackgroundColor(Color.rgb(48, 48, 48));
            listView.setAdapter(ArrayAdapter.createFromResource(this, R.array.statistics_type,
                    R.layout.simple_dropdown_item));
            listView.setOnItemClickListener(this);

            mPopWindow = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            mPopWindow.setOutsideTouchable(true);
            mPopWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        }
        mPopWindow.showAtLocation(parentView, Gravity.TOP | Gravity.RIGHT, 0, y);
    }

    private long[] getStartAndEndTime(Calendar calendar) {
        // The start is set to the first day of the month at 00:00:00 and converted to seconds.
        // Dividing by 1000 drops any leftover milliseconds.
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long startTime = calendar.getTimeInMillis() / 1000;

        // The end is set to the last day of the same month at 23:59:59. The month has the right
        // length because getActualMaximum is used; for example, a 30-day month ends on day 30.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        long endTime = calendar.getTimeInMillis() / 1000;

        // For the current month, the end is clipped to the present second, so the range never
        // reaches into the future.
        if (endTime > System.currentTimeMillis() / 1000) {
            endTime = System.currentTimeMillis() / 1000;
        }

        return new long[] { startTime, endTime };
    }

    private SpannableString getDateRange(long startTime, long endTime) {
        // A 0 at either end gives an empty text, which is what the error path shows before any
        // range is set.
        if (startTime == 0 || endTime == 0) {
            return new SpannableString("");
        }

        // Both calendars are clones of the current one, so each keeps the default time zone and
        // locale while taking its own instant.
        Calendar currentCalendar = Calendar.getInstance();
        Calendar startCalendar = (Calendar) currentCalendar.clone();
        startCalendar.setTimeInMillis(startTime * 1000);
        Calendar endCalendar = (Calendar) currentCalendar.clone();
        endCalendar.setTimeInMillis(endTime * 1000);

        StringBuilder sb = new StringBuilder();
        // If the end falls in the current month, the day shown is the end's own day, which is
        // today after clipping. Otherwise the day shown is the last day of the end's month.
        if (currentCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)
                && currentCalendar.get(Calendar.MONTH) == endCalendar.get(Calendar.MONTH)) {
            sb.append(endCalendar.get(Calendar.DAY_OF_MONTH));
        } else {
            sb.append(endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }

        // The suffix follows English ordinals: 1, 21 and 31 get "st", and 11 gets "th" because of
        // the "11" check. For example, 22 becomes "22nd" and 13 becomes "13th".
        if (sb.toString().endsWith("1") && !sb.toString().endsWith("11")) {
            sb.append("st");
        } else if (sb.toString().endsWith("2") && !sb.toString().endsWith("12")) {
            sb.append("nd");
        } else if (sb.toString().endsWith("3") && !sb.toString().endsWith("13")) {
            sb.append("rd");
        } else {
            sb.append("th");
        }
        // The start is always printed as "1st" of its month, whatever day mStartTime actually
        // falls on.
        SpannableString timeRange = new SpannableString("1st "
                + CommonUtils.getDisplayMonthShortName(startCalendar) + "  "
                + getString(R.string.title_attendance_to) + "  " + sb.toString() + " "
                + CommonUtils.getDisplayMonthShortName(endCalendar));
        // Characters 1 to 3 are the "st" of "1st". The end span, from length-6 to length-3, covers
        // the two-letter suffix and the space after it. Those offsets are correct only when the
        // month short name has exactly three characters.
        timeRange.setSpan(new AbsoluteSizeSpan(13, true), 1, 3,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeRange.setSpan(new AbsoluteSizeSpan(13, true), timeRange.length() - 6,
                timeRange.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeRange.setSpan(new SuperscriptSpan(), 1, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeRange.setSpan(new SuperscriptSpan(), timeRange.length() - 6, timeRange.length() - 3,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return timeRange;
    }

    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        // The timer is cancelled so its task does not keep posting progress updates to a destroyed
        // activity.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is closed first. The tapped position is not read, so every list item opens the
        // same date selector.
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
        Intent intent = new Intent(this, DateSelectorActivity.class);
        intent.putExtra("key.school.code", mSchoolCode);
        // The current start time is sent along, along with date type 1, for the selector.
        intent.putExtra("key.date.type", 1);
        intent.putExtra("key.current.time", mStartTime);

        startActivityForResult(intent, SELECT_DATE_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case SELECT_DATE_CODE:
            if (resultCode == Activity.RESULT_OK) {
                // The view scrolls back to the top so that the new title and charts are visible
                // when the reload finishes.
                scrollRoot.smoothScrollTo(0, 0);
                long startTime = data.getLongExtra("key.start.time", 0);
                long endTime = data.getLongExtra("key.end.time", 0);
                // A result with either time at 0 is ignored, and the current data stays on screen.
                if (startTime == 0 || endTime == 0) {
                    return;
                }
                // A new dialog is created only if none is showing, so repeated selections do not
                // stack dialogs.
                if (mDialog == null || !mDialog.isShowing()) {
                    mDialog = ProgressDialog.show(this, null, null, true, false);
                    mDialog.setContentView(R.layout.progressdialog);
                }
                mStartTime = startTime;
                mEndTime = endTime;
                getStatisticsData(startTime, endTime);
            }
            break;

        default:
            break;
        }
    }

    /**
     * @Description:进入准时率与出勤率报表界面监听器
     */
    class ChartOnClickListener implements View.OnClickListener {
        /**
         * The day totals are captured when paddingData binds the listener, so a click sends the
         * totals of the load that created it.
         */
        private int attendanceDay;
        private int schoolDay;

        public ChartOnClickListener(int attendDay, int schoolDay) {
            this.attendanceDay = attendDay;
            this.schoolDay = schoolDay;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AttendanceStatisticsActivity.this,
                    AttendanceRateActivity.class);
            // The on-time row sends categories 2 and 4 with rate type 1. Any other view sends
            // categories 2 and 4 with rate type 0, plus the school-day total.
            switch (v.getId()) {
            case R.id.relative_on_time:
                ArrayList<AttendanceDetail> records = new ArrayList<AttendanceDetail>();
                for (int i = 0; i < mDetails.size(); i++) {
                    int type = mDetails.get(i).getAttendance_category_id();
                    if (type == 2 || type == 4) {
                        records.add(mDetails.get(i));
                    }
                }
                intent.putExtra("key.rate_type", Constants.TYPE_ON_TIME_RATE);
                intent.putExtra("key.attendance.days", attendanceDay);
                intent.putParcelableArrayListExtra("key.attendance.record", records);
                break;
            default:
                records = new ArrayList<AttendanceDetail>();
                // The null check in the loop condition means no details gives an empty record list
                // rather than a skipped extra.
                for (int i = 0; mDetails != null && i < mDetails.size(); i++) {
                    int type = mDetails.get(i).getAttendance_category_id();
                    if (type == 2 || type == 4) {
                        records.add(mDetails.get(i));
                    }
                }
                intent.putExtra("key.rate_type", Constants.TYPE_ATTENDANCE_RATE);
                intent.putExtra("key.attendance.days", attendanceDay);
                intent.putExtra("key.school.days", schoolDay);
                intent.putParcelableArrayListExtra("key.attendance.record", records);
                break;
            }
            startActivity(intent);
        }
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // A failed session renewal closes this screen and reports RESULT_CANCELED to whoever
        // started it. A successful renewal changes nothing here.
        if (!success) {
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    public void onNoRelation(Child children) {
        // The Child argument is not read; any no-relation callback simply closes the screen.
        this.finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // The upgrade dialog is delegated to the application object, with this activity as its
        // host.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
