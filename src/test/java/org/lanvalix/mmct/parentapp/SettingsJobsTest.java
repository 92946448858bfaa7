/*
 * Drives the parent, teacher and student settings screens under Robolectric and checks both what
 * they show and what lands in the default SharedPreferences. Each test logs in, reaches the
 * Settings row or tab, then clicks rows, answers the dialogs they raise, and reads labels,
 * switches, toasts and started intents. The private helpers wrap the repeated steps: opening video
 * settings, catching the alert a click raises, selecting a tab by its tag, popping the back stack
 * and logging out of the tab screen. They rest on the statics imported from ParentMainJobsTest and
 * AppTest. The video test checks its values twice, in the session that changed them and again
 * after relaunch, so its second half only holds if the first half's changes were stored.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.alert;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.app;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.clickRow;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.content;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.followStarted;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.message;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.nextAlert;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.relaunch;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.started;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.text;
import static org.lanvalix.mmct.parentapp.ParentMainJobsTest.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.teacher.VideoSettingActivity;
import org.lanvalix.mmct.parentapp.view.ChildrenSettingFragment;
import org.lanvalix.mmct.parentapp.view.NoticeFragment;
import org.lanvalix.mmct.parentapp.view.SettingFragment;
import org.lanvalix.mmct.parentapp.view.VideoSettingFragment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Video settings, the settings hub and the help tooltips. */
public class SettingsJobsTest extends AppTest {

    /**
     * Video quality, the mobile-data choice and the search history are all kept in the app's
     * default SharedPreferences, so the tests seed and check them here directly instead of through
     * the screens.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Setting → Video; returns the video settings screen. */
    private static VideoSettingFragment openVideoSettings(Activity main) {
        // The video row sits inside the Setting fragment, so the Setting row must be opened first.
        // The wait holds until the content frame has swapped in VideoSettingFragment, which is why
        // the cast that follows cannot fail.
        clickRow(main, R.string.title_setting);
        main.findViewById(R.id.rl_video_setting).performClick();
        idleUntil(() -> content(main) instanceof VideoSettingFragment);
        return (VideoSettingFragment) content(main);
    }

