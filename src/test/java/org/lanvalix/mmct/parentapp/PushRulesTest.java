package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.press;
import static org.lanvalix.mmct.parentapp.LoginJobsTest.tab;
import static org.lanvalix.mmct.parentapp.PushJobsTest.awaitStarted;
import static org.lanvalix.mmct.parentapp.PushJobsTest.badge;
import static org.lanvalix.mmct.parentapp.PushJobsTest.hostDelivers;
import static org.lanvalix.mmct.parentapp.PushJobsTest.hostHandsNewToken;
import static org.lanvalix.mmct.parentapp.PushJobsTest.latest;
import static org.lanvalix.mmct.parentapp.PushJobsTest.list;
import static org.lanvalix.mmct.parentapp.PushJobsTest.localToken;
import static org.lanvalix.mmct.parentapp.PushJobsTest.messagingService;
import static org.lanvalix.mmct.parentapp.PushJobsTest.notifications;
import static org.lanvalix.mmct.parentapp.PushJobsTest.payload;
import static org.lanvalix.mmct.parentapp.PushJobsTest.pressHome;
import static org.lanvalix.mmct.parentapp.PushJobsTest.registrations;
import static org.lanvalix.mmct.parentapp.PushJobsTest.section;
import static org.lanvalix.mmct.parentapp.PushJobsTest.selectedTab;
import static org.lanvalix.mmct.parentapp.PushJobsTest.settled;
import static org.lanvalix.mmct.parentapp.PushJobsTest.start;
import static org.lanvalix.mmct.parentapp.PushJobsTest.startHost;
import static org.lanvalix.mmct.parentapp.PushJobsTest.stopHost;
import static org.lanvalix.mmct.parentapp.PushJobsTest.started;
import static org.lanvalix.mmct.parentapp.PushJobsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.pccw.hktedu.parentapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lanvalix.mmct.parentapp.view.AttendanceFragment;
import org.lanvalix.mmct.parentapp.view.MessageCentreFragment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules and branches the push jobs rest on: a teacher's registration,
 * which messages set the badge or are shown, the sections messages and attendance open (also
 * from the system tray's payload and for a teacher), and the teacher's in-app dialog. The host's
 * part is played as in PushJobsTest.
 */
public class PushRulesTest extends AppTest {

    @Before
    public void hostUp() throws Exception {
        startHost();
    }

    @After
    public void hostDown() throws Exception {
        // Clears Firebase's static token store and RxJavaPlugins; without this, the token saved by
        // hostHandsNewToken would still be stored for later tests.
        stopHost();
    }

    @Test
    public void aTeachersTokenIsKeptAsRole2AndItsLogoutTabUnregistersIt() throws Exception {
        // the token Firebase got at the first start (a fetch without it waits long for Play services)
        hostHandsNewToken("token-t");
        Activity teacher = login("tchan@hvps", "Teach1234");
        idleUntil(() -> registrations().equals(list("token-t tchan@hvps role 2")));
        idleUntil(() -> "token-t".equals(localToken()));
        // A teacher logs out through a tab rather than the parent's side-menu row. Confirming both
        // empties the server's registrations and clears the locally kept token.
        tab(teacher, R.string.title_logout);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> registrations().isEmpty());
        assertEquals("", localToken());
        // started skips other started intents until one for LoginActivity, so the logout must end
        // on the login screen.
        started(LoginActivity.class);
    }

    @Test
    public void onlyAMessageWithoutServiceAndWithANumberSetsTheBadgeAndOnlyAValidPayloadIsShown() throws Exception {
        settled(login("parent1", "Pass1234"));
        pressHome();
        // The upper-case account name still posts a notification and sets the badge, so the stored
        // account is matched without regard to case; the badge of 2 comes from no_of_pending.
        hostDelivers(payload("PARENT1", "notice_title", "Book Fair Order", "no_of_pending", "2"));
        assertEquals(1, notifications().size());
        assertEquals(2, badge());

        hostDelivers(payload("parent1", "notice_title", "Late arrival", "service_name", "eattend", "no_of_pending", "5"));
        hostDelivers(payload("parent1", "notice_title", "New message", "type", "MSG", "no_of_pending", "many"));
        assertEquals(3, notifications().size());
        // Both later messages notify, making three in all, yet the badge stays at 2: the first
        // carries a service_name and the second's no_of_pending of "many" is not a number.
        assertEquals(2, badge());

        // A payload that is not JSON, and an intent with no payload extra, post nothing, so the
        // count stays at 3.
        hostDelivers("not a notice");
        Intent noPayload = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("other", "x");
        messagingService().handleIntent(noPayload);
        assertEquals(3, notifications().size());
    }

    @Test
    public void aTeachersMessageAndAttendanceNotificationsOpenTheirTabs() throws Exception {
        login("tchan@hvps", "Teach1234");
        pressHome();
        hostDelivers(payload("tchan@hvps", "notice_title", "New message", "type", "MSG"));
        // tap sends the content intent and lets LoginActivity log in again and route. selectedTab
        // reads the selected tab's tag, which holds its title string id.
        assertEquals(R.string.title_message_centre, selectedTab(tap(latest())));

        // The tap brought the app to the front, where a message would show a dialog instead of a
        // notification.
        pressHome();
        hostDelivers(payload("tchan@hvps", "notice_title", "Class attendance", "service_name", "eattend"));
        assertEquals(R.string.title_teacher_attendancerr, selectedTab(tap(latest())));
    }

    @Test
    public void aStudentsMessageNotificationOpensItsMessageCentreTab() throws Exception {
        // a student has fewer tabs than a teacher, so the tab is found by its title
        login("student1@hvps", "Stud1234");
        pressHome();
        hostDelivers(payload("student1@hvps", "notice_title", "New message", "type", "MSG"));
        assertEquals(R.string.title_message_centre, selectedTab(tap(latest())));
    }

    @Test
    public void teacherDialogCloseShowsNoticesAndOpenSwitchesToTheStoredParentAccount() throws Exception {
        Activity teacher = login("tchan@hvps", "Teach1234");
        // Settings - User account - add the parent account
        tab(teacher, R.string.title_setting);
        teacher.findViewById(R.id.rl_user_account).performClick();
        Activity accounts = started(UserAccountActivity.class);
        accounts.findViewById(R.id.button_add_account).performClick();
        Activity add = started(AddAccountActivity.class);
        ((EditText) add.findViewById(R.id.editText_userid)).setText("parent1");
        ((EditText) add.findViewById(R.id.editText_password)).setText("Pass1234");
        add.findViewById(R.id.button_add).performClick();
        idleUntil(add::isFinishing);
        // Back from the account list returns to the teacher screen, so the app is in front and the
        // parent's message arrives as a dialog.
        accounts.onBackPressed();

        hostDelivers(payload("parent1", "notice_title", "Summer Camp Registration"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Summer Camp Registration", shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(R.string.title_notices, selectedTab(teacher));
        assertFalse(dialog.isShowing());
        TeacherModeJobsTest.noticeList(teacher);

        hostDelivers(payload("parent1", "notice_title", "Book Fair Order"));
        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        // The first dialog was closed, so the second message builds a new one.
        assertNotSame(dialog, open);
        press(open, AlertDialog.BUTTON_POSITIVE);
        // Open finishes the teacher screen and makes parent1 the current account. start then opens
        // LoginActivity from the intent it fired and follows its route to MainActivity.
        assertTrue(teacher.isFinishing());
        assertEquals("parent1", ParentApp.getInstance().getMyself().getLoginName());
        assertTrue(start(awaitStarted(LoginActivity.class)) instanceof MainActivity);
    }
}
