/*
 * Teacher notice screen. It wires the action bar (help tooltips, search, and a title that opens a
 * semester picker) and builds a NoticeChildView whose taps open NoticeDetailActivity. The semester
 * list is fetched from the portal once and cached in mSemesterList. On the initial call the first
 * semester is selected and loaded automatically. Later title taps show a popup list, and picking
 * an entry sets that semester on the child view and does a full refresh.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.List;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.TooltipsActivity;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.Semester;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.teacher.NoticeDetailActivity;
import org.lanvalix.mmct.parentapp.teacher.NoticeSearchResultActivity;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class NoticeFragment extends BaseFragment {

    private NoticeChildView childView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		((BaseActivity)getActivity()).ivLeftMenu.setImageResource(R.drawable.btn_teacher_help);
		((BaseActivity)getActivity()).ivLeftMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(NoticeFragment.this.getActivity(), TooltipsActivity.class);
				// The tooltip screen is told which help content to show through this type extra.
				i.putExtra("key.tooltips.type", "teacher.notice");
				startActivity(i);
			}
		});
		
		((BaseActivity)getActivity()).ivRightMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(NoticeFragment.this.getActivity(), NoticeSearchResultActivity.class);
				startActivity(i);
			}
		});
		((BaseActivity)getActivity()).tvActionBarTitle.setEnabled(true);
		((BaseActivity)getActivity()).tvActionBarTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSemesters(false);
			}
		});
	}

	@Override
	public SwipeRefreshChildView makeChildView(Child child) {
		// This runs before childView is assigned below. The init branch of popSemesterWindow only
		// applies once childView is set; otherwise it falls through to the popup branch.
		getSemesters(true);
		childView = new NoticeChildView(getActivity(), child, new NoticeChildView.NoticeChildViewListener() {
			
			public void onViewRequest(int modeIndex, Child chosenChild, Notice notice, int semesterId) {
				Intent intent = new Intent(getActivity(), NoticeDetailActivity.class);
				
				intent.putExtra("key.child", chosenChild);
				intent.putExtra("key.notice", notice);
				intent.putExtra("key.mode.index", modeIndex);
				// The mode index is sent both as the mode and as the selected menu position.
				intent.putExtra("key.menu.selected.position", modeIndex);
				intent.putExtra("key.semester.id", semesterId);
				
				startActivity(intent);
			}
			
			public void onFirstBatchLoaded() {}
			
			public void updatePendingCount(Child child, int count) {}

			@Override
			public void onNoticeListRefresh() {
			}
		});
		// Fixes the display mode at 0, so NoticeChildView forwards mode 0 on each notice tap.
		childView.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {
			@Override
			public int getModeIndex() {
				return 0;
			}
		});
		return childView;
	}
	private List<Semester> mSemesterList;
	/**
	 * A cached non-empty list skips the request. Otherwise the title is disabled while fetching,
	 * so no second picker request can start, and it is re-enabled on success or failure.
	 */
	private void getSemesters(final boolean isInit) {
		if(mSemesterList != null && mSemesterList.size() > 0) {
			popSemesterWindow(isInit);
			return;
		}
		((BaseActivity)getActivity()).tvActionBarTitle.setEnabled(false);
		ParentApp.getPortalAdapter().getNoticeSemesters(new PortalAdapter.PortalCallback<List<Semester>>() {
			@Override
			public void onSuccess(List<Semester> jSONObject) {
				mSemesterList = jSONObject;
				popSemesterWindow(isInit);
				((BaseActivity)getActivity()).tvActionBarTitle.setEnabled(true);
			}

			@Override
			public void onFailure(int errCode, String errMessage) {
				if(((BaseActivity)getActivity()).tvActionBarTitle != null){
					((BaseActivity) getActivity()).tvActionBarTitle.setEnabled(true);
				}
				if(errCode == -2){
					ParentApp.showAlert(getActivity(), R.string.alert_get_notice_server_no_response, false);
				}else if(errCode==-1){
					ParentApp.showAlert(getActivity(), R.string.alert_network_error, false);
				}else{
					ParentApp.showGeneralAlert(getActivity(), errCode, errMessage, false);
				}
			}
		});
	}

	/**
	 * 
	 * @param isInit	has it been init
	 */
	private void popSemesterWindow(final boolean isInit) {
		// On init, the first semester is selected and a full refresh loads it. With an empty list
		// the child view is left unloaded.
		if(isInit && childView != null){
			if(mSemesterList == null || mSemesterList.isEmpty()) {
				return;
			}
			Semester semester = mSemesterList.get(0);
			if(semester != null) {
				childView.setSemesterId(semester.getId());
				childView.refresh();
			}
		}else{
			// Without a title view there is no anchor, so no popup is shown.
			final TextView tvActionbarTitle = ((BaseActivity) getActivity()).tvActionBarTitle;
			if(tvActionbarTitle == null){
				return;
			}
            final PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout ll = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.popup_calendar_event, null);
            ListView listView = (ListView) ll.findViewById(R.id.list);
            listView.setAdapter(new BaseAdapter() {
            	@Override
            	public View getView(int i, View view, ViewGroup viewGroup) {
            		Semester semester = mSemesterList.get(i);
            		// The recycled view is ignored and a fresh row is inflated for each position.
            		view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_notice_detail_reply_textview, null);
					// The label is built as "Name (Year)". Either part is dropped when empty, and
					// a name with no year keeps its trailing space.
					StringBuilder sb = new StringBuilder();
					if(!TextUtils.isEmpty(semester.getName())){
						sb.append(semester.getName()).append(" ");
					}
					if(!TextUtils.isEmpty(semester.getSchoolyearname())){
						sb.append("(").append(semester.getSchoolyearname()).append(")");
					}
					((TextView)view).setText(sb.toString());
            		return view;
            	}

            	@Override
            	public long getItemId(int i) {
            		// The semester id doubles as the row id.
            		return mSemesterList.get(i).getId();
            	}

            	@Override
            	public Object getItem(int i) {
            		return mSemesterList.get(i);
            	}

            	@Override
            	public int getCount() {
            		return mSemesterList.size();
            	}
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            		popupWindow.dismiss();
            		Semester semester = mSemesterList.get(i);
					if(semester != null) {
						// Choosing a semester always triggers a full reload, because refresh
						// clears the pool.
						childView.setSemesterId(semester.getId());
						childView.refresh();
					}
				}
			});
            popupWindow.setContentView(ll);
            // A background drawable is set so that outside touches dismiss the popup on older
            // platforms.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // Drops the list under the title, offset by half the title's measured height.
            popupWindow.showAsDropDown(tvActionbarTitle, 0, tvActionbarTitle.getMeasuredHeight()/2, Gravity.CENTER);
		}
	}
}
