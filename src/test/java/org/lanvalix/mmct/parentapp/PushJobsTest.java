package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.AttendanceJobsTest.page;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.drawerRow;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.press;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.restartPortal;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.pccw.hktedu.parentapp.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lanvalix.mmct.parentapp.gcm.GcmRegistration;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.view.NoticeChildView;
import org.lanvalix.mmct.parentapp.view.NoticeFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import portalstub.PortalState;

/**
 * The device's push token kept by the push server, a push message turned into a
 * notification or, with the app in front, a dialog, and a tapped notification opening its section.
 * The host's part is Robolectric's: it creates the messaging service that the package manager
 * resolves for Firebase's messaging event, as Firebase does, and hands it the intent a device would
 * (a message or a new token). On a device Firebase keeps the token its fetch from Play services
 * got and then hands it over; that fetch can't run here, so the token is put where Firebase keeps it.
 */
public class PushJobsTest extends AppTest {

    private static PortalState state;
    /** The time of the notice lists' search box, which waits half a second before it shows a list. */
    private static TestScheduler searchClock;
    /** Screens stopped by Home. */
    private static final java.util.Set<Activity> stopped = new java.util.HashSet<>();

    @Before
    public void hostUp() throws Exception {
        startHost();
    }

    @After
    public void hostDown() throws Exception {
        stopHost();
    }

