/*
 * Drives the app under Robolectric as a logged-in parent or teacher and checks the attendance
 * month pages, the statistics, detail and rate screens, the notification entry and the teacher web
 * page. Tests log in through login or loginFrom. These fill LoginActivity in two steps and start
 * the first started Intent that names a component. openParentAttendance and openMyAttendance then
 * poll until the wanted month page exists and has loaded. The statistics expectations are not
 * fixed numbers: they are derived from the same month's reply, fetched through ParentApp's
 * PortalAdapter, so they follow whatever the portal returns. The static helpers read views through
 * adapters and poll with idleUntil, and several are imported by AttendanceRulesTest.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.AttendanceRulesTest.find;
import static org.lanvalix.mmct.parentapp.AttendanceRulesTest.get;
import static org.lanvalix.mmct.parentapp.AttendanceRulesTest.monthLabel;
import static org.lanvalix.mmct.parentapp.AttendanceRulesTest.monthRange;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.AttendanceDetail;
import org.lanvalix.mmct.parentapp.model.NotificationMessage;
import org.lanvalix.mmct.parentapp.model.Percentage;
import org.lanvalix.mmct.parentapp.model.ReplyStatistics;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.teacher.MyAttendanceRateActivity;
import org.lanvalix.mmct.parentapp.teacher.MyAttendanceStatisticsActivity;
import org.lanvalix.mmct.parentapp.teacher.MyAttendanceStatisticsDetailActivity;
import org.lanvalix.mmct.parentapp.teacher.view.MyAttendanceChildView;
import org.lanvalix.mmct.parentapp.ui.DonutProgress;
import org.lanvalix.mmct.parentapp.view.AttendanceChildView;
import org.lanvalix.mmct.parentapp.view.AttendanceFragment;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;
import org.robolectric.RuntimeEnvironment;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** A child's attendance and its statistics, the teacher's class page and own attendance. */
public class AttendanceJobsTest extends AppTest {

    @Test
    public void childAttendanceByMonthWithPreviousNextAndToday() {
        Activity main = openParentAttendance();
        View page = page(main, AttendanceChildView.class, 2001);
        View next = page.findViewById(R.id.btn_next_month);
        // The page opens on the current month, whose label monthLabel(0) builds in GMT+8, and no
        // later month may be shown, so the next-month button starts disabled.
        assertEquals(monthLabel(0), text(page, R.id.textView_month));
        assertFalse(next.isEnabled());

        page.findViewById(R.id.btn_pre_month).performClick();
        // The label is polled rather than read at once because the page only shows the new month
        // once queued work has run under idleUntil.
        waitLabel(page, monthLabel(1));
        assertTrue(next.isEnabled());
        // every day of the last month is past: the usual taps of the child's school
        assertTrue(rows(page).contains("AM: 07:48:12"));
        assertTrue(rows(page).contains("PM: 15:41:05"));

        page.findViewById(R.id.btn_pre_month).performClick();
        waitLabel(page, monthLabel(2));
        next.performClick();
        waitLabel(page, monthLabel(1));
        // Today jumps straight back from two months back to the current month, which turns the
        // next-month button off again.
        page.findViewById(R.id.btn_today).performClick();
        waitLabel(page, monthLabel(0));
        assertFalse(next.isEnabled());
    }

    @Test
    public void notificationOfTheAttendanceServiceOpensTheChildsPage() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The extras are set as a notification of the "eattend" service would set them, for the
        // second child, and loginFrom hands this Intent to LoginActivity.
        launch.putExtra(NotificationMessage.service_name.toString(), "eattend");
        launch.putExtra(NotificationMessage.student_id.toString(), "2002");
        Activity main = loginFrom(launch, "parent1", "Pass1234");

