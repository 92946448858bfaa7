/*
 * Exercises the tab screen of teacher and student logins and the teacher's notice list, search and
 * notice detail. The static helpers are shared with StudentModeJobsTest. tabTitles and tapTab read
 * and click the TabLayout's custom tab views, and noticeList finds the ExpandableListView in the
 * content frame and waits for it to fill. listedTitles and tapNotice walk the adapter group by
 * group, and popupList, rows and tapRow reach the drop-down that the action bar title opens,
 * taking the window manager's last added view. Tabs are addressed by title, which relies on
 * tabTitles listing them in the TabLayout's own index order.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.teacher.NoticeDetailActivity;
import org.lanvalix.mmct.parentapp.teacher.NoticeSearchResultActivity;
import org.lanvalix.mmct.parentapp.teacher.view.AttendanceFragment;
import org.lanvalix.mmct.parentapp.teacher.view.CalendarFragment;
import org.lanvalix.mmct.parentapp.teacher.view.MessageCentreFragment;
import org.lanvalix.mmct.parentapp.teacher.view.MyAttendanceFragment;
import org.lanvalix.mmct.parentapp.teacher.view.NoticeFragment;
import org.lanvalix.mmct.parentapp.teacher.view.SchoolChannelFragment;
import org.lanvalix.mmct.parentapp.teacher.view.SchoolNewsFragment;
import org.lanvalix.mmct.parentapp.teacher.view.SettingFragment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tab screen of a teacher or a student login, and the teacher's notices. */
public class TeacherModeJobsTest extends AppTest {

    /**
     * These login names are shared with StudentModeJobsTest.
     */
    static final String TEACHER = "tchan@hvps";
    static final String STUDENT = "student1@hvps";

    static TabLayout tabs(Activity main) {
        return main.findViewById(R.id.tablayout);
    }

