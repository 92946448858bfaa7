/*
 * Keeps the push token and related flags in the private HKTEParent shared preferences, and keeps
 * the backend in step with them. operateInBackground is the entry point. For UNREGISTER it clears
 * the stored token and tells the backend. For REGISTER it asks Firebase for the current token and
 * then, on a separate thread, registers it, replaces the old one, or only refreshes the stored
 * version data. A token is written locally only after the backend replies with resultCode 0, or
 * when the app or SDK version stored with it is stale. The same preferences file also holds the
 * pending count, the auto-enter flag and notice and student ids.
 */
package org.lanvalix.mmct.parentapp.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.lanvalix.mmct.parentapp.model.NotificationMessage;
import org.lanvalix.mmct.parentapp.model.portal.ServerClient;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with no fields of its own; all state lives in shared preferences.
 */
public class GcmRegistration {
    /**
     * Extra key under which RealTimeNoticeActivity reads the JSON notice text.
     */
    public static final String JSON_MESSAGE = "JSONMessage";
    /**
     * Name of the private preferences file used by every store and get method here.
     */
    public static final String HKTEPARENT = "HKTEParent";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_SDK_VERSION = "sdkVersion";
    public static final String REGISTER = "Register";
    public static final String UNREGISTER = "Unregister";
    /**
     * Action strings for the foreground broadcast and the notification tap intent;
     * FcmIntentService writes the same literals.
     */
    public static final String NOTIFICATION_ALERT = "org.lanvalix.mmct.parentapp.notice";
    public static final String NOTIFICATION_ALERT_ACTION = "org.lanvalix.mmct.parentapp.notice.action";
    public static final String AUTO_ENTER_TAG = "auto_enter";
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static GcmRegistration instance;

    private GcmRegistration() {
    }

    public static GcmRegistration getInstance() {
        if (instance == null) {
            instance = new GcmRegistration();
        }
        return instance;
    }

