package org.lanvalix.mmct.parentapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import portalstub.PortalStub;

/**
 * The start command (see README): starts the portal stand-in on 127.0.0.1, points the app at it,
 * opens LoginActivity with the launcher intent in a process whose application is ParentApp, and
 * writes what the screen shows to target/start/login.txt and login.png. With -Dstart.login and
 * -Dstart.password it logs in as a user would and writes the screen the app routes to as
 * main.txt and main.png. When the app refuses the login with an alert, it prints the alert's
 * message and writes LoginActivity with the alert over it as main.txt and main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        AppTest.installUncaughtHandler();
        PortalStub portal = new PortalStub(System.getProperty("start.data", AppTest.DATA_FILE));
        int port = portal.start(Integer.getInteger("start.port", 0));
        System.setProperty("parentapp.server", "http://127.0.0.1:" + port);
        System.out.println("Portal stand-in on http://127.0.0.1:" + port);
        // ParentApp was created before the setting: create it again as a new process would.
        ParentApp app = (ParentApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        FirebaseApp.initializeApp(app);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            AppTest.idleUntil(() -> true);
            write("login", screen);
            String login = System.getProperty("start.login");
            if (login == null) {
                return;
            }
            ((EditText) screen.findViewById(R.id.editText_userid)).setText(login);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            screen.findViewById(R.id.button_verify_account).performClick();
            View loginButton = screen.findViewById(R.id.button_login);
            AppTest.idleUntil(() -> loginButton.isShown() || alertAfter(before) != null);
            if (refused(screen, before)) {
                return;
            }
            ((EditText) screen.findViewById(R.id.editText_password)).setText(System.getProperty("start.password", ""));
            loginButton.performClick();
            // A screen to follow names one of the app's activities; the permission request names none.
            final Intent[] next = new Intent[1];
            AppTest.idleUntil(() -> alertAfter(before) != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null
                    && next[0].getComponent() != null);
            if (refused(screen, before)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            Activity main = Robolectric.buildActivity(target, next[0]).setup().get();
            // What a user waits for: the loading dialog and the lists' spinners gone.
            AppTest.idleUntil(() -> !AppTest.refreshing(main.getWindow().getDecorView()));
            write("main", main);
        } finally {
            portal.stop();
        }
    }

    /** The alert the app showed after the given one (the one up before a press), if it is up. */
    private static AlertDialog alertAfter(AlertDialog before) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing() ? latest : null;
    }

    /** When the app refused the login with an alert, prints it and writes the screen as main. */
    private static boolean refused(Activity screen, AlertDialog before) throws Exception {
        AlertDialog alert = alertAfter(before);
        if (alert == null) {
            return false;
        }
        System.out.println("The app refused the login: " + shadowOf(alert).getMessage());
        write("main", screen);
        return true;
    }

    /** The app's alerts up over the screen, in the order shown. */
    private static List<View> alerts(Activity activity) {
        List<View> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() && context == activity) {
                alerts.add(dialog.getWindow().getDecorView());
            }
        }
        return alerts;
    }

    private static void write(String name, Activity activity) throws Exception {
        OUT.mkdirs();
        View root = activity.getWindow().getDecorView();
        List<String> shown = AppTest.visibleTexts(root);
        List<View> alerts = alerts(activity);
        for (View alert : alerts) {
            shown.addAll(AppTest.visibleTexts(alert));
        }
        String texts = activity.getClass().getName() + "\n" + String.join("\n", shown) + "\n";
        Files.write(new File(OUT, name + ".txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View alert : alerts) {
            // Each alert as the user sees it, in the middle of the screen.
            canvas.save();
            canvas.translate((root.getWidth() - alert.getWidth()) / 2f, (root.getHeight() - alert.getHeight()) / 2f);
            alert.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.print("--- " + name + " (target/start/" + name + ".txt, .png)\n" + texts);
    }
}