    static List<String> tabTitles(Activity main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs(main).getTabCount(); i++) {
            // Each title is read from the tv_name inside the tab's custom view, so every tab is
            // expected to have one.
            titles.add(((TextView) tabs(main).getTabAt(i).getCustomView().findViewById(R.id.tv_name)).getText().toString());
        }
        return titles;
    }

    /** Taps the tab with this title and returns what the content frame then shows. */
    static Fragment tapTab(Activity main, String title) {
        // The tab's own view is clicked, as a user would click it. The method then returns
        // whatever fragment the content frame holds afterwards, which may be null for a tab that
        // opens a dialog instead.
        tabs(main).getTabAt(tabTitles(main).indexOf(title)).view.performClick();
        idleUntil(() -> true);
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String actionBarTitle(Activity screen) {
        return ((BaseActivity) screen).tvActionBarTitle.getText().toString();
    }

    /**
     * Searches depth first and returns the first match in child order. The view itself is checked
     * first, and the result is null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The notice list a notice tab shows, once its first batch has arrived. */
    static ExpandableListView noticeList(Activity main) {
        ExpandableListView list = find(main.findViewById(R.id.content_frame), ExpandableListView.class);
        // The semesters, then the first notices and the older ones paged in after them.
        idleUntil(() -> !listedTitles(list).isEmpty() && !refreshing(main.findViewById(R.id.content_frame)));
        return list;
    }

    static List<String> listedTitles(ExpandableListView list) {
        List<String> titles = new ArrayList<>();
        // Titles are gathered group by group, child by child, so they keep the list's order across
        // semesters.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                titles.add(((Notice) list.getExpandableListAdapter().getChild(g, c)).getTitle());
            }
        }
        return titles;
    }

    /** Scrolls the list to the notice with this title and taps its row. */
    static void tapNotice(ExpandableListView list, String title) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (((Notice) list.getExpandableListAdapter().getChild(g, c)).getTitle().equals(title)) {
                    // The packed group and child position is turned into a flat row index, and
                    // setSelection scrolls that row into view. getChildAt counts only visible
                    // rows, so the index is offset by the first visible position: flat position 7
                    // with first visible 5 gives child 2.
                    int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.setSelection(position);
                    idleUntil(() -> true);
                    View row = list.getChildAt(position - list.getFirstVisiblePosition());
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    idleUntil(() -> true);
                    return;
                }
            }
        }
        // No group holds the title, so the test fails and prints every listed title.
        throw new AssertionError(title + " is not listed: " + listedTitles(list));
    }

    /** The rows of the drop-down list the screen's title opened last. */
    static ListView popupList(Activity screen) {
        // The drop-down is a separate window added through the window manager, and the last view
        // added is taken as the newest drop-down.
        ShadowWindowManagerImpl windows = Shadow.extract(screen.getWindowManager());
        List<View> views = windows.getViews();
        ListView list = views.get(views.size() - 1).findViewById(R.id.list);
        assertNotNull(list);
        return list;
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view and is read as a
            // TextView itself.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    static void tapRow(ListView list, String text) {
        int position = rows(list).indexOf(text);
        // A missing row fails here, with the rows that were offered, instead of clicking position
        // -1.
        assertTrue(text + " in " + rows(list), position >= 0);
        // The click uses a freshly built row view, so it goes through the list's item click
        // listener without the row needing to be on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idleUntil(() -> true);
    }

    static Drawable.ConstantState drawable(int id) {
        // The toolbar check uses assertSame on this constant state, which holds only when the
        // background was loaded from the same drawable resource.
        return org.robolectric.RuntimeEnvironment.getApplication().getDrawable(id).getConstantState();
    }

    @Test
    public void teacherTabsComeFromTheLoginsServicesAndOpenTheirScreens() {
        Activity main = login(TEACHER, "Teach1234");
        assertEquals(org.lanvalix.mmct.parentapp.teacher.MainActivity.class, main.getClass());
        // The tab list and its order follow the teacher's services, with Calendar first and
        // Settings and Logout last.
        assertEquals(Arrays.asList("Calendar", "School News", "eAttendance", "Notices", "School Channel",
                "Message Centre", "My Attendance", "Settings", "Logout"), tabTitles(main));
        assertSame(drawable(R.drawable.bg_teacher_actionbar),
                ((BaseActivity) main).findViewById(R.id.toolbar).getBackground().getConstantState());
        // Calendar is the content before any tab is tapped.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof CalendarFragment);

        assertTrue(tapTab(main, "School News") instanceof SchoolNewsFragment);
        assertTrue(tapTab(main, "eAttendance") instanceof AttendanceFragment);
        assertTrue(tapTab(main, "Notices") instanceof NoticeFragment);
        assertEquals("Notices", actionBarTitle(main));
        // the notices have come before the next tab
        noticeList(main);
        // Each tap must swap the content frame to that tab's own fragment class.
        assertTrue(tapTab(main, "School Channel") instanceof SchoolChannelFragment);
        assertTrue(tapTab(main, "Message Centre") instanceof MessageCentreFragment);
        assertTrue(tapTab(main, "My Attendance") instanceof MyAttendanceFragment);
        assertTrue(tapTab(main, "Settings") instanceof SettingFragment);
        assertTrue(tapTab(main, "Calendar") instanceof CalendarFragment);

        // Logout asks first; Cancel keeps the teacher on the tab screen.
        tapTab(main, "Logout");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_logout), shadowOf(dialog).getMessage().toString());
        // Cancel must leave the activity running and the logged-in user in place.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> true);
        assertFalse(main.isFinishing());
        assertEquals(TEACHER, ParentApp.getInstance().getMyself().getLoginName());
    }

    @Test
    public void studentTabsHaveStudentColoursAndLogoutReturnsToLogin() {
        Activity main = login(STUDENT, "Stud1234");
        assertEquals(org.lanvalix.mmct.parentapp.teacher.MainActivity.class, main.getClass());
        // The student's services give Notices and Message Centre; the teacher-only tabs stay out.
        assertEquals(Arrays.asList("Calendar", "Notices", "Message Centre", "Settings", "Logout"), tabTitles(main));
        assertSame(drawable(R.drawable.bg_student_actionbar),
                ((BaseActivity) main).findViewById(R.id.toolbar).getBackground().getConstantState());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof CalendarFragment);
        assertTrue(tapTab(main, "Notices") instanceof org.lanvalix.mmct.parentapp.student.view.NoticeFragment);
        assertTrue(tapTab(main, "Message Centre") instanceof MessageCentreFragment);
        assertTrue(tapTab(main, "Settings") instanceof SettingFragment);

        tapTab(main, "Logout");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The student's logout dialog carries the login name as its title.
        assertEquals(STUDENT, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        // Confirming finishes the tab screen, clears the current user and starts LoginActivity.
        assertTrue(main.isFinishing());
        assertEquals(null, ParentApp.getInstance().getMyself());
        follow(shadowOf(main).getNextStartedActivity(), LoginActivity.class);
    }

    @Test
    public void teacherNoticesBySemesterPickedFromTheTitle() {
        Activity main = login(TEACHER, "Teach1234");
        tapTab(main, "Notices");
        ExpandableListView list = noticeList(main);
        // The current semester (the first GetSemesters gives) loads first.
        assertTrue(listedTitles(list).contains("School Picnic Arrangement"));
        // The earlier semester's notice is not part of the first load.
        assertFalse(listedTitles(list).contains("Term Examination Timetable"));

        ((BaseActivity) main).tvActionBarTitle.performClick();
        idleUntil(() -> true);
        ListView semesters = popupList(main);
        // The title's drop-down lists the semesters in the order GetSemesters gives them, current
        // first.
        assertEquals(Arrays.asList("Second Term (Current school year)", "First Term (Current school year)"), rows(semesters));
        tapRow(semesters, "First Term (Current school year)");
        // Picking the earlier term replaces the list, so only that term's two notices remain.
        idleUntil(() -> listedTitles(list).contains("Term Examination Timetable"));
        assertEquals(Arrays.asList("Term Examination Timetable", "Christmas Party Participation"), listedTitles(list));
    }

    @Test
    public void searchTheLoadedNoticesByTitleAndOpenAResult() {
        Activity main = login(TEACHER, "Teach1234");
        tapTab(main, "Notices");
        noticeList(main);
        ((BaseActivity) main).ivRightMenu.performClick();
        NoticeSearchResultActivity search = follow(shadowOf(main).getNextStartedActivity(), NoticeSearchResultActivity.class);
        idleUntil(() -> find(search.getWindow().getDecorView(), android.widget.SearchView.class) != null);
        android.widget.SearchView searchView = find(search.getWindow().getDecorView(), android.widget.SearchView.class);
        // The search field only exists once the view is expanded. The platform's search_src_text
        // id is looked up by name because it is not in the app's R.
        searchView.setIconified(false);
        TextView query = searchView.findViewById(search.getResources().getIdentifier("android:id/search_src_text", null, null));

        ExpandableListView results = search.findViewById(R.id.elv_event_list);
        query.setText("PICNIC");
        idleUntil(() -> true);
        // Matching ignores case: the upper-case query finds the mixed-case title. The footer stays
        // GONE while there are results.
        assertEquals(Arrays.asList("School Picnic Arrangement"), listedTitles(results));
        assertEquals(View.GONE, search.findViewById(R.id.textView_campustv_footer).getVisibility());

        // One character leaves the results; a title that matches nothing shows "no item found".
        query.setText("Z");
        idleUntil(() -> true);
        // A one-character query leaves the previous results in place.
        assertEquals(Arrays.asList("School Picnic Arrangement"), listedTitles(results));
        query.setText("Swimming lessons");
        idleUntil(() -> true);
        // A query with no match empties the list, and the footer shows the no-item message.
        assertTrue(listedTitles(results).isEmpty());
        assertEquals(View.VISIBLE, search.findViewById(R.id.textView_campustv_footer).getVisibility());
        assertEquals(search.getString(R.string.hint_no_item_found),
                ((TextView) search.findViewById(R.id.textView_campustv_footer)).getText().toString());

        query.setText("order");
        idleUntil(() -> true);
        // Both matching titles are listed, in list order.
        assertEquals(Arrays.asList("School Uniform Order", "Book Fair Order"), listedTitles(results));
        tapNotice(results, "Book Fair Order");
        NoticeDetailActivity detail = follow(shadowOf(search).getNextStartedActivity(), NoticeDetailActivity.class);
        View page = detail.findViewById(R.id.pager);
        idleUntil(() -> page.findViewById(R.id.button_download_statistics).isShown());

        // Opened without a semester, the detail asks for the semesters before the statistics.
        shadowOf(detail).clearNextStartedActivities();
        // Earlier start requests are cleared first, so the one read afterwards comes from the
        // download.
        page.findViewById(R.id.button_download_statistics).performClick();
        Intent[] view = new Intent[1];
        idleUntil(() -> (view[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertTrue(view[0].getData().getPath().endsWith(".xlsx"));
    }

    @Test
    public void teacherNoticeDetailAndItsReplyStatistics() throws Exception {
        Activity main = login(TEACHER, "Teach1234");
        tapTab(main, "Notices");
        tapNotice(noticeList(main), "School Picnic Arrangement");
        NoticeDetailActivity detail = follow(shadowOf(main).getNextStartedActivity(), NoticeDetailActivity.class);
        // The page shown, not its neighbour, has its details from the portal.
        androidx.viewpager.widget.ViewPager pager = detail.findViewById(R.id.pager);
        // ViewPager fragments are tagged android:switcher:<pager id>:<position>, so the current
        // item's tag picks the page on screen rather than a preloaded neighbour.
        View page = detail.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
        idleUntil(() -> visibleTexts(page).contains("Mr Chan"));
        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("School Picnic Arrangement"));
        assertTrue(texts.toString(), texts.contains("3A, 5C"));

        View download = page.findViewById(R.id.button_download_statistics);
        assertTrue(download.isShown());
        shadowOf(detail).clearNextStartedActivities();
        download.performClick();
        Intent[] view = new Intent[1];
        idleUntil(() -> (view[0] = shadowOf(detail).getNextStartedActivity()) != null);
        // The sheet is handed to a viewer app through the app's FileProvider.
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The sheet is offered with the Excel MIME type under an .xlsx path.
        assertEquals("application/vnd.ms-excel", view[0].getType());
        assertTrue(view[0].getData().getPath().endsWith(".xlsx"));
        try (InputStream in = detail.getContentResolver().openInputStream(view[0].getData())) {
            // An .xlsx file is a ZIP archive, and ZIP data begins with the bytes P and K, so this
            // checks that real sheet content was written.
            assertEquals('P', in.read());
            assertEquals('K', in.read());
        }
    }
}
