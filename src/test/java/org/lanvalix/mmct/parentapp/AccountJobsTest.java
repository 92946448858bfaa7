/*
 * Drives the app's account handling through its screens: logout with two stored accounts, adding a
 * teacher account to a parent login, switching and removing stored accounts, a stored account
 * record without a role, maintenance and upgrade prompts at login, retry of a failed session
 * renewal, and registration refusals. Each Intent the app starts is opened with follow, and
 * idleUntil runs the main looper until the portal's replies are handled. The three static helpers
 * chain: openUserAccounts returns the request whose intent parentWithTeacherAdded follows, and
 * accountRows reads the list it checks. Tests that need other portal data call restartPortal with
 * an edit of that data, and some keep the returned PortalState to change accounts during the test.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.app;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.assertNoScreenStarted;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.click;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.dialogSaying;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.drawerRow;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.enterPassword;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.nextForResult;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.nextStarted;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.press;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.restartPortal;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.returnResult;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.startApp;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.tab;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.toBackgroundAndBack;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.toastSays;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.type;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.view.NoticeChildView;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import portalstub.PortalState;

/** Logout, a second account, the stored accounts; and the rules of login and session. */
public class AccountJobsTest extends AppTest {

    /** The account names UserAccountActivity lists, in order. */
    static List<String> accountRows(UserAccountActivity screen) {
        // Rows are built through the adapter's getView, and the count comes from the adapter too,
        // so the result does not depend on which rows the ListView has laid out.
        ListView list = screen.findViewById(R.id.lv_user_account);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_account_name)).getText().toString());
        }
        return rows;
    }

    /** Setting, then User account: the screen and the request that opened it. */
    static ShadowActivity.IntentForResult openUserAccounts(Activity main, boolean parentMode) {
        // A parent main screen reaches Setting from the drawer, the teacher main screen from a
        // tab, which is why switchToAStoredAccountAndRemoveOne passes false after switching to the
        // teacher account.
        if (parentMode) {
            drawerRow(main, R.string.title_setting);
        } else {
            tab(main, R.string.title_setting);
        }
        click(main, R.id.rl_user_account);
        // The accounts screen is opened for a result with request code 6000; callers keep the
        // request so returnResult can hand the screen's result back to main.
        ShadowActivity.IntentForResult request = nextForResult(main);
        assertEquals(6000, request.requestCode);
        return request;
    }

    /** parent1 logged in, with tchan@hvps added from User account; the list screen stays open. */
    static UserAccountActivity parentWithTeacherAdded(Activity main, ShadowActivity.IntentForResult request) {
        UserAccountActivity accounts = follow(request.intent, UserAccountActivity.class);
        // Precondition: only the logged-in parent is stored, and a parent login offers to add a
        // teacher account, as the button text shows.
        assertEquals(List.of("parent1"), accountRows(accounts));
        Button add = accounts.findViewById(R.id.button_add_account);
        assertEquals(app().getString(R.string.action_add_teacher_account), add.getText().toString());
        add.performClick();
        ShadowActivity.IntentForResult addRequest = nextForResult(accounts);
        AddAccountActivity adding = follow(addRequest.intent, AddAccountActivity.class);

        // parent2 is refused with the invalid-teacher-account toast and the add screen stays open,
        // so a parent login only accepts a teacher account here.
        type(adding, R.id.editText_userid, "parent2");
        type(adding, R.id.editText_password, "Pass1234");
        click(adding, R.id.button_add);
        toastSays(R.string.label_invalid_teacher_account);
        assertFalse(adding.isFinishing());

        type(adding, R.id.editText_userid, "tchan@hvps");
        type(adding, R.id.editText_password, "Teach1234");
        click(adding, R.id.button_add);
        // The add screen finishes by itself once tchan@hvps is accepted; its result is then passed
        // to the list screen, which lists the new account second.
        idleUntil(adding::isFinishing);
        returnResult(accounts, addRequest, adding);
        assertEquals(List.of("parent1", "tchan@hvps"), accountRows(accounts));
        return accounts;
    }

    @Test
    public void logoutFallsBackToTheOtherAccountThenLogsOutTheLast() {
        Activity main = login("parent1", "Pass1234");
        ShadowActivity.IntentForResult request = openUserAccounts(main, true);
        UserAccountActivity accounts = parentWithTeacherAdded(main, request);
        accounts.finish();

        // Logging out parent1 while two accounts are stored makes tchan@hvps the current account,
        // leaves one account in the list, and routes through LoginActivity to the teacher main
        // screen.
        drawerRow(main, R.string.title_logout);
        press(dialogSaying(app().getString(R.string.dialog_logout)), AlertDialog.BUTTON_POSITIVE);
        Intent toLogin = nextStarted();
        assertEquals("tchan@hvps", ParentApp.getInstance().getMyself().getLoginName());
        assertEquals(1, ParentApp.getInstance().getMyselfList().size());
        follow(toLogin, LoginActivity.class);
        Activity teacherMain = follow(nextStarted(), org.lanvalix.mmct.parentapp.teacher.MainActivity.class);

        // Logging out the last account clears the current user and the login state; the login
        // screen shows its Verify button and starts no further screen.
        tab(teacherMain, R.string.title_logout);
        press(dialogSaying(app().getString(R.string.dialog_logout)), AlertDialog.BUTTON_POSITIVE);
        LoginActivity login = follow(nextStarted(), LoginActivity.class);
        // A condition that always holds makes idleUntil just run the looper until no loading
        // dialog is up.
        idleUntil(() -> true);
        assertNull(ParentApp.getInstance().getMyself());
        assertFalse(ParentApp.getInstance().hasLoggedIn());
        assertNoScreenStarted();
        assertTrue(login.findViewById(R.id.button_verify_account).isShown());
    }

    @Test
    public void addATeacherAccountToAParentLogin() {
        Activity main = login("parent1", "Pass1234");
        parentWithTeacherAdded(main, openUserAccounts(main, true));
        assertEquals(2, ParentApp.getInstance().getMyselfList().size());
        assertEquals("parent1", ParentApp.getInstance().getMyself().getLoginName());
    }

    @Test
    public void switchToAStoredAccountAndRemoveOne() {
        Activity main = login("parent1", "Pass1234");
        ShadowActivity.IntentForResult request = openUserAccounts(main, true);
        UserAccountActivity accounts = parentWithTeacherAdded(main, request);

        ListView list = accounts.findViewById(R.id.lv_user_account);
        // Clicking row 1 (tchan@hvps) switches account: the accounts screen finishes, its result
        // goes back to main, and the app restarts through LoginActivity into the teacher main
        // screen with the teacher role.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        idleUntil(accounts::isFinishing);
        returnResult(main, request, accounts);
        follow(nextStarted(), LoginActivity.class);
        Activity teacherMain = follow(nextStarted(), org.lanvalix.mmct.parentapp.teacher.MainActivity.class);
        assertEquals(ParentApp.RoleType.teacher, ParentApp.getInstance().getMyself().getRole());

        UserAccountActivity teacherAccounts = follow(openUserAccounts(teacherMain, false).intent, UserAccountActivity.class);
        // In teacher mode the current account is listed first and the add button offers a parent
        // account instead.
        assertEquals(List.of("tchan@hvps", "parent1"), accountRows(teacherAccounts));
        assertEquals(app().getString(R.string.action_add_parent_account),
                ((Button) teacherAccounts.findViewById(R.id.button_add_account)).getText().toString());
        // The menu item Menu.FIRST is clicked before row 1's remove button is used; removing
        // parent1 asks for confirmation, after which the list keeps only the current account and
        // the screen stays open.
        shadowOf(teacherAccounts).clickMenuItem(Menu.FIRST);
        ListView teacherList = teacherAccounts.findViewById(R.id.lv_user_account);
        teacherList.getAdapter().getView(1, null, teacherList).findViewById(R.id.btn_remove).performClick();
        press(dialogSaying(app().getString(R.string.dialog_remove_account, "parent1")), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("tchan@hvps"), accountRows(teacherAccounts));
        assertFalse(teacherAccounts.isFinishing());
        assertEquals(1, ParentApp.getInstance().getMyselfList().size());
    }

    @Test
    public void aStoredAccountWithoutARoleCountsAsAParent() throws Exception {
        login("parent1", "Pass1234");
        closeScreens();
        LoginJobsTest.drainStarted();
        // A record saved before roles were stored holds only the first seven fields.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // The stored record is comma-separated; keeping its first seven fields plus a trailing
        // comma gives the older form, and newProcess then clears the statics so the app starts
        // without the account in memory.
        String[] fields = prefs.getString("key.myself", "").split(",");
        prefs.edit().putString("key.myself", String.join(",", Arrays.copyOf(fields, 7)) + ",").commit();
        newProcess();

        // The system brings the main screen, its notices and its accounts screen back in a new
        // process.
        MainActivity main = open(MainActivity.class, new Intent(app(), MainActivity.class));
        drawerRow(main, R.string.title_notices);
        NoticeChildView notices = NoticeJobsTest.noticePage(main, NoticeJobsTest.CHILD);
        // The notices page must reach 15 titles for this child, and building the first child row
        // of the first group must not throw with the role-less account.
        idleUntil(() -> NoticeJobsTest.titles(notices).size() == 15);
        ExpandableListView list = notices.findViewById(R.id.expand_listview_notice);
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        UserAccountActivity accounts = open(UserAccountActivity.class, new Intent(app(), UserAccountActivity.class));
        // The add button offering a teacher account shows the role-less account is treated as a
        // parent.
        assertEquals(app().getString(R.string.action_add_teacher_account),
                ((Button) accounts.findViewById(R.id.button_add_account)).getText().toString());

        // A tap on a message the system tray showed opens the app with its payload.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                .putExtra("payload", PushJobsTest.payload("parent1", "notice_id", "109", "student_id", "2001"));
        // A launch intent carrying a push payload for parent1 must still route to the parent
        // MainActivity.
        open(LoginActivity.class, launch);
        follow(nextStarted(), MainActivity.class);
    }

    @Test
    public void maintenanceAtLoginBlocksOnCode2AndGoesOnWithCode1() throws Exception {
        // With system_msg code 2, login stops at the message dialog: nothing is started and the
        // login screen stays. The same state is then switched to code 1, after which the dialog is
        // only a notice and login goes on to MainActivity.
        PortalState state = restartPortal(data -> data.put("system_msg",
                JSONObject.parseObject("{\"code\":2,\"msg_eng\":\"Closed for maintenance\",\"msg_cn\":\"維修中\"}")));
        LoginActivity screen = startApp();
        verify(screen, "parent1");
        enterPassword(screen, "Pass1234");
        press(dialogSaying("Closed for maintenance"), AlertDialog.BUTTON_POSITIVE);
        assertNoScreenStarted();
        assertFalse(screen.isFinishing());

        state.data.put("system_msg", JSONObject.parseObject("{\"code\":1,\"msg_eng\":\"Maintenance tonight\",\"msg_cn\":\"今晚維修\"}"));
        enterPassword(screen, "Pass1234");
        press(dialogSaying("Maintenance tonight"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void upgradeNotForcedOffersTheWebPageOrGoesOn() throws Exception {
        // The portal reports a version one above the app's; the dialog's positive button opens the
        // upgrade web page with ACTION_VIEW, while its negative button keeps the login screen and
        // login proceeds as usual.
        restartPortal(data -> data.getJSONObject("app_version").put("version", ParentApp.getAppVersion() + 1));
        LoginActivity screen = startApp();
        press(dialogSaying(app().getString(R.string.hint_force_upgrade)), AlertDialog.BUTTON_POSITIVE);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://www.parent-portal.example/eng/pands/parent.php", store.getDataString());
        closeScreens();

        screen = startApp();
        press(dialogSaying(app().getString(R.string.hint_force_upgrade)), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        verify(screen, "parent1");
        enterPassword(screen, "Pass1234");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void failedRenewalOffersRetryUntilTheSessionIsBack() throws Exception {
        PortalState state = restartPortal(data -> { });
        Activity main = login("parent1", "Pass1234");
        drawerRow(main, R.string.title_notices);

        // Changing the account's password on the portal makes the renewal on return to the
        // foreground fail, so the retry dialog appears; pressing retry while it still fails shows
        // a new dialog instance.
        state.accountByLogin("parent1").put("password", "Changed99");
        toBackgroundAndBack(main);
        AlertDialog retry = dialogSaying(app().getString(R.string.dialog_renew_session_failure));
        press(retry, AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = dialogSaying(app().getString(R.string.dialog_renew_session_failure));
        assertTrue(again != retry);

        // isRenewTaskEnabled is a private static of ParentApp read by reflection; it stays false
        // while renewal fails and becomes true once the password is restored and retry succeeds.
        // The checked exception inside the loop is rethrown as an assertion.
        java.lang.reflect.Field enabled = ParentApp.class.getDeclaredField("isRenewTaskEnabled");
        enabled.setAccessible(true);
        assertFalse(enabled.getBoolean(null));
        state.accountByLogin("parent1").put("password", "Pass1234");
        press(again, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> {
            try {
                return enabled.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(main.isFinishing());
    }

    @Test
    public void registrationRefusesUnknownMobileWrongPasscodeAndTakenName() throws Exception {
        PortalState state = restartPortal(data -> { });
        LoginActivity screen = startApp();
        click(screen, R.id.button_register_account);
        RegistrationActivity form = follow(nextForResult(screen).intent, RegistrationActivity.class);

        // 90000000 is not a registered mobile in the portal data, so asking for a passcode gives
        // the not-registered alert; 98760002 is registered and gets the success toast.
        type(form, R.id.editText_mobile_number, "90000000");
        click(form, R.id.button_get_passcode);
        press(dialogSaying(app().getString(R.string.alert_passcode_mobile_number_not_registered)), AlertDialog.BUTTON_POSITIVE);

        type(form, R.id.editText_mobile_number, "98760002");
        click(form, R.id.button_get_passcode);
        toastSays(R.string.alert_passcode_sent_success);
        String passcode = state.sentPasscode("98760002");
        // A passcode that surely differs from the one sent: 000000, or 111111 when 000000 was the
        // one sent.
        type(form, R.id.editText_passcode, passcode.equals("000000") ? "111111" : "000000");
        click(form, R.id.textView_form_action_next);
        press(dialogSaying(app().getString(R.string.alert_passcode_verify_invalid)), AlertDialog.BUTTON_POSITIVE);

        type(form, R.id.editText_passcode, passcode);
        click(form, R.id.textView_form_action_next);
        // The same form switches to its account step once the passcode is accepted, which is when
        // the confirm-password field exists.
        idleUntil(() -> form.findViewById(R.id.editText_confirm_password) != null);
        type(form, R.id.editText_userid, "student1");
        type(form, R.id.editText_password, "Pass5678");
        type(form, R.id.editText_confirm_password, "Pass5678");
        type(form, R.id.editText_email, "chau@example.com");
        click(form, R.id.textView_form_action_next);
        // student1 is already taken, so the alert shows and the terms page never appears.
        press(dialogSaying(app().getString(R.string.alert_register_userid_used)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.findViewById(R.id.webView_tnc) == null);
    }
}
