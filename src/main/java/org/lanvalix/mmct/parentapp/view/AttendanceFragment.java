/*
 * Hosts one AttendanceChildView per child in the pager inherited from BasePagerFragment and titles
 * the action bar for attendance. If the activity was opened with both a service name extra and a
 * student id extra, it switches to that child's tab and reloads it. It then removes the extras so
 * the jump happens only once per intent.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.NotificationMessage;

/**
 * Class for displaying Attendance.
 */
public class AttendanceFragment extends BasePagerFragment implements ActionBar.OnNavigationListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);    //Invoke Fragment's onOptionsItemSelected when ActionBar item is selected
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Standard mode with a shown title replaces list navigation, if any was set.
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActivity().getActionBar().setTitle(getString(R.string.title_attendance));

        switchStudentTab();
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Any navigation selection reloads through refresh.
        refresh();
        return true;
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        // The first-batch callback does nothing here.
        AttendanceChildView swipeRefreshChildView = new AttendanceChildView(getActivity(), child, new AttendanceChildView.AttendanceChildViewListener() {
            @Override
            public void onFirstBatchLoaded() {

            }
        });
        swipeRefreshChildView.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {
            @Override
            public int getModeIndex() {
                // Returns -1 while the fragment is detached from its activity.
                return getActivity() != null ? getActivity().getActionBar().getSelectedNavigationIndex() : -1;
            }
        });

        return swipeRefreshChildView;
    }


    private void switchStudentTab() {
        Intent intent = getActivity().getIntent();
        // getStringExtra gives null for a missing key, and TextUtils.isEmpty treats null as empty,
        // so both extras must be present.
        String serviceName = intent.getStringExtra(NotificationMessage.service_name.toString());
        String studentIdString = intent.getStringExtra(NotificationMessage.student_id.toString());

        if (!TextUtils.isEmpty(serviceName) && !TextUtils.isEmpty(studentIdString)) {
            try {
                int studentId = Integer.parseInt(studentIdString);
                int tabNo = ParentApp.getInstance().findChildPosition(studentId);
                // When no child matches, the extras are kept.
                if (tabNo != -1) {
                    viewPager.setCurrentItem(tabNo, false); //switch tab
                    ParentApp.getInstance().setCurrentTabIndex(tabNo);
                    // Reloads the newly selected child's data.
                    triggerCurrentChildRefreshForRecentChange();

                    // Removed so a later onViewCreated with the same intent does not switch tabs
                    // again.
                    getActivity().getIntent().removeExtra(NotificationMessage.service_name.toString());
                    getActivity().getIntent().removeExtra(NotificationMessage.student_id.toString());
                }

            } catch (NumberFormatException nfe) {
                // A non-numeric id is dropped together with the service name, so it is not parsed
                // again.
                nfe.printStackTrace();
                getActivity().getIntent().removeExtra(NotificationMessage.service_name.toString());
                getActivity().getIntent().removeExtra(NotificationMessage.student_id.toString());

            }

        }
    }
}
