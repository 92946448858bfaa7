/*
 * Hosts the Activities page of the pager. It sets the action bar title and standard navigation,
 * adds a help menu that opens the activity tooltips, and creates an ActivityChildView for each
 * child. Tapping an activity opens the detail screen with the child, the tapped activity and the
 * full list, and the first successful load shows the tooltips once.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;

import org.lanvalix.mmct.parentapp.ActivityDetailActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.TooltipsActivity;
import org.lanvalix.mmct.parentapp.model.Activity;
import org.lanvalix.mmct.parentapp.model.Child;

public class ActivityFragment extends BasePagerFragment {
    public ActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the help item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activities, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The help item opens the tooltips every time, unlike the one-time display in
            // onLoaded.
            case R.id.action_activities_help:
                Intent intent = new Intent(getActivity(), TooltipsActivity.class);
                intent.putExtra("key.tooltips.type", "activity");
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActivity().getActionBar().setTitle(R.string.title_activities);
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        return new ActivityChildView(getActivity(), child, new ActivityChildView.ActivityChildViewListener() {
            @Override
            public void onViewRequest(ArrayList<Activity> allActivities, Child child, Activity selectedActivity) {
                Intent intent = new Intent(getActivity(), ActivityDetailActivity.class);
                intent.putExtra("key.child", child);
                intent.putExtra("key.activity", selectedActivity);
                // Activity must be Parcelable for this extra, and all activities are passed so the
                // detail screen has the whole week, not just the tapped item.
                intent.putParcelableArrayListExtra("key.activity.list", allActivities);
                startActivity(intent);
            }

            @Override
            public void onLoaded() {
                ParentApp app = ParentApp.getInstance();
                // onLoaded runs after every successful refresh, so the stored flag limits the
                // tooltips to one showing. When the fragment is detached, getActivity is null and
                // the step is skipped, and because the flag stays unset the tooltips appear on a
                // later load.
                if (!app.getHasTooltipsShown("activity") && ActivityFragment.this.getActivity() != null) {
                    Intent intent = new Intent(getActivity(), TooltipsActivity.class);
                    intent.putExtra("key.tooltips.type", "activity");
                    startActivity(intent);
                    // The flag is set only after the tooltips screen has been started.
                    app.setTooltipsHasShown("activity");
                }
            }
        });
    }

}
