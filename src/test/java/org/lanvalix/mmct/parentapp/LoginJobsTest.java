/*
 * Drives the app's sign-in flows end to end under Robolectric against a local portal server:
 * launch with a stored account, account verification, password and Google sign-in, registration,
 * password changes, the missing-email prompt, forced upgrade, and session checks on return. Static
 * helpers type into fields, click views or press dialog buttons, then wait through idleUntil
 * before the next step reads the screen. Started screens are taken from the application's or an
 * activity's shadow queue, and the permission requests LoginActivity fires are skipped. Results of
 * screens started for a result are passed back by hand with returnResult. Some tests restart the
 * portal with changed data, or clear preferences to act as a fresh device.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.tabs.TabLayout;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.teacher.EnterEmailActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import portalstub.PortalState;
import portalstub.PortalStub;

/** Launch, verify, login, Google sign-in, registration, passwords, upgrade, session. */
public class LoginJobsTest extends AppTest {

    /**
     * Robolectric's application for the running test; every queue of started activities read below
     * goes through its shadow.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app icon: LoginActivity with the launcher intent. */
    static LoginActivity startApp() {
        // Uses the package manager's launch intent rather than a bare component intent, so
        // LoginActivity gets the same action and categories as a tap on the icon.
        return open(LoginActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /**
     * Sets the text directly, with no key events or focus change; an id that is missing or not an
     * EditText throws rather than failing an assertion.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The condition is already true, so the wait ends at its first check; this gives idleUntil
        // one chance to run the work the click posted.
        idleUntil(() -> true);
    }

    /** Types the account and presses Verify. */
    static void verify(LoginActivity screen, String account) {
        type(screen, R.id.editText_userid, account);
        click(screen, R.id.button_verify_account);
    }

    /** The password page: the password and Login. */
    static void enterPassword(LoginActivity screen, String password) {
        // Verify answers only after a server round trip, so typing must wait until the password
        // page is on screen; otherwise the text would go into a hidden field.
        idleUntil(screen.findViewById(R.id.button_login)::isShown);
        type(screen, R.id.editText_password, password);
        click(screen, R.id.button_login);
    }

    /** The next Activity the app starts, past the runtime-permission requests of LoginActivity. */
    static Intent nextStarted() {
        // One-element array because the lambda may only capture effectively final locals. Each
        // poll takes an intent off the queue, so permission requests seen on the way are dropped
        // for good.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null
                && !PERMISSION_REQUEST.equals(next[0].getAction()));
        return next[0];
    }

    /**
     * The action of the intent that a runtime-permission request starts; the helpers match it to
     * tell those starts apart from real screens.
     */
    static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    static void assertNoScreenStarted() {
        Intent next;
        // Empties the queue and fails, quoting the intent, on any start that is not a permission
        // request; an empty queue passes.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            assertEquals(next.toString(), PERMISSION_REQUEST, next.getAction());
        }
    }

