/*
 * Drives the parent's main screen through Robolectric against a portal stub server loaded from the
 * test data file: logging in, the side menu, and linking, importing and unlinking children. The
 * static helpers find the next started screen, pass activity results back by hand, read the
 * drawer's rows, and find alerts and views by their text. The app answers asynchronously, so each
 * step waits with idleUntil until the expected screen, row or dialog appears. Screens that start
 * other screens only record an intent, so tests call started and follow to open the next activity,
 * and returnResult to deliver its result to the caller.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.view.AttendanceFragment;
import org.lanvalix.mmct.parentapp.view.CalendarFragment;
import org.lanvalix.mmct.parentapp.view.ChildrenSettingFragment;
import org.lanvalix.mmct.parentapp.view.MessageCentreFragment;
import org.lanvalix.mmct.parentapp.view.NewHomeworkFragment;
import org.lanvalix.mmct.parentapp.view.NoticeFragment;
import org.lanvalix.mmct.parentapp.view.PaymentHistoryFragment;
import org.lanvalix.mmct.parentapp.view.SchoolChannelFragment;
import org.lanvalix.mmct.parentapp.view.SchoolNewsFragment;
import org.lanvalix.mmct.parentapp.view.SettingFragment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import portalstub.PortalState;
import portalstub.PortalStub;

/** The parent's main screen, its menu, linking and unlinking children. */
public class ParentMainJobsTest extends AppTest {

    // ---- helpers shared with SettingsJobsTest ----

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(int resId) {
        return app().getString(resId);
    }

    /**
     * The next Activity the app starts, skipping the host's permission requests and, unless asked
     * for, the help tooltips the notices open by themselves once.
     */
    static Intent started(String expected) {
        // One-element arrays let the polling lambda hand its last intent and name out.
        Intent[] next = new Intent[1];
        String[] name = new String[1];
        idleUntil(() -> {
            next[0] = shadowOf(app()).getNextStartedActivity();
            // An explicit intent is named by its component's class, and an implicit one, such as a
            // permission request, by its action.
            name[0] = next[0] == null ? null : next[0].getComponent() == null ? next[0].getAction() : next[0].getComponent().getClassName();
            // Each poll takes the next started intent off the queue, so skipped permission
            // requests and tooltip screens are consumed and gone.
            return name[0] != null && !name[0].equals("android.content.pm.action.REQUEST_PERMISSIONS")
                    && (expected.equals(name[0]) || !TooltipsActivity.class.getName().equals(name[0]));
        });
        // If some other screen was started, the assertion fails and shows its name.
        assertEquals(expected, name[0]);
        return next[0];
    }

    static <T extends Activity> T followStarted(Class<T> screen) {
        return follow(started(screen.getName()), screen);
    }

    /** A screen that finished hands its result back to the screen that asked for it. */
    static void returnResult(Activity caller, Intent request, Activity finished) {
        // The result is only delivered once the finished screen has called finish.
        assertTrue(finished.isFinishing());
        // The finished screen's result code and data reach the caller's result handler through its
        // shadow, as the platform would do across screens.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // The always-true condition is used only for the idling that idleUntil does before it
        // checks.
        idleUntil(() -> true);
    }

    /** The app opened again from its icon in a new process: LoginActivity logs in with the stored account. */
    static Activity relaunch() throws Exception {
        // relaunch is static, so a fresh test instance is used to close the open screens.
        new ParentMainJobsTest().closeScreens();
        newProcess();
        // This is the intent the launcher icon sends, so LoginActivity starts as it does on a real
        // launch.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        open(LoginActivity.class, launch);
        return followStarted(MainActivity.class);
    }

    static ListView drawer(Activity main) {
        return (ListView) main.findViewById(R.id.left_drawer);
    }

    /** The side menu's row titles once the children have loaded. */
    static List<String> rows(Activity main) {
        ListView drawer = drawer(main);
        // The rows are filled only after the children load, so an empty adapter means "not yet".
        idleUntil(() -> drawer.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is built again from the adapter, so the title reflects the adapter's data
            // rather than what is drawn.
            rows.add(((TextView) row(drawer, i).findViewById(R.id.textView_drawer_item_title)).getText().toString());
        }
        return rows;
    }

