/*
 * Lets the signed-in user search the notice pool by title from the action bar, and opens a tapped
 * result in NoticeDetailActivity. onCreate builds a Child from the user's own Parent record so the
 * notice pool and the detail screen can be addressed as they are for a child. It also attaches an
 * empty adapter. Query text from the search view goes to searchNotices, which fills the adapter
 * with grouped results or shows a no-items footer. Closing the search view finishes the activity.
 */
package org.lanvalix.mmct.parentapp.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticeGroup;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.adapter.NoticeExpandableListAdapter;
import org.lanvalix.mmct.parentapp.ui.CustomSearchView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.view.NoticeChildView;

public class NoticeSearchResultActivity extends BaseActivity {
	/**
	 * Minimum length, as CommonUtils.getCharByteLength measures it, before a query is searched.
	 */
	private static final int TRIGGER_SEARCH_KEYWORD_LENGTH = 2;
	private Parent myself;
	/**
	 * Child built from the user's own account; it keys the notice pool and is passed to the detail
	 * screen.
	 */
	private Child mChild;

	private ExpandableListView mEventListView;
	private TextView mFooterView;
	private ProgressBar mProgressBar1;
	private NoticeExpandableListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ParentApp.getInstance().addListener(this);
		myself = ParentApp.getInstance().getMyself();
		mChild = new Child(myself.getLoginName(), myself.getUserId(),
				myself.getCName(), myself.getEName(), myself.getEmail());
		mChild.setSchoolUrl(myself.getLoginName().split("@")[1]);
		mChild.setVas(myself.getVas());

		mFooterView = (TextView) findViewById(R.id.textView_campustv_footer);
		// View.findViewById checks the view's own id first, so this returns mFooterView itself.
		TextView footerText = (TextView) mFooterView
				.findViewById(R.id.textView_campustv_footer);
		footerText.setText(R.string.hint_no_item_found);

		mProgressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		mEventListView = (ExpandableListView) findViewById(R.id.elv_event_list);
		// Starts with no groups; each search replaces the list.
		mAdapter = new NoticeExpandableListAdapter();
		mEventListView.setAdapter(mAdapter);

		mEventListView.setPadding(0, 0, 0, 0);
		mEventListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Group clicks are consumed so result groups cannot collapse.
						return true;
					}
				});

		mEventListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Each group's member list holds Notice objects, and childPosition indexes
						// it directly.
						Notice notice = (Notice) mAdapter.getGroup(groupPosition)
								.getMemberList().get(childPosition);

						Intent intent = new Intent(
								NoticeSearchResultActivity.this,
								NoticeDetailActivity.class);
						intent.putExtra("key.child", mChild);
						intent.putExtra("key.notice", notice);
						// Mode index 0 and the single-notice flag are passed as they are for
						// NoticeDetailActivity to read.
						intent.putExtra("key.mode.index", 0);
						intent.putExtra("key.mode.notice.single", true);
						startActivity(intent);
						return false;
					}
				});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.teacher_school_channel_search, menu);

		MenuItem searchMenuItem = (MenuItem) menu.findItem(R.id.action_search);
		CustomSearchView searchView = (CustomSearchView) searchMenuItem
				.getActionView();
		searchView
				.setOnQueryTextListener(new CustomSearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String text) {
						// Submit searches only for non-empty text whose measured length is at
						// least TRIGGER_SEARCH_KEYWORD_LENGTH. For example, a length of 1 skips
						// the search and returns false.
						int length = CommonUtils.getCharByteLength(text);
						if (!TextUtils.isEmpty(text)
								&& length != 1
								&& length >= TRIGGER_SEARCH_KEYWORD_LENGTH) {
							CommonUtils.hideSoftInput(
									NoticeSearchResultActivity.this
											.getApplicationContext(),
									NoticeSearchResultActivity.this.getWindow()
											.getDecorView());
							searchNotices(text);
							return true;
						}
						return false;
					}

					@Override
					public boolean onQueryTextChange(final String text) {
						// Searches on every edit once the length reaches the threshold. Shorter
						// text returns without touching the list, so the earlier results stay
						// shown.
						int length = CommonUtils.getCharByteLength(text);
						if (length >= TRIGGER_SEARCH_KEYWORD_LENGTH) {
							searchNotices(text);
						}
						return false;
					}

				});

		searchView
				.setOnCloseListener(new CustomSearchView.OnCloseListener() {

					@Override
					public boolean onClose() {
						// Closing the search view ends the whole screen.
						NoticeSearchResultActivity.this.finish();
						return false;
					}
				});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs on the calling thread, so the progress bar shown here is hidden again before the method
	 * returns.
	 */
	private void searchNotices(String searchKey) {
		mProgressBar1.setVisibility(View.VISIBLE);
		ArrayList<Notice> list = ParentApp.getNoticePool(mChild)
				.getListByTitle(searchKey);
		// A null or empty result clears the adapter and shows the no-item footer; otherwise the
		// notices are regrouped and the footer is hidden.
		if (list != null && list.size() > 0) {
			mFooterView.setVisibility(View.GONE);
			ArrayList<NoticeGroup> noticeGroupList = NoticeChildView
					.convertToNoticeGroups(list);
			mAdapter.updateList(noticeGroupList);
			mAdapter.notifyDataSetChanged();
			// Every group is expanded because group taps are consumed and could not open them.
			for (int i = 0; i < noticeGroupList.size(); i++) {
				mEventListView.expandGroup(i);
			}
		} else {
			mAdapter.updateList(new ArrayList<NoticeGroup>());
			mAdapter.notifyDataSetChanged();
			mFooterView.setVisibility(View.VISIBLE);
		}
		mProgressBar1.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		ParentApp.getInstance().removeListener(this);

		super.onDestroy();
	}

	@Override
	public void onRenewLoginSession(boolean success, boolean isAppResume) {
		// Only a failed renewal closes the screen, and no result is set.
		if (!success) {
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

	@Override
	protected int setLayoutId() {
		return R.layout.activity_teacher_calendar_search_result;
	}
}
