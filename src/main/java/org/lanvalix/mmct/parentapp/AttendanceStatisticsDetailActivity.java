/*
 * Shows per-status attendance details in an always-expanded list inside a shared form layout.
 * onCreate registers with the app-wide listener, reads the detail list and school code from the
 * intent and builds the views. sortData then turns each detail that has records into a group
 * titled by status and day total. It passes those groups to paddingData, which binds the adapter
 * and expands every group. ParentApp callbacks close the screen or show an upgrade dialog until
 * onDestroy unregisters the listener.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.AttendanceDetail;
import org.lanvalix.mmct.parentapp.model.AttendanceRecord;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.adapter.SummaryDetailAdapter;

/**
 * Activity for showing attendance details
 */
public class AttendanceStatisticsDetailActivity extends Activity implements
		ParentApp.ParentAppListener {

	/**
	 * Maps each group title to that group's records. A repeated title overwrites the earlier
	 * records, while the title list keeps both copies.
	 */
	private HashMap<String, List<AttendanceRecord>> mReasonMap;

	/**
	 * Holds the group titles in the order the details arrive.
	 */
	private List<String> mStatusNameList;

	private ExpandableListView mDetailsListView;

	private String mSchoolCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ParentApp.getInstance().addListener(this);

		ArrayList<AttendanceDetail> data = getIntent()
				.getParcelableArrayListExtra("key.attendance.record");
		mSchoolCode = getIntent().getStringExtra("key.school.code");

		// The views must exist before sortData runs, because paddingData sets the adapter on
		// mDetailsListView.
		initView();

		// With no extra, sortData never runs and no adapter is set, so the list stays empty.
		if (data != null)
			sortData(data);
	}

	private void initView() {
		setContentView(R.layout.activity_form);

		TextView headerView = (TextView) findViewById(R.id.textView_form_title);
		Button prevButton = (Button) findViewById(R.id.textView_form_action_prev);
		Button nextButton = (Button) findViewById(R.id.textView_form_action_next);

		headerView.setText(R.string.title_attendance_details);

		prevButton.setText("<");
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Only a back action is offered. The button is INVISIBLE rather than GONE, so it still
		// takes its space in the header.
		nextButton.setVisibility(View.INVISIBLE);

		FrameLayout formLayout = (FrameLayout) findViewById(R.id.frameLayout_form_content);
		View childView = LayoutInflater.from(this).inflate(
				R.layout.activity_statistics_details, null);
		formLayout.addView(childView);

		mDetailsListView = (ExpandableListView) childView
				.findViewById(R.id.elv_detail);
		mDetailsListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						return false;
					}
				});

		// Groups stay expanded; consume group clicks
		mDetailsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});

	}

	private void sortData(ArrayList<AttendanceDetail> data) {
		if (mStatusNameList == null) {
			mStatusNameList = new ArrayList<String>();
		}

		if (mReasonMap == null) {
			mReasonMap = new HashMap<String, List<AttendanceRecord>>();
		}

		int size = data.size();
		for (int i = 0; i < size; i++) {
			// Details with null or empty records are skipped, so a status with no entries gets no
			// group.
			if (data.get(i).getRecords() != null
					&& data.get(i).getRecords().size() > 0) {
				// For example, a description of Late and a total of 3 give the title "Late : 3".
				String key = data.get(i).getStatusDescription() + " : "
						+ data.get(i).getTotal_days();
				mStatusNameList.add(key);
				mReasonMap.put(key, data.get(i).getRecords());
			}
		}

		paddingData();
	}

	private void paddingData() {
		// Returns early if sortData has not created both collections yet.
		if (mReasonMap == null || mStatusNameList == null)
			return;

		SummaryDetailAdapter summaryAdapter = new SummaryDetailAdapter(this,mSchoolCode,
				mStatusNameList, mReasonMap);

		mDetailsListView.setAdapter(summaryAdapter);

		// Every group is expanded at once, and initView consumes group clicks, so the groups stay
		// open.
		for (int i = 0; i < summaryAdapter.getGroupCount(); i++) {
			mDetailsListView.expandGroup(i);
		}
	}

	@Override
	public void onRenewLoginSession(boolean success, boolean isAppResume) {
		// A failed session renewal closes the screen with a cancelled result.
		if (success == false) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onNoRelation(Child deletedChild) {
		finish();
	}

	@Override
	public void onForceUpgradeCheck(boolean isForceUpgrade) {
		ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
	}

	@Override
	protected void onDestroy() {
		ParentApp.getInstance().removeListener(this);
		super.onDestroy();
	}
}