    static View row(ListView drawer, int position) {
        // A null convertView makes the adapter inflate a new row for this position.
        return drawer.getAdapter().getView(position, null, drawer);
    }

    static boolean hasIndicator(Activity main, int titleRes) {
        int position = rows(main).indexOf(text(titleRes));
        return row(drawer(main), position).findViewById(R.id.textView_drawer_item_indicator).getVisibility() == View.VISIBLE;
    }

    /** Taps a side-menu row; returns the fragment then shown. */
    static Fragment clickRow(Activity main, int titleRes) {
        int position = rows(main).indexOf(text(titleRes));
        // When the row is missing, the message lists the rows that are there.
        assertTrue(text(titleRes) + " in " + rows(main), position >= 0);
        ListView drawer = drawer(main);
        // The item id 0 is passed as it stands; the click goes to the list's item click listener.
        drawer.performItemClick(row(drawer, position), position, 0);
        idleUntil(() -> true);
        return content(main);
    }

    static Fragment content(Activity main) {
        // Runs the fragment transactions that the click committed, so the lookup sees the fragment
        // now in the content frame.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static List<String> texts(Fragment fragment) {
        return visibleTexts(fragment.getView());
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next alert shown after before (progress dialogs are alerts too, and are passed over). */
    static AlertDialog nextAlert(AlertDialog before) {
        // Progress dialogs are skipped, and only a new, showing alert ends the wait; if no new
        // alert ever appears, this waits until idleUntil gives up.
        idleUntil(() -> alert() != before && !(alert() instanceof ProgressDialog) && alert().isShowing());
        return alert();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The view showing the text inside root. */
    static View find(View view, String text) {
        // Depth-first search: the view itself is checked first, then each child in order, so the
        // first match in layout order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition makes views that are not groups loop zero
        // times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Setting → Children; returns the children list. */
    static ChildrenSettingFragment openChildren(Activity main) {
        clickRow(main, R.string.title_setting);
        // The Children row sits inside the Setting fragment, so that fragment must be showing
        // first.
        main.findViewById(R.id.rl_children_setting).performClick();
        idleUntil(() -> content(main) instanceof ChildrenSettingFragment);
        ChildrenSettingFragment children = (ChildrenSettingFragment) content(main);
        // The list fills in only after the children load, so the wait is for a non-empty adapter.
        idleUntil(() -> children.getListAdapter().getCount() > 0);
        return children;
    }

    static List<String> childNames(ChildrenSettingFragment children) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < children.getListAdapter().getCount(); i++) {
            // The list adapter's items are the Child models, read here by name.
            names.add(((Child) children.getListAdapter().getItem(i)).getName());
        }
        return names;
    }

    // ---- AddChildActivity ----

    private static void fillAddChild(AddChildActivity add, int mode, String id, String password, String school) {
        // Position 0 of the form's spinner imports another parent account and position 1 links one
        // student, as the tests use them.
        Spinner spinner = (Spinner) add.findViewById(R.id.spinner_form_title);
        if (spinner.getSelectedItemPosition() != mode) {
            // The form is only switched when needed, and then given time to redraw its fields
            // before they are filled.
            spinner.setSelection(mode);
            idleUntil(() -> true);
        }
        ((EditText) add.findViewById(R.id.editText_studentid)).setText(id);
        ((EditText) add.findViewById(R.id.editText_password)).setText(password);
        // A null school leaves the school field untouched, for the import form, which has no
        // school.
        if (school != null) {
            ((EditText) add.findViewById(R.id.editText_school_url)).setText(school);
        }
    }

    /** Done, then the message of the alert that comes back. */
    private static String doneGivesAlert(AddChildActivity add) {
        // The previous alert is kept so that nextAlert waits for the one that Done produces.
        AlertDialog before = alert();
        add.findViewById(R.id.textView_form_action_next).performClick();
        AlertDialog shown = nextAlert(before);
        // Dismissing with the positive button leaves the form ready for the next try; the message
        // is still read from the dismissed dialog.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message(shown);
    }

    // ---- jobs ----

    @Test
    public void loginLoadsTheChildrenAndBuildsTheMenuFromTheirServices() {
        Activity main = login("parent1", "Pass1234");

        // The menu order is fixed, and each row shows because at least one child has that service.
        assertEquals(Arrays.asList(text(R.string.title_notices), text(R.string.title_message_centre),
                text(R.string.title_attendance), text(R.string.title_school_channel), text(R.string.title_school_news),
                text(R.string.title_activities), text(R.string.title_homework_list), text(R.string.title_my_tap_n_go_card),
                text(R.string.title_payment_history), text(R.string.title_setting), text(R.string.title_logout)), rows(main));
        // The school has news newer than any seen on this device: the dot on School News.
        assertTrue(hasIndicator(main, R.string.title_school_news));
        // Setting has no new-news dot.
        assertFalse(hasIndicator(main, R.string.title_setting));

        // The first screen is Notices, one page per child.
        idleUntil(() -> content(main) instanceof NoticeFragment && texts(content(main)).contains("Chan Siu Yan"));
        assertTrue(texts(content(main)).contains("Chan Siu Ming"));
        assertEquals(2, ParentApp.getInstance().getChildren().size());
    }

    @Test
    public void aParentWithoutChildrenLinksOneByStudentLoginPasswordAndSchool() {
        // This parent has no children, so after login the app opens AddChildActivity by itself.
        Activity main = login("parent5", "Pass1234");
        Intent request = started(AddChildActivity.class.getName());
        AddChildActivity add = follow(request, AddChildActivity.class);

        // Mode 1 links one child with the student's login, password and school.
        fillAddChild(add, 1, "student4", "Stud1234", "HSS");
        add.findViewById(R.id.textView_form_action_next).performClick();
        // Success finishes the form; its result is then handed to the main screen by hand.
        idleUntil(add::isFinishing);
        returnResult(main, request, add);

        // After the first link the children list is shown, with the new child.
        idleUntil(() -> content(main) instanceof ChildrenSettingFragment
                && ((ChildrenSettingFragment) content(main)).getListAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Cheung Siu Fun"), childNames((ChildrenSettingFragment) content(main)));
        assertTrue(rows(main).contains(text(R.string.title_notices)));
        assertTrue(rows(main).contains(text(R.string.title_message_centre)));
        // Attendance stays out because this child's services do not include it.
        assertFalse(rows(main).contains(text(R.string.title_attendance)));

        // The child's page.
        Fragment notices = clickRow(main, R.string.title_notices);
        idleUntil(() -> texts(notices).contains("Cheung Siu Fun"));
    }

    @Test
    public void importsTheChildrenOfAnotherParentAccountFromChildrenSettings() {
        Activity main = login("parent1", "Pass1234");
        ChildrenSettingFragment children = openChildren(main);
        assertEquals(Arrays.asList("Chan Siu Ming", "Chan Siu Yan"), childNames(children));

        // The add action sits in the main screen's options menu while the children list is shown.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        Intent request = started(AddChildActivity.class.getName());
        AddChildActivity add = follow(request, AddChildActivity.class);
        // Mode 0 imports with the other parent's login and password only, so the school is left
        // untouched.
        fillAddChild(add, 0, "parent2", "Pass1234", null);
        add.findViewById(R.id.textView_form_action_next).performClick();

        // The other account's children are listed for confirmation.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("\n- Lee Siu Wah"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(confirm.getWindow().getDecorView()).contains(text(R.string.label_merge_parent_confirm)));
        // Confirming is done by finding the button by its text in the dialog's views.
        find(confirm.getWindow().getDecorView(), text(R.string.action_sign_confirm)).performClick();
        idleUntil(add::isFinishing);
        returnResult(main, request, add);

        // The imported child gets its page; back to Settings and into Children lists it.
        Fragment notices = clickRow(main, R.string.title_notices);
        idleUntil(() -> texts(notices).contains("Lee Siu Wah"));
        children = openChildren(main);
        ChildrenSettingFragment list = children;
        // The list reloads after the import, so the wait is for all three children.
        idleUntil(() -> childNames(list).size() == 3);
        assertEquals(Arrays.asList("Chan Siu Ming", "Chan Siu Yan", "Lee Siu Wah"), childNames(list));
    }

    @Test
    public void unlinkingAChildInChildrenSettingsRemovesItsPageAndMenuRows() {
        Activity main = login("parent1", "Pass1234");
        ChildrenSettingFragment children = openChildren(main);

        ListView list = children.getListView();
        // Selecting the first child is what brings up the remove action in the window.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idleUntil(() -> true);
        View remove = main.getWindow().getDecorView().findViewById(R.id.action_remove);
        assertNotNull("the remove action", remove);
        AlertDialog before = alert();
        remove.performClick();
        AlertDialog confirm = nextAlert(before);
        // The confirmation message names the child being unlinked.
        assertEquals(app().getString(R.string.dialog_children_removal, "Chan Siu Ming"), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        idleUntil(() -> childNames(children).equals(Arrays.asList("Chan Siu Yan")));
        // The rows only the unlinked child's services gave are gone.
        idleUntil(() -> !rows(main).contains(text(R.string.title_school_channel)));
        assertEquals(Arrays.asList(text(R.string.title_notices), text(R.string.title_message_centre),
                text(R.string.title_attendance), text(R.string.title_school_news), text(R.string.title_activities),
                text(R.string.title_homework_list), text(R.string.title_setting), text(R.string.title_logout)), rows(main));
        Fragment notices = clickRow(main, R.string.title_notices);
        idleUntil(() -> texts(notices).contains("Chan Siu Yan"));
        assertFalse(texts(notices).contains("Chan Siu Ming"));
    }

    // ---- rules ----

    @Test
    public void eachMenuRowOpensItsSectionAndRowsFollowTheServicesOfAnyChild() {
        Activity main = login("parent1", "Pass1234");
        assertTrue(clickRow(main, R.string.title_message_centre) instanceof MessageCentreFragment);
        assertTrue(clickRow(main, R.string.title_attendance) instanceof AttendanceFragment);
        assertTrue(clickRow(main, R.string.title_school_channel) instanceof SchoolChannelFragment);
        assertTrue(clickRow(main, R.string.title_school_news) instanceof SchoolNewsFragment);
        assertTrue(clickRow(main, R.string.title_activities) instanceof CalendarFragment);
        assertTrue(clickRow(main, R.string.title_homework_list) instanceof NewHomeworkFragment);
        assertTrue(clickRow(main, R.string.title_payment_history) instanceof PaymentHistoryFragment);
        assertTrue(clickRow(main, R.string.title_setting) instanceof SettingFragment);
        assertTrue(clickRow(main, R.string.title_notices) instanceof NoticeFragment);
        // Tap n Go opens a screen of its own rather than a fragment in the content frame.
        clickRow(main, R.string.title_my_tap_n_go_card);
        started(MyTapNGoCardActivity.class.getName());
        // The latest alert is kept so that the logout dialog can be told apart from it.
        AlertDialog shown = alert();
        clickRow(main, R.string.title_logout);
        AlertDialog logout = nextAlert(shown);
        assertEquals(text(R.string.dialog_logout), message(logout));
        // Declining keeps the user logged in on the same screen.
        logout.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Logout (confirmed this time); parent2's only child has notices, messages, attendance and
        // the school channel, no payments.
        clickRow(main, R.string.title_logout);
        nextAlert(logout).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed logout returns to LoginActivity.
        started(LoginActivity.class.getName());
        Activity other = login("parent2", "Pass1234");
        assertEquals(Arrays.asList(text(R.string.title_notices), text(R.string.title_message_centre),
                text(R.string.title_attendance), text(R.string.title_school_channel), text(R.string.title_school_news),
                text(R.string.title_activities), text(R.string.title_homework_list), text(R.string.title_setting),
                text(R.string.title_logout)), rows(other));
    }

    @Test
    public void theNewsDotShowsOnlyForNewsNewerThanLastSeen() throws Exception {
        Activity main = login("parent1", "Pass1234");
        assertTrue(hasIndicator(main, R.string.title_school_news));

        // News seen in the earlier session counts as seen, so after a relaunch there is no dot.
        Activity reopened = relaunch();
        idleUntil(() -> content(reopened) instanceof NoticeFragment);
        assertFalse(hasIndicator(reopened, R.string.title_school_news));

        // The school posts news: the stand-in starts again with it.
        PortalState state = PortalState.load(DATA_FILE);
        JSONObject news = new JSONObject();
        news.put("id", 310);
        news.put("seq", 4);
        news.put("school", "HVPS");
        news.put("owner", 3001);
        news.put("owner_role", 4);
        news.put("status", 1);
        news.put("title", "Open Day");
        news.put("content", "<p>Open Day</p>");
        news.put("timecreated", state.now() - 60);
        news.put("timemodified", state.now() - 60);
        state.data.getJSONArray("news").add(news);
        // The server restarts on the port from the parentapp.server property, so the app's
        // configured address still reaches it.
        portal.stop();
        portal = new PortalStub(state);
        portal.start(URI.create(System.getProperty("parentapp.server")).getPort());

        Activity again = relaunch();
        idleUntil(() -> content(again) instanceof NoticeFragment);
        // News newer than the last seen brings the dot back after the next launch.
        assertTrue(hasIndicator(again, R.string.title_school_news));
    }

    @Test
    public void linkingShowsTheCodesMessagesAndCancelLeavesOnlyTheRowsAlwaysShown() {
        // With no children, the add-child form opens right after login.
        Activity main = login("parent5", "Pass1234");
        AddChildActivity add = followStarted(AddChildActivity.class);
        View done = add.findViewById(R.id.textView_form_action_next);

        // Importing needs the account and password; a wrong password is refused.
        assertFalse(done.isEnabled());
        fillAddChild(add, 0, "parent2", "", null);
        assertFalse(done.isEnabled());
        fillAddChild(add, 0, "parent2", "wrong", null);
        // Any non-empty password enables Done; the portal then refuses a wrong one.
        assertTrue(done.isEnabled());
        assertEquals(text(R.string.alert_parent_merge_authentication_failure), doneGivesAlert(add));

        // Linking one child also needs the school.
        fillAddChild(add, 1, "student3", "Stud1234", "");
        assertFalse(done.isEnabled());
        fillAddChild(add, 1, "student3", "wrong", "HVPS");
        assertEquals(text(R.string.alert_children_link_authentication_failure), doneGivesAlert(add));
        // Each refusal has its own message: a wrong password, a student without a subscription,
        // and an unknown school.
        fillAddChild(add, 1, "student5", "Stud1234", "HVPS");
        assertEquals(text(R.string.alert_children_link_no_subscription), doneGivesAlert(add));
        fillAddChild(add, 1, "student3", "Stud1234", "NOSCHOOL");
        assertEquals(text(R.string.alert_children_link_no_school), doneGivesAlert(add));
        // The failed tries leave the form open.
        assertFalse(add.isFinishing());

        // The previous action cancels the form with RESULT_CANCELED.
        add.findViewById(R.id.textView_form_action_prev).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        // Without children, only these rows remain in the menu.
        assertEquals(Arrays.asList(text(R.string.title_school_news), text(R.string.title_activities),
                text(R.string.title_homework_list), text(R.string.title_setting), text(R.string.title_logout)), rows(main));
        assertTrue(ParentApp.getInstance().getChildren().isEmpty());
        // Without a child that has the school channel, Settings has no video row.
        clickRow(main, R.string.title_setting);
        // The children row stays, so another child can still be linked.
        assertEquals(View.GONE, main.findViewById(R.id.rl_video_setting).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_children_setting).getVisibility());
    }
}
