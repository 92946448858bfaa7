/*
 * Shows message-centre search results for one child. A keyword submitted in the action-bar search
 * view resets the list and requests the first page from the portal adapter. Scrolling then
 * requests further pages at an offset equal to the number of items already held. Results
 * accumulate in allMessageList, which the adapter displays, while isLoading and isLastPage are
 * reported to the pagination listener. Tapping an item opens its news detail directly, or for a
 * linked event fetches the notice or news behind a blocking loading dialog before opening its
 * detail screen. Session, relation and upgrade callbacks from the app close the screen or show an
 * upgrade dialog.
 */
package org.lanvalix.mmct.parentapp.teacher;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pccw.hktedu.parentapp.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.lanvalix.mmct.parentapp.NoticeDetailActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.SchoolNewsDetail;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MessageItem;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.adapter.MessageListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.CustomSearchView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.view.PaginationListener;

public class TeacherMessageCentreSearchResultActivity  extends Activity implements MessageListAdapter.OnMessageItemClickListener, ParentApp.ParentAppListener {
    /**
     * Child taken from the launching intent; its user id goes into every portal request and into
     * the adapter, and it is passed on to each detail screen.
     */
    private Child mChild;
    /**
     * Last submitted keyword, kept so that later pages repeat the same search.
     */
    private String queryKeyWord;
    private MessageCentreChildViewListener listener;
    /**
     * Parses an item's issue date such as "yyyy/MM/dd HH:mm" text with Locale.US, so digits and
     * separators are read the same whatever the device language.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
    /**
     * Accumulated results for the current keyword; a new list object is made for each search, and
     * that object's identity is what lets callbacks for an older search recognise themselves as
     * stale.
     */
    List<MessageItem> allMessageList;
    private MessageListAdapter mAdapter;
    private TextView mFooterView;
    private ProgressBar mProgressBar1;
    LinearLayoutManager layoutManager;
    /**
     * Set once a page comes back shorter than a full page and cleared on each new search; while
     * true, no further pages are requested.
     */
    private boolean isLastPage = false;
    /**
     * Set when a further page is requested and cleared when its response arrives, so one scroll
     * gesture cannot start several overlapping page loads.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes item clicks to detail screens; the adapter callbacks below and the linked-event
        // fetches all go through this object.
        this.listener = new MessageCentreChildViewListener() {
            @Override
            public void onViewAllClick(Child child, MessageItem messageItem) {
                // Builds a News from the message item so the news detail screen can show a message
                // that has no news record of its own.
                News news = new News();
                news.setId(messageItem.getMessageId());
                news.setTitle(messageItem.getTitle());
                news.setContent(messageItem.getContent());
                try {
                    Date date = mDateFormat.parse(messageItem.getIssueDate());
                    // getTime is in milliseconds but News takes seconds, so it is divided by 1000
                    // with integer division, e.g. 2500 ms becomes 2 s; a non-positive time is not
                    // set.
                    long timecreated = Objects.requireNonNull(date).getTime();
                    if (timecreated > 0) {
                        news.setTimecreated(timecreated / 1000);
                    }
                } catch (ParseException e) {
                    // On an unparsable date the News is still opened, just without a creation time
                    // being set.
                    e.printStackTrace();
                }

                gotoNewsDetailPage(child, news);
            }

            @Override
            public void onLinkedNotice(Child child, Notice notice) {
                gotoNoticeDetailPage(child, notice);
            }

            @Override
            public void onLinkedNews(Child child, News news) {

                gotoNewsDetailPage(child, news);
            }

            @Override
            public void onLoaded() {

            }
        };
        mChild = getIntent().getParcelableExtra("key.child");
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        setContentView(R.layout.activity_teacher_message_centre_search_result);
        // The footer doubles as the empty-result message; calling findViewById on it with its own
        // id returns the same view.
        mFooterView = findViewById(R.id.textView_footer);
        TextView textView_footer = mFooterView.findViewById(R.id.textView_footer);
        textView_footer.setText(R.string.label_message_centre_nomessage);
        mProgressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.news_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        int padding = CommonUtils.dp2px(this, 10);
        recyclerView.setPadding(padding, 0, padding, 0);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setBackgroundColor(Color.rgb(243, 250, 255));
        mAdapter = new MessageListAdapter(this, this);
        recyclerView.setAdapter(mAdapter);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(false);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        // Paging: the offset passed is the count already loaded, so after one full page of 40
        // items the next request starts at 40.
        recyclerView.addOnScrollListener(new PaginationListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                if (!isLoading) {
                    isLoading = true;
                    Log.d("onCreateEmbeddedView", "load more message");
                    queryMessage(queryKeyWord, allMessageList.size());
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.school_channel_search, menu);
        CustomSearchView searchView = (CustomSearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new CustomSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submission changes nothing, so the current results and paging state
                // stay as they are.
                if(TextUtils.isEmpty(query)){
                    return false;
                }
                queryKeyWord = query;
                // Clearing the last-page flag and installing a new empty list must come before the
                // request, because pagination and stale-response checks both read this state.
                isLastPage = false;
                allMessageList = new ArrayList<>();
                mAdapter.updateList(allMessageList);
                queryMessage(query);
                // Returning false leaves the search view to do its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        searchView.setOnCloseListener(new CustomSearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                finish();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLinkedClick(View v, int position, MessageItem item) {
        if(item.getRelatedEvent()!=null ){
            final ProgressDialog dialog = displayLoading();
            MessageItem.RelatedEvent relatedEvent = item.getRelatedEvent();
            if(relatedEvent.getNoticeId()>0){
                ParentApp.getPortalAdapter().getSingleNoticeEvent(mChild.getUserId(), relatedEvent.getSemId(), relatedEvent.getModule(), relatedEvent.getNoticeId(),
                        new PortalAdapter.PortalCallback<Notice>() {
                            @Override
                            public void onSuccess(Notice result) {
                                dialog.dismiss();
                                listener.onLinkedNotice(mChild, result);
                                Log.d("TAG", "getSingleNoticeEvent onSuccess: " + result);

                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                dialog.dismiss();
                                // The status code picks the alert: -2 and -1 get dedicated server
                                // and network messages, 13 a not-accessible message, and anything
                                // else the general alert with the server's message.
                                if (statusCode == -2) {
                                    ParentApp.showAlert(TeacherMessageCentreSearchResultActivity.this, R.string.alert_get_activity_server_no_response, false);
                                } else if (statusCode == -1) {
                                    ParentApp.showAlert(TeacherMessageCentreSearchResultActivity.this, R.string.alert_network_error, false);
                                } else if (statusCode == 13) {
                                    ParentApp.showAlert(TeacherMessageCentreSearchResultActivity.this, R.string.label_message_centre_not_accessible, false);
                                } else {
                                    ParentApp.showGeneralAlert(TeacherMessageCentreSearchResultActivity.this, statusCode, message, false);
                                }
                            }
                        });
            }else if(relatedEvent.getNewsId()>0){
                ParentApp.getPortalAdapter().getSingleNewsEvent(mChild.getUserId(), relatedEvent.getSemId(), relatedEvent.getModule(), relatedEvent.getNewsId(),
                        new PortalAdapter.PortalCallback<News>() {
                            @Override
                            public void onSuccess(News result) {
                                dialog.dismiss();
                                listener.onLinkedNews(mChild, result);
                                Log.d("TAG", "getSingleNewsEvent onSuccess: " + result);

                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                dialog.dismiss();
                                // Same status-code to alert mapping as for notices.
                                if (statusCode == -2) {
                                    ParentApp.showAlert(TeacherMessageCentreSearchResultActivity.this, R.string.alert_get_activity_server_no_response, false);
                                } else if (statusCode == -1) {
                                    ParentApp.showAlert(TeacherMessageCentreSearchResultActivity.this, R.string.alert_network_error, false);
                                } else if (statusCode == 13) {
                                    ParentApp.showAlert(TeacherMessageCentreSearchResultActivity.this, R.string.label_message_centre_not_accessible, false);
                                } else {
                                    ParentApp.showGeneralAlert(TeacherMessageCentreSearchResultActivity.this, statusCode, message, false);
                                }
                            }
                        });
            }else{
                // Nothing to load, so the non-cancelable loading dialog must not stay open
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onViewAllClick(View v, int position, MessageItem item) {
        listener.onViewAllClick(mChild, item);
    }

    /**
     * Starts a new search at offset 0; the list must already be reset by the caller.
     */
    private void queryMessage(String keyWord) {
        queryMessage(keyWord, 0);
    }

