/*
 * Hosts one TimetableChildView per child in the base pager. Once the view exists, it sets the
 * action bar to standard navigation and shows the timetable title. The listener given to each
 * child view has empty callbacks.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.EventClass;

public class TimetableFragment extends BasePagerFragment {

    /**
     * Saved in onAttach so onViewCreated, which runs after attachment, can reach the action bar.
     */
    private Activity mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Remove the tab bar and show the title
        mContext.getActionBar().setDisplayShowTitleEnabled(true);
        mContext.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        getActivity().getActionBar().setTitle(getString(R.string.title_timetable));
    }

    @Override
    public SwipeRefreshChildView makeChildView(final Child child) {
        // Both callbacks do nothing, so load and item events from the timetable view go no
        // further.
        return new TimetableChildView(getActivity(), child, new TimetableChildView.TimetableChildViewListener() {
            @Override
            public void onViewRequest(Child child, EventClass eventClass, int position) {

            }

            @Override
            public void onLoaded() {
            }
        });
    }

}
