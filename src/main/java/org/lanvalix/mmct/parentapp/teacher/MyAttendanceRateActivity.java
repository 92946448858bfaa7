/*
 * Shows attendance-rate or on-time-rate statistics passed in the starting intent: a header total,
 * one legend line per attendance category and, for each category, a ring chart of reason
 * percentages with a label per reason. initView must run before the data step because it binds the
 * views that onCreate then fills. All data comes from intent extras and nothing is fetched. The
 * screen listens to app events from onCreate until onDestroy, closing on a failed session renewal
 * or a lost relation.
 */
package org.lanvalix.mmct.parentapp.teacher;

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

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MyAttendanceDetail;
import org.lanvalix.mmct.parentapp.model.Percentage;
import org.lanvalix.mmct.parentapp.ui.CircleProgress;
import org.lanvalix.mmct.parentapp.utils.Constants;

public class MyAttendanceRateActivity extends Activity implements ParentApp.ParentAppListener {

	private TextView textViewTitle;
	private LinearLayout linearReason;
	private LinearLayout linearChart;
	private TextView tvTotalDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ParentApp.getInstance().addListener(this);

		initView();
		// get data from intent
		int rateType = getIntent().getIntExtra("key.rate_type", Constants.TYPE_ATTENDANCE_RATE);
		// The day counts default to 0 when their extras are missing; the rate type defaults to
		// attendance rate.
		int totalAttenddaceDay = getIntent().getIntExtra("key.attendance.days", 0);
		int schoolTotalDays = getIntent().getIntExtra("key.school.days", 0);
		ArrayList<MyAttendanceDetail> attenList = getIntent().getParcelableArrayListExtra("key.my.attendance.record");
		// Attendance rate shows attended over school days, e.g. 180/190; on-time rate shows only
		// the attended total; any other type leaves the title and total unset.
		if (rateType == Constants.TYPE_ATTENDANCE_RATE) {
			textViewTitle.setText(R.string.label_attendance_rate);
			tvTotalDay.setText(getString(R.string.label_chart_attendance_rate) + totalAttenddaceDay + "/" + schoolTotalDays);
		}
		else if (rateType == Constants.TYPE_ON_TIME_RATE) {
			textViewTitle.setText(R.string.label_attendance_on_time_rate);
			tvTotalDay.setText(getString(R.string.label_chart_total_attendance_days) + totalAttenddaceDay);
		}

		// A null or empty list leaves both the legend and chart areas empty.
		if (attenList != null && attenList.size() > 0) {

			// The percent format multiplies by 100 and keeps up to four decimals, e.g. 0.125 shows
			// as 12.5% in an English locale.
			NumberFormat numberFormat = NumberFormat.getPercentInstance();
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(4);

			for (int i = 0; i < attenList.size(); i++) {

				TextView text = (TextView) LayoutInflater.from(this).inflate(R.layout.item_statistics_reason, null);

				// Categories 1 to 4 get a coloured dot at the start of their legend line, with 2
				// and 4 sharing yellow; other ids get no dot.
				switch (attenList.get(i).getAttendance_category_id()) {
					case 1:
						text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_red, 0, 0, 0);
						break;
					case 2:
						text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_yellow, 0, 0, 0);
						break;
					case 3:
						text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_pink, 0, 0, 0);
						break;
					case 4:
						text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circel_yellow, 0, 0, 0);
						break;
					default:
						break;
				}

				text.setText(attenList.get(i).getStatusDescription() + ": " + attenList.get(i).getTotal_days());
				linearReason.addView(text);

				LinearLayout chartLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_chart_item, null);
				TextView textViewChartTitle = (TextView) chartLayout.findViewById(R.id.textView_chart_title);
				CircleProgress progress = (CircleProgress) chartLayout.findViewById(R.id.rate_progress);

				LinearLayout linearLabel = (LinearLayout) chartLayout.findViewById(R.id.linear_label);
				textViewChartTitle.setText(attenList.get(i).getStatusDescription() + " " + getString(R.string.label_stitistics_reason_summary));
				// array and titleColor are filled at the same index j, so each value in the ring
				// keeps its reason's colour.
				List<Percentage> percentage = attenList.get(i).getPercentage();
				float array[] = new float[percentage.size()];
				int titleColor[] = new int[percentage.size()];
				for (int j = 0; j < percentage.size(); j++) {
					array[j] = percentage.get(j).getPercentage();
					// Color.parseColor throws IllegalArgumentException on a malformed colour code,
					// which would abort onCreate.
					int color = Color.parseColor(percentage.get(j).getColour_code());
					titleColor[j] = color;
					LinearLayout colorLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_chart_label, null);
					View viewChartIcon = colorLayout.findViewById(R.id.view_chat_icon);
					TextView textViewLabelName = (TextView) colorLayout.findViewById(R.id.textView_label_name);
					viewChartIcon.setBackgroundColor(Color.parseColor(percentage.get(j).getColour_code()));
					// Each label shows the reason text and its percentage in the format set up
					// above.
					textViewLabelName.setText(percentage.get(j).getReasonDecription() + " : " + numberFormat.format(percentage.get(j).getPercentage()));
					linearLabel.addView(colorLayout);
				}
				progress.setColor(titleColor);
				progress.setProgress(array);
				linearChart.addView(chartLayout);
			}
		}

	}

	/**
	 * Inflates the shared form layout, hides the next button, turns the back button into a "<"
	 * that finishes, and puts the attendance content into the form frame, binding the three views
	 * onCreate fills.
	 */
	private void initView() {

		setContentView(R.layout.activity_form);
		textViewTitle = (TextView) findViewById(R.id.textView_form_title);
		Button btnBack = (Button) findViewById(R.id.textView_form_action_prev);
		Button btnNext = (Button) findViewById(R.id.textView_form_action_next);
		btnNext.setVisibility(View.INVISIBLE);
		btnBack.setText("<");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyAttendanceRateActivity.this.finish();
			}
		});

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout_form_content);
		View contentLayout = LayoutInflater.from(this).inflate(R.layout.activity_attendance_rate, null);
		frameLayout.addView(contentLayout);
		linearReason = (LinearLayout) contentLayout.findViewById(R.id.linear_reason_layout);
		linearChart = (LinearLayout) contentLayout.findViewById(R.id.linear_chart_layout);
		tvTotalDay = contentLayout.findViewById(R.id.textView_total_day);

	}

	@Override
	protected void onDestroy() {
		// Pairs with the addListener call in onCreate.
		ParentApp.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onRenewLoginSession(boolean success, boolean isAppResume) {
		// A failed renewal closes the screen with RESULT_CANCELED.
		if (!success) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onNoRelation(final Child child) {
		finish();
	}

	@Override
	public void onForceUpgradeCheck(boolean isForceUpgrade) {
		// Shows the upgrade dialog over this screen, passing the force flag through unchanged.
		ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
	}
}
