/*
 * Shows a child's campus TV content as a grid of folders, videos and photos, and lets the user
 * batch-download selected items. A refresh first resolves a sid for the child through the portal,
 * then the root folder id, then the folder's subfolders (getFolderList), and then its videos
 * (getMediaList), which are merged into mMediaList, the list the adapter displays. mFolderStack
 * holds the navigation path, and its top is the folder on screen. Callbacks compare their folderId
 * with that top and drop responses for folders the user has already left. Downloads run one item
 * at a time on a worker thread, and DownHandler messages update a progress dialog and start the
 * next item.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanvalix.mmct.parentapp.MediaBrowserActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.model.UhubSid;
import org.lanvalix.mmct.parentapp.model.adapter.SchoolChannelAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.xml.FeatureVideo;
import org.lanvalix.mmct.parentapp.model.xml.FolderList;
import org.lanvalix.mmct.parentapp.model.xml.RootFolder;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.DownHandler;
import org.lanvalix.mmct.parentapp.utils.DownloadService;
import org.lanvalix.mmct.parentapp.utils.FileUtils;
import org.lanvalix.mmct.parentapp.utils.MediaListStorage;
import org.lanvalix.mmct.parentapp.utils.NetworkStatusHelper;

public class SchoolChannelChildView extends SwipeRefreshChildView implements View.OnClickListener, SchoolChannelAdapter.ChannelListener {

    /**
     * Empty until refresh resolves it from the portal. While it is empty, refresh takes the
     * sid-lookup path again. It is appended as "sid" to every thumbnail, list and download URL
     * built here.
     */
    public String mSid = "";
    /**
     * Set when the root folder lookup returns a non-empty id; this class never reads it back.
     */
    public String mRootItemId = "";
    private Child mChild;

    /**
     * Number of items checked when the download button was pressed. Progress is derived as
     * downloadCount minus the items still queued in downloadItemList.
     */
    private int downloadCount;
    /**
     * Navigation path. The bottom element is the root and the top is the folder being shown, so
     * size 1 means the grid is at root level. Back navigation reads the element second from the
     * top.
     */
    private Stack<StackElement> mFolderStack;
    private SchoolChannelAdapter mAdapter;
    private RelativeLayout mMultiplePanelLayout;
    private TextView mTvBack, mTvSelectedCount;
    private GridView mMediaGridView;
    private ImageButton mIbCancel, mIbDownload;
    private CheckBox mCbSelectAll;
    private LinearLayout mNoSubscribe;
    /**
     * Backing list shared with the adapter. Callbacks clear and refill it in place and then call
     * updateList.
     */
    private CopyOnWriteArrayList<MediaModel> mMediaList;
    /**
     * Created on the first item click and reused after that. Other paths only show or hide it when
     * it already exists.
     */
    private ProgressDialog mOpenProgressDialog;
    private static final int LOAD_MORE_COUNT = 0;
    private TextView mFooterView;
    /**
     * Built in onCreateEmbeddedView. It receives DownloadService state messages, and its isPause
     * flag is written by the dialog's cancel button and by the state cases.
     */
    private DownHandler mDownloadHandler;
    /**
     * Queue of items still to download. startDownloadTask removes the head before each file, so an
     * empty queue after a finished file means the batch is complete.
     */
    private ArrayList<MediaModel> downloadItemList;
    /**
     * Worker running the current download. It is interrupted and cleared on error, cancel and
     * detach.
     */
    private Thread downloadThread;

    /**
     * Registers pull-to-refresh and loads content right away.
     */
    public SchoolChannelChildView(Context context, Child child) {
        super(context, child);
        this.mChild = child;
        setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // The stack must exist before the refresh() below, because refresh reads it.
        mFolderStack = new Stack<>();
        refresh();
    }

    /**
     * Inflates the layout, wires the buttons and binds the adapter to mMediaList, so in-place list
     * edits followed by updateList reach the grid. The download handler is created here, before
     * any download can start.
     */
    @Override
    protected View onCreateEmbeddedView() {
        mDownloadHandler = initDownloadHandler(getContext());
        View v = LayoutInflater.from(getContext()).inflate(R.layout.school_channel_child_view, null);
        mNoSubscribe = (LinearLayout) v.findViewById(R.id.ll_no_subscribe);
        mMediaGridView = (GridView) v.findViewById(R.id.gv_media);
        mTvBack = (TextView) v.findViewById(R.id.tv_back);
        mMultiplePanelLayout = (RelativeLayout) v.findViewById(R.id.ll_multiple_panel);
        mIbCancel = (ImageButton) v.findViewById(R.id.ib_cancel);
        mIbCancel.setOnClickListener(this);
        mIbDownload = (ImageButton) v.findViewById(R.id.ib_download);
        mIbDownload.setOnClickListener(this);
        mTvSelectedCount = (TextView) v.findViewById(R.id.tv_selected_count);
        mCbSelectAll = (CheckBox) v.findViewById(R.id.cb_select_all);
        mFooterView = (TextView) v.findViewById(R.id.textView_campustv_footer);

        mMediaList = new CopyOnWriteArrayList<>();
        mAdapter = new SchoolChannelAdapter(getContext(), mMediaList, mMediaGridView, this);
        mMediaGridView.setAdapter(mAdapter);
        // Allows pull-to-refresh only when the grid is scrolled fully to the top and is not in
        // select mode.
        mMediaGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // getChildAt indexes the views currently laid out. It is used below only when
                // firstVisibleItem is 0, where index 0 is the top row.
                View firstChild = view.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstChild == null || firstChild.getTop() == 0)) {
                    // In select mode it returns without changing anything, so refresh stays
                    // disabled as controlMultipleSelectMode left it.
                    if (mAdapter != null && mAdapter.isSelectMode()) {
                        return;
                    } else {
                        setEnabled(true);
                    }
                } else {
                    setEnabled(false);
                }
            }
        });
        mTvBack.setOnClickListener(this);
        mCbSelectAll.setOnClickListener(this);
        return v;
    }

    /**
     * A null type returns mMediaList itself, not a copy. Otherwise it builds a new list of the
     * entries whose type equals the argument. For example, with [FOLDER, VIDEO, PHOTO, VIDEO] and
     * VIDEO it returns the two videos.
     */
    private List<MediaModel> filterData(MediaModel.MediaType type) {
        if (type == null) {
            return mMediaList;
        }
        List<MediaModel> list = new ArrayList<>();
        for (int i = 0; i < mMediaList.size(); i++) {
            if (mMediaList.get(i).getType().equals(type)) {
                list.add(mMediaList.get(i));
            }
        }
        return list;
    }

    /**
     * Takes one of three paths: no permission, reload of the current folder, or a first load
     * through sid lookup.
     */
    @Override
    public void refresh() {
        // Without the campus_tv permission it shows the no-subscription panel and stops the
        // spinner without sending any request.
        if (!getChild().hasPermission("campus_tv")) {
            mNoSubscribe.setVisibility(VISIBLE);
            setRefreshing(false);
            return;
        }
        setRefreshing(true);
        // Once a sid is known and a folder is on the stack, it reloads the top folder in place
        // without pushing anything. A local folder loads media only; any other folder reloads
        // subfolders and then media.
        if (!TextUtils.isEmpty(mSid) && !mFolderStack.isEmpty()) {
            boolean isLocalFolder = mFolderStack.lastElement().isLocalFolder;
            String folderId = mFolderStack.lastElement().folderId;
            if (isLocalFolder) {
                getMediaList(0, 0, folderId, false, true);
            } else {
                getFolderList(0, 0, folderId, false);
            }
        } else {
            // Looks up sids for this child's user id alone. Only the first result is used, and it
            // then leads to getRootFolder.
            ParentApp.getPortalAdapter().getuHubSidsByStudents(new int[]{getChild().getUserId()}, new PortalAdapter.PortalCallback<ArrayList<UhubSid>>() {

                @Override
                public void onSuccess(ArrayList<UhubSid> uhubSids) {
                    // An empty result or a blank first sid ends the refresh with nothing loaded.
                    if (uhubSids.size() > 0 && !TextUtils.isEmpty(uhubSids.get(0).getSid())) {
                        mSid = uhubSids.get(0).getSid();
                        getRootFolder();
                    } else {
                        setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    setRefreshing(false);
                    Logger.w("get sid fail :" + statusCode + "---" + message);
                }
            });
        }
    }

    /**
     * A non-empty id becomes the first stack element, with a null name, and its contents are
     * listed. An empty id only stops the spinner.
     */
    private void handleSuccessRetrieveRootFolderId(String folderId) {

        if (!TextUtils.isEmpty(folderId)) {
            mRootItemId = folderId;
            mFolderStack.add(new StackElement(folderId, null));
            getFolderList(0, 0, folderId, false);
        } else {
            setRefreshing(false);
        }
    }

    /**
     * Any failure stops the spinner; only codes other than 50406 raise an alert.
     */
    private void handleFailureRetrieveRootFolderId(int statusCode, String message) {
        setRefreshing(false);
        if (statusCode == 50406) {//接口返回无权限，显示空白页
            mNoSubscribe.setVisibility(VISIBLE);
            setRefreshing(false);
        } else {
            onFailureFunction(statusCode, message);
        }
    }

    /**
     * The call depends on the signed-in user's role. Teachers get the root id directly, and
     * everyone else gets a root folder looked up by sid.
     */
    private void getRootFolder() {

        if (ParentApp.getInstance().getMyself().getRole().equals(ParentApp.RoleType.teacher)) {
            PortalAdapter portalAdapter = ParentApp.getPortalAdapter();
            portalAdapter.getCampustvRootItemid(new PortalAdapter.PortalCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    handleSuccessRetrieveRootFolderId(s);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    handleFailureRetrieveRootFolderId(statusCode, message);
                }
            });
        } else {
            PortalAdapter portalAdapter = ParentApp.getPortalAdapter();
            portalAdapter.retrieveCampustvFolder(mSid, new PortalAdapter.PortalCallback<RootFolder>() {
                @Override
                public void onSuccess(RootFolder t) {
                    FolderList.Item folderItem = t.getItem();
                    // A root folder without an item passes "", which ends in the empty-id branch.
                    handleSuccessRetrieveRootFolderId(folderItem != null ? folderItem.id : "");
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    handleFailureRetrieveRootFolderId(statusCode, message);
                }
            });
        }
    }

    /**
     * Lists the subfolders of folderId and always chains to getMediaList for the same folder. When
     * isBackFolder is true, folderId is the parent of the top element, and the pop is deferred
     * until success, so a failed back leaves the stack and back label unchanged.
     */
    private void getFolderList(int offset, int limit, final String folderId, final boolean isBackFolder) {
        if (TextUtils.isEmpty(folderId)) {
            return;
        }
        ParentApp.getPortalAdapter().campustvFolderList(offset, limit, folderId, mSid, new PortalAdapter.PortalCallback<FolderList>() {
            @Override
            public void onSuccess(FolderList t) {
                // A forward load whose folder is no longer on top is ignored. A back load skips
                // this check, because until the pop below, the top is still the child folder.
                if (!isBackFolder && !mFolderStack.lastElement().folderId.equals(folderId)) {
                    return;
                }
                // Clearing and popping happen only after a successful response, so the old grid
                // stays until the new data arrives.
                mMediaList.clear();
                if (isBackFolder) {
                    mFolderStack.pop();
                }
                List<FolderList.Item> result = t.getList();
                if (result != null && result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        FolderList.Item item = result.get(i);
                        // Each subfolder becomes a FOLDER entry. The sid is appended with "&"
                        // after the server's thumbnail URL, and the last argument is true only
                        // when listing at root level (stack size 1).
                        MediaModel model = new MediaModel(item.name, String.format("%s&sid=%s", item.thumbnailUrl, mSid), item.id, MediaModel.MediaType.FOLDER, false, mFolderStack.size() == 1);
                        mMediaList.add(model);
                    }
                }
                // Because mMediaList may now hold folders, getMediaList will request a single
                // video here rather than the full list.
                getMediaList(0, 0, folderId, false, false);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                setRefreshing(false);
                hideDialog(mOpenProgressDialog);
                onFailureFunction(statusCode, message);
            }
        });
    }

    /**
     * Fetches the folder's videos and photos and merges them into mMediaList. The pushes to the
     * adapter, the footer, the dialog and the spinner all happen here, at the end of each load
     * chain.
     */
    private void getMediaList(int offset, int limit, final String folderId, final boolean isBackFolder, final boolean isLocal) {
        if (TextUtils.isEmpty(folderId)) {
            return;
        }
        // When folders are already listed and this is not a local folder, only one item is
        // requested (offset 0, limit 1). It serves as the thumbnail for a synthetic folder entry.
        if (hasFolder() && !isLocal) {
            offset = 0;
            limit = 1;
        }
        ParentApp.getPortalAdapter().featureVideoList(offset, limit, folderId, mSid, new PortalAdapter.PortalCallback<FeatureVideo>() {
            @Override
            public void onSuccess(FeatureVideo t) {
                // This check runs for back loads too, because getFolderList has already popped, so
                // the top equals folderId again.
                if (!mFolderStack.lastElement().folderId.equals(folderId)) {
                    return;
                }
                // A local folder shows media only, so the list is rebuilt from scratch. Otherwise
                // the folders added by getFolderList are kept.
                if (isLocal) {
                    mMediaList.clear();
                }
                List<FeatureVideo.FeatureVideoItem> result = t.getList();
                // At root with folders present, a pinned school entry that carries this same
                // folderId is inserted. It goes at index 1 when any entry anywhere is named "Key
                // Contents", and at index 0 otherwise. For example, [Key Contents, Sports] becomes
                // [Key Contents, pinned, Sports].
                if (hasFolder() && mFolderStack.size() == 1 && !isLocal && result.size() > 0) {//根目录存在文件夹时插入学校置顶文件夹
                    int insertPosition = 0;
                    for (int i = 0; i < mMediaList.size(); i++) {
                        if ("Key Contents".equals(mMediaList.get(i).getName())) {
                            insertPosition = 1;
                            break;
                        }
                    }
                    mMediaList.add(insertPosition, new MediaModel(getResources().getString(R.string.label_top_of_the_school), String.format("%s&sid=%s", result.get(0).thumbnailEncodedUrl, mSid), folderId, MediaModel.MediaType.FOLDER, true, true));
                } else if (hasFolder() && !isLocal && result.size() > 0) {
                    mMediaList.add(0, new MediaModel(getResources().getString(R.string.label_recent_upload), String.format("%s&sid=%s", result.get(0).thumbnailEncodedUrl, mSid), folderId, MediaModel.MediaType.FOLDER, true));
                } else {
                    for (int i = 0; i < result.size(); i++) {
                        FeatureVideo.FeatureVideoItem item = result.get(i);

                        MediaModel mediaModel = new MediaModel(item.name, item.duration,
                                String.format("%s&sid=%s", item.thumbnailEncodedUrl, mSid),
                                item.description, item.id, MediaModel.MediaType.PHOTO.name().equals(item.mediaType) ? MediaModel.MediaType.PHOTO : MediaModel.MediaType.VIDEO);

                        mMediaList.add(mediaModel);
                    }
                }
                mAdapter.updateList(mMediaList);
                // The footer appears whenever the server returned zero items, including an empty
                // one-item probe.
                if (result.size() <= 0) {
                    mFooterView.setVisibility(View.VISIBLE);
                } else {
                    mFooterView.setVisibility(View.GONE);
                }
                hideDialog(mOpenProgressDialog);
                // updateControlPanel also leaves select mode after every successful load.
                updateControlPanel();
                setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // On failure, whatever getFolderList already placed in the list is still shown.
                // Unlike a folder failure, no alert is raised.
                if (mMediaList != null && mMediaList.size() > 0) {
                    mAdapter.updateList(mMediaList);
                    updateControlPanel();
                }
                hideDialog(mOpenProgressDialog);
                setRefreshing(false);
            }
        });
    }

    /**
     * Hides rather than dismisses, so the same dialog instance can be shown again by onItemClick
     * or back navigation.
     */
    private void hideDialog(ProgressDialog dialog) {
        if (dialog != null) {
            mOpenProgressDialog.hide();
        }
    }

    /**
     * Returns true as soon as any entry is a FOLDER, and false for a null or empty list.
     */
    private boolean hasFolder() {
        if (mMediaList != null && mMediaList.size() > 0) {
            for (int i = 0; i < mMediaList.size(); i++) {
                if (mMediaList.get(i).getType() == MediaModel.MediaType.FOLDER) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Below root, the back label shows the top folder's name. At root it is hidden, so the root
     * element's null name is never displayed.
     */
    private void updateControlPanel() {
        if (mFolderStack.size() > 1) {
            mTvBack.setVisibility(VISIBLE);
            mTvBack.setText(mFolderStack.peek().folderName);
        } else {
            mTvBack.setVisibility(GONE);
        }
        controlMultipleSelectMode(false);
    }

    /**
     * Code -2 shows the server-no-response alert and -1 the network-error alert. Any other code
     * goes to the general alert with its message.
     */
    private void onFailureFunction(int statusCode, String message) {
        setRefreshing(false);
        if (statusCode == -2) {
            ParentApp.showAlert(getContext(), R.string.alert_server_no_response, false);
        } else if (statusCode == -1) {
            ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
        } else {
            ParentApp.showGeneralAlert(getContext(), statusCode, message, false);
        }
    }

    /**
     * Puts the adapter into or out of select mode and disables pull-to-refresh while selecting.
     * The panel and checkbox changes are posted 200 ms later. The select-all box is reset to
     * unchecked and rechecked only when every item is already checked, for example 5 of 5.
     */
    private void controlMultipleSelectMode(final boolean isShow) {
        mAdapter.changeSelectMode(isShow);
        setEnabled(!isShow);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mMultiplePanelLayout.setVisibility(isShow ? VISIBLE : GONE);
                mCbSelectAll.setChecked(false);
                mCbSelectAll.setVisibility(isShow ? VISIBLE : GONE);
                if (isShow && mAdapter.getCheckedMediaList().size() == mAdapter.getCount()) {
                    mCbSelectAll.setChecked(true);
                }
            }
        }, 200);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A CheckBox toggles itself before its click listener runs, so isChecked already holds
            // the new state.
            case R.id.cb_select_all: {
                boolean isCheck = mCbSelectAll.isChecked();
                mAdapter.selectAll(isCheck);
                break;
            }
            case R.id.tv_back: {
                // Works only below root. It clears the grid, shows the dialog if one exists, and
                // loads the element second from the top with isBackFolder set, so getFolderList
                // pops on success.
                if (!mFolderStack.isEmpty() && mFolderStack.size() > 1) {
                    mAdapter.clear();
                    if (mOpenProgressDialog != null) {
                        mOpenProgressDialog.show();
                    }
                    getFolderList(0, 0, mFolderStack.elementAt(mFolderStack.size() - 2).folderId, true);
                }
                break;
            }
            case R.id.ib_cancel: {
                controlMultipleSelectMode(false);
                break;
            }
            case R.id.ib_download: {
                // The adapter's checked list becomes the download queue. downloadCount is fixed
                // here and does not change as the queue shrinks.
                downloadItemList = mAdapter.getCheckedMediaList();
                downloadCount = downloadItemList.size();
                if (downloadItemList.size() <= 0) {
                    Toast.makeText(getContext(), "请勾选需要下载的文件", Toast.LENGTH_SHORT).show();
                } else {
                    // Off Wi-Fi, a confirm dialog appears first: cancel only closes it, and
                    // confirm starts the batch. In both branches the button is disabled before
                    // starting. It is re-enabled on completion, error, cancel, or insufficient
                    // storage.
                    if (!CommonUtils.isWifiConnect(getContext())) {
                        DialogUtils.getConfirmDialog(getContext(), getContext().getString(R.string.hint_use_mobile_date_reminder),
                                null, new String[]{getContext().getString(android.R.string.cancel), getContext().getString(R.string.action_confirm)}, new DialogUtils.OptionClickListener[]{new DialogUtils.OptionClickListener() {
                                    @Override
                                    public void onOptionButtonClick(Dialog dialog, View view) {
                                        DialogUtils.dismiss(dialog);
                                    }
                                }, new DialogUtils.OptionClickListener() {
                                    @Override
                                    public void onOptionButtonClick(Dialog dialog, View view) {
                                        DialogUtils.dismiss(dialog);
                                        mIbDownload.setEnabled(false);
                                        startDownloadTask();
                                    }
                                }}).show();
                        return;
                    }
                    mIbDownload.setEnabled(false);
                    startDownloadTask();
                }
            }
        }
    }

    /**
     * One level of the navigation path. The two-argument constructor, used for the root, leaves
     * isLocalFolder false.
     */
    private class StackElement {

        public StackElement(String id, String name) {
            folderId = id;
            folderName = name;
        }

        public StackElement(String id, String name, boolean isLocalFolder) {
            folderId = id;
            folderName = name;
            this.isLocalFolder = isLocalFolder;
        }

        public String folderId;
        public String folderName;
        public boolean isLocalFolder = false;
    }

    /**
     * Closes the progress dialog and interrupts any running download before the view leaves the
     * window.
     */
    @Override
    public void onDetachedFromWindow() {
        DialogUtils.dismiss(mOpenProgressDialog);
        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns a handler whose dialog, progress bar and label are created on the first INIT message
     * and reused for later files and batches.
     */
    private DownHandler initDownloadHandler(final Context ctx) {

        return new DownHandler(ctx) {

            private ProgressBar progressBar;
            private TextView textView;
            private AlertDialog progressDialog;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Checks storage against the size the service reports. If there is room, it
                    // shows the progress dialog with its maximum set to downloadCount and clears
                    // the pause flag. Otherwise it pauses, empties the queue, closes the dialog
                    // and re-enables the button.
                    case DownloadService.DOWNLOAD_STATE_INIT: {//total file size received
                        long filesize = msg.getData().getLong("download file total size", 0);

                        if (CommonUtils.isEnoughStorage(SchoolChannelChildView.this.getContext(), filesize)) {
                            if (null == progressDialog) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SchoolChannelChildView.this.getContext());
                                alertDialogBuilder.setCancelable(false);

                                LayoutInflater inflater = LayoutInflater.from(ctx);
                                View view = inflater.inflate(R.layout.dialog_download, null);
                                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                                textView = (TextView) view.findViewById(R.id.textView1);
                                alertDialogBuilder.setView(view);

                                // Cancel sets the shared isPause flag, re-enables the button and
                                // closes the dialog; it does not interrupt the worker here.
                                alertDialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDownloadHandler.isPause = true;
                                        mIbDownload.setEnabled(true);
                                        dialog.dismiss();
                                    }
                                });
                                progressDialog = alertDialogBuilder.show();
                            } else {
                                progressDialog.show();
                            }
                            progressBar.setMax(downloadCount);
                            mDownloadHandler.isPause = false;
                        } else {
                            mDownloadHandler.isPause = true;
                            clearDownloadTask();
                            DialogUtils.dismiss(progressDialog);
                            mIbDownload.setEnabled(true);
                        }
                        break;
                    }
                    // Runs once per finished or already-present file. For example, with 3 selected
                    // the queue holds 2 after the first start, then 1, then 0, so the third finish
                    // takes the completed branch.
                    case DownloadService.DOWNLOAD_STATE_FINISH:
                    case DownloadService.DOWNLOAD_STATE_EXIST: {//file finished
                        String filePath = msg.getData().getString("download file path");
                        if (!TextUtils.isEmpty(filePath)) {
                            // On API 28 and lower, the saved file is announced to the media
                            // scanner so it shows up in galleries.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(new File(filePath)));
                                SchoolChannelChildView.this.getContext().sendBroadcast(intent);
                            }
                            // When the queue is empty, it shows the completed alert, leaves select
                            // mode through the cancel button's click, and closes the dialog.
                            // Otherwise it starts the next item.
                            if (downloadItemList.size() == 0) {
                                ParentApp.showAlert(ctx, R.string.download_status_completed, false);
                                mIbCancel.performClick();
                                DialogUtils.dismiss(progressDialog);
                                mIbDownload.setEnabled(true);
                            } else {
                                startDownloadTask();
                            }
                        }
                        break;
                    }
                    case DownloadService.DOWNLOAD_STATE_ERROR:
                    // Clears the pause flag, stops the worker, closes the dialog, asks the user to
                    // retry and re-enables the button.
                    case DownloadService.DOWNLOAD_STATE_EXCEPTION: {//download error
                        mDownloadHandler.isPause = false;
                        if (downloadThread != null) {
                            downloadThread.interrupt();
                            downloadThread = null;
                        }
                        DialogUtils.dismiss(progressDialog);
                        ParentApp.showAlert(ctx, R.string.alert_network_error_retry, false);
                        mIbDownload.setEnabled(true);
                        break;
                    }
                    // The head item leaves the queue when its download starts, so the file in
                    // progress already counts as done. For example, with 3 selected and the first
                    // in flight, 3 - 2 shows 1 of 3.
                    case DownloadService.DOWNLOAD_STATE_UPDATE_VIEW://download progress
                        if (progressBar != null) {
                            progressBar.setProgress(downloadCount - downloadItemList.size());
                        }
                        if (textView != null) {
                            textView.setText(String.format(SchoolChannelChildView.this.getResources().getString(R.string.action_downloading_count), downloadCount - downloadItemList.size(), downloadCount));
                        }
                        break;
                    // Reports the cancel and resets the same state as the error case.
                    case DownloadService.DOWNLOAD_STATE_CANCEL: {//download canceled
                        ParentApp.showAlert(ctx, R.string.download_status_canceled, false);
                        mDownloadHandler.isPause = false;
                        if (downloadThread != null) {
                            downloadThread.interrupt();
                            downloadThread = null;
                        }
                        DialogUtils.dismiss(progressDialog);
                        mIbDownload.setEnabled(true);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Takes the head of the queue, removes it, and builds the download URL from the uHub server
     * URL with itemid and sid. The worker then saves the file in the Downloads folder, named after
     * the item plus ".mp4" for VIDEO or ".jpg" otherwise. A null or empty queue does nothing.
     */
    private void startDownloadTask() {
        if (downloadItemList != null && downloadItemList.size() > 0) {
            final MediaModel item = downloadItemList.get(0);
            String itemId = item.getItemId();
            downloadItemList.remove(item);
            final String downloadUrl = ParentApp.getPortalAdapter().getuHubServerUrl() + "/filedownload?" +
                    String.format("itemid=%s&sid=%s", itemId, mSid);
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String folderPath = FileUtils.getInstance().getFolderPath(Environment.DIRECTORY_DOWNLOADS);
                    DownloadService downloadService = new DownloadService(mDownloadHandler);
                    downloadService.download(downloadUrl, item.getName() + (MediaModel.MediaType.VIDEO.equals(item.getType()) ? ".mp4" : ".jpg"), folderPath);
                }
            });
            downloadThread.start();
        }
    }

    /**
     * Empties the queue, so the next finished file takes the completed branch.
     */
    private void clearDownloadTask() {
        if (downloadItemList != null) {
            downloadItemList.clear();
        }
    }

    /**
     * A checked count of zero leaves select mode. Otherwise it updates the count text and checks
     * select-all only when every listed item is checked, for example 4 of 4.
     */
    @Override
    public void onCheckedListener(MediaModel model, int checkedCount) {
        if (checkedCount == 0) {
            controlMultipleSelectMode(false);
        } else {
            mTvSelectedCount.setText(String.format(getResources().getString(R.string.hint_select_count), String.valueOf(checkedCount)));
            if (checkedCount == mAdapter.getList().size()) {
                mCbSelectAll.setChecked(true);
            } else {
                mCbSelectAll.setChecked(false);
            }
        }
    }

    /**
     * Select mode opens only when a child is set and the app grants download rights for that
     * child's user id.
     */
    @Override
    public void onItemLongClickListener(MediaModel model, int position) {
        boolean isCanDownload = false;
        if (mChild != null) {
            isCanDownload = ParentApp.getInstance().getDownloadRightPermissionByStudentId(mChild.getUserId());
        }
        if (isCanDownload) {
            controlMultipleSelectMode(true);
        }
    }

    /**
     * Shows the progress dialog first, creating it once with a transparent background and a custom
     * layout.
     */
    @Override
    public void onItemClick(MediaModel model, int position) {
        if (mOpenProgressDialog == null) {
            mOpenProgressDialog = ProgressDialog.show(getContext(), null, null, true, false);
            mOpenProgressDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
            mOpenProgressDialog.setContentView(R.layout.progressdialog);
        } else {
            mOpenProgressDialog.show();
        }
        if (MediaModel.MediaType.FOLDER.equals(model.getType())) {
            String folderId = model.getFolderId();
            String folderName = model.getName();
            boolean isLocalFolder = model.isLocalFolder();
            // An empty folder id or no network closes the dialog and alerts the user, and the
            // stack stays unchanged.
            if (TextUtils.isEmpty(folderId) || !NetworkStatusHelper.getInstance().isNetworkConnected(getContext())) {
                DialogUtils.dismiss(mOpenProgressDialog);
                ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
            } else {
                // The folder is pushed before loading so the callbacks' top-of-stack check matches
                // it. Its local flag decides whether only media is loaded.
                mFolderStack.add(new StackElement(folderId, folderName, isLocalFolder));
                if (isLocalFolder) {
                    getMediaList(0, 0, folderId, false, true);
                } else {
                    getFolderList(0, 0, folderId, false);
                }
            }
        } else if (MediaModel.MediaType.VIDEO.equals(model.getType()) || MediaModel.MediaType.PHOTO.equals(model.getType())) {
            // The media list goes through MediaListStorage rather than the intent, and the
            // position indexes into that stored list. The dialog is hidden after the activity is
            // launched.
            Intent intent = new Intent(getContext(), MediaBrowserActivity.class);
            intent.putExtra("key.sid", mSid);
            intent.putExtra("key.child", getChild());
            intent.putExtra("key.item.position", position);
            MediaListStorage.storeMediaList(mAdapter.getList());
            intent.putExtra("key.should.show.control.panel", true);
            if (MediaModel.MediaType.VIDEO.equals(model.getType())) {
                intent.putExtra("key.video.description", model.getDescription());
            }
            getContext().startActivity(intent);
            hideDialog(mOpenProgressDialog);
        }
    }
}
