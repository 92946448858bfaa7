/*
 * Covers the attendance screens' edge paths: a month with no records, a load that fails while the
 * portal is stopped, the date selector's window and result, and the teacher page's link and
 * login-redirect handling. Navigation reuses AttendanceJobsTest's helpers. In turn, this class
 * provides helpers that AttendanceJobsTest imports: find walks a view tree, get replays a page
 * request with cookies, and monthRange and monthLabel compute the range and label of a month.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.AttendanceJobsTest.openParentAttendance;
import static org.lanvalix.mmct.parentapp.AttendanceJobsTest.openTeacherAttendancePage;
import static org.lanvalix.mmct.parentapp.AttendanceJobsTest.page;
import static org.lanvalix.mmct.parentapp.AttendanceJobsTest.text;
import static org.lanvalix.mmct.parentapp.AttendanceJobsTest.waitLabel;
import static org.lanvalix.mmct.parentapp.AttendanceJobsTest.waitStatistics;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.view.AttendanceChildView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The rules and error paths the attendance jobs rest on: empty and failed loads, the date selector, the teacher page's links. */
public class AttendanceRulesTest extends AppTest {

    /**
     * Month labels and the selector's checks use a fixed GMT+8 zone, so they do not depend on the
     * machine's default zone.
     */
    private static final TimeZone HK = TimeZone.getTimeZone("GMT+8");

    @Test
    public void emptyMonthShowsTheNoticeAndEmptyStatisticsAndAFailedLoadKeepsTheMonth() {
        Activity main = openParentAttendance();
        View page = page(main, AttendanceChildView.class, 2001);
        // four months back is before the data's records begin
        for (int i = 1; i <= 4; i++) {
            page.findViewById(R.id.btn_pre_month).performClick();
            waitLabel(page, monthLabel(i));
        }
        // An empty month shows no day groups, and the footer shows the no-records notice instead.
        assertEquals(0, ((ExpandableListView) page.findViewById(R.id.listview_record)).getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.textView_notice_footer).getVisibility());
        assertEquals("No attendance records.", text(page, R.id.textView_notice_footer));

        // The summary of an empty month shows zero school days, no reason rows, a detail row
        // without a click listener and a disabled on-time row.
        page.findViewById(R.id.btn_summary).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity stats = follow(intent, AttendanceStatisticsActivity.class);
        waitStatistics(stats);
        Calendar month = (Calendar) intent.getSerializableExtra("key.calendar");
        assertEquals(month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " Summary",
                text(stats, R.id.textView_statistics_title));
        assertEquals("School days so far: 0", text(stats, R.id.textView_total_day));
        assertEquals(0, ((ViewGroup) stats.findViewById(R.id.linear_reason_layout)).getChildCount());
        assertFalse(stats.findViewById(R.id.linear_detail_reason).hasOnClickListeners());
        assertFalse(stats.findViewById(R.id.relative_on_time).isEnabled());

