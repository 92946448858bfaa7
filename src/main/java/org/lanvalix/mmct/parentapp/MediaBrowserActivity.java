/*
 * Shows a full-screen, swipeable pager of photos and videos, taken from MediaListStorage or from a
 * single photo URL in the intent, with an optional control panel for closing, downloading, opening
 * item info and starting a slideshow. Raw pager positions are mapped onto list indexes by modulo,
 * and the adapter caches each video player by the raw position it was built for. A slideshow Timer
 * advances pages every few seconds, stops while a video plays and restarts from the player's
 * completion callback. Downloads run on a worker thread through DownloadService, which reports to
 * a DownHandler that drives a progress dialog and re-enables the download button.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pccw.hktedu.parentapp.R;
import com.xiao.nicevideoplayer.NiceUtil;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.NiceVideoPlayerController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.xml.VideoList;
import org.lanvalix.mmct.parentapp.ui.HackyViewPager;
import org.lanvalix.mmct.parentapp.ui.LoopViewPager;
import org.lanvalix.mmct.parentapp.ui.ReleaseImageView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.DownHandler;
import org.lanvalix.mmct.parentapp.utils.DownloadService;
import org.lanvalix.mmct.parentapp.utils.FileUtils;
import org.lanvalix.mmct.parentapp.utils.MediaListStorage;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Acts as the pager's page listener, the app-wide session listener (registered in onCreate,
 * removed in onDestroy) and the listener for every NiceVideoPlayerController built by the adapter.
 */
