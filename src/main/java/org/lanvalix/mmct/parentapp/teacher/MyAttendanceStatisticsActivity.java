/*
 * Shows a teacher's attendance statistics for one date range. onCreate reads a teacher id, a
 * school code and a Calendar from the intent, turns that month into start and end epoch seconds
 * capped at now, shows a spinner and asks the portal adapter for statistics. The callback hands
 * the response to paddingData, which fills the title, the date range, the school-day count and a
 * reason list, then animates two donut charts toward computed percentages with a Timer and closes
 * the spinner. mStartTime, mEndTime and mDetails persist between loads and are read by later taps:
 * chart taps open a rate screen, the reason row opens a detail screen, and the menu popup opens a
 * date selector whose result reloads the data with new bounds.
 */
package org.lanvalix.mmct.parentapp.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

import org.lanvalix.mmct.parentapp.DateSelectorActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MyAttendanceDetail;
import org.lanvalix.mmct.parentapp.model.MyAttendanceReplyStatistics;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.DonutProgress;
import org.lanvalix.mmct.parentapp.ui.WrapWidthListView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.Constants;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

public class MyAttendanceStatisticsActivity extends Activity implements AdapterView.OnItemClickListener, ParentApp.ParentAppListener
{
    /**
     * onActivityResult reloads data only when the returned request code equals this value and the
     * result is RESULT_OK.
     */
    public static final int SELECT_DATE_CODE = 20001;
    
    /**
     * Spinner shown while a request is in flight; paddingData dismisses it at its end, and the
     * failure callback also dismisses it.
     */
    private ProgressDialog mDialog;
    
    /**
     * Built on the first menu tap and reused on later taps.
     */
    private PopupWindow mPopWindow;
    
    /**
     * Its height, added to the status bar height, sets how far down the popup appears.
     */
    private LinearLayout linearActionbar;
    
    private DonutProgress onTimeProgress, attendanceProgress;
    
    private TextView textViewStatisticsTitle, textViewStatisticsDate, textViewTotalDay;
    
    private ImageView reasonArrows, ontimeArrows, attendanceArrows;
    
    private LinearLayout linearReason, linearReasonDetail;
    
    private RelativeLayout relativeAttendance, relativeOntime;
    
    private ScrollView scrollRoot;
    
    /**
     * Detail records from the last successful response; the reason-row and chart click listeners
     * read this field when tapped, so they use the most recent load.
     */
    private ArrayList<MyAttendanceDetail> mDetails;
    
    /**
     * Zero means no id arrived in the intent, and onCreate then skips the server call.
     */
    private int mteacherId = 0;
    
    /**
     * Target values for the donut animation, normally 0 to 100; on-time falls back to 100 when no
     * category 2 or 4 days are counted.
     */
    private float onTimePrecentage = 0, attendancePrecentage = 0;
    
    /**
     * Range start in epoch seconds; multiplied by 1000 before going into a Calendar and passed to
     * the date selector as its current time.
     */
    private long mStartTime;
    
    /**
     * Latest animation timer, kept so a reload or onDestroy can cancel it.
     */
    private Timer timer;
    
    private String mSchoolCode;
    