    /** The stand-in on data held here, no token kept by Firebase, the search box's time held. */
    static void startHost() throws Exception {
        state = restartPortal(data -> { });
        stopHost();
        searchClock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> searchClock);
    }

    /** Firebase's token store is static: no token is left for the next test. */
    static void stopHost() throws Exception {
        RxJavaPlugins.reset();
        stopped.clear();
        Object store = tokenStore();
        invoke(store.getClass().getDeclaredMethod("deleteAll"), store);
        invoke(FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest"), null);
    }

    @Test
    public void tokenRegisteredAtLoginReplacedByANewOneAndUnregisteredAtLogout() throws Exception {
        // the token comes at the first start, before anyone has logged in: nothing is sent
        hostHandsNewToken("token-1");
        assertEquals(list(), registrations());

        Activity main = settled(login("parent1", "Pass1234"));
        idleUntil(() -> registrations().equals(list("token-1 parent1 role 1")));
        idleUntil(() -> "token-1".equals(localToken()));

        hostHandsNewToken("token-2");
        idleUntil(() -> registrations().equals(list("token-2 parent1 role 1")));
        idleUntil(() -> "token-2".equals(localToken()));

        drawerRow(main, R.string.title_logout);
        // the side menu closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> registrations().isEmpty());
        assertEquals("", localToken());
        assertEquals(0, badge());
        started(LoginActivity.class);
    }

    @Test
    public void messageForAStoredAccountPostsANotificationWithTheLauncherIntentAndTheBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        settled(login("parent1", "Pass1234"));
        // the notice lists' pending total (11 and 2)
        assertEquals(13, badge());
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
    public void tappingTheNotificationOpensTheNoticesOfItsChildInItsMode() throws Exception {
        settled(login("parent1", "Pass1234"));
        pressHome();
        hostDelivers(payload("parent1", "notice_title", "Feedback on Homework Load", "notice_id", "203",
                "notice_typeid", "1", "student_id", "2002"));
        Activity main = tap(latest());

        assertTrue(main instanceof MainActivity);
        idleUntil(() -> section(main) instanceof NoticeFragment);
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(AttendanceJobsTest.rowOf(drawer, main.getString(R.string.title_notices)), drawer.getCheckedItemPosition());
        settled(main);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(2002, ParentApp.getInstance().getChildren().get(1).getUserId());
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        assertNull(main.getIntent().getStringExtra("student_id"));
        assertNull(main.getIntent().getStringExtra("notice_typeid"));
        // the notices shown, the notification is gone
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void withTheAppInFrontTheMessageShowsTheDialogWhoseCloseAndOpenWork() throws Exception {
        Activity main = settled(login("parent1", "Pass1234"));
        Fragment notices = section(main);
        hostDelivers(payload("parent1", "notice_title", "Lost Property Collection", "notice_content", "At the office.",
                "notice_typeid", "2", "student_id", "2002"));
        assertTrue(notifications().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lost Property Collection", shadowOf(dialog).getTitle().toString());
        assertEquals("At the office.", shadowOf(dialog).getMessage().toString());
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // a second message while it shows changes its text; Close leaves the notices in place
        hostDelivers(payload("parent1", "notice_title", "Book Fair Order", "notice_typeid", "2", "student_id", "2002"));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Book Fair Order", shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertSame(notices, section(main));

        // Open makes the notices again, on the message's child and mode
        hostDelivers(payload("parent1", "notice_title", "Summer Camp Registration", "notice_typeid", "2", "student_id", "2002"));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> section(main) instanceof NoticeFragment && section(main) != notices);
        ViewPager pager = main.findViewById(R.id.pager);
        idleUntil(() -> pager.getCurrentItem() == 1);
        assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
    }

    /* ---------- helpers ---------- */

    /** The host hands a new token: Firebase keeps it (as its fetch would), then tells the service. */
    static void hostHandsNewToken(String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Object store = tokenStore();
        invoke(store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class),
                store, "", FirebaseApp.getInstance().getOptions().getGcmSenderId(), token,
                String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
        messagingService().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one service a device hands Firebase's messaging events to: the one the package manager resolves. */
    static FirebaseMessagingService messagingService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        return Robolectric.buildService(Class.forName(resolved.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create().get();
    }

    private static Object tokenStore() throws Exception {
        return invoke(FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class), null, RuntimeEnvironment.getApplication());
    }

    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /** The host delivers a push message, a second after the last one. */
    static void hostDelivers(String payload) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload);
        messagingService().handleIntent(message);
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

    /** The notification posted last (showing the notices clears the earlier ones). */
    static Notification latest() {
        List<Notification> posted = new ArrayList<>(notifications());
        posted.sort((a, b) -> Long.compare(b.when, a.when));
        return posted.get(0);
    }

    static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The count the app handed last to the launcher's badge (-1: none), for its launcher Activity. */
    static int badge() {
        Application app = RuntimeEnvironment.getApplication();
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                assertEquals(app.getPackageName(), sent.getStringExtra("badge_count_package_name"));
                assertEquals(LoginActivity.class.getName(), sent.getStringExtra("badge_count_class_name"));
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    static String localToken() {
        return GcmRegistration.getInstance().getRegistrationId(RuntimeEnvironment.getApplication());
    }

    /** The registrations the push server stand-in keeps: token, user and role. */
    static List<String> registrations() {
        List<String> result = new ArrayList<>();
        synchronized (state) {
            for (Object item : state.data.getJSONObject("push").getJSONArray("registrations")) {
                JSONObject registration = (JSONObject) item;
                result.add(registration.getString("token") + " " + registration.getString("userid") + " role " + registration.getString("role"));
            }
        }
        return result;
    }

    static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    static Fragment section(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static int selectedTab(Activity main) {
        TabLayout tabs = main.findViewById(R.id.tablayout);
        return (Integer) tabs.getTabAt(tabs.getSelectedTabPosition()).getTag();
    }

    /** The parent's notices shown: both children's lists loaded and shown (which clears notifications). */
    static Activity settled(Activity main) {
        idleUntil(() -> {
            for (int child : new int[] {2001, 2002}) {
                NoticeChildView page = page(main, NoticeChildView.class, child);
                if (page == null || page.isRefreshing()
                        || ((ExpandableListView) page.findViewById(R.id.expand_listview_notice)).getExpandableListAdapter().getGroupCount() == 0) {
                    return false;
                }
            }
            return true;
        });
        searchClock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** The user presses Home: every screen stops, and a finished one is ended. */
    static void pressHome() throws Exception {
        for (ActivityController<? extends Activity> screen : screens()) {
            if (!screen.get().isDestroyed() && !screen.get().isFinishing() && stopped.add(screen.get())) {
                screen.pause().stop();
            }
        }
        endFinished(false);
        assertFalse(CommonUtils.isRunningForeground(ParentApp.getInstance()));
    }

    /** The system ends the screens that finished, or all of them for a new task. */
    static void endFinished(boolean all) throws Exception {
        for (ActivityController<? extends Activity> screen : screens()) {
            if ((all || screen.get().isFinishing()) && !screen.get().isDestroyed()) {
                (stopped.contains(screen.get()) ? screen : screen.pause().stop()).destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static List<ActivityController<? extends Activity>> screens() throws Exception {
        Field field = AppTest.class.getDeclaredField("opened");
        field.setAccessible(true);
        return new ArrayList<>((List<ActivityController<? extends Activity>>) field.get(null));
    }

    /** Taps the notification: the system starts its Intent, LoginActivity logs in and routes. */
    static Activity tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return start(awaitStarted(LoginActivity.class));
    }

    /** Opens LoginActivity with the Intent given; it logs in with the stored account and routes. */
    static Activity start(Intent intent) throws Exception {
        endFinished(false);
        open(LoginActivity.class, intent);
        Intent next = awaitStarted(null);
        endFinished((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        try {
            return follow(next, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen of that class the app started (other Intents before it are passed over). */
    static <T extends Activity> T started(Class<T> screen) throws Exception {
        Intent intent = awaitStarted(screen);
        endFinished(false);
        return follow(intent, screen);
    }

    /** The next Intent the app starts for that screen (null: for any screen). */
    static Intent awaitStarted(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            while ((next[0] = shadowOf(app).getNextStartedActivity()) != null) {
                if (next[0].getComponent() != null
                        && (screen == null || next[0].getComponent().getClassName().equals(screen.getName()))) {
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }
}
