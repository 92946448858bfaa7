/*
 * Lists teacher messages through a MessageCentreChildView and opens the matching detail screen
 * when an item or a linked notice or news entry is tapped. makeChildView builds the list with this
 * fragment as its listener and remembers the child, and the search button opened from the host's
 * left menu passes that child on. onViewAllClick turns a plain message into a News object, with
 * its issue date converted to Unix seconds, so the news detail screen can display it.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.lanvalix.mmct.parentapp.SchoolNewsDetail;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MessageItem;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.teacher.NoticeDetailActivity;
import org.lanvalix.mmct.parentapp.teacher.TeacherMessageCentreSearchResultActivity;
import org.lanvalix.mmct.parentapp.view.MessageCentreChildView;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class MessageCentreFragment extends BaseFragment implements
        MessageCentreChildView.MessageCentreChildViewListener {

    /**
     * Parses issue dates written as year/month/day followed by 24-hour hours and minutes, in the
     * device's default time zone.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
    private Child child;

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        MessageCentreChildView messageCentreFragment = new MessageCentreChildView(getActivity(), child, this);
        // Stored so the search button added in onCreate can pass on whichever child was last used
        // to build the list.
        this.child = child;
        return messageCentreFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BaseActivity)getActivity()).ivLeftMenu.setImageResource(android.R.drawable.ic_menu_search);
        ((BaseActivity)getActivity()).ivLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TeacherMessageCentreSearchResultActivity.class);
                intent.putExtra("key.child", child);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onLoaded() {
        //do nothing, this callback will be triggered when the request has been finished.
    }

    @Override
    public void onViewAllClick(Child child, MessageItem messageItem) {
        // Only the id, title, content and creation time are copied. Other News fields keep their
        // defaults.
        News newsFromMessageItem = new News();
        newsFromMessageItem.setId(messageItem.getMessageId());
        newsFromMessageItem.setTitle(messageItem.getTitle());
        newsFromMessageItem.setContent(messageItem.getContent());
        try {
            Date date = mDateFormat.parse(messageItem.getIssueDate());
            long unixTime = Objects.requireNonNull(date).getTime();
            // Milliseconds are turned into whole seconds, so 1,500,999 ms becomes 1,500 s. A time
            // at or before the epoch leaves timecreated unset.
            if (unixTime > 0) {
                newsFromMessageItem.setTimecreated(unixTime / 1000L);
            }
        } catch (ParseException e) {
            // An unparsable date is only logged, and the news page still opens without a creation
            // time.
            e.printStackTrace();
        }
        gotoNewsDetailPage(child, newsFromMessageItem);
    }

    @Override
    public void onLinkedNotice(Child child, Notice notice) {
        gotoNoticeDetailPage(child, notice);
    }

    @Override
    public void onLinkedNews(Child child, News news) {
        gotoNewsDetailPage(child, news);
    }

    private void gotoNewsDetailPage(Child child, News news) {
        Intent i = new Intent(getActivity(), SchoolNewsDetail.class);
        Bundle b = new Bundle();
        b.putParcelable("key.child", child);
        b.putParcelable("key.news", news);
        // The flag lets SchoolNewsDetail tell that the news came from the message centre, while
        // the child and news travel in a separate bundle.
        i.putExtra("key.is.message.item", true);
        i.putExtras(b);
        startActivity(i);
    }

    private void gotoNoticeDetailPage(Child child, Notice notice) {
        Intent intent = new Intent(getActivity(), NoticeDetailActivity.class);
        // These are the same extra keys the news path uses, with the notice sent under key.notice.
        intent.putExtra("key.is.message.item", true);
        intent.putExtra("key.child", child);
        intent.putExtra("key.notice", notice);
        startActivity(intent);
    }
}
