package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pccw.hktedu.parentapp.R;

import java.util.List;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.adapter.SchoolNewsListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.CustomSearchView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

/**
 * Search screen for one child's school news. It expects the intent extras "key.child" and
 * "key.sid"; the sid is used only for the attachment previews, so results show without previews
 * while it is empty. The portal matches the keyword against the news titles.
 */
public class SchoolNewsSeachResultActivity extends Activity implements
        SchoolNewsListAdapter.OnItemClickListener, ParentApp.ParentAppListener {

    private Child mChild;
    private String mSid;
    private SchoolNewsListAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mFooterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParentApp.getInstance().addListener(this);

        // "key.child" must be present: its user id is sent with every search.
        mChild = getIntent().getParcelableExtra("key.child");
        mSid = getIntent().getStringExtra("key.sid");
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setTitle(mChild.getName());
        setContentView(R.layout.activity_school_news_search_result);

        mFooterView = (TextView) findViewById(R.id.tv_school_news_search_footer);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_school_news_search);
        RecyclerView listView = (RecyclerView) findViewById(R.id.rv_school_news_search);
        listView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SchoolNewsListAdapter(this, this);
        listView.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.school_channel_search, menu);
        CustomSearchView searchView = (CustomSearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new CustomSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty query is ignored and no request is sent.
                if (!TextUtils.isEmpty(query)) {
                    queryNews(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnCloseListener(new CustomSearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view leaves the screen.
                finish();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void queryNews(String keyword) {
        // Pending portal requests are cancelled, and the old results are cleared before the new
        // search runs.
        ParentApp.getPortalAdapter().cancelTasks();
        CommonUtils.hideSoftInput(this, getWindow().getDecorView());
        mProgressBar.setVisibility(View.VISIBLE);
        mFooterView.setVisibility(View.GONE);
        mAdapter.updateList(null, mSid);
        ParentApp.getPortalAdapter().getSchoolNews(mChild.getUserId(), 0, 0L, 0L, keyword,
                new PortalAdapter.PortalCallback<List<News>>() {
                    @Override
                    public void onSuccess(List<News> result) {
                        mProgressBar.setVisibility(View.GONE);
                        mFooterView.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
                        mAdapter.updateList(result, mSid);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        mProgressBar.setVisibility(View.GONE);
                        mFooterView.setVisibility(View.VISIBLE);
                        // -2: server did not respond, -1: network error
                        if (code == -2) {
                            ParentApp.showAlert(SchoolNewsSeachResultActivity.this, R.string.alert_get_activity_server_no_response, false);
                        } else if (code == -1) {
                            ParentApp.showAlert(SchoolNewsSeachResultActivity.this, R.string.alert_network_error, false);
                        } else {
                            ParentApp.showGeneralAlert(SchoolNewsSeachResultActivity.this, code, message, false);
                        }
                    }
                });
    }

    /**
     * Opens the news as the news list does.
     */
    @Override
    public void onItemClick(View view, int position, News news) {
        Intent intent = new Intent(this, SchoolNewsDetail.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key.child", mChild);
        bundle.putParcelable("key.news", news);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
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
}
