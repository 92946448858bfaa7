/*
 * Supplies the swipe-refresh view for each child as a MyAttendanceChildView whose first-batch
 * callback does nothing and whose display-mode listener always reports mode index 0.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.os.Bundle;
import android.view.View;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

/**
 * Fragment showing the teacher's own attendance records
 */
public class MyAttendanceFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        // The empty listener means the fragment takes no action when records first load.
        MyAttendanceChildView result = new MyAttendanceChildView(getActivity(), child, new MyAttendanceChildView.SelfAttendanceChildViewListener() {
            @Override
            public void onFirstBatchLoaded() {
            }
        });

        result.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {
            @Override
            public int getModeIndex() {
                return 0;
            }
        });
        return result;
    }

}
