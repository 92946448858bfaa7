/*
 * Shows the timetable for each child, setting the action-bar title and making a TimetableChildView
 * per child. The views' item-request and loaded callbacks are left empty, so nothing happens when
 * an entry is tapped.
 */
package org.lanvalix.mmct.parentapp.student.view;

import android.os.Bundle;
import android.view.View;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.EventClass;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.teacher.view.BaseFragment;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;
import org.lanvalix.mmct.parentapp.view.TimetableChildView;

public class TimetableFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((BaseActivity) getActivity()).tvActionBarTitle.setText(getString(R.string.title_timetable));
    }


    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        // Unlike the notice screen, the new child view is not refreshed here.
        return new TimetableChildView(getActivity(), child, new TimetableChildView.TimetableChildViewListener() {
            @Override
            public void onViewRequest(Child child, EventClass eventClass, int index) {
                // do nothing
            }

            @Override
            public void onLoaded() {

            }
        });
    }
}
