package org.lanvalix.mmct.parentapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.FirebaseApp;
import com.pccw.hktedu.parentapp.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portalstub.PortalStub;

/**
 * Runs the app under Robolectric against the portal stand-in of stubs/portalstub, which it starts
 * on the loopback and points the app at through the parentapp.server setting. Each test gets the
 * stand-in's start data again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String DATA_FILE = "stubs/portalstub/portal-data.json";
    private static int port;
    protected static PortalStub portal;

    private static final List<Throwable> uncaught = new ArrayList<>();

    /**
     * The host's part of a device's runtime, which always has a default handler for uncaught
     * exceptions (without one, Crashlytics' handler ends the process). Firebase's session
     * service isn't served by Robolectric, so its background threads throw; any other thread's
     * uncaught exception fails the test.
     */
    public static void installUncaughtHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!thread.getName().startsWith("Firebase")) {
                synchronized (uncaught) {
                    uncaught.add(e);
                }
            }
        });
    }

    @BeforeClass
    public static void pointAppAtPortal() throws Exception {
        installUncaughtHandler();
        portal = new PortalStub(DATA_FILE);
        port = portal.start(0);
        System.setProperty("parentapp.server", "http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    /**
     * Each test is a new process: Robolectric makes a new ParentApp, but the static state that a
     * new process would start without is kept in its class loader, so it is cleared here.
     */
    static void newProcess() throws Exception {
        setStatic(ParentApp.class, "app", RuntimeEnvironment.getApplication());
        setStatic(ParentApp.class, "myself", null);
        setStatic(ParentApp.class, "children", null);
        setStatic(ParentApp.class, "isRenewTaskEnabled", true);
        Class<?> loginState = Class.forName(ParentApp.class.getName() + "$LoginState");
        setStatic(ParentApp.class, "loginState", Enum.valueOf(loginState.asSubclass(Enum.class), "UNDEFINED"));
        setStatic(org.lanvalix.mmct.parentapp.model.portal.SchoolNewsPool.class, "instance", null);
        setStatic(org.lanvalix.mmct.parentapp.gcm.GcmRegistration.class, "instance", null);
        setStatic(org.lanvalix.mmct.parentapp.utils.MediaListStorage.class, "mediaModelList", null);
        // Glide keeps the first process's cache folder.
        setStatic(com.bumptech.glide.Glide.class, "glide", null);
        setStatic(com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper.class, "wrapper", null);
        // FileProvider keeps the folders of the first process's data directory.
        setStatic(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Fresh start data for each test, on the port the app was pointed at. */
    @Before
    public void startFresh() throws Exception {
        newProcess();
        portal.stop();
        portal = new PortalStub(DATA_FILE);
        portal.start(port);
        // The host's part of a device start: Firebase's init provider.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Opens a screen with the Intent given, as the system would, to be closed after the test. */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        T activity = controller.setup().get();
        // A user waits for the screen's loading dialog to go.
        idleUntil(() -> true);
        return activity;
    }

    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed by the app
            }
        }
        opened.clear();
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
        synchronized (uncaught) {
            if (!uncaught.isEmpty()) {
                AssertionError error = new AssertionError("uncaught exception in a background thread", uncaught.get(0));
                uncaught.clear();
                throw error;
            }
        }
    }

    /**
     * A loading dialog of the app is up on a screen still open: a user can neither tap nor read the
     * screen under it, and waits for it to go.
     */
    protected static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            boolean open = !(context instanceof Activity) || !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
            if (dialog instanceof ProgressDialog && dialog.isShowing() && open) {
                return true;
            }
        }
        return false;
    }

    /** A page under the view still shows its pull-to-refresh spinner: its load has not ended. */
    protected static boolean refreshing(View root) {
        if (root instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) root).isRefreshing()) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (refreshing(((ViewGroup) root).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the main looper until no loading dialog is up and the condition holds, as replies
     * arrive from the stand-in. The condition is not asked while a loading dialog is up.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!loading() && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the Activity the app itself asked for last, as the system would. */
    protected static <T extends Activity> T follow(Intent intent, Class<T> expected) {
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getName() + " but the app started " + intent);
        }
        return open(expected, intent);
    }

    /**
     * Starts the app with the launcher intent and logs in as a user would: the account, Verify,
     * the password, Login. Returns the main screen the app routes to.
     */
    protected static Activity login(String account, String password) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(LoginActivity.class, launch);
        ((EditText) screen.findViewById(R.id.editText_userid)).setText(account);
        screen.findViewById(R.id.button_verify_account).performClick();
        View loginButton = screen.findViewById(R.id.button_login);
        idleUntil(loginButton::isShown);
        ((EditText) screen.findViewById(R.id.editText_password)).setText(password);
        loginButton.performClick();
        Intent[] next = new Intent[1];
        // LoginActivity also asks for runtime permissions: that Intent names no screen. The first-use
        // tooltips a main screen opened before are passed by, as a user closes them.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null
                && !next[0].getComponent().getClassName().equals(TooltipsActivity.class.getName()));
        try {
            return follow(next[0], Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a user sees on the screen, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
