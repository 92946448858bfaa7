/*
 * Shows one calendar event taken from the launching Intent, and optionally a file attached to it.
 * onCreate reads the event and child extras and fills the screen in one of two ways: a stack of
 * generated text views, or the fixed fields of the layout. If the event carries an attachment id,
 * onCreate parses itemid and sid from it, asks the portal adapter for item info, and shows either
 * a tappable image or a file row whose tap downloads on a worker thread with its own Looper.
 * mDialog and downloadThread are shared by these steps and cleaned up in onDestroy, while
 * mShowCreate, set in onCreate, decides whether onCreateOptionsMenu adds the create-note action.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.EventCustomizedTime;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.xml.ItemInfo;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.DownHandler;
import org.lanvalix.mmct.parentapp.utils.DownloadService;
import org.lanvalix.mmct.parentapp.utils.EventUtils;

/**
 * The three ParentAppListener callbacks at the end close the screen or show a dialog in response
 * to session renewal, lost child relation and upgrade checks.
 */
public class EventDetailActivity extends Activity implements ParentApp.ParentAppListener {

    private Child mChild;
    private Event mEvent;
    /**
     * Set during onCreate, which runs before the options menu is built, so onCreateOptionsMenu
     * sees the final value.
     */
    private boolean mShowCreate = false;