    /**
     * Returns true only when Play services is available. Otherwise it shows the library's
     * resolution dialog if the user can fix the problem, or logs that the device is unsupported,
     * and returns false in both cases.
     */
    public boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Logger.e("This device is not supported.");
        }
        return false;
    }

    /**
     * Returns the empty string when no token is stored; operateInBackground treats that as no
     * prior registration.
     */
    public String getRegistrationId(Context context) {
        String registrationId = getGcmPreferences(context).getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logger.i("Registration not found.");
            return "";
        }

        return registrationId;
    }

    /**
     * Saves the token together with the app version code and SDK level at the time of saving.
     * operateInBackground compares these later to decide whether the stored record needs
     * refreshing.
     */
    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = CommonUtils.getAppVersion(context);
        String sdkVersion = android.os.Build.VERSION.SDK;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putString(PROPERTY_SDK_VERSION, sdkVersion);
        editor.commit();
    }

    /**
     * Removes only the token and keeps the stored app and SDK versions, so a later REGISTER with
     * no local token sends a fresh registration.
     */
    public void clearRegistrationId(Context context) {
        SharedPreferences prefs = getGcmPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_REG_ID);
        editor.commit();
    }

    private SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences(HKTEPARENT, Context.MODE_PRIVATE);
    }

    /**
     * Builds the request parameters. oldtoken is left out when oldToken is empty, and role is "1"
     * for a parent account and "2" otherwise; for example, isParentGCM false gives role=2.
     */
    private HashMap<String, String> getPostDate(String apiUsername, String apiPassword,
                                                String oldToken, String token, String userId,
                                                String deviceType, String serviceName,
                                                boolean isParentGCM) {
        HashMap<String, String> datas = new HashMap<>();
        datas.put("apiusername", apiUsername);
        datas.put("apipassword", apiPassword);
        if (!TextUtils.isEmpty(oldToken)) {
            datas.put("oldtoken", oldToken);
        }
        datas.put("token", token);
        datas.put("userid", userId);
        datas.put("devicetypeid", deviceType);
        datas.put("servicename", serviceName);
        datas.put("role", String.valueOf(isParentGCM ? 1 : 2));
        return datas;
    }

    /**
     * operation must be REGISTER or UNREGISTER and not null. Any other string does nothing.
     */
    public void operateInBackground(boolean isParentGCM, Context context, String userAccount, String
            operation) {
        // Copied into finals so the anonymous task and listener can capture them.
        final boolean isParent = isParentGCM;
        final String userId = userAccount;
        final Context mycontext = context;
        final String myOperation = operation;
        // The task reads preferences and starts the token request. The Firebase token arrives
        // later on the completion listener, and onPostExecute does nothing with the returned text.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // One-element array so the listener callback can write the message; a captured
                // local could not be reassigned.
                final String[] msg = {""};
                try {
                    // Read once before either branch; the REGISTER listener compares the fresh
                    // token against this snapshot.
                    String localRegid = getRegistrationId(mycontext);
                    // A null operation makes equals throw, and the catch below logs it.
                    if (myOperation.equals(UNREGISTER)) {
                        // Nothing is sent when no token is stored. The local token is cleared
                        // before the backend call, so it is gone even if that call fails.
                        if (!TextUtils.isEmpty(localRegid)) {
                            clearRegistrationId(mycontext);
                            sendUnregisterToBackend(localRegid, userId, isParent);
                        }
                    } else if (myOperation.equals(REGISTER)) {
                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                    @Override
                                    public void onComplete(Task<String> task) {
                                        // A failed token fetch is only logged, and no stored state
                                        // changes.
                                        if (!task.isSuccessful()) {
                                            Log.w("GCMRegistration", "Fetching FCM registration token failed", task.getException());
                                            return;
                                        }

                                        // Get new FCM registration token
                                        String token = task.getResult();
                                        msg[0] = "Device registered, registration ID=" + token + "SenderId : " + ServerClient.getSenderId();
                                        int storedVersion = getGcmPreferences(mycontext)
                                                .getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
                                        int currentVersion = CommonUtils.getAppVersion(mycontext);
                                        String storedSdk = getGcmPreferences(mycontext)
                                                .getString(PROPERTY_SDK_VERSION, "");
                                        String currentSdk = android.os.Build.VERSION.SDK;
                                        // Network calls move to a new thread because a Task
                                        // completion listener added without an executor runs on
                                        // the main thread.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                // Three cases. With no stored token, it registers
                                                // fresh. With a different stored token, it asks the
                                                // backend to replace that token. With the same
                                                // token, it only rewrites preferences when the
                                                // stored app version or SDK is missing or differs;
                                                // for example, stored version 12 and current 13
                                                // rewrites the record without a backend call.
                                                if (TextUtils.isEmpty(localRegid)) {
                                                    sendRegistrationIdToBackend(token, userId, "",
                                                            mycontext, isParent);
                                                } else if (!TextUtils.isEmpty(localRegid) && !token.equals(localRegid)) {
                                                    sendRegistrationIdToBackend(token, userId, localRegid,
                                                            mycontext, isParent);
                                                } else if (storedVersion == Integer.MIN_VALUE
                                                        || TextUtils.isEmpty(storedSdk)
                                                        || storedVersion != currentVersion
                                                        || !storedSdk.equals(currentSdk)) {
                                                    storeRegistrationId(mycontext, token);
                                                }
                                            }
                                        }.start();
                                    }
                                });
                    }
                } catch (Exception ex) {
                    msg[0] = "Error :" + ex.getMessage();
                    Logger.e(ex.toString());
                }
                return msg[0];
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Registers regid, or replaces oldRegistration with it when that is non-empty. regid is stored
     * locally only when the reply's result has resultCode "0". Any error, including a malformed
     * reply, is logged and leaves preferences unchanged.
     */
    public void sendRegistrationIdToBackend(String regid, String userId, String oldRegistration,
                                            Context context, boolean isParentGCM) {
        // Passes "" as the old token so getPostDate leaves it out; the replace branch adds it
        // afterwards. Device type is fixed at 2.
        HashMap<String, String> parmas = getPostDate(ServerClient.getApiusername(),
                ServerClient.getApipassword(), "", regid, userId,
                String.valueOf(2),
                "hkte_parapp", isParentGCM);
        String method;
        if (TextUtils.isEmpty(oldRegistration)) {
            method = ServerClient.getRegisterMethod();
        } else {
            parmas.put("oldtoken", oldRegistration);
            method = ServerClient.getReplaceMethod();
        }
        try {
            JSONObject jObject = new JSONObject(ServerClient.doHttpsGet(parmas, "UTF-8", method));
            // The "result" value is read as text and parsed again to reach resultCode.
            Map<String, String> map = GetJsonMap(jObject.getString("result"));
            if (map.get("resultCode").equals("0")) {
                storeRegistrationId(context, regid);
                Logger.d("sendRegistrationIdToBackend:    regId : " + regid + "   userId : " + userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.toString());
        }
    }

    /**
     * Sends the unregister request and ignores the reply; failures are only logged.
     */
    public void sendUnregisterToBackend(String unregisterId, String userId, boolean isParentGCM) {
        try {
            HashMap<String, String> parmas = getPostDate(ServerClient.getApiusername(),
                    ServerClient.getApipassword(), "", unregisterId, userId,
                    String.valueOf(2),
                    "hkte_parapp", isParentGCM);
            ServerClient.doHttpsGet(parmas, "UTF-8",
                    ServerClient.getUnregisterMethod());
            Logger.d("sendUnregisterToBackend:    regId : " + unregisterId + "   userId : " + userId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.toString());
        }
    }

    /**
     * Flattens a JSON object into a string map via JSONUtils, and returns null instead of throwing
     * when the text is not a JSON object.
     */
    public Map<String, String> GetJsonMap(String json) {
        Map<String, String> map = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            map = JSONUtils.parseKeyAndValueToMap(jsonObject);
        } catch (JSONException e) {
            return null;
        }
        return map;
    }

    /**
     * Stores the pending count that FcmIntentService also puts on the badge; getNoOfPending
     * returns 0 until a value is stored.
     */
    public void storeNoOfPending(Context context, int noOfPending) {
        final SharedPreferences prefs = getGcmPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NotificationMessage.no_of_pending.toString(), noOfPending);
        editor.commit();
    }

    public int getNoOfPending(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        return prefs.getInt(NotificationMessage.no_of_pending.toString(), 0);
    }

    /**
     * The auto-enter flag reads false when never set; FcmIntentService sets it true whenever it
     * handles a matching notice.
     */
    public static void storeIsAuto(Context context, boolean isAuto) {
        final SharedPreferences prefs = context.getSharedPreferences(HKTEPARENT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AUTO_ENTER_TAG, isAuto);
        editor.commit();
    }

    public static boolean getIsAuto(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(HKTEPARENT,
                Context.MODE_PRIVATE);
        return prefs.getBoolean(AUTO_ENTER_TAG, false);
    }

    /**
     * Notice and student ids are stored as floats and read back as -1 when absent.
     */
    public static void storeNoticeId(Context context, float noticeId) {
        final SharedPreferences prefs = context.getSharedPreferences(HKTEPARENT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(NotificationMessage.notice_id.toString(), noticeId);
        editor.commit();
    }

    public static float getNoticeId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(HKTEPARENT,
                Context.MODE_PRIVATE);
        return prefs.getFloat(NotificationMessage.notice_id.toString(), -1.0f);
    }

    public static float getStudentId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(HKTEPARENT,
                Context.MODE_PRIVATE);
        return prefs.getFloat(NotificationMessage.student_id.toString(), -1.0f);
    }

    public static void storeStudentId(Context context, float studentId) {
        final SharedPreferences prefs = context.getSharedPreferences(HKTEPARENT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(NotificationMessage.student_id.toString(), studentId);
        editor.commit();
    }

}