    private void queryMessage(String keyWord, int offset) {
        // The progress bar stays visible until the matching response arrives; stale responses
        // leave it alone because the newer request will hide it.
        mProgressBar1.setVisibility(View.VISIBLE);
        CommonUtils.hideSoftInput(this, getWindow().getDecorView());
        // Responses for a list that a newer query has since replaced are ignored.
        final List<MessageItem> requestList = allMessageList;
        // requestList is captured before the call so that the identity check in each callback
        // compares against the list that was current when this page was requested.
        ParentApp.getPortalAdapter().getMessageList(mChild.getUserId(), keyWord, offset,
                new PortalAdapter.PortalCallback<List<MessageItem>>() {
                    @Override
                    public void onSuccess(List<MessageItem> result) {
                        Log.d("queryMessage", "onSuccess: " + result.size());
                        if (requestList != allMessageList) {
                            return;
                        }
                        // A page shorter than 40 items means there are no more results
                        if (result.size() < 40) {
                            isLastPage = true;
                        }
                        // New pages are appended rather than replacing the list, so offsets stay
                        // consistent with what is shown.
                        allMessageList.addAll(result);
                        // Only a search with no results at all shows the footer; a later short
                        // page after earlier results hides it instead.
                        if (allMessageList.size() <= 0) {
                            mFooterView.setVisibility(View.VISIBLE);
                        } else {
                            mFooterView.setVisibility(View.GONE);
                            mAdapter.setUserId(mChild.getUserId());
                            // The adapter gets the same list object each time, then
                            // notifyDataSetChanged redraws every row.
                            mAdapter.updateList(allMessageList);
                            mAdapter.notifyDataSetChanged();
                        }
                        mProgressBar1.setVisibility(View.GONE);
                        isLoading = false;
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        if (requestList != allMessageList) {
                            return;
                        }
                        // isLoading is cleared even on failure, so scrolling can try the same page
                        // again; isLastPage is left unchanged.
                        isLoading = false;
                        if (statusCode == -2) {
                            ParentApp.showAlert(TeacherMessageCentreSearchResultActivity.this, R.string.alert_get_activity_server_no_response, false);
                        } else if (statusCode == -1) {
                            ParentApp.showAlert(TeacherMessageCentreSearchResultActivity.this, R.string.alert_network_error, false);
                        } else {
                            ParentApp.showGeneralAlert(TeacherMessageCentreSearchResultActivity.this, statusCode, message, false);

                        }
                        // The footer is shown on failure only when nothing is listed.
                        if (allMessageList.isEmpty()) {
                            mFooterView.setVisibility(View.VISIBLE);
                        }
                        mProgressBar1.setVisibility(View.GONE);
                    }
                });

    }

