package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.day;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.find;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.findAll;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.next;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.rows;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.search;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.settle;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.tapSegment;
import static org.lanvalix.mmct.parentapp.CalendarJobsTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.codbking.calendar.CalendarDateView;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.NewHomework;
import org.lanvalix.mmct.parentapp.view.NewHomeworkChildView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 39-41: a child's homework by day and as a list, its search and a homework's detail. */
public class HomeworkJobsTest extends AppTest {

    @org.junit.Before
    public void permissionsGranted() throws Exception {
        CalendarJobsTest.grantLoginPermissions();
        CalendarJobsTest.clearFileProviderRoots();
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
        CalendarJobsTest.openDrawerRow(main, R.string.title_homework_list);
        settle(() -> find(main.getWindow().getDecorView(), NewHomeworkChildView.class) != null);
        page[0] = homeworkOf(main, 2001);
        ExpandableListView list = page[0].findViewById(R.id.list);
        settle(() -> list.getExpandableListAdapter() != null && !page[0].isRefreshing());
        return main;
    }

    /** The row of the homework, as the list's adapter makes it. */
    static View row(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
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
                if (date.getText().toString().equals(String.valueOf(day.get(Calendar.DATE)))
                        && (date.getCurrentTextColor() == 0xff888888) == grey) {
                    return page.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no cell for " + day.getTime());
    }

    @Test
    public void job39_homeworkByDayAndAsAListBySubjectTickedDoneStaysDone() {
        NewHomeworkChildView[] page = new NewHomeworkChildView[1];
        Activity main = parentHomework(page);
        NewHomeworkChildView homework = page[0];
        ExpandableListView list = homework.findViewById(R.id.list);

        // Today's homework by subject; the worksheet was already ticked.
        settle(() -> rows(list).contains("Write a diary entry about the school picnic"));
        List<String> today = rows(list);
        assertTrue(today.indexOf("Chinese") < today.indexOf("Write a diary entry about the school picnic"));
        assertTrue(today.indexOf("Write a diary entry about the school picnic") < today.indexOf("Mathematics"));
        assertTrue(today.indexOf("Mathematics") < today.indexOf("Worksheet 5B, questions 1 to 10"));
        assertFalse(today.contains("Listen to the chapter 3 reading"));
        assertTrue(ticked(list, "Worksheet 5B, questions 1 to 10"));
        assertFalse(ticked(list, "Write a diary entry about the school picnic"));

        // The day's photo of the homework board opens in the media browser.
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        group.findViewById(R.id.iv_homework_photo).performClick();
        Intent photo = next();
        assertEquals(MediaBrowserActivity.class.getName(), photo.getComponent().getClassName());

        // Ticked done; reloaded (Today), it stays done.
        tick(row(list, "Write a diary entry about the school picnic"));
        settle(() -> !homework.isRefreshing());
        homework.findViewById(R.id.btn_today).performClick();
        settle(() -> !homework.isRefreshing() && rows(list).contains("Write a diary entry about the school picnic"));
        assertTrue(ticked(list, "Write a diary entry about the school picnic"));

        // Yesterday's homework.
        Calendar yesterday = day(-1);
        cell(homework.findViewById(R.id.calendarDateView), yesterday,
                yesterday.get(Calendar.MONTH) != day(0).get(Calendar.MONTH)).performClick();
        settle(() -> rows(list).contains("Listen to the chapter 3 reading"));
        assertFalse(rows(list).contains("Write a diary entry about the school picnic"));

        // As a list by due date: the ticks are kept.
        tapSegment(homework, "List");
        settle(() -> rows(list).contains("Project: my neighbourhood"));
        assertTrue(ticked(list, "Write a diary entry about the school picnic"));
        assertFalse(ticked(list, "Listen to the chapter 3 reading"));
        assertEquals(View.GONE, homework.findViewById(R.id.linear_top_bar).getVisibility());
    }

    @Test
    public void job40_searchHomeworkAndTickFromTheResults() {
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
        settle(() -> true);

        // Searched again: the tick came from the stand-in.
        search(results, "chapter");
        settle(() -> rows(list).contains("Listen to the chapter 3 reading") && ticked(list, "Listen to the chapter 3 reading"));

        // Another child's homework is not found; nothing found shows the footer's message.
        search(results, "book report");
        TextView footer = results.findViewById(R.id.textView_campustv_footer);
        settle(() -> footer.getVisibility() == View.VISIBLE);
        assertEquals(results.getString(R.string.hint_no_item_found), footer.getText().toString());
    }

    @Test
    public void job41_homeworkDetailWithItsAttachmentOpenedFromTheStandIn() {
        NewHomeworkChildView[] page = new NewHomeworkChildView[1];
        parentHomework(page);
        ExpandableListView list = page[0].findViewById(R.id.list);
        settle(() -> rows(list).contains("Worksheet 5B, questions 1 to 10"));
        row(list, "Worksheet 5B, questions 1 to 10").performClick();
        Intent intent = next();
        assertEquals(8002, ((NewHomework) intent.getParcelableExtra("key.new.homework")).getId());
        NewHomeworkDetailActivity detail = follow(intent, NewHomeworkDetailActivity.class);
        assertEquals("Mathematics", text(detail, R.id.tv_homework_subject));
        assertEquals("Worksheet 5B, questions 1 to 10", text(detail, R.id.tv_homework_item));
        assertEquals("0.75 " + detail.getString(R.string.label_hours), text(detail, R.id.tv_homework_workload));

        ViewGroup attachment = detail.findViewById(R.id.fl_attachment);
        settle(() -> attachment.getChildCount() > 0);
        assertEquals("Worksheet 5B.pdf", text(attachment, R.id.text_file_name));
        attachment.getChildAt(0).performClick();
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }
}
