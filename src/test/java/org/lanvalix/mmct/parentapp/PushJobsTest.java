package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.AttendanceJobsTest.rowOf;
import static org.lanvalix.mmct.parentapp.AttendanceJobsTest.tab;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pccw.hktedu.parentapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lanvalix.mmct.parentapp.gcm.FcmIntentService;
import org.lanvalix.mmct.parentapp.gcm.GcmRegistration;
import org.lanvalix.mmct.parentapp.gcm.MyInstanceIDListenerService;
import org.lanvalix.mmct.parentapp.view.AttendanceFragment;
import org.lanvalix.mmct.parentapp.view.MessageCentreFragment;
import org.lanvalix.mmct.parentapp.view.NoticeFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import portalstub.PortalState;
import portalstub.PortalStub;

/**
 * Jobs 57-60: the device's push token kept by the push server, a push message turned into a
 * notification or, with the app in front, a dialog, and a tapped notification opening its section.
 * The host's part is Robolectric's: it creates the messaging services and hands them the intents a
 * device would. On a device Firebase keeps the token its fetch from Play services got and then
 * hands it to the service; the fetch can't run here, so a new token is put where Firebase keeps it.
 */
public class PushJobsTest extends AppTest {

    private PortalState state;

    /** The stand-in on data held here, so that the registrations it keeps can be read. */
    @Before
    public void holdStandInData() throws Exception {
        state = PortalState.load(DATA_FILE);
        portal.stop();
        portal = new PortalStub(state);
        portal.start(URI.create(System.getProperty("parentapp.server")).getPort());
        forgetToken();
    }

    /** Firebase's token store is static: no token is left for the next test. */
    @After
    public void forgetToken() throws Exception {
        Object store = tokenStore();
        invoke(store.getClass().getDeclaredMethod("deleteAll"), store);
        invoke(FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest"), null);
    }

    /* ---------- job 57 ---------- */

    @Test
    public void job57TokenRegisteredAtLoginReplacedByANewOneAndUnregisteredAtLogout() throws Exception {
        // the token comes at the first start, before anyone has logged in: nothing is sent
        hostHandsNewToken("token-1");
        assertEquals(list(), registrations());

        Activity main = login("parent1", "Pass1234");
        idleUntil(() -> registrations().equals(list("token-1 parent1 role 1")));
        idleUntil(() -> "token-1".equals(localToken()));

        hostHandsNewToken("token-2");
        idleUntil(() -> registrations().equals(list("token-2 parent1 role 1")));
        idleUntil(() -> "token-2".equals(localToken()));

        ListView drawer = main.findViewById(R.id.left_drawer);
        String logout = main.getString(R.string.title_logout);
        idleUntil(() -> rowOf(drawer, logout) >= 0);
        shadowOf(drawer).performItemClick(rowOf(drawer, logout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> registrations().isEmpty());
        assertEquals("", localToken());
        started(LoginActivity.class);
    }

    @Test
    public void withoutPlayServicesRegistrationStopsAtTheTokenFetchAndATeacherIsKeptAsRole2() throws Exception {
        Activity teacher = login("tchan@hvps", "Teach1234");
        // the app's own fetch fails (no Play services); one of the same kind is awaited here
        com.google.android.gms.tasks.Task<String> fetch = FirebaseMessaging.getInstance().getToken();
        try { idleUntil(fetch::isComplete); } catch (AssertionError e) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                System.out.println("THREAD " + t.getKey().getName() + " " + t.getKey().getState());
                for (StackTraceElement el : t.getValue()) System.out.println("    " + el);
            }
            throw e;
        }
        assertFalse(fetch.isSuccessful());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list(), registrations());
        assertEquals("", localToken());
        assertFalse(teacher.isFinishing());

