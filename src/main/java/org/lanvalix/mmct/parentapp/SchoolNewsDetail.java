/*
 * Shows one school news item: its title, issue time, author and HTML body in a WebView, then up to
 * four photo or video thumbnails and a list of file attachments. onCreate reads the news, child
 * and message-item flag from the intent extras, fills the form and, for a parent opening an unread
 * item that is not a message item, tells the portal it has been read. The thumbnail row and the
 * attachment rows are added only after the portal returns a non-empty session id (sid), which is
 * then appended as a "sid" parameter to every media and file URL. Tapping a thumbnail opens a
 * media browser, and tapping an attachment either plays audio or downloads the file on a
 * background thread with its own Looper and then opens it. The activity registers for app-wide
 * session events in onCreate and, in onDestroy, unregisters and stops any pending download.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gyf.barlibrary.ImmersionBar;
import com.pccw.hktedu.parentapp.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.model.Attachment;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.portal.SchoolNewsPool;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.DownHandler;
import org.lanvalix.mmct.parentapp.utils.DownloadService;
import org.lanvalix.mmct.parentapp.utils.MediaListStorage;
import org.lanvalix.mmct.parentapp.utils.UhubFileUtils;

/**
 * For showing school news detail
 */

public class SchoolNewsDetail extends BaseActivity implements ParentApp.ParentAppListener {
    /**
     * Cap on the number of thumbnail cells. Index MAX_IMAGE_ITEM - 1 (3) is also the cell that
     * gets the gray "more" layer when the list is longer: with 6 items, cells 0 to 3 are shown and
     * cell 3 is masked.
     */
    private static final int MAX_IMAGE_ITEM = 4;

    /**
     * Locale.US keeps the digits and separators fixed whatever the device language. The value it
     * formats is taken as seconds and multiplied by 1000 in fillForm.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

    /**
     * Header views, bound in initComponent and filled once in fillForm.
     */
    private TextView tvNewsTitle;
    private TextView tvIssueDate;
    private TextView tvCreatedBy;

    private WebView webviewBody;
    /**
     * Receives the thumbnail row and then the attachment list. Its measured width sets the size of
     * each thumbnail cell.
     */
    private LinearLayout llAttachmentContainer;

    /**
     * Must arrive under "key.news" in the extras, because fillForm and readNews read it without a
     * null check.
     */
    private News mNews;
    private Child mChild;
    /**
     * Portal session id. It stays empty until getuHubSid succeeds, and every media and attachment
     * URL carries it as the "sid" query parameter.
     */
    private String mSid;
    /**
     * When true, the read mark is never sent, even for an unread item viewed by a parent.
     */
    private boolean mIsMessageItem;

