/*
 * Shows the results of a calendar keyword search as an expandable list of events grouped by day.
 * Submitting a query in the options-menu search view calls searchEvents, which cancels pending
 * portal tasks and asks the portal for events from today's midnight on. The handler then sorts the
 * events, groups them by formatted start date, drops days whose first event starts before today,
 * and hands the map to CalendarListAdapter with every group expanded. Tapping an event opens
 * EventDetailActivity, while closing the search view, a failed session renewal or a lost relation
 * finishes the screen.
 */
package org.lanvalix.mmct.parentapp.teacher;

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

import org.lanvalix.mmct.parentapp.EventDetailActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.CalendarModel;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.adapter.CalendarListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.CustomSearchView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.EventUtils;

public class CalendarSearchResultActivity extends BaseActivity {

    private Context mCtx;
    private Parent myself;
    private ExpandableListView mEventListView;
    private CalendarListAdapter mAdapter;
    private TextView mFooterView;
    private ProgressBar mProgressBar1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParentApp.getInstance().addListener(this);
        myself = ParentApp.getInstance().getMyself();
        mCtx = this;
        // The footer doubles as the empty-result message: it gets the "no item found" text here,
        // is hidden when event data arrives, and is shown when the response or its event list is
        // null.
        mFooterView = (TextView) findViewById(R.id.textView_campustv_footer);
        ((TextView) mFooterView.findViewById(R.id.textView_campustv_footer)).setText(R.string.hint_no_item_found);
        mProgressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        // Event list
        mEventListView = (ExpandableListView) findViewById(R.id.elv_event_list);
        // The adapter starts with no data; searchEvents fills it through updateList.
        mAdapter = new CalendarListAdapter(mCtx, null);
        mEventListView.setAdapter(mAdapter);
        mEventListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Consuming every group click stops groups from collapsing, so the groups expanded
                // after each search stay open.
                return true;
            }
        });
        mEventListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // The adapter's getItem takes the child position first and the group position
                // second.
                Object o = mAdapter.getItem(childPosition, groupPosition);
                if (o instanceof Event) {
                    Intent i = new Intent(mCtx, EventDetailActivity.class);
                    i.putExtra("key.calendar.event", (Event) o);
                    // The detail screen receives the event and the date of the group it was tapped
                    // in.
                    i.putExtra("key_calendar_click_date", mAdapter.getGroupViewDate(groupPosition));
                    startActivity(i);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.teacher_school_channel_search, menu);
        MenuItem searchMenuitem1 = menu.findItem(R.id.action_search);
        final CustomSearchView searchView = (CustomSearchView) searchMenuitem1.getActionView();
        searchView.setOnQueryTextListener(new CustomSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String buf) {
                // An empty query starts no request.
                if (TextUtils.isEmpty(buf)) {
                    return false;
                }
                searchEvents(buf);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String arg0) {
                return false;
            }
        });
        searchView.setOnCloseListener(new CustomSearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing the search view finishes the whole activity.
                finish();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void searchEvents(final String keyword) {
        ParentApp.getPortalAdapter().cancelTasks();
        CommonUtils.hideSoftInput(this, getWindow().getDecorView());
        mProgressBar1.setVisibility(View.VISIBLE);
        // request from portal
        Calendar cal = Calendar.getInstance(); // current time
        // Truncates now to today's local midnight: for example, 15:42:10.500 becomes 00:00:00.000
        // on the same day.
        cal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
        cal.set(Calendar.MINUTE, 0); // set minute in hour
        cal.set(Calendar.SECOND, 0); // set second in minute
        cal.set(Calendar.MILLISECOND, 0); // set millisecond in second

        // The start is sent in seconds (midnight in milliseconds divided by 1000) together with
        // the user id and keyword; myself is read in onCreate and must be non-null here.
        ParentApp.getPortalAdapter().getCalEvents(cal.getTimeInMillis() / 1000L, 0L, myself.getUserId(),
                "y", keyword, new PortalAdapter.PortalCallback<CalendarModel>() {

                    @Override
                    public void onSuccess(CalendarModel response) {
                        // A null response or a null event list takes the else branch. An empty but
                        // non-null list stays here, giving an empty map with the footer hidden.
                        if (response != null && response.getEvent_data() != null) {
                            ArrayList<Event> eventList = response.getEvent_data();
                            mFooterView.setVisibility(View.GONE);
                            synchronized (this) {
                                // Special events are handled on the list before it is sorted and
                                // grouped.
                                EventUtils.handleSpecialEvent(eventList);
                                // sort list first
                                Collections.sort(eventList, EventUtils.getEventComparable(false));
                                // transform list
                                LinkedHashMap<String, ArrayList<Event>> newEventMap = new LinkedHashMap<>();
                                // The list is sorted first and LinkedHashMap keeps insertion
                                // order, so groups come out in the order of their earliest event.
                                // For example, events on two days give two keys in that order,
                                // each holding that day's events.
                                for (int i = 0; i < eventList.size(); i++) {
                                    String dateString = CommonUtils.getDateFormat(CommonUtils.defaultFormat, (eventList.get(i).getTimestart()));
                                    if (newEventMap.containsKey(dateString)) {
                                        ArrayList<Event> values = newEventMap.get(dateString);
                                        values.add(eventList.get(i));
                                        newEventMap.put(dateString, values);
                                    } else {
                                        ArrayList<Event> values = new ArrayList<>();
                                        values.add(eventList.get(i));
                                        newEventMap.put(dateString, values);
                                    }
                                }
                                ArrayList<String> invalidDate = new ArrayList<String>();
                                // Each group is judged by its first event: if that event starts
                                // before today's midnight, in seconds, the whole group for that
                                // key is marked for removal.
                                for (String key : newEventMap.keySet()) {
                                    Event event = newEventMap.get(key).get(0);
                                    Calendar eventDatecal = Calendar.getInstance();
                                    eventDatecal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
                                    eventDatecal.set(Calendar.MINUTE, 0); // set minute in hour
                                    eventDatecal.set(Calendar.SECOND, 0); // set second in minute
                                    if (event.getTimestart() < (eventDatecal.getTimeInMillis() / 1000)) {
                                        invalidDate.add(key);
                                    }
                                }

                                // Keys are removed after the loop, because removing them while
                                // iterating keySet would throw ConcurrentModificationException.
                                for (int i = 0; i < invalidDate.size(); i++) {
                                    newEventMap.remove(invalidDate.get(i));
                                }
                                mAdapter.updateList(newEventMap, false);
                                // The adapter is set again after updateList, then each group is
                                // expanded by index, from 0 to size minus 1.
                                mEventListView.setAdapter(mAdapter);
                                for (int i = 0; i < newEventMap.size(); i++) {
                                    mEventListView.expandGroup(i);
                                }
                            }
                        } else {
                            // set adapter
                            mAdapter.updateList(null, false);
                            mAdapter.notifyDataSetChanged();
                            mFooterView.setVisibility(View.VISIBLE);
                        }
                        // The progress bar is hidden on both branches of success.
                        mProgressBar1.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int errCode, String description) {
                        mProgressBar1.setVisibility(View.GONE);
                        // A code of -2 gets the server-no-response alert and -1 the network alert;
                        // any other code gets the general alert with the server description.
                        if (errCode == -2) {
                            ParentApp.showAlert(mCtx, R.string.alert_get_activity_server_no_response, false);
                        } else if (errCode == -1) {
                            ParentApp.showAlert(mCtx, R.string.alert_network_error, false);
                        } else {
                            ParentApp.showGeneralAlert(mCtx, errCode, description, false);
                        }
                    }
                });

    }

    @Override
    protected void onDestroy() {
        // BaseActivity.onDestroy, reached through super, also removes this listener and releases
        // the bar helper.
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // Only a failed renewal closes the screen, whether or not it happened on app resume.
        if (!success) {
            finish();
        }
    }

    @Override
    public void onNoRelation(Child student) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // The upgrade dialog is shown on this activity, with the force flag passed through.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_teacher_calendar_search_result;
    }
}
