/*
 * Receives download state messages from DownloadService and reacts to two conditions. On every
 * message it checks connectivity; when neither Wi-Fi nor mobile data is connected it sets isPause,
 * which DownloadService reads before each chunk, and shows a network alert. For finish and exist
 * messages on Android 10 (API 29) and later it passes the saved path to FileUtils to add the file
 * to a public folder.
 */
package org.lanvalix.mmct.parentapp.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;

public class DownHandler extends Handler {
    private final Context context;
    /**
     * Set to true here when offline; it stays true until a caller clears this public field, so a
     * DownloadService using this handler stops writing at its next chunk.
     */
    public boolean isPause =  false;

    public DownHandler(final Context context) {
        this.context = context;
    }

    @Override public void handleMessage(final Message msg) {
        if (!NetworkStatusHelper.getInstance().isWifiConnected(context) && !NetworkStatusHelper.getInstance().isMobileConnected(context)) {
            isPause = true;
            ParentApp.showAlert(context, R.string.alert_network_error, false);
        }
        if (msg.what == DownloadService.DOWNLOAD_STATE_FINISH ||
            msg.what == DownloadService.DOWNLOAD_STATE_EXIST) {
            String path = msg.getData().getString(Constants.DOWNLOADFIZEPATH);
            // The path is empty when sendMsg had no file, so the copy runs only for a real path.
            if (!TextUtils.isEmpty(path) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FileUtils.getInstance().insertFile2PublicFolder(path);
            }
        }
        super.handleMessage(msg);
    }
}