        // The fragment is only found once the main screen has acted on the extras, so the checks
        // that follow wait for it.
        idleUntil(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof AttendanceFragment);
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(rowOf(drawer, main.getString(R.string.title_attendance)), drawer.getCheckedItemPosition());
        ViewPager pager = main.findViewById(R.id.pager);
        // Pager item 1 is checked against the child at index 1 of ParentApp's children, whose user
        // id must be 2002, so the page opened is that child's.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2002, ParentApp.getInstance().getChildren().get(1).getUserId());
        // the extras are used once
        assertNull(main.getIntent().getStringExtra(NotificationMessage.service_name.toString()));
        assertNull(main.getIntent().getStringExtra(NotificationMessage.student_id.toString()));
    }

    @Test
    public void childStatisticsWithDetailAndRateScreens() {
        Activity main = openParentAttendance();
        View page = page(main, AttendanceChildView.class, 2001);
        // the month holding the child's sick leave (school day -5 of the data)
        showMonthWith(page, "AM: Absent");
        // Summary starts the statistics screen, and follow starts that activity from the Intent
        // recorded by the shadow.
        page.findViewById(R.id.btn_summary).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AttendanceStatisticsActivity stats = follow(intent, AttendanceStatisticsActivity.class);
        waitStatistics(stats);

        // The month the page sent under "key.calendar" gives the range for an independent fetch of
        // the same statistics, so the screen is checked against the portal's own numbers.
        Calendar month = (Calendar) intent.getSerializableExtra("key.calendar");
        long[] range = monthRange(month);
        ReplyStatistics.Result result = this.<ReplyStatistics>fetch(cb -> ParentApp.getPortalAdapter()
                .getAttendanceReplyStatistics("HVPS", 2001, 0, range[0], range[1], cb)).getResult();
        assertEquals(month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " Summary",
                text(stats, R.id.textView_statistics_title));
        assertEquals("School days so far: " + result.getTotal_school_days(), text(stats, R.id.textView_total_day));
        // Each detail yields two expected texts: "Status: n" for the statistics screen's reason
        // rows, and "Status : n", with a space before the colon, for the detail screen's group
        // headers.
        List<String> reasons = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        int lateDays = 0;
        for (AttendanceDetail detail : result.getDetails()) {
            reasons.add(detail.getStatusDescription() + ": " + detail.getTotal_days());
            groups.add(detail.getStatusDescription() + " : " + detail.getTotal_days());
            // Categories 2 and 4 are the ones summed into lateDays, the same pair handed to
            // assertCharts for both rate screens below.
            if (detail.getAttendance_category_id() == 2 || detail.getAttendance_category_id() == 4) {
                lateDays += detail.getTotal_days();
            }
        }
        assertEquals(reasons, visibleTexts(stats.findViewById(R.id.linear_reason_layout)));
        assertTrue(reasons.contains("Absent: 1"));
        // The ring animates upward, so the test waits until it reaches the rate and then expects
        // the rounded-up whole percent: for example, 17 of 19 days gives 89.47, which shows as 90.
        float attendance = (float) result.getTotal_attendance_days() / result.getTotal_school_days() * 100;
        DonutProgress ring = stats.findViewById(R.id.attendance_rate_progress);
        idleUntil(() -> ring.getProgress() >= attendance);
        assertEquals((int) Math.ceil(attendance), ring.getProgress());
        // the late and early-leave days are taken from a full on-time rate
        float onTime = 100 - (float) lateDays / result.getTotal_attendance_days() * 100;
        DonutProgress onTimeRing = stats.findViewById(R.id.on_time_rate_progress);
        idleUntil(() -> onTimeRing.getProgress() >= onTime);
        assertEquals((int) Math.ceil(onTime), onTimeRing.getProgress());

        // the reasons' detail: one group per status, the absent day's two halves with their reason
        stats.findViewById(R.id.linear_detail_reason).performClick();
        Activity detail = follow(shadowOf(stats).getNextStartedActivity(), AttendanceStatisticsDetailActivity.class);
        ExpandableListView list = detail.findViewById(R.id.elv_detail);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            shown.add((String) adapter.getGroup(i));
        }
        assertEquals(groups, shown);
        // The group order was just asserted equal to the reply's detail order, so the same index
        // picks this group's detail out of result.getDetails().
        int absent = shown.indexOf("Absent : 1");
        // The absent group has three children, and child 1 must show the first record's day of
        // month, a space, the short English month name, then the reason.
        assertEquals(3, adapter.getChildrenCount(absent));
        LocalDate day = LocalDate.parse(result.getDetails().get(absent).getRecords().get(0).getDate());
        assertEquals(List.of(day.getDayOfMonth() + " " + day.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), "Sick leave"),
                visibleTexts(adapter.getChildView(absent, 1, false, null, list)));

        // the rate screens, with the statuses the code hands each of them
        View attendanceRow = stats.findViewById(R.id.relative_attendance);
        // This child's attendance row is clickable; in the teacher's own statistics, where every
        // day is present, the same row is disabled.
        assertTrue(attendanceRow.isEnabled());
        attendanceRow.performClick();
        Activity rate = follow(shadowOf(stats).getNextStartedActivity(), AttendanceRateActivity.class);
        assertEquals("Attendance Rate", text(rate, R.id.textView_form_title));
        // Attendance Rate shows attended over school days, while On-time Rate below shows only the
        // attended total.
        assertEquals("Attendance: " + result.getTotal_attendance_days() + "/" + result.getTotal_school_days(),
                text(rate, R.id.textView_total_day));
        assertCharts(rate, result.getDetails(), 2, 4);

        View onTimeRow = stats.findViewById(R.id.relative_on_time);
        assertTrue(onTimeRow.isEnabled());
        onTimeRow.performClick();
        rate = follow(shadowOf(stats).getNextStartedActivity(), AttendanceRateActivity.class);
        assertEquals("On-time Rate", text(rate, R.id.textView_form_title));
        assertEquals("Total attendance days: " + result.getTotal_attendance_days(), text(rate, R.id.textView_total_day));
        List<String> charts = assertCharts(rate, result.getDetails(), 2, 4);
        // The chart headings include "Late Summary", so the month's data must hold a Late status
        // in one of the two categories.
        assertTrue(charts.contains("Late Summary"));
    }

    @Test
    public void teacherClassAttendancePageLoadsWithTheSessionCookies() throws Exception {
        Activity main = login("tchan@hvps", "Teach1234");
        WebView web = openTeacherAttendancePage(main);
        // The page URL is built from the parentapp.server system property, with the teacher's
        // account as the user parameter.
        String pageUrl = System.getProperty("parentapp.server") + "/eattend/mainPage?function=teachereyeball&user=tchan@hvps";
        assertEquals(pageUrl, shadowOf(web).getLastLoadedUrl());

        // The WebView's CookieManager must hold the PortalAdapter's first session cookie and
        // lang=en for the page URL, otherwise the page would be fetched without the session.
        String cookies = CookieManager.getInstance().getCookie(pageUrl);
        okhttp3.Cookie session = ParentApp.getPortalAdapter().getCookies().get(0);
        assertTrue(cookies.contains(session.name() + "=" + session.value()));
        assertTrue(cookies.contains("lang=en"));
        // the page the WebView gets with those cookies: the teacher's classes
        String html = get(pageUrl, cookies);
        assertTrue(html.contains("Mr Chan"));
        assertTrue(html.contains(">3A</a>"));
        assertTrue(html.contains(">5C</a>"));
    }

    @Test
    public void teacherOwnAttendanceByMonth() {
        Activity main = login("tchan@hvps", "Teach1234");
        View page = openMyAttendance(main);
        assertEquals(monthLabel(0), text(page, R.id.textView_month));
        // The teacher's own month page hides Summary, which is why the statistics test below calls
        // the view's onClick directly.
        assertEquals(View.GONE, page.findViewById(R.id.btn_summary).getVisibility());

        page.findViewById(R.id.btn_pre_month).performClick();
        waitLabel(page, monthLabel(1));
        List<String> rows = rows(page);
        // Teacher rows show the working hours and In and Out taps, instead of the parent page's AM
        // and PM lines.
        assertTrue(rows.contains("08:00-15:30"));
        assertTrue(rows.contains("In: 07:48:12"));
        assertTrue(rows.contains("Out: 15:41:05"));
        assertTrue(page.findViewById(R.id.btn_next_month).isEnabled());

        page.findViewById(R.id.btn_today).performClick();
        waitLabel(page, monthLabel(0));
        assertFalse(page.findViewById(R.id.btn_next_month).isEnabled());
    }

    @Test
    public void teacherOwnStatisticsWithDetailAndRateScreens() {
        Activity main = login("tchan@hvps", "Teach1234");
        MyAttendanceChildView page = (MyAttendanceChildView) openMyAttendance(main);
        // the month holding the teacher's late arrival (school day -4 of the data)
        showMonthWith(page, "In: 08:06:30");
        // the view hides its Summary button; its own handler for that button builds the Intent
        page.onClick(page.findViewById(R.id.btn_summary));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The statistics Intent carries the school code in lower case and user id 3001 under the
        // key names as written.
        assertEquals("hvps", intent.getStringExtra("key.school.code"));
        assertEquals(3001, intent.getIntExtra("key.studeng.id", 0));
        Activity stats = follow(intent, MyAttendanceStatisticsActivity.class);
        waitStatistics(stats);

        List<String> reasons = visibleTexts(stats.findViewById(R.id.linear_reason_layout));
        assertTrue(reasons.contains("Late: 1"));
        // Exactly two reasons are expected, Late and Present, in either order.
        assertEquals(2, reasons.size());
        // With two entries, 1 - index picks the other one: Late at 0 gives 1, Late at 1 gives 0.
        String present = reasons.get(1 - reasons.indexOf("Late: 1"));
        assertTrue(present.startsWith("Present: "));
        // always present: the attendance ring is full and its row closed, the late day opens the on-time row
        assertFalse(stats.findViewById(R.id.relative_attendance).isEnabled());
        DonutProgress ring = stats.findViewById(R.id.attendance_rate_progress);
        idleUntil(() -> ring.getProgress() >= 100);
        // the late day is taken from a full on-time rate
        int presentDays = Integer.parseInt(present.substring("Present: ".length()));
        // The late day also counts as attended, so the denominator is presentDays + 1: for
        // example, 19 present days gives 100 - 1/20 × 100 = 95, and the total checked further down
        // is 20.
        float onTime = 100 - (float) 1 / (presentDays + 1) * 100;
        DonutProgress onTimeRing = stats.findViewById(R.id.on_time_rate_progress);
        idleUntil(() -> onTimeRing.getProgress() >= onTime);
        assertEquals((int) Math.ceil(onTime), onTimeRing.getProgress());

        stats.findViewById(R.id.linear_detail_reason).performClick();
        Activity detail = follow(shadowOf(stats).getNextStartedActivity(), MyAttendanceStatisticsDetailActivity.class);
        ExpandableListAdapter adapter = ((ExpandableListView) detail.findViewById(R.id.elv_detail)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // The group order is not fixed, so the late group's index is taken from whether group 0
        // holds it.
        int late = "Late : 1".equals(adapter.getGroup(0)) ? 0 : 1;
        assertEquals("Late : 1", adapter.getGroup(late));
        // header and the late morning
        assertEquals(2, adapter.getChildrenCount(late));

        View onTimeRow = stats.findViewById(R.id.relative_on_time);
        assertTrue(onTimeRow.isEnabled());
        onTimeRow.performClick();
        Activity rate = follow(shadowOf(stats).getNextStartedActivity(), MyAttendanceRateActivity.class);
        assertEquals("On-time Rate", text(rate, R.id.textView_form_title));
        // The on-time rate screen lists only the Late reason, since Present adds nothing to it.
        assertEquals(List.of("Late: 1"), visibleTexts(rate.findViewById(R.id.linear_reason_layout)));
        assertEquals("Total attendance days: " + (presentDays + 1), text(rate, R.id.textView_total_day));
    }

    /* ---------- helpers ---------- */

    /**
     * AppTest.login, waiting past the permission request LoginActivity starts first (an Intent
     * without a component, which AppTest.login takes when the login reply is slow).
     */
    protected static Activity login(String account, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch Intent starts LoginActivity as a normal app start, with no
        // notification extras.
        return loginFrom(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), account, password);
    }

    /** As login, starting LoginActivity with the Intent given (a notification's). */
    private static Activity loginFrom(Intent launch, String account, String password) {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = open(LoginActivity.class, launch);
        ((EditText) screen.findViewById(R.id.editText_userid)).setText(account);
        screen.findViewById(R.id.button_verify_account).performClick();
        View loginButton = screen.findViewById(R.id.button_login);
        idleUntil(loginButton::isShown);
        ((EditText) screen.findViewById(R.id.editText_password)).setText(password);
        loginButton.performClick();
        // A one-slot array holds the Intent because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the recorded Intents off one per call, so component-less
        // Intents are skipped until one names an activity class.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        try {
            // The class is looked up from the Intent's component name, so the test follows
            // whichever activity login leads to.
            return follow(next[0], Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** parent1 logged in, the drawer's Attendance row pressed, the first child's month loaded. */
    static Activity openParentAttendance() {
        Activity main = login("parent1", "Pass1234");
        ListView drawer = main.findViewById(R.id.left_drawer);
        String title = main.getString(R.string.title_attendance);
        // The drawer's rows only appear after login completes, so the Attendance row is polled
        // until rowOf stops returning -1.
        idleUntil(() -> rowOf(drawer, title) >= 0);
        shadowOf(drawer).performItemClick(rowOf(drawer, title));
        // The page for user 2001 is built only after the row click is handled, so it may be null
        // at first.
        idleUntil(() -> page(main, AttendanceChildView.class, 2001) != null);
        waitLoaded(page(main, AttendanceChildView.class, 2001));
        return main;
    }

    static WebView openTeacherAttendancePage(Activity main) {
        // A tab is selected through its TabLayout.Tab, found by the title's string resource id
        // held in its tag.
        tab(main, R.string.title_teacher_attendancerr).select();
        // The test waits until the content frame holds exactly one WebView, then returns that
        // view.
        idleUntil(() -> find(main.findViewById(R.id.content_frame), WebView.class).size() == 1);
        return find(main.findViewById(R.id.content_frame), WebView.class).get(0);
    }

    static View openMyAttendance(Activity main) {
        tab(main, R.string.title_teacher_self_attendance).select();
        idleUntil(() -> page(main, MyAttendanceChildView.class, 3001) != null);
        View page = page(main, MyAttendanceChildView.class, 3001);
        waitLoaded(page);
        return page;
    }

    static TabLayout.Tab tab(Activity main, int title) {
        TabLayout tabs = main.findViewById(R.id.tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by their tag, which must hold an Integer resource id, not by the
            // text shown.
            if ((Integer) tabs.getTabAt(i).getTag() == title) {
                return tabs.getTabAt(i);
            }
        }
        throw new AssertionError("no tab " + main.getString(title));
    }

    static int rowOf(ListView drawer, String title) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row view is made afresh from the adapter and searched for the title text, so
            // rows that are not on screen are found too.
            if (visibleTexts(drawer.getAdapter().getView(i, null, drawer)).contains(title)) {
                return i;
            }
        }
        return -1;
    }

    static <T extends SwipeRefreshChildView> T page(Activity main, Class<T> type, int userId) {
        // The whole decor view is searched, and a page is matched by its child's user id, so with
        // one page per child the right one is returned; null until it is built.
        for (T view : find(main.getWindow().getDecorView(), type)) {
            if (view.getChild().getUserId() == userId) {
                return view;
            }
        }
        return null;
    }

    static String text(Object screen, int id) {
        // Accepts either an Activity or a View as the place to look the id up.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The month page's first load: days listed, or the empty notice shown. */
    static void waitLoaded(View page) {
        ExpandableListView list = page.findViewById(R.id.listview_record);
        View footer = page.findViewById(R.id.textView_notice_footer);
        // Either condition ends the wait, so a month without records does not hang the test.
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0 || footer.getVisibility() == View.VISIBLE);
    }

    static void waitLabel(View page, String label) {
        idleUntil(() -> label.equals(text(page, R.id.textView_month)));
    }

    static void waitStatistics(Activity stats) {
        // The total-day text stays empty until the statistics reply has been shown.
        idleUntil(() -> !text(stats, R.id.textView_total_day).isEmpty());
    }

    /** The texts of every day row of the month page, as its list's adapter makes them. */
    static List<String> rows(View page) {
        ExpandableListView list = page.findViewById(R.id.listview_record);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Group views come from the adapter rather than from the list's children, so every day
            // counts, including those scrolled off.
            texts.addAll(visibleTexts(adapter.getGroupView(i, false, null, list)));
        }
        return texts;
    }

    /** Stays on this month if a day shows the text, else goes one month back (the data's day is recent). */
    static void showMonthWith(View page, String text) {
        // Goes back at most one month; a text that is older than that fails the assertion.
        if (!rows(page).contains(text)) {
            page.findViewById(R.id.btn_pre_month).performClick();
            waitLabel(page, monthLabel(1));
        }
        assertTrue(rows(page).contains(text));
    }

    /** The reply the app's PortalAdapter gets for a call. */
    @SuppressWarnings("unchecked")
    <V> V fetch(Consumer<PortalAdapter.PortalCallback<V>> call) {
        // reply[1] stays null while the call is pending and becomes true on success or false on
        // failure; the failure code and reason are not kept.
        Object[] reply = new Object[2];
        call.accept(new PortalAdapter.PortalCallback<V>() {
            @Override
            public void onSuccess(V result) {
                reply[0] = result;
                reply[1] = true;
            }

            @Override
            public void onFailure(int code, String reason) {
                reply[1] = false;
            }
        });
        // The callback may arrive only after queued work runs, so the test polls until the outcome
        // is set, then requires success.
        idleUntil(() -> reply[1] != null);
        assertEquals(true, reply[1]);
        return (V) reply[0];
    }

    /** The rate screen lists the details of the categories given, each with a chart of its reasons. */
    static List<String> assertCharts(Activity rate, List<AttendanceDetail> details, int category1, int category2) {
        // Shares are formatted as percents in the default locale with up to four fractional
        // digits: 0.25 gives "25%", and 0.123456 gives "12.3456%".
        NumberFormat percent = NumberFormat.getPercentInstance();
        percent.setMaximumFractionDigits(4);
        List<String> rows = new ArrayList<>();
        List<String> charts = new ArrayList<>();
        for (AttendanceDetail detail : details) {
            // Only the two categories pass, in the reply's order; each adds one reason row, a
            // "Status Summary" heading, and then one line per reason share, and every reason must
            // have a description.
            if (detail.getAttendance_category_id() == category1 || detail.getAttendance_category_id() == category2) {
                rows.add(detail.getStatusDescription() + ": " + detail.getTotal_days());
                charts.add(detail.getStatusDescription() + " Summary");
                for (Percentage share : detail.getPercentage()) {
                    assertFalse(share.getReasonDecription().isEmpty());
                    charts.add(share.getReasonDecription() + " : " + percent.format(share.getPercentage()));
                }
            }
        }
        assertEquals(rows, visibleTexts(rate.findViewById(R.id.linear_reason_layout)));
        assertEquals(charts, visibleTexts(rate.findViewById(R.id.linear_chart_layout)));
        return charts;
    }
}