    private static String quality(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_video_quality)).getText().toString();
    }

    private static boolean cellular(Activity screen) {
        return ((Switch) screen.findViewById(R.id.switch_cellular)).isChecked();
    }

    private static String cacheLabel(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_cache_size)).getText().toString();
    }

    /**
     * The alert that is up before the click is captured first, so nextAlert can tell the dialog
     * raised by this click apart from an older one still recorded as the latest.
     */
    private static AlertDialog clickForDialog(Activity screen, int id) {
        AlertDialog before = alert();
        screen.findViewById(id).performClick();
        return nextAlert(before);
    }

    /** Selects the teacher or student main screen's tab by its title. */
    private static void selectTab(Activity main, int titleRes) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout);
        // Tabs are matched on the tag holding the title's string resource id, not on their visible
        // text. Integer.valueOf boxes the id so equals can compare it with the boxed tag.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (Integer.valueOf(titleRes).equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
                idleUntil(() -> true);
                return;
            }
        }
        // No tab carries that tag, so the test fails here, naming the title it looked for.
        throw new AssertionError("no tab " + text(titleRes));
    }

    /**
     * Back as the system gives it with fragments on the back stack: the last one is popped
     * (Robolectric's Activity.onBackPressed finishes the Activity instead).
     */
    private static void back(Activity main) {
        // popBackStackImmediate returns false when nothing was on the back stack, so the assertion
        // also proves that the opened screen had been pushed there.
        assertTrue(main.getFragmentManager().popBackStackImmediate());
    }

    private static void logOutOfTabs(Activity main) {
        // Logout is a tab on this screen. Selecting it raises a confirmation, and its positive
        // button has to be pressed before the login screen is started; the alert up beforehand is
        // kept so the confirmation is picked out as the new one.
        AlertDialog shown = alert();
        selectTab(main, R.string.title_logout);
        nextAlert(shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(LoginActivity.class.getName());
    }

    private static void assertTooltips(Intent request, String type, int textRes) {
        // The captured intent must carry the expected tooltip type. The tooltip screen is then
        // launched from that intent, its text compared with the string resource, and OK must
        // finish it.
        assertEquals(type, request.getStringExtra("key.tooltips.type"));
        TooltipsActivity tips = follow(request, TooltipsActivity.class);
        assertEquals(text(textRes), ((TextView) tips.findViewById(R.id.tv_tooltips_content)).getText().toString());
        tips.findViewById(R.id.btn_tooltips_ok).performClick();
        assertTrue(tips.isFinishing());
    }

    @Test
    public void videoSettingsAreKeptAndReadBack() throws Exception {
        // Images Glide cached earlier, and a search history.
        File cache = new File(app().getCacheDir(), "image_manager_disk_cache");
        // The 2048-byte file is what the cache label reports below as 2.00KB (2048 / 1024 = 2.00).
        // The stored history gives the clear-history action something to remove.
        cache.mkdirs();
        Files.write(new File(cache, "image.0").toPath(), new byte[2048]);
        prefs().edit().putString("search_history", "sports day").commit();

        Activity main = login("parent1", "Pass1234");
        openVideoSettings(main);
        // A fresh install shows Auto quality with mobile data allowed, which are the values the
        // later checks must differ from.
        assertEquals("Auto", quality(main));
        assertTrue(cellular(main));
        assertEquals(text(R.string.label_clean_cache) + "(2.00KB)", cacheLabel(main));

        AlertDialog qualities = clickForDialog(main, R.id.rl_video_quality);
        // Item 1 of the quality list is High. The same index is what video.setting.quality must
        // hold at the end of the test.
        shadowOf(qualities).clickOnItem(1);
        idleUntil(() -> true);
        assertEquals("High", quality(main));
        // Switching mobile data off takes effect at once, with no dialog; only switching it back
        // on asks first, which is tested after the relaunch.
        main.findViewById(R.id.rl_use_cellular).performClick();
        assertFalse(cellular(main));

        AlertDialog clean = clickForDialog(main, R.id.rl_clean_cache);
        assertEquals(text(R.string.clear_cache_dialog_message), message(clean));
        clean.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing does not finish inside the click, so the test waits for the file to be gone
        // before reading the label, which must then read 0B.
        idleUntil(() -> !new File(cache, "image.0").exists());
        assertEquals(text(R.string.label_clean_cache) + "(0B)", cacheLabel(main));
        assertEquals(text(R.string.clear_cache_success_message), ShadowToast.getTextOfLatestToast());

        AlertDialog history = clickForDialog(main, R.id.rl_video_clean_search_record);
        assertEquals(text(R.string.clear_history_dialog_message), message(history));
        history.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals(text(R.string.clear_history_success_message), ShadowToast.getTextOfLatestToast());
        // The history key has to be removed, not just emptied: reading it with a null default must
        // give null.
        assertNull(prefs().getString("search_history", null));

        // Read back after the app is opened again.
        Activity again = relaunch();
        // Only a fresh launch shows whether the values were stored rather than held by the old
        // fragment, so this screen must show High and mobile data off.
        openVideoSettings(again);
        assertEquals("High", quality(again));
        assertFalse(cellular(again));
        // Turning mobile data on again asks first.
        AlertDialog ask = clickForDialog(again, R.id.rl_use_cellular);
        assertEquals(text(R.string.enable_cellular_dialog_message), message(ask));
        // Until the dialog's positive button is pressed, the switch stays off.
        assertFalse(cellular(again));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertTrue(cellular(again));
        // The stored values are read back directly: Cellular must be true after confirming, and
        // quality must be 1 for High.
        assertTrue(prefs().getBoolean("video.setting.Cellular", false));
        assertEquals(1, prefs().getInt("video.setting.quality", 0));
    }

    @Test
    public void theSettingsEntriesOpenWhatTheyName() {
        Activity main = login("parent1", "Pass1234");
        // clickRow returns the fragment the row opened, and the video row's title must be among
        // that fragment's texts.
        assertTrue(clickRow(main, R.string.title_setting) instanceof SettingFragment);
        assertTrue(texts(content(main)).contains(text(R.string.title_video_setting)));

        main.findViewById(R.id.rl_children_setting).performClick();
        idleUntil(() -> content(main) instanceof ChildrenSettingFragment);
        // The children and video screens are pushed onto the back stack, so popping it must bring
        // back SettingFragment each time.
        back(main);
        idleUntil(() -> content(main) instanceof SettingFragment);

        main.findViewById(R.id.rl_video_setting).performClick();
        idleUntil(() -> content(main) instanceof VideoSettingFragment);
        back(main);
        idleUntil(() -> content(main) instanceof SettingFragment);

        main.findViewById(R.id.rl_notification_setting).performClick();
        // The notification row leaves the app for the system's app details screen, aimed at this
        // package through a package: data URI.
        Intent system = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + app().getPackageName(), system.getDataString());

        main.findViewById(R.id.rl_password_setting).performClick();
        followStarted(ChangePasswordActivity.class);

        main.findViewById(R.id.rl_user_account).performClick();
        UserAccountActivity accounts = followStarted(UserAccountActivity.class);
        // The account screen must list the logged-in user's login name among its visible texts.
        assertTrue(visibleTexts(accounts.getWindow().getDecorView()).contains("parent1"));
    }

    @Test
    public void settingsRowsFollowTheRoleAndServices() {
        // Teacher: every row, the video settings in their own screen reading the same settings.
        prefs().edit().putInt("video.setting.quality", 2).commit();
        // Quality 2 was stored before login, and the teacher's separate VideoSettingActivity must
        // show it as Standard, proving it reads the same preference key.
        Activity teacher = login("tchan@hvps", "Teach1234");
        selectTab(teacher, R.string.title_setting);
        assertEquals(View.VISIBLE, teacher.findViewById(R.id.rl_user_account).getVisibility());
        assertEquals(View.VISIBLE, teacher.findViewById(R.id.rl_password_setting).getVisibility());
        teacher.findViewById(R.id.rl_video_setting).performClick();
        VideoSettingActivity video = followStarted(VideoSettingActivity.class);
        // The quality label is read only once the started activity's view holds it.
        idleUntil(() -> video.findViewById(R.id.tv_video_quality) != null);
        assertEquals("Standard", quality(video));
        teacher.findViewById(R.id.rl_notification_setting).performClick();
        started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        teacher.findViewById(R.id.rl_user_account).performClick();
        followStarted(UserAccountActivity.class);

        // Student: no user account row.
        logOutOfTabs(teacher);
        Activity student = login("student1@hvps", "Stud1234");
        selectTab(student, R.string.title_setting);
        // A student's account row is hidden as GONE, while the password row stays visible.
        assertEquals(View.GONE, student.findViewById(R.id.rl_user_account).getVisibility());
        assertEquals(View.VISIBLE, student.findViewById(R.id.rl_password_setting).getVisibility());
    }

    @Test
    public void helpTooltipsShowForTheirCallerAndOpenByThemselvesOnce() throws Exception {
        Activity main = login("parent1", "Pass1234");
        // The notices' first load opens the notice tips by itself.
        assertTooltips(started(TooltipsActivity.class.getName()), "notice", R.string.tooltips_notice);
        // The tips opened on their own over the notices, so the content still shows
        // NoticeFragment. The help menu item must then open the same tips on demand.
        assertTrue(content(main) instanceof NoticeFragment);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_notice_help));
        assertTooltips(started(TooltipsActivity.class.getName()), "notice", R.string.tooltips_notice);

        // Opened again: the notices load without the tips.
        Activity again = relaunch();
        // The wait holds until the notices have their data and no spinner remains, so any
        // automatic tips launch would have been requested by then.
        idleUntil(() -> content(again) instanceof NoticeFragment && texts(content(again)).contains("Lunch Menu Preferences")
                && !refreshing(again.findViewById(R.id.content_frame)));
        Intent next;
        // Every activity started since then is drained, and none may target TooltipsActivity. This
        // proves the automatic tips open only once across launches.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            assertFalse(String.valueOf(next), next.getComponent() != null
                    && next.getComponent().getClassName().equals(TooltipsActivity.class.getName()));
        }

        // The teacher's and the student's notices have their own help button.
        AlertDialog shown = alert();
        // For a parent, logout is a row rather than a tab. After confirming, the login screen must
        // start, and closeScreens runs before the teacher's login.
        clickRow(again, R.string.title_logout);
        nextAlert(shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(LoginActivity.class.getName());
        closeScreens();
        Activity teacher = login("tchan@hvps", "Teach1234");
        selectTab(teacher, R.string.title_notices);
        ((org.lanvalix.mmct.parentapp.teacher.BaseActivity) teacher).ivLeftMenu.performClick();
        // On the teacher's notices, the left menu button opens help of type teacher.notice.
        assertTooltips(started(TooltipsActivity.class.getName()), "teacher.notice", R.string.tooltips_teacher_notice);

        logOutOfTabs(teacher);
        Activity student = login("student1@hvps", "Stud1234");
        selectTab(student, R.string.title_notices);
        ((org.lanvalix.mmct.parentapp.teacher.BaseActivity) student).ivLeftMenu.performClick();
        // The student's notices use the same notice tips type as the parent's.
        assertTooltips(started(TooltipsActivity.class.getName()), "notice", R.string.tooltips_notice);
    }
}
