/*
 * Shows one page per child in a ViewPager with sliding tabs, and the subclass builds each page
 * through makeChildView. onCreateView inflates the layout and attaches the adapter; onViewCreated
 * then calls refreshPager, which reads the child list from the ParentApp singleton into a snapshot
 * that the inner adapter also reads and that drives one cached view per child. refresh and
 * refreshForRecentChange update the visible page at once and post the updates of the other pages
 * to run later. The selected tab index is saved to ParentApp on pause and restored on start if it
 * still names a child.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.ui.SlidingTabLayout;

public abstract class BasePagerFragment extends Fragment {
    protected ViewPager viewPager;
    private TextView hiParentTv;
    /**
     * Snapshot of the app's child list taken in refreshPager; the adapter's count, titles and
     * positions all come from it, so it stays null until refreshPager runs.
     */
    private ArrayList<Child> children;
    /**
     * Kept across view re-creation: onCreateView only builds it when null, so the cached child
     * views survive when the fragment's view is rebuilt.
     */
    private ChildViewPagerAdapter childAdapter;
    private SlidingTabLayout tabLayout;

    /**
     * Called lazily by the adapter the first time a child's page is needed; the returned view is
     * cached per child and must report that child through getChild, or getItemPosition drops the
     * page.
     */
    public abstract SwipeRefreshChildView makeChildView(Child child);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);

        // If pager adapter is null, initialize it
        if (childAdapter == null) {
            childAdapter = new ChildViewPagerAdapter();
        }

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(childAdapter);
        // Keeps up to ten pages on either side of the current one attached instead of destroying
        // and re-adding them as the user swipes.
        viewPager.setOffscreenPageLimit(10);
        hiParentTv = (TextView) view.findViewById(R.id.child_tab_hi_parent);
        hiParentTv.setText(R.string.label_hi_parent);

        hiParentTv.setBackgroundColor(Color.rgb(0, 73, 144));
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setBackgroundColor(Color.rgb(0, 148, 210));
        tabLayout.setSelectedIndicatorColors(Color.rgb(0, 73, 144));

        return view;
    }
    /**
     * Only works after onCreateView, since tabLayout is assigned there; a null listener is ignored
     * rather than clearing one already set.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener){
        if(pageChangeListener != null) {
            tabLayout.setOnPageChangeListener(pageChangeListener);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the adapter, pager and tab layout all exist when the child
        // list is loaded.
        refreshPager();
    }

    /**
     * Searches the app's current child list, not the children snapshot, by user id; an id that no
     * child has gives -1.
     */
    protected int getChildPosition(int childId) {
        ArrayList<Child> children = ParentApp.getInstance().getChildren();

        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getUserId() == childId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Takes a fresh snapshot of the children, tells the adapter, rebinds the tabs so their titles
     * match the new list, and jumps to the first page. Each step checks for null, so before the
     * view exists only the snapshot is updated.
     */
    public void refreshPager() {
        children = ParentApp.getInstance().getChildren();

        if (childAdapter != null) {
            childAdapter.notifyDataSetChanged();
        }
        if (tabLayout != null && viewPager != null) {
            tabLayout.setViewPager(viewPager);
        }

        if (viewPager != null) {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Does nothing until refreshPager has loaded a non-empty list. The current page is refreshed
     * synchronously; the loop over the others is posted to the pager's message queue, so it runs
     * later and rereads getCount at that time.
     */
    protected void refresh() {
        if (children == null || children.isEmpty() || childAdapter == null) {
            return;
        }

        final int currItem = viewPager.getCurrentItem();

        triggerChildRefresh(currItem);

        //  refresh other views at later w/o affecting the current one
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < childAdapter.getCount(); i++) {
                    if (i != currItem) {
                        triggerChildRefresh(i);
                    }
                }
            }
        });
    }

    /**
     * Same pattern as refresh, but calls refreshForRecentChange on each child view.
     */
    public void refreshForRecentChange() {
        if (children == null || children.isEmpty() || childAdapter == null) {
            return;
        }

        final int currItem = viewPager.getCurrentItem();

        triggerChildRefreshForRecentChange(currItem);

        //  refresh other views at later w/o affecting the current one
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < childAdapter.getCount(); i++) {
                    if (i != currItem) {
                        triggerChildRefreshForRecentChange(i);
                    }
                }
            }
        });
    }

    /**
     * Goes through getItem, which creates and caches a child's view if needed, so this also builds
     * pages the pager has not shown yet.
     */
    private void triggerChildRefresh(int childViewIndex) {
        if (childAdapter == null) {
            return;
        }

        SwipeRefreshChildView childView = childAdapter.getItem(childViewIndex);

        if (childView != null) {
            childView.refresh();
        }
    }

    private void triggerChildRefreshForRecentChange(int childViewIndex) {
        if (childAdapter == null) {
            return;
        }

        SwipeRefreshChildView childView = childAdapter.getItem(childViewIndex);

        if (childView != null) {
            childView.refreshForRecentChange();
        }
    }

    /**
     * Reads viewPager directly, so it needs the view to have been created.
     */
    protected void triggerCurrentChildRefreshForRecentChange() {
        triggerChildRefreshForRecentChange(viewPager.getCurrentItem());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stored in the app singleton so the next onStart, even on a new fragment instance, can
        // reselect the tab.
        ParentApp.getInstance().setCurrentTabIndex(viewPager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();
        int tabIndex = ParentApp.getInstance().getCurrentTabIndex();

        // Runs after onViewCreated, so this overrides refreshPager's jump to page 0; only an index
        // that still names a child is restored, e.g. with 3 children index 2 is restored but 3 is
        // ignored.
        if(tabIndex >= 0 && ParentApp.getInstance().getChildren() != null && ParentApp.getInstance().getChildren().size()-1 >= tabIndex) {
            // Switches without the scroll animation.
            viewPager.setCurrentItem(ParentApp.getInstance().getCurrentTabIndex(), false);
        }
    }

    /**
     * Pages are keyed by Child in a HashMap, so lookups rely on Child's equals and hashCode, and a
     * child equal to an earlier one reuses its old view after a list refresh.
     */
    protected class ChildViewPagerAdapter extends PagerAdapter {
        private HashMap<Child, SwipeRefreshChildView> childViewMap;

        public ChildViewPagerAdapter() {
            childViewMap = new HashMap<>();
        }

        /**
         * Indexes the children snapshot, so position must lie within it. On first use it creates
         * the view and hooks the view's refresh callback to notifyDataSetChanged, which makes the
         * pager query getItemPosition again.
         */
        public SwipeRefreshChildView getItem(int position) {
            Child child = children.get(position);

            if (!childViewMap.containsKey(child)) {
                SwipeRefreshChildView childView = makeChildView(child);

                childView.setChildViewListener(new SwipeRefreshChildView.ChildViewListener() {
                    @Override
                    public void onViewRefreshed() {
                        // Force pager to notify DataChanged so that getItemPosition() can be called.
                        notifyDataSetChanged();
                    }
                });
                childViewMap.put(child, childView);
            }

            return childViewMap.get(child);
        }

        @Override
        public int getCount() {
            return (children != null) ? children.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (children != null) ? children.get(position).getName() : "";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == ((SwipeRefreshChildView) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            SwipeRefreshChildView childView = getItem(position);
            // A cached view may still be attached to an old parent, such as the pager of an
            // earlier fragment view, and addView throws if the child already has a parent, so it
            // is detached first.
            if (childView.getParent() instanceof ViewGroup) {
                ((ViewGroup) childView.getParent()).removeView(childView);
            }
            ((ViewPager) container).addView(childView, 0);
            return childView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((SwipeRefreshChildView) object);
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof SwipeRefreshChildView) {
                SwipeRefreshChildView childView = (SwipeRefreshChildView) object;

                if (children.contains(childView.getChild())) {
                    return children.indexOf(childView.getChild());
                }
            }

            return POSITION_NONE;
        }
    }
}
