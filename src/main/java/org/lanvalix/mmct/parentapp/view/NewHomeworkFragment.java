/*
 * Shows homework lists as one pager page per child, with a search action that opens a search
 * screen for the child on the current page. Each child view reports taps on a homework item, and a
 * tap opens the detail screen with that child and item. The child list is fetched from ParentApp
 * on each search click rather than held in a field. The display mode comes from the action bar's
 * selected navigation index.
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

import java.util.List;

import org.lanvalix.mmct.parentapp.NewHomeworkDetailActivity;
import org.lanvalix.mmct.parentapp.NewHomeworkSearchResultActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.NewHomework;

public class NewHomeworkFragment extends BasePagerFragment {

    private MenuItem mItemSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.school_channel, menu);
        mItemSearch = menu.findItem(R.id.action_search);
        mItemSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int pageIndex = viewPager.getCurrentItem();
                List<Child> children = ParentApp.getInstance().getChildren();
                // A null or empty child list turns the search into a no-op. Otherwise the pager
                // position indexes the list, so page 0 selects the first child.
                if (children != null && children.size() > 0) {
                    Child child = children.get(pageIndex);
                    // A null entry at that position also cancels the search.
                    if (child == null) {
                        return false;
                    }
                    Intent intent = new Intent(getActivity(), NewHomeworkSearchResultActivity.class);
                    intent.putExtra("key.child", child);
                    startActivity(intent);
                }
                // Returning false lets the click continue to onOptionsItemSelected, which consumes
                // action_search.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Consumes the search click after the listener has already started the search
                // screen, so no further handler acts on it.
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
        getActivity().getActionBar().setTitle(R.string.title_homework_list);
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        NewHomeworkChildView view = new NewHomeworkChildView(
                getActivity(), child,
                new NewHomeworkChildView.HomeworkChildViewListener() {
                    @Override
                    public void onViewRequest(Child child, Object obj) {
                        Intent intent = new Intent(getActivity(), NewHomeworkDetailActivity.class);
                        intent.putExtra("key.child", child);
                        // obj must be a NewHomework; any other type makes this cast throw.
                        intent.putExtra("key.new.homework", (NewHomework) obj);
                        startActivity(intent);
                    }

                    @Override
                    public void onLoaded() {
                    }
                });

        view.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {
            @Override
            public int getModeIndex() {
                // When the fragment is detached there is no activity, so -1 is returned instead of
                // reading the action bar.
                if (getActivity() != null) {
                    ActionBar actionBar = getActivity().getActionBar();
                    return actionBar.getSelectedNavigationIndex();
                }
                return -1;
            }
        });
        return view;
    }
}
