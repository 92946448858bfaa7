/*
 * Hosts the teacher timetable. Once its view is created it enables the host's action-bar title and
 * sets it to the timetable string, and for each child it supplies a TimetableClassChildView. The
 * listener passed to each child view has empty callbacks, so finished loads and view requests
 * cause nothing here.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.EventClass;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class TimetableClassFragment extends BaseFragment {
    private Activity mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts this fragment into the host's options menu so it can contribute menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mContext= context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The next lines cast the host to BaseActivity, so this fragment must be placed in one or
        // a ClassCastException is thrown.
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity)getActivity()).tvActionBarTitle.setEnabled(true);
        ((BaseActivity)getActivity()).tvActionBarTitle.setText(R.string.title_timetable);
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        // Each child gets its own view, constructed with the attached activity as its context.
        return new TimetableClassChildView(getActivity(), child, new TimetableClassChildView.TimetableChildViewListener() {
            @Override
            public void onViewRequest(Child child, EventClass ec, int count) {

            }
            @Override
            public void onLoaded() {

            }
        });
    }
}
