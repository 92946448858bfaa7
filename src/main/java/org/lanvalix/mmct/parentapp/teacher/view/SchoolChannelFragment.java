/*
 * Supplies a SchoolChannelChildView for the given child as this fragment's content, with no
 * listener or extra setup.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.view.SchoolChannelChildView;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class SchoolChannelFragment extends BaseFragment {
    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        return new SchoolChannelChildView(getActivity(), child);
    }
}
