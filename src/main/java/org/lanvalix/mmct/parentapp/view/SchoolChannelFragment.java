/*
 * Shows each child's school channel in a pager and controls a search action in the action bar. The
 * search item is shown only when the child on the current page has the "campus_tv" permission; it
 * is checked when the menu is built and again on every page change. A tap on search opens
 * SchoolChannelSearchResultActivity with that child and the sid and root item id taken from the
 * child's view. Child views are appended to mChildViews as makeChildView creates them, and the
 * page position indexes both mChildren and mChildViews.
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

import androidx.viewpager.widget.ViewPager;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.List;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.SchoolChannelSearchResultActivity;
import org.lanvalix.mmct.parentapp.model.Child;

public class SchoolChannelFragment extends BasePagerFragment implements ActionBar.OnNavigationListener {
    private List<SchoolChannelChildView> mChildViews;
    private MenuItem mItemSearch;
    /**
     * Taken once in onCreate; the page positions are used as indexes into this list.
     */
    private List<Child> mChildren;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mChildren = ((ParentApp) ParentApp.getInstance()).getChildren();
        mChildViews = new ArrayList<SchoolChannelChildView>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.school_channel, menu);
        mItemSearch = menu.findItem(R.id.action_search);

        // Any exception while setting up the item, such as a missing pager or a page index beyond
        // the children, hides search instead of failing the menu build.
        try {
            Child child = mChildren.get(viewPager.getCurrentItem());
            boolean hasSchoolChannel = child.hasPermission("campus_tv");
            mItemSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int pos = viewPager.getCurrentItem();
                    Child child = mChildren.get(pos);
                    // Assumes that makeChildView was called once per page, in page order, so that
                    // the list index matches the pager position.
                    SchoolChannelChildView view = mChildViews.get(pos);
                    // Search starts only after the child view has loaded both its sid and its root
                    // item id; until then a tap does nothing.
                    if (child != null && view != null && !TextUtils.isEmpty(view.mSid) && !TextUtils.isEmpty(view.mRootItemId)) {
                        Intent intent = new Intent(getActivity(), SchoolChannelSearchResultActivity.class);
                        intent.putExtra("key.child", (org.lanvalix.mmct.parentapp.model.Child) child);
                        intent.putExtra("key.sid", view.mSid);
                        intent.putExtra("key.item.id", view.mRootItemId);
                        SchoolChannelFragment.this.startActivity(intent);
                    }
                    // Returning false leaves the tap unconsumed, so normal menu item handling
                    // still runs after the activity is started.
                    return false;
                }
            });
            mItemSearch.setVisible(hasSchoolChannel);
        } catch (Exception e) {
            mItemSearch.setVisible(false);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActivity().getActionBar().setTitle(getString(R.string.title_school_channel));

        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Before onCreateOptionsMenu has run there is no item to update, so page changes
                // are ignored.
                if (mItemSearch != null) {
                    Child child = mChildren.get(position);
                    boolean hasSchoolChannel = child.hasPermission("campus_tv");
                    mItemSearch.setVisible(hasSchoolChannel);
                }
            }
        });
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {

        SchoolChannelChildView view = new SchoolChannelChildView(getActivity(), child);
        view.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {
            @Override
            public int getModeIndex() {
                // When the fragment is detached there is no action bar to ask, so -1 is returned
                // as the mode index.
                if (getActivity() != null) {
                    return getActivity().getActionBar().getSelectedNavigationIndex();
                } else {
                    return -1;
                }
            }
        });
        mChildViews.add(view);

        return view;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Every navigation selection is reported as handled, and nothing else happens here.
        return true;
    }

}