    /**
     * Static, so it is shared by every instance of this activity and holds the most recently
     * started download thread, which onDestroy interrupts.
     */
    private static Thread downloadThread = null;
    /**
     * Written by the download thread right after Looper.prepare and read on the main thread in
     * onDestroy, hence volatile.
     */
    private volatile Looper downloadLooper = null;
    /**
     * The order matters here: register the listener, read the extras, make sure a child exists,
     * style the bar, fill the form (which also starts the sid request), then optionally mark the
     * item as read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeListener in onDestroy. It routes session renewal, no-relation and
        // upgrade events to the callbacks at the end of this class.
        ParentApp.getInstance().addListener(this);

        Bundle extras = getIntent().getExtras();
        mNews = (News) extras.getParcelable("key.news");
        mChild = extras.getParcelable("key.child");
        mIsMessageItem = extras.getBoolean("key.is.message.item", false);

        // No child given: build one from the logged-in user's own profile
        if(mChild == null) {
            Parent parent = ParentApp.getInstance().getMyself();
            mChild = new Child(parent.getLoginName(), parent.getUserId(), parent.getCName(), parent.getEName(), parent.getEmail());
            // The school URL is taken from the text after the first '@' in the login name, so
            // "name@host" gives "host". The code expects the login name to have that form.
            mChild.setSchoolUrl(parent.getLoginName().split("@")[1]);
            mChild.setVas(parent.getVas());
        }

        // Add arrow left to Actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(mChild != null) {
            tvActionBarTitle.setText(mChild.getName());
        }
        // Update StatusBarColor and Background for parents
        boolean isParent = ParentApp.getInstance().getMyself().getRole().equals(ParentApp.RoleType.parent);
        if(isParent) {
            ImmersionBar.with(this).statusBarColor(R.color.black).init();
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
        }

        fillForm(); // Tell the user what it is, need to be executed before actual loading

        // The server is told only once per view and only when the local copy still says unread. A
        // teacher or message-item view leaves the flag alone.
        if(!mNews.isRead() && isParent && !mIsMessageItem) {
            // If unread, mark as read news once see detail
            readNews();
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then asks the portal to mark the item read for the
     * child's user id. On success it flips the flag on the pooled entry, not on mNews, and sets
     * RESULT_OK only when that pooled entry is found.
     */
    private void readNews() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, null, true, false);
        // A BitmapDrawable with no bitmap draws nothing, so only the custom progressdialog layout
        // is visible.
        progressDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        progressDialog.setContentView(R.layout.progressdialog);

        ParentApp.getPortalAdapter().readNews(mChild.getUserId(), mNews.getId(), new PortalAdapter.PortalCallback<String>() {
            @Override
            public void onSuccess(String loginName) {
                // The list screen reads from SchoolNewsPool, so that entry is the one that must
                // show as read once this screen returns.
                News news = SchoolNewsPool.getInstance().findNews(mChild, mNews.getId());
                if(news != null) {
                    setResult(Activity.RESULT_OK); // notify caller there's something to update
                    news.setRead(true);
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int httpCode, String message) {
                progressDialog.dismiss();

                // The same mapping is used in each failure callback here: -2 shows the
                // server-no-response alert, -1 shows the network-error alert, and any other code
                // goes to the general alert with the server message.
                if (httpCode == -2)
                    ParentApp.showAlert(SchoolNewsDetail.this,
                            R.string.alert_server_no_response, false);
                else if (httpCode == -1)
                    ParentApp.showAlert(SchoolNewsDetail.this,
                            R.string.alert_network_error, false);
                else
                    ParentApp.showGeneralAlert(SchoolNewsDetail.this,
                            httpCode,
                            message,
                            false);
            }
        });
    }

    /**
     * Must run before any view is touched, which is why fillForm calls it first.
     */
    private void initComponent() {
        tvNewsTitle = (TextView) findViewById(R.id.tv_news_title);
        tvIssueDate = (TextView) findViewById(R.id.tv_issue_date);
        tvCreatedBy = (TextView) findViewById(R.id.tv_created_by);

        webviewBody = (WebView) findViewById(R.id.webview_body);
        llAttachmentContainer = (LinearLayout) findViewById(R.id.ll_attachment_container);
    }

    /**
     * The text fields and body are filled at once. The media and attachment views wait for the sid
     * request started at the end of this method, and a progress dialog covers that wait.
     */
    private void fillForm() {
        initComponent();

        tvNewsTitle.setText(mNews.getTitle());
        // Seconds to milliseconds for DateFormat.format, so a stored value of 60 becomes 60000 ms.
        // The long literal keeps the product from overflowing int.
        tvIssueDate.setText(dateFormat.format(mNews.getTimecreated() * 1000L));
        tvCreatedBy.setText(mNews.getOwnerName());

        //set html text to webview with base64 encoding
        webviewBody.loadData(CommonUtils.Base64EncodeHtml(mNews.getContent()), "text/html; charset=utf-8", "base64");

        final ProgressDialog pDialog = ProgressDialog.show(this, null, null, true, false);
        pDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        pDialog.setContentView(R.layout.progressdialog);

        PortalAdapter.PortalCallback<String> newsCallback = new PortalAdapter.PortalCallback<String>() {
            @Override
            public void onSuccess(String sid) {
                // An empty sid dismisses the dialog without an alert, leaving the body with no
                // thumbnails and no attachments.
                if(!TextUtils.isEmpty(sid)) {
                    mSid = sid;
                    addMediaView(mNews.getPhotoAttachments(), llAttachmentContainer); // news picture/video
                }

                DialogUtils.dismiss(pDialog);
            }

            @Override
            public void onFailure(int httpCode, String message) {
                DialogUtils.dismiss(pDialog);

                if (httpCode == -2)
                    ParentApp.showAlert(SchoolNewsDetail.this,
                            R.string.alert_server_no_response, false);
                else if (httpCode == -1)
                    ParentApp.showAlert(SchoolNewsDetail.this,
                            R.string.alert_network_error, false);
                else
                    ParentApp.showGeneralAlert(SchoolNewsDetail.this,
                            httpCode,
                            message,
                            false);
            }
        };

        ParentApp.getPortalAdapter().getuHubSid(mChild.getUserId(), newsCallback);
    }

    /**
     * The work is deferred to an idle handler on the main queue, so the container width read below
     * is taken once pending layout has had a chance to run. Returning false at the end removes the
     * handler after its single run.
     */
    private void addMediaView(final List<MediaModel> mediaList, final ViewGroup parentGroup) {
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if(mediaList != null && mediaList.size() > 0) {
                    LinearLayout linearLayout = new LinearLayout(SchoolNewsDetail.this);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    // 3 dp converted to pixels, used both as each cell's inner padding and in the
                    // width split.
                    int padding = CommonUtils.dp2px(SchoolNewsDetail.this, 3);
                    // Four equal square cells: with a 1080 px container and 9 px padding, (1080 -
                    // 36) / 4 = 261 px per side.
                    int layoutWidth = (llAttachmentContainer.getWidth() - padding * 4) / 4;
                    for(int i = 0; i < mediaList.size(); i++) {
                        final MediaModel mediaModel = mediaList.get(i);
                        // Each cell is inflated without a parent and given explicit square
                        // LayoutParams, since no layout params come from a parent at inflate time.
                        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(SchoolNewsDetail.this).inflate(R.layout.item_news_image, null);
                        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(layoutWidth, layoutWidth));
                        frameLayout.setPadding(padding, padding, padding, padding);
                        ImageView imageView = (ImageView) frameLayout.findViewById(R.id.iv_img);
                        final TextView tvGrayLayer = (TextView) frameLayout.findViewById(R.id.tv_gray_layer);
                        final ImageView ivVideoIcon = (ImageView) frameLayout.findViewById(R.id.iv_video);
                        linearLayout.addView(frameLayout);

                        // A copy of the loop index for the click listener. The full list is
                        // passed, so the browser can page past the four visible items.
                        final int position = i;
                        frameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onImageClick(mediaList, position);
                            }
                        });

                        // The thumbnail needs the sid to load. The result is passed through
                        // getScaleUrl with 200 before loading.
                        String thumbnailUrl = UhubFileUtils.addParameter(mediaModel.getThumbnailSrc(), new String[]{"sid"}, new String[]{mSid}, true);
                        Glide.with(SchoolNewsDetail.this)
                                .load(CommonUtils.getScaleUrl(thumbnailUrl, 200))
                                .placeholder(R.drawable.image_placeholder)
                                .error(R.drawable.image_placeholder)
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        Log.d(TAG, "news detail load thumbnail failure: ");
                                        if(MediaModel.MediaType.VIDEO.equals(mediaModel.getType())) {
                                            ivVideoIcon.setVisibility(View.VISIBLE);
                                        }

                                        // mask the gray layer on the last shown item when more items exist
                                        if(position == MAX_IMAGE_ITEM - 1 && mediaList.size() > MAX_IMAGE_ITEM) {
                                            tvGrayLayer.setVisibility(View.VISIBLE);
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        if(MediaModel.MediaType.VIDEO.equals(mediaModel.getType())) {
                                            ivVideoIcon.setVisibility(View.VISIBLE);
                                        }

                                        // mask the gray layer on the last shown item when more items exist
                                        if(position == MAX_IMAGE_ITEM - 1 && mediaList.size() > MAX_IMAGE_ITEM) {
                                            tvGrayLayer.setVisibility(View.VISIBLE);
                                        }
                                        return false;
                                    }
                                })
                                .into(imageView);

                        // just need show limited number of image
                        if(i == MAX_IMAGE_ITEM - 1) {
                            break;
                        }
                    }

                    parentGroup.addView(linearLayout);
                }

                // for attachment
                addAttachment(mNews.getFileAttachments(), parentGroup);

                return false;
            }
        });
    }

    /**
     * Acts only when a child, a sid and a list are present. It rewrites every item's thumbnail
     * URL, and each video URL, with the sid on the list's own objects, then hands the list over
     * and opens the browser at the tapped position.
     */
    private void onImageClick(List<MediaModel> mediaList, int position) {
        if(mChild != null && !TextUtils.isEmpty(mSid) && mediaList != null) {
            for(int i = 0; i < mediaList.size(); i++) {
                MediaModel mediaModel = mediaList.get(i);
                if(MediaModel.MediaType.VIDEO.equals(mediaModel.getType())) {
                    mediaModel.setVideoSrc(UhubFileUtils.addParameter(mediaModel.getVideoSrc(), new String[]{"sid"}, new String[]{mSid}, true));
                }

                mediaModel.setThumbnailSrc(UhubFileUtils.addParameter(mediaModel.getThumbnailSrc(), new String[]{"sid"}, new String[]{mSid}, true));
            }

            Intent intent = new Intent(SchoolNewsDetail.this, MediaBrowserActivity.class);
            intent.putExtra("key.sid", mSid);
            intent.putExtra("key.child", mChild);
            intent.putExtra("key.item.position", position);
            intent.putExtra("key.show.pager.indicator", true);
            intent.putExtra("key.should.show.control.panel", false);
            // The list travels through MediaListStorage rather than the intent, and it is stored
            // before startActivity. Only the sid, the child, the position and the display flags go
            // in the extras.
            MediaListStorage.storeMediaList(mediaList);
            startActivity(intent);
        }
    }

    /**
     * Returns at once on a null or empty list. Otherwise it builds one clickable row per
     * attachment inside a single inflated container, then adds that container to the given parent.
     */
    private void addAttachment(List<Attachment> attachments, ViewGroup parentGroup) {
        if(attachments == null || attachments.size() <= 0)
            return;

        LinearLayout attachmentContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_attachment, null);
        for(int i=0; i<attachments.size(); i++) {
            Attachment attachment = attachments.get(i);

            //inflate xml file
            View convertView = View.inflate(SchoolNewsDetail.this,
                    R.layout.list_item_attachment,
                    null);

            final ImageView imgFileType = (ImageView) convertView.findViewById(R.id.image_file_type);
            TextView tvFileName = (TextView) convertView.findViewById(R.id.text_file_name);

            // The type name is compared with entries 0 to 5 of the file_type array, in order:
            // audio, doc, xls, pdf, ppt, txt. Any other value gets the unknown icon.
            String fileType = CommonUtils.getFileType(this, attachment.getFileSuffix());
            String[] fileTypeArray = getResources().getStringArray(R.array.file_type);

            //set imgFileType image
            if(fileType.equals(fileTypeArray[0]))
                imgFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_audio));
            else if(fileType.equals(fileTypeArray[1]))
                imgFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_doc));
            else if(fileType.equals(fileTypeArray[2]))
                imgFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_xls));
            else if(fileType.equals(fileTypeArray[3]))
                imgFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_pdf));
            else if(fileType.equals(fileTypeArray[4]))
                imgFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_ppt));
            else if(fileType.equals(fileTypeArray[5]))
                imgFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_txt));
            else
                imgFileType.setImageDrawable(getResources().getDrawable(R.drawable.filetype_unknown));

            // A base name (the part before the last '.') longer than 15 characters is cut to 12
            // characters plus ".." and the extension: "SchoolTripNotice_Final.pdf" becomes
            // "SchoolTripNo...pdf". A name with no period is shown whole, whatever its length.
            int indexOfPeriod=attachment.getFileName().lastIndexOf(".");
            String subName=indexOfPeriod == -1 ? attachment.getFileName() : attachment.getFileName().substring(0, indexOfPeriod);

            if(indexOfPeriod == -1 || subName.length() <= 15){
                tvFileName.setText(attachment.getFileName());
            }
            else{
                String subType=attachment.getFileName().substring(indexOfPeriod,attachment.getFileName().length());
                StringBuffer name = new StringBuffer(subType);
                name.insert(0,"..");
                name.insert(0,subName.subSequence(0, 12));
                tvFileName.setText(name.toString());
            }

            // The click listener reads the attachment back from the tag rather than capturing the
            // loop variable.
            convertView.setTag(attachment);
            convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    final Attachment fAttachment = (Attachment) v.getTag();
                    if(fAttachment == null)
                        return;

                    final ProgressDialog pDialog = ProgressDialog.show(SchoolNewsDetail.this, null, null, true, false);
                    pDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                    pDialog.setContentView(R.layout.progressdialog);

                    // A null MIME type, for an unknown suffix, leads to the open-file-unknown
                    // alert in onAttachmentClick.
                    final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fAttachment.getFileSuffix());
                    // The local file name is prefixed with the news id, so news id 42 with "a.pdf"
                    // gives "42a.pdf". This keeps files with the same name from different items
                    // apart.
                    final String fileName =  mNews.getId() + fAttachment.getFileName();
                    String src = fAttachment.getPath();
                    // Outside production, the path is rewritten from https to http and the
                    // ":8443/" segment is reduced to "/". In production it is used as given.
                    final String newSrc = !ParentApp.getInstance().isProductionEnvironment() ?
                            src.replace("https://", "http://").replace(":8443/", "/") : src;

                    // If no sid is held yet, one is fetched first and stored in mSid before the
                    // file is opened. An empty reply only closes the dialog.
                    if (TextUtils.isEmpty(mSid)) {
                        PortalAdapter.PortalCallback<String> portalCallback = new PortalAdapter.PortalCallback<String>() {
                            @Override
                            public void onSuccess(String sid) {
                                if (!TextUtils.isEmpty(sid)) {
                                    mSid = sid;
                                    onAttachmentClick(sid, newSrc, SchoolNewsDetail.this, pDialog, mimeType, fileName);
                                }else {
                                    DialogUtils.dismiss(pDialog);
                                }
                            }

                            @Override
                            public void onFailure(int httpCode, String message) {
                                DialogUtils.dismiss(pDialog);

                                if (httpCode == -2)
                                    ParentApp.showAlert(SchoolNewsDetail.this,
                                            R.string.alert_server_no_response, false);
                                else if (httpCode == -1)
                                    ParentApp.showAlert(SchoolNewsDetail.this,
                                            R.string.alert_network_error, false);
                                else
                                    ParentApp.showGeneralAlert(SchoolNewsDetail.this,
                                            httpCode,
                                            message,
                                            false);
                            }
                        };

                        ParentApp.getPortalAdapter().getuHubSid(mChild.getUserId(), portalCallback);
                    } else {
                        onAttachmentClick(mSid, newSrc, SchoolNewsDetail.this, pDialog, mimeType, fileName);
                    }
                }
            });

            attachmentContainer.addView(convertView);
        }

        parentGroup.addView(attachmentContainer);
    }

    /**
     * Adds the sid to the source URL, then picks the action from the MIME type. The dialog is
     * closed at once for audio and unknown types, but for downloads it stays open until the
     * handler sees a final state.
     */
    private void onAttachmentClick(String sid, String src, final Context context, final Dialog pDialog
            , final String mimeType, final String fileName) {
        final String newSrc = UhubFileUtils.addParameter(src, new String[]{"sid"}, new String[]{sid}, true);

        if(mimeType != null) {
            DialogUtils.dismiss(pDialog);

            // Only the top-level part is checked, so "audio/mpeg" gives "audio" and opens
            // MusicPlayerActivity with the sid-bearing URL to stream.
            if ((mimeType.split("/")[0]).equals("audio")) {
                Intent intent = new Intent(SchoolNewsDetail.this, MusicPlayerActivity.class);
                intent.putExtra("music.name", fileName);
                intent.putExtra("music.path", newSrc);

                startActivity(intent);
            } else {
                // Looper.prepare runs before the DownHandler is built, and Looper.loop keeps this
                // thread alive to process its messages. The thread ends only when one of the quit
                // calls in the handler or in onDestroy stops the loop.
                downloadThread = new Thread(new Runnable() {
                    public void run() {
                        Looper.prepare();
                        downloadLooper = Looper.myLooper();

                        //download file
                        DownloadService downloadService = new DownloadService(new DownHandler(context) {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Only the four states below are handled, and any other message is
                                // ignored. Each final state closes the dialog and quits this
                                // thread's looper, except a finish or exist message with an empty
                                // path, which does nothing.
                                switch(msg.what) {
                                    // download failed
                                    case DownloadService.DOWNLOAD_STATE_ERROR:
                                    case DownloadService.DOWNLOAD_STATE_EXCEPTION:
                                        DialogUtils.dismiss(pDialog);

                                        ParentApp.showAlert(context, R.string.alert_network_error, false);
                                        // Quitting makes Looper.loop return, so the download
                                        // thread can finish.
                                        Looper.myLooper().quit();

                                        break;
                                    // file available
                                    case DownloadService.DOWNLOAD_STATE_FINISH:
                                    case DownloadService.DOWNLOAD_STATE_EXIST:
                                        // The downloaded or already-present file's path, read
                                        // under the key "download file path" and opened with the
                                        // MIME type worked out from the suffix.
                                        String path = msg.getData().getString("download file path");
                                        if(!TextUtils.isEmpty(path)) {
                                            DialogUtils.dismiss(pDialog);

                                            //open file
                                            CommonUtils.openFile(context, new File(path), mimeType);
                                            Looper.myLooper().quit();
                                        }

                                        break;
                                }
                            }
                        });

                        // The download is started only after the handler exists. The loop call
                        // that follows then waits for its messages.
                        downloadService.download(newSrc, fileName, null);

                        Looper.loop();
                    }
                });
                downloadThread.start();
            }
        }
        else {
            DialogUtils.dismiss(pDialog);

            ParentApp.showAlert(this, R.string.alert_open_file_unknown, false);
        }

    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_school_news_detail;
    }

    /**
     * Unregisters the listener, interrupts the stored download thread and quits its looper, so a
     * loop still waiting for messages returns. The volatile field is copied to a local first, so
     * the null check and the quit act on the same value.
     */
    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        if(downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
        Looper looper = downloadLooper;
        if(looper != null) {
            looper.quit();
            downloadLooper = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow just closes this screen, with no extra navigation.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////
    //
    // - ParentAppListener Implementation
    //
    ///////////////////////////////////////////////////

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // A failed session renewal closes the activity with RESULT_CANCELED.
        if(!success) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Any no-relation event closes this screen, whichever child it names.
     */
    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    /**
     * The upgrade decision is passed on, and ParentApp shows the dialog on this activity.
     */
    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
