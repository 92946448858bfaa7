/*
 * Lets the user search homework for one child, passed in the launching intent, by a text query
 * over dates from 30 days ago onward, and shows the results grouped by deadline day in an
 * always-expanded list. Each submitted query cancels pending portal tasks, then the returned items
 * are sorted by deadline and built into ordered day groups for the list adapter, with a footer
 * hint when nothing is found. Tapping an item opens the detail screen, and toggling its check box
 * sends the new state to the portal and reverts the box on failure.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.NewHomework;
import org.lanvalix.mmct.parentapp.model.adapter.NewHomeworkListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.DefaultPortalCallback;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.CustomSearchView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

/**
 * The adapter reports item taps and check box changes back through the onChildEventListener
 * methods below.
 */
public class NewHomeworkSearchResultActivity extends Activity implements NewHomeworkListAdapter.onChildEventListener, ParentApp.ParentAppListener {

    private AlertDialog mLoadingDialog;

    private NewHomeworkListAdapter mAdapter;

    private ProgressBar mProgressBar1;

    private ExpandableListView mEventListView;

    private TextView mFooterView;

    private Child mChild;

    /**
     * This activity as the context for the adapter, intents and alerts, including inside the
     * portal callbacks.
     */
    private Context mCtx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mChild = getIntent().getParcelableExtra("key.child");

        getActionBar().setDisplayShowHomeEnabled(false);
        // The child extra must be present: its name becomes the title, and its user id is sent
        // with every search and check request.
        getActionBar().setTitle(mChild.getName());

        mCtx = this;

        setContentView(R.layout.activity_calendar_search_result);

        mFooterView = (TextView) findViewById(R.id.textView_campustv_footer).findViewById(R.id.textView_campustv_footer);
        // The footer starts with the no-item hint and is hidden whenever a search yields at least
        // one day group.
        mFooterView.setText(R.string.hint_no_item_found);

        mProgressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        mEventListView = (ExpandableListView) findViewById(R.id.elv_event_list);
        // The list starts with no data; list view mode is set before the adapter is attached.
        mAdapter = new NewHomeworkListAdapter(mCtx, null, this);
        mAdapter.setListViewMode(true);
        mEventListView.setAdapter(mAdapter);

        mEventListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Returning true consumes group clicks, so the groups expanded after each search
                // cannot be collapsed by a tap.
                return true;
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
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.school_channel_search, menu);

        final CustomSearchView searchView = (CustomSearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new CustomSearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Empty queries are ignored, so the list keeps its last results.
                if (TextUtils.isEmpty(query)) return false;

                searchEvents(query);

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

                // Closing the search view ends the activity.
                finish();

                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void searchEvents(String query) {

        // cancel previous query request

        ParentApp.getPortalAdapter().cancelTasks();

        // hide softinput
        CommonUtils.hideSoftInput(NewHomeworkSearchResultActivity.this, getWindow().getDecorView());

        mProgressBar1.setVisibility(View.VISIBLE);

        // The start of the range is 30 days before now. It is formatted with compactDateFormat and
        // read as an int, so that format must give digits only, in the same form as the fixed
        // upper bound in the call.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -30);

        String sDateFrom = CommonUtils.getDateFormat(CommonUtils.compactDateFormat, cal.getTimeInMillis() / 1000);
        // If compactDateFormat produced any non-digit character, parseInt would throw
        // NumberFormatException here.
        int iDateFrom = Integer.parseInt(sDateFrom);

        ParentApp.getPortalAdapter().retrieveHomeworkList(mChild.getUserId(), iDateFrom, 20990101, query, new PortalAdapter.PortalCallback<List<NewHomework>>() {

            @Override
            public void onSuccess(List<NewHomework> data) {

                if (data != null && data.size() > 0) {

                    mFooterView.setVisibility(View.GONE);

                    synchronized (this) {
                        // Sorting ascending by deadline means day groups are created in date
                        // order, and LinkedHashMap keeps that order for the adapter.
                        Collections.sort(data, new Comparator<NewHomework>() {
                            @Override
                            public int compare(NewHomework lhs, NewHomework rhs) {

                                return (int) (lhs.getDeadline() - rhs.getDeadline());
                            }
                        });

                        Map<String, ArrayList<NewHomework>> map = new LinkedHashMap<String, ArrayList<NewHomework>>();

                        for (int i = 0; i < data.size(); i++) {

                            NewHomework newhome = data.get(i);

                            if (!ParentApp.getInstance().isProductionEnvironment() &&
                                    newhome.getAttachment() != null && !TextUtils.isEmpty(newhome.getAttachment().getUrl())) {
                                    newhome.getAttachment().setUrl(newhome.getAttachment().getUrl().replace("https://", "http://"));
                            }

                            String sDate = CommonUtils.getDateFormat(CommonUtils.compactDateFormat, newhome.getDeadline());

                            // Only an item that is not photo-only can open a new day group; a
                            // photo-only item is kept only when an earlier item in sort order
                            // already opened its day. A photo-only item alone on its day is
                            // dropped, so the map can end up empty and the footer shows.
                            if (map.containsKey(sDate)) {
                                ArrayList<NewHomework> list = map.get(sDate);
                                list.add(newhome);
                                map.put(sDate, list);
                            } else if (! newhome.isOnlyPhoto()) {
                                ArrayList<NewHomework> homelist = new ArrayList<NewHomework>();
                                homelist.add(newhome);
                                map.put(sDate, homelist);
                            }
                        }

                        mFooterView.setVisibility(map.isEmpty() ? View.VISIBLE : View.GONE);

                        mAdapter.updateList(map, false);

                        // Every group is expanded after the update; together with the consumed
                        // group clicks, all items stay visible.
                        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                            mEventListView.expandGroup(i);
                        }
                    }
                } else {
                    // A null or empty result clears the list and shows the footer.
                    mAdapter.updateList(null, false);
                    mFooterView.setVisibility(View.VISIBLE);
                }

                mProgressBar1.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(int code, String message) {

                // -2 shows the server no-response alert, -1 the network error alert, and any other
                // code the general alert with the server's code and message.
                if (code == -2) {
                    ParentApp.showAlert(mCtx, R.string.alert_get_activity_server_no_response, false);
                } else if (code == -1) {
                    ParentApp.showAlert(mCtx, R.string.alert_network_error, false);
                } else {
                    ParentApp.showGeneralAlert(mCtx, code, message, false);
                }

            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onChildClickListener(View v, NewHomework hw) {

        // Without a child no detail screen opens; the extras use the keys
        // NewHomeworkDetailActivity reads.
        if (mChild == null) return;

        Intent intent = new Intent(mCtx, NewHomeworkDetailActivity.class);
        intent.putExtra("key.child", mChild);
        intent.putExtra("key.new.homework", hw);
        startActivity(intent);

    }

    @Override
    public void onChildCheckChangedListener(final CompoundButton buttonView, final NewHomework hw, final boolean isChecked) {

        // The dialog covers the screen until the check request returns.
        mLoadingDialog = ProgressDialog.show(this, null, null, true, false);
        mLoadingDialog.setContentView(R.layout.progressdialog);

        ParentApp.getPortalAdapter().checkHomework(hw.getId(), mChild.getUserId(), isChecked, new DefaultPortalCallback<String>(this) {

            @Override
            public void onSuccess(String result) {

                DialogUtils.dismiss(mLoadingDialog);
            }

            @Override
            public void onFailure(int code, String message) {

                // The default failure handling runs first, then the box is set back to its state
                // before the toggle and a no-response alert is shown.
                super.onFailure(code, message);

                buttonView.setChecked(! isChecked);

                ParentApp.showAlert(NewHomeworkSearchResultActivity.this, R.string.alert_server_no_response, false);

                DialogUtils.dismiss(mLoadingDialog);
            }
        });
    }

    /**
     * Group photo taps do nothing on this screen.
     */
    @Override
    public void onGroupPhotoClickListener(String url) {

    }

    /**
     * renewLoginSession
     */
    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {

        // A failed login session renewal closes the screen.
        if (! success) finish();
    }
    
    @Override
    public void onNoRelation(final Child child) {
        
        // Closes whichever child lost its relation.
        finish();
    }
    
    @Override
    public void onForceUpgradeCheck(final boolean isForceUpgrade) {
        
        // Delegates to the app-wide upgrade dialog with this activity as the host.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