        // the portal out of reach: the network message, and the month shown stays
        portal.stop();
        // Once portal.stop() has run, the Today reload fails, a network-error toast appears and
        // the label stays on the month four back.
        page.findViewById(R.id.btn_today).performClick();
        String networkError = main.getString(R.string.alert_network_error);
        idleUntil(() -> networkError.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(monthLabel(4), text(page, R.id.textView_month));

        // and the statistics screen falls back to its empty monthly summary
        ShadowToast.reset();
        page.findViewById(R.id.btn_summary).performClick();
        Activity failed = follow(shadowOf(main).getNextStartedActivity(), AttendanceStatisticsActivity.class);
        idleUntil(() -> networkError.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Monthly Summary", text(failed, R.id.textView_statistics_title));
        assertEquals("School days so far: 0", text(failed, R.id.textView_total_day));
    }

    @Test
    public void dateSelectorOffersTheLastThirteenMonthsAndReloadsTheStatisticsForTheOneChosen() {
        Activity main = openParentAttendance();
        page(main, AttendanceChildView.class, 2001).findViewById(R.id.btn_summary).performClick();
        Activity stats = follow(shadowOf(main).getNextStartedActivity(), AttendanceStatisticsActivity.class);
        waitStatistics(stats);
        String title = text(stats, R.id.textView_statistics_title);

        // back from the selector: the report stays
        Intent pick = pickDate(stats);
        DateSelectorActivity selector = follow(pick, DateSelectorActivity.class);
        selector.findViewById(R.id.textView_form_action_prev).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
        // The shadow only records the result, so it is passed back to the statistics screen by
        // hand, as the framework would on return.
        shadowOf(stats).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(title, text(stats, R.id.textView_statistics_title));

        pick = pickDate(stats);
        selector = follow(pick, DateSelectorActivity.class);
        Calendar now = Calendar.getInstance(HK);
        List<RadioButton> months = months(selector);
        // Two years of twelve months, last year's January first.
        assertEquals(24, months.size());
        // This month's index: Calendar.MONTH counts from 0, so in May current is 12 + 4 = 16 and
        // indexes 4 through 16, thirteen months, are enabled.
        int current = 12 + now.get(Calendar.MONTH);
        for (int i = 0; i < 24; i++) {
            // a month later than this one, or more than twelve back, can't be chosen
            assertEquals("month " + i, i >= current - 12 && i <= current, months.get(i).isEnabled());
        }
        // Picks the month two before the current one, which is inside the enabled window.
        months.get(current - 2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent chosen = shadowOf(selector).getResultIntent();
        Calendar start = Calendar.getInstance(HK);
        // The result's times are seconds, hence the × 1000 before setting the calendars.
        start.setTimeInMillis(chosen.getLongExtra("key.start.time", 0) * 1000);
        Calendar end = Calendar.getInstance(HK);
        end.setTimeInMillis(chosen.getLongExtra("key.end.time", 0) * 1000);
        // The chosen range runs from the month's first day at hour 0 to its last day at hour 23,
        // within a single month.
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(start.getActualMaximum(Calendar.DAY_OF_MONTH), end.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(start.get(Calendar.MONTH), end.get(Calendar.MONTH));

        shadowOf(stats).receiveResult(pick, Activity.RESULT_OK, chosen);
        String monthTitle = start.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " Summary";
        idleUntil(() -> monthTitle.equals(text(stats, R.id.textView_statistics_title)));
        String shortName = start.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        // Expected label: "1st", the short month, "  to  ", the last day with "st" only when it is
        // 31 and "th" otherwise (30 gives "30th"), then the short month again.
        assertEquals("1st " + shortName + "  to  " + end.get(Calendar.DAY_OF_MONTH)
                + (end.get(Calendar.DAY_OF_MONTH) == 31 ? "st " : "th ") + shortName, text(stats, R.id.textView_statistics_date));
    }

    @Test
    public void teacherPageFollowsItsLinksAndComesBackFromTheLoginRedirect() throws Exception {
        Activity main = AttendanceJobsTest.login("tchan@hvps", "Teach1234");
        WebView web = openTeacherAttendancePage(main);
        String server = System.getProperty("parentapp.server");
        String pageUrl = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // a class of the list: its students with today's status
        String classUrl = server + "/eattend/teachereyeball?classid=31";
        // Returning true means the client loads the class link itself, so it becomes the WebView's
        // last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(web, classUrl));
        assertEquals(classUrl, shadowOf(web).getLastLoadedUrl());
        String html = get(classUrl, CookieManager.getInstance().getCookie(classUrl));
        assertTrue(html.contains("<h2>3A</h2>"));
        assertTrue(html.contains("Chan Siu Ming"));

        // without the session the portal sends the page to its login host; the client loads the page again
        HttpURLConnection anonymous = (HttpURLConnection) new URL(pageUrl).openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, so the 302 and its Location header stay visible.
        anonymous.setInstanceFollowRedirects(false);
        assertEquals(302, anonymous.getResponseCode());
        String login = anonymous.getHeaderField("Location");
        assertTrue(login.startsWith("https://login."));
        // When the client is handed the login URL, it returns true and loads the teacher page
        // again instead.
        assertTrue(client.shouldOverrideUrlLoading(web, login));
        assertEquals(pageUrl, shadowOf(web).getLastLoadedUrl());
    }

    /** The statistics menu's item: the date selector, started for a result. */
    static Intent pickDate(Activity stats) {
        // The action button opens a popup menu whose item 0 starts the date selector.
        stats.findViewById(R.id.imageView_form_action_next).performClick();
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shadowOf((ListView) popup.getContentView()).performItemClick(0);
        return shadowOf(stats).getNextStartedActivity();
    }

    /** The selector's months, last year's January first, as its grids' adapters make them. */
    static List<RadioButton> months(Activity selector) {
        ExpandableListView years = selector.findViewById(R.id.expand_listview_date);
        ExpandableListAdapter adapter = years.getExpandableListAdapter();
        List<RadioButton> months = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each year group's child 0 holds a GridView, whose adapter makes one view per month
            // with a RadioButton inside.
            GridView grid = find(adapter.getChildView(g, 0, true, null, years), GridView.class).get(0);
            for (int m = 0; m < grid.getAdapter().getCount(); m++) {
                months.add(find(grid.getAdapter().getView(m, null, grid), RadioButton.class).get(0));
            }
        }
        return months;
    }

    /* ---------- helpers shared with AttendanceJobsTest ---------- */

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, with the root itself tested first, so results come in tree order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** A GET of the page as the WebView makes it, with its cookies. */
    static String get(String url, String cookies) throws Exception {
        // The request bypasses any proxy, does not follow redirects and must answer 200, so a
        // redirect to login fails the assertion.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false);
        // With null cookies the request carries no Cookie header.
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The statistics screen's range for a month: its first second to its last, not after now. */
    static long[] monthRange(Calendar month) {
        // The clone leaves the caller's month unchanged.
        Calendar calendar = (Calendar) month.clone();
        // Milliseconds keep their cloned value, and dividing by 1000 drops them from the seconds.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        long start = calendar.getTimeInMillis() / 1000;
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // The end is capped at now, so the current month's range stops at the present second.
        return new long[] {start, Math.min(calendar.getTimeInMillis() / 1000, System.currentTimeMillis() / 1000)};
    }

    static String monthLabel(int monthsBack) {
        Calendar calendar = Calendar.getInstance(HK);
        // Moving to day 1 first keeps each step back on a day that exists in every month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -monthsBack);
        // The label is the full US-English month name, two spaces, then the year.
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + "  " + calendar.get(Calendar.YEAR);
    }
}
