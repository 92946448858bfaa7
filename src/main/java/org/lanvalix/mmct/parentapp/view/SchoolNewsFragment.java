/*
 * Hosts one SchoolNewsChildView per child in the base pager, sets the action bar title, and turns
 * child events into screens and an unread count. Child views are appended to mChildViews as
 * makeChildView builds them. The search menu item reads mChildren and mChildViews with the same
 * pager index, so both lists must stay in the same order. Opening a news item starts the detail
 * screen for a result, and an OK result triggers a refresh. Each completed news load recomputes
 * the unread count for the listener.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.List;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.SchoolNewsDetail;
import org.lanvalix.mmct.parentapp.SchoolNewsSeachResultActivity;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.portal.SchoolNewsPool;

public class SchoolNewsFragment extends BasePagerFragment{

    /**
     * Set in onAttach and used in onViewCreated, which runs later, to adjust the action bar.
     */
    private Activity mContext;
    private List<Child> mChildren;
    private List<SchoolNewsChildView> mChildViews;
    private SchoolNewsFragmentListener listener;

    public interface SchoolNewsFragmentListener {
        /**
         * @param unreadCount
         * the number of children whose stored school news timestamp is newer
         * than the latest news timestamp in the pool
         */
        void onUnreadCountUpdated(int unreadCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //add menu item
        setHasOptionsMenu(true);
        mChildren = ParentApp.getInstance().getChildren();
        mChildViews = new ArrayList<>();
    }

    public void setListener(SchoolNewsFragmentListener listener) {
        this.listener = listener;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.school_channel, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The current page index picks both the child and its view. The child's cached sid
                // goes to the search screen and may still be null if no lookup has succeeded yet.
                int page = viewPager.getCurrentItem();
                Child child = mChildren.get(page);
                SchoolNewsChildView ptrChildView = mChildViews.get(page);
                Intent intent = new Intent(getActivity(), SchoolNewsSeachResultActivity.class);
                intent.putExtra("key.child", child);
                intent.putExtra("key.sid", ptrChildView.mSid);
                startActivity(intent);
                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });
        item.setVisible(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9000 is the request code used when opening the detail screen, so only an OK result from
        // that screen triggers the refresh.
        if(requestCode== 9000 &&Activity.RESULT_OK==resultCode){
            triggerCurrentChildRefreshForRecentChange();
        }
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

        getActivity().getActionBar().setTitle(getString(R.string.title_school_news));
    }

    @Override
    public SwipeRefreshChildView makeChildView(final Child child) {

        SchoolNewsChildView childView = new SchoolNewsChildView(getActivity(), child, new SchoolNewsChildView.SchoolNewsChildViewListener() {
            @Override
            public void onViewRequest(List<News> news, Child child, News display) {
                Intent intent = new Intent(getActivity(), SchoolNewsDetail.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("key.child", child);
                bundle.putParcelable("key.news", display);
                intent.putExtras(bundle);
                startActivityForResult(intent, 9000);
            }

            @Override
            public void updateUnreadCount() {
                updateUnread();
            }

            @Override
            public void onLoaded() {
            }
        });
        // Every school news view reports mode index 0.
        childView.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {
            @Override
            public int getModeIndex() {
                return 0;
            }
        });

        // Views are appended in creation order, and the search item relies on this order matching
        // the pages.
        mChildViews.add(childView);
        return childView;
    }

    /**
     * Counts children whose stored timestamp is greater than the pool's latest news timestamp; for
     * example, a stored value of 1200 against a pool latest of 1000 counts that child. Nothing is
     * reported while no listener is set.
     */
    private void updateUnread() {
        if (listener != null && mChildren != null) {
            int unreadCount = 0;
            for (int i = 0; i < mChildren.size(); i++) {
                Child child = mChildren.get(i);
                if (ParentApp.getInstance().getSchoolNewsTimestamp(child.getUserId())
                        > SchoolNewsPool.getInstance().getLatestNewsTimestamp(child)) {
                    unreadCount++;
                }
            }
            listener.onUnreadCountUpdated(unreadCount);
        }
    }

}
