/*
 * Shows a read-only breakdown of attendance statuses that the caller passes in as a list of
 * MyAttendanceDetail parcelables. onCreate reads the extras and builds the form frame through
 * initView. sortData then turns each detail with records into a titled group, and paddingData
 * binds those groups to a list that stays expanded. Between onCreate and onDestroy it also listens
 * for ParentApp events, and it closes itself when the session or the relation ends.
 */
package org.lanvalix.mmct.parentapp.teacher;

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

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MyAttendanceDetail;
import org.lanvalix.mmct.parentapp.model.MyAttendanceRecord;
import org.lanvalix.mmct.parentapp.model.adapter.MyAttendanceSummaryDetailAdapter;

public class MyAttendanceStatisticsDetailActivity extends Activity implements
		ParentApp.ParentAppListener {
	private ExpandableListView mDetailsListView;
	/**
	 * Group titles in display order; each title is also a key in mReasonMap.
	 */
	private List<String> mStatusNameList;
	/**
	 * Maps each group title to the records shown under it; only sortData fills it.
	 */
	private HashMap<String, List<MyAttendanceRecord>> mReasonMap;
	/**
	 * School code from the launching intent, handed to the adapter; it is null if the extra was
	 * absent.
	 */
	private String mSchoolCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered first so that session and upgrade callbacks reach this screen; onDestroy
		// removes it.
		ParentApp.getInstance().addListener(this);
		ArrayList<MyAttendanceDetail> recordList = getIntent()
				.getParcelableArrayListExtra("key.my.attendance.record");
		mSchoolCode = getIntent().getStringExtra("key.school.code");
		// initView must run before sortData because paddingData uses mDetailsListView. Without the
		// record extra, the list never gets an adapter and stays empty.
		initView();
		if (recordList != null) {
			sortData(recordList);
		}
	}

	private void initView() {
		setContentView(R.layout.activity_form);

		TextView title = (TextView) findViewById(R.id.textView_form_title);
		Button prev = (Button) findViewById(R.id.textView_form_action_prev);
		Button next = (Button) findViewById(R.id.textView_form_action_next);
		title.setText(R.string.title_attendance_details);

		prev.setText("<");
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back arrow reports RESULT_CANCELED, the same result a failed session renewal
				// gives.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// INVISIBLE rather than GONE keeps the unused button's space in the layout.
		next.setVisibility(View.INVISIBLE);

		FrameLayout contentLayout = (FrameLayout) findViewById(R.id.frameLayout_form_content);
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.activity_statistics_details, null);
		contentLayout.addView(contentView);

		mDetailsListView = (ExpandableListView) contentView
				.findViewById(R.id.elv_detail);
		mDetailsListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						return false;
					}
				});

		mDetailsListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Consuming every group click stops the default collapse, so the groups
						// expanded in paddingData stay open.
						return true;
					}
				});
	}

	/**
	 * Skips details whose records are null or empty. A status description "Late" with total_days 3
	 * gives the title "Late : 3". If two details yield the same title, the title is added to
	 * mStatusNameList twice while the map keeps only the later records.
	 */
	private void sortData(ArrayList<MyAttendanceDetail> recordList) {
		if (mStatusNameList == null) {
			mStatusNameList = new ArrayList<String>();
		}
		if (mReasonMap == null) {
			mReasonMap = new HashMap<String, List<MyAttendanceRecord>>();
		}
		int length = recordList.size();
		for (int i = 0; i < length; i++) {
			if (recordList.get(i).getRecords() != null
					&& recordList.get(i).getRecords().size() > 0) {
				String title = recordList.get(i).getStatusDescription() + " : "
						+ recordList.get(i).getTotal_days();
				mStatusNameList.add(title);
				mReasonMap.put(title, recordList.get(i).getRecords());
			}
		}
		paddingData();
	}

	private void paddingData() {
		// Returns early if sortData has not yet created both collections.
		if (mReasonMap == null || mStatusNameList == null)
			return;
		MyAttendanceSummaryDetailAdapter adapter = new MyAttendanceSummaryDetailAdapter(
				this, mSchoolCode, mStatusNameList, mReasonMap);
		mDetailsListView.setAdapter(adapter);
		// Expands every group so all records show without tapping, since group taps cannot open
		// them.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			mDetailsListView.expandGroup(i);
		}
	}

	@Override
	protected void onDestroy() {
		ParentApp.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onRenewLoginSession(boolean success, boolean isAppResume) {
		// A failed renewal closes the screen with RESULT_CANCELED; success leaves the screen as it
		// is.
		if (!success) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onNoRelation(Child child) {
		finish();
	}

	@Override
	public void onForceUpgradeCheck(boolean isForceUpgrade) {
		ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
	}

}