    /**
     * Throws away every intent still queued at application level, so a later nextStarted or
     * assertNoScreenStarted does not report a start that was already handled.
     */
    static void drainStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // dropped: consumed through getNextStartedActivityForResult
        }
    }

    static ShadowActivity.IntentForResult nextForResult(Activity screen) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Same skip-permissions loop as nextStarted, but on the caller's for-result queue, which
        // keeps the request code needed to return a result.
        idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && !PERMISSION_REQUEST.equals(next[0].intent.getAction()));
        drainStarted();
        return next[0];
    }

    /** Hands a screen's result back to the screen that asked for it, as the system would. */
    static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
        // The result code and data are only final once the screen has finished, so this checks
        // before copying them.
        assertTrue(finished.isFinishing());
        // receiveResult matches the request by its intent, so the caller's result handler sees the
        // original request code.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idleUntil(() -> true);
    }

    static AlertDialog dialogSaying(String message) {
        AlertDialog[] found = new AlertDialog[1];
        // Polls every dialog Robolectric has recorded, including closed ones, so the isShowing
        // check keeps out dialogs dismissed earlier. The message must equal the text exactly; a
        // dialog with no message never matches, and the first match wins.
        idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    CharSequence text = shadowOf((AlertDialog) dialog).getMessage();
                    if (text != null && message.equals(text.toString())) {
                        found[0] = (AlertDialog) dialog;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    static void press(AlertDialog dialog, int button) {
        // getButton gives null when the dialog has no such button, which ends the test with a
        // NullPointerException.
        dialog.getButton(button).performClick();
        idleUntil(() -> true);
    }

    static void toastSays(int resId) {
        // String.valueOf turns a missing toast into the text "null", so the wait keeps polling
        // instead of throwing; only the latest toast is compared.
        idleUntil(() -> app().getString(resId).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The stand-in again, on the same port, with its start data changed as given. */
    static PortalState restartPortal(Consumer<JSONObject> change) throws Exception {
        // Loads the data file afresh, so changes made to an earlier running server are not carried
        // over; the change is applied before the new server starts.
        PortalState state = PortalState.load(DATA_FILE);
        change.accept(state.data);
        portal.stop();
        portal = new PortalStub(state);
        // The port comes from the parentapp.server property, so the address the app already uses
        // reaches the new server; the returned state is the one it serves, so tests can edit it
        // later.
        portal.start(URI.create(System.getProperty("parentapp.server")).getPort());
        return state;
    }

    /** Another device: nothing stored, a new process. */
    void newDevice() throws Exception {
        // Order matters: close screens first, then drop what they started, then clear stored
        // settings with commit, which writes at once, before the new process reads them.
        closeScreens();
        drainStarted();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        newProcess();
    }

    /** A row of the parent's side menu, by its title. */
    static void drawerRow(Activity main, int titleRes) {
        ListView list = main.findViewById(R.id.left_drawer);
        String title = main.getString(titleRes);
        // The menu rows fill in after the main screen has loaded its data, so this waits for at
        // least one row.
        idleUntil(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row with no recycled view and compares its title TextView exactly;
            // performItemClick takes the position, with an id of 0.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.textView_drawer_item_title)).getText().toString())) {
                list.performItemClick(row, i, 0);
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    /** A tab of the teacher or student main screen, by its title. */
    static void tab(Activity main, int titleRes) {
        TabLayout tabs = main.findViewById(R.id.tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab's tag holds its title's string resource id; a tab with no tag makes the
            // unboxing throw. The tabs are not waited for, so they must already exist.
            if ((Integer) tabs.getTabAt(i).getTag() == titleRes) {
                tabs.getTabAt(i).select();
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no tab " + main.getString(titleRes));
    }

    /** Home, then back to the app: the system ends finished screens and stops and restarts the top one. */
    @SuppressWarnings("unchecked")
    static void toBackgroundAndBack(Activity top) throws Exception {
        // Reads AppTest's static list of activity controllers through reflection to drive their
        // lifecycles directly.
        java.lang.reflect.Field field = AppTest.class.getDeclaredField("opened");
        field.setAccessible(true);
        ActivityController<? extends Activity> topController = null;
        for (ActivityController<? extends Activity> controller : (List<ActivityController<? extends Activity>>) field.get(null)) {
            if (controller.get() == top) {
                topController = controller;
            } else if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // A top screen missing from the list leaves topController null and throws here; otherwise
        // it is stopped, then restarted and resumed, so its return-to-foreground callbacks run.
        topController.pause().stop();
        topController.restart().resume();
        idleUntil(() -> true);
    }

    @Test
    public void storedAccountLogsInByItselfAtLaunch() throws Exception {
        assertTrue(login("parent1", "Pass1234") instanceof MainActivity);
        // Closing the screens, dropping queued starts and starting a new process stands for the
        // app being killed while its stored settings stay.
        closeScreens();
        drainStarted();
        newProcess();
        // The stored account keeps its role across the restart.
        assertEquals(ParentApp.RoleType.parent, ParentApp.getInstance().getMyself().getRole());

        // Nothing is pressed: the launch itself must fill in the stored account and go on to
        // MainActivity.
        LoginActivity screen = startApp();
        assertEquals("parent1", ((EditText) screen.findViewById(R.id.editText_userid)).getText().toString());
        MainActivity main = follow(nextStarted(), MainActivity.class);
        assertEquals("parent1", ParentApp.getInstance().getMyself().getLoginName());
        // Opening the notices row proves the main screen finished loading after the automatic
        // login.
        drawerRow(main, R.string.title_notices);
    }

    @Test
    public void verifyShowsPasswordPageOrNoSuchAccount() {
        LoginActivity screen = startApp();
        // An unknown account brings the failure alert and leaves the account page in place, so the
        // Login button stays hidden.
        verify(screen, "nobody");
        press(dialogSaying(app().getString(R.string.alert_login_account_failure)), AlertDialog.BUTTON_POSITIVE);
        assertFalse(screen.findViewById(R.id.button_login).isShown());

        verify(screen, "parent1");
        idleUntil(screen.findViewById(R.id.button_login)::isShown);
        assertEquals("parent1", ((TextView) screen.findViewById(R.id.tv_userId)).getText().toString());
        // Clicked without idling: going back to the account page must happen at once, with no
        // server call.
        screen.findViewById(R.id.button_back).performClick();
        assertTrue(screen.findViewById(R.id.button_verify_account).isShown());
    }

    @Test
    public void passwordLoginRoutesByRoleAndRefusesAWrongPassword() throws Exception {
        LoginActivity screen = startApp();
        verify(screen, "parent1");
        // An empty password is refused on the device with its own alert, before any authentication
        // attempt.
        enterPassword(screen, "");
        press(dialogSaying(app().getString(R.string.alert_login_no_userid_password)), AlertDialog.BUTTON_POSITIVE);
        enterPassword(screen, "Wrong999");
        press(dialogSaying(app().getString(R.string.alert_login_authentication_failure)), AlertDialog.BUTTON_POSITIVE);
        // After the refusal no session may remain.
        assertFalse(ParentApp.getInstance().hasLoggedIn());
        enterPassword(screen, "Pass1234");
        follow(nextStarted(), MainActivity.class);

        // A fresh device each time, so the stored parent account does not log itself in before the
        // next account is tried.
        newDevice();
        Activity teacher = login("tchan@hvps", "Teach1234");
        assertEquals(org.lanvalix.mmct.parentapp.teacher.MainActivity.class, teacher.getClass());
        assertEquals(ParentApp.RoleType.teacher, ParentApp.getInstance().getMyself().getRole());

        newDevice();
        Activity student = login("student1@hvps", "Stud1234");
        // Teachers and students share the same main screen class; only the role recorded for the
        // user tells them apart.
        assertEquals(org.lanvalix.mmct.parentapp.teacher.MainActivity.class, student.getClass());
        assertEquals(ParentApp.RoleType.student, ParentApp.getInstance().getMyself().getRole());
    }

    @Test
    public void googleSignInLogsInWithTheAccountsEmailAndToken() {
        LoginActivity screen = startApp();
        // For this address Verify starts Google sign-in, for a result, instead of showing the
        // password page.
        verify(screen, "g.wong@example.org");
        ShadowActivity.IntentForResult signIn = nextForResult(screen);
        assertEquals(LoginActivity.REQUEST_CODE_GOOGLE_SIGN_IN, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                signIn.intent.getComponent().getClassName());

        // Without Play services the sign-in hub gives back no account: ApiException 8.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ApiException: 8"));
        // A failed sign-in shows only the toast and starts no screen.
        assertNoScreenStarted();

        // What Play services would hand back for the stand-in's Google account, built with the
        // library's own factory (id, id token, e-mail, names, photo, expiry, obfuscated id, scopes).
        GoogleSignInAccount account = GoogleSignInAccount.zaa("3002", "google-id-token-3002", "g.wong@example.org",
                "Ms Wong", "Ms", "Wong", null, 4102444800L, "3002", new HashSet<>());
        // The extra name the sign-in library reads the account from when it parses a sign-in
        // result.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The Google account is routed to the teacher-package main screen, signed in by its e-mail
        // address.
        follow(nextStarted(), org.lanvalix.mmct.parentapp.teacher.MainActivity.class);
        assertTrue(ParentApp.getInstance().getMyself().isGoogleAccount());
        assertEquals("g.wong@example.org", ParentApp.getInstance().getMyself().getLoginEmail());
    }

    @Test
    public void registerAParentAccountThenLoggedIn() throws Exception {
        // An empty change still restarts the server from its data file, so registration starts
        // from unchanged data, and the returned state shows the passcode that was sent.
        PortalState state = restartPortal(data -> { });
        LoginActivity screen = startApp();
        click(screen, R.id.button_register_account);
        ShadowActivity.IntentForResult request = nextForResult(screen);
        assertEquals(LoginActivity.REQUEST_CODE_REGISTRATION, request.requestCode);
        RegistrationActivity form = follow(request.intent, RegistrationActivity.class);

        type(form, R.id.editText_mobile_number, "98760001");
        click(form, R.id.button_get_passcode);
        toastSays(R.string.alert_passcode_sent_success);
        // The passcode is read back from the server's record for this number, not hard-coded.
        type(form, R.id.editText_passcode, state.sentPasscode("98760001"));
        click(form, R.id.textView_form_action_next);

        // The second form page is recognised by its confirm-password field appearing.
        idleUntil(() -> form.findViewById(R.id.editText_confirm_password) != null);
        type(form, R.id.editText_userid, "hokaming1");
        type(form, R.id.editText_password, "Pass5678");
        type(form, R.id.editText_confirm_password, "Pass5678");
        type(form, R.id.editText_email, "ho.kaming@example.com");
        click(form, R.id.textView_form_action_next);

        idleUntil(() -> form.findViewById(R.id.webView_tnc) != null);
        WebView terms = form.findViewById(R.id.webView_tnc);
        assertEquals("file:///android_res/raw/tnc.html", shadowOf(terms).getLastLoadedUrl());
        // Next stays disabled until the terms page reports that it has finished loading.
        assertFalse(form.findViewById(R.id.textView_form_action_next).isEnabled());
        // The host's part: the page has loaded.
        shadowOf(terms).getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        click(form, R.id.textView_form_action_next);
        idleUntil(form::isFinishing);

        // Returning the form's result makes LoginActivity log in with the new account.
        returnResult(screen, request, form);
        follow(nextStarted(), MainActivity.class);
        assertEquals("hokaming1", ParentApp.getInstance().getMyself().getLoginName());
        // The English name is set from the server's data; the form never typed it.
        assertEquals("Ho Ka Ming", ParentApp.getInstance().getMyself().getEName());
    }

    @Test
    public void forgotPasswordOpensThePortalsPageInTheBrowser() throws Exception {
        LoginActivity screen = startApp();
        click(screen, R.id.button_forget_password);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // The page address is built from the server property with fixed scode and language query
        // parameters.
        assertEquals(System.getProperty("parentapp.server") + "/forget_password.php?scode=_parent&language=en_utf8", page.toString());

        // NO_PROXY makes the request go straight to the local server, whatever proxy the JVM is
        // set to use.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection(Proxy.NO_PROXY);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Forget password"));
        }
    }

    @Test
    public void passwordChangeForcedAfterLoginThenTheNewOneLogsIn() {
        LoginActivity screen = startApp();
        verify(screen, "parent3");
        enterPassword(screen, "Temp1234");
        ShadowActivity.IntentForResult request = nextForResult(screen);
        // This login is answered with a forced password change, started with request code 2000.
        assertEquals(2000, request.requestCode);
        ChangePasswordActivity change = follow(request.intent, ChangePasswordActivity.class);
        // A forced change after login does not ask for the current password.
        assertFalse(change.findViewById(R.id.editText_password_current).isShown());
        type(change, R.id.editText_password_new, "Newpass1");
        type(change, R.id.editText_password_confirm_new, "Newpass1");
        click(change, R.id.textView_form_action_next);
        idleUntil(change::isFinishing);

        returnResult(screen, request, change);
        toastSays(R.string.alert_change_password_success);
        // After the change only a toast appears; the user must log in again with the new password.
        assertNoScreenStarted();
        enterPassword(screen, "Newpass1");
        follow(nextStarted(), MainActivity.class);
        assertEquals("parent3", ParentApp.getInstance().getMyself().getLoginName());
    }

    @Test
    public void passwordChangeFromSettingsRefusesAWrongOldPassword() {
        Activity main = login("parent1", "Pass1234");
        drawerRow(main, R.string.title_setting);
        click(main, R.id.rl_password_setting);
        ShadowActivity.IntentForResult request = nextForResult(main);
        ChangePasswordActivity change = follow(request.intent, ChangePasswordActivity.class);

        type(change, R.id.editText_password_current, "Wrong999");
        type(change, R.id.editText_password_new, "Newpass1");
        type(change, R.id.editText_password_confirm_new, "Newpass1");
        click(change, R.id.textView_form_action_next);
        // A wrong current password brings an alert and keeps the form open, so its fields keep
        // their text.
        press(dialogSaying(app().getString(R.string.alert_change_password_current_wrong)), AlertDialog.BUTTON_POSITIVE);
        assertFalse(change.isFinishing());

        // Only the current password is retyped; the new and confirm fields still hold Newpass1.
        type(change, R.id.editText_password_current, "Pass1234");
        click(change, R.id.textView_form_action_next);
        idleUntil(change::isFinishing);
        returnResult(main, request, change);
        toastSays(R.string.alert_change_password_success);
        // The signed-in user's stored password follows the change.
        assertEquals("Newpass1", ParentApp.getInstance().getMyself().getPassword());
    }

    @Test
    public void missingEmailIsAskedThenTheMainScreen() {
        LoginActivity screen = startApp();
        verify(screen, "parent4");
        enterPassword(screen, "Pass1234");
        ShadowActivity.IntentForResult request = nextForResult(screen);
        // An account with no e-mail on record gets the EnterEmailActivity form, started with
        // request code 5000.
        assertEquals(5000, request.requestCode);
        EnterEmailActivity enter = follow(request.intent, EnterEmailActivity.class);
        // Saving with both fields empty is refused as an invalid address.
        click(enter, R.id.btn_save);
        press(dialogSaying(app().getString(R.string.alert_register_email_invalid)), AlertDialog.BUTTON_POSITIVE);
        assertFalse(enter.isFinishing());
        type(enter, R.id.editText_email_new, "parent4@example.com");
        type(enter, R.id.editText_email_confirm, "parent4@example.com");
        click(enter, R.id.btn_save);
        idleUntil(enter::isFinishing);

        returnResult(screen, request, enter);
        follow(nextStarted(), MainActivity.class);
        assertEquals("parent4@example.com", ParentApp.getInstance().getMyself().getEmail());
    }

    @Test
    public void forcedUpgradeRefusedClosesTheApp() throws Exception {
        restartPortal(data -> {
            // A version one above the installed app, with force set, requires an upgrade at
            // launch.
            data.getJSONObject("app_version").put("version", ParentApp.getAppVersion() + 1);
            data.getJSONObject("app_version").put("force", true);
        });
        LoginActivity screen = startApp();
        AlertDialog prompt = dialogSaying(app().getString(R.string.hint_force_upgrade));
        // Refusing the forced upgrade finishes the login screen, which closes the app.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sessionRenewedOnReturnWithMaintenanceMessages() throws Exception {
        PortalState state = restartPortal(data -> { });
        Activity main = login("parent1", "Pass1234");
        drawerRow(main, R.string.title_notices);

        // A code 1 system message is shown when the app comes back, and the user may carry on.
        state.data.put("system_msg", JSONObject.parseObject("{\"code\":1,\"msg_eng\":\"Maintenance tonight\",\"msg_cn\":\"今晚維修\"}"));
        toBackgroundAndBack(main);
        press(dialogSaying("Maintenance tonight"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());
        // Other starts are allowed here; only a return to the login screen fails the test.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertFalse(next.toString(), next.getComponent() != null
                    && LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        }

        // After a code 2 message is dismissed, the app sends the user to the login screen and
        // finishes the main screen.
        state.data.put("system_msg", JSONObject.parseObject("{\"code\":2,\"msg_eng\":\"Closed for maintenance\",\"msg_cn\":\"維修中\"}"));
        toBackgroundAndBack(main);
        press(dialogSaying("Closed for maintenance"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
