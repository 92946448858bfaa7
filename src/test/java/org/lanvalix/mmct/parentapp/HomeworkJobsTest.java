/*
 * Tests of a parent's homework pages, and the home of the helpers shared with CalendarJobsTest.
 * settle and next advance the paused main looper and take the screens the app starts, and findAll
 * and find walk view trees. rows, tapRow, row, search, tapSegment and text read and act on screens
 * through the same adapters the app uses. Each test logs in, opens homework from the drawer, waits
 * with settle, then ticks rows, searches or follows intents to detail screens.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.day;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.codbking.calendar.CalendarDateView;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.NewHomework;
import org.lanvalix.mmct.parentapp.ui.AndroidSegmentedControlView;
import org.lanvalix.mmct.parentapp.view.NewHomeworkChildView;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A child's homework by day and as a list, its search and a homework's detail. */
public class HomeworkJobsTest extends AppTest {

    /**
     * Runs before each test for the same reasons as the calendar tests: the permissions are
     * already granted and FileProvider's cached roots are cleared.
     */
    @org.junit.Before
    public void permissionsGranted() throws Exception {
        grantLoginPermissions();
        clearFileProviderRoots();
    }

    /* Helpers of both job classes. */

    /** The permissions LoginActivity asks for, granted before, as on a device used before. */
    static void grantLoginPermissions() {
        // Granting on the application's shadow makes the permission checks succeed, so login goes
        // ahead without a request step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.SYSTEM_ALERT_WINDOW);
    }

