/*
 * Shows one child's activities for the coming week in a pull-to-refresh list. The constructor
 * hooks the swipe gesture to refresh() and loads once right away. refresh() asks the portal
 * adapter for activities from today's local midnight to seven days later, sorts them and hands
 * them to the inner adapter that feeds the ListView built in onCreateEmbeddedView. Tapping a row
 * sends the adapter's list, the child and the tapped activity to the listener, and each successful
 * load also calls the listener's onLoaded. A footer message appears only when the fetched list is
 * empty.
 */
package org.lanvalix.mmct.parentapp.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Activity;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;

public class ActivityChildView extends SwipeRefreshChildView {
    private static final String TAG = ActivityChildView.class.getSimpleName();

    /**
     * Callbacks to the host screen. onViewRequest receives the same list object the adapter holds,
     * already sorted, and onLoaded fires only after a successful fetch, never on failure.
     */
    public interface ActivityChildViewListener {
        void onViewRequest(ArrayList<Activity> allActivities, Child child,
                Activity selectedActivity);

        void onLoaded();
    }


    private ListView listView;
    private ActivityListAdapter listAdapter;
    private ActivityChildViewListener listener;
    private TextView footerTextView;

    public ActivityChildView(Context context, Child child, ActivityChildViewListener listener) {
        super(context, child);
        // The listener is stored before refresh() runs below, because the success callback calls
        // listener.onLoaded.
        this.listener = listener;
        // A swipe re-runs the same fetch as the initial load, so the list always covers the week
        // starting from the current day.
        this.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ActivityChildView.this.refresh();
            }
        });
        refresh();
    }

    /**
     * Builds the list with its adapter and footer. The footer occupies the position just after the
     * last activity, which is why the click handler checks positions against getCount().
     */
    @Override
    protected View onCreateEmbeddedView() {
        listAdapter = new ActivityListAdapter();
        listView = new ListView(getContext());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is also clickable and has no activity behind it
                if (position >= listAdapter.getCount()) {
                    return;
                }
                Activity activity = listAdapter.getItem(position);
                Log.d(TAG, "onItemClick: id=" + activity.getId());
                listener.onViewRequest(listAdapter.getList(), getChild(), activity);
            }
        });
        // Inflated with no parent, so the footer's root layout params from XML are not applied
        // against the ListView.
        View footerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_activities_footer, null);
        footerTextView = (TextView) footerView.findViewById(R.id.textView_activities_footer);
        // The footer is added before setAdapter, the order older Android ListView versions require
        // for header and footer views.
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        listView.setAdapter(listAdapter);
        return listView;
    }

    @Override
    public void refresh() {
        // Turns on the spinner for both swipe refreshes and the first load; each callback below
        // turns it off again.
        setRefreshing(true);
        // Range from today's midnight to seven days later, in seconds
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTimestamp = calendar.getTimeInMillis() / 1000;
        // DAY_OF_MONTH addition rolls into the next month when needed. For example, a refresh at
        // 15:42 on the 28th of a 30-day month gives a start of the 28th at 00:00 and an end of the
        // 5th of the next month at 00:00, both in epoch seconds.
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        long endTimestamp = calendar.getTimeInMillis() / 1000;

        ParentApp.getPortalAdapter().getActivities(getChild().getUserId(), startTimestamp, endTimestamp,
                new PortalAdapter.PortalCallback<ArrayList<Activity>>() {
                    @Override
                    public void onSuccess(ArrayList<Activity> result) {
                        synchronized (this) {
                            // Footer visibility follows the raw result: an empty list shows the
                            // footer message, and any activity hides it.
                            footerTextView.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
                            // Sorts in place using Activity's natural ordering, so the adapter and
                            // the detail screen both get the same ordered list.
                            Collections.sort(result);
                            listAdapter.updateList(result);
                            listAdapter.notifyDataSetChanged();
                            setRefreshing(false);
                            onLayoutRefreshed();

                            listener.onLoaded();
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        setRefreshing(false);
                        if (code == -2) {
                            ParentApp.showAlert(getContext(), R.string.alert_get_activity_server_no_response, false);
                        } else if (code == -1) {
                            ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                        } else {
                            ParentApp.showGeneralAlert(getContext(), code, message, false);
                        }
                    }
                });
    }

    /**
     * Holds a reference to the list from the last successful load. Before the first load the list
     * is null, getCount returns 0 and getItem returns null.
     */
    private class ActivityListAdapter extends BaseAdapter {
        private ArrayList<Activity> activityList;

        public void updateList(ArrayList<Activity> activityList) {
            this.activityList = activityList;
            notifyDataSetChanged();
        }

        public ArrayList<Activity> getList() {
            return activityList;
        }

        @Override
        public int getCount() {
            return activityList != null ? activityList.size() : 0;
        }

        @Override
        public Activity getItem(int position) {
            return activityList != null ? activityList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the activity's own id as the row id.
            return activityList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row layout only when there is no recycled row to reuse; the child views
            // are then looked up again on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activities, null);
            }
            TextView titleTextView = (TextView) convertView.findViewById(R.id.textView_activity_title);
            TextView timeTextView = (TextView) convertView.findViewById(R.id.textView_activity_time);
            TextView summaryTextView = (TextView) convertView.findViewById(R.id.textView_activity_summary);
            TextView monthTextView = (TextView) convertView.findViewById(R.id.textView_activity_calendar_month);
            TextView dayTextView = (TextView) convertView.findViewById(R.id.textView_activity_calendar_day);
            ImageView typeImageView = (ImageView) convertView.findViewById(R.id.imageView_activity_type);


            Activity activity = getItem(position);
            titleTextView.setText(activity.getName());
            timeTextView.setText(activity.getTimeString());
            summaryTextView.setText(activity.getDescription());

            // The array holds the month text at index 0 and the day text at index 1.
            String[] dateString = activity.getDateStrings();

            monthTextView.setText(dateString[0]);
            dayTextView.setText(dateString[1]);

            // Maps the type to an indicator shape. Any type other than SCHOOL, CLASS or COURSE
            // gets the personal indicator.
            switch (activity.getActivityType()) {
                case SCHOOL:
                    typeImageView.setImageResource(R.drawable.shape_activity_indicator_school);
                    break;
                case CLASS:
                    typeImageView.setImageResource(R.drawable.shape_activity_indicator_class);
                    break;
                case COURSE:
                    typeImageView.setImageResource(R.drawable.shape_activity_indicator_course);
                    break;
                default:
                    typeImageView.setImageResource(R.drawable.shape_activity_indicator_personal);
                    break;
            }

            return convertView;
        }
    }
}