public class MediaBrowserActivity extends Activity implements View.OnClickListener, LoopViewPager.OnPageChangeListener,
        ParentApp.ParentAppListener, NiceVideoPlayerController.OnControllerChangeListener {
    /**
     * Slideshow period in milliseconds; it is also the delay before the first advance when the
     * current page is a photo.
     */
    private static final long DEFAULT_TIME_SLIDE = 4000L;

    private HackyViewPager mPager;
    /**
     * When non-empty, this URL replaces the stored list with a single photo entry and turns off
     * swiping.
     */
    private String mSingleMediaUrl;
    /**
     * Read from MediaListStorage in getIntentParameter and cleared there again in onDestroy;
     * indexes into it always go through the modulo mapping of pager positions.
     */
    private ArrayList<MediaModel> mMediaList;
    private ImageButton mBtnClose;
    private ImageButton mBtnDownload;
    private ImageButton mBtnInfo;
    private ImageButton mBtnSlideshow;
    private LinearLayout rlMenuLayer;
    private Context mCtx;

    /**
     * Starts as the intent's item position and afterwards holds the raw pager position last
     * reported to onPageSelected.
     */
    private int mPosition;
    private TextView tvPagerIndicator;

    /**
     * Both timer fields are non-null only while a slideshow timer is scheduled; cancelSlideTimer
     * nulls them.
     */
    private Timer slideTimer;
    private TimerTask slideTimerTask;

    private Child mChild;
    /**
     * Computed from mIgnoreDownloadRight and mChild, so it must be set after both are read.
     */
    private boolean mDownloadRight;

    /**
     * Decides whether the CANCEL download message shows the "canceled" alert; it is cleared only
     * when storage is too small, so that cancellation stays silent.
     */
    private boolean isFromUser;

    private ProgressDialog mDialog;
    private boolean mIgnoreDownloadRight;
    private WiFiStateBroadcast mReceiver;
    private Dialog mWifiStateChangeDialog;
    /**
     * Keys are the raw positions passed to instantiateItem, not list indexes; destroyItem removes
     * entries with the same key.
     */
    private HashMap<Integer, NiceVideoPlayer> mVideoPlayerCacheMap = new HashMap<>();
    private boolean showMenu = false;
    /**
     * When true, remote images are loaded through a GlideUrl built by CommonUtils.getCookiesGlide
     * instead of a plain URL string.
     */
    private boolean shouldSetCookies = false;

    private boolean mDisplayInfoButton;
    private boolean mDisplaySlideshowButton;
    private boolean showPagerIndicator;

    private DownHandler mDownloadHandler;

    private String mSid;

    /**
     * Worker thread of the current download; the CANCEL, ERROR and EXCEPTION messages and
     * onDestroy interrupt it and null it.
     */
    private Thread downloadThread;

    /**
     * Value written into the "s=" query parameter of remote image URLs by getScaleUrl; the intent
     * default is 1920.
     */
    private int mResolution;

    /**
     * True while slideshow mode is on, including while it waits on a playing video with no timer
     * scheduled; cancelSlideTimer clears it.
     */
    private boolean mIsPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown, so slideshows and videos
        // are not cut off by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ParentApp.getInstance().addListener(this);
        isFromUser = true;
        mCtx = this;

        initView();

        // The handler is built after initView and uses the application context for its alerts,
        // while its dialogs use the activity itself.
        mDownloadHandler = initDownloadHandler(getApplicationContext());
    }

    private void initView() {
        // Intent extras must be read first, because the single-URL check, the indicator and the
        // panel visibility below depend on them.
        getIntentParameter();
        setContentView(R.layout.activity_media_brower);

        mPager = (HackyViewPager) findViewById(R.id.pager);

        // With a single URL, the stored list is dropped and replaced by a one-photo list whose
        // thumbnail source is that URL.
        if (!TextUtils.isEmpty(mSingleMediaUrl)) {
            mMediaList = new ArrayList<>();
            MediaModel single = new MediaModel();
            single.setThumbnailSrc(mSingleMediaUrl);
            single.setType(MediaModel.MediaType.PHOTO);
            mMediaList.add(single);

            mPager.setScroll(false);
            NiceUtil.hideSystemUI(this);
        }


        rlMenuLayer = (LinearLayout) findViewById(R.id.ll_control_layer);

        mBtnClose = (ImageButton) findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);

        mBtnInfo = (ImageButton) findViewById(R.id.btn_info);
        mBtnInfo.setOnClickListener(this);

        mBtnDownload = (ImageButton) findViewById(R.id.btn_download);
        mBtnDownload.setOnClickListener(this);

        mBtnSlideshow = (ImageButton) findViewById(R.id.btn_playslide);
        mBtnSlideshow.setOnClickListener(this);

        tvPagerIndicator = (TextView) findViewById(R.id.tv_pager_indicator);

        // Setting the adapter before setCurrentItem lets the pager open directly on the requested
        // item without animating through earlier pages.
        mPager.setVisibility(View.VISIBLE);
        mPager.setAdapter(new MediaAdapter(mMediaList, this));
        mPager.setCurrentItem(mPosition, false);
        mPager.setOnPageChangeListener(this);

        // At startup the indicator is given mPosition as it came from the intent.
        if(showPagerIndicator) {
            tvPagerIndicator.setVisibility(View.VISIBLE);
            setPagerIndicatorDisplay(mPosition);
        } else {
            tvPagerIndicator.setVisibility(View.GONE);
        }

        if (showMenu) {
            rlMenuLayer.setVisibility(View.VISIBLE);
            mBtnClose.setVisibility(View.VISIBLE);
            // The download button shows when either the ignore flag or the computed right allows
            // it; INVISIBLE keeps its layout slot so the other buttons do not shift.
            mBtnDownload.setVisibility(mIgnoreDownloadRight || mDownloadRight ? View.VISIBLE : View.INVISIBLE);
            mBtnInfo.setVisibility(mDisplayInfoButton ? View.VISIBLE : View.INVISIBLE);
            mBtnSlideshow.setVisibility(mDisplaySlideshowButton ? View.VISIBLE : View.INVISIBLE);
            // With the panel shown, the root view fits system windows so the controls are not
            // drawn under the system bars.
            findViewById(R.id.ll_root).setFitsSystemWindows(true);
        } else {
            rlMenuLayer.setVisibility(View.GONE);
        }

        // This loading dialog stays up until the first image loads or fails, or a video's stream
        // list request returns; setCancelable(true) afterwards lets the back key dismiss it
        // earlier.
        mDialog = ProgressDialog.show(this, null, null, true, false);
        mDialog.setCancelable(true);
        mDialog.setContentView(R.layout.progressdialog);
        mDialog.show();
    }

    /**
     * Returns false instead of throwing when called before the list or pager exists; otherwise it
     * checks the type of the item on screen.
     */
    private boolean isVideo() {
        if (mMediaList == null || mPager == null)
            return false;
        else
            return MediaModel.MediaType.VIDEO.equals(mMediaList.get(getCurrentItemPosition()).getType());
    }

    /**
     * Maps any raw pager position, negative or past the end, into 0..size-1. With size 3, position
     * -1 gives (3 + (-1 % 3)) % 3 = (3 - 1) % 3 = 2, and position 7 gives (3 + 1) % 3 = 1. The
     * list must be non-empty, since size 0 divides by zero.
     */
    private int getCurrentItemPosition() {
        return (mMediaList.size() + (mPager.getCurrentItem() % mMediaList.size())) % mMediaList.size();
    }

    private void getIntentParameter() {
        mSingleMediaUrl = getIntent().getStringExtra("key.url");
        mMediaList = MediaListStorage.getMediaList();
        mChild = getIntent().getParcelableExtra("key.child");
        mIgnoreDownloadRight = getIntent().getBooleanExtra("key.ignore.download.right", false);
        // Called only after mChild and mIgnoreDownloadRight are set, because
        // getDownloadRightPermission reads both.
        mDownloadRight = getDownloadRightPermission();
        mSid = getIntent().getStringExtra("key.sid");
        mPosition = getIntent().getIntExtra("key.item.position", 0);
        showMenu = getIntent().getBooleanExtra("key.should.show.control.panel", false);
        mDisplayInfoButton = getIntent().getBooleanExtra("key.display.info.button", true);
        mDisplaySlideshowButton = getIntent().getBooleanExtra("key.display.slideshow.button", true);
        showPagerIndicator = getIntent().getBooleanExtra("key.show.pager.indicator", false);
        // Defaults: panel and page indicator hidden, info and slideshow buttons shown when the
        // panel is, and images requested at 1920.
        mResolution = getIntent().getIntExtra("key.display.resolution", 1920);
        shouldSetCookies = getIntent().getBooleanExtra("key.should.set.cookies", false);
    }

    /**
     * DownloadService posts its state codes to this handler on the main thread; the progress bar
     * and dialog fields live only inside it and are created on the INIT message.
     */
    private DownHandler initDownloadHandler(Context context) {
        return new DownHandler(context) {
            private ProgressBar progressBar;
            private AlertDialog progressDialog;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // download completed
                    case DownloadService.DOWNLOAD_STATE_FINISH:
                    case DownloadService.DOWNLOAD_STATE_EXIST:
                        // FINISH and EXIST share one path; the alert and media scan run only when
                        // a file path came with the message, but the button is re-enabled either
                        // way.
                        String filePath = msg.getData().getString("download file path");
                        if (!TextUtils.isEmpty(filePath)) {
                            // On API 28 and lower the media scanner broadcast makes the new file
                            // show up in gallery apps; newer levels skip it.
                            if (Build.VERSION.SDK_INT <= 28) {
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri uri = Uri.fromFile(new File(filePath));
                                intent.setData(uri);
                                sendBroadcast(intent);
                            }

                            DialogUtils.dismiss(progressDialog);
                            ParentApp.showAlert(context, R.string.download_status_completed, false);
                        }
                        mBtnDownload.setEnabled(true);
                        break;

                    // download progress
                    case DownloadService.DOWNLOAD_STATE_UPDATE_VIEW:
                        // Each progress update pauses the current video if one is playing, so
                        // playback does not run behind the download dialog.
                        pauseVideo();
                        if (null != progressBar) {
                            long downLoadFileSize = msg.getData().getLong("download file size");
                            // Both the progress and the max are byte counts divided by 100, which
                            // keeps them inside int range while the ratio stays the same. A
                            // 250,000,000-byte file gives max 2,500,000, and 100,000,000 bytes
                            // received sets progress 1,000,000, which is 40%.
                            progressBar.setProgress((int) (downLoadFileSize / 100));
                        }
                        break;

                    // download started, total size known
                    case DownloadService.DOWNLOAD_STATE_INIT:

                        long downLoadFileTotalSize = msg.getData().getLong("download file total size");
                        // If storage is short, the handler's isPause flag is set with isFromUser
                        // false, so the CANCEL branch shows no "canceled" alert; returning here
                        // means no progress dialog is built.
                        if (!CommonUtils.isEnoughStorage(mCtx, downLoadFileTotalSize)) {
                            mBtnDownload.setEnabled(true);
                            isFromUser = false;
                            mDownloadHandler.isPause = true;
                            return;
                        }

                        int max = (int) (downLoadFileTotalSize / 100);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MediaBrowserActivity.this);
                        // The dialog cannot be dismissed by back or outside taps, so its Cancel
                        // button is the only way to close it before the download ends.
                        builder.setCancelable(false);
                        View view = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);
                        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                        progressBar.setMax(max);
                        builder.setView(view);
                        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel marks the stop as the user's choice, so the CANCEL branch
                                // will show its alert.
                                isFromUser = true;
                                mDownloadHandler.isPause = true;
                                mBtnDownload.setEnabled(true);
                                dialog.dismiss();
                            }
                        });

                        progressDialog = builder.show();

                        // Clears any pause flag left from an earlier download as soon as the
                        // progress dialog is up.
                        mDownloadHandler.isPause = false;
                        break;

                    // download canceled
                    case DownloadService.DOWNLOAD_STATE_CANCEL:

                        // Only cancellations marked as user-initiated show an alert; every cancel
                        // resets the pause flag, interrupts the worker and re-enables the button.
                        if (isFromUser) {
                            ParentApp.showAlert(context, R.string.download_status_canceled, false);
                        }
                        mDownloadHandler.isPause = false;

                        if (null != downloadThread) {
                            downloadThread.interrupt();
                            downloadThread = null;
                        }

                        if (progressDialog != null) {
                            DialogUtils.dismiss(progressDialog);
                        }
                        mBtnDownload.setEnabled(true);
                        break;

                    // download failed
                    case DownloadService.DOWNLOAD_STATE_ERROR:
                    case DownloadService.DOWNLOAD_STATE_EXCEPTION:

                        // Errors and exceptions get the same cleanup as a cancel, plus the
                        // "failed" alert, whatever isFromUser holds.
                        mDownloadHandler.isPause = false;

                        if (null != downloadThread) {
                            downloadThread.interrupt();
                            downloadThread = null;
                        }

                        mBtnDownload.setEnabled(true);
                        DialogUtils.dismiss(progressDialog);
                        ParentApp.showAlert(context, R.string.download_status_failed, false);
                        break;
                }
            }
        };
    }

    /**
     * Rewrites an image URL to request the configured resolution, after CommonUtils.removeUrlSSL
     * has processed it.
     */
    private String getScaleUrl(String originUrl) {
        String url = CommonUtils.removeUrlSSL(originUrl);
        String scaleStr = "s=" + mResolution;
        // Replaces each "s=" followed by digits. With mResolution 1920, "...?id=5&s=640" becomes
        // "...?id=5&s=1920".
        String scaleUrl = url.replaceAll("s=[0-9]*", scaleStr);

        // If no "s=" parameter was present, the rewritten URL lacks scaleStr and "&s=1920" is
        // appended, so "...?id=5" becomes "...?id=5&s=1920".
        return scaleUrl.contains(scaleStr) ? scaleUrl : String.format("%s&" + scaleStr, scaleUrl);
    }

    private void startSlideTimer() {
        // Cancelling first keeps one timer at most; it also clears mIsPlaying, which is why the
        // flag is set again below.
        cancelSlideTimer();
        // During a slideshow any touch the pager intercepts goes to photoTapFunction, which ends
        // the slideshow.
        mPager.setInterceptListener(new HackyViewPager.onInterceptTouch() {

            @Override
            public boolean onIntercept() {
                photoTapFunction();
                return true;
            }
        });

        mIsPlaying = true;

        //slideshow hide panel
        mBtnClose.setVisibility(View.GONE);
        // The slideshow runs with the panel, close button and system bars hidden; a tap brings
        // them back through photoTapFunction.
        rlMenuLayer.setVisibility(View.GONE);
        NiceUtil.hideSystemUI(this);

        // On an unfinished video, the slideshow waits for it: playback restarts if stopped,
        // controls are hidden, and no timer is scheduled. onVideoComplete later calls this method
        // again, and since the video is then complete, the timer starts with zero delay.
        if (isVideo()) {
            NiceVideoPlayer mVideoPlayer = getVideoPlayer();
            if (mVideoPlayer != null && !mVideoPlayer.isCompleted()) {
                if (!mVideoPlayer.isPlaying())
                    mVideoPlayer.restart();
                mVideoPlayer.setShowController(false);

                return;
            }
        }

        // A fresh Timer is needed each time, because cancelSlideTimer cancels the old one and a
        // cancelled java.util.Timer cannot schedule again.
        slideTimer = new Timer();
        slideTimerTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the timer thread, so the page change is posted to the UI
                // thread through the pager.
                mPager.post(new Runnable() {

                    @Override
                    public void run() {
                        int currentItem;
                        MediaModel.MediaType mediaType;
                        int size = mMediaList.size();
                        // With several items the next list index wraps to 0 after the last. With
                        // size 3 and raw position 5 the index is 2, the next is 3, so the pager
                        // goes to 0. The type is read from the item being moved to.
                        if (size > 1) {
                            currentItem = getCurrentItemPosition();
                            currentItem++;
                            currentItem = currentItem >= size ? 0 : currentItem;
                            mediaType = mMediaList.get(currentItem).getType();
                        } else {
                            // With one item the raw position cycles 0 to 1, 1 to -1, and -1 to -1
                            // % 1 = 0, so each tick still changes the pager position; the type is
                            // that of the only item.
                            if (mPager.getCurrentItem() == 0)
                                currentItem = 1;
                            else if (mPager.getCurrentItem() == 1)
                                currentItem = -1;
                            else
                                currentItem = mPager.getCurrentItem() % mMediaList.size();

                            mediaType = mMediaList.get(getCurrentItemPosition()).getType();
                        }

                        // Jumps without scroll animation.
                        mPager.setCurrentItem(currentItem, false);

                        // If the page moved to is a video whose player already has a URL, the
                        // timer stops and the slideshow waits on the video; in landscape the
                        // player goes fullscreen and will not leave it on its own.
                        NiceVideoPlayer nextPlayer = getVideoPlayer();
                        if (MediaModel.MediaType.VIDEO.equals(mediaType) && nextPlayer != null
                                && !TextUtils.isEmpty(nextPlayer.getVideoUrl())) {
                            cancelSlideTimer();

                            if (mCtx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                NiceVideoPlayer mVideoPlayer = getVideoPlayer();
                                if (mVideoPlayer != null && mVideoPlayer.getController() != null) {
                                    mVideoPlayer.setAutomaticExitFullScreen(false);
                                    mVideoPlayer.enterFullScreen(false);
                                }
                            }

                            // Set again after cancelSlideTimer cleared it, so slideshow mode lasts
                            // through the video and onVideoComplete resumes it.
                            mIsPlaying = true;
                        }
                    }
                });
            }
        };

        // a video item that can't be resumed is skipped right away
        slideTimer.schedule(slideTimerTask, isVideo() ? 0 : DEFAULT_TIME_SLIDE, DEFAULT_TIME_SLIDE);
    }

    /**
     * Calling this with no timer scheduled only clears the intercept listener and the slideshow
     * flag.
     */
    private void cancelSlideTimer() {
        mPager.setInterceptListener(null);

        mIsPlaying = false;
        if (slideTimerTask != null) {
            slideTimerTask.cancel();
            slideTimerTask = null;
        }
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
    }

    private void startDownloadTask(final View v) {
        // The button stays disabled until a FINISH, EXIST, CANCEL, ERROR or EXCEPTION message, or
        // the low-storage INIT case, re-enables it.
        mBtnDownload.setEnabled(false);
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // URL, file name and target folder are all built on the worker thread from the
                // item current when it runs.
                String downLoadfilePath = FileUtils.getInstance().getFolderPath(Environment.DIRECTORY_DOWNLOADS);
                PortalAdapter adapter = ParentApp.getPortalAdapter();
                String downloadUrl = adapter.getuHubServerUrl() + "/filedownload?";
                downloadUrl += String.format("itemid=%s&sid=%s", mMediaList.get(getCurrentItemPosition()).getItemId(), mSid);
                // The name is a timestamp, an underscore and ".mp4" or ".jpg", depending on
                // whether the current item is a video.
                String fileName = CommonUtils.formatDate(System.currentTimeMillis(), "yyyyMMddhhmmssSSS") + "_" + (isVideo() ? ".mp4" : ".jpg");
                // The service reports every state change to mDownloadHandler, which updates the
                // UI.
                DownloadService downloadService = new DownloadService(mDownloadHandler);
                downloadService.download(downloadUrl, fileName, downLoadfilePath);
            }
        });
        downloadThread.start();
    }

    /**
     * True under the ignore flag; otherwise asks the app for the right of the child's user id, and
     * with no child the answer is false.
     */
    public boolean getDownloadRightPermission() {
        if (mIgnoreDownloadRight)
            return true;

        if (mChild != null)
            return ParentApp.getInstance().getDownloadRightPermissionByStudentId(mChild.getUserId());
        else
            return false;
    }

    /**
     * Shared handler for photo taps, pager touches during a slideshow and page drags during a
     * slideshow: it always ends a running slideshow first.
     */
    private void photoTapFunction() {
        if (mIsPlaying)
            cancelSlideTimer();

        // With the panel enabled, a tap toggles the panel, close button and system bars together;
        // without it, a tap closes the viewer.
        if (showMenu) {
            boolean isShow = rlMenuLayer.getVisibility() != View.VISIBLE;
            rlMenuLayer.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
            mBtnClose.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);

            if (isShow) {
                NiceUtil.showSystemUI(this);
            } else {
                NiceUtil.hideSystemUI(this);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // A nonzero offset while the slideshow runs ends it and toggles the panel through
        // photoTapFunction.
        if (arg1 != 0 && mIsPlaying)
            photoTapFunction();
    }

    /**
     * Shows a 1-based counter; index 0 of 5 items reads "1/5".
     */
    private void setPagerIndicatorDisplay(int position) {
        if (showPagerIndicator)
            tvPagerIndicator.setText((position + 1) + "/" + mMediaList.size());
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the raw position; the indicator gets the mapped list index instead.
        mPosition = position;

        setPagerIndicatorDisplay(getCurrentItemPosition());

        // Releases each cached player except the one at the newly selected raw position, so at
        // most that one keeps playing.
        for (Map.Entry<Integer, NiceVideoPlayer> entry : mVideoPlayerCacheMap.entrySet()) {
            if (entry.getKey() != position) {
                entry.getValue().release();
            }
        }

        NiceVideoPlayer videoPlayer = getVideoPlayer();

        // A video page with a loaded URL is released and started again, so it plays from the start
        // whenever it is selected; pages still waiting for their stream list are started by the
        // adapter callback.
        if (isVideo() && videoPlayer != null && !TextUtils.isEmpty(videoPlayer.getVideoUrl())) {
            videoPlayer.release();
            videoPlayer.start();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!videoPlayer.isFullScreen())
                    videoPlayer.enterFullScreen(false);
            }

            // During a slideshow the controls stay hidden so they do not cover the video.
            if (mIsPlaying) {
                videoPlayer.setShowController(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;

            case R.id.btn_download:
                // Any playing video is paused before the mobile-data prompt or the download
                // begins.
                pauseVideo();

                // warn before downloading over mobile data
                if (!CommonUtils.isWifiConnect(mCtx)) {
                    DialogUtils.getConfirmDialog(
                            mCtx,
                            getString(R.string.hint_use_mobile_date_reminder),
                            null,
                            new String[]{getString(android.R.string.cancel), getString(R.string.action_confirm)},
                            new DialogUtils.OptionClickListener[]{new DialogUtils.OptionClickListener() {

                                @Override
                                public void onOptionButtonClick(Dialog dialog, View view) {
                                    DialogUtils.dismiss(dialog);
                                }
                            }, new DialogUtils.OptionClickListener() {
                                @Override
                                public void onOptionButtonClick(Dialog dialog, View view) {
                                    DialogUtils.dismiss(dialog);
                                    // The download starts only after the user confirms use of
                                    // mobile data; the first option just closes the dialog.
                                    startDownloadTask(v);
                                }
                            }
                            }).show();
                    return;
                }

                startDownloadTask(v);
                break;

            case R.id.btn_info:
                // Opens the item-details screen for the current item, passing the video
                // description through from this activity's intent when the item is a video.
                Intent intent = new Intent(this, MediaInfoActivity.class);
                intent.putExtra("key.item.id", mMediaList.get(getCurrentItemPosition()).getItemId());
                intent.putExtra("key.sid", mSid);
                intent.putExtra("key.display.video", isVideo());
                if (isVideo()) {
                    intent.putExtra("key.video.description", getIntent().getStringExtra("key.video.description"));
                }
                startActivity(intent);
                break;

            case R.id.btn_playslide:
                startSlideTimer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On a video page, back first leaves fullscreen, then the tiny window, and only then
        // releases the player and closes.
        if (isVideo()) {
            NiceVideoPlayer mVideoPlayer = getVideoPlayer();
            if (mVideoPlayer != null) {
                if (mVideoPlayer.isFullScreen()) {
                    mVideoPlayer.exitFullScreen();
                } else if (mVideoPlayer.isTinyWindow()) {
                    mVideoPlayer.exitTinyWindow();
                } else {
                    mVideoPlayer.release();
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pausing here stops playback when another screen, such as the info screen, covers this one.
     */
    @Override
    protected void onPause() {
        pauseVideo();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is registered on each start and unregistered in onStop, so Wi-Fi changes
        // are handled only while the activity is visible.
        mReceiver = new WiFiStateBroadcast();
        registerReceiver(mReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);

        // Leaving the screen with download rights sets the download pause flag, as the Cancel
        // button does, with isFromUser true so the CANCEL branch shows its alert.
        if (mDownloadRight && mDownloadHandler != null) {
            isFromUser = true;
            mDownloadHandler.isPause = true;
        }
    }

    /**
     * Keeps the current video's fullscreen state in step with the device orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        NiceVideoPlayer videoPlayer = getVideoPlayer();

        // Rotating to portrait drops fullscreen and re-enables automatic exit; rotating to
        // landscape puts a normal-mode video into fullscreen.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isVideo() && videoPlayer != null && videoPlayer.isFullScreen()) {
                videoPlayer.setAutomaticExitFullScreen(true);
                videoPlayer.exitFullScreen(false);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isVideo() && videoPlayer != null && videoPlayer.isNormal()) {
                videoPlayer.enterFullScreen(false);
                // During a slideshow the player must stay fullscreen until the slideshow changes
                // it, so automatic exit is turned off.
                if (mIsPlaying)
                    videoPlayer.setAutomaticExitFullScreen(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop session callbacks, close dialogs, stop the worker thread, the
        // slideshow timer and every cached player, then drop the shared media list.
        ParentApp.getInstance().removeListener(this);
        DialogUtils.dismiss(mDialog);
        DialogUtils.dismiss(mWifiStateChangeDialog);

        if(null != downloadThread) {
            downloadThread.interrupt();
            downloadThread = null;
        }

        cancelSlideTimer();

        for(Map.Entry<Integer, NiceVideoPlayer> entry : mVideoPlayerCacheMap.entrySet()) {
            entry.getValue().release();
        }
        mVideoPlayerCacheMap.clear();

        // Clearing the shared list means a later launch sees only the list stored for it.
        MediaListStorage.clearMediaList();
        super.onDestroy();
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        if (!success) {
            finish();
        } else {
            // getDownloadRightPermission already returns true under the ignore flag, so the button
            // stays visible in that case.
            mDownloadRight = getDownloadRightPermission();
            if (showMenu) {
                mBtnDownload.setVisibility(mDownloadRight ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Closes the viewer when the app reports that the child relation no longer exists.
     */
    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }

    /**
     * Builds a page for a pager position: a video player filled in asynchronously from the
     * portal's stream list, or a zoomable image loaded with Glide.
     */
    private class MediaAdapter extends PagerAdapter {

        private ArrayList<MediaModel> data;
        private Context context;

        public MediaAdapter(ArrayList<MediaModel> data, Context context) {
            this.data = data;
            this.context = context;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Uses the same modulo mapping as getCurrentItemPosition, so raw positions outside
            // 0..size-1 reuse list items.
            final int pos = (data.size() + (position % data.size())) % data.size();
            final MediaModel model = data.get(pos);
            if (MediaModel.MediaType.VIDEO.equals(model.getType())) {
                final NiceVideoPlayer mVideoPlayer = (NiceVideoPlayer) LayoutInflater.from(context).inflate(R.layout.item_video_player, null);
                PortalAdapter adapter = ParentApp.getPortalAdapter();
                // The player is cached and returned at once; its URL, size and controller are set
                // only when this callback arrives.
                adapter.videoStreamList(model.getItemId(), mSid, new PortalAdapter.PortalCallback<VideoList>() {
                    @Override
                    public void onSuccess(VideoList result) {
                        if (result != null && result.size() > 0) {
                            List<VideoList.VideoStreamItem> videoList = result.getList();
                            VideoList.VideoStreamItem setVideoSrc = null;
                            // The quality setting defaults to 1; 0 and 1 select the "AOS_P_WIFI"
                            // stream and 2 selects "AOS_P". Any other value selects nothing, and
                            // no player is set up.
                            int quality = PreferenceManager.getDefaultSharedPreferences(mCtx).getInt("video.setting.quality", 1);

                            // The loop does not stop at a match, so if several streams share a
                            // format, the last one wins.
                            for (int i = 0; i < videoList.size(); i++) {
                                if ((quality == 0 || quality == 1)
                                        && videoList.get(i).formatId.equals("AOS_P_WIFI")) {
                                    setVideoSrc = videoList.get(i);
                                    continue;
                                }

                                if (quality == 2 && videoList.get(i).formatId.equals("AOS_P")) {
                                    setVideoSrc = videoList.get(i);
                                }
                            }

                            if (setVideoSrc != null) {
                                model.setVideoSrc(String.format("%s&sid=%s", setVideoSrc.videoStreamEncodedUrl, mSid));
                                // Height and width arrive as strings and are parsed to ints for
                                // the player's aspect ratio.
                                model.setVideoHeight(Integer.parseInt(setVideoSrc.height));
                                model.setVideoWidth(Integer.parseInt(setVideoSrc.width));

                                // Each controller reports back to this activity, so taps,
                                // completion, errors and control visibility reach the slideshow
                                // and panel logic.
                                NiceVideoPlayerController mController = new NiceVideoPlayerController(mCtx, MediaBrowserActivity.this);
                                mVideoPlayer.setController(mController);
                                mVideoPlayer.setUp(model.getVideoSrc(), null);
                                mVideoPlayer.setVideoHeight(model.getVideoHeight());
                                mVideoPlayer.setVideoWidth(model.getVideoWidth());
                                if (mIsPlaying)
                                    mVideoPlayer.setShowController(false);
                                // Autoplay happens only for the page on screen. With one item
                                // several raw positions map to index 0, so the raw position is
                                // compared and the cached player at it is started; with more items
                                // the list index is compared.
                                if (mMediaList.size() == 1) {
                                    NiceVideoPlayer videoPlayer = mVideoPlayerCacheMap.get(position);
                                    if (position == mPager.getCurrentItem())
                                        videoPlayer.start();

                                } else {
                                    if (pos == getCurrentItemPosition())
                                        mVideoPlayer.start();
                                }
                            }

                        }
                        // The loading dialog is dismissed once the stream list arrives, whether
                        // or not a stream matched the quality setting.
                        DialogUtils.dismiss(mDialog);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // A failed stream list counts as a finished video, so a running slideshow
                        // moves on instead of waiting.
                        DialogUtils.dismiss(mDialog);
                        onVideoComplete();
                    }
                });
                container.addView(mVideoPlayer, 0);
                // Cached under the raw position, matching the lookups in getVideoPlayer and the
                // removal in destroyItem.
                mVideoPlayerCacheMap.put(position, mVideoPlayer);
                return mVideoPlayer;
            } else {
                final ReleaseImageView imageView = (ReleaseImageView) LayoutInflater.from(context).inflate(R.layout.item_image, null);
                DrawableTypeRequest<?> drawableTypeRequest = null;
                // Sources starting with "http" are loaded remotely at the configured resolution,
                // optionally with cookies; anything else is treated as a local file path.
                if (model.getThumbnailSrc().startsWith("http")) {
                    String downloadPath = getScaleUrl(model.getThumbnailSrc());

                    if(shouldSetCookies) {
                        GlideUrl glideUrl = CommonUtils.getCookiesGlide(downloadPath);
                        drawableTypeRequest = Glide.with(context).load(glideUrl);
                    } else {
                        drawableTypeRequest = Glide.with(context).load(downloadPath);
                    }
                } else {
                    drawableTypeRequest = Glide.with(context).load(new File(model.getThumbnailSrc()));
                }

                // Both outcomes dismiss the loading dialog; returning false leaves Glide to handle
                // the error or put the image into the view itself.
                drawableTypeRequest.listener(new RequestListener<Object, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Object downloadPath, Target<GlideDrawable> target, boolean isFirstResource) {
                        DialogUtils.dismiss(mDialog);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable glideDrawable, Object o, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        DialogUtils.dismiss(mDialog);

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ParentApp.showAlert(mCtx, R.string.download_status_canceled, false);
                            }
                        });

                        // The attacher adds pinch zoom once the drawable is set; update()
                        // recomputes its matrix for that drawable.
                        PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
                        attacher.setOnDoubleTapListener(null);
                        // Both tap callbacks route to photoTapFunction, so a single tap toggles
                        // the panel or closes the viewer.
                        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

                            @Override
                            public void onViewTap(View view, float x, float y) {
                                photoTapFunction();
                            }
                        });

                        attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                            @Override
                            public void onPhotoTap(View arg0, float arg1, float arg2) {
                                photoTapFunction();
                            }
                        });

                        attacher.update();
                        imageView.setAttacher(attacher);

                        return false;
                    }
                }).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).into(imageView);

                // Index 0 puts the new page first among the container's children.
                container.addView(imageView, 0);
                return imageView;
            }
        }

        /**
         * Releases what instantiateItem created and drops the cache entry under the same raw
         * position key.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (object instanceof NiceVideoPlayer) {
                ((NiceVideoPlayer) object).release();
                mVideoPlayerCacheMap.remove(position);
            } else if (object instanceof ReleaseImageView) {
                ((ReleaseImageView) object).release();
            }
        }

        /**
         * Each page view is its own key object, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Only two states matter: disabled Wi-Fi warns when cellular playback is turned off in
     * settings, and enabled Wi-Fi closes that warning.
     */
    private class WiFiStateBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 matches no case, so intents without the extra are ignored.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:

                    // The cellular setting defaults to true, in which case losing Wi-Fi changes
                    // nothing; otherwise the video pauses and a one-button notice is shown.
                    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("video.setting.Cellular", true)) {
                        pauseVideo();
                        mWifiStateChangeDialog = DialogUtils.getConfirmDialog(mCtx, mCtx.getString(R.string.hint_setting_error_dialog_message), mCtx.getString(android.R.string.ok), new DialogUtils.OptionClickListener() {

                            @Override
                            public void onOptionButtonClick(Dialog dialog, View view) {
                                DialogUtils.dismiss(dialog);
                            }
                        });
                        mWifiStateChangeDialog.show();
                    }

                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    if (mWifiStateChangeDialog != null && mWifiStateChangeDialog.isShowing()) {
                        DialogUtils.dismiss(mWifiStateChangeDialog);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Does nothing unless the current page is a video whose player is playing.
     */
    private void pauseVideo() {
        NiceVideoPlayer mVideoPlayer = getVideoPlayer();
        if (isVideo() && mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            mVideoPlayer.pause();
        }
    }

    /**
     * Finds the cached player for the page on screen, or null if none has been created.
     */
    private NiceVideoPlayer getVideoPlayer() {
        // With one item the slideshow moves between raw positions such as 0, 1 and -1, each
        // holding its own player, so the raw position selects the one shown; with more items the
        // list index is used.
        int currentPosition = mMediaList.size() == 1 ? mPager.getCurrentItem() : getCurrentItemPosition();
        for (Map.Entry<Integer, NiceVideoPlayer> entry : mVideoPlayerCacheMap.entrySet()) {
            if (entry.getKey() == currentPosition) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Mirrors the player's control visibility onto the panel 200 ms later, but only outside
     * slideshow mode and when the panel is enabled.
     */
    @Override
    public void onControllerChange(final boolean visible) {
        rlMenuLayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsPlaying && showMenu) {
                    rlMenuLayer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    mBtnClose.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }, 200);
    }

    /**
     * When a video ends during a slideshow, startSlideTimer finds the video complete and schedules
     * the timer with zero delay, so the next page follows at once.
     */
    @Override
    public void onVideoComplete() {
        if (mIsPlaying)
            startSlideTimer();
    }

    /**
     * Playback errors advance the slideshow the same way a finished video does.
     */
    @Override
    public void onVideoError() {
        onVideoComplete();
    }

    /**
     * Tapping a video shows its controls and ends any slideshow.
     */
    @Override
    public void onVideoClick() {
        NiceVideoPlayer mVideoPlayer = getVideoPlayer();
        if (mVideoPlayer != null)
            mVideoPlayer.setShowController(true);
        cancelSlideTimer();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
}
