/*
 * Shows the details of one image or video item fetched from the portal. onCreate reads an item id,
 * a sid and a video flag from the launching intent, and only when both strings are non-empty
 * requests either video stream info or image info. The success callbacks build date, name/size and
 * camera text, and set each row's layout to visible only when its text came out non-empty. The
 * activity registers with ParentApp in onCreate and unregisters in onDestroy, so session, relation
 * and upgrade events reach it only while it exists.
 */
package org.lanvalix.mmct.parentapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.xml.ImageInfo;
import org.lanvalix.mmct.parentapp.model.xml.VideoList;

public class MediaInfoActivity extends Activity implements ParentApp.ParentAppListener {


    private TextView mTvDate;
    private TextView mTvName;
    private TextView mTvCamera;
    private TextView mTvDescription;
    private LinearLayout mLayoutDate;
    private LinearLayout mLayoutName;
    private LinearLayout mLayoutCamera;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy; the three ParentAppListener methods at the end
        // of the class are the events delivered through this registration.
        ParentApp.getInstance().addListener(this);

        // Kept so the image request's failure callback can pass this activity as the alert
        // context.
        mContext = this;
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setTitle(R.string.title_infomation);
        // The layout must be inflated before any findViewById below, which would otherwise return
        // null.
        setContentView(R.layout.activity_media_info);
        mTvDate = (TextView) findViewById(R.id.tv_date);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvCamera = (TextView) findViewById(R.id.tv_camera);
        mTvDescription = (TextView) findViewById(R.id.tv_description);
        mLayoutDate = (LinearLayout) findViewById(R.id.ll_date);
        mLayoutName = (LinearLayout) findViewById(R.id.ll_name);
        mLayoutCamera = (LinearLayout) findViewById(R.id.ll_camera);

        // If either string extra is missing or empty, no request is made and the screen keeps the
        // layout's initial state.
        String itemId = getIntent().getStringExtra("key.item.id");
        String sid = getIntent().getStringExtra("key.sid");
        // A missing flag defaults to false, so the image path is taken.
        boolean isVideo = getIntent().getBooleanExtra("key.display.video", false);

