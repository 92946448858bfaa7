/*
 * Shows one child's message centre as a paginated RecyclerView. Pages are fetched from the portal
 * by offset as the user scrolls, and loading starts over on refresh or swipe. allMessageList
 * accumulates the loaded pages and is handed to MessageListAdapter. isLoading and isLastPage gate
 * the scroll listener, so only one page request is live at a time and none is made after a short
 * page. A tap on a message's linked event fetches the single notice or news item behind a loading
 * dialog and passes it to the listener, as are view-all taps and completed loads.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.List;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MessageItem;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.adapter.MessageListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class MessageCentreChildView extends SwipeRefreshChildView implements MessageListAdapter.OnMessageItemClickListener {
    private RecyclerView listView;
    LinearLayoutManager layoutManager;
    private TextView footerTextView;
    /**
     * Stored by setTabIndex, which then reloads from the start.
     */
    private int tabIndex = 0;
    /**
     * Set once a page returns fewer than 40 items and reset by refresh(). While it is true, the
     * pagination listener stops asking for more.
     */
    private boolean isLastPage = false;
    private boolean isLoading = false;
    private MessageListAdapter listAdapter;
    /**
     * Replaced with a new list on each refresh(). In-flight callbacks compare against it to tell
     * whether they are stale.
     */
    List<MessageItem> allMessageList;

    private MessageCentreChildViewListener listener;

    public MessageCentreChildView(Context context, Child child, MessageCentreChildViewListener listener) {
        super(context, child);
        this.listener = listener;
        this.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MessageCentreChildView.this.refresh();
            }
        });

        // The first load starts at construction, so the listener passed in may be called as soon
        // as the response arrives.
        this.refresh();
    }

    @Override
    protected View onCreateEmbeddedView() {
        FrameLayout layout = new FrameLayout(getContext());

        listView = new RecyclerView(getContext());
        layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);

        // 10dp of side padding, converted to pixels for the current screen density.
        int margin = CommonUtils.dp2px(getContext(), 10);
        listView.setPadding(margin, 0, margin, 0);
        listView.setVerticalScrollBarEnabled(false);

        listView.setBackgroundColor(Color.rgb(243, 250, 255));

        // The footer sits in the same FrameLayout, layered over the list rather than appended to
        // it. Only its visibility changes after loads.
        View footerLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_activities_footer, null);
        footerTextView = (TextView) footerLayout.findViewById(R.id.textView_activities_footer);
        footerTextView.setText(R.string.label_message_centre_nomessage);

        listAdapter = new MessageListAdapter(getContext(), this);
        listView.setAdapter(listAdapter);

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setReverseLayout(false);
        layoutManager.setStackFromEnd(false);
        listView.setLayoutManager(layoutManager);

        /**
         * Add scroll listener while user reach in bottom load more will call
         */
        listView.addOnScrollListener(new PaginationListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                // The offset is the number of items already loaded: after two pages of 40, the
                // next request starts at offset 80. isLoading is set before the call so that
                // further scroll events do not request the same page twice.
                if(!isLoading) {
                    isLoading = true;
                    Log.d("onCreateEmbeddedView", "load more message");
                    loadMessageList(allMessageList.size());
                }
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        layout.addView(listView);
        layout.addView(footerLayout);

        return layout;
    }

    @Override
    public void onLinkedClick(View view, int position, MessageItem item) {
        // Messages without a related event ignore the tap. A positive notice id takes priority
        // over a news id, and if neither is positive the dialog simply closes.
        if(item.getRelatedEvent() != null){
            // The dialog is dismissed on every callback path. It is created non-cancelable, so the
            // user has no other way to close it.
            final ProgressDialog dialog = displayLoading();
            MessageItem.RelatedEvent relatedEvent = item.getRelatedEvent();

            if(relatedEvent.getNoticeId() > 0){
                ParentApp.getPortalAdapter().getSingleNoticeEvent(this.getChild().getUserId(),
                        relatedEvent.getSemId(), relatedEvent.getModule(), relatedEvent.getNoticeId(),
                        new PortalAdapter.PortalCallback<Notice>() {
                    @Override
                    public void onSuccess(final Notice data) {
                        dialog.dismiss();
                        listener.onLinkedNotice(getChild(), data);
                        Log.d("TAG", "getSingleNoticeEvent onSuccess: " + data);
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        dialog.dismiss();
                        if (statusCode == -2) {
                            ParentApp.showAlert(
                                    getContext(),
                                    R.string.alert_get_activity_server_no_response, false);
                        } else if (statusCode == -1) {
                            ParentApp.showAlert(
                                    getContext(),
                                    R.string.alert_network_error, false);
                        } else if(statusCode == 13){
                            ParentApp.showAlert(
                                    getContext(),
                                    R.string.label_message_centre_not_accessible, false);
                        } else {
                            ParentApp.showGeneralAlert(getContext(), statusCode, error, false);
                        }
                    }
                });
            }else if(relatedEvent.getNewsId() > 0){
                ParentApp.getPortalAdapter().getSingleNewsEvent(this.getChild().getUserId(),
                        relatedEvent.getSemId(), relatedEvent.getModule(), relatedEvent.getNewsId(),
                        new PortalAdapter.PortalCallback<News>() {
                    @Override
                    public void onSuccess(final News data) {
                        dialog.dismiss();
                        listener.onLinkedNews(getChild(), data);
                        Log.d("TAG", "getSingleNewsEvent onSuccess: " + data);
                    }
                    @Override
                    public void onFailure(int statusCode, String error) {
                        dialog.dismiss();
                        if (statusCode == -2) {
                            ParentApp.showAlert(
                                    getContext(),
                                    R.string.alert_get_activity_server_no_response, false);
                        } else if (statusCode == -1) {
                            ParentApp.showAlert(
                                    getContext(),
                                    R.string.alert_network_error, false);
                        } else if(statusCode == 13){
                            ParentApp.showAlert(
                                    getContext(),
                                    R.string.label_message_centre_not_accessible, false);
                        }else {
                            ParentApp.showGeneralAlert(getContext(), statusCode, error, false);
                        }
                    }
                });
            }else{
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onViewAllClick(View view, int position, MessageItem item) {
        listener.onViewAllClick(this.getChild(), item);
    }

    @Override
    public void refresh() {
        this.setRefreshing(true);
        isLastPage = false;
        // isLoading is raised before the request so that the scroll listener cannot start a page
        // load that would race the fresh first page.
        isLoading = true;
        // A new list instance is used rather than clear(), so callbacks from loads started before
        // this refresh still hold the old list and will drop their results.
        allMessageList = new ArrayList<>();
        loadMessageList();
    }

    private void loadMessageList(){
        loadMessageList(0);
    }

    private void loadMessageList(int offset){
        final List<MessageItem> targetList = allMessageList;
        ParentApp.getPortalAdapter().getMessageList(this.getChild().getUserId(),
                null,
                offset, new PortalAdapter.PortalCallback<List<MessageItem>>() {
            @Override
            public void onSuccess(List<MessageItem> list) {
                // Drops a response that belongs to an earlier list. For example, a page-2 request
                // still in flight when the user swipes would otherwise append old items to the new
                // list. isLoading is left untouched, so the newer request stays in control.
                if(targetList != allMessageList) {
                    return;
                }
                Log.d("loadMessageList", "onSuccess: " + list.size());
                // a page shorter than 40 items is the last one
                if(list.size() < 40){
                    isLastPage = true;
                }
                // Pages are appended in arrival order, which matches their offsets because
                // isLoading allows only one current request.
                allMessageList.addAll(list);

                // The footer shows only when nothing at all has been loaded. The adapter is
                // updated on every load.
                if(allMessageList.size() <= 0) {
                    footerTextView.setVisibility(View.VISIBLE);
                    listAdapter.setUserId(getChild().getUserId());
                    listAdapter.updateList(allMessageList);
                    listAdapter.notifyDataSetChanged();
                } else {
                    footerTextView.setVisibility(View.GONE);
                    listAdapter.setUserId(getChild().getUserId());
                    listAdapter.updateList(allMessageList);
                    listAdapter.notifyDataSetChanged();
                }
                setRefreshing(false);
                // isLoading is cleared last, so the scroll listener is re-enabled only after the
                // adapter has the new items.
                isLoading = false;
                // Runs after every successful page, not only the first one.
                listener.onLoaded();
            }

            @Override
            public void onFailure(int statusCode, String error) {
                if(targetList != allMessageList) {
                    return;
                }
                // On failure isLastPage is left unchanged, so scrolling to the bottom again
                // retries the same offset.
                setRefreshing(false);
                isLoading = false;
                if (statusCode == -2) {
                    ParentApp.showAlert(
                            getContext(),
                            R.string.alert_get_activity_server_no_response, false);
                } else if (statusCode == -1) {
                    ParentApp.showAlert(
                            getContext(),
                            R.string.alert_network_error, false);
                } else {
                    ParentApp.showGeneralAlert(getContext(), statusCode, error, false);
                }
            }
        });
    }

    private ProgressDialog displayLoading() {
        // Shows an indeterminate, non-cancelable dialog with no title or message. The empty
        // BitmapDrawable replaces the window's default background so that only the custom progress
        // layout is visible.
        final ProgressDialog dialog = ProgressDialog.show(getContext(), null, null, true, false);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.setContentView(R.layout.progressdialog);
        return dialog;
    }

    /**
     * Any tab change discards the loaded messages and reloads from offset 0.
     */
    public void setTabIndex(int index) {
        this.tabIndex = index;
        this.refresh();
    }

    public interface MessageCentreChildViewListener {
        public void onLoaded();
        public void onLinkedNotice(Child child, Notice notice);
        public void onLinkedNews(Child child, News news);
        public void onViewAllClick(Child child, MessageItem item);
    }
}