    /**
     * Passes child and news in a bundle and flags the screen as opened from a message item.
     */
    private void gotoNewsDetailPage(Child child, News news) {
        Intent i = new Intent(this, SchoolNewsDetail.class);
        Bundle extras = new Bundle();
        extras.putParcelable("key.child", child);
        extras.putParcelable("key.news", news);
        i.putExtra("key.is.message.item", true);
        i.putExtras(extras);
        startActivity(i);
    }

    /**
     * Passes child, notice and the message-item flag as separate extras, with mode index 0.
     */
    private void gotoNoticeDetailPage(Child child, Notice notice) {
        Intent i = new Intent(this, NoticeDetailActivity.class);
        i.putExtra("key.is.message.item", true);
        i.putExtra("key.child", child);
        i.putExtra("key.notice", notice);
        i.putExtra("key.mode.index", 0);
        startActivity(i);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows an indeterminate dialog that the user cannot cancel, with a transparent background and
     * the custom progress layout, so the caller must dismiss it on every path.
     */
    private ProgressDialog displayLoading() {

        final ProgressDialog dialog = ProgressDialog.show(this, null, null, true, false);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.setContentView(R.layout.progressdialog);
        return dialog;
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        if (!success) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }

    /**
     * Callbacks by which item clicks reach detail screens; the implementation in onCreate leaves
     * onLoaded empty.
     */
    public interface MessageCentreChildViewListener {
        void onViewAllClick(Child child, MessageItem messageItem);

        void onLinkedNotice(Child child, Notice notice);

        void onLinkedNews(Child child, News news);

        void onLoaded();

    }
}
