package org.lanvalix.mmct.parentapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /** Fresh start data for each test, on the port the app was pointed at. */
    @Before
    public void startFresh() throws Exception {
        portal.stop();
        portal = new PortalStub(DATA_FILE);
        portal.start(port);
        // The host's part of a device start: Firebase's init provider.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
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

    /** Runs the main looper until the condition holds, as replies arrive from the stand-in. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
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
        return Robolectric.buildActivity(expected, intent).setup().get();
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
