/*
 * Shows one child's school news in a pull-to-refresh list whose contents depend on the selected
 * tab. A refresh first resolves the child's sid through the portal and caches it in mSid. It then
 * fetches the child's news, merges it into the shared SchoolNewsPool and reads the selected tab's
 * list back from the pool. The hosting listener receives item clicks, a load notice and a prompt
 * to recount unread news after each successful load.
 */
package org.lanvalix.mmct.parentapp.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.List;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.UhubSid;
import org.lanvalix.mmct.parentapp.model.adapter.SchoolNewsListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.portal.SchoolNewsPool;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

/**
 * School news list of one child, with 3 tabs:
 * 0 = All News, 1 = My News, 2 = My Draft
 */
public class SchoolNewsChildView extends SwipeRefreshChildView implements SchoolNewsListAdapter.OnItemClickListener {

    private SchoolNewsChildViewListener listener;

    /**
     * listView, listAdapter and footerTextView are assigned inside onCreateEmbeddedView, which the
     * superclass constructor calls before this class's field initializers run; giving these fields
     * initial values here would overwrite the views already created.
     */
    private RecyclerView listView;
    private SchoolNewsListAdapter listAdapter;

    private TextView footerTextView;
    /**
     * Sid resolved for this child. It stays empty until the first successful lookup in refresh,
     * and is then reused so later refreshes skip the lookup. The fragment also reads it to pass to
     * the search screen.
     */
    protected String mSid;

    private int tabIndex = 0;//by default is 0

    public SchoolNewsChildView(Context context, Child child, SchoolNewsChildViewListener listener) {
        super(context, child);
        this.listener = listener;
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Loads as soon as the view is constructed; the embedded views already exist because the
        // superclass constructor built them.
        refresh();
    }

    @Override
    protected View onCreateEmbeddedView() {
        FrameLayout frameLayout = new FrameLayout(getContext());

        listView = new RecyclerView(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        int p = CommonUtils.dp2px(getContext(), 10);
        listView.setPadding(p, 0, p, 0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setBackgroundColor(Color.rgb(243, 250, 255));

        // The footer text is stacked over the list in the FrameLayout and is made visible only
        // when the selected tab has no news.
        View footerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_activities_footer, null);
        footerTextView = (TextView) footerView.findViewById(R.id.textView_activities_footer);
        footerTextView.setText(R.string.label_no_school_news);

        listAdapter = new SchoolNewsListAdapter(getContext(), this);
        listView.setAdapter(listAdapter);

        frameLayout.addView(listView);
        frameLayout.addView(footerView);
        return frameLayout;
    }

    @Override
    public void onItemClick(View view, int position, News news) {
        // Hands the listener the adapter's whole current list together with the clicked item.
        listener.onViewRequest(listAdapter.getList(), getChild(), news);
    }
    
    @Override
    public void refresh() {
        setRefreshing(true);
        //load sid
        if (!TextUtils.isEmpty(mSid)) {
            loadAllNews();
        } else {
            // The sid lookup takes an array of student ids; here it holds only this child's user
            // id, and only the first returned entry is used.
            int[] idlist = new int[1];
            int i = 0;
            idlist[i] = getChild().getUserId();
            ParentApp.getPortalAdapter().getuHubSidsByStudents(idlist, new PortalAdapter.PortalCallback<ArrayList<UhubSid>>() {
                @Override
                public void onSuccess(ArrayList<UhubSid> uhubSids) {
                    // An empty result or a blank sid stops the spinner and leaves the list as it
                    // was, so mSid stays empty and the next refresh tries the lookup again.
                    if (uhubSids.size() > 0 && ! TextUtils.isEmpty(uhubSids.get(0).getSid())) {
                        mSid = uhubSids.get(0).getSid();
                        loadAllNews();
                    } else {
                        //could not get sid --> empty list now
                        setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    // show empty page
                    setRefreshing(false);
                    Logger.w("get sid fail :"+code+"---"+message);
                }
            });
        }
    }

    private void loadAllNews() {
        // On success the response is first merged into SchoolNewsPool, so the tab list is always
        // read back from the pool rather than taken from the raw response.
        ParentApp.getPortalAdapter().getSchoolNews(getChild().getUserId(), 0, 0L, 0L, "", new PortalAdapter.PortalCallback<List<News>>() {
            @Override
            public void onSuccess(List<News> newses) {
                synchronized (this) {
                    SchoolNewsPool.getInstance().add(getChild(), newses);
                    if (!newses.isEmpty()) {
                        // Stores the first item's timemodified for this user, which the fragment
                        // compares with the pool for the unread count; an empty result leaves the
                        // stored value unchanged.
                        ParentApp.getInstance().setSchoolNewsTimestamp(getChild().getUserId(), newses.get(0).getTimemodified());
                    }

                    List<News> latestNews;
                    // Tab 1 reads My News and tab 2 My Draft; 0 or any other value, for example 5,
                    // reads all news for the user.
                    switch (tabIndex) {
                        case 1:
                            latestNews = SchoolNewsPool.getInstance().getMyNews(getChild());
                            break;
                        case 2:
                            latestNews = SchoolNewsPool.getInstance().getMyDraft(getChild());
                            break;
                        case 0:
                        default:
                            latestNews = SchoolNewsPool.getInstance().getAllNewsByUser(getChild());
                            break;
                    }
                    footerTextView.setVisibility(latestNews.isEmpty() ? VISIBLE : GONE);

                    listAdapter.updateList(latestNews, mSid);
                    listAdapter.notifyDataSetChanged();
                    setRefreshing(false);
                    listener.onLoaded();
                    if (listener != null) {
                        listener.updateUnreadCount();
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {
                setRefreshing(false);
                // Codes -2 and -1 each get their own alert string; every other code goes to the
                // general alert together with the server message.
                if (code == -2) {
                    ParentApp.showAlert(getContext(), R.string.alert_get_activity_server_no_response, false);
                } else if (code == -1) {
                    ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                } else {
                    ParentApp.showGeneralAlert(getContext(), code, message, false);
                }
            }
        });
    }

    public interface SchoolNewsChildViewListener {
        void onViewRequest(List<News> newses, Child child, News news);
        void updateUnreadCount();
        void onLoaded();
    }

    /**
     * Changing the tab runs a full refresh, including a network fetch, rather than only
     * re-filtering the pool.
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
        refresh();
    }
}
