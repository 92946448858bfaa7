/*
 * Shows one child's school notices in an expandable list, one group per calendar day with the
 * newest first, inside a swipe-to-refresh container. Notices are cached in a per-child NoticePool
 * that is fetched from the portal in three ways. refresh() loads a first batch, and over-scrolling
 * past the bottom pages older notices by id. A swipe or refreshForRecentChange() fetches only what
 * changed since the pool's last server time. Each successful fetch is merged into the pool, then
 * refreshLayout() rebuilds the day groups from the list for the current mode index, and the host
 * is told about pending counts and clicks through NoticeChildViewListener.
 */
package org.lanvalix.mmct.parentapp.student.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticeGroup;
import org.lanvalix.mmct.parentapp.model.NoticePool;
import org.lanvalix.mmct.parentapp.model.NoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.adapter.NoticeExpandableListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class NoticeChildView extends SwipeRefreshChildView {
    private static final String TAG = NoticeChildView.class.getSimpleName();

    /**
     * Result of one load, handed to LoadNoticeListener so each caller can decide whether to alert
     * the user, report the first batch or keep paging.
     */
    private enum Outcome {
        SUCCESS_NON_EMPTY_RESULT,
        SUCCESS_EMPTY_RESULT,
        FAILED_CONNECTION_TIMEOUT,
        FAILED_NO_CONNECTION,
        FAILED_OTHER_PROBLEM
    }

    /**
     * Callbacks to the host screen. The pending count always comes from the pool's PENDING filter,
     * whatever mode is displayed.
     */
    public interface NoticeChildViewListener {
        void onViewRequest(int modeIndex, Child child, Notice notice);
        void onFirstBatchLoaded();
        void onNoticeListRefresh();
        void updatePendingCount(Child child, int count);
    }

    /**
     * Page size for first and follow-up loads. TARGET_NUM_OF_NOTICES is the count the pool must
     * reach before aggressive paging stops.
     */
    private static final int DEFAULT_LOADING_LIMIT = 50;
    private static final int TARGET_NUM_OF_NOTICES = 10;


    private NoticeChildViewListener listener;

    /**
     * Shared pool fetched from ParentApp for this child and cleared on construction, so a new view
     * always starts from an empty cache.
     */
    private NoticePool pool;

    private ExpandableListView listView;
    private NoticeExpandableListAdapter listAdapter;
    private TextView footerTextView;

    /**
     * Set while a page of older notices is in flight, so repeated over-scroll events cannot start
     * overlapping requests.
     */
    private boolean isLoadingMore;

    public NoticeChildView(Context context, Child child,
                           NoticeChildViewListener listener) {
        super(context, child);
        this.listener = listener;
        pool = ParentApp.getNoticePool(child);
        pool.clear();

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NoticeChildView.this.listener != null) {
                    NoticeChildView.this.listener.onNoticeListRefresh();
                }
                // A full reload is needed when nothing has been fetched yet (no server time), the
                // pool is empty, or the pool holds a non-current semester. Otherwise only the
                // changes since the last retrieval are fetched.
                if (pool == null || pool.getLastRetrievalServerTime() <= 0 ||
                        pool.isEmpty() || !pool.isCurrentSemester()) {
                    NoticeChildView.this.refresh();
                } else {
                    loadDeltaNotices();
                }
            }
        });
    }


    @Override
    protected View onCreateEmbeddedView() {
        View footerView = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_notice_footer, null);

        footerTextView = (TextView) footerView.findViewById(R.id.textView_notice_footer);

        listAdapter = new NoticeExpandableListAdapter();

        // Over-scroll past the bottom is the paging trigger. The request fires when the scroll
        // would go beyond the range plus the allowed over-scroll while moving down. The list is
        // then allowed to over-scroll up to 200 pixels instead of the value passed in.
        listView = new ExpandableListView(getContext()) {
            private static final int MAX_OVER_SCROLL_Y = 200;
            private static final int LOAD_MORE_OVER_SCROLL_THRESHOLD = 0;

            @Override
            protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                           int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
                if (scrollY + deltaY > scrollRangeY + maxOverScrollY &&
                        deltaY > 0 && scrollY >= LOAD_MORE_OVER_SCROLL_THRESHOLD) {
                    loadMoreNotices(false);
                }

                return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                        maxOverScrollX, MAX_OVER_SCROLL_Y, isTouchEvent);
            }
        };
        listView.setGroupIndicator(null);

        // Returning true consumes group clicks, so the user cannot collapse a day; refreshLayout()
        // keeps every group expanded.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, long l) {
                return true;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView,
                                        View view, int groupPosition, int childPosition, long l) {
                Notice notice = listAdapter.getChild(groupPosition, childPosition);
                Log.d(TAG, "onChildClick: nId=" + notice.getId() +
                        " seq=" + notice.getSequence());

                // Mode 4 is passed on to the detail screen as mode 0, matching refreshLayout(),
                // which shows list 0 for that mode.
                if (getModeIndex() == 4) {
                    if (NoticeChildView.this.listener != null) {
                        NoticeChildView.this.listener.onViewRequest(
                                0, getChild(), notice);
                    }
                } else {
                    if (NoticeChildView.this.listener != null) {
                        NoticeChildView.this.listener.onViewRequest(
                                getModeIndex(), getChild(), notice);
                    }
                }

                return true;
            }
        });

        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);

        listView.setAdapter(listAdapter);

        return listView;
    }

    @Override
    public void refresh() {
        // Without the parent_app permission nothing is fetched; the footer shows the
        // not-subscribed hint and the spinner is stopped.
        if (!getChild().hasPermission("parent_app")) {
            footerTextView.setVisibility(View.VISIBLE);
            footerTextView.setText(R.string.hint_not_subscribe);
            setRefreshing(false);
            return;
        }

        if (pool == null) return;

        // A pool left over from a non-current semester is dropped before the mode is applied, so
        // lists from the two kinds of query never mix.
        if (!pool.isCurrentSemester()) {
            pool.clear();
        }

        // Mode 4 marks the pool as not current semester; every other mode marks it current.
        pool.setCurrentSemester(getModeIndex() != 4);
        if (pool.isCurrentSemester()) {
            // Only an empty list triggers a network load; a cached list is just redrawn, which
            // makes switching between the other modes cheap.
            if (pool.getList(getModeIndex()).isEmpty()) {
                loadNotices(false, 0, DEFAULT_LOADING_LIMIT,
                        new LoadNoticeListener() {
                    @Override
                    public void onNoticesLoaded(Outcome outcome) {
                        if (outcome.equals(Outcome.SUCCESS_NON_EMPTY_RESULT) ||
                                outcome.equals(Outcome.SUCCESS_EMPTY_RESULT)) {
                            if (NoticeChildView.this.listener != null) {
                                NoticeChildView.this.listener.onFirstBatchLoaded();
                            }
                        } else if (outcome.equals(Outcome.FAILED_CONNECTION_TIMEOUT)) {
                            ParentApp.showAlert(getContext(),
                                    R.string.alert_get_notice_server_no_response, false);
                        } else if (outcome.equals(Outcome.FAILED_NO_CONNECTION)) {
                            ParentApp.showAlert(getContext(),
                                    R.string.alert_network_error, false);
                        }

                        // A first batch can hold fewer than 10 notices for this mode, so
                        // aggressive paging continues until the pool reaches the target or a page
                        // comes back empty.
                        if (outcome.equals(Outcome.SUCCESS_NON_EMPTY_RESULT) &&
                                !pool.reachesTargetNumOfNotices(TARGET_NUM_OF_NOTICES)) {
                            loadMoreNotices(true);
                        }
                    }
                });
            } else {
                refreshLayout();
                if (listener != null) {
                    listener.updatePendingCount(getChild(),
                            pool.getList(NoticePool.NoticeFilter.PENDING).size());
                }
            }
        } else {
            // The non-current branch always clears and reloads, asking with limit 0. The pending
            // count below is reported right away, before the request answers.
            pool.clear();
            loadNotices(true, 0, 0,
                    new LoadNoticeListener() {
                        @Override
                        public void onNoticesLoaded(Outcome outcome) {
                            if (outcome.equals(Outcome.FAILED_CONNECTION_TIMEOUT)) {
                                ParentApp.showAlert(getContext(),
                                        R.string.alert_get_notice_server_no_response, false);
                            } else if (outcome.equals(Outcome.FAILED_NO_CONNECTION)) {
                                ParentApp.showAlert(getContext(),
                                        R.string.alert_network_error, false);
                            }
                        }
                    });
            if (listener != null) {
                listener.updatePendingCount(getChild(),
                        pool.getList(NoticePool.NoticeFilter.PENDING).size());
            }
        }
    }

    @Override
    public void refreshForRecentChange() {
        // Same choice as a swipe, except a pool marked non-current still gets a delta fetch when
        // it has a server time and content.
        if (pool == null ||  pool.getLastRetrievalServerTime() <= 0 ||pool.isEmpty()) {
            refresh();
        } else {
            loadDeltaNotices();
        }
    }

    private interface LoadNoticeListener {
        void onNoticesLoaded(Outcome outcome);
    }

    /**
     * Starts the spinner, fetches a page after lastNoticeId, and on success merges it into the
     * pool. Only after the merge are the pending count, layout and caller's listener updated, so
     * the listener sees the new pool and its footer changes land after refreshLayout() has set its
     * own.
     */
    private void loadNotices(final boolean isCurrentSemester, int lastNoticeId, int loadingSize,
                             final LoadNoticeListener listener) {
        setRefreshing(true);
        ParentApp.getPortalAdapter().getNotices(isCurrentSemester, getChild().getUserId(), lastNoticeId,
                loadingSize, null,
                new PortalAdapter.PortalCallback<NoticeQueryResult>() {
                    @Override
                    public void onSuccess(NoticeQueryResult result) {
                        // Locks the anonymous callback object itself, not the view.
                        synchronized (this) {
                            pool.submitQueryResult(result);
                            if (NoticeChildView.this.listener != null) {
                                NoticeChildView.this.listener.updatePendingCount(getChild(),
                                        pool.getList(NoticePool.NoticeFilter.PENDING).size());
                            }
                            refreshLayout();
                            setRefreshing(false);

                            if (listener != null) {
                                listener.onNoticesLoaded(result.isEmpty()?
                                        Outcome.SUCCESS_EMPTY_RESULT: Outcome.SUCCESS_NON_EMPTY_RESULT);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        setRefreshing(false);
                        if (listener != null) {
                            Outcome outcome = Outcome.FAILED_OTHER_PROBLEM;
                            // Error code -2 maps to timeout and -1 to no connection, and callers
                            // show those alerts themselves. Any other code gets a general alert
                            // here, and callers then ignore FAILED_OTHER_PROBLEM. With a null
                            // listener nothing is shown.
                            if (errorCode == -2) {
                                outcome = Outcome.FAILED_CONNECTION_TIMEOUT;
                            } else if (errorCode == -1) {
                                outcome = Outcome.FAILED_NO_CONNECTION;
                            } else {
                                ParentApp.showGeneralAlert(getContext(), errorCode, errorMsg, false);
                            }
                            listener.onNoticesLoaded(outcome);
                        }
                    }
                });
    }

    /**
     * Pages older notices by asking for ids below the pool's least id. For example, with a least
     * id of 120 the next request starts at 119 with limit 50. A least id of 1 or less means
     * nothing older is left. In aggressive mode it chains itself until a page is empty, fails, or
     * the pool reaches 10 notices. In interactive mode it instead updates the footer and shows
     * network alerts.
     */
    private void loadMoreNotices(final boolean isAggressive) {
        if (isLoadingMore || pool.getLeastNoticeId() <= 1) {
            return;
        }

        isLoadingMore = true;
        loadNotices(getModeIndex() == 4, pool.getLeastNoticeId() - 1, DEFAULT_LOADING_LIMIT,
                new LoadNoticeListener() {
                    @Override
                    public void onNoticesLoaded(Outcome outcome) {
                        isLoadingMore = false;

                        if (isAggressive) {
                            if (outcome.equals(Outcome.SUCCESS_NON_EMPTY_RESULT) &&
                                    !pool.reachesTargetNumOfNotices(TARGET_NUM_OF_NOTICES)) {
                                loadMoreNotices(true);
                            }
                        } else {
                            // Only an empty page shows "no more"; this overrides the empty-list
                            // footer that refreshLayout() set moments earlier.
                            footerTextView.setVisibility(outcome.equals(Outcome.SUCCESS_EMPTY_RESULT) ?
                                    View.VISIBLE : View.GONE);
                            footerTextView.setText(R.string.label_notice_footer_no_more);

                            if (outcome.equals(Outcome.FAILED_CONNECTION_TIMEOUT)) {
                                ParentApp.showAlert(getContext(),
                                        R.string.alert_get_notice_server_no_response, false);
                            } else if (outcome.equals(Outcome.FAILED_NO_CONNECTION)) {
                                ParentApp.showAlert(getContext(),
                                        R.string.alert_network_error, false);
                            }
                        }
                    }
                });
    }

    private void loadDeltaNotices() {
        setRefreshing(true);
        // Asks for changes since the pool's last server time. Unlike loadNotices(), this path
        // calls no LoadNoticeListener, so it never triggers paging or first-batch reports.
        ParentApp.getPortalAdapter().getDeltaNotices(getChild().getUserId(),
                pool.getLastRetrievalServerTime(), 0L, null,
                new PortalAdapter.PortalCallback<NoticeQueryResult>() {
                    @Override
                    public void onSuccess(NoticeQueryResult result) {
                        setRefreshing(false);
                        pool.submitQueryResult(result);
                        if (NoticeChildView.this.listener != null) {
                            NoticeChildView.this.listener.updatePendingCount(getChild(),
                                    pool.getList(NoticePool.NoticeFilter.PENDING).size());
                        }
                        refreshLayout();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        setRefreshing(false);
                        if (errorCode == -2) {
                            ParentApp.showAlert(getContext(),
                                    R.string.alert_get_notice_server_no_response, false);
                        } else if (errorCode == -1) {
                            ParentApp.showAlert(getContext(),
                                    R.string.alert_network_error, false);
                        } else {
                            ParentApp.showGeneralAlert(getContext(), errorCode, errorMsg, false);
                        }
                    }
                });
    }

    private void refreshLayout() {
        // Clears all posted notifications on every redraw.
        CommonUtils.cancelAllNotification(getContext());

        // Groups are collapsed against the old adapter contents before the list is swapped, then
        // every new group is expanded.
        int groupCount = listAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            listView.collapseGroup(i);
        }

        ArrayList<Notice> list = getModeIndex() == 4? pool.getList(0):
                pool.getList(getModeIndex());
        listAdapter.updateList(convertToNoticeGroups(list));

        listAdapter.notifyDataSetChanged();

        groupCount = listAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }

        // The footer shows the empty label only when there are no day groups at all.
        footerTextView.setVisibility(groupCount == 0? View.VISIBLE: View.GONE);
        footerTextView.setText(R.string.label_notice_footer_empty);

        onLayoutRefreshed();
    }

    private static Comparator NoticeIssueTimeComparator = new Comparator<Notice>() {
        @Override
        public int compare(Notice n1, Notice n2) {
            // Sorts by issue start time, descending (newest first).
            return (int) (n2.getIssueStart() - n1.getIssueStart());
        }
    };
    /**
     * Sorts srcList in place, newest first, and buckets the notices by local calendar day, walking
     * backwards from the first notice's midnight. For example, notices at day D 15:00, D 09:00 and
     * D-2 10:00 fill group D with the first two. The third is earlier than midnight D, so group D
     * is closed and the calendar steps back to midnight D-1. That is still too late, so it steps
     * to midnight D-2 and opens a new group. Days without notices never create a group, because a
     * group is only opened when a notice lands in it.
     */
    public static ArrayList<NoticeGroup> convertToNoticeGroups(ArrayList<Notice> srcList) {
        Collections.sort(srcList, NoticeIssueTimeComparator);

        ArrayList<NoticeGroup> groupList = new ArrayList<>();

        if (srcList == null || srcList.isEmpty()) {
            return groupList;
        }

        Calendar calendar = Calendar.getInstance();
        // set calendar to 12:00am of the day of the top message on the list
        calendar.setTimeInMillis(srcList.get(0).getIssueStart() * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        NoticeGroup group = null;

        for (Notice notice: srcList) {
            // ensure that we have the right bucket from today's message backwards in time
            while (notice.getIssueStart() * 1000L < calendar.getTimeInMillis()) {
                if (group != null) {
                    groupList.add(group);
                    group = null;
                }
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }

            if (group == null) {
                group = new NoticeGroup(calendar.getTime());
            }

            group.addMember(notice);
        }

        // The last open group is never closed inside the loop, so it is added here. It cannot be
        // null, since the list had at least one notice.
        groupList.add(group);

        return groupList;
    }
}
