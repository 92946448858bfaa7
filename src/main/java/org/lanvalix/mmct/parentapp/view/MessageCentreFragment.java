/*
 * Shows the message centre as one pager page per child, building a MessageCentreChildView for each
 * child and routing its item taps to the news or notice detail screens. The child list is read
 * once in onCreate. When the search action is used, the current pager position indexes that list
 * to choose the child for the search screen. The host activity is kept from onAttach, so that
 * onViewCreated can set up the action bar and notice intents can be built. A message item opened
 * through "view all" is first turned into a News, with its issue date parsed by the shared date
 * format.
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.lanvalix.mmct.parentapp.MessageCentreSearchResultActivity;
import org.lanvalix.mmct.parentapp.NoticeDetailActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.SchoolNewsDetail;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MessageItem;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.Notice;

public class MessageCentreFragment extends BasePagerFragment {

    /**
     * The pattern must match the issue date strings of message items, and Locale.US keeps parsing
     * independent of the device locale. One instance is shared by every child view's listener.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

    private Activity mContext;
    private List<Child> mChildren;
    /**
     * Each view returned by makeChildView is appended here, so the list grows by one per call.
     */
    private List<MessageCentreChildView> mChildViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        mChildren = ParentApp.getInstance().getChildren();
        mChildViews = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.school_channel, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The pager position is used directly as an index into mChildren, so page order
                // must match child order; for example, page 1 selects the second child.
                int index = viewPager.getCurrentItem();
                Child child = mChildren.get(index);
                Intent intent = new Intent(getActivity(), MessageCentreSearchResultActivity.class);
                intent.putExtra("key.child", child);
                startActivity(intent);
                // Returning false leaves the click unconsumed, so normal menu handling still runs
                // after the search screen is started.
                return false;
            }
        });
        menuItem.setVisible(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result for request code 9000 triggers a refresh; any other result is
        // ignored apart from the super call.
        if (resultCode == Activity.RESULT_OK && requestCode == 9000) {
            triggerCurrentChildRefreshForRecentChange();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mContext is set in onAttach, which the fragment lifecycle runs before onViewCreated.
        mContext.getActionBar().setDisplayShowTitleEnabled(true);
        mContext.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActivity().getActionBar().setTitle(getString(R.string.title_message_centre));
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        MessageCentreChildView view = new MessageCentreChildView(getActivity(), child,
                new MessageCentreChildView.MessageCentreChildViewListener() {

                    @Override
                    public void onLoaded() {

                    }

                    @Override
                    public void onViewAllClick(Child child, MessageItem item) {
                        // Copies the id, title and content of the message item into a new News, so
                        // the same news detail page used for linked news can show it.
                        News news = new News();
                        news.setId(item.getMessageId());
                        news.setTitle(item.getTitle());
                        news.setContent(item.getContent());
                        try {
                            String issueDate = item.getIssueDate();
                            Date date = mDateFormat.parse(issueDate);
                            long time = Objects.requireNonNull(date).getTime();
                            // Times at or before the epoch are skipped and timecreated stays
                            // unset; a positive millisecond value is stored in seconds, so
                            // 1,500,000,000,000 ms becomes 1,500,000,000.
                            if (time > 0) {
                                news.setTimecreated(time / 1000L);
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
                });

        view.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {
            @Override
            public int getModeIndex() {
                // Message centre pages always report mode 0, the same mode index passed to the
                // notice detail page.
                return 0;
            }
        });

        mChildViews.add(view);
        return view;
    }

    private void gotoNewsDetailPage(Child child, News news) {
        Intent intent = new Intent(getActivity(), SchoolNewsDetail.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("key.child", child);
        bundle.putParcelable("key.news", news);

        // Marks the launch as coming from a message item, while the child and news travel as
        // Parcelables in a separate bundle merged into the extras.
        intent.putExtra("key.is.message.item", true);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void gotoNoticeDetailPage(Child child, Notice notice) {
        Intent intent = new Intent(mContext, NoticeDetailActivity.class);
        intent.putExtra("key.is.message.item", true);
        intent.putExtra("key.child", child);
        intent.putExtra("key.notice", notice);
        intent.putExtra("key.mode.index", 0);
        startActivity(intent);
    }
}