        if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(itemId)) {
            if (isVideo) {
                getVideoInfo(itemId, sid);
            } else {
                getImageInfo(itemId, sid);
            }
        }

    }

    /**
     * Only the first entry of the returned info list is shown; any further entries are ignored.
     */
    private void getVideoInfo(String itemId, String sid) {
        ParentApp.getPortalAdapter().videoStreamList(itemId, sid, new PortalAdapter.PortalCallback<VideoList>() {
            @Override
            public void onSuccess(VideoList data) {
                // A null response returns before the description extra is read, so the description
                // is also left unset.
                if (data == null) {
                    return;
                }
                List<VideoList.VideoStreamInfoItem> list =data.getInfoList();
                if(list!=null && list.size()>0){
                    VideoList.VideoStreamInfoItem item=list.get(0);
                    StringBuilder date = new StringBuilder("");
                    try {
                        // createdate must be a compact 14-digit timestamp with no separators; the
                        // same Date is then reformatted three times with patterns from resources.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        // Parsing happens before anything is appended, so a parse failure leaves
                        // the builder empty and the date row is not shown.
                        Date parsedDate = simpleDateFormat.parse(item.createdate);
                        simpleDateFormat.applyPattern(getResources().getString(R.string.image_info_date_time_format1));
                        // The first formatted part ends with a line break and the other two with
                        // two spaces, giving a two-line date label.
                        date.append(simpleDateFormat.format(parsedDate) + "\n");
                        simpleDateFormat.applyPattern(getResources().getString(R.string.image_info_date_time_format2));
                        date.append(simpleDateFormat.format(parsedDate) + "  ");
                        simpleDateFormat.applyPattern(getResources().getString(R.string.image_info_date_time_format3));
                        date.append(simpleDateFormat.format(parsedDate) + "  ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(date.toString())) {
                        mTvDate.setText(date.toString());
                        mLayoutDate.setVisibility(View.VISIBLE);
                    }
                    StringBuilder name = new StringBuilder();
                    if (!TextUtils.isEmpty(item.name)) {
                        name.append(item.name + "\n");
                    }
                    try {
                        if (!TextUtils.isEmpty(item.filesize)) {
                            // The size is divided by 1024 twice, so a filesize of "5242880"
                            // becomes "5.00MB"; String.format uses the device locale, so the
                            // decimal separator can vary. A non-numeric value throws
                            // NumberFormatException, which is caught, leaving only the name line.
                            name.append(String.format("%.2f", Float.valueOf(item.filesize) / 1024 / 1024) + "MB");
                        }
                    }catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(name.toString())) {
                        mTvName.setText(name.toString());
                        mLayoutName.setVisibility(View.VISIBLE);
                    }

                }
                // The description comes from the intent, not the response, and is applied even
                // when the info list is empty.
                String description = getIntent().getStringExtra("key.video.description");
                if (!TextUtils.isEmpty(description)){
                    mTvDescription.setText(description);
                }

            }
            @Override
            public void onFailure(int code, String message) {

                // Code -2 shows the server-no-response alert and -1 the network-error alert; every
                // other code shows a general alert built from the code and the server message.
                if (code == -2) {
                    ParentApp.showAlert(MediaInfoActivity.this, R.string.alert_server_no_response, false);
                    return;
                } else if (code == -1) {
                    ParentApp.showAlert(MediaInfoActivity.this, R.string.alert_network_error, false);
                    return;
                }
                ParentApp.showGeneralAlert(MediaInfoActivity.this, code, message, false);
            }
        });
    }

    /**
     * Same display flow as the video path, plus image dimensions and camera settings.
     */
    private void getImageInfo(String itemId, String sid) {
        ParentApp.getPortalAdapter().imageItemInfo(itemId, sid, new PortalAdapter.PortalCallback<ImageInfo>() {
            @Override
            public void onSuccess(ImageInfo info) {
                if (info == null) {
                    return;
                }
                info.parseExif();
                StringBuilder date = new StringBuilder("");
                try {
                    // The EXIF-style colon-separated original date is tried first; any exception
                    // in this block switches to the compact shootingDate below.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                    Date parsedDate = simpleDateFormat.parse(info.dateTimeOriginal);
                    simpleDateFormat.applyPattern(getResources().getString(R.string.image_info_date_time_format1));
                    date.append(simpleDateFormat.format(parsedDate) + "\n");
                    simpleDateFormat.applyPattern(getResources().getString(R.string.image_info_date_time_format2));
                    date.append(simpleDateFormat.format(parsedDate) + "  ");
                    simpleDateFormat.applyPattern(getResources().getString(R.string.image_info_date_time_format3));
                    date.append(simpleDateFormat.format(parsedDate) + "  ");
                } catch (Exception e) {
                    try {
                        // Fallback parse of shootingDate in the compact 14-digit format; if it
                        // fails too, the date row stays hidden.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        Date parsedDate = simpleDateFormat.parse(info.shootingDate);
                        simpleDateFormat.applyPattern(getResources().getString(R.string.image_info_date_time_format1));
                        date.append(simpleDateFormat.format(parsedDate) + "\n");
                        simpleDateFormat.applyPattern(getResources().getString(R.string.image_info_date_time_format2));
                        date.append(simpleDateFormat.format(parsedDate) + "  ");
                        simpleDateFormat.applyPattern(getResources().getString(R.string.image_info_date_time_format3));
                        date.append(simpleDateFormat.format(parsedDate) + "  ");
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(date.toString())) {
                    mTvDate.setText(date.toString());
                    mLayoutDate.setVisibility(View.VISIBLE);
                }
                StringBuilder name = new StringBuilder();
                if (!TextUtils.isEmpty(info.name)) {
                    name.append(info.name + "\n");
                }
                // Dimensions are added only when both are present, e.g. width "4032" and height
                // "3024" give "4032x3024  ".
                if (!TextUtils.isEmpty(info.width) && !TextUtils.isEmpty(info.height)) {
                    name.append(info.width);
                    name.append("x");
                    name.append(info.height);
                    name.append("  ");
                }
                try {
                    if (!TextUtils.isEmpty(info.filesize)) {
                        name.append(String.format("%.2f", Float.valueOf(info.filesize) / 1024 / 1024) + "MB");
                    }
                }catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(name.toString())) {
                    mTvName.setText(name.toString());
                    mLayoutName.setVisibility(View.VISIBLE);
                }
                // The camera row puts the model on its own line, then aperture, focal length and
                // ISO, each followed by two spaces; isoSpeedRatings "200" shows as "ISO200  ".
                StringBuilder camera = new StringBuilder();
                if (!TextUtils.isEmpty(info.model)) {
                    camera.append(info.model + "\n");
                }
                if (!TextUtils.isEmpty(info.fNumber)) {
                    camera.append(info.fNumber + "  ");
                }
                if (!TextUtils.isEmpty(info.focalLength)) {
                    camera.append(info.focalLength + "  ");
                }
                if (!TextUtils.isEmpty(info.isoSpeedRatings)) {
                    camera.append("ISO" + info.isoSpeedRatings + "  ");
                }
                if (!TextUtils.isEmpty(camera.toString())) {
                    mTvCamera.setText(camera.toString());
                    mLayoutCamera.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // Same code-to-alert mapping as the video request, using mContext, which is this
                // activity.
                if (code == -2) {
                    ParentApp.showAlert(mContext, R.string.alert_server_no_response, false);
                    return;
                } else if (code == -1) {
                    ParentApp.showAlert(mContext, R.string.alert_network_error, false);
                    return;
                }
                ParentApp.showGeneralAlert(mContext, code, message, false);
            }
        });
    }

    /**
     * Handles the up arrow enabled in onCreate by closing the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no listener event is delivered to a destroyed
        // activity.
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // Only a failed renewal closes the screen. isAppResume is not consulted.
        if (!success) {
            finish();
        }
    }

    /**
     * No-relation events are ignored here, so this screen stays open.
     */
    @Override
    public void onNoRelation(Child child) {

    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // isForceUpgrade is passed straight through, so the dialog decides whether the upgrade can
        // be skipped.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