        hostHandsNewToken("token-t");
        idleUntil(() -> registrations().equals(list("token-t tchan@hvps role 2")));
        tab(teacher, R.string.title_logout).select();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> registrations().isEmpty());
        assertEquals("", localToken());
        started(LoginActivity.class);
    }

    /* ---------- job 58 ---------- */

    @Test
    public void job58MessageForAStoredAccountPostsANotificationWithTheLauncherIntentAndTheBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login("parent1", "Pass1234");
        pressHome();
        String message = payload("parent1", "notice_title", "Summer Camp Registration",
                "notice_content", "Please reply by Friday.", "notice_id", "109", "notice_typeid", "1",
                "student_id", "2001", "no_of_pending", "3");
        hostDelivers(message);

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Summer Camp Registration", shadowOf(notification).getContentTitle().toString());
        assertEquals("Please reply by Friday.", shadowOf(notification).getContentText().toString());
        assertEquals("com.pccw.hktedu.parentapp", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(GcmRegistration.NOTIFICATION_ALERT_ACTION, tap.getAction());
        assertEquals("109", tap.getStringExtra("notice_id"));
        assertEquals("1", tap.getStringExtra("notice_typeid"));
        assertEquals("2001", tap.getStringExtra("student_id"));
        assertEquals("", tap.getStringExtra("type"));
        assertNull(tap.getStringExtra("notice_title"));
        assertEquals(3, badge());
        assertEquals(3, GcmRegistration.getInstance().getNoOfPending(app));
        assertTrue(GcmRegistration.getIsAuto(app));

        // a repeat and a message for an account that isn't stored here are dropped
        hostDelivers(message);
        hostDelivers(payload("parent2", "notice_title", "Lunch Menu Preferences", "no_of_pending", "9"));
        assertEquals(1, notifications().size());
        assertEquals(3, badge());
    }

    @Test
    public void onlyAMessageWithoutServiceAndWithANumberSetsTheBadgeAndOnlyAValidPayloadIsShown() throws Exception {
        login("parent1", "Pass1234");
        pressHome();
        hostDelivers(payload("PARENT1", "notice_title", "Book Fair Order", "no_of_pending", "2"));
        assertEquals(1, notifications().size());
        assertEquals(2, badge());

        hostDelivers(payload("parent1", "notice_title", "Late arrival", "service_name", "eattend", "no_of_pending", "5"));
        hostDelivers(payload("parent1", "notice_title", "New message", "type", "MSG", "no_of_pending", "many"));
        assertEquals(3, notifications().size());
        assertEquals(2, badge());

        hostDelivers("not a notice");
        Intent empty = new Intent("com.google.android.c2dm.intent.RECEIVE");
        empty.putExtra("other", "x");
        Robolectric.buildService(FcmIntentService.class).create().get().handleIntent(empty);
        assertEquals(3, notifications().size());
    }

    /* ---------- job 59 ---------- */

    @Test
    public void job59TappingTheNotificationOpensTheNoticesOfItsChildInItsMode() throws Exception {
        login("parent1", "Pass1234");
        pressHome();
        hostDelivers(payload("parent1", "notice_title", "Feedback on Homework Load", "notice_id", "203",
                "notice_typeid", "1", "student_id", "2002"));
        Activity main = tap(notification(0));

        assertTrue(main instanceof MainActivity);
        idleUntil(() -> section(main) instanceof NoticeFragment);
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(rowOf(drawer, main.getString(R.string.title_notices)), drawer.getCheckedItemPosition());
        ViewPager pager = main.findViewById(R.id.pager);
        idleUntil(() -> pager.getCurrentItem() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2002, ParentApp.getInstance().getChildren().get(1).getUserId());
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        assertNull(main.getIntent().getStringExtra("student_id"));
        assertNull(main.getIntent().getStringExtra("notice_typeid"));
    }

    @Test
    public void messagesAndAttendanceOpenTheirSectionAlsoFromTheTraysPayload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login("parent1", "Pass1234");
        pressHome();
        hostDelivers(payload("parent1", "notice_title", "New message", "type", "MSG"));
        Activity messages = tap(notification(0));
        idleUntil(() -> section(messages) instanceof MessageCentreFragment);

        pressHome();
        hostDelivers(payload("parent1", "notice_title", "Late arrival", "service_name", "eattend", "student_id", "2002"));
        Activity attendance = tap(notification(1));
        idleUntil(() -> section(attendance) instanceof AttendanceFragment);
        ViewPager pager = attendance.findViewById(R.id.pager);
        idleUntil(() -> pager.getCurrentItem() == 1);

        // the system tray's launcher Intent for a message it showed itself carries the raw payload
        pressHome();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtra("payload", payload("parent1", "type", "MSG"));
        Activity fromTray = start(launch);
        idleUntil(() -> section(fromTray) instanceof MessageCentreFragment);
    }

    @Test
    public void aTeachersMessageAndAttendanceNotificationsOpenTheirTabs() throws Exception {
        Activity teacher = login("tchan@hvps", "Teach1234");
        pressHome();
        hostDelivers(payload("tchan@hvps", "notice_title", "New message", "type", "MSG"));
        TabLayout tabs = tap(notification(0)).findViewById(R.id.tablayout);
        assertEquals(tab(teacher, R.string.title_message_centre).getPosition(), tabs.getSelectedTabPosition());

        pressHome();
        hostDelivers(payload("tchan@hvps", "notice_title", "Class attendance", "service_name", "eattend"));
        TabLayout tabs2 = tap(notification(1)).findViewById(R.id.tablayout);
        assertEquals(tab(teacher, R.string.title_teacher_attendancerr).getPosition(), tabs2.getSelectedTabPosition());
    }

    /* ---------- job 60 ---------- */

    @Test
    public void job60WithTheAppInFrontTheMessageShowsTheDialogWhoseCloseAndOpenWork() {
        Activity main = login("parent1", "Pass1234");
        idleUntil(() -> section(main) instanceof NoticeFragment);
        Fragment notices = section(main);
        hostDelivers(payload("parent1", "notice_title", "Lost Property Collection", "notice_content", "At the office.",
                "notice_typeid", "2", "student_id", "2002"));
        assertTrue(notifications().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lost Property Collection", shadowOf(dialog).getTitle().toString());
        assertEquals("At the office.", shadowOf(dialog).getMessage().toString());
        assertEquals(main.getString(R.string.notification_dialog_open), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(main.getString(R.string.notification_dialog_close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // a second message while it shows changes its text; Close leaves the notices in place
        hostDelivers(payload("parent1", "notice_title", "Book Fair Order", "notice_content", "Order by Monday.",
                "notice_typeid", "2", "student_id", "2002"));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Book Fair Order", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertSame(notices, section(main));

        // Open makes the notices again, on the message's child and mode
        hostDelivers(payload("parent1", "notice_title", "Summer Camp Registration", "notice_typeid", "2", "student_id", "2002"));
        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        open.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> section(main) instanceof NoticeFragment && section(main) != notices);
        ViewPager pager = main.findViewById(R.id.pager);
        idleUntil(() -> pager.getCurrentItem() == 1);
        assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void teacherDialogCloseShowsNoticesAndOpenSwitchesToTheStoredParentAccount() {
        Activity teacher = login("tchan@hvps", "Teach1234");
        // Settings - User account - add the parent account
        tab(teacher, R.string.title_setting).select();
        shadowOf(Looper.getMainLooper()).idle();
        teacher.findViewById(R.id.rl_user_account).performClick();
        Activity accounts = started(UserAccountActivity.class);
        accounts.findViewById(R.id.button_add_account).performClick();
        Activity add = started(AddAccountActivity.class);
        ((EditText) add.findViewById(R.id.editText_userid)).setText("parent1");
        ((EditText) add.findViewById(R.id.editText_password)).setText("Pass1234");
        add.findViewById(R.id.button_add).performClick();
        idleUntil(add::isFinishing);
        accounts.onBackPressed();

        hostDelivers(payload("parent1", "notice_title", "Summer Camp Registration"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Summer Camp Registration", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = teacher.findViewById(R.id.tablayout);
        assertEquals(tab(teacher, R.string.title_notices).getPosition(), tabs.getSelectedTabPosition());
        assertFalse(dialog.isShowing());

        hostDelivers(payload("parent1", "notice_title", "Book Fair Order"));
        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, open);
        open.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(teacher.isFinishing());
        assertEquals("parent1", ParentApp.getInstance().getMyself().getLoginName());
        open(LoginActivity.class, awaitStarted(LoginActivity.class));
        started(MainActivity.class);
    }

    /* ---------- helpers ---------- */

    /** The host hands a new token: Firebase keeps it (as its fetch would), then tells the service. */
    static void hostHandsNewToken(String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Object store = tokenStore();
        invoke(store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class),
                store, "", FirebaseApp.getInstance().getOptions().getGcmSenderId(), token,
                String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object tokenStore() throws Exception {
        return invoke(FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class), null, RuntimeEnvironment.getApplication());
    }

    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /** The host delivers a push message, a second after the last one. */
    static void hostDelivers(String payload) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("payload", payload);
        Robolectric.buildService(FcmIntentService.class).create().get().handleIntent(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push payload as the push server sends it: user_login and the pairs given. */
    static String payload(String userLogin, String... pairs) {
        JSONObject json = new JSONObject(true);
        json.put("user_login", userLogin);
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json.toJSONString();
    }

    /** The notification posted n-th (ids are the post times). */
    static Notification notification(int n) {
        List<Notification> posted = new ArrayList<>(notifications());
        posted.sort((a, b) -> Long.compare(a.when, b.when));
        return posted.get(n);
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static int badge() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("badge", Context.MODE_PRIVATE).getInt("badge.count", -1);
    }

    private static String localToken() {
        return GcmRegistration.getInstance().getRegistrationId(RuntimeEnvironment.getApplication());
    }

    /** The registrations the push server stand-in keeps: token, user and role. */
    private List<String> registrations() {
        List<String> result = new ArrayList<>();
        synchronized (state) {
            for (Object o : state.data.getJSONObject("push").getJSONArray("registrations")) {
                JSONObject registration = (JSONObject) o;
                result.add(registration.getString("token") + " " + registration.getString("userid") + " role " + registration.getString("role"));
            }
        }
        return result;
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    private static Fragment section(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The user presses Home: every screen stops, and a finished one is destroyed. */
    @SuppressWarnings("unchecked")
    static void pressHome() throws Exception {
        Field field = AppTest.class.getDeclaredField("opened");
        field.setAccessible(true);
        for (ActivityController<? extends Activity> screen : (List<ActivityController<? extends Activity>>) field.get(null)) {
            Activity activity = screen.get();
            try {
                if (activity.isFinishing()) {
                    screen.pause().stop().destroy();
                } else {
                    screen.pause().stop();
                }
            } catch (RuntimeException e) {
                // already stopped
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(org.lanvalix.mmct.parentapp.utils.CommonUtils.isRunningForeground(ParentApp.getInstance()));
    }

    /** Taps the notification: the system starts its Intent, LoginActivity logs in and routes. */
    static Activity tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return start(awaitStarted(LoginActivity.class));
    }

    /** Opens LoginActivity with the Intent given; it logs in with the stored account and routes. */
    static Activity start(Intent intent) {
        open(LoginActivity.class, intent);
        Intent next = awaitStarted(null);
        try {
            return follow(next, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen of that class the app started last (other Intents before it are passed over). */
    static <T extends Activity> T started(Class<T> screen) {
        return follow(awaitStarted(screen), screen);
    }

    private static Intent awaitStarted(Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = startedIntent(screen)) != null);
        return next[0];
    }

    /** The next Intent the app started for that screen (null: for any screen), or null. */
    private static Intent startedIntent(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && (screen == null
                    || intent.getComponent().getClassName().equals(screen.getName()))) {
                return intent;
            }
        }
        return null;
    }
}
