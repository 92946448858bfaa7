/*
 * Shows an attendance-rate or on-time-rate summary built only from values carried in the launching
 * Intent; nothing is loaded here. onCreate registers with the shared ParentApp listener list,
 * builds the frame through initView, then adds one legend line and one chart block for each
 * attendance detail. onDestroy undoes the registration. The listener callbacks close the screen
 * when the session cannot be renewed or the child relation is gone, and show the upgrade dialog
 * when asked.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.AttendanceDetail;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Percentage;
import org.lanvalix.mmct.parentapp.ui.CircleProgress;
import org.lanvalix.mmct.parentapp.utils.Constants;

public class AttendanceRateActivity extends Activity implements ParentApp.ParentAppListener {
    /**
     * These four views are assigned in initView and stay null until it has run.
     */
    private LinearLayout linearReason;
    private LinearLayout linearChart;
    private TextView tvTotalDay;
    private TextView textViewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParentApp.getInstance().addListener(this);
        // Must run before the switch below, since it assigns textViewTitle and tvTotalDay, which
        // would otherwise be null.
        initView();
        // Missing extras fall back to the attendance-rate type and zero days, so a bare Intent
        // shows the label followed by "0/0".
        int type=getIntent().getIntExtra("key.rate_type",Constants.TYPE_ATTENDANCE_RATE);
        int attendance_days=getIntent().getIntExtra("key.attendance.days",0);
        int total_school_days=getIntent().getIntExtra("key.school.days",0);
        ArrayList<AttendanceDetail> attendanceDetails=getIntent().getParcelableArrayListExtra("key.attendance.record");
        // 0: attendance rate, 1: on-time rate
        switch (type){
            // Any type other than these two constants leaves the title and total-day text as the
            // layout defines them.
            case Constants.TYPE_ATTENDANCE_RATE:
                textViewTitle.setText(R.string.label_attendance_rate);
                // For example, 180 attended days out of 190 school days shows the label followed
                // by "180/190".
                tvTotalDay.setText(getString(R.string.label_chart_attendance_rate)+attendance_days+"/"+total_school_days);
                break;
            case Constants.TYPE_ON_TIME_RATE:
                textViewTitle.setText(R.string.label_attendance_on_time_rate);
                tvTotalDay.setText(getString(R.string.label_chart_total_attendance_days)+attendance_days);
                break;
        }
        // A null or empty list leaves both the reason and chart containers empty.
        if(attendanceDetails!=null&&attendanceDetails.size()>0){
            // The percent formatter multiplies by 100, so 0.125 prints as 12.5% in an English
            // locale, with no forced decimals and at most four.
            final NumberFormat nf = NumberFormat.getPercentInstance();
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(4);
            for(int i=0;i<attendanceDetails.size();i++){
                TextView tvLableName=(TextView)LayoutInflater.from(this).inflate(R.layout.item_statistics_reason,null);
                // Categories 2 and 4 both get the yellow dot, and ids outside 1 to 4 get no icon
                // at all.
                switch(attendanceDetails.get(i).getAttendance_category_id()){
                    case  1: tvLableName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_red,0,0,0); break;
                    case  2: tvLableName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_yellow,0,0,0); break;
                    case  3: tvLableName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_pink,0,0,0); break;
                    case  4: tvLableName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_yellow,0,0,0); break;
                    default: break;
                }
                // Legend line reads as the status description, a colon, then that status's total
                // days.
                tvLableName.setText(attendanceDetails.get(i).getStatusDescription()+": "+attendanceDetails.get(i).getTotal_days());
                linearReason.addView(tvLableName);

                LinearLayout linearLayout=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_chart_item,null);
                TextView tvChartTitle=(TextView)linearLayout.findViewById(R.id.textView_chart_title);
                CircleProgress rateProgress=(CircleProgress)linearLayout.findViewById(R.id.rate_progress);
                LinearLayout chartlableLinearlayout=(LinearLayout)linearLayout.findViewById(R.id.linear_label);
                tvChartTitle.setText(attendanceDetails.get(i).getStatusDescription()+" "+getString(R.string.label_stitistics_reason_summary));
                List<Percentage>percentages=attendanceDetails.get(i).getPercentage();
                // Both arrays share index j, so value j of the chart is drawn in colour j.
                float[]dataArray=new float[percentages.size()];
                int[]colorArray=new int[percentages.size()];
                for(int j=0;j<percentages.size();j++){
                    dataArray[j]=percentages.get(j).getPercentage();
                    // Color.parseColor throws IllegalArgumentException if a colour code is not in
                    // a format it recognises, which would stop onCreate.
                    colorArray[j]=Color.parseColor(percentages.get(j).getColour_code());
                    LinearLayout labelLinearlayout=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_chart_label,null);
                    View chartIconView=labelLinearlayout.findViewById(R.id.view_chat_icon);
                    TextView chartNameView=(TextView)labelLinearlayout.findViewById(R.id.textView_label_name);
                    chartIconView.setBackgroundColor(Color.parseColor(percentages.get(j).getColour_code()));
                    // Each chart label pairs its swatch colour with the reason and its formatted
                    // percentage.
                    chartNameView.setText(percentages.get(j).getReasonDecription()+" : "+nf.format(percentages.get(j).getPercentage()));
                    chartlableLinearlayout.addView(labelLinearlayout);
                }
                // Colours and values go to the chart as parallel arrays of equal length, one entry
                // per percentage.
                rateProgress.setColor(colorArray);
                rateProgress.setProgress(dataArray);
                linearChart.addView(linearLayout);
            }

        }

    }


    private void initView() {
        setContentView(R.layout.activity_form);
        textViewTitle = (TextView) findViewById(R.id.textView_form_title);
        final Button textView_form_action_prev = (Button) findViewById(R.id.textView_form_action_prev);
        final Button textView_form_action_next = (Button) findViewById(R.id.textView_form_action_next);
        // The back button is relabelled "<" and closes this screen without setting a result.
        textView_form_action_prev.setText("<");
        textView_form_action_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // INVISIBLE rather than GONE keeps the hidden button's space, so the title layout does not
        // shift.
        textView_form_action_next.setVisibility(View.INVISIBLE);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout_form_content);
        // The rate content is inflated into the shared form frame, and the three containers are
        // looked up in that inflated view.
        View linearLayout = LayoutInflater.from(this).inflate(R.layout.activity_attendance_rate, null);
        frameLayout.addView(linearLayout);
        linearReason = (LinearLayout) linearLayout.findViewById(R.id.linear_reason_layout);
        linearChart = (LinearLayout) linearLayout.findViewById(R.id.linear_chart_layout);
        tvTotalDay = (TextView) linearLayout.findViewById(R.id.textView_total_day);
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // Only a failed renewal acts: the result code 0 equals RESULT_CANCELED, and the screen
        // closes. A success changes nothing.
        if (!success) {
            setResult(0);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // Passes this activity as the host for the upgrade dialog.
        ParentApp.getInstance().showUpgradeDialog(this,isForceUpgrade);

    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops later ParentApp callbacks from reaching a
        // finished activity.
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }
}
