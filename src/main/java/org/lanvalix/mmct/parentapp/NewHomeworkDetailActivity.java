/*
 * Shows one homework entry passed in the launching intent: its date, subject, name, due date,
 * optional workload in hours and, when it has an attachment URL, an attachment view built from
 * item details fetched through the portal adapter. Photo attachments are shown inline and open a
 * media browser on tap. Other files get a type icon and, on tap, are downloaded on a background
 * thread that runs its own message loop and then opened with a MIME type taken from the file
 * extension. One shared progress dialog field covers the item lookup and each download, and
 * onDestroy dismisses it and quits every download loop registered so far. The login, relation and
 * upgrade callbacks close the screen or show the upgrade dialog.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.NewHomework;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.xml.ItemInfo;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.DownHandler;
import org.lanvalix.mmct.parentapp.utils.DownloadService;

public class NewHomeworkDetailActivity extends Activity implements ParentApp.ParentAppListener {
    /**
     * Parses the homework date string as a four-digit year, two-digit month and two-digit day with
     * no separators; it is used only from onCreate on the main thread.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    private LinearLayout mLayoutRoot;

    /**
     * The progress dialog most recently shown; the item lookup and every download tap reassign it,
     * so dismissing it reaches only the latest one.
     */
    private AlertDialog mDialog;

    /**
     * Container that receives the attachment view, either the inflated photo layout or the file
     * row.
     */
    private FrameLayout mflAttachment;

    /**
     * Holds only the most recently started download thread; each tap on the file row replaces it.
     */
    private Thread downloadThread;

    // Loopers of the download threads, quit in onDestroy. Guarded by itself, as is mDestroyed.
    private final List<Looper> downloadLoopers = new ArrayList<Looper>();

    /**
     * Set once in onDestroy under the downloadLoopers lock; a download thread that reaches the
     * lock afterwards returns before registering its looper or entering the loop, so no thread is
     * left looping with nobody to quit it.
     */
    private boolean mDestroyed;

    private NewHomework mHomeWork;

    private Child mChild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(getString(R.string.label_new_homework_detail));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_new_homework_detail);

        mHomeWork = getIntent().getParcelableExtra("key.new.homework");
        mChild = getIntent().getParcelableExtra("key.child");

        mLayoutRoot = (LinearLayout) findViewById(R.id.ll_root);

        TextView mtvHomeWorkDate = (TextView) findViewById(R.id.tv_homework_date);
        TextView mtvHomeWorkSubject = (TextView) findViewById(R.id.tv_homework_subject);
        TextView mtvHomeWork = (TextView) findViewById(R.id.tv_homework_item);
        TextView mtvHomeWorkDueDate = (TextView) findViewById(R.id.tv_homework_due_date);
        final TextView mtvHomeWorkLoad = (TextView) findViewById(R.id.tv_homework_workload);
        final LinearLayout mllWorkLoad = (LinearLayout) findViewById(R.id.ll_workload);

        mflAttachment = (FrameLayout) findViewById(R.id.fl_attachment);

        // Without the homework extra nothing below runs, so the detail fields keep their layout
        // defaults and no attachment lookup starts.
        if (mHomeWork != null) {

            boolean zh = CommonUtils.isZh();

            Date homeworkDate = null;
            try {
                // The parsed milliseconds are divided by 1000 because getDateFormat receives
                // seconds here; if parsing fails the date view is left unset and the rest of the
                // screen still fills in.
                homeworkDate = dateFormat.parse(mHomeWork.getHwdate());
                mtvHomeWorkDate.setText(CommonUtils.getDateFormat(zh ? CommonUtils.dayofWeekMonthYearFormatZh
                        : CommonUtils.dayofWeekMonthYearFormat, (homeworkDate.getTime() / 1000)));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            mtvHomeWorkSubject.setText(mHomeWork.getSubjectName());
            mtvHomeWork.setText(mHomeWork.getHwname());
            // The deadline goes to getDateFormat unconverted, so it is in the same seconds unit as
            // the value computed for the homework date.
            mtvHomeWorkDueDate.setText(CommonUtils.getDateFormat(CommonUtils.dayMonthCommaYearFormat, mHomeWork.getDeadline()));

            // Workload is in minutes and shown as hours: 0 hides both workload views, 90 shows 1.5
            // followed by the hours label, and 45 shows 0.75.
            if (mHomeWork.getWorkload() == 0) {
                mtvHomeWorkLoad.setVisibility(View.GONE);
                mllWorkLoad.setVisibility(View.GONE);
            } else {
                mllWorkLoad.setVisibility(View.VISIBLE);
                mtvHomeWorkLoad.setVisibility(View.VISIBLE);
                mtvHomeWorkLoad.setText((mHomeWork.getWorkload() / 60f) + " " + getString(R.string.label_hours));
            }

            NewHomework.Attachment messageAttachment = mHomeWork.getAttachment();

            if (messageAttachment != null && !TextUtils.isEmpty(messageAttachment.getUrl())) {

                // get itemid, sid from url
                final String[] key = new String[] {"itemid", "sid"};

                // The user cannot cancel this indeterminate dialog, so each outcome below (bad
                // URL, photo, file row, lookup failure) dismisses it.
                mDialog = ProgressDialog.show(this, null, null, true, false);
                mDialog.setContentView(R.layout.progressdialog);

                // get itemid, sid from url
                String[] values = CommonUtils.splitUrlParams(key, mHomeWork.getAttachment().getUrl());

                // The URL must yield exactly two values, itemid then sid, in the order of the key
                // array; otherwise the dialog is dismissed and no attachment is shown.
                if (null == values || 2 != values.length) {

                    DialogUtils.dismiss(mDialog);
                    return;
                }

                // values[0] is the itemid and values[1] the sid; the callback chooses between the
                // photo view and the file row from the returned item's media type.
                ParentApp.getPortalAdapter().itemInfo(values[0], values[1], new PortalAdapter.PortalCallback<ItemInfo>() {

                    @Override
                    public void onSuccess(ItemInfo info) {

                        if ("PHOTO".equals(info.getItem().mediatype)) {
                            // Inflating with mflAttachment as root attaches the layout and returns
                            // the container, so the ImageView is then looked up inside it; the
                            // image is loaded at the root layout's measured width.
                            ImageView iv_attachment = (ImageView) LayoutInflater.from(NewHomeworkDetailActivity.this)
                                                                .inflate(R.layout.item_event_attachment, mflAttachment)
                                                                .findViewById(R.id.iv_event_attachment);

                            CommonUtils.loadImage(NewHomeworkDetailActivity.this, iv_attachment, mHomeWork.getAttachment().getUrl(),
                                                                mLayoutRoot.getMeasuredWidth(), false, null);

                            iv_attachment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Tapping the photo opens MediaBrowserActivity on the same
                                    // attachment URL with a display resolution value of 1000.
                                    Intent intent = new Intent(NewHomeworkDetailActivity.this, MediaBrowserActivity.class);
                                    intent.putExtra("key.url", mHomeWork.getAttachment().getUrl());
                                    intent.putExtra("key.display.resolution", 1000);
                                    startActivity(intent);
                                }
                            });

                            DialogUtils.dismiss(mDialog);
                            // Returning here keeps the photo case from also building the file row
                            // below.
                            return;
                        }

                        // mime type
                        String mimeType =
                                MimeTypeMap.getSingleton().getMimeTypeFromExtension(info.getItem().extension
                                    .toLowerCase());

                        final String fileType = CommonUtils.getFileType(NewHomeworkDetailActivity.this, info.getItem().extension);

                        View itemView = View.inflate(NewHomeworkDetailActivity.this, R.layout.list_item_attachment, null);

                        ImageView imageFileType = (ImageView) itemView.findViewById(R.id.image_file_type);

                        final String[] fileTypeList = getResources().getStringArray(R.array.file_type);

                        // The file type is matched by position against the file_type string array:
                        // entries 0 to 5 select the audio, doc, xls, pdf, ppt and txt icons, and
                        // any other value gets the unknown icon.
                        if (fileType.equals(fileTypeList[0])) {

                            imageFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_audio));
                        } else if (fileType.equals(fileTypeList[1])) {

                            imageFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_doc));
                        } else if (fileType.equals(fileTypeList[2])) {

                            imageFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_xls));
                        } else if (fileType.equals(fileTypeList[3])) {

                            imageFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_pdf));
                        } else if (fileType.equals(fileTypeList[4])) {

                            imageFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_ppt));
                        } else if (fileType.equals(fileTypeList[5])) {

                            imageFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_txt));
                        } else {

                            imageFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_unknown));
                        }

                        TextView file_name = (TextView) itemView.findViewById(R.id.text_file_name);
                        file_name.setText(info.getItem().name);
                        
                        mflAttachment.addView(itemView);

                        // The lookup dialog is dismissed once the row is in place; the click
                        // listener below creates a new dialog for each download.
                        DialogUtils.dismiss(mDialog);

                        itemView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Each tap shows a fresh dialog and starts a new thread, so
                                // repeated taps start repeated downloads.
                                mDialog = ProgressDialog.show(NewHomeworkDetailActivity.this, null, null, true, false);
                                mDialog.setContentView(R.layout.progressdialog);

                                downloadThread = new Thread(new Runnable() {
                                    public void run() {
                                        // Gives this thread a message queue before DownHandler is
                                        // created on it. Looper.loop() below then keeps the thread
                                        // alive to deliver the download messages until
                                        // onDestroy quits it.
                                        Looper.prepare();
                                        synchronized (downloadLoopers) {
                                            if (mDestroyed) {
                                                return;
                                            }
                                            // Registering the looper under the lock pairs with
                                            // onDestroy, which quits every registered looper and
                                            // so ends Looper.loop() on that thread.
                                            downloadLoopers.add(Looper.myLooper());
                                        }
                                        new DownloadService(new DownHandler(NewHomeworkDetailActivity.this) {

                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                // Progress, cancel and code 4 messages are ignored;
                                                // only finish, exists, error and exception change
                                                // the screen.
                                                switch (msg.what) {
                                                case DownloadService.DOWNLOAD_STATE_UPDATE_VIEW:
                                                case DownloadService.DOWNLOAD_STATE_CANCEL:
                                                case 4:

                                                    break;
                                                case DownloadService.DOWNLOAD_STATE_FINISH:
                                                case DownloadService.DOWNLOAD_STATE_EXIST:

                                                    // Finished and already existing downloads both carry
                                                    // the local path under "download file path"; the
                                                    // file is opened and the dialog dismissed only when
                                                    // that path is non-empty, otherwise the dialog stays
                                                    // up.
                                                    Bundle rdata = msg.getData();
                                                    String filePath = rdata.getString("download file path");
                                                    if (!TextUtils.isEmpty(filePath)) {
                                                        CommonUtils.openFile(NewHomeworkDetailActivity.this, new File(
                                                                                            filePath), mimeType);
                                                        DialogUtils.dismiss(mDialog);
                                                    }

                                                    break;
                                                case DownloadService.DOWNLOAD_STATE_ERROR:
                                                case DownloadService.DOWNLOAD_STATE_EXCEPTION:

                                                    // Error and exception both dismiss the dialog and
                                                    // show the network error alert.
                                                    DialogUtils.dismiss(mDialog);
                                                    ParentApp.showAlert(NewHomeworkDetailActivity.this,
                                                                        R.string.alert_network_error, false);
                                                    break;
                                                default:

                                                    break;
                                                }
                                            }

                                        }).download(mHomeWork.getAttachment().getUrl(), info.getItem().name, null);

                                        // Blocks here, delivering DownHandler messages, until the
                                        // looper is quit from onDestroy.
                                        Looper.loop();
                                    }
                                });

                                downloadThread.start();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, String message) {

                        // A failed lookup dismisses the dialog and leaves the attachment area
                        // empty.
                        DialogUtils.dismiss(mDialog);
                        return;
                    }
                });
            }

        }

    }

    @Override
    protected void onDestroy() {

        // Removes any progress dialog still showing before the window goes away, quits the
        // download threads' loopers, and interrupts the last download thread started.
        DialogUtils.dismiss(mDialog);

        // Setting mDestroyed inside the same lock as the quit loop means each download thread
        // either registered before this block and is quit here, or sees the flag and returns.
        synchronized (downloadLoopers) {
            mDestroyed = true;
            for (Looper looper : downloadLoopers) {
                looper.quit();
            }
            downloadLoopers.clear();
        }

        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar home button, enabled in onCreate, closes this screen.
        switch (item.getItemId()) {
        case android.R.id.home:

            finish();
            return true;

        default:

            return super.onOptionsItemSelected(item);

        }
    }

    /**
     * renewLoginSession
     */
    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {

        // A failed login session renewal closes the screen; a successful one leaves it as it is.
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
