package org.lanvalix.mmct.parentapp.teacher.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

/**
 * Base of the teacher and student tabs. A teacher or student login has no children, so the tab
 * shows one child view, made by makeChildView for the logged-in user wrapped as a Child. Tabs
 * that build their own content override onCreateView, and their makeChildView returns null.
 */
public abstract class BaseFragment extends Fragment {

    public abstract SwipeRefreshChildView makeChildView(Child child);

    /**
     * A new child view is made each time the tab's view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return makeChildView(getMyselfAsChild());
    }

    /**
     * The login name must contain "@": "user@school" gives the school URL "school".
     */
    private Child getMyselfAsChild() {
        Parent myself = ParentApp.getInstance().getMyself();
        Child child = new Child(myself.getLoginName(), myself.getUserId(), myself.getCName(), myself.getEName(), myself.getEmail());
        child.setSchoolUrl(myself.getLoginName().split("@")[1]);
        child.setVas(myself.getVas());
        return child;
    }
}