    /**
     * FileProvider keeps the roots it read in a static map, which a new process starts without;
     * each test has its own data directory.
     */
    static void clearFileProviderRoots() throws Exception {
        // sCache is a private static field, read by reflection; clearing it before each test makes
        // FileProvider read its roots again for the new data directory.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Runs the main looper, its clock moving on (delayed posts, frames), until no loading dialog
     * is up and the condition holds.
     */
    static void settle(BooleanSupplier condition) {
        // The budget is 15 seconds of real time. Each round advances the paused main looper by 100
        // ms of its clock, so a post delayed by one second needs about ten rounds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The loading check comes first, so a condition that is already true still waits while
            // a loading dialog is showing.
            if (!loading() && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // The short real sleep between rounds lets work on other threads move on before
                // the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void openDrawerRow(Activity main, int titleRes) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Waits until the drawer holds more than three rows, then builds each row with getView and
        // matches the title among its visible texts.
        idleUntil(() -> drawer.getAdapter().getCount() > 3);
        String title = main.getString(titleRes);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (visibleTexts(row).contains(title)) {
                // performItemClick passes the row, its position and its id to the drawer's item
                // click listener, as a tap would.
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /**
     * A depth-first walk that adds the root before its descendants and earlier children before
     * later ones; find returns the first view in that order.
     */
    static <T extends View> List<T> findAll(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                findAll(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    static <T extends View> T find(View root, Class<T> type) {
        List<T> all = findAll(root, type, new ArrayList<>());
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The next screen the app starts; the first-use tooltip that the notices page puts over the
     * main screen is passed by, as a user closes it.
     */
    static Intent next() {
        Intent[] next = new Intent[1];
        // Each poll removes one intent from the queue, so a tooltip intent is dropped and polling
        // goes on. An intent without a component, such as an ACTION_VIEW, is returned as it is.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !(next[0].getComponent() != null && next[0].getComponent().getClassName().equals(TooltipsActivity.class.getName())));
        return next[0];
    }

    /** The rows' texts of an expandable list, group title first, as its adapter shows them. */
    static List<String> rows(ExpandableListView list) {
        // Texts are flattened in adapter order, each group's texts before its children's, so tests
        // can compare positions with indexOf.
        List<String> texts = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            texts.addAll(visibleTexts(adapter.getGroupView(g, true, null, list)));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // The last child of each group is built with isLastChild set to true, as the list
                // itself would build it.
                texts.addAll(visibleTexts(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list)));
            }
        }
        return texts;
    }

    /** Taps the first row of the list that shows the text. */
    static View tapRow(ExpandableListView list, String text) {
        // Only child rows are matched; a group whose title holds the text is never tapped.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                if (visibleTexts(row).contains(text)) {
                    // The packed position of group and child is turned into a flat list position,
                    // because performItemClick expects positions in that form.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(row, flat, adapter.getChildId(g, c));
                    return row;
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** Types the query into the screen's search field and submits it. */
    static void search(Activity screen, String query) {
        // A SearchView in the screen's view tree is used first; otherwise the one set as the
        // action view of the search menu item is used.
        SearchView searchView = find(screen.getWindow().getDecorView(), SearchView.class);
        if (searchView == null) {
            Menu menu = shadowOf(screen).getOptionsMenu();
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        }
        // Passing true submits the query, which fires the search view's submit listener.
        searchView.setQuery(query, true);
    }

    static void tapSegment(View childView, String label) {
        AndroidSegmentedControlView control = childView.findViewById(R.id.ascv);
        for (int i = 0; i < control.getChildCount(); i++) {
            RadioButton button = (RadioButton) control.getChildAt(i);
            // contentEquals compares the label with the button's CharSequence text without
            // converting it first.
            if (label.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no segment " + label);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static NewHomeworkChildView homeworkOf(Activity main, int childId) {
        for (NewHomeworkChildView view : findAll(main.getWindow().getDecorView(), NewHomeworkChildView.class, new ArrayList<>())) {
            if (view.getChild().getUserId() == childId) {
                return view;
            }
        }
        throw new AssertionError("no homework page for " + childId);
    }

    static Activity parentHomework(NewHomeworkChildView[] page) {
        Activity main = login("parent1", "Pass1234");
        openDrawerRow(main, R.string.title_homework_list);
        settle(() -> find(main.getWindow().getDecorView(), NewHomeworkChildView.class) != null);
        page[0] = homeworkOf(main, 2001);
        ExpandableListView list = page[0].findViewById(R.id.list);
        // Ready when the list has an adapter and the page has finished refreshing.
        settle(() -> list.getExpandableListAdapter() != null && !page[0].isRefreshing());
        return main;
    }

    /** The row of the homework, as the list's adapter makes it. */
    static View row(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                // Rows whose root is not VISIBLE are skipped, unlike in tapRow, so a hidden row
                // never matches.
                if (row.getVisibility() == View.VISIBLE && visibleTexts(row).contains(name)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /** Ticks the row's box as a finger does (pressed while it clicks). */
    static void tick(View row) {
        CheckBox box = row.findViewById(R.id.iv_homework_stauts);
        // The box is pressed just for the click and released after it.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    static boolean ticked(ExpandableListView list, String name) {
        return ((CheckBox) row(list, name).findViewById(R.id.iv_homework_stauts)).isChecked();
    }

    /** The calendar cell of the day on the page shown, grey when the day is of another month. */
    static View cell(CalendarDateView dateView, Calendar day, boolean grey) {
        for (int p = 0; p < dateView.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) dateView.getChildAt(p);
            if (page.getLeft() != dateView.getScrollX()) {
                continue;
            }
            for (int i = 0; i < page.getChildCount(); i++) {
                TextView date = page.getChildAt(i).findViewById(R.id.text);
                // grey selects which of two cells with the same date number is meant: false picks
                // the date in the shown month, true picks the one from a neighbouring month.
                if (date.getText().toString().equals(String.valueOf(day.get(Calendar.DATE)))
                        && (date.getCurrentTextColor() == 0xff888888) == grey) {
                    return page.getChildAt(i);
                }
            }
        }
        // Throws rather than returning null, since the homework tests look up cells that are
        // already drawn.
        throw new AssertionError("no cell for " + day.getTime());
    }

    @Test
    public void homeworkByDayAndAsAListBySubjectTickedDoneStaysDone() {
        NewHomeworkChildView[] page = new NewHomeworkChildView[1];
        Activity main = parentHomework(page);
        NewHomeworkChildView homework = page[0];
        ExpandableListView list = homework.findViewById(R.id.list);

        // Today's homework by subject; the worksheet was already ticked.
        settle(() -> rows(list).contains("Write a diary entry about the school picnic"));
        List<String> today = rows(list);
        // Each subject title comes before its own homework, and that homework comes before the
        // next subject.
        assertTrue(today.indexOf("Chinese") < today.indexOf("Write a diary entry about the school picnic"));
        assertTrue(today.indexOf("Write a diary entry about the school picnic") < today.indexOf("Mathematics"));
        assertTrue(today.indexOf("Mathematics") < today.indexOf("Worksheet 5B, questions 1 to 10"));
        assertFalse(today.contains("Listen to the chapter 3 reading"));
        assertTrue(ticked(list, "Worksheet 5B, questions 1 to 10"));
        assertFalse(ticked(list, "Write a diary entry about the school picnic"));

        // The day's photo of the homework board opens in the media browser.
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        // The photo button of the first group opens the day's board photo in the media browser.
        group.findViewById(R.id.iv_homework_photo).performClick();
        Intent photo = next();
        assertEquals(MediaBrowserActivity.class.getName(), photo.getComponent().getClassName());

        // Ticked done; reloaded (Today), it stays done.
        tick(row(list, "Write a diary entry about the school picnic"));
        // Ticking sends a request; the test waits for the refresh to end before reloading with
        // Today.
        settle(() -> !homework.isRefreshing());
        homework.findViewById(R.id.btn_today).performClick();
        settle(() -> !homework.isRefreshing() && rows(list).contains("Write a diary entry about the school picnic"));
        assertTrue(ticked(list, "Write a diary entry about the school picnic"));

        // Yesterday's homework, on the week's page (on a Sunday, the week before).
        Calendar yesterday = day(-1);
        // When yesterday was a Saturday, today is a Sunday and yesterday is on the week page
        // before this one, so the test goes back one page first.
        if (yesterday.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            homework.findViewById(R.id.btn_pre).performClick();
            settle(() -> !homework.isRefreshing());
        }
        cell(homework.findViewById(R.id.calendarDateView), yesterday, false).performClick();
        settle(() -> rows(list).contains("Listen to the chapter 3 reading"));
        assertFalse(rows(list).contains("Write a diary entry about the school picnic"));

        // As a list by due date: the ticks are kept.
        tapSegment(homework, "List");
        settle(() -> rows(list).contains("Project: my neighbourhood"));
        assertTrue(ticked(list, "Write a diary entry about the school picnic"));
        assertFalse(ticked(list, "Listen to the chapter 3 reading"));
        // In list mode the top bar with the day controls is GONE.
        assertEquals(View.GONE, homework.findViewById(R.id.linear_top_bar).getVisibility());
    }

    @Test
    public void searchHomeworkAndTickFromTheResults() {
        NewHomeworkChildView[] page = new NewHomeworkChildView[1];
        Activity main = parentHomework(page);
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_search, 0);
        NewHomeworkSearchResultActivity results = follow(next(), NewHomeworkSearchResultActivity.class);
        ExpandableListView list = results.findViewById(R.id.elv_event_list);

        search(results, "reading");
        settle(() -> rows(list).contains("Listen to the chapter 3 reading"));
        assertFalse(rows(list).contains("Project: my neighbourhood"));
        assertFalse(ticked(list, "Listen to the chapter 3 reading"));
        tick(row(list, "Listen to the chapter 3 reading"));
        // A condition that is always true still runs the looper until no loading dialog is up,
        // letting the tick's request finish before the next search.
        settle(() -> true);

        // Searched again: the tick came from the stand-in.
        search(results, "chapter");
        // A fresh search rebuilds the rows, so a ticked box here shows the tick was saved, not
        // just kept in the old view.
        settle(() -> rows(list).contains("Listen to the chapter 3 reading") && ticked(list, "Listen to the chapter 3 reading"));

        // Another child's homework is not found; nothing found shows the footer's message.
        search(results, "book report");
        // The footer is read after the search for another child's homework; the test waits until
        // it becomes visible.
        TextView footer = results.findViewById(R.id.textView_campustv_footer);
        settle(() -> footer.getVisibility() == View.VISIBLE);
        assertEquals(results.getString(R.string.hint_no_item_found), footer.getText().toString());
    }

    @Test
    public void homeworkDetailWithItsAttachmentOpenedFromTheStandIn() {
        NewHomeworkChildView[] page = new NewHomeworkChildView[1];
        parentHomework(page);
        ExpandableListView list = page[0].findViewById(R.id.list);
        settle(() -> rows(list).contains("Worksheet 5B, questions 1 to 10"));
        row(list, "Worksheet 5B, questions 1 to 10").performClick();
        Intent intent = next();
        // The intent carries the homework model, whose id identifies the worksheet that was
        // tapped.
        assertEquals(8002, ((NewHomework) intent.getParcelableExtra("key.new.homework")).getId());
        NewHomeworkDetailActivity detail = follow(intent, NewHomeworkDetailActivity.class);
        assertEquals("Mathematics", text(detail, R.id.tv_homework_subject));
        assertEquals("Worksheet 5B, questions 1 to 10", text(detail, R.id.tv_homework_item));
        // The workload is the number followed by a space and the hours label.
        assertEquals("0.75 " + detail.getString(R.string.label_hours), text(detail, R.id.tv_homework_workload));

        ViewGroup attachment = detail.findViewById(R.id.fl_attachment);
        settle(() -> attachment.getChildCount() > 0);
        assertEquals("Worksheet 5B.pdf", text(attachment, R.id.text_file_name));
        attachment.getChildAt(0).performClick();
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The ACTION_VIEW intent declares the PDF MIME type explicitly.
        assertEquals("application/pdf", view.getType());
    }
}