    private LinearLayout mllAttachmentLabel;
    /**
     * A single slot shared by the attachment lookup dialog and each download dialog; every new
     * dialog replaces the reference, so later dismiss calls reach only the latest one.
     */
    private AlertDialog mDialog;
    /**
     * Cleared and refilled for events of the fifth type; its measured width also sizes the
     * attachment image.
     */
    private LinearLayout mInfoLayout;
    private FrameLayout mflAttachment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.hint_event_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_event_detail);

        // When these extras are missing, mEvent is null and the whole body below is skipped, so
        // the layout stays as inflated.
        mEvent = getIntent().getParcelableExtra("key.calendar.event");
        mChild = getIntent().getParcelableExtra("key.child");
        mInfoLayout = (LinearLayout) findViewById(R.id.ll_info_layout);
        TextView nameTextView = (TextView) findViewById(R.id.tv_event_name);
        TextView typeTextView = (TextView) findViewById(R.id.tv_event_type);
        TextView startDayTitle = (TextView) findViewById(R.id.tv_start_date_title);
        TextView endDayTitle = (TextView) findViewById(R.id.tv_end_date_title);
        TextView startDayTextView = (TextView) findViewById(R.id.tv_start_date);
        TextView endDayTextView = (TextView) findViewById(R.id.tv_end_date);
        TextView timeTextView = (TextView) findViewById(R.id.tv_time);
        TextView venueTextView = (TextView) findViewById(R.id.tv_venue);
        WebView descriptionWebView = (WebView) findViewById(R.id.web_description);
        mllAttachmentLabel = (LinearLayout) findViewById(R.id.ll_event_attachment);
        mflAttachment = (FrameLayout) findViewById(R.id.fl_attachment);

        boolean isZh = CommonUtils.isZh();
        // The date and time formats are chosen once, so every date and time text on this screen
        // uses the same locale.
        SimpleDateFormat dateFormat = isZh ? CommonUtils.dateFormatZh : CommonUtils.dateFormat;
        SimpleDateFormat timeFormat = isZh ? CommonUtils.timeFormatZh : CommonUtils.timeFormat;
        Resources resources = getApplicationContext().getResources();
        // The two arrays are parallel: entry i of the type array is shown as entry i of the name
        // array in the lookup loop below.
        String[] eventTypeArray = resources.getStringArray(R.array.event_type_array);
        String[] eventNameArray = resources.getStringArray(R.array.event_name_array);
        if (mEvent != null) {
            // Events whose type equals the fifth entry replace the fixed layout contents with
            // plain text views, added in this order: name, date, repeat or time line, venue.
            if (mEvent.getType().equals(eventTypeArray[4])){
                mInfoLayout.removeAllViews();

                mInfoLayout.addView(createTextView(mEvent.getName()));

                // Date
                String[] dateStrs = getIntent().getStringArrayExtra("key_calendar_click_date");
                // Entry 0 of the caller's date strings is shown on its own and entry 1 is joined
                // with the times; without the extra, both become empty strings so the
                // concatenations below still work.
                if(dateStrs != null){
                    mInfoLayout.addView(createTextView(dateStrs[0]));
                } else {
                    dateStrs = new String[]{"", ""};
                }

                // The start and end are each formatted with timeFormat and joined by a hyphen.
                String timeStr = CommonUtils.getDateFormat(timeFormat, mEvent.getTimestart()) + "-" + CommonUtils.getDateFormat(timeFormat, mEvent.getTimeend());

                // A non-empty rrule marks a repeating event, which gets a repeat label plus a line
                // whose prefix depends on the parsed interval.
                if(!TextUtils.isEmpty(mEvent.getRrule())){
                    // Repeat
                    mInfoLayout.addView(createTextView(getResources().getString(R.string.hint_activity_event_repeat)));


                    int interval = EventUtils.parseRepeatEventRule(mEvent.getRrule()).getInterval();
                    String repeatStr = "";

                    // An interval above 1 picks the alternate prefix, and 1 or less picks the
                    // every prefix; for example, interval 2 gives the alternate string +
                    // dateStrs[1] + two spaces + timeStr.
                    if(interval > 1){
                        repeatStr = getResources().getString(R.string.hint_activity_event_alternate) + dateStrs[1] + "  " +  timeStr;
                    }else{
                        repeatStr = getResources().getString(R.string.hint_activity_event_every) +  dateStrs[1] + "  " + timeStr;
                    }
                    mInfoLayout.addView(createTextView(repeatStr));



                }else {

                    // For a one-off event, the date part and the time range are separated by two
                    // spaces.
                    String dateTimeStr =  dateStrs[1] + "  " + timeStr;
                    mInfoLayout.addView(createTextView(dateTimeStr));
                }
                // Venue
                mInfoLayout.addView(createTextView(mEvent.getVenue()));


            }else {
                // Only the value 1 marks a whole-day event; any other value is treated as timed.
                boolean isWholeDay = mEvent.getIswholeday() == 1;

                nameTextView.setText(mEvent.getName(this));
                // Stops at the first matching type; if none matches, typeTextView keeps its layout
                // text.
                for (int i = 0; i < eventTypeArray.length; i++) {
                    if (mEvent.getDisplayType().equals(eventTypeArray[i])) {
                        typeTextView.setText(eventNameArray[i]);
                        break;
                    }
                }

                // displaytimestart is preferred when non-zero; a zero value falls back to
                // timestart.
                startDayTextView.setText(CommonUtils.getDateFormat(dateFormat, mEvent.getDisplaytimestart() != 0 ? mEvent.getDisplaytimestart() : mEvent.getTimestart()));
                if (isWholeDay) {
                    // Subtracting one moves an end value that lies exactly on a day boundary back
                    // into the previous day, so a whole-day event ending at midnight shows its
                    // last covered day.
                    endDayTextView.setText(CommonUtils.getDateFormat(dateFormat, mEvent.getTimeend() - 1));
                } else {
                    endDayTextView.setText(CommonUtils.getDateFormat(dateFormat, mEvent.getTimeend()));
                }

                if (isWholeDay) {
                    timeTextView.setText(getString(R.string.hint_event_whole_day));
                } else {
                    String timeStr = CommonUtils.getDateFormat(timeFormat, mEvent.getTimestart()) + "-" + CommonUtils.getDateFormat(timeFormat, mEvent.getTimeend());
                    timeTextView.setText(timeStr);
                }
                venueTextView.setText(mEvent.getVenue());
                // Tapped links are handed to an external viewer through ACTION_VIEW, and returning
                // true stops the WebView from navigating itself.
                descriptionWebView.setWebViewClient(new WebViewClient() {
                    @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    return true;
                }
            });
                if (mEvent.getType().equals(eventTypeArray[4]) && TextUtils.isEmpty(mEvent.getRrule())) {
                EventCustomizedTime customizedTime = mEvent.getCustomizedTime();
                StringBuilder timeStrBuilder = new StringBuilder();
                List<String> timeList;
                if (isZh) {
                    timeList = customizedTime.getC_detail_time();
                } else {
                    timeList = customizedTime.getE_detail_time();
                }
                // The lines are joined with newlines, with none after the last.
                for (int i = 0; i < timeList.size(); i++) {
                    timeStrBuilder.append(timeList.get(i));
                    if (i != timeList.size() - 1) {
                        timeStrBuilder.append("\n");
                    }
                }
                // The content is base64-encoded and loaded with the "base64" encoding, so
                // characters such as '#' or '%' are not read as URL syntax by loadData.
                descriptionWebView.loadData(Base64.encodeToString(timeStrBuilder.toString().getBytes(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
            } else if (!TextUtils.isEmpty(mEvent.getDescription())) {
                // Description HTML is loaded only when non-empty; otherwise the WebView stays
                // blank.
                descriptionWebView.loadData(Base64.encodeToString(mEvent.getDescription().getBytes(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
            }
            }


            // A non-empty uhubfileid means the event has an attachment; a non-cancelable progress
            // dialog covers the lookup until a callback dismisses it.
            if(!TextUtils.isEmpty(mEvent.getUhubfileid())){
                mDialog = ProgressDialog.show(this, null, null, true, false);
                mDialog.setContentView(R.layout.progressdialog);
                // Outside production, the scheme is rewritten in the stored id itself, so the
                // parsing, image load and download below all use the http form.
                if (!ParentApp.getInstance().isProductionEnvironment()) {
                    mEvent.setUhubfileid(mEvent.getUhubfileid().replace("https://", "http://"));
                }
                final String[] key = {"itemid", "sid"};
                // For example, "...?itemid=12&sid=ab" yields {"12", "ab"}; a missing key yields
                // null, which takes the else branch that only dismisses the dialog.
                String[] split = splitUrlParams(key, mEvent.getUhubfileid());
                if (null != split && 2 == split.length) {
                    ParentApp.getPortalAdapter().itemInfo(split[0], split[1], new PortalAdapter.PortalCallback<ItemInfo>() {
                        @Override
                        public void onSuccess(final ItemInfo remoteData) {
                            mllAttachmentLabel.setVisibility(View.VISIBLE);
                            // The literal is compared first, so a null mediatype falls into the
                            // file branch instead of throwing.
                            if ("PHOTO".equals(remoteData.getItem().mediatype)) {
                                LayoutInflater layoutInflater = LayoutInflater.from(EventDetailActivity.this);
                                // Inflating with mflAttachment as root attaches the view and
                                // returns that root, so findViewById searches inside the
                                // container.
                                ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.item_event_attachment, mflAttachment).findViewById(R.id.iv_event_attachment);
                                // The image is requested at the info layout's measured width.
                                CommonUtils.loadImage(EventDetailActivity.this, imageView, mEvent.getUhubfileid(), mInfoLayout.getMeasuredWidth(), false, null);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(EventDetailActivity.this, MediaBrowserActivity.class);
                                        intent.putExtra("key.url", mEvent.getUhubfileid());
                                        intent.putExtra("key.display.resolution", 1000);
                                        startActivity(intent);
                                    }
                                });
                                DialogUtils.dismiss(EventDetailActivity.this.mDialog);
                            } else {
                                // Every non-photo item is shown as a row with the PDF icon and the
                                // item name.
                                View view = View.inflate(EventDetailActivity.this, R.layout.list_item_attachment, null);
                                ImageView image_file_type = (ImageView)view.findViewById(R.id.image_file_type);
                                image_file_type.setImageResource(R.drawable.filetype_pdf);
                                TextView text_file_name = (TextView)view.findViewById(R.id.text_file_name);
                                text_file_name.setText(remoteData.getItem().name);
                                mflAttachment.addView(view);
                                DialogUtils.dismiss(EventDetailActivity.this.mDialog);
                                view.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Each tap opens a new dialog and starts a new worker,
                                        // replacing both mDialog and downloadThread.
                                        EventDetailActivity.this.mDialog = ProgressDialog.show(EventDetailActivity.this, null, null, true, false);
                                        EventDetailActivity.this.mDialog.setContentView(R.layout.progressdialog);
                                        EventDetailActivity.this.downloadThread = new Thread(new Runnable() {
                                            public void run() {
                                                // Prepares a Looper for this worker thread;
                                                // Looper.loop below keeps it handling download
                                                // messages until the finish or error cases quit the
                                                // handler's looper.
                                                Looper.prepare();
                                                new DownloadService(new DownHandler(EventDetailActivity.this) {
                                                    public void handleMessage(Message msg) {
                                                        super.handleMessage(msg);
                                                        switch (msg.what) {
                                                            // The init and progress states need no action here.
                                                            case DownloadService.DOWNLOAD_STATE_INIT:
                                                                break;
                                                            case DownloadService.DOWNLOAD_STATE_UPDATE_VIEW:
                                                                break;
                                                            case DownloadService.DOWNLOAD_STATE_FINISH:
                                                            case DownloadService.DOWNLOAD_STATE_EXIST:
                                                                // The file is opened only when a path is present;
                                                                // the MIME type is "application/" plus the
                                                                // lowercased extension, so "PDF" gives
                                                                // application/pdf.
                                                                String path = msg.getData().getString("download file path");
                                                                if (!TextUtils.isEmpty(path)) {
                                                                    DialogUtils.dismiss(EventDetailActivity.this.mDialog);
                                                                    CommonUtils.openFile(EventDetailActivity.this, new File(path), "application/" + remoteData.getItem().extension.toLowerCase());
                                                                }
                                                                getLooper().quit();
                                                                break;
                                                            case DownloadService.DOWNLOAD_STATE_EXCEPTION:
                                                            // Both the exception and error states dismiss the
                                                            // dialog and show the network error alert.
                                                            case DownloadService.DOWNLOAD_STATE_ERROR:
                                                                DialogUtils.dismiss(EventDetailActivity.this.mDialog);
                                                                ParentApp.showAlert(EventDetailActivity.this, R.string.alert_network_error, false);
                                                                getLooper().quit();
                                                                break;
                                                        }
                                                    }
                                                }).download(EventDetailActivity.this.mEvent.getUhubfileid(), remoteData.getItem().name, null );
                                                // Blocks here, dispatching handler messages, until
                                                // getLooper().quit() is called.
                                                Looper.loop();
                                            }
                                        });
                                        EventDetailActivity.this.downloadThread.start();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int errCode, String msg) {
                            // On failure the dialog is dismissed and the attachment area gets no
                            // content.
                            DialogUtils.dismiss(mDialog);
                        }
                    });
                } else {
                    DialogUtils.dismiss(mDialog);
                }

            }else{
                // INVISIBLE keeps the label's space in the layout, unlike GONE.
                mllAttachmentLabel.setVisibility(View.INVISIBLE);
            }

            // The create action is offered for every type except the seventh entry of the type
            // array.
            if (!eventTypeArray[6].equals(mEvent.getType())) mShowCreate = true;
        }


    }


    /**
     * Builds the text views that the fifth-type branch stacks into mInfoLayout, all with the same
     * shared style.
     */
    private TextView createTextView(String str){
        TextView textView = new TextView(this);
        textView.setTextAppearance(this, R.style.event_detail_text_style);
        textView.setText(str);
        return textView;

    }
    /**
     * Holds the most recent download worker so onDestroy can interrupt it.
     */
    private Thread downloadThread;
    /**
     * Returns the value after "key=" up to the next '&', or to the end of the URL. For example,
     * "x?itemid=12&sid=ab" gives {"12", "ab"}. Returns null if no keys are given or a key is absent.
     */
    private String[] splitUrlParams(String[] key, String url){
        String[] result = null;
        if(key != null && key.length > 0){
            result = new String[key.length];
            // If a key is absent, str[1] throws. The exception is caught and null is returned.
            try{
                for(int i = 0; i < key.length; i++){
                    // The text after the first "key=" becomes str[1]; a key that is not present
                    // leaves only str[0].
                    String[] str = url.split(key[i] + "=");
                    int idx = str[1].indexOf("&");
                    if(-1 == idx){
                        idx = str[1].length();
                    }
                    result[i] = str[1].substring(0, idx);
                }
            }catch (Exception e){
                e.printStackTrace();
                result = null;
            }
        }
        return result;

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when onCreate set mShowCreate.
        if (mShowCreate) getMenuInflater().inflate(R.menu.event_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Dismisses whichever dialog is current and interrupts the latest download worker before
        // the activity goes away.
        DialogUtils.dismiss(mDialog);
        if(downloadThread != null){
            downloadThread.interrupt();
            downloadThread = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_event_detail_create:
                // Forwards the same child and event extras, under the same keys that started this
                // activity.
                Intent intent = new Intent(this, CreateNoteActivity.class);
                intent.putExtra("key.child", mChild);
                intent.putExtra("key.calendar.event", mEvent);
                startActivity(intent);
                return true;

            // The up/home button simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {

        // A failed session renewal returns RESULT_CANCELED to the caller and closes the screen; a
        // successful one changes nothing.
        if(!success) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child child) {
        // Closes the screen when the child is no longer related to this account.
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // Delegates to the app's upgrade dialog, passing along whether the upgrade is forced.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
