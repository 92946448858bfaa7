/*
 * Acts as the process-wide hub of the app. It picks one of four backend servers by a saved
 * pointer, or by the parentapp.server system property, and builds the shared PortalAdapter from
 * that choice. It also keeps the signed-in account, the list of saved accounts, pairing codes and
 * one notice pool per child. onCreate creates the static collections and the adapter, so the
 * static accessors that read them only work after it has run. Lifecycle callbacks track which
 * activities are started. When the first non-login activity starts, and then every 15 minutes
 * while any activity is started, the saved credentials are replayed through PortalAdapter.login;
 * the app also checks for a newer version and reports both results to the registered
 * ParentAppListener objects. Account records live in the default SharedPreferences, and passwords
 * are encrypted with EncryptUtil under a key taken from CommonUtils.getUniqueID.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.EventColor;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticePool;
import org.lanvalix.mmct.parentapp.model.NoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.SimpleNoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.TngAuth;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.portal.ServerClient;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.EncryptUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one instance per process, reachable through getInstance. It acts as its own
 * ActivityLifecycleCallbacks in addition to the anonymous counting callback that onCreate
 * registers first.
 */
public class ParentApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    
    /**
     * This is a prefix: the child id is appended, so child 5 is stored under
     * "key.school.news.latest.timestamp5".
     */
    private static final String KEY_SCHOOL_NEWS_LATEST_TIMESTAMP = "key.school.news.latest.timestamp";
    /**
     * Stores the current account as one comma-joined record; setMyself writes it and getMyself
     * parses it back by position.
     */
    private static final String KEY_MYSELF = "key.myself";
    private static final String KEY_MYSELF_PERMISSION = "key.myself.permission";
    private static final String KEY_MYSELF_HIDDEN_PERMISSION = "key.myself.hidddenpermission";
    /**
     * Stores every saved account as a fastjson array of Parent, with each password encrypted under
     * the current device key.
     */
    private static final String KEY_MYSELF_LIST = "key.myself.list";
    private static final String KEY_LOGIN_NAME = "key.login.name";
    private static final String KEY_TOOLTIPS_SHOWN_SET = "key.tooltips.shown.set";
    private static final String KEY_PAIRING_STATUS = "key.pairing.status";
    /**
     * Holds an index into serversInfo; when nothing is saved it is 0, which is the PROD row.
     */
    private static final String KEY_SERVER_POINTER = "key.server.pointer";
    /**
     * Once true, the saved passwords are known to use the key from getUniqueID(..., false), so
     * getMyself below API 29 no longer tries the other key first.
     */
    private static final String KEY_PASSWORD_ENCRYPTION_KEY_UPGRADED_INDICATOR = "KEY.Password.encryption.key.upgrade.indicator";
    
    public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com";
    /**
     * showUpgradeDialog opens one of these two pages, chosen by CommonUtils.isZh, when Google Play
     * services are not available.
     */
    public static final String PARENT_APP_LINK_ZH = "http://www.portal.example/chi/pands/parent.php";
    public static final String PARENT_APP_LINK_EN = "http://www.portal.example/eng/pands/parent.php";
    
    /**
     * Set in onCreate, so getAppCtx returns null before the application has been created.
     */
    private static Context mAppContext;
    /**
     * The constructor sets this only if it is still null, so the first instance stays the
     * singleton.
     */
    private static ParentApp app;
    private static final String PROD_SERVER_URL = "https://cls.portal.example";
    private static final String STAGING_SERVER_URL = "https://203.0.113.45";
    private static final String UAT_SERVER_URL = "https://cls.uat.portal.example";
    private static final String DEV_SERVER_URL = "http://10.87.60.168/clms3";
    private static final String PROD_CAMPUS_TV_SERVER_URL = "https://storage.portal.example/cloud";
    private static final String UAT_CAMPUS_TV_SERVER_URL = "http://storage.uat.portal.example/cloud";
    /**
     * A local run or test points the app at a server on this machine, e.g.
     * -Dparentapp.server=http://127.0.0.1:8080: it then serves the portal, the campus TV storage
     * (under /cloud), the attendance pages and the push and upgrade calls.
     */
    public static String getLocalServerUrl() {
        return System.getProperty("parentapp.server");
    }
    
    /**
     * Each row is one server: column 0 is the base URL and column 1 is the label that the
     * is*Environment checks and ServerClient use. The row index is the saved pointer, so
     * reordering the rows changes which server each saved pointer selects.
     */
    private final String serversInfo[][] = {{PROD_SERVER_URL, "PROD"},
            {UAT_SERVER_URL, "UAT"},
            {STAGING_SERVER_URL, "STAG"},
            {DEV_SERVER_URL, "DEV"}
    };
    
    /**
     * Filled from CommonUtils.getAppVersion in onCreate; checkVersionTask compares it with the
     * "version" the server reports.
     */
    private static int appVersion;
    /**
     * Holds the activities that are started and not yet stopped. An empty set means no screen is
     * visible, and both the renewal timer and onActivityStarted depend on that.
     */
    private static HashSet<Activity> runningActivitySet;
    /**
     * Receives the renewal, no-relation and upgrade events. Because it is a set, registering the
     * same listener twice still gives it one call per event.
     */
    private static HashSet<ParentAppListener> listenerSet;
    /**
     * Keyed by Child, so a lookup depends on Child's equals and hashCode; getNoticePool fills it
     * lazily.
     */
    private static HashMap<Child, NoticePool> childNoticePoolMap;
    /**
     * Maps a school code to its TngAuth. The value stays null until addPairingApiKey supplies one
     * for a code that was registered first.
     */
    private static HashMap<String, TngAuth> pairingInfoMap;
    /**
     * Keys have the form "<childUserId>_<noticeId>", and values are whatever time callers pass to
     * putSignTimestamp.
     */
    private static HashMap<String, Long> signNoticeTimestampMap;
    private static PortalAdapter portalAdapter;
    private static Timer timerRenewLogin;
    /**
     * Holds an offset in seconds that getCurrentServerTime adds to the local clock in seconds.
     */
    private static long serverTimeDiff;
    
    /**
     * A lazy cache of the signed-in account. getMyself fills it from preferences, setMyself
     * replaces it, and both methods synchronize on this instance.
     */
    private static Parent myself = null;
    private static ArrayList<Child> children;
    /**
     * The period is 900000 ms, that is 15 minutes, used both as the first delay and as the repeat
     * interval of timerRenewLogin.
     */
    private static final long PERIOD_RENEW_LOGIN = 15 * 60 * 1000;
    
    private volatile UpgradeStatus mStatus = UpgradeStatus.FINISHED; //当前版本升级状态
    /**
     * Stays UNDEFINED until setMyself sets YES or logout sets NO; hasLoggedIn only falls back to
     * reading preferences while it is UNDEFINED.
     */
    private static LoginState loginState = LoginState.UNDEFINED;
    /**
     * Gates only the periodic timer renewal. The renewal that runs when the app comes back to the
     * foreground ignores this flag.
     */
    private static boolean isRenewTaskEnabled = true;
    private List<String> mGCMMessages;
    /**
     * checkAppVersion uses this to skip the very first version check after the process starts,
     * then clears it.
     */
    private boolean isFirst = true;
    
    public static ParentApp getInstance() {
        return app;
    }
    
    /**
     * 获取整个Application的context
     */
    public static Context getAppCtx() {
        return mAppContext;
    }
    
    /**
     * mGCMMessages is created here rather than in onCreate, so addGCMMessages works even on an
     * instance that has not been created yet.
     */
    public ParentApp() {
        mGCMMessages = new ArrayList<>();
        if (app == null) {
            app = this;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Counts started minus stopped activities into appCount. This callback is separate from
        // the lifecycle methods of this class, which track the activity sets.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            
            }
            
            @Override
            public void onActivityStarted(Activity activity) {
                appCount++;
            }
            
            @Override
            public void onActivityResumed(Activity activity) {
            
            }
            
            @Override
            public void onActivityPaused(Activity activity) {
            
            }
            
            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
            }
            
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            
            }
            
            @Override
            public void onActivityDestroyed(Activity activity) {
            
            }
        });
        // Assigned before anything else that may call getAppCtx during the rest of onCreate.
        mAppContext = getApplicationContext();
        // This adapter tags output "SMART_SCHOOL", and its isLoggable answers false for every
        // priority, so Logger calls produce no output through it.
        Logger.addLogAdapter(new AndroidLogAdapter(
                PrettyFormatStrategy.newBuilder()
                        .tag("SMART_SCHOOL")
                        .build()
        ) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
        // ServerClient receives the current server label, such as "PROD", rather than a URL.
        ServerClient.setGcmServerUrl(getCurrentServerLabel());
        appVersion = CommonUtils.getAppVersion(getApplicationContext());
        // Both URLs come from the saved pointer or the local override; switchToNextServer later
        // updates the same adapter instead of replacing it.
        portalAdapter = new PortalAdapter(getCurrentServerUrl(), getCurrentUhubServerUrl());
        // These collections are created only here, so the static methods that touch them need
        // onCreate to have run first.
        runningActivitySet = new HashSet<Activity>();
        listenerSet = new HashSet<ParentAppListener>();
        childNoticePoolMap = new HashMap<Child, NoticePool>();
        pairingInfoMap = new HashMap<String, TngAuth>();
        signNoticeTimestampMap = new HashMap<String, Long>();
        // Registers this instance as a second set of lifecycle callbacks, which maintain
        // runningActivitySet and activityTask.
        registerActivityLifecycleCallbacks(this);
        
        // The task first runs after 15 minutes and then every 15 minutes on the Timer's own
        // thread. It renews only while the flag is on and at least one activity is started, and it
        // passes false because this is not a return to the foreground.
        timerRenewLogin = new Timer();
        timerRenewLogin.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.d("timerRenewLogin: enabled? " + isRenewTaskEnabled + " | app at foreground? " + !runningActivitySet.isEmpty());
                if (isRenewTaskEnabled && !runningActivitySet.isEmpty()) {
                    renewLoginSession(false);
                }
            }
        }, PERIOD_RENEW_LOGIN, PERIOD_RENEW_LOGIN);
    }
    
    /**
     * Steps the pointer through the rows and wraps at the end: with four rows, 3 goes to 0 and 1
     * goes to 2, that is UAT to STAG. commit writes synchronously, so the getters called right
     * after it read the new value.
     */
    private void shiftServerPointer() {
        int pointer = PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_SERVER_POINTER, 0);
        
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(KEY_SERVER_POINTER, pointer == serversInfo.length - 1? 0 : pointer + 1);
        editor.commit();
    }
    
    private int getServerPointer() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_SERVER_POINTER, 0);
    }
    
    /**
     * A non-null parentapp.server property takes priority over the saved pointer.
     */
    private String getCurrentServerUrl() {
        if (getLocalServerUrl() != null) return getLocalServerUrl();
        return serversInfo[getServerPointer()][0];
    }
    
    /**
     * Pointers 0 and 1 (PROD and UAT) both get the production campus TV storage, while 2 and 3
     * (STAG and DEV) get the UAT storage.
     */
    private String getCurrentUhubServerUrl() {
        if (getLocalServerUrl() != null) return getLocalServerUrl() + "/cloud";
        return (getServerPointer() == 0 || getServerPointer() == 1) ? PROD_CAMPUS_TV_SERVER_URL : UAT_CAMPUS_TV_SERVER_URL;
    }
    
    /**
     * The label always comes from the saved pointer, even when getCurrentServerUrl is returning
     * the local override.
     */
    public String getCurrentServerLabel() {
        return serversInfo[getServerPointer()][1];
    }
    
    public boolean isProductionEnvironment() {
        return getCurrentServerLabel().equals("PROD");
    }
    
    public boolean isUatEnvironment() {
        return getCurrentServerLabel().equals("UAT");
    }
    
    public boolean isStagingEnvironment() {
        return getCurrentServerLabel().equals("STAG");
    }
    
    public boolean isDevEnvironment() {
        return getCurrentServerLabel().equals("DEV");
    }
    
    /**
     * The pointer is saved first so that the three getters below read the new row. The method
     * returns the new label, for example "UAT" after "PROD".
     */
    public String switchToNextServer() {
        shiftServerPointer();
        portalAdapter.setServerUrl(getCurrentServerUrl());
        portalAdapter.setuHubServerUrl(getCurrentUhubServerUrl());
        ServerClient.setGcmServerUrl(getCurrentServerLabel());
        return getCurrentServerLabel();
    }
    
    public static PortalAdapter getPortalAdapter() {
        return portalAdapter;
    }
    
    /**
     * Reads the child-specific key and returns 0 when nothing has been saved for that child.
     */
    public long getSchoolNewsTimestamp(int childId) {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(KEY_SCHOOL_NEWS_LATEST_TIMESTAMP + childId, 0);
    }
    
    /**
     * Returns the result of commit, which is false if the write to disk failed.
     */
    public boolean setSchoolNewsTimestamp(int childId, long timestamp) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong(KEY_SCHOOL_NEWS_LATEST_TIMESTAMP + childId, timestamp);
        return editor.commit();
    }
    
    /**
     * The stored set is copied into a new HashSet before adding, because Android does not allow
     * changing the set that getStringSet returns. Writing back a fresh set also makes sure the
     * change is saved.
     */
    public void setTooltipsHasShown(String value) {
        Set<String> originSet = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(KEY_TOOLTIPS_SHOWN_SET, null);
        Set<String> tmpSet = new HashSet<String>();
        if (null != originSet) tmpSet.addAll(originSet);
        tmpSet.add(value);
        
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putStringSet(KEY_TOOLTIPS_SHOWN_SET, tmpSet);
        editor.commit();
    }
    
    /**
     * Returns false when no set was ever saved or when the value has not been recorded.
     */
    public boolean getHasTooltipsShown(String value) {
        Set<String> tmpSet = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(KEY_TOOLTIPS_SHOWN_SET, null);
        return tmpSet != null && tmpSet.contains(value);
    }
    
    /**
     * Moves saved passwords from the old device key to the new one. setMyself first saves the
     * current account under the new key and puts it first in the list through addMyself. Each
     * other saved account is then decrypted with getUniqueID(..., true) and encrypted again with
     * getUniqueID(..., false). Finally the indicator is set so the migration does not run again.
     */
    private void updateAllLocalUserPasswords(Parent myself) {
        setMyself(myself);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String parentJsonText = sp.getString(KEY_MYSELF_LIST, "");
        List<Parent> myselfList = JSON.parseArray(parentJsonText, Parent.class);
        if (myselfList != null) {
            for (int i = 0; i < myselfList.size(); i++) {
                Parent pa = myselfList.get(i);
                String loginName = pa.getLoginName();
                String encryptedPd;
                // The current account is skipped because the setMyself call above has already
                // written its entry with the new key.
                if (!loginName.equals(myself.getLoginName())) {
                    String password = decryptPassword(pa.getPassword(),CommonUtils.getUniqueID(getApplicationContext(),true));
                    // If the newer format yields null, the old encrypt format is tried with the
                    // same old key.
                    if(password == null){
                        password = decryptPasswordOldEnctypt(pa.getPassword(),CommonUtils.getUniqueID(getApplicationContext(),true));
                    }
                    encryptedPd = EncryptUtil.encrypt(password, CommonUtils.getUniqueID(getApplicationContext(), false));
                    pa.setPassword(encryptedPd);
                }
            }
            
            SharedPreferences.Editor editor = sp.edit();
            // Both writes use apply, so they reach disk asynchronously. The indicator is set only
            // when a saved list existed.
            editor.putString(KEY_MYSELF_LIST, JSON.toJSONString(myselfList)).apply();
            editor.putBoolean(KEY_PASSWORD_ENCRYPTION_KEY_UPGRADED_INDICATOR,true).apply();
        }
    }
    
    /**
     * Parses the record that setMyself wrote, in this order: loginName, userId, URI-encoded eName,
     * cName, email, encrypted password, change-password flag, thumbnail, role, Google flag and
     * loginEmail. A full record splits into 11 items because split drops the empty string after
     * the trailing comma.
     */
    public synchronized Parent getMyself() {
        if (myself == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String myselfStr = sp.getString(KEY_MYSELF, "");
            String[] items = myselfStr.split(",");
            // An empty or missing record splits into a single item and falls to the else branch.
            // In that case myself stays null, so the next call reads preferences again.
            if (items.length >= 7) {
                myself = new Parent(items[0], Integer.parseInt(items[1]), items[3], Uri.decode(items[2]), items[4]);
                // myself is already assigned at this point, so an exception inside this block
                // leaves that object cached with only the fields set before the failure.
                try {
                    // Below API 29, a password saved before the key upgrade indicator was set is still
                    // encrypted with the old key; it is re-encrypted with the new key afterwards.
                    boolean useOldKey = false;
                    String decryptedPd = "";
                    // From API 29 on, the password is always read with the new key, whatever the
                    // indicator says.
                    if(Build.VERSION.SDK_INT >= 29){
                        useOldKey = false;
                    }else{
                        useOldKey = !sp.getBoolean(KEY_PASSWORD_ENCRYPTION_KEY_UPGRADED_INDICATOR, false);
                    }
                    if(useOldKey){
                        decryptedPd = decryptPassword(items[5],CommonUtils.getUniqueID(getApplicationContext(),true));
                    }else{
                        decryptedPd = decryptPassword(items[5],CommonUtils.getUniqueID(getApplicationContext(),false));
                    }
                    // The fallback reuses the same key choice as the first attempt and changes
                    // only the decryption format.
                    if(decryptedPd == null){
                        decryptedPd = decryptPasswordOldEnctypt(items[5],CommonUtils.getUniqueID(getApplicationContext(),useOldKey));
                    }
                    myself.setPassword(decryptedPd);
                    myself.setChangePassword(Integer.parseInt(items[6]) != 0);
                    // 9 items carry thumbnail and role; 11 items carry those and the Google-account
                    // flag and login email.
                    if (items.length >= 9) {
                        myself.setThumbnailpath(items[7]);
                        // RoleType.valueOf needs the exact constant name, so an unknown role
                        // string throws here and is caught below.
                        myself.setRole(RoleType.valueOf(items[8]));
                    }
                    // Only an exact count of 11 is treated as carrying the Google flag and login
                    // email.
                    if (items.length == 11) {
                        myself.setGoogleAccount(Integer.parseInt(items[9]) == 0 ? false : true);
                        myself.setLoginEmail(items[10]);
                    }
                    
                    // 读取权限信息，保存至内存
                    String permissionStr = sp.getString(KEY_MYSELF_PERMISSION, "");
                    if (!TextUtils.isEmpty(permissionStr)) {
                        List<String> vasList = JSON.parseArray(permissionStr, String.class);
                        if (vasList == null) {
                            vasList = new ArrayList<String>();
                        }
                        myself.setVas(vasList.toArray(new String[vasList.size()]));
                    }
                    
                    String hiddenPermissionStr = sp.getString(KEY_MYSELF_HIDDEN_PERMISSION, "");
                    if (!TextUtils.isEmpty(hiddenPermissionStr)) {
                        List<String> hiddenvasList = JSON.parseArray(hiddenPermissionStr, String.class);
                        if (hiddenvasList == null) {
                            hiddenvasList = new ArrayList<String>();
                        }
                        myself.setHidden_services(hiddenvasList.toArray(new String[hiddenvasList.size()]));
                    }
                    
                    // Runs after the password has been decrypted into myself, because
                    // updateAllLocalUserPasswords saves that plain password again under the new
                    // key.
                    if(useOldKey){
                        updateAllLocalUserPasswords(myself);
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean(KEY_PASSWORD_ENCRYPTION_KEY_UPGRADED_INDICATOR,true).apply();
            }
        }
        return myself;
    }
    
    /**
     * Passing null removes the current account from the saved list by its login name, which reads
     * the cached myself, and deletes the KEY_MYSELF record. loginState becomes YES in both cases;
     * hasLoggedIn still reports false after a null because it also checks myself.
     */
    public synchronized void setMyself(Parent parent) {
        if (parent == null) {
            removeMyself(myself.getLoginName());
        }
        loginState = LoginState.YES;
        myself = parent;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (parent != null) {
            FirebaseCrashlytics.getInstance().setUserId(parent.getLoginName());
            try {
                // Only eName is URI-encoded, so a comma in it becomes "%2C" and cannot shift the
                // later fields. An empty thumbnail is written as "null" to keep its position. The
                // record ends with a comma, which getMyself's split discards.
                editor.putString(KEY_MYSELF, parent.getLoginName() + "," + parent.getUserId() + ","
                    + Uri.encode(parent.getEName()) + "," + parent.getCName() + "," + parent.getEmail() + ","
                    + EncryptUtil.encrypt(parent.getPassword(), CommonUtils.getUniqueID(getApplicationContext(), false)) + ","
                    + (parent.isChangePassword() ? 1 : 0) + "," + (TextUtils.isEmpty(parent.getThumbnailpath()) ? "null" : parent.getThumbnailpath()) + ","
                    + parent.getRole() + "," + (parent.isGoogleAccount() ? 1 : 0) + "," + parent.getLoginEmail() + ",");
                // The permission keys are written only when the arrays are non-empty, so an
                // earlier saved value is kept when the new account has no permissions.
                if (parent.getVas() != null && parent.getVas().length > 0) {
                    editor.putString(KEY_MYSELF_PERMISSION, JSON.toJSONString(parent.getVas()));
                }
                
                if (parent.getHidden_services() != null && parent.getHidden_services().length > 0) {
                    editor.putString(KEY_MYSELF_HIDDEN_PERMISSION, JSON.toJSONString(parent.getHidden_services()));
                }
                
                // onTop is true, so the current account becomes the first entry of the saved list.
                // addMyself commits on its own editor before this method's commit.
                addMyself(parent, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            editor.remove(KEY_MYSELF);
        }
        editor.commit();
    }
    
    /**
     * Adds or replaces one entry in the saved account list. An entry matches when both login name
     * and user id are equal, or when the role is equal. Only the last matching index is removed.
     * For example, with [A teacher, B parent], adding C parent removes B and, when onTop is true,
     * gives [C, A].
     */
    public void addMyself(Parent parent, boolean onTop) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        if (parent != null) {
            try {
                // A trimmed copy is stored, so fields not copied here, such as the thumbnail, are
                // not kept in the list.
                Parent notFullParent = new Parent(parent.getLoginName(), parent.getUserId(), parent.getCName(), parent.getEName(), parent.getEmail(), parent.getTngEnabled(), parent.getVersion(), parent.getRole());
                notFullParent.setGoogleAccount(parent.isGoogleAccount());
                notFullParent.setLoginEmail(parent.getLoginEmail());
                notFullParent.setChangePassword(parent.isChangePassword());
                notFullParent.setVas(parent.getVas());
                notFullParent.setHidden_services(parent.getHidden_services());
                // The stored password is always encrypted with the new key, getUniqueID(...,
                // false), and the caller's Parent keeps its plain password.
                notFullParent.setPassword(EncryptUtil.encrypt(parent.getPassword(), CommonUtils.getUniqueID(getApplicationContext(), false)));
                
                String parentJsonText = sp.getString(KEY_MYSELF_LIST, "");
                List<Parent> myselfList = JSON.parseArray(parentJsonText, Parent.class);
                // A null from parseArray, as when nothing has been saved, starts a new list that
                // holds only this account.
                if (myselfList != null) {
                    int i;
                    int index = -1;
                    for (i = 0; i < myselfList.size(); i++) {
                        if ((notFullParent.getLoginName().equals(myselfList.get(i).getLoginName()) && notFullParent.getUserId() == myselfList.get(i).getUserId())
                                || notFullParent.getRole().equals(myselfList.get(i).getRole())) {
                            index = i;
                        }
                    }
                    if (index >= 0) {
                        myselfList.remove(index);
                    }
                    if (onTop) {
                        myselfList.add(0, notFullParent);
                    } else {
                        myselfList.add(notFullParent);
                    }
                } else {
                    myselfList = new ArrayList<Parent>();
                    myselfList.add(notFullParent);
                }
                editor.putString(KEY_MYSELF_LIST, JSON.toJSONString(myselfList));
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Keeps every entry whose login name differs, so all entries with that name are removed. The
     * list is written back even when nothing matched.
     */
    synchronized public void removeMyself(String loginName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        String parentJsonText = sp.getString(KEY_MYSELF_LIST, "");
        List<Parent> myselfList = JSON.parseArray(parentJsonText, Parent.class);
        if (myselfList != null) {
            List<Parent> newMyselfList = new ArrayList<Parent>();
            for (int i = 0; i < myselfList.size(); i++) {
                if (!myselfList.get(i).getLoginName().equals(loginName)) {
                    newMyselfList.add(myselfList.get(i));
                }
            }
            editor.putString(KEY_MYSELF_LIST, JSON.toJSONString(newMyselfList));
            editor.commit();
        }
    }
    
    /**
     * Returns the saved accounts with their passwords decrypted. Each entry tries the new key
     * first and then the old format with the old key. An exception while decrypting any entry
     * makes the whole call return an empty list.
     */
    synchronized public List<Parent> getMyselfList() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String parentJsonText = sp.getString(KEY_MYSELF_LIST, "");
        List<Parent> myselfList = JSON.parseArray(parentJsonText, Parent.class);
        if (myselfList != null) {
            try {
                for (int i = 0; i < myselfList.size(); i++) {
                    String password = decryptPassword(myselfList.get(i).getPassword(),CommonUtils.getUniqueID(getApplicationContext(),false));
                    if(password == null){
                        password = decryptPasswordOldEnctypt(myselfList.get(i).getPassword(),CommonUtils.getUniqueID(getApplicationContext(),true));
                    }
                    myselfList.get(i).setPassword(password);
                }
            } catch (Exception e) {
                // Collections.emptyList is immutable, so callers must not try to add to the
                // result.
                return Collections.emptyList();
            }
            
        } else {
            myselfList = Collections.emptyList();
        }
        return myselfList;
    }
    
    /**
     * Registers a code with a null value. addPairingApiKey only accepts codes registered here, so
     * this call has to come first.
     */
    public void addPairingSchoolCode(String schoolCode) {
        if (!TextUtils.isEmpty(schoolCode) && !pairingInfoMap.containsKey(schoolCode)) {
            pairingInfoMap.put(schoolCode, null);
        }
    }
    
    public void addPairingApiKey(String schoolCode, TngAuth tnAuth) {
        // A null TngAuth, an empty code or a code that was never registered is ignored, and the
        // map stays unchanged.
        if (tnAuth != null && !TextUtils.isEmpty(schoolCode) && pairingInfoMap.containsKey(schoolCode)) {
            pairingInfoMap.put(schoolCode, tnAuth);
        }
    }
    
    /**
     * Returns the live map itself, so any change a caller makes shows up in the pairing state.
     */
    public HashMap<String, TngAuth> getPairingInfoMap() {
        return pairingInfoMap;
    }
    
    /**
     * Stores the codes, already a JSON array as checkTokenStatus returns them, replacing the whole
     * value; addPairingStatus, removePairingStatus and getPairingStatus read this key as a JSON array.
     */
    public void updatePairingStatus(String schoolCode) {
        if (!TextUtils.isEmpty(schoolCode)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(KEY_PAIRING_STATUS, schoolCode);
            editor.commit();
        }
    }
    
    /**
     * Appends without checking for duplicates, so adding "S1" to ["S1"] gives ["S1","S1"]. A
     * missing key starts from an empty array, while an unparsable value is logged and left as it
     * is.
     */
    public void addPairingStatus(String schoolCode) {
        if (!TextUtils.isEmpty(schoolCode)) {
            String savedSchoolCode = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PAIRING_STATUS, "[]");
            JSONArray array;
            try {
                array = new JSONArray(savedSchoolCode).put(schoolCode);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString(KEY_PAIRING_STATUS, array.toString());
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Drops every entry equal to the code, so ["S1","S2","S1"] minus "S1" gives ["S2"]. Nothing is
     * written if the key is missing or empty.
     */
    public void removePairingStatus(String schoolCode) {
        if (!TextUtils.isEmpty(schoolCode)) {
            String savedSchoolCode = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PAIRING_STATUS, "");
            if (!TextUtils.isEmpty(savedSchoolCode)) {
                try {
                    JSONArray array = new JSONArray(savedSchoolCode);
                    JSONArray tmpArray = new JSONArray();
                    for (int i = 0; i < array.length(); i++) {
                        if (!array.getString(i).equals(schoolCode)) {
                            tmpArray.put(array.get(i));
                        }
                    }
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString(KEY_PAIRING_STATUS, tmpArray.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns null when the key is missing, empty or not valid JSON, and an empty list for "[]";
     * callers have to handle both cases.
     */
    public ArrayList<String> getPairingStatus() {
        String savedSchoolCode = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PAIRING_STATUS, "");
        if (!TextUtils.isEmpty(savedSchoolCode)) {
            try {
                ArrayList<String> schoolCodes = new ArrayList<String>();
                JSONArray array = new JSONArray(savedSchoolCode);
                for (int i = 0; i < array.length(); i++) {
                    schoolCodes.add(array.getString(i));
                }
                return schoolCodes;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public void setIsRenewTaskEnabled(boolean isRenewTaskEnabled) {
        ParentApp.isRenewTaskEnabled = isRenewTaskEnabled;
    }
    
    /**
     * YES only needs a cached myself. UNDEFINED first loads the account from preferences through
     * getMyself. NO always gives false. In every case, an account flagged as needing a password
     * change counts as not logged in.
     */
    public boolean hasLoggedIn() {
        return (loginState == LoginState.YES || (loginState == LoginState.UNDEFINED && getMyself() != null)) && myself != null && !myself.isChangePassword();
    }
    
    /**
     * Changes only the state flag; the cached account and the saved records are left in place.
     */
    public void logout() {
        loginState = LoginState.NO;
    }
    
    /**
     * An empty or null name is ignored, so the previously saved login name stays.
     */
    public void setLoginName(String loginName) {
        if (!TextUtils.isEmpty(loginName)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(KEY_LOGIN_NAME, loginName);
            editor.commit();
        }
    }
    
    public String getLoginName() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_LOGIN_NAME, "");
    }
    
    public ArrayList<Child> getChildren() {
        return children;
    }
    
    public void setChildren(ArrayList<Child> childList) {
        children = childList;
    }
    
    public static void setServerTimeDiff(long diff) {
        serverTimeDiff = diff;
    }
    
    /**
     * Works in seconds: a local clock at 1000 s with a diff of 30 gives 1030.
     */
    public static long getCurrentServerTime() {
        return System.currentTimeMillis() / 1000 + serverTimeDiff;
    }
    
    /**
     * Creates an empty pool the first time a child is asked for and returns the same pool
     * afterwards. A null child also gets a pool, because HashMap accepts a null key.
     */
    public static NoticePool getNoticePool(Child child) {
        if (!childNoticePoolMap.containsKey(child)) {
            childNoticePoolMap.put(child, new NoticePool());
        }
        return childNoticePoolMap.get(child);
    }
    
    /**
     * The key is the two ids joined with an underscore: user 12 and notice 3 give "12_3".
     */
    public static void putSignTimestamp(int childUserId, int noticeId, long time) {
        if (signNoticeTimestampMap != null)
            signNoticeTimestampMap.put(String.valueOf(childUserId) + "_" + String.valueOf(noticeId), time);
    }
    
    /**
     * Returns 0 when no time was stored for that child and notice, or before onCreate has created
     * the map.
     */
    public static long getSignTimestamp(int childUserId, int noticeId) {
        if (signNoticeTimestampMap != null && signNoticeTimestampMap.containsKey(String.valueOf(childUserId) + "_" + String.valueOf(noticeId))) {
            return signNoticeTimestampMap.get(String.valueOf(childUserId) + "_" + String.valueOf(noticeId));
        }
        return 0;
    }
    
    public static void clearSignTimestampMap() {
        if (signNoticeTimestampMap != null)
            signNoticeTimestampMap.clear();
    }
    
    /**
     * A dialog needs an activity context, while a toast works with any context. Any exception
     * while building or showing either one is printed and swallowed.
     */
    public static void showAlert(Context context, int resId, boolean alwaysUseDialog) {
        try {
            if (alwaysUseDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(resId);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            } else {
                Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void showGeneralAlert(Context context, int errorCode, String errorReason, boolean alwaysUseDialog) {
        Logger.d("errorCode=" + errorCode + " errorReason=" + errorReason);
        try {
            String errorMessage = "";
            // Error code 5242888 gets its own string resource; every other code is formatted into
            // the general unknown-error text.
            if (errorCode == 5242888) {
                errorMessage = context.getString(R.string.dialog_no_relation_no_name);
            } else {
                errorMessage = context.getString(R.string.alert_general_unknown_error, errorCode);
            }
            if (alwaysUseDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(errorMessage);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            } else {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Calls every registered listener in the set's iteration order.
     */
    public void notifyNoRelation(Child child) {
        for (ParentAppListener listener : listenerSet) {
            listener.onNoRelation(child);
        }
    }
    
    /**
     * Records the activity in activityTask, which removeAll finishes and the maintenance dialog
     * uses through its last element.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        addActivity(activity);
    }
    
    @Override
    public void onActivityStarted(Activity activity) {
        // An empty set means the app is coming to the foreground or launching. Unless the first
        // activity is LoginActivity, the session is renewed and the version checked. The activity
        // is added only after this check, so the check sees the set as it was before it.
        if (runningActivitySet.isEmpty() && !(activity instanceof LoginActivity)) {
            renewLoginSession(true);
            checkAppVersion();
        }
        runningActivitySet.add(activity);
    }
    
    @Override
    public void onActivityResumed(Activity activity) {
    
    }
    
    @Override
    public void onActivityPaused(Activity activity) {
    
    }
    
    /**
     * When the last started activity stops, the set becomes empty and the timer stops renewing.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        runningActivitySet.remove(activity);
    }
    
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    
    }
    
    @Override
    public void onActivityDestroyed(Activity activity) {
        removeActivity(activity);
    }
    
    /**
     * Replays the saved credentials through PortalAdapter.login, using the login email for Google
     * accounts and the login name otherwise, and sending "0" when the version name is empty.
     * Nothing happens when no account is saved. The local myself hides the field and is the object
     * whose download right is updated.
     */
    private void renewLoginSession(final boolean isAppResume) {
        final Parent myself = getMyself();
        Logger.d("renewLoginSession: already login? " + (myself != null));
        if (myself != null) {
            String versionName = CommonUtils.getAppVersionName(this);
            boolean isGoogleAccount = myself.isGoogleAccount();
            getPortalAdapter().login(isGoogleAccount ? myself.getLoginEmail() : myself.getLoginName(), myself.getPassword(), TextUtils.isEmpty(versionName) ? "0" : versionName, isGoogleAccount, new PortalAdapter.PortalCallback<Parent>() {
                @Override
                public void onSuccess(Parent ps) {
                    if (ps.getSystemMaintenanceMsg() != null) {
                        int code = ps.getSystemMaintenanceMsg().getCode();
                        String msg = CommonUtils.isZh() ? ps.getSystemMaintenanceMsg().getMsg_cn() : ps.getSystemMaintenanceMsg().getMsg_eng();
                        // A maintenance code of 1 or 2 shows a message that cannot be cancelled,
                        // on the most recently created activity. Only code 2 also opens
                        // LoginActivity, finishes the tracked activities and clears the listeners
                        // when OK is pressed.
                        if (code == 1 || code == 2) {
                            Activity activity = activityTask.get(activityTask.size() - 1);
                            new AlertDialog.Builder(activity)
                                    .setMessage(msg)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (code == 2) {
                                                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                        removeAll(false);
                                                        // Clearing the listeners means the renewal callbacks
                                                        // below reach nobody after a code-2 logout.
                                                        listenerSet.clear();
                                                    }
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        }
                    }
                    
                    // Only teachers get their download right from the login response; for others,
                    // getDownloadRightPermissionByStudentId reads it from each child.
                    if (RoleType.teacher.equals(myself.getRole())) {
                        myself.setDownloadRight(ps.isDownloadRight());
                    }
                    
                    for (ParentAppListener listener : listenerSet) {
                        listener.onRenewLoginSession(true, isAppResume);
                    }
                }
                
                @Override
                public void onFailure(int errorCode, String errorReason) {
                    Logger.d("onFailure: listenerSet=" + listenerSet.size());
                    for (ParentAppListener listener : listenerSet) {
                        listener.onRenewLoginSession(false, isAppResume);
                    }
                }
            });
        }
    }
    
    /**
     * The first call after start only clears isFirst. Later calls start a check only when none is
     * in progress, and the status returns to FINISHED only through setVersionCheckFinish.
     */
    private void checkAppVersion() {
        if (isFirst || mStatus != UpgradeStatus.FINISHED) {
        } else {
            checkVersionTask task = new checkVersionTask();
            task.execute();
        }
        isFirst = false;
    }
    
    /**
     * getMyself passes the stored role string to valueOf, so renaming these constants would make
     * earlier saved records fail to parse.
     */
    public enum RoleType {
        teacher, parent, student
    }
    
    private enum LoginState {
        YES, NO, UNDEFINED
    }
    
    /**
     * The renewal callback passes whether login succeeded and whether the renewal came from a
     * return to the foreground rather than from the timer.
     */
    public interface ParentAppListener {
        public void onRenewLoginSession(boolean success, boolean isAppResume);
        
        public void onNoRelation(Child child);
        
        public void onForceUpgradeCheck(boolean isForceUpgrade);
    }
    
    private enum UpgradeStatus {
        RUNNING, FINISHED
    }
    
    /**
     * onPreExecute sets RUNNING on the main thread. doInBackground fetches the upgrade info, and
     * onPostExecute decides whether listeners are told about an upgrade.
     */
    private class checkVersionTask extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mStatus = UpgradeStatus.RUNNING;
        }
        
        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> upgradeCheckParams = new HashMap<String, String>();
            upgradeCheckParams.put("apiusername", ServerClient.getApiusername());
            upgradeCheckParams.put("apipassword", ServerClient.getApipassword());
            upgradeCheckParams.put("devicetypeid", "2");
            upgradeCheckParams.put("servicename", "hkte_parapp");
            try {
                // The "result" object of the response is returned; an empty response, or a missing
                // "result", yields null.
                String response = ServerClient.doHttpsGet(upgradeCheckParams, "UTF-8", ServerClient.getForceUpgradeLink());
                if (!TextUtils.isEmpty(response)) {
                    JSONObject obj = new JSONObject(response);
                    return obj.optJSONObject("result");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On an exception the status is reset here, on the background thread;
                // onPostExecute then gets null and resets it again.
                setVersionCheckFinish();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            Logger.d("checking version");
            if (!isCancelled() && result != null) {
                // A missing resultCode defaults to 999, so only an explicit 0 is treated as a
                // valid answer.
                int resultCode = result.optInt("resultCode", 999);
                if (resultCode == 0) {
                    int newVersion = result.optInt("version", 0);
                    int versionCode = getAppVersion();
                    // Upgrade is offered only when the installed code is lower than the server's
                    // version. On that path the status stays RUNNING until a button in
                    // showUpgradeDialog calls setVersionCheckFinish.
                    if (versionCode < newVersion) {
                        boolean isForce = result.optBoolean("force", false);
                        // With no listener to show a prompt, the check is marked finished at once
                        // so a later foreground return can check again.
                        if (listenerSet.size() == 0) {
                            setVersionCheckFinish();
                            return;
                        }
                        
                        for (ParentAppListener listener : listenerSet) {
                            if (!isCancelled()) {
                                listener.onForceUpgradeCheck(isForce);
                            }
                        }
                        Logger.d("current version need to upgrade,force : " + isForce);
                        return;
                    } else {
                        Logger.d("current version is newest");
                        setVersionCheckFinish();
                        return;
                    }
                }
            }
            // Reached when the task was cancelled, the result was null or resultCode was not 0;
            // all of these end the check.
            Logger.d("current version is newest");
            setVersionCheckFinish();
        }
    }
    
    /**
     * Shows the prompt only on MainActivity, and it cannot be cancelled. The message is the
     * force-upgrade text whatever isForce is. Any other live activity leads to removeAll(true),
     * which finishes every tracked activity except MainActivity instances.
     */
    public void showUpgradeDialog(final Activity context, final boolean isForce) {
        if (context == null || context.isDestroyed() || context.isFinishing()) return;
        if (context instanceof MainActivity) {
            int stringId = R.string.hint_force_upgrade;
            new AlertDialog.Builder(context)
                    .setMessage(stringId)
                    .setCancelable(false)
                    .setPositiveButton(R.string.hint_force_upgrade_now,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String url = "";
                                    // The Play store details link needs Play services; without
                                    // them, the web page in the current language is opened
                                    // instead.
                                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                                        url = CommonUtils.isZh() ? ParentApp.PARENT_APP_LINK_ZH : ParentApp.PARENT_APP_LINK_EN;
                                    } else {
                                        url = "market://details?id=com.pccw.hktedu.parentapp";
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    context.startActivity(intent);
                                    dialog.dismiss();
                                    setVersionCheckFinish();
                                }
                            }
                    ).setNegativeButton(R.string.hint_force_upgrade_no_now,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining a forced upgrade cancels the pending portal tasks and
                            // finishes every tracked activity. Declining an optional one only
                            // closes the dialog.
                            if (isForce) {
                                getPortalAdapter().cancelTasks();
                                dialog.dismiss();
                                removeAll(false);
                            } else {
                                dialog.dismiss();
                            }
                            setVersionCheckFinish();
                        }
                    }
            ).show();
        } else {
            removeAll(true);
        }
    }
    
    public void setVersionCheckFinish() {
        mStatus = UpgradeStatus.FINISHED;
    }
    
    /**
     * Holds the caller-set tab position; it starts at 0 and is not saved to preferences.
     */
    private int tabIndex = 0;
    
    public void setCurrentTabIndex(int index) {
        tabIndex = index;
    }
    
    public int getCurrentTabIndex() {
        return tabIndex;
    }
    
    /**
     * Apart from the code-2 maintenance path, which clears the whole set, removeListener is the
     * only way to stop a listener from receiving callbacks.
     */
    public void addListener(ParentAppListener listener) {
        listenerSet.add(listener);
    }
    
    public void removeListener(ParentAppListener listener) {
        listenerSet.remove(listener);
    }
    
    /**
     * Lists the activities in creation order. The maintenance dialog in renewLoginSession uses the
     * last element as its window.
     */
    private ArrayList<Activity> activityTask = new ArrayList<Activity>();
    
    private void addActivity(Activity activity) {
        if (activityTask == null) activityTask = new ArrayList<>();
        activityTask.add(activity);
    }
    
    /**
     * Removes the first occurrence of the activity; the loop returns as soon as contains finds it.
     */
    private void removeActivity(Activity activity) {
        if (activityTask == null || activity == null) return;
        for (int i = 0; i < activityTask.size(); i++) {
            if (activityTask.contains(activity)) {
                activityTask.remove(activity);
                return;
            }
        }
    }
    
    /**
     * Calls finish on each tracked activity but leaves the list alone; entries leave only through
     * onActivityDestroyed. With isStayInMainActivity true, MainActivity instances are left
     * running.
     */
    private void removeAll(boolean isStayInMainActivity) {
        if (activityTask == null) return;
        for (int i = 0; i < activityTask.size(); i++) {
            if (activityTask.get(i) != null) {
                if (isStayInMainActivity && (activityTask.get(i) instanceof MainActivity)) {
                
                } else {
                    activityTask.get(i).finish();
                }
            }
        }
    }
    
    public static int getAppVersion() {
        return appVersion;
    }
    
    /**
     * Searches the static children list linearly and returns null when the list is null, empty or
     * has no child with that user id.
     */
    private static Child findChild(int childUserId) {
        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).getUserId() == childUserId) {
                    return children.get(i);
                }
            }
        }
        return null;
    }
    
    private static Notice findNotice(int noticeId, ArrayList<Notice> noticeList) {
        if (noticeList != null && noticeList.size() > 0) {
            for (int i = 0; i < noticeList.size(); i++) {
                if (noticeList.get(i).getId() == noticeId) {
                    return noticeList.get(i);
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the index in getChildren, or -1 when there is no list or no match.
     */
    public int findChildPosition(int childUserId) {
        ArrayList<Child> childList = getChildren();
        if (childList != null && childList.size() > 0) {
            for (int i = 0; i < childList.size(); i++) {
                if (childList.get(i).getUserId() == childUserId) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Teachers use their own flag, which renewLoginSession sets. Other roles use the matching
     * child's flag and get false when children is null or the id is unknown. The cached myself
     * must be non-null here.
     */
    public boolean getDownloadRightPermissionByStudentId(int studentId) {
        if (RoleType.teacher.equals(myself.getRole())) {
            return myself.isDownloadRight();
        } else {
            if (children != null) {
                int index = findChildPosition(studentId);
                if (index < 0) {
                    return false;
                }
                return children.get(index).isDownloadRight();
            } else {
                return false;
            }
            
        }
    }
    
    /**
     * Indexes map to servers as 0 PROD, 1 STAG and 2 UAT, the same order the attendance getters
     * use.
     */
    private final static String[] URL_ATTENDANCE_MAIN = {"https://cls.portal.example/eattend/teachereyeball", "https://203.0.113.45/eattend/teachereyeball", "https://cls.uat.portal.example/eattend/teachereyeball"};
    
    private final static String[] URL_ATTENDANCE = {"https://cls.portal.example/eattend/mainPage?function=teachereyeball", "https://203.0.113.45/eattend/mainPage?function=teachereyeball", "https://cls.uat.portal.example/eattend/mainPage?function=teachereyeball"};
    
    public String getAttendanceMainUrl() {
        if (getLocalServerUrl() != null) return getLocalServerUrl() + "/eattend/teachereyeball";
        // Any label other than PROD or STAG, which includes UAT and DEV, gets the entry at index
        // 2.
        if (getCurrentServerLabel().equals("PROD")) {
            return URL_ATTENDANCE_MAIN[0];
        } else if (getCurrentServerLabel().equals("STAG")) {
            return URL_ATTENDANCE_MAIN[1];
        } else {
            return URL_ATTENDANCE_MAIN[2];
        }
    }
    
    public String getAttendanceUrl() {
        if (getLocalServerUrl() != null) return getLocalServerUrl() + "/eattend/mainPage?function=teachereyeball";
        if (getCurrentServerLabel().equals("PROD")) {
            return URL_ATTENDANCE[0];
        } else if (getCurrentServerLabel().equals("STAG")) {
            return URL_ATTENDANCE[1];
        } else {
            return URL_ATTENDANCE[2];
        }
    }
    
    /**
     * Matches the two string arrays to the color array by index. Index 4 (event_activity) is
     * skipped unless teacherOnly is true, so seven types give six entries when it is false. The
     * string arrays must have no more than the seven colors, and the name array must be at least
     * as long as the type array.
     */
    public ArrayList<EventColor> getEventColorList(boolean teacherOnly) {
        ArrayList<EventColor> list = new ArrayList<>();
        int[] color = new int[]{R.color.event_school, R.color.event_academic, R.color.event_class, R.color.event_grade, R.color.event_activity, R.color.event_school_holiday, R.color.event_public};
        String[] eventType = getApplicationContext().getResources().getStringArray(R.array.event_type_array);
        String[] eventName = getApplicationContext().getResources().getStringArray(R.array.event_name_array);
        for (int i = 0; i < eventType.length; i++) {
            if (i == 4 && !teacherOnly) continue;
            list.add(new EventColor(color[i], eventType[i], eventName[i]));
        }
        return list;
    }
    
    /**
     * Tries decryptInsecureKeyData first and falls back to EncryptUtil.decrypt when it throws. A
     * null result tells the callers to try decryptPasswordOldEnctypt next.
     */
    private String decryptPassword(String cipherTextRsaEncrypted, String keyString){
        String result;
        try{
            result = EncryptUtil.decryptInsecureKeyData(cipherTextRsaEncrypted,keyString);
        }catch(Exception e){
            result = EncryptUtil.decrypt(cipherTextRsaEncrypted,keyString);
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Follows the same two-step pattern for the old encrypt format: the insecure-key variant
     * first, then decryptOldEncrypt if it throws.
     */
    private String decryptPasswordOldEnctypt(String cipherTextRsaEncrypted, String keyString){
        String result;
        try{
            result = EncryptUtil.decryptInsecureKeyDataOldEncrypt(cipherTextRsaEncrypted,keyString);
        }catch(Exception e){
            result = EncryptUtil.decryptOldEncrypt(cipherTextRsaEncrypted,keyString);
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns the live list, so whatever callers add or clear changes the buffered messages
     * directly.
     */
    public List<String> getGCMMessages() {
        return mGCMMessages;
    }
    
    public void clearGCMMessages() {
        if (mGCMMessages != null) {
            mGCMMessages.clear();
        }
    }
    
    public void addGCMMessages(String value) {
        mGCMMessages.add(value);
    }
    
    /**
     * The two ids are parsed as ints, and a NumberFormatException reaches the caller. Nothing is
     * shown when no loaded child has the user id. Otherwise a cancelable progress dialog appears,
     * and every callback path closes it.
     */
    public static void switchToDetailPage(final Activity context, String noticeIdStr, String childUserIdStr) throws Exception {
        final int noticeId = Integer.parseInt(noticeIdStr);
        final int childUserId = Integer.parseInt(childUserIdStr);
        final Child child = findChild(childUserId);
        final NoticePool pool = ParentApp.getNoticePool(child);
        if (child != null) {
            final ProgressDialog dialog = ProgressDialog.show(context, null, null, true, true);
            dialog.setContentView(R.layout.progressdialog);
            // When the pool already holds notices in list 0, only the changes since the pool's
            // last retrieval time are fetched and merged, and the notice is looked up in the
            // merged list. Otherwise that single notice is requested by id.
            if (pool != null && pool.getList(0).size() > 0) {
                getPortalAdapter().getDeltaNotices(childUserId, pool.getLastRetrievalServerTime(), 0L, null, new PortalAdapter.PortalCallback<NoticeQueryResult>() {
                    @Override
                    public void onSuccess(NoticeQueryResult m) {
                        // Locks on the anonymous callback itself, so it only serializes calls into
                        // this one callback object.
                        synchronized (this) {
                            pool.submitQueryResult(m);
                            ArrayList<Notice> allNotices = pool.getList(0);
                            Notice notice = findNotice(noticeId, allNotices);

                            if (notice != null) {
                                Intent intent = new Intent(context, NoticeDetailActivity.class);
                                intent.putExtra("key.child", child);
                                intent.putExtra("key.notice", notice);
                                intent.putExtra("key.mode.index", 0);
                                // Request code 3000 and mode index 0 are what the caller's
                                // onActivityResult receives. When the notice is not found, the
                                // dialog closes and nothing opens.
                                context.startActivityForResult(intent, 3000);
                            }
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorReason) {
                        // An errorCode of -2 shows the server-no-response toast, -1 shows the
                        // network-error toast, and any other code goes through showGeneralAlert.
                        if (errorCode == -2) {
                            showAlert(context, R.string.alert_get_notice_server_no_response, false);
                        } else if (errorCode == -1) {
                            showAlert(context, R.string.alert_network_error, false);
                        } else {
                            showGeneralAlert(context, errorCode, errorReason, false);
                        }
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                getPortalAdapter().getNotices(false, child.getUserId(), noticeId, 1, null, new PortalAdapter.PortalCallback<NoticeQueryResult>() {
                    @Override
                    public void onSuccess(NoticeQueryResult m) {
                        synchronized (this) {
                            pool.submitQueryResult(m);
                            // Takes the first result, or none when the result list is empty.
                            Notice notice = ((SimpleNoticeQueryResult) m).getResultList().isEmpty() ? null : (Notice) ((SimpleNoticeQueryResult) m).getResultList().get(0);
                            if (notice != null) {
                                Intent intent = new Intent(context, NoticeDetailActivity.class);
                                intent.putExtra("key.child", child);
                                intent.putExtra("key.notice", notice);
                                intent.putExtra("key.mode.index", 0);
                                context.startActivityForResult(intent, 3000);
                            }
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorReason) {
                        if (errorCode == -2) {
                            showAlert(context, R.string.alert_get_notice_server_no_response, false);
                        } else if (errorCode == -1) {
                            showAlert(context, R.string.alert_network_error, false);
                        } else {
                            showGeneralAlert(context, errorCode, errorReason, false);
                        }
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * The anonymous callback in onCreate adds one on each activity start and subtracts one on each
     * stop. setAppCount overwrites that running value.
     */
    private int appCount = 0;

    public int getAppCount() {
        return appCount;
    }

    public void setAppCount(int appCount) {
        this.appCount = appCount;
    }
}
