/*
 * Logs in as a student and checks that student's notices on the tab screen. It covers the list and
 * the ticks of a replied notice, the modes picked from the title, and the reduced tabs of a
 * student without services. Tabs, notice lists, taps and popup rows come from
 * TeacherModeJobsTest's statics. The helpers here walk a view tree for check boxes, follow the
 * detail activity a notice tap starts, and check that no sign or pay control shows; both notice
 * tests share that last check.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.TeacherModeJobsTest.actionBarTitle;
import static org.lanvalix.mmct.parentapp.TeacherModeJobsTest.listedTitles;
import static org.lanvalix.mmct.parentapp.TeacherModeJobsTest.noticeList;
import static org.lanvalix.mmct.parentapp.TeacherModeJobsTest.popupList;
import static org.lanvalix.mmct.parentapp.TeacherModeJobsTest.rows;
import static org.lanvalix.mmct.parentapp.TeacherModeJobsTest.tabTitles;
import static org.lanvalix.mmct.parentapp.TeacherModeJobsTest.tapNotice;
import static org.lanvalix.mmct.parentapp.TeacherModeJobsTest.tapRow;
import static org.lanvalix.mmct.parentapp.TeacherModeJobsTest.tapTab;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.student.NoticeDetailActivity;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A student's own notices on the tab screen. */
public class StudentModeJobsTest extends AppTest {

    /**
     * Collects check boxes depth first in child order, so the result follows the layout's order; a
     * CheckBox's own children are not searched.
     */
    static List<CheckBox> checkBoxes(View view) {
        List<CheckBox> found = new ArrayList<>();
        if (view instanceof CheckBox) {
            found.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(checkBoxes(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    static NoticeDetailActivity openNotice(Activity main, ExpandableListView list, String title) {
        tapNotice(list, title);
        // The tap only records a start request. follow turns it into the detail activity, and the
        // wait holds until the pager shows the title, meaning the detail has loaded.
        NoticeDetailActivity detail = follow(shadowOf(main).getNextStartedActivity(), NoticeDetailActivity.class);
        idleUntil(() -> visibleTexts(detail.findViewById(R.id.pager)).contains(title));
        return detail;
    }

    @Test
    public void studentsOwnNoticesAndTheReplyOfARepliedOne() {
        Activity main = login(TeacherModeJobsTest.STUDENT, "Stud1234");
        tapTab(main, "Notices");
        assertEquals("All Notices", actionBarTitle(main));
        ExpandableListView list = noticeList(main);
        assertTrue(listedTitles(list).containsAll(Arrays.asList("Interest Class Preferences", "School Uniform Order",
                "Parent-Teacher Meeting Attendance")));

        NoticeDetailActivity detail = openNotice(main, list, "Interest Class Preferences");
        View page = detail.findViewById(R.id.pager);
        TextView signed = page.findViewById(R.id.textView_notice_detail_signed);
        // The signed line filling in marks that the reply has arrived, so the ticks are read only
        // after it.
        idleUntil(() -> signed.getText().length() > 0);
        List<String> ticked = new ArrayList<>();
        for (CheckBox box : checkBoxes(page)) {
            if (box.isChecked()) {
                ticked.add(box.getText().toString());
            }
        }
        // Because checkBoxes keeps view order, the ticked labels must come in exactly this order.
        assertEquals(Arrays.asList("Art", "Sports"), ticked);
        assertNoSignOrPay(page);

        // A notice with a payment is shown to the student without a way to pay either.
        detail.finish();
        NoticeDetailActivity payment = openNotice(main, list, "School Uniform Order");
        assertNoSignOrPay(payment.findViewById(R.id.pager));
    }

    static void assertNoSignOrPay(View page) {
        // The sign button must be hidden, and none of the four sign or pay labels may show
        // anywhere on the page.
        assertFalse(page.findViewById(R.id.button_notice_detail_sign).isShown());
        for (int text : new int[] {R.string.action_sign, R.string.action_sign_and_pay, R.string.action_pay_now, R.string.action_retry_pay}) {
            assertFalse(visibleTexts(page).contains(page.getContext().getString(text)));
        }
    }

    @Test
    public void studentNoticeModesFromTheTitleAndAStudentWithoutServices() {
        Activity main = login(TeacherModeJobsTest.STUDENT, "Stud1234");
        tapTab(main, "Notices");
        ExpandableListView list = noticeList(main);
        ((BaseActivity) main).tvActionBarTitle.performClick();
        idleUntil(() -> true);
        // The title's drop-down offers five modes, in this order.
        assertEquals(Arrays.asList("All Notices", "Pending", "Urgent", "Payment", "Past Semesters"), rows(popupList(main)));

        // Pending leaves out what the student has replied to.
        tapRow(popupList(main), "Pending");
        assertEquals("Pending", actionBarTitle(main));
        // A notice the student has not replied to is still listed, while the replied one is left
        // out.
        assertTrue(listedTitles(list).contains("Parent-Teacher Meeting Attendance"));
        assertFalse(listedTitles(list).contains("Interest Class Preferences"));

        // Past Semesters loads the semester before the current one.
        ((BaseActivity) main).tvActionBarTitle.performClick();
        idleUntil(() -> true);
        tapRow(popupList(main), "Past Semesters");
        idleUntil(() -> listedTitles(list).contains("Christmas Party Participation"));
        // Past Semesters replaces the list with exactly these two notices, in this order.
        assertEquals(Arrays.asList("Term Examination Timetable", "Christmas Party Participation"), listedTitles(list));
        // A past notice's reply, opened from this mode.
        NoticeDetailActivity detail = openNotice(main, list, "Christmas Party Participation");
        TextView signed = detail.findViewById(R.id.pager).findViewById(R.id.textView_notice_detail_signed);
        idleUntil(() -> signed.getText().length() > 0);
        // A past replied notice shows its reply, and still has no sign or pay control.
        assertNoSignOrPay(detail.findViewById(R.id.pager));
    }

    @Test
    public void aStudentWithoutServicesGetsOnlyTheFixedTabs() {
        Activity main = login("student5@hvps", "Stud1234");
        // Without services, only the three fixed tabs remain.
        assertEquals(Arrays.asList("Calendar", "Settings", "Logout"), tabTitles(main));
    }
}
