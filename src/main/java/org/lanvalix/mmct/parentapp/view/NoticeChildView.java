/*
 * Shows one child's notices in a searchable, date-grouped expandable list inside a
 * swipe-to-refresh container. Notices are loaded from the portal into a shared NoticePool. Every
 * successful load submits its result into the pool and then rebuilds the list from the pool with
 * refreshLayout, so the list is always drawn from pool contents. The host's mode index picks which
 * pool list is shown, and index 4 means historical data, displayed as list 0. Swipe, search,
 * over-scroll and recent-change triggers each choose between a full load, a paged load and a delta
 * load. onCreateEmbeddedView must run before refresh, search or paging, because they use the
 * search and list views it creates.
 */
package org.lanvalix.mmct.parentapp.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jakewharton.rxbinding3.widget.RxSearchView;
import com.pccw.hktedu.parentapp.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticeGroup;
import org.lanvalix.mmct.parentapp.model.NoticePool;
import org.lanvalix.mmct.parentapp.model.NoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.adapter.NoticeExpandableListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.OverScrollExpandableListView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class NoticeChildView extends SwipeRefreshChildView {

    private static final String TAG = NoticeChildView.class.getSimpleName();
    /**
     * Minimum pool size the first load tries to reach: while each batch is non-empty and the pool
     * is still below this, another page is fetched automatically.
     */
    private static final int TARGET_NUM_OF_NOTICES = 10;
    /**
     * Minimum byte length, as measured by CommonUtils.getCharByteLength, for query text to be sent
     * as a keyword; shorter text counts as no keyword.
     */
    private static final int TRIGGER_SEARCH_KEYWORD_LENGTH = 2;

    private SearchView searchView;
    private OverScrollExpandableListView listView;
    private NoticeExpandableListAdapter listAdapter;

    private NoticeChildViewListener listener;

    /**
     * Per-child store taken from ParentApp; cleared when this view is built and filled by every
     * load callback.
     */
    private NoticePool pool;
    /**
     * Page size for the first current-semester load and for each further page.
     */
    private static final int DEFAULT_LOADING_LIMIT = 50;
    /**
     * Keeps loadMoreNotices to one paging request at a time; it is reset in that request's
     * callback whatever the outcome.
     */
    private boolean isLoadingMore;


    /**
     * Host callbacks; every call site checks for a null listener first.
     */
    public interface NoticeChildViewListener {
        void onNoticeListRefresh();
        void onViewRequest(int index, Child child, Notice notice);
        void updatePendingCount(Child child, int pendingCount);
        void onFirstBatchLoaded();
    }

    public NoticeChildView(Context context, Child child, NoticeChildViewListener listener) {
        super(context, child);

        this.listener = listener;
        pool = ParentApp.getNoticePool(child);
        // Clearing here means a new view for this child starts with an empty pool, so its first
        // current-semester refresh takes the network-load path instead of redrawing old entries.
        pool.clear();

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NoticeChildView.this.listener != null) {
                    NoticeChildView.this.listener.onNoticeListRefresh();
                }

                // A delta load needs an earlier server time, cached notices and current-semester
                // data; history mode or an empty pool falls back to a full refresh.
                if (pool != null && pool.getLastRetrievalServerTime() > 0 && !pool.isEmpty() && pool.isCurrentSemester()) {
                    loadDeltaNotices();
                }
                else {
                    refresh();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected View onCreateEmbeddedView() {
        View me = LayoutInflater.from(getContext()).inflate(R.layout.item_notice_search, null);

        // 0. views
        searchView = (SearchView) me.findViewById(R.id.search_view);
        listView = (OverScrollExpandableListView) me.findViewById(R.id.expand_listview_notice);

        // init adapter
        listAdapter = new NoticeExpandableListAdapter();

        // user scrolling the list view
        listView.setOnOverScrollListener(new OverScrollExpandableListView.OnOverScrollListener() {

            public void onOverScroll() {
                // Pulling past the end fetches one more page in non-aggressive mode, so the footer
                // and alerts reflect the result.
                loadMoreNotices(false);
            }

            public void onScroll(boolean isCompletelyVisible) {
                // set swipe refresh to be functional only if user is visually at top of list
                // view AND no active search keyword
                setEnabled(isCompletelyVisible && TextUtils.isEmpty(searchView.getQuery().toString()));
            }

            public void onScrollStateChanged(int newState) {
                // Hiding the keyboard as soon as the user drags or flings keeps the list in view,
                // and moving focus to the list takes it off the search box.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || newState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    CommonUtils.hideSoftInput(getContext(), searchView);
                    listView.requestFocus();
                }
            }
        });

        // user clicks a notice in the list
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

                Notice notice = (Notice) listAdapter.getChild(groupPosition, childPosition);
                Log.d(TAG, "onChildClick: nId=" + notice.getId() + " seq=" + notice.getSequence());

                // Mode 4 (historical) is passed to the detail screen as index 0, the same mapping
                // refreshLayout uses to pick list 0.
                if (getModeIndex() == 4) {

                    if (listener != null) {
                        listener.onViewRequest(0, getChild(), notice);
                    }
                }
                else {

                    if (listener != null) {
                        listener.onViewRequest(getModeIndex(), getChild(), notice);
                    }
                }

                // Returning true marks the click as handled.
                return true;
            }
        });

        // search for keyword
        RxSearchView.queryTextChanges(searchView)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<CharSequence>() {
                    @Override
                    public boolean test(@io.reactivex.annotations.NonNull CharSequence charSequence) throws Exception {
                        // Runs 500 ms after typing stops. A byte length of 1 is dropped; 2 or more
                        // is searched. Any other length below the threshold redraws the list with
                        // the raw text, and an empty query then shows the unfiltered list, because
                        // refreshLayout treats an empty keyword as none.
                        int byteLength = CommonUtils.getCharByteLength(charSequence);
                        if (byteLength == 1) { // ignore single-byte input
                            return false;
                        } else if (byteLength >= TRIGGER_SEARCH_KEYWORD_LENGTH) {
                            return true;
                        }
                        // reset display for any invalid input
                        else {
                            refreshLayout(charSequence.toString());
                            return false;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<CharSequence, String>() {
                    @Override
                    public String apply(@io.reactivex.annotations.NonNull CharSequence charSequence) throws Exception {
                        // The load starts as a side effect of map; the empty string only satisfies
                        // the Function type, and the subscriber ignores it. No callback is passed,
                        // so failures from a search show no alert.
                        loadNotices(getModeIndex() == 4, 0, 0, charSequence.toString(), null);
                        return "";
                    }
                })
                .subscribe(
                        new Consumer<String>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull String string) throws Exception {
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                                // After onError the RxJava subscription ends, so later query
                                // changes are no longer processed.
                                Log.d(TAG, "on error: " + throwable.toString());
                            }
                        });

        listView.setAdapter(listAdapter);

        return me;
    }

    @Override
    public void refresh() {

        // Without the parent_app permission the search box is hidden and the footer shows the
        // not-subscribed hint; nothing is loaded.
        if (!((Child) getChild()).hasPermission("parent_app")) {
            searchView.setVisibility(View.GONE);
            listView.changeFooterTextViewStatus(View.VISIBLE, R.string.hint_not_subscribe);
            setRefreshing(false);
            return;
        }

        if (pool != null) {

            // Coming back from history mode: the pool holds historical notices, so it is emptied
            // before being marked as current semester again.
            if (!pool.isCurrentSemester()) {
                pool.clear();
            }

            // Mode 4 is the historical list; every other index is current semester.
            pool.setCurrentSemester(getModeIndex() != 4);

            String keyword = (CommonUtils.getCharByteLength(searchView.getQuery()) >= TRIGGER_SEARCH_KEYWORD_LENGTH
                    ? searchView.getQuery().toString() : null);

            if (pool.isCurrentSemester()) {

                // Only an empty list for this mode triggers a network load; otherwise the cached
                // pool is redrawn with the current keyword.
                if (pool.getList(getModeIndex()).isEmpty()) {

                    loadNotices(false, 0, DEFAULT_LOADING_LIMIT, keyword, new LoadNoticeListener() {
                        @Override
                        public void onNoticesLoaded(Outcome outcome) {

                            if (outcome.equals(Outcome.SUCCESS_NON_EMPTY_RESULT) || outcome.equals(Outcome.SUCCESS_EMPTY_RESULT)) {

                                // first batch has been loaded successfully
                                if (listener != null) {
                                    listener.onFirstBatchLoaded();
                                }
                            }
                            else if (outcome.equals(Outcome.FAILED_CONNECTION_TIMEOUT)) {
                                ParentApp.showAlert(getContext(), R.string.alert_get_notice_server_no_response, false);
                            }
                            else if (outcome.equals(Outcome.FAILED_NO_CONNECTION)) {
                                ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                            }

                            // Example: a first batch that leaves the pool at 3 notices, with a
                            // target of 10, starts aggressive paging. It repeats until a batch is
                            // empty, a load fails, another page is already in flight, or the pool
                            // reaches the target.
                            if (outcome.equals(Outcome.SUCCESS_NON_EMPTY_RESULT) && !pool.reachesTargetNumOfNotices(TARGET_NUM_OF_NOTICES)) {
                                loadMoreNotices(true);
                            }
                        }
                    });

                }
                else {

                    refreshLayout(keyword);

                    if (listener != null) {
                        listener.updatePendingCount((Child) getChild(), pool.getList(NoticePool.NoticeFilter.PENDING).size());
                    }
                }

            }
            else {
                // History is always fetched into an emptied pool, starting at position 0 with
                // limit 0, the same arguments the search path uses.
                pool.clear();

                loadNotices(true, 0, 0, keyword, new LoadNoticeListener() {
                    @Override
                    public void onNoticesLoaded(Outcome outcome) {
                        if (outcome.equals(Outcome.FAILED_CONNECTION_TIMEOUT)) {
                            ParentApp.showAlert(getContext(), R.string.alert_get_notice_server_no_response, false);
                        }
                        else if (outcome.equals(Outcome.FAILED_NO_CONNECTION)) {
                            ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                        }
                    }
                });

                // This count is read from the pool as it stands when loadNotices returns; the
                // success path reports the count again once results are submitted.
                if (listener != null) {
                    listener.updatePendingCount((Child) getChild(), pool.getList(NoticePool.NoticeFilter.PENDING).size());
                }
            }
        }
    }

    @Override
    public void refreshForRecentChange() {
        // Same choice as a swipe refresh, but without the current-semester check and without the
        // onNoticeListRefresh notification.
        if (pool != null && pool.getLastRetrievalServerTime() > 0 && !pool.isEmpty()) {
            loadDeltaNotices();
        }
        else {
            refresh();
        }
    }

    /*========== Portal API request methods ==========*/

    private void loadNotices(boolean isHistoricalData, int fromPosition, int limit, String keyword, final LoadNoticeListener listener) {

        // The callback parameter shadows the listener field, so the host listener is reached
        // through NoticeChildView.this.listener. The spinner started here is stopped on both
        // success and failure.
        setRefreshing(true);

        ParentApp.getPortalAdapter().getNotices(isHistoricalData, ((Child) getChild()).getUserId(), fromPosition, limit, keyword, new PortalAdapter.PortalCallback<NoticeQueryResult>() {

            public void onSuccess(NoticeQueryResult response) {

                synchronized (this) {
                    // Results are merged into the pool before the pending count and the list are
                    // rebuilt from it, so both include the new batch.
                    pool.submitQueryResult(response);

                    if (NoticeChildView.this.listener != null) {
                        NoticeChildView.this.listener.updatePendingCount((Child) getChild(), pool.getList(NoticePool.NoticeFilter.PENDING).size());
                    }

                    if (!TextUtils.isEmpty(keyword)) {
                        refreshLayout(keyword);
                    }
                    else {
                        refreshLayout(null);
                    }

                    setRefreshing(false);

                    if (listener != null) {
                        // Empty and non-empty successes are reported separately because aggressive
                        // paging and the no-more footer depend on the difference.
                        listener.onNoticesLoaded(response.isEmpty() ? Outcome.SUCCESS_EMPTY_RESULT : Outcome.SUCCESS_NON_EMPTY_RESULT);
                    }
                }
            }

            public void onFailure(int code, String message) {

                setRefreshing(false);

                if (listener != null) {

                    Outcome outcome;
                    // A failure is only classified, and codes other than -1 and -2 only alerted,
                    // when a callback was given; the callback then shows the fixed timeout and
                    // network messages itself.
                    if (code == -2) { // Connection timeout
                        outcome = Outcome.FAILED_CONNECTION_TIMEOUT;
                    }
                    else if (code == -1) { // Network issue
                        outcome = Outcome.FAILED_NO_CONNECTION;
                    }
                    else { // Other issue
                        outcome = Outcome.FAILED_OTHER_PROBLEM;

                        ParentApp.showGeneralAlert(getContext(), code, message, false);
                    }
                    listener.onNoticesLoaded(outcome);
                }
            }
        });
    }

    private void loadMoreNotices(final boolean isAggressive) {

        // Paging needs no request in flight and a least notice id above 1. Example: a least id of
        // 120 sends 119 as the start position with limit 50.
        if (!isLoadingMore && pool.getLeastNoticeId() > 1) {

            isLoadingMore = true;

            String keyword;
            {
                String key = searchView.getQuery().toString();
                // Byte length here, as in search and refresh.
                keyword = (CommonUtils.getCharByteLength(key) < TRIGGER_SEARCH_KEYWORD_LENGTH ? null : key);
            }

            loadNotices(getModeIndex() == 4, pool.getLeastNoticeId() - 1, DEFAULT_LOADING_LIMIT, keyword, new LoadNoticeListener() {
                @Override
                public void onNoticesLoaded(Outcome outcome) {

                    isLoadingMore = false;

                    // Aggressive chains, started from the first load, stay silent on failure;
                    // user-driven paging updates the footer and shows alerts.
                    if (isAggressive) {
                        if (outcome.equals(Outcome.SUCCESS_NON_EMPTY_RESULT) && !pool.reachesTargetNumOfNotices(TARGET_NUM_OF_NOTICES)) {
                            loadMoreNotices(true);
                        }
                    }
                    else {

                        // An empty page shows the no-more footer; any other outcome, failures
                        // included, hides it.
                        listView.changeFooterTextViewStatus(outcome.equals(Outcome.SUCCESS_EMPTY_RESULT) ? View.VISIBLE : View.GONE, R.string.label_notice_footer_no_more);

                        if (outcome.equals(Outcome.FAILED_CONNECTION_TIMEOUT)) {
                            ParentApp.showAlert(getContext(), R.string.alert_get_notice_server_no_response, false);
                        }
                        else if (outcome.equals(Outcome.FAILED_NO_CONNECTION)) {
                            ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                        }
                    }
                }
            });
        }
    }

    private void loadDeltaNotices() {

        setRefreshing(true);

        // Asks only for changes since the pool's last retrieval server time, with position 0 and
        // no keyword; failures show an alert for every code.
        ParentApp.getPortalAdapter().getDeltaNotices(((Child) getChild()).getUserId(), pool.getLastRetrievalServerTime(), 0, null, new PortalAdapter.PortalCallback<NoticeQueryResult>() {

            public void onSuccess(NoticeQueryResult response) {

                setRefreshing(false);

                pool.submitQueryResult(response);

                if (listener != null) {
                    listener.updatePendingCount((Child) getChild(), pool.getList(NoticePool.NoticeFilter.PENDING).size());
                }

                // The list is redrawn without a keyword, even when search text is present.
                refreshLayout(null);
            }

            public void onFailure(int code, String message) {
                setRefreshing(false);

                if (code == -2) { // Connection timeout
                    ParentApp.showAlert(getContext(), R.string.alert_get_notice_server_no_response, false);
                }
                else if (code == -1) {
                    ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                }
                else {
                    ParentApp.showGeneralAlert(getContext(), code, message, false);
                }
            }
        });
    }

    /*========== Layout refresh methods ==========*/

    @SuppressWarnings("unchecked")
    private void refreshLayout(String keyword) {
        
        CommonUtils.cancelAllNotification(getContext());

        // collapse all open group
        int numberOfGroup = listAdapter.getGroupCount();
        // Groups are collapsed before the adapter data is replaced, because the old group
        // positions would not match the new list.
        for (int i = 0 ; i < numberOfGroup ; i++) {
            listView.collapseGroup(i);
        }

        // 2. fill in the layout
        ArrayList<Notice> noticeList;
        {
            if (! TextUtils.isEmpty(keyword)) {
                // A non-empty keyword filters the mode's list by title; mode 4 shares index 0 with
                // the first mode.
                noticeList = pool.getListByTitle((getModeIndex() == 4 ? 0 : getModeIndex()), keyword);
            }
            else {
                noticeList = pool.getList((getModeIndex() == 4 ? 0 : getModeIndex()));
            }
        }

        // fields update in listAdapter
        listAdapter.updateList(convertToNoticeGroups(noticeList));

        // auto expand all group
        listAdapter.notifyDataSetChanged();
        numberOfGroup = listAdapter.getGroupCount();
        // Expansion uses the group count read after notifyDataSetChanged, so it covers the new
        // groups.
        for (int i = 0 ; i < numberOfGroup ; i++) {
            listView.expandGroup(i);
        }

        // the visibility of endView of footerView
        listView.changeFooterTextViewStatus((numberOfGroup == 0 ? View.VISIBLE : View.GONE), R.string.label_notice_footer_empty);

        onLayoutRefreshed();
    }

    /**
     * Orders notices newest issue start first by subtracting the first notice's value from the
     * second's.
     */
    private static Comparator NoticeIssueTimeComparator = new Comparator<Notice>() {

        @Override
        public int compare(final Notice o1, final Notice o2) {

            return (int) (o2.getIssueStart() - o1.getIssueStart());
        }
    };

    /**
     * Sorts the given list in place, then splits it into one NoticeGroup per calendar day that has
     * notices. Example: notices at D 15:00, D 09:00 and D-2 10:00 start the cursor at D 00:00:00,
     * and the first two join group D. The third is before the cursor, so group D is closed and the
     * cursor steps back to D-1 and then to D-2, where a new group opens. D-1 gets no group,
     * because group stays null while the cursor passes over it.
     */
    public static ArrayList<NoticeGroup> convertToNoticeGroups(ArrayList<Notice> originList) {

        Collections.sort(originList, NoticeIssueTimeComparator);

        ArrayList<NoticeGroup> noticeGroupList = new ArrayList<NoticeGroup>();
        if (originList != null && !originList.isEmpty()) {
            NoticeGroup group = null;
            // The cursor starts at the local start of the newest notice's day; issue start is
            // multiplied by 1000 before being used as epoch milliseconds.
            Calendar groupCal = Calendar.getInstance();
            groupCal.setTimeInMillis(originList.get(0).getIssueStart() * 1000L);
            groupCal.set(Calendar.HOUR_OF_DAY, 0);
            groupCal.set(Calendar.MINUTE, 0);
            groupCal.set(Calendar.SECOND, 0);

            for (Notice noti : originList) {

                while ((noti.getIssueStart() * 1000L) < groupCal.getTimeInMillis()) {
                    if (group != null) {
                        noticeGroupList.add(group);
                        group = null;
                    }
                    groupCal.add(Calendar.DATE, -1);
                }
                if (group == null) {
                    group = new NoticeGroup(groupCal.getTime());
                }
                group.addMember(noti);
            }
            // The last open group is added after the loop; the list is non-empty here, so group
            // has been set.
            noticeGroupList.add(group);
        }
        return noticeGroupList;
    }

    /*========== Internal definition ==========*/
    private enum Outcome {

        SUCCESS_NON_EMPTY_RESULT,
        SUCCESS_EMPTY_RESULT,
        FAILED_CONNECTION_TIMEOUT,
        FAILED_NO_CONNECTION,
        FAILED_OTHER_PROBLEM;
    }

    /**
     * Per-request callback for loadNotices; the two success outcomes tell empty batches apart for
     * paging and the footer.
     */
    private interface LoadNoticeListener {
        void onNoticesLoaded(Outcome outcome);
    }
}