    /**
     * Range end in epoch seconds, from the month end capped at now or from the date selector.
     */
    private long mEndTime;
    
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers for the session, relation and upgrade callbacks below; onDestroy removes the
        // registration.
        ParentApp.getInstance().addListener(this);
        // Must run before paddingData, which the else branch calls synchronously and which writes
        // to the views found in initView.
        initView();
        // Missing extras fall back to 0 and null, which fail the check below.
        mteacherId = getIntent().getIntExtra("key.studeng.id", 0);
        mSchoolCode = getIntent().getStringExtra("key.school.code");
        Calendar mCalendar = (Calendar) getIntent().getSerializableExtra("key.calendar");
        // All three inputs are needed to build the request; otherwise an alert is shown with the
        // empty layout and no server call is made.
        if (mteacherId != 0 && !TextUtils.isEmpty(mSchoolCode) && mCalendar != null)
        {
            // The final false makes the spinner non-cancelable, so the user cannot dismiss it
            // while loading.
            mDialog = ProgressDialog.show(this, null, null, true, false);
            mDialog.setContentView(R.layout.progressdialog);
            // Mutates the passed calendar. For a calendar in March it yields March 1 00:00:00 to
            // March 31 23:59:59 in seconds, or the current time if that comes earlier.
            long[] result = getStartAndEndTime(mCalendar);
            mStartTime = result[0];
            mEndTime = result[1];
            // The spinner stays up until the callback reaches paddingData.
            getStatisticsData(mStartTime, mEndTime);
        }
        else
        {
            ParentApp.showAlert(MyAttendanceStatisticsActivity.this, R.string.alert_server_no_response, false);
            // mStartTime and mEndTime are still 0 here, so the date line comes out empty.
            paddingData(null, true);
        }
    }
    
    /**
     * Call server API to get statistics data
     */
    @SuppressLint("SimpleDateFormat")
    private void getStatisticsData(long start_time, long end_time)
    {
        // Requests statistics for this school and teacher over the given range in seconds; the
        // answer arrives through the PortalCallback below.
        ParentApp.getPortalAdapter().getTeacherAttendanceReplyStatistics(mSchoolCode, mteacherId, 0, start_time, end_time,
                new PortalAdapter.PortalCallback<MyAttendanceReplyStatistics>()
                {
                    @Override
                    public void onSuccess(MyAttendanceReplyStatistics result)
                    {
                        // A null body is treated like an error and shows the empty state, but
                        // without an alert.
                        if (result != null)
                        {
                            paddingData(result, false);
                        }
                        else
                        {
                            paddingData(null, true);
                        }
                    }
                    
                    @Override
                    public void onFailure(int statusCode, String message)
                    {
                        // The empty state is drawn before the alert appears.
                        paddingData(null, true);
                        DialogUtils.dismiss(mDialog);
                        // -2 and -1 map to fixed server and network alerts; any other code shows
                        // the general alert with the server message.
                        if (statusCode == -2)
                        {
                            ParentApp.showAlert(MyAttendanceStatisticsActivity.this, R.string.alert_server_no_response, false);
                        }
                        else if (statusCode == -1)
                        {
                            ParentApp.showAlert(MyAttendanceStatisticsActivity.this, R.string.alert_network_error, false);
                        }
                        else
                        {
                            ParentApp.showGeneralAlert(MyAttendanceStatisticsActivity.this, statusCode, message, false);
                        }
                    }
                });
    }
    
    @SuppressLint("InflateParams")
    private void initView()
    {
        // The form layout supplies the action bar and a content frame; the statistics layout is
        // inflated on its own and added to that frame below.
        setContentView(R.layout.activity_form);
        // Inflated with no parent, so the frame supplies its layout params when it is added.
        View statisticsView = LayoutInflater.from(this).inflate(R.layout.activity_statistics, null);
        linearActionbar = (LinearLayout) findViewById(R.id.linear_actionbar);
        TextView titleView = (TextView) findViewById(R.id.textView_form_title);
        Button prevButton = (Button) findViewById(R.id.textView_form_action_prev);
        Button nextButton = (Button) findViewById(R.id.textView_form_action_next);
        ImageView nextIcon = (ImageView) findViewById(R.id.imageView_form_action_next);
        
        // get view
        scrollRoot = (ScrollView) statisticsView.findViewById(R.id.scroll_root);
        onTimeProgress = (DonutProgress) statisticsView.findViewById(R.id.on_time_rate_progress);
        attendanceProgress = (DonutProgress) statisticsView.findViewById(R.id.attendance_rate_progress);
        textViewStatisticsTitle = (TextView) statisticsView.findViewById(R.id.textView_statistics_title);
        textViewStatisticsDate = (TextView) statisticsView.findViewById(R.id.textView_statistics_date);
        textViewTotalDay = (TextView) statisticsView.findViewById(R.id.textView_total_day);
        reasonArrows = (ImageView) statisticsView.findViewById(R.id.button_reason);
        ontimeArrows = (ImageView) statisticsView.findViewById(R.id.button_ontime);
        attendanceArrows = (ImageView) statisticsView.findViewById(R.id.button_attendance);
        linearReason = (LinearLayout) statisticsView.findViewById(R.id.linear_reason_layout);
        linearReasonDetail = (LinearLayout) statisticsView.findViewById(R.id.linear_detail_reason);
        relativeAttendance = (RelativeLayout) statisticsView.findViewById(R.id.relative_attendance);
        relativeOntime = (RelativeLayout) statisticsView.findViewById(R.id.relative_on_time);
        
        // set view
        titleView.setText(R.string.label_stitistics_summary);
        // The "<" button finishes the activity; the text next button is hidden in favour of the
        // dot icon, which opens the popup.
        prevButton.setText("<");
        nextButton.setVisibility(View.GONE);
        nextIcon.setVisibility(View.VISIBLE);
        nextIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_dot));
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.frameLayout_form_content);
        contentLayout.addView(statisticsView);
        
        // set listener
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
        
        nextIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                popUpWindow();
            }
        });
    }
    
    /**
     * make layout appear dynamically
     */
    @SuppressLint("HandlerLeak")
    private void paddingData(MyAttendanceReplyStatistics result, boolean isError)
    {
        // clear whole screen
        onTimeProgress.setProgress(0);
        // Both charts restart from zero on every load, so the animation always climbs from the
        // bottom.
        attendanceProgress.setProgress(0);
        // Collects details in categories 2 and 4 for the on-time rate; it stays null when there
        // are none.
        List<MyAttendanceDetail> mOnTimeRecords = null;
        // The success branch needs a response, no error flag and a non-null inner result; anything
        // else falls to the empty-state branch.
        if (result != null && !isError && result.getResult() != null)
        {
            MyAttendanceReplyStatistics.Result mResult = result.getResult();
            // The cast needs the list to be an ArrayList; this same reference is later passed as a
            // parcelable extra.
            mDetails = (ArrayList<MyAttendanceDetail>) mResult.getDetails();
            // Times are in seconds, so 24*60*60*31 = 2,678,400 is 31 days. A full March spans
            // 2,678,399 seconds and gets the month title; a longer range gets the semester title.
            if ((mEndTime - mStartTime) > (24 * 60 * 60 * 31))
            {
                textViewStatisticsTitle.setText(getString(R.string.title_attendance_semester_summary));
            }
            else
            {
                // display the title
                StringBuilder mTitle = new StringBuilder();
                Calendar mCalendar = Calendar.getInstance();
                // Seconds are turned into milliseconds for Calendar.
                mCalendar.setTimeInMillis(mStartTime * 1000);
                // Chinese month names are joined directly to the label; English adds a space
                // first.
                if (Locale.getDefault().getLanguage().equals("zh"))
                {
                    mTitle.append(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.CHINESE));
                }
                else
                {
                    mTitle.append(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH));
                    mTitle.append(" ");
                }
                mTitle.append(getString(R.string.label_stitistics_summary));
                textViewStatisticsTitle.setText(mTitle.toString());
            }
            // day of month of statistics
            textViewStatisticsDate.setText(getDateRange(mStartTime, mEndTime));
            
            // total school days
            textViewTotalDay.setText(getString(R.string.label_accumulate_school_days) + mResult.getTotal_school_days());
            
            // hide reason detail
            reasonArrows.setVisibility(View.INVISIBLE);
            // dynamically add reason layout by details list, and change the icon of arrow
            linearReason.removeAllViews();
            // Clears the click handler and background left by an earlier load, so a reload without
            // records leaves the row inert.
            linearReasonDetail.setOnClickListener(null);
            linearReasonDetail.setBackground(null);
            
            // A null or empty list leaves the reason list empty and its arrow hidden.
            if (mDetails != null && mDetails.size() > 0)
            {
                linearReason.removeAllViews();
                // Becomes false once any detail has a non-null records list, and false enables the
                // tappable detail row below.
                boolean mHasDetail = true;
                mOnTimeRecords = null;
                for (int index = 0; index < mDetails.size(); index++)
                {
                    int reason = mDetails.get(index).getAttendance_category_id();
                    // Categories 2 and 4 are the ones that count against the on-time rate.
                    if (reason == 2 || reason == 4)
                    {
                        if (mOnTimeRecords == null)
                        {
                            mOnTimeRecords = new ArrayList<MyAttendanceDetail>();
                        }
                        mOnTimeRecords.add(mDetails.get(index));
                    }
                    TextView mTextView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_statistics_reason, null);
                    // Categories 1 to 4 each get a coloured dot; any other id gets no drawable.
                    switch (reason)
                    {
                        case 1:
                            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_red, 0, 0, 0);
                            break;
                        case 2:
                            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_yellow, 0, 0, 0);
                            break;
                        case 3:
                            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_pink, 0, 0, 0);
                            break;
                        case 4:
                            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_blue, 0, 0, 0);
                            break;
                    }
                    
                    // Each row reads the status description, a colon and the day count, for
                    // example "...: 3".
                    mTextView.setText(mDetails.get(index).getStatusDescription() + ": " + mDetails.get(index).getTotal_days());
                    linearReason.addView(mTextView);
                    if (mDetails.get(index).getRecords() != null)
                    {
                        mHasDetail = false;
                    }
                }
                
                // The row is tappable only if at least one detail carried records.
                if (!mHasDetail)
                {
                    reasonArrows.setVisibility(View.VISIBLE);
                    linearReasonDetail.setBackground(getResources().getDrawable(R.drawable.bg_list_item));
                    linearReasonDetail.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(MyAttendanceStatisticsActivity.this, MyAttendanceStatisticsDetailActivity.class);
                            // The whole mDetails list is passed, including entries without
                            // records.
                            intent.putParcelableArrayListExtra("key.my.attendance.record", mDetails);
                            intent.putExtra("key.school.code", mSchoolCode);
                            startActivity(intent);
                        }
                    });
                }
            }
            
            
            // attendance percentage = total_attendance_days / total_school_days.
            if (mResult.getTotal_attendance_days() > 0 && mResult.getTotal_school_days() > 0)
            {
                // Casting before dividing avoids integer truncation; 18 attendance days out of 20
                // school days gives 90.
                attendancePrecentage = (float) mResult.getTotal_attendance_days() / mResult.getTotal_school_days() * 100;
            }
            else
            {
                // Zero school days or zero attendance days gives 0 and avoids a division by zero.
                attendancePrecentage = 0;
            }
            
            // ontime percentage = 100 - total days of categories 2 and 4 / total attendance days
            if (mOnTimeRecords != null && mOnTimeRecords.size() > 0 && mResult.getTotal_attendance_days() > 0)
            {
                int onTimeDays = 0;
                int size = mOnTimeRecords.size();
                for (int i = 0; i < size; i++)
                {
                    // Adds up the days of every category 2 and 4 detail.
                    onTimeDays += mOnTimeRecords.get(i).getTotal_days();
                }
                // The on-time rate is 100 minus the share of category 2 and 4 days in attendance
                // days. For example, 3 such days over 20 attendance days gives 85.
                onTimePrecentage = 100 - (float) onTimeDays / mResult.getTotal_attendance_days() * 100;
            }
            else
            {
                // With no category 2 or 4 details, or with zero attendance days, the on-time rate
                // shows 100.
                onTimePrecentage = 100;
            }
            
            /**
             * set the ontime percentage and attendance percentage dynamically
             */
            if (timer != null)
            {
                // Stops the animation from a previous load so two timers do not step the same
                // charts.
                timer.cancel();
            }
            // A final local lets the task cancel its own timer even after the field points to a
            // newer one.
            final Timer mTimer = new Timer();
            timer = mTimer;
            // The first tick comes after 1 ms and then every 10 ms, so reaching 90 takes about 90
            // ticks, roughly 0.9 s.
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // TimerTask runs on a background thread, so view changes are posted to the UI
                    // thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Each tick raises each chart by 1 until it reaches its target.
                            if (onTimeProgress.getProgress() < onTimePrecentage)
                            {
                                onTimeProgress.setProgress(onTimeProgress.getProgress() + 1);
                            }
                            if (attendanceProgress.getProgress() < attendancePrecentage)
                            {
                                attendanceProgress.setProgress(attendanceProgress.getProgress() + 1);
                            }
                            // The timer stops only when both charts are at or past their targets;
                            // a chart that gets there first just stays put.
                            if (onTimeProgress.getProgress() >= onTimePrecentage
                                    && attendanceProgress.getProgress() >= attendancePrecentage)
                            {
                                mTimer.cancel();
                            }
                        }
                    });
                }
            }, 1, 10);
            
            // Both listeners get the same counts; onClick tells the charts apart by view id.
            relativeAttendance.setOnClickListener(new ChartOnClickListener(mResult.getTotal_attendance_days(), mResult.getTotal_school_days()));
            relativeOntime.setOnClickListener(new ChartOnClickListener(mResult.getTotal_attendance_days(), mResult.getTotal_school_days()));
            
            // whether display the arrows
            if (attendancePrecentage == 100)
            {
                attendanceArrows.setVisibility(View.INVISIBLE);
                relativeAttendance.setEnabled(false);
            }
            else
            {
                attendanceArrows.setVisibility(View.VISIBLE);
                relativeAttendance.setEnabled(true);
            }
            
            // Reaches 100 when no category 2 or 4 days were counted.
            if (onTimePrecentage == 100)
            {
                ontimeArrows.setVisibility(View.INVISIBLE);
                relativeOntime.setEnabled(false);
            }
            else
            {
                ontimeArrows.setVisibility(View.VISIBLE);
                relativeOntime.setEnabled(true);
            }
        }
        else
        {
            // The empty state hides all arrows, disables both charts, shows the month title and a
            // school-day count of 0.
            reasonArrows.setVisibility(View.INVISIBLE);
            ontimeArrows.setVisibility(View.INVISIBLE);
            attendanceArrows.setVisibility(View.INVISIBLE);
            relativeAttendance.setEnabled(false);
            relativeOntime.setEnabled(false);
            textViewStatisticsTitle.setText(getString(R.string.title_attendance_month_summary));
            // If both times are still 0, as after a failed onCreate, this sets empty text.
            textViewStatisticsDate.setText(getDateRange(mStartTime, mEndTime));
            textViewTotalDay.setText(getString(R.string.label_accumulate_school_days) + "0");
            linearReason.removeAllViews();
            onTimeProgress.setProgress(0);
            attendanceProgress.setProgress(0);
        }
        // Runs on both branches, so every load path closes the spinner.
        DialogUtils.dismiss(mDialog);
    }
    
    /**
     * Opens MyAttendanceRateActivity for the tapped chart. The day counts are fixed when the
     * listener is built, but the detail list is read from mDetails at click time.
     */
    class ChartOnClickListener implements View.OnClickListener
    {
        private int attendanceDay;
        
        private int schoolDay;
        
        public ChartOnClickListener(int attendanceDay, int schoolDay)
        {
            this.attendanceDay = attendanceDay;
            this.schoolDay = schoolDay;
        }
        
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(MyAttendanceStatisticsActivity.this, MyAttendanceRateActivity.class);
            // The on-time chart passes details of categories 2 and 4 with rate type 1. The
            // attendance chart passes categories 2 and 4 with rate type 0, plus the school day
            // count.
            if (v.getId() == R.id.relative_on_time)
            {
                List<MyAttendanceDetail> list = new ArrayList<MyAttendanceDetail>();
                for (int i = 0; i < mDetails.size(); i++)
                {
                    int type = mDetails.get(i).getAttendance_category_id();
                    if (type == 2 || type == 4)
                    {
                        list.add(mDetails.get(i));
                    }
                }
                // The on-time chart passes its rate type and the attendance days, but not the
                // school days.
                intent.putExtra("key.rate_type", Constants.TYPE_ON_TIME_RATE);
                intent.putExtra("key.attendance.days", attendanceDay);
                intent.putParcelableArrayListExtra("key.my.attendance.record", (ArrayList<MyAttendanceDetail>) list);
            }
            else
            {
                List<MyAttendanceDetail> list = new ArrayList<MyAttendanceDetail>();
                // The null check in the loop condition turns a missing list into an empty extra.
                for (int i = 0; mDetails != null && i < mDetails.size(); i++)
                {
                    int type = mDetails.get(i).getAttendance_category_id();
                    if (type == 2 || type == 4)
                    {
                        list.add(mDetails.get(i));
                    }
                }
                intent.putExtra("key.rate_type", Constants.TYPE_ATTENDANCE_RATE);
                intent.putExtra("key.attendance.days", attendanceDay);
                // Only the attendance chart also passes the school-day count.
                intent.putExtra("key.school.days", schoolDay);
                intent.putParcelableArrayListExtra("key.my.attendance.record", (ArrayList<MyAttendanceDetail>) list);
            }
            startActivity(intent);
        }
    }
    
    /**
     * show the dialog of the setting
     */
    @SuppressLint("InflateParams")
    private void popUpWindow()
    {
        // get the height of status bar
        Rect frame = new Rect();
        // The top of the visible display frame equals the status bar height.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusHeight = frame.top;
        
        // This places the popup just under the action bar.
        int height = statusHeight + linearActionbar.getHeight();
        View rootView = getLayoutInflater().inflate(R.layout.activity_main, null);
        if (mPopWindow == null)
        {
            // The list comes from the statistics_type string array, and item taps go to
            // onItemClick.
            WrapWidthListView moreView = new WrapWidthListView(this);
            moreView.setBackgroundColor(Color.rgb(48, 48, 48));
            moreView.setAdapter(ArrayAdapter.createFromResource(this, R.array.statistics_type, R.layout.simple_dropdown_item));
            moreView.setOnItemClickListener(this);
            mPopWindow = new PopupWindow(moreView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            // Setting a background drawable together with outside-touchable lets a tap outside the
            // popup close it.
            mPopWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            mPopWindow.setOutsideTouchable(true);
            mPopWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        }
        // Anchored to the top-right corner and moved down by the height computed above.
        mPopWindow.showAtLocation(rootView, Gravity.RIGHT | Gravity.TOP, 0, height);
    }
    
    /**
     * get start time and end time
     * @param calendar,according to the calendar,we can get this month and its first day or last day .
     * @return start and end time
     */
    private long[] getStartAndEndTime(Calendar calendar)
    {
        // start time
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        // Milliseconds are not reset; the division by 1000 below drops them from the seconds
        // value.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        
        // Epoch seconds, the unit the portal request and the rest of this class use.
        long start_time = calendar.getTimeInMillis() / 1000;
        
        // end time
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The end is the last second of the same month, reached by setting the day to that month's
        // actual maximum.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        long end_time = calendar.getTimeInMillis() / 1000;
        
        // the end time is no later than now
        end_time = end_time > (System.currentTimeMillis() / 1000) ? (System.currentTimeMillis() / 1000) : end_time;
        // A month that is still running ends at the current second, not at its last day.
        return (new long[] { start_time, end_time });
    }
    
    /**
     * build the displayed date range, from the 1st of the start month to the end day
     */
    private SpannableString getDateRange(long startTime, long endTime)
    {
        // If either bound is zero, the result is an empty string.
        if (startTime != 0 && endTime != 0)
        {
            Calendar current = Calendar.getInstance();
            // The clones share the current time zone and locale, and current is also used to test
            // whether the end falls in this month.
            Calendar start = (Calendar) current.clone();
            Calendar end = (Calendar) current.clone();
            start.setTimeInMillis(startTime * 1000);
            end.setTimeInMillis(endTime * 1000);
            
            StringBuilder dayOfEndMonth = new StringBuilder();
            
            // if the end time is in the current month, use its day of month, otherwise the last day of that month
            if (current.get(Calendar.YEAR) == end.get(Calendar.YEAR) && current.get(Calendar.MONTH) == end.get(Calendar.MONTH))
            {
                // During the current month the end day is today's date, matching the cap to now
                // applied in getStartAndEndTime.
                dayOfEndMonth.append(end.get(Calendar.DAY_OF_MONTH));
            }
            else
            {
                dayOfEndMonth.append(end.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
            
            // get the complete value day of month
            if (dayOfEndMonth.toString().endsWith("1") && !dayOfEndMonth.toString().endsWith("11"))
            {
                // 21 gives "21st" and 11 gives "11th"; likewise 22 gives "22nd", 12 gives "12th",
                // 13 gives "13th" and 30 gives "30th".
                dayOfEndMonth.append("st");
            }
            else if (dayOfEndMonth.toString().endsWith("2") && !dayOfEndMonth.toString().endsWith("12"))
            {
                dayOfEndMonth.append("nd");
            }
            else if (dayOfEndMonth.toString().endsWith("3") && !dayOfEndMonth.toString().endsWith("13"))
            {
                dayOfEndMonth.append("rd");
            }
            else
            {
                dayOfEndMonth.append("th");
            }
            
            // The start always reads "1st" before the short month name of start, whatever day
            // startTime falls on.
            SpannableString ss = new SpannableString("1st " + CommonUtils.getDisplayMonthShortName(start) + "  " +
                    getString(R.string.title_attendance_to) + "  " + dayOfEndMonth.toString() + " " +
                    CommonUtils.getDisplayMonthShortName(end));
            // Indices 1 to 3 cover the "st" of the leading "1st", shown at 13 dp.
            ss.setSpan(new AbsoluteSizeSpan(13, true), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Counted from the end; with a three-letter month, as in "30th Mar", length-6 to
            // length-3 covers "th " just before the month name.
            ss.setSpan(new AbsoluteSizeSpan(13, true), ss.length() - 6, ss.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Raises the same "st" as the size span above.
            ss.setSpan(new SuperscriptSpan(), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new SuperscriptSpan(), ss.length() - 6, ss.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }
        else
        {
            return new SpannableString("");
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Undoes the registration made in onCreate.
        ParentApp.getInstance().removeListener(this);
        if (timer != null)
        {
            // Stops the animation so no ticks are posted after the activity is destroyed.
            timer.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position is not checked, so every popup item opens the date selector.
        if (mPopWindow != null && mPopWindow.isShowing())
        {
            mPopWindow.dismiss();
        }
        Intent intent = new Intent(this, DateSelectorActivity.class);
        // call date selector by date mode
        intent.putExtra("key.school.code", mSchoolCode);
        // Passes date type 1 and the current range start, so the selector opens on the month being
        // shown.
        intent.putExtra("key.date.type", 1);
        intent.putExtra("key.current.time", mStartTime);
        startActivityForResult(intent, SELECT_DATE_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_DATE_CODE && resultCode == RESULT_OK)
        {
            // Scrolls back to the top so the refreshed charts are visible.
            scrollRoot.smoothScrollTo(0, 0);
            long startTime = data.getLongExtra("key.start.time", 0);
            long endTime = data.getLongExtra("key.end.time", 0);
            // Missing extras default to 0, and the result is then ignored.
            if (startTime != 0 && endTime != 0)
            {
                // Reuses a spinner that is already showing instead of stacking a second one.
                if (mDialog == null || !mDialog.isShowing())
                {
                    mDialog = ProgressDialog.show(this, null, null, true, false);
                    mDialog.setContentView(R.layout.progressdialog);
                }
                // The new bounds are stored before the request because paddingData reads them for
                // the title and the date range.
                mStartTime = startTime;
                mEndTime = endTime;
                getStatisticsData(startTime, endTime);
            }
        }
    }
    
    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume)
    {
        if (success == false)
        {
            // A failed session renewal closes this screen with RESULT_CANCELED; a successful one
            // changes nothing.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
    @Override
    public void onNoRelation(Child child)
    {
        // Closes the screen whatever child is passed in.
        finish();
    }
    
    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade)
    {
        // Passes the flag to ParentApp, which shows the upgrade dialog over this activity.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
