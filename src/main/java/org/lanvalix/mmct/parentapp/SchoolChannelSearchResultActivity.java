/*
 * Shows a grid of school channel search results for one child and opens a selected item in
 * MediaBrowserActivity. onCreate reads the child, school id and root item id from the launching
 * intent and binds an empty media list to SchoolChannelAdapter. A submitted query in the action
 * bar search view calls queryMedia, which clears the grid and asks the portal adapter for matches.
 * The results are converted to MediaModel entries and handed back to the adapter. The
 * ParentAppListener callbacks close the screen when session renewal fails or the child relation is
 * gone.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.model.adapter.SchoolChannelAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.xml.FeatureVideo;
import org.lanvalix.mmct.parentapp.ui.CustomSearchView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.MediaListStorage;

public class SchoolChannelSearchResultActivity extends Activity implements
        SchoolChannelAdapter.ChannelListener, ParentApp.ParentAppListener {

    private Context mCtx;
    private SchoolChannelAdapter mAdapter;
    private Child mChild;
    private String mSid;
    private String mRootItemId;
    /**
     * The adapter receives this same list instance in onCreate, and each search clears and refills
     * it in place.
     */
    private CopyOnWriteArrayList<MediaModel> mMediaList;
    private ArrayList<String> mImageList = new ArrayList<String>();
    private ProgressBar mProgressBar1;
    private TextView mFooterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply "key.child", because its name is read as the title right below
        // without a null check.
        mChild = getIntent().getParcelableExtra("key.child");
        mSid = getIntent().getStringExtra("key.sid");
        mRootItemId = getIntent().getStringExtra("key.item.id");
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setTitle(mChild.getName());
        mCtx = this;
        setContentView(R.layout.activity_school_channel_search_result);
        mFooterView = (TextView) findViewById(R.id.textView_campustv_footer);
        ((TextView) mFooterView.findViewById(R.id.textView_campustv_footer)).setText(
                R.string.hint_no_item_found);
        mProgressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        GridView gv = (GridView) findViewById(R.id.gv_media);
        mMediaList = new CopyOnWriteArrayList<MediaModel>();
        mAdapter = new SchoolChannelAdapter(mCtx, mMediaList, gv, this);
        gv.setAdapter(mAdapter);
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
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        CustomSearchView ssMenu = (CustomSearchView) searchMenu.getActionView();
        // A submission with an empty query is ignored, and every other submission starts a new
        // search; text changes do nothing.
        ssMenu.setOnQueryTextListener(new CustomSearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (TextUtils.isEmpty(query)) {
                    return false;
                } else {
                    queryMedia(query);

                    return false;
                }
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

        });

        // Closing the search view closes the whole activity, since it has no view without a query.
        ssMenu.setOnCloseListener(new CustomSearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                SchoolChannelSearchResultActivity.this.finish();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs one search: it cancels portal tasks, hides the keyboard, shows the spinner, empties the
     * grid, then calls searchSchoolChannel. The grid stays empty until onSuccess refills it.
     */
    private void queryMedia(String keyword) {
        ParentApp.getPortalAdapter().cancelTasks();
        CommonUtils.hideSoftInput(SchoolChannelSearchResultActivity.this,
                getWindow().getDecorView());
        mProgressBar1.setVisibility(View.VISIBLE);
        mMediaList.clear();
        mAdapter.updateList(mMediaList);
        ParentApp.getPortalAdapter().searchSchoolChannel(mSid, keyword,
                mRootItemId, 0, 0,
                new PortalAdapter.PortalCallback<FeatureVideo>() {
                    @Override
                    public void onSuccess(FeatureVideo result) {
                        MediaModel item;
                        // A null result or an empty list shows the "no item found" footer; the
                        // grid is already empty from the clear above.
                        if (result != null && result.getList().size() > 0) {
                            mFooterView.setVisibility(View.GONE);
                            List<FeatureVideo.FeatureVideoItem> list = result.getList();
                            mImageList.clear();
                            for (int i = 0; i < list.size(); i++) {
                                FeatureVideo.FeatureVideoItem data = list.get(i);
                                // The thumbnail URL gets the school id appended as a query
                                // parameter; for example "t.jpg?k=1" with sid "S1" becomes
                                // "t.jpg?k=1&sid=S1". The type is PHOTO only when mediaType equals
                                // "PHOTO" exactly; any other value, including null, gives VIDEO.
                                item = new MediaModel(data.name, data.duration,
                                        String.format("%s&sid=%s",
                                                data.thumbnailEncodedUrl,
                                                mSid), data.description,
                                        data.id,
                                        MediaModel.MediaType.PHOTO.name()
                                                .equals(data.mediaType) ? MediaModel.MediaType.PHOTO
                                                : MediaModel.MediaType.VIDEO);
                                mMediaList.add(item);
                                if ("PHOTO".equals(data.mediaType)) {
                                    mImageList.add(String.format(
                                            "%s&sid=%s", data.thumbnailEncodedUrl,
                                            mSid));
                                }
                            }
                            // The adapter gets the refilled list only after every item has been
                            // added.
                            mAdapter.updateList(mMediaList);
                        } else {
                            mFooterView.setVisibility(View.VISIBLE);
                        }

                        // The spinner is hidden on both the empty and non-empty paths.
                        mProgressBar1.setVisibility(View.GONE);

                    }

                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        mProgressBar1.setVisibility(View.GONE);

                        // -2: server did not respond, -1: network error
                        if (errCode == -2) {
                            ParentApp.showAlert(mCtx,
                                    R.string.alert_server_no_response, false);
                        } else if (errCode == -1) {
                            ParentApp.showAlert(mCtx,
                                    R.string.alert_network_error, false);
                        } else {
                            // Any other error code goes to the general alert along with the
                            // server's message.
                            ParentApp.showGeneralAlert(
                                    SchoolChannelSearchResultActivity.this, errCode,
                                    errMsg, false);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the browser at the tapped position, so the position must index into the list that is
     * stored below.
     */
    @Override
    public void onItemClick(MediaModel model, int position) {
        if (mAdapter == null || mChild == null) {
            return;
        }
        // Only VIDEO and PHOTO items open the browser; items of any other type are ignored.
        if (MediaModel.MediaType.VIDEO.equals(model.getType())
                || MediaModel.MediaType.PHOTO.equals(model.getType())) {
            Intent intent = new Intent(mCtx, MediaBrowserActivity.class);
            intent.putExtra("key.sid", mSid);
            intent.putExtra("key.child", mChild);
            intent.putExtra("key.item.position", position);
            // The whole current result list is passed through MediaListStorage rather than through
            // the intent, so the browser can move between items.
            MediaListStorage.storeMediaList(mAdapter.getList());
            intent.putExtra("key.should.show.control.panel", true);
            // Only videos carry their description to the browser.
            if (MediaModel.MediaType.VIDEO.equals(model.getType())) {
                // Play video
                intent.putExtra("key.video.description",
                        model.getDescription());
            }
            mCtx.startActivity(intent);
        }
    }

    @Override
    public void onRenewLoginSession(boolean success,
            boolean isAppResume) {
        // A failed renewal ends the screen with RESULT_CANCELED; a successful renewal leaves it
        // open.
        if (!success) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The child passed in is not checked, so any lost relation closes this screen.
     */
    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // Passes the force flag through so the dialog is shown in the required or optional form.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);

    }

    /**
     * Selection by checkbox is not used on this screen.
     */
    @Override
    public void onCheckedListener(MediaModel item, int position) {
    }

    /**
     * Long presses on results have no effect here.
     */
    @Override
    public void onItemLongClickListener(MediaModel item, int position) {
    }
}
