/*
 * Searches a child's calendar events by keyword, starting from the beginning of today, and shows
 * the matches grouped by day in an always-expanded list. onCreate reads the child from the intent,
 * binds an empty adapter and opens event details on child clicks. onCreateOptionsMenu wires the
 * search view: a non-empty submit calls searchEvents, and closing the view ends the activity. On
 * success, searchEvents sorts the returned events, buckets them by formatted start date, drops day
 * groups that begin before today and rebinds the adapter. On failure, it maps the error code to an
 * alert.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.content.Context;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.lanvalix.mmct.parentapp.model.CalendarModel;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.adapter.CalendarListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.CustomSearchView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.EventUtils;

/**
 * Class to show search result of events
 */
public class CalendarSearchResultActivity extends Activity implements
		ParentApp.ParentAppListener {

	private Context mCtx;
	private ExpandableListView mEventListView;

	private TextView mFooterView;

	private CalendarListAdapter mAdapter;

	private Child mChild;

	private ProgressBar mProgressBar1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The child extra is required: its name becomes the title here, and its user id is sent
		// with every search.
		mChild = getIntent().getParcelableExtra("key.child");

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setTitle(mChild.getName());

		mCtx = this;

		setContentView(R.layout.activity_calendar_search_result);

		mFooterView = (TextView) findViewById(R.id.textView_campustv_footer);

		// Looking up a view's own id on that view returns the view itself, so this sets the
		// empty-result hint on mFooterView.
		TextView footerTextView = (TextView) mFooterView
				.findViewById(R.id.textView_campustv_footer);
		footerTextView.setText(R.string.hint_no_item_found);

		mProgressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		mEventListView = (ExpandableListView) findViewById(R.id.elv_event_list);

		// Starts with no data; searchEvents fills the adapter through updateList.
		mAdapter = new CalendarListAdapter(mCtx, null);

		mEventListView.setAdapter(mAdapter);
		mEventListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Consuming group clicks keeps the day groups from collapsing.
				return true;
			}
		});

		mEventListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				if (mChild == null)
					return false;

				// Only Event items open the detail screen. The event goes along with the child and
				// the clicked group's date from the adapter.
				Object obj = mAdapter.getItem(childPosition, groupPosition);

				if (obj instanceof Event) {
					Intent intent = new Intent(mCtx, EventDetailActivity.class);
					intent.putExtra("key.calendar.event", (Event) obj);
					intent.putExtra("key.child", mChild);
					intent.putExtra("key_calendar_click_date", mAdapter.getGroupViewDate(groupPosition));
					startActivity(intent);
				}

				// Returns false even after starting the detail screen, so the click is not
				// reported as consumed.
				return false;
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:

			finish();

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.school_channel_search, menu);

		final CustomSearchView searchView = (CustomSearchView) menu.findItem(
				R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new CustomSearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {

				// An empty submit is ignored and no request is sent.
				if (TextUtils.isEmpty(query))
					return false;

				searchEvents(query);

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		searchView.setOnCloseListener(new CustomSearchView.OnCloseListener() {
			@Override
			public boolean onClose() {

				// Closing the search view ends the activity.
				finish();

				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	private void searchEvents(String keyword) {
		// Cancels pending portal tasks before sending the new query.
		ParentApp.getPortalAdapter().cancelTasks();
		CommonUtils.hideSoftInput(CalendarSearchResultActivity.this, getWindow()
				.getDecorView());
		mProgressBar1.setVisibility(View.VISIBLE);

		// Search from the start of today
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// The portal call takes seconds, so the millisecond value is divided by 1000; for example,
		// 1,700,000,000,000 ms becomes 1,700,000,000.
		long costTheTime = calendar.getTimeInMillis() / 1000;
		ParentApp.getPortalAdapter().getCalEvents(costTheTime, 0l,
				mChild.getUserId(), "y", keyword,
				new PortalAdapter.PortalCallback<CalendarModel>() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(CalendarModel result) {

						// A null result, a null event list and an empty event list each clear the
						// adapter and show the no-item footer.
						if (result == null || result.getEvent_data() == null
								|| result.getEvent_data().size() <= 0) {
							mAdapter.updateList(null, false);
							mAdapter.notifyDataSetChanged();

							mFooterView.setVisibility(View.VISIBLE);
						} else {
							ArrayList<Event> newList = result.getEvent_data();

							mFooterView.setVisibility(View.GONE);

							// Data processing
							synchronized (this) {

								// targetList is the same list object as the result's, so the
								// special-event handling and the sort below change it in place.
								ArrayList<Event> targetList = newList;

								// handle special events
								EventUtils.handleSpecialEvent(targetList);

								// sort events
								Collections.sort(targetList,
										EventUtils.getEventComparable(false));

								// group with day
								LinkedHashMap<String, ArrayList<Event>> map = new LinkedHashMap<String, ArrayList<Event>>();

								// The events are already sorted, so the LinkedHashMap keeps the
								// day groups in the order of their first event. Two events whose
								// start times format to the same day string share one key.
								for (int i = 0; i < targetList.size(); i++) {
									String id = CommonUtils.getDateFormat(
											CommonUtils.defaultFormat,
											targetList.get(i).getTimestart());

									if (map.containsKey(id)) {
										ArrayList<Event> list = (ArrayList<Event>) map
												.get(id);
										list.add(targetList.get(i));
										map.put(id, list);
									} else {
										ArrayList<Event> list = new ArrayList<Event>();
										list.add(targetList.get(i));
										map.put(id, list);
									}
								}

								// Remove past events
								ArrayList<String> mapRemoveIDs = new ArrayList<String>();
								for (String k : map.keySet()) {
									ArrayList<Event> list = map.get(k);

									// Each group is judged by its first event only, so a whole day
									// is kept or dropped based on when that event starts relative
									// to local midnight.
									Event ee = list.get(0);

									// Milliseconds are not reset here, but the division by 1000
									// drops them, so this cutoff matches the search start.
									Calendar cal = Calendar.getInstance();
									cal.set(Calendar.HOUR_OF_DAY, 0);
									cal.set(Calendar.MINUTE, 0);
									cal.set(Calendar.SECOND, 0);

									if (ee.getTimestart() < cal
											.getTimeInMillis() / 1000)
										mapRemoveIDs.add(k);
								}

								// Keys are removed after the loop because removing them while
								// iterating keySet would throw ConcurrentModificationException.
								for (int i = 0; i < mapRemoveIDs.size(); i++)
									map.remove(mapRemoveIDs.get(i));

								mAdapter.updateList(map, false);

								// Setting the adapter again refreshes the list before one group is
								// expanded for each remaining day.
								mEventListView.setAdapter(mAdapter);

								for (int i = 0; i < map.size(); i++)
									mEventListView.expandGroup(i);

							}
						}

						// The spinner is hidden after either success branch.
						mProgressBar1.setVisibility(View.GONE);

					}

					@Override
					public void onFailure(int errorCode, String errorDescription) {
						mProgressBar1.setVisibility(View.GONE);

						// Codes -2 and -1 get fixed no-response and network messages. Any other
						// code shows the server's description through showGeneralAlert.
						if (errorCode == -2)
							ParentApp
									.showAlert(
											mCtx,
											R.string.alert_get_activity_server_no_response,
											false);
						else if (errorCode == -1)
							ParentApp.showAlert(mCtx,
									R.string.alert_network_error, false);
						else {
							ParentApp.showGeneralAlert(mCtx, errorCode,
									errorDescription, false);
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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

}
