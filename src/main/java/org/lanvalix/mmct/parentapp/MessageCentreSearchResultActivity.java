/*
 * Searches one child's messages by keyword and lists the results with paging. Submitting a query
 * in the menu search view replaces the result list and requests offset 0; the scroll listener then
 * requests more at an offset equal to the current list size until a page of fewer than 40 items
 * marks the last page. Each request captures the list instance that was current when it started,
 * and its callbacks drop out if a newer search has replaced that list. Tapping a linked item
 * fetches the notice or news and opens its detail screen, while "view all" builds a News from the
 * message itself and opens the news detail screen.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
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

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MessageItem;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.adapter.MessageListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.CustomSearchView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.view.PaginationListener;

public class MessageCentreSearchResultActivity extends Activity implements MessageListAdapter.OnMessageItemClickListener, ParentApp.ParentAppListener {




    /**
     * Parses message issue dates shaped like "yyyy/MM/dd HH:mm"; Locale.US keeps the digit parsing
     * independent of the device locale.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
    private MessageListAdapter mAdapter;
    private TextView mFooterView;
    private ProgressBar mProgressBar1;

    private Child mChild;


    /**
     * Created in onCreate; its methods route click results to the detail screens, and onLoaded
     * does nothing.
     */
    private MessageCentreChildViewListener listener;

    public interface MessageCentreChildViewListener {

        void onViewAllClick(Child child, MessageItem messageItem);
        void onLinkedNotice(Child child, Notice notice);
        void onLinkedNews(Child child, News news);

        void onLoaded();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listener = new MessageCentreChildViewListener() {
            @Override
            public void onViewAllClick(Child child, MessageItem messageItem) {


                // The message is converted into a News so the news detail screen can show it
                // without another request.
                News news = new News();
                news.setId(messageItem.getMessageId());
                news.setTitle(messageItem.getTitle());
                news.setContent(messageItem.getContent());
                try {
                    // getTime gives milliseconds and is divided by 1000 to store seconds, so
                    // 1,700,000,000,000 ms becomes 1,700,000,000. A non-positive time or a parse
                    // failure leaves timecreated unset, and navigation still happens.
                    Date date = mDateFormat.parse(messageItem.getIssueDate());
                    long timeGetDate = ((Date) date).getTime();
                    if (timeGetDate > 0) {
                        news.setTimecreated(timeGetDate / 1000);
                    }
                } catch (ParseException e) {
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



        // Every portal request reads mChild.getUserId(), so the launching intent must carry this
        // extra.
        mChild = getIntent().getParcelableExtra("key.child");

        getActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.activity_message_centre_search_result);

        mFooterView = (TextView) findViewById(R.id.textView_footer);
        mFooterView.findViewById(R.id.textView_footer);
        // The no-message text; queryMessage shows this view only when the accumulated list is
        // empty.
        mFooterView.setText(R.string.label_message_centre_nomessage);
        mProgressBar1 = (ProgressBar) findViewById(R.id.progressBar1);


        //recycler view
        RecyclerView view = (RecyclerView) findViewById(R.id.news_list);
        view.setLayoutManager(new LinearLayoutManager(this));
        // 10 dp of padding on the left and right only.
        int sidePadding = (CommonUtils.dp2px(this, 10));
        view.setPadding(sidePadding,0,sidePadding,0);

        view.setVerticalScrollBarEnabled(false);
        view.setBackgroundColor(Color.rgb(243,250,255));

        // The activity implements OnMessageItemClickListener and is passed along with itself as
        // the context; item taps come back through onLinkedClick and onViewAllClick.
        mAdapter = new MessageListAdapter(this, this);
        view.setAdapter(mAdapter);
        // This manager replaces the one set above and is the one handed to PaginationListener, so
        // paging follows the list actually attached.
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(false);
        layoutManager.setStackFromEnd(false);
        view.setLayoutManager(layoutManager);
        view.addOnScrollListener(new PaginationListener(layoutManager) {


            @Override
            protected void loadMoreItems() {
                // The isLoading guard stops a second page request while one is in flight; both
                // callbacks of a current request clear it. The next offset is the number of items
                // already held, so after one full page of 40 the next request asks from offset 40.
                if (!isLoading) {
                    isLoading = true;
                    Log.d("onCreateEmbeddedView","load more message");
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
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The last submitted query, reused by pagination so later pages match the first.
     */
    private String queryKeyWord;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.school_channel_search, menu);

         final CustomSearchView searchView = (CustomSearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new CustomSearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                // Returning false with no other action means typing alone never triggers a search.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty query is ignored and the current results stay.
                if (TextUtils.isEmpty(query)) {
                    return false;
                }

                queryKeyWord = query;
                isLastPage = false;
                // A new list instance must be assigned before queryMessage runs, because each
                // request compares its captured list with the current one; callbacks from the
                // earlier search then see a mismatch and are dropped.
                allMessageList = new ArrayList<>();
                // Clears the shown results at once, before the new search returns.
                mAdapter.updateList(allMessageList);
                queryMessage(query);
                return false;
            }
        });


        // Closing the search view leaves this screen entirely.
        searchView.setOnCloseListener(new CustomSearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                finish();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }



    /**
     * Items without a related event do nothing. A positive notice id takes precedence over a news
     * id; if neither id is positive the dialog is dismissed straight away.
     */
    @Override
    public void onLinkedClick(View view, int position, MessageItem item) {

        if (item.getRelatedEvent() != null) {

            // The blocking dialog is dismissed in every branch below, success or failure.
            final ProgressDialog dialog = displayLoading();

            final MessageItem.RelatedEvent relatedEvent = item.getRelatedEvent();
            if (relatedEvent.getNoticeId() > 0) {
                ParentApp.getPortalAdapter().getSingleNoticeEvent(
                        mChild.getUserId(),
                        relatedEvent.getSemId(),
                        relatedEvent.getModule(),
                        relatedEvent.getNoticeId(),
                        new PortalAdapter.PortalCallback<Notice>() {
                            @Override
                            public void onSuccess(Notice data) {
                                dialog.dismiss();
                                listener.onLinkedNotice(mChild, data);

                                Log.d("TAG", "getSingleNoticeEvent onSuccess: " + data);
                            }

                            @Override
                            public void onFailure(int code, String message) {

                                dialog.dismiss();

                                if (code == -2) {
                                    ParentApp.showAlert(MessageCentreSearchResultActivity.this, R.string.alert_get_activity_server_no_response, false);
                                    return;
                                } else if (code == -1) {
                                    ParentApp.showAlert(MessageCentreSearchResultActivity.this, R.string.alert_network_error, false);
                                    return;
                                } else if (code == 13) {
                                    ParentApp.showAlert(MessageCentreSearchResultActivity.this, R.string.label_message_centre_not_accessible, false);
                                    return;
                                }
                                ParentApp.showGeneralAlert(MessageCentreSearchResultActivity.this, code, message, false);
                            }
                        });
            } else if (relatedEvent.getNewsId() > 0) {
                ParentApp.getPortalAdapter().getSingleNewsEvent(
                        mChild.getUserId(),
                        relatedEvent.getSemId(),
                        relatedEvent.getModule(),
                        relatedEvent.getNewsId(),
                        new PortalAdapter.PortalCallback<News>() {
                            @Override
                            public void onSuccess(News data) {
                                dialog.dismiss();
                                listener.onLinkedNews(mChild, data);

                                Log.d("TAG", "getSingleNewsEvent onSuccess: " + data);
                            }

                            @Override
                            public void onFailure(int code, String message) {

                                dialog.dismiss();

                                if (code == -2) {
                                    ParentApp.showAlert(MessageCentreSearchResultActivity.this, R.string.alert_get_activity_server_no_response, false);
                                    return;
                                } else if (code == -1) {
                                    ParentApp.showAlert(MessageCentreSearchResultActivity.this, R.string.alert_network_error, false);
                                    return;
                                } else if (code == 13) {
                                    ParentApp.showAlert(MessageCentreSearchResultActivity.this, R.string.label_message_centre_not_accessible, false);
                                    return;
                                }
                                ParentApp.showGeneralAlert(MessageCentreSearchResultActivity.this, code, message, false);
                            }
                        });
            } else {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onViewAllClick(View view, int position, MessageItem item) {

        // Passes straight to the inner listener, which builds the News and opens the detail page.
        listener.onViewAllClick(mChild, item);
    }



    LinearLayoutManager layoutManager;
    /**
     * Null until the first query is submitted; each new search replaces it with a fresh list.
     */
    List<MessageItem> allMessageList;
    private boolean isLastPage = false;
    private boolean isLoading = false;

    /**
     * A new search always starts from offset 0.
     */
    private void queryMessage(String keyword) {
        queryMessage(keyword, 0);
    }

    private void queryMessage(String keyword,final int offset) {

        // The list instance at request time is kept so stale responses can be recognised.
        final List<MessageItem> requestList = allMessageList;
        mProgressBar1.setVisibility(View.VISIBLE);
        // The soft keyboard is hidden whenever a page is requested, including pagination requests.
        CommonUtils.hideSoftInput(this, getWindow().getDecorView());
        ParentApp.getPortalAdapter().getMessageList(
                mChild.getUserId(),
                keyword,
                offset,
                new PortalAdapter.PortalCallback<List<MessageItem>>() {
                    @Override
                    public void onSuccess(List<MessageItem> data) {
                        if (requestList != allMessageList) {
                            return;
                        }

                        Log.d("queryMessage","onSuccess: "+data.size());
                        // 40 is the page size: a shorter page, including an empty one, marks the
                        // end. For example pages of 40 and then 12 make two requests at offsets 0
                        // and 40, ending with 52 items and no further loads.
                        if (data.size() < 40) {
                            isLastPage = true;
                        }
                        allMessageList.addAll(data);

                        // When the total is still empty only the footer is shown and the adapter
                        // is not touched, since it was already cleared when the search was
                        // submitted.
                        if (allMessageList.size()<=0) {
                            mFooterView.setVisibility(View.VISIBLE);

                        } else {

                            mFooterView.setVisibility(View.GONE);
                            // The user id is passed on every refresh together with the updated
                            // list.
                            mAdapter.setUserId(mChild.getUserId());
                            mAdapter.updateList(allMessageList);
                            mAdapter.notifyDataSetChanged();
                        }
                        mProgressBar1.setVisibility(View.GONE);
                        isLoading=false;


                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // A response from a replaced search changes nothing, not even the loading
                        // flag or the progress bar.
                        if (requestList != allMessageList) {
                            return;
                        }
                        isLoading=false;

                        if (code == -2) {
                            ParentApp.showAlert(MessageCentreSearchResultActivity.this, R.string.alert_get_activity_server_no_response, false);
                        } else if (code == -1) {
                            ParentApp.showAlert(MessageCentreSearchResultActivity.this, R.string.alert_network_error, false);
                        } else {
                            ParentApp.showGeneralAlert(MessageCentreSearchResultActivity.this, code, message, false);
                        }

                        // list is empty, show empty message
                        if (allMessageList.isEmpty()) {
                            mFooterView.setVisibility(View.VISIBLE);
                        }
                        mProgressBar1.setVisibility(View.GONE);
                    }
                }
        );
    }

    private void gotoNewsDetailPage(Child child, News news) {
        Intent intent = new Intent(this, SchoolNewsDetail.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key.child", child);
        bundle.putParcelable("key.news", news);
        // Marks the news as coming from a message item, so the detail screen can tell it apart
        // from a regular news entry.
        intent.putExtra("key.is.message.item", true);

        intent.putExtras(bundle);
        startActivity(intent);

    }

    private void gotoNoticeDetailPage(Child child, Notice notice) {
        Intent intent = new Intent(this, NoticeDetailActivity.class);
        intent.putExtra("key.is.message.item", true);
        intent.putExtra("key.child", child);
        intent.putExtra("key.notice", notice);
        // Notice detail always opens in mode index 0 from this screen.
        intent.putExtra("key.mode.index", 0);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it; the callers must dismiss it
     * in every outcome. The window background is replaced and the custom layout is set after show.
     */
    private ProgressDialog displayLoading() {
        ProgressDialog dialog = ProgressDialog.show(
                MessageCentreSearchResultActivity.this,
                null,
                null,
                true,
                false);

        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.setContentView(R.layout.progressdialog);

        return dialog;
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        if (!success) {
            // RESULT_CANCELED is set before finishing so a caller waiting for a result sees the
            // failed session renewal.
            this.setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Unlike the media info screen, a no-relation event closes this screen regardless of which
     * child it concerns.
     */
    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
