/*
 * Push payloads arrive in onMessageReceived, are checked against the message list held by
 * ParentApp, and go to sendNotification with code 2, which parses them as JSON through
 * GcmRegistration.GetJsonMap. A payload is acted on only when a current user is set and its
 * user_login matches, ignoring case, the login name of some entry in ParentApp's myself list. If
 * the app is in the foreground with the screen on, the notice fields go out as an in-package
 * broadcast. Otherwise a system notification is posted, and tapping it relaunches the app with the
 * same fields. A pending count in payloads without a service name updates the launcher badge and
 * is stored.
 */
package org.lanvalix.mmct.parentapp.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import java.util.List;
import java.util.Map;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.NotificationMessage;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.utils.BadgeUtils;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

/**
 * Receives push messages and turns a matching payload either into an in-app broadcast or a system
 * notification. The one service declared for Firebase's messaging events, it handles a new token
 * as MyInstanceIDListenerService does.
 */
public class FcmIntentService extends MyInstanceIDListenerService {
    /**
     * Fetched from the system service each time the system-notification path runs.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onDeletedMessages() {
        // Codes 0 and 1 only log the text; nothing is shown to the user.
        sendNotification("Deleted messages on server: ", 1);
    }

    @Override
    public void onMessageSent(String s) {
        sendNotification("Deleted messages on server: ", 1);
        // Base class handling still runs after the log call.
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        // Logged through the code-0 path, so no notification results.
        sendNotification("Send error: " + s, 0);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        // Only the "payload" entry of the data map is handled; a message without it, or with it
        // empty, is just logged.
        if (data != null && !TextUtils.isEmpty(data.get("payload"))) {
            String text = data.get("payload");

            // Guards against duplicate delivery: a payload string already recorded in ParentApp's
            // list is dropped before it can notify twice. The null check lets the payload through
            // when no list is held.
            if(ParentApp.getInstance().getGCMMessages() != null && ParentApp.getInstance().getGCMMessages().contains(text))
                return;

            // Recorded before handling, so a redelivery of the same text is ignored even if
            // handling below returns early or finds no matching account.
            ParentApp.getInstance().addGCMMessages(text);

            sendNotification(text, 2);
            Logger.i("Received: "+text);
        } else {
            Logger.i("payload is empty");
        }

    }

    /**
     * Dispatches on check: 0 and 1 only log msg, 2 treats msg as a JSON payload, and any other
     * value does nothing. For 2, nothing is shown or stored unless the JSON parses and its login
     * name matches a known account.
     */
    private void sendNotification(String msg, int check) {
        switch (check) {
            case 1:
            case 0:
                Logger.i(msg);
                return;
            case 2:
                boolean isLoginNameMatch = false;
                // GetJsonMap returns null for text that is not a JSON object, and a null map skips
                // all handling below.
                Map<String, String> map = GcmRegistration.getInstance().GetJsonMap(msg);
                if (map != null && ParentApp.getInstance().getMyselfList() != null) {
                    String loginName = map.get(NotificationMessage.user_login.toString());
                    List<Parent> myselfList = ParentApp.getInstance().getMyselfList();
                    // Compares lowercased names, so "ABC" in the payload matches "abc" in the
                    // list. The loop runs to the end, but once the flag is set it stays true.
                    for (int i = 0; i < myselfList.size(); i++) {
                        if (loginName != null && loginName.toLowerCase().equals(myselfList.get(i).getLoginName().toLowerCase())) {
                            isLoginNameMatch = true;
                        }
                    }
                }
                // A payload for an account that does not match, or one that arrives with no
                // current user, is ignored without any log entry.
                if (map != null && ParentApp.getInstance().getMyself() != null
                        && isLoginNameMatch) {

                    String serviceName = map.get(NotificationMessage.service_name.toString());
                    // Missing or empty fields become "", so every extra put below is a non-null
                    // string.
                    String noticeTypeId = TextUtils.isEmpty(map.get(NotificationMessage.notice_typeid
                            .toString())) ? "" : map.get(NotificationMessage.notice_typeid
                            .toString());
                    String noticeId = TextUtils.isEmpty(map.get(NotificationMessage.notice_id
                            .toString())) ? "" : map.get(NotificationMessage.notice_id
                            .toString());
                    String studentId = TextUtils.isEmpty(map.get(NotificationMessage.student_id
                            .toString())) ? "" : map.get(NotificationMessage.student_id
                            .toString());
                    String title = TextUtils.isEmpty(map.get(NotificationMessage.notice_title
                            .toString())) ? "" : map.get(NotificationMessage.notice_title
                            .toString());
                    String content = TextUtils.isEmpty(map.get(NotificationMessage.notice_content
                            .toString())) ? "" : map.get(NotificationMessage.notice_content
                            .toString());
                    String type = TextUtils.isEmpty(map.get(NotificationMessage.type.toString())) ? "" : map.get(NotificationMessage.type.toString());

                    // Sets the auto-enter flag in shared preferences before either delivery path
                    // runs; GcmRegistration.getIsAuto reads it back.
                    GcmRegistration.storeIsAuto(this, true);

                    PowerManager powerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
                    // The broadcast path is used only when all three tests pass. If the app is in
                    // the background, the screen is off, or no PowerManager is returned, a system
                    // notification is posted instead.
                    if (CommonUtils.isRunningForeground(ParentApp.getInstance())
                            && null != powerManager
                            && powerManager.isScreenOn()) {

                        Intent intent = new Intent();
                        // setPackage limits delivery to receivers inside the app's own package.
                        intent.setPackage("com.pccw.hktedu.parentapp");
                        intent.putExtra(NotificationMessage.notice_title.toString(), title);
                        intent.putExtra(NotificationMessage.notice_content.toString(), content);
                        intent.putExtra(NotificationMessage.student_id.toString(), studentId);
                        intent.putExtra(NotificationMessage.notice_typeid.toString(), noticeTypeId);
                        intent.putExtra(NotificationMessage.notice_id.toString(), noticeId);
                        intent.putExtra(NotificationMessage.service_name.toString(), serviceName);
                        intent.putExtra(NotificationMessage.type.toString(), type);
                        // Same string as GcmRegistration.NOTIFICATION_ALERT, so receivers
                        // registered for that constant get this broadcast.
                        intent.setAction("org.lanvalix.mmct.parentapp.notice");

                        sendBroadcast(intent);

                        Logger.i("running in foreground");

                    } else {

                        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The launch intent carries the notice fields back into the app when the
                        // notification is tapped. Unlike the broadcast, it carries no title or
                        // content.
                        Intent notchIntent = getPackageManager().getLaunchIntentForPackage("com.pccw.hktedu.parentapp");
                        // Same string as GcmRegistration.NOTIFICATION_ALERT_ACTION.
                        notchIntent.setAction("org.lanvalix.mmct.parentapp.notice.action");
                        notchIntent.putExtra(NotificationMessage.notice_typeid.toString(), noticeTypeId);
                        notchIntent.putExtra(NotificationMessage.notice_id.toString(), noticeId);
                        notchIntent.putExtra(NotificationMessage.service_name.toString(), serviceName);
                        notchIntent.putExtra(NotificationMessage.student_id.toString(), studentId);
                        notchIntent.putExtra(NotificationMessage.type.toString(), type);
                        // The current time cast to int serves as both the PendingIntent request
                        // code and the notification id. Each notice therefore gets its own entry,
                        // and FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
                        int requestID = (int) System.currentTimeMillis();


                        // The channel id passed here must equal the id of the channel created
                        // below, or the notification is not shown on Android 8 and later.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder( this, "com.pccw.hktedu.parentapp")
                                        .setSmallIcon(R.drawable.ic_launcher_new)
                                        .setContentTitle(title)
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                                        .setContentText(content)
                                        .setOnlyAlertOnce(true)
                                        .setAutoCancel(true)
                                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                                        .setPriority(NotificationManager.IMPORTANCE_HIGH)
                                        .setTicker(content);
                        builder.setContentIntent(PendingIntent.getActivity(this, requestID,
                                        notchIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        Notification notification = builder.build();
                        // Creating a channel whose id already exists does not reset its settings,
                        // so this can run on every notice.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = new NotificationChannel("com.pccw.hktedu.parentapp", "notification", NotificationManager.IMPORTANCE_DEFAULT);
                            mNotificationManager.createNotificationChannel(channel);
                        }
                        mNotificationManager.notify(requestID, notification);
                    }

                    // Only notices without a service name update the pending count. A value that
                    // is not an integer is logged and leaves both the badge and the stored count
                    // unchanged.
                    if (TextUtils.isEmpty(serviceName)) {
                        String pendingString = map.get(NotificationMessage.no_of_pending
                                .toString());
                        if (!TextUtils.isEmpty(pendingString)) {
                            try {
                                int pendingCount = Integer.parseInt(pendingString);
                                // Badge and stored count are set together: "3" shows 3 on the
                                // launcher, and getNoOfPending later returns 3.
                                BadgeUtils.setBadge(this, pendingCount);
                                GcmRegistration.getInstance().storeNoOfPending(this, pendingCount);
                            } catch (NumberFormatException e) {
                                Logger.e("no of pendig is error");
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return;
            default:
                return;
        }
    }
}
