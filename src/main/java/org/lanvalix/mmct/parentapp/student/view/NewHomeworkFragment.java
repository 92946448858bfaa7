/*
 * Shows a child's homework list inside the BaseFragment host and wires navigation from it.
 * makeChildView builds the list view for a child and records that child, and the search button set
 * up in onViewCreated opens the search screen with whichever child was recorded last. Tapping an
 * item opens the detail screen with that child and the homework. The view asks the action bar for
 * its selected navigation index to pick its display mode.
 */
package org.lanvalix.mmct.parentapp.student.view;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Objects;

import org.lanvalix.mmct.parentapp.NewHomeworkDetailActivity;
import org.lanvalix.mmct.parentapp.NewHomeworkSearchResultActivity;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.NewHomework;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.teacher.view.BaseFragment;
import org.lanvalix.mmct.parentapp.view.NewHomeworkChildView;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class NewHomeworkFragment extends BaseFragment {

    private Child child;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity) getActivity()).ivLeftMenu.setImageResource(
                android.R.drawable.ic_menu_search);
        ((BaseActivity) getActivity()).ivLeftMenu.setOnClickListener(view1 -> {
                    Intent intent = new Intent(getActivity(), NewHomeworkSearchResultActivity.class);
                    // Sends the child from the latest makeChildView call, which is null if the
                    // button is tapped before any view was made.
                    intent.putExtra("key.child", child);
                    startActivity(intent);
                }
        );
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        this.child = child;
        NewHomeworkChildView childView = new NewHomeworkChildView(getActivity(), child, new NewHomeworkChildView.HomeworkChildViewListener() {
            @Override
            public void onViewRequest(Child child, Object model) {
                Intent intent = new Intent(getActivity(), NewHomeworkDetailActivity.class);
                intent.putExtra("key.child", child);
                // The listener's model is cast to NewHomework; any other type throws
                // ClassCastException here.
                intent.putExtra("key.new.homework", (NewHomework) model);
                startActivity(intent);
            }

            @Override
            public void onLoaded() {

            }
        });
        childView.setDisplayModeListener(() -> {
            // Returns -1 once the fragment is detached; requireNonNull throws if the activity has
            // no action bar instead of returning an index.
            if (getActivity() != null) {
                ActionBar actionBar = getActivity().getActionBar();
                Objects.requireNonNull(actionBar);
                return actionBar.getSelectedNavigationIndex();
            }
            return -1;
        });
        return childView;
    }
}
