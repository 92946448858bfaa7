/*
 * Hosts one NoticeChildView per child in a pager and supplies each one with the notice mode
 * selected in the action bar's list navigation. Every child view reads the selected navigation
 * index as its mode index, and each selection change calls refresh. Child views report pending
 * notice counts, which are kept per child and summed into the app badge and the
 * NoticeFragmentListener. Notification extras on the activity intent can preselect a mode and a
 * child page when the view is created. The activity needs an action bar, because onViewCreated
 * calls getActionBar directly.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.pccw.hktedu.parentapp.R;

import java.util.HashMap;

import org.lanvalix.mmct.parentapp.NoticeDetailActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.TooltipsActivity;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NotificationMessage;
import org.lanvalix.mmct.parentapp.utils.BadgeUtils;

public class NoticeFragment extends BasePagerFragment implements ActionBar.OnNavigationListener {

    /**
     * Latest pending count per child, keyed by Child; each report replaces the earlier value, and
     * refreshPager clears the map.
     */
    private HashMap<Child, Integer> childPendingCountMap;
    private NoticeFragmentListener listener;

    /**
     * Set in onAttach; the action bar, the intent and the badge are all reached through it.
     */
    private Activity mContext;

    public interface NoticeFragmentListener {
        void onPendingTotalCountUpdated(int totalPending);
    }

    public NoticeFragment() {

        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // mode switcher on actionbar
        {
            mContext.getActionBar().setDisplayShowTitleEnabled(false);
            mContext.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            // Spinner entries come from R.array.title_notices, and their positions are the mode
            // indices the child views use.
            SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(mContext, R.array.title_notices, R.layout.simple_dropdown_item);

            mContext.getActionBar().setListNavigationCallbacks(mSpinnerAdapter, this);
        }

        // pendings
        if (childPendingCountMap == null) {
            childPendingCountMap = new HashMap<Child, Integer>();
        }

        // Runs after the navigation setup so that a mode taken from notification extras can be
        // selected.
        switchStudentTab();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        refresh();

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // returning from notice detail
            if (requestCode == 3000) {

                // 3000 is the request code used when opening notice details; a successful return
                // asks the current child for a recent-change refresh, which can use a delta load.
                triggerCurrentChildRefreshForRecentChange();
            }
            else if (requestCode == 4000) {
                refresh();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notice, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_notice_help:
                Intent intent = new Intent(mContext, TooltipsActivity.class);
                intent.putExtra("key.tooltips.type", "notice");
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {

        // Each child view gets callbacks that open details, record pending counts and show the
        // notice tooltips.
        NoticeChildView childView = new NoticeChildView(mContext, child, new NoticeChildView.NoticeChildViewListener() {

            public void onViewRequest(int index, Child child, Notice notice) {

                Intent intent = new Intent(mContext, NoticeDetailActivity.class);
                intent.putExtra("key.child", child);
                intent.putExtra("key.notice", notice);
                intent.putExtra("key.mode.index", index);
                // Started for a result with code 3000 so that onActivityResult can refresh after
                // the detail screen closes.
                startActivityForResult(intent, 3000);
            }

            public void updatePendingCount(Child child, int pendingCount) {
                // Because a new report replaces the child's earlier count, the total stays a sum
                // of the latest values.
                childPendingCountMap.put(child, new Integer(pendingCount));
                updatePendingTotalCount();
            }

            public void onNoticeListRefresh() {
            }

            @Override
            public void onFirstBatchLoaded() {

                ParentApp app = ParentApp.getInstance();

                // The tooltip screen opens after a first batch loads, only when the app has not
                // recorded it as shown and the fragment is still attached; the flag is set right
                // after starting it.
                if (! app.getHasTooltipsShown("notice") && NoticeFragment.this.getActivity() != null) {
                    Intent intent = new Intent(mContext, TooltipsActivity.class);
                    intent.putExtra("key.tooltips.type", "notice");
                    startActivity(intent);

                    app.setTooltipsHasShown("notice");
                }
            }
        });
        childView.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {

            public int getModeIndex() {

                if (mContext != null) {
                    // Returns the selected navigation position, or -1 before the fragment is
                    // attached.
                    return mContext.getActionBar().getSelectedNavigationIndex();
                }

                return -1;
            }
        });

        return childView;
    }

    /*========== Event hooks ==========*/
    public void setNoticeFragmentListener(NoticeFragmentListener listener) {
        this.listener = listener;
    }

    private void updatePendingTotalCount() {

        // Without a listener, neither the badge nor the total is updated. Example: counts of 3 and
        // 2 for two children give a total of 5.
        if (listener != null) {

            int totalPending = 0;
            for (Integer n : childPendingCountMap.values()) {
                totalPending += n.intValue();
            }

            if (mContext != null) {
                BadgeUtils.setBadge(mContext , totalPending);
            }

            listener.onPendingTotalCountUpdated(totalPending);
        }
    }

    /*========== ViewPager methods ==========*/

    @Override
    public void refreshPager() {
        super.refreshPager();

        // When the pager refreshes, pending counts are dropped and a total of 0 is pushed through
        // updatePendingTotalCount.
        if (childPendingCountMap != null) {
            childPendingCountMap.clear();
            updatePendingTotalCount();
        }
    }

    private void switchStudentTab() {
        Intent intent = mContext.getIntent();

        // Extras are only applied when there is no service_name extra. A notice type of 1 or 2
        // selects that navigation item, and a numeric student id switches the pager to that child
        // and requests a recent-change refresh.
        if (TextUtils.isEmpty(intent.getStringExtra(NotificationMessage.service_name.toString()))) {
            String type;
            if (TextUtils.isEmpty(intent.getStringExtra(NotificationMessage.notice_typeid.toString()))) {
                type = "";
            } else {
                type = intent.getStringExtra(NotificationMessage.notice_typeid.toString());
            }
            final String StudentId = intent.getStringExtra(NotificationMessage.student_id.toString());

            if (type.equals("1") || type.equals("2")) {
                int mode = Integer.parseInt(type);
                switch (mode) {
                    case 0:
                        mode = 0;
                        break;
                    case 1:
                        mode = 1;
                        break;
                    case 2:
                        mode = 2;
                        break;
                }
                mContext.getActionBar().setSelectedNavigationItem(mode);
                // Extras are removed once applied, so a later view creation does not apply them
                // again.
                mContext.getIntent().removeExtra(NotificationMessage.notice_typeid.toString());
            }

            if (! TextUtils.isEmpty(StudentId)) {

                try {
                    // A non-numeric id throws NumberFormatException, and the extras are removed in
                    // that case too.
                    int position = ParentApp.getInstance().findChildPosition(Integer.parseInt(StudentId));

                    // -1 means no matching child, and the extras are then kept.
                    if (position != -1) {
                        viewPager.setCurrentItem(position, false);
                        ParentApp.getInstance().setCurrentTabIndex(position);
                        triggerCurrentChildRefreshForRecentChange();

                        mContext.getIntent().removeExtra(NotificationMessage.notice_typeid.toString());
                        mContext.getIntent().removeExtra(NotificationMessage.student_id.toString());
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();

                    mContext.getIntent().removeExtra(NotificationMessage.notice_typeid.toString());
                    mContext.getIntent().removeExtra(NotificationMessage.student_id.toString());
                }
            }
        }
    }
}
