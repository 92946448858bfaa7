/*
 * Robolectric tests that drive the calendar screens for parent, teacher and student logins, then
 * check what the expandable lists, month cells and detail screens show. Each test starts from
 * parentCalendar or teacherCalendar, which logs in and uses settle to wait until the page's list
 * has an adapter. Later steps read the lists back through rows, tapRow, daysListed and eventNamed.
 * Each screen the app starts is taken with next and turned into a live activity with follow.
 * Expected dates come from day, which is noon of today plus an offset, so the assertions follow
 * the current date rather than fixed values.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.settle;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.openDrawerRow;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.findAll;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.find;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.next;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.rows;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.tapRow;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.search;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.tapSegment;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.text;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.grantLoginPermissions;
import static org.lanvalix.mmct.parentapp.HomeworkJobsTest.clearFileProviderRoots;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;


import com.codbking.calendar.CalendarDateView;
import com.codbking.calendar.CalendarItemViewHolder;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.ui.AndroidSegmentedControlView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.view.CalendarChildView;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The calendar, its search, an event's detail and a personal note on an event. */
public class CalendarJobsTest extends AppTest {

    /**
     * Runs before each test so that LoginActivity finds its permissions already granted and
     * FileProvider reads its roots again for this test's data directory.
     */
    @org.junit.Before
    public void permissionsGranted() throws Exception {
        grantLoginPermissions();
        clearFileProviderRoots();
    }

    /** The cell of the page shown by the calendar for the date, or null. */
    static View cell(CalendarDateView dateView, Calendar day) {
        // Only the child whose left edge equals the view's horizontal scroll offset is the page on
        // screen, so cells on the other pages are never returned.
        for (int p = 0; p < dateView.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) dateView.getChildAt(p);
            if (page.getLeft() != dateView.getScrollX()) {
                continue;
            }
            for (int i = 0; i < page.getChildCount(); i++) {
                View cell = page.getChildAt(i);
                TextView date = cell.findViewById(R.id.text);
                // A date drawn in either grey is treated as a day of a neighbouring month. This
                // means that when the same date number appears twice on a page, only the cell of
                // the shown month matches.
                boolean grey = date.getCurrentTextColor() == 0xff888888 || date.getCurrentTextColor() == android.graphics.Color.GRAY;
                if (!grey && date.getText().toString().equals(String.valueOf(day.get(Calendar.DATE)))) {
                    return cell;
                }
            }
        }
        // Returns null rather than throwing, so that a settle condition can poll until the cell
        // has been drawn.
        return null;
    }

    /** Noon of today plus the days, in the Hong Kong zone of the device and of the stand-in's data. */
    static Calendar day(int days) {
        // The time is fixed at noon so that adding days moves whole dates no matter when the test
        // runs; for example, day(3) called late in the evening is still noon three dates later.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Adding to DATE rolls over month and year ends; for example, the 30th of a 31-day month
        // plus 3 gives the 2nd of the next month.
        day.add(Calendar.DATE, days);
        return day;
    }

    /**
     * Searches every CalendarChildView under the window for the one bound to the child's user id.
     * It throws when none matches, so the test fails here and not later on a null.
     */
    static CalendarChildView calendarOf(Activity main, int childId) {
        for (CalendarChildView view : findAll(main.getWindow().getDecorView(), CalendarChildView.class, new ArrayList<>())) {
            if (view.getChild().getUserId() == childId) {
                return view;
            }
        }
        throw new AssertionError("no calendar page for " + childId);
    }

    /**
     * Logs in as the parent, opens the activities row of the drawer and returns the main screen.
     * The page of child 2001 is handed back through the one-element array, because the method
     * already returns the activity.
     */
    static Activity parentCalendar(CalendarChildView[] page) {
        Activity main = login("parent1", "Pass1234");
        openDrawerRow(main, R.string.title_activities);
        // calendarOf throws at once when no page exists, so the test first waits for any calendar
        // page to appear.
        settle(() -> find(main.getWindow().getDecorView(), CalendarChildView.class) != null);
        page[0] = calendarOf(main, 2001);
        TextView footer = page[0].findViewById(R.id.textView_activities_footer);
        // The wait ends once the list has an adapter and either the footer is visible or the
        // adapter holds at least one group, so it ends for both an empty reply and a filled one.
        settle(() -> ((ExpandableListView) page[0].findViewById(R.id.list)).getExpandableListAdapter() != null
                && (footer.getVisibility() == View.VISIBLE || ((ExpandableListView) page[0].findViewById(R.id.list)).getExpandableListAdapter().getGroupCount() > 0));
        return main;
    }

    /**
     * The page opens in day view, then the test moves through Week, Month and List in turn,
     * checking the title and the listed events at each step.
     */
    @Test
    public void childCalendarInEachViewMovingBetweenMonthsWithEventsOnTheirDays() {
        CalendarChildView[] page = new CalendarChildView[1];
        Activity main = parentCalendar(page);
        CalendarChildView calendar = page[0];
        ExpandableListView list = calendar.findViewById(R.id.list);
        AndroidSegmentedControlView control = calendar.findViewById(R.id.ascv);

        // One day at first: no segment checked, the day's title.
        assertEquals(-1, control.getCheckedRadioButtonId());
        // With no segment checked, both getChecked and the second slot of getCheckedWithIdentifier
        // are null.
        assertNull(control.getChecked());
        assertNull(control.getCheckedWithIdentifier()[1]);
        // getDateFormat takes seconds, hence the division of the milliseconds by 1000; the day
        // view's title is today's date in dmyFormat.
        assertEquals(CommonUtils.getDateFormat(CommonUtils.dmyFormat, day(0).getTimeInMillis() / 1000), text(calendar, R.id.textView_month));

        // Week: a week's title.
        tapSegment(calendar, "Week");
        // A week title is matched by shape: two day numbers joined by a dash, a word, then a
        // four-digit year.
        settle(() -> text(calendar, R.id.textView_month).matches("\\d+-\\d+ \\w+ \\d{4}"));
        assertTrue(calendar.findViewById(R.id.ll_day_of_week).isShown());

        // Month, then the month of the class outing (in three days).
        tapSegment(calendar, "Month");
        // Computed once and reused: going forward one month and back again must return exactly to
        // this title.
        String thisMonth = CommonUtils.getDateFormat(CommonUtils.monthFormat, day(0).getTimeInMillis() / 1000);
        settle(() -> text(calendar, R.id.textView_month).equals(thisMonth));
        // Three days ahead can fall in the next month; for example, from the 29th of a 30-day
        // month the outing is on the 2nd of the next month.
        Calendar outing = day(3);
        String outingMonth = CommonUtils.getDateFormat(CommonUtils.monthFormat, outing.getTimeInMillis() / 1000);
        calendar.findViewById(R.id.btn_next).performClick();
        Calendar nextMonth = day(0);
        nextMonth.add(Calendar.MONTH, 1);
        // Adding one MONTH keeps noon and clamps the day number if needed; only the month title is
        // compared, so the clamping has no effect on the check.
        settle(() -> text(calendar, R.id.textView_month).equals(CommonUtils.getDateFormat(CommonUtils.monthFormat, nextMonth.getTimeInMillis() / 1000)));
        calendar.findViewById(R.id.btn_pre).performClick();
        settle(() -> text(calendar, R.id.textView_month).equals(thisMonth));
        // Three days can cross at most one month boundary, so a single step forward reaches the
        // outing's month when it differs from this one.
        if (!outingMonth.equals(thisMonth)) {
            calendar.findViewById(R.id.btn_next).performClick();
            settle(() -> text(calendar, R.id.textView_month).equals(outingMonth));
        }
        CalendarDateView dateView = calendar.findViewById(R.id.calendarDateView);
        // cell is called again inside the condition on each poll. The wait ends when the outing's
        // cell is on the shown page and its holder's event container has exactly one child.
        settle(() -> cell(dateView, outing) != null
                && ((CalendarItemViewHolder) cell(dateView, outing).getTag()).eventContainer.getChildCount() == 1);

        // The outing's day lists the outing, with the class events' colour.
        cell(dateView, outing).performClick();
        settle(() -> rows(list).contains("3A class outing"));
        View row = tapRow(list, "3A class outing");
        // Index 0 of getCompoundDrawables is the left drawable, the dot before the name; its fill
        // colour must equal the event_class colour resource.
        GradientDrawable dot = (GradientDrawable) ((TextView) row.findViewById(R.id.tv_event_name)).getCompoundDrawables()[0];
        assertEquals(main.getResources().getColor(R.color.event_class), dot.getColor().getDefaultColor());
        // The row tap starts the detail screen; next takes that intent from the queue and skips
        // any tooltip screen.
        Intent detail = next();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The child parcel in the intent identifies which child's calendar the event was opened
        // from.
        assertEquals(2001, ((org.lanvalix.mmct.parentapp.model.Child) detail.getParcelableExtra("key.child")).getUserId());

        // List: every day from today on, the sports day among them.
        tapSegment(calendar, "List");
        settle(() -> rows(list).contains("Sports Day"));
        assertTrue(rows(list).contains("Parent-Teacher Meeting"));
        assertFalse(rows(list).contains("Public holiday"));
        // INVISIBLE rather than GONE, so the date selector still keeps its space in the layout.
        assertEquals(View.INVISIBLE, calendar.findViewById(R.id.ll_date_selector).getVisibility());
    }

    /**
     * Switches the page to List and waits for a known event, so that callers read a filled
     * adapter. The returned view is the same list used in every mode.
     */
    static ExpandableListView listMode(CalendarChildView calendar) {
        ExpandableListView list = calendar.findViewById(R.id.list);
        tapSegment(calendar, "List");
        settle(() -> rows(list).contains("Sports Day"));
        return list;
    }

    @Test
    public void segmentedControlKeepsItsDefaultWhenRestyledAndSkipsOneWithNoButton() throws Exception {
        AndroidSegmentedControlView control = new AndroidSegmentedControlView(RuntimeEnvironment.getApplication());
        // The third argument chooses the item at index 1, "Week", as the one checked; the checks
        // below show it is still checked after setColors restyles the buttons.
        control.setItems(new String[]{"Day", "Week", "Month"}, null, 1);
        control.setColors(0xFF336699, 0xFFFFFFFF);
        assertTrue(((RadioButton) control.getChildAt(1)).isChecked());
        assertEquals("Week", control.getChecked());

        // With a single item and no default index, the control builds one button and leaves it
        // unchecked.
        control.setItems(new String[]{"Day"}, null);
        assertEquals(1, control.getChildCount());
        assertNull(control.getChecked());
    }

    @Test
    public void searchAChildsCalendarResultsOpeningTheirEvents() {
        CalendarChildView[] page = new CalendarChildView[1];
        Activity main = parentCalendar(page);
        // Performing the search menu action on the main screen starts the results screen, which is
        // then followed into a live activity.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_search, 0);
        Intent intent = next();
        CalendarSearchResultActivity results = follow(intent, CalendarSearchResultActivity.class);
        ExpandableListView list = results.findViewById(R.id.elv_event_list);
        TextView footer = results.findViewById(R.id.textView_campustv_footer);

        search(results, "outing");
        settle(() -> rows(list).contains("3A class outing"));
        // When matches exist the footer is GONE; the next line checks that events not matching
        // "outing" are left out.
        assertEquals(View.GONE, footer.getVisibility());
        assertFalse(rows(list).contains("Sports Day"));
        tapRow(list, "3A class outing");
        Intent detailIntent = next();
        EventDetailActivity detail = follow(detailIntent, EventDetailActivity.class);
        assertEquals("3A class outing", text(detail, R.id.tv_event_name));
        // The detail intent carries the child, as it does when the event is opened from the
        // calendar list.
        assertEquals(2001, ((org.lanvalix.mmct.parentapp.model.Child) detailIntent.getParcelableExtra("key.child")).getUserId());

        // No match: the footer's message; another school's event is not the child's.
        search(results, "speech day");
        // The footer only appears once the reply has been handled, so the test waits for it before
        // reading its text.
        settle(() -> footer.getVisibility() == View.VISIBLE);
        assertEquals(results.getString(R.string.hint_no_item_found), footer.getText().toString());
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void eventDetailWithItsAttachment() {
        CalendarChildView[] page = new CalendarChildView[1];
        Activity main = parentCalendar(page);
        // Sports Day is listed in List mode, so the row is opened from the list that listMode has
        // already filled.
        ExpandableListView list = listMode(page[0]);
        tapRow(list, "Sports Day");
        EventDetailActivity detail = follow(next(), EventDetailActivity.class);
        assertEquals("Sports Day", text(detail, R.id.tv_event_name));
        assertEquals("School Event", text(detail, R.id.tv_event_type));
        assertEquals("Harbour Stadium", text(detail, R.id.tv_venue));
        // As a Hong Kong phone shows it.
        assertEquals("9:00 AM-4:00 PM", text(detail, R.id.tv_time));

        // The attachment's row, from the campus TV store; a tap downloads it and hands it on.
        ViewGroup attachment = detail.findViewById(R.id.fl_attachment);
        // The attachment row is added to the container after the detail screen has loaded, so the
        // test waits until the container has a child.
        settle(() -> attachment.getChildCount() > 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_event_attachment).getVisibility());
        assertEquals("Sports day programme.txt", text(attachment, R.id.text_file_name));
        attachment.getChildAt(0).performClick();
        Intent view = next();
        // The intent and its extras are put in the failure message to show what was actually
        // started.
        assertEquals(view + " " + view.getExtras(), Intent.ACTION_VIEW, view.getAction());
        // The check passes if the whole data string ends with the file name or if the Uri's last
        // path segment ends in .txt, so either form of the Uri that is handed on is accepted.
        assertTrue(view.getData().toString().endsWith("Sports day programme.txt")
                || view.getData().getLastPathSegment().endsWith(".txt"));
    }

    /** The days (yyyy-M-d) under which the list shows the event. */
    static List<String> daysListed(ExpandableListView list, String name) {
        // Events are matched by name across every group, in the adapter's order of groups and
        // children.
        List<String> days = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (name.equals(((Event) adapter.getChild(g, c)).getName())) {
                    // Each match records the day of its group, read in defaultFormat from the
                    // start of the group's first event; an event listed under three groups gives
                    // three strings.
                    days.add(CommonUtils.getDateFormat(CommonUtils.defaultFormat, ((Event) adapter.getChild(g, 0)).getTimestart()));
                }
            }
        }
        return days;
    }

    @Test
    public void aWholeDayEventIsListedOnEachOfItsDays() {
        CalendarChildView[] page = new CalendarChildView[1];
        parentCalendar(page);
        ExpandableListView list = listMode(page[0]);
        List<String> days = new ArrayList<>();
        // Days 20 to 22 inclusive give three expected strings, in the same ascending order as the
        // groups.
        for (int d = 20; d <= 22; d++) {
            days.add(CommonUtils.getDateFormat(CommonUtils.defaultFormat, day(d).getTimeInMillis() / 1000));
        }
        assertEquals(days, daysListed(list, "Mid-term break"));
    }

    /**
     * The detail of the weekly activity event shows the date of the day it was opened under and
     * its weekday, whatever group of the list was drawn last.
     */
    static void assertActivityDetailOfItsOwnDay(Intent detailIntent) {
        // The event parcel is read from the intent itself, so the expected date is the start of
        // the event that was tapped, not of whatever group was drawn last.
        Event event = detailIntent.getParcelableExtra("key.calendar.event");
        EventDetailActivity detail = follow(detailIntent, EventDetailActivity.class);
        // Visible texts of the info layout in order: the name first, then the date.
        List<String> texts = visibleTexts(detail.findViewById(R.id.ll_info_layout));
        assertEquals("Football training", texts.get(0));
        assertEquals(CommonUtils.getDateFormat(CommonUtils.dateFormat, event.getTimestart()), texts.get(1));
        // Contains is checked rather than a position, and texts is passed as the failure message;
        // the two spaces are part of the expected text.
        assertTrue(texts.toString(), texts.contains("Every Monday  3:30 PM-5:00 PM"));
    }

    @Test
    public void anActivityEventFromTheListAndFromASearchShowsItsOwnDate() {
        CalendarChildView[] page = new CalendarChildView[1];
        Activity main = parentCalendar(page);
        ExpandableListView list = listMode(page[0]);
        // The event must be listed under more than one day for this check to mean anything, since
        // tapping the first row must show that row's own date.
        assertTrue(daysListed(list, "Football training").size() > 1);
        tapRow(list, "Football training");
        assertActivityDetailOfItsOwnDay(next());

        // The same check is repeated for a search result, which leads to the detail through a
        // different screen.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_search, 0);
        CalendarSearchResultActivity results = follow(next(), CalendarSearchResultActivity.class);
        ExpandableListView found = results.findViewById(R.id.elv_event_list);
        search(results, "football");
        settle(() -> rows(found).contains("Football training"));
        tapRow(found, "Football training");
        assertActivityDetailOfItsOwnDay(next());
    }

    /** The photos are decoded for real (Glide shows them only once decoded). */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void personalNoteWithAPhotoWrittenChangedAndShownAgain() throws Exception {
        // The note screen is opened from the detail of the class outing, reached through List
        // mode.
        CalendarChildView[] page = new CalendarChildView[1];
        parentCalendar(page);
        ExpandableListView list = listMode(page[0]);
        tapRow(list, "3A class outing");
        Intent detailIntent = next();
        EventDetailActivity detail = follow(detailIntent, EventDetailActivity.class);

        // A new note with a photo from the picker.
        CreateNoteActivity note = openNote(detail);
        // A new note has the create title; once saved and opened again it has the edit title,
        // checked further down.
        assertEquals(note.getString(R.string.hint_event_detail_note), text(note, R.id.tv_title));
        ((EditText) note.findViewById(R.id.et_content)).setText("Bring a hat & water");
        note.findViewById(R.id.ib_photo).performClick();
        // The photo button starts a picker for a result; Robolectric records it instead of
        // launching it, so the test answers it itself.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(note).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri photo = Uri.parse("content://media.documents/document/image%3A7");
        // The content Uri is registered with the shadow resolver, so reading that Uri returns the
        // PNG's bytes from a path relative to the working directory.
        shadowOf(note.getContentResolver()).registerInputStream(photo,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/portalstub/files/photo-green.png"))));
        // Delivers the pick as a successful result, with the Uri as its data, just as the picker
        // would return it.
        shadowOf(note).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The remove icon becomes visible once the photo is attached to the note.
        settle(() -> note.findViewById(R.id.iv_remove_attach).getVisibility() == View.VISIBLE);
        shadowOf(note).getOptionsMenu().performIdentifierAction(R.id.action_event_note_create, 0);
        // Saving finishes the note screen, which shows the save has gone through before the note
        // is reopened.
        settle(note::isFinishing);

        // Opened again: the note and its photo; the photo is removed.
        CreateNoteActivity again = openNote(follow(detailIntent, EventDetailActivity.class));
        assertEquals(again.getString(R.string.hint_event_detail_edit_note), text(again, R.id.tv_title));
        assertEquals("Bring a hat & water", text(again, R.id.et_content));
        settle(() -> again.findViewById(R.id.iv_remove_attach).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.iv_remove_attach).performClick();
        // The icon is GONE straight after the click, without settle, so removing the photo takes
        // effect at once.
        assertEquals(View.GONE, again.findViewById(R.id.iv_remove_attach).getVisibility());
        ((EditText) again.findViewById(R.id.et_content)).setText("Bring a hat");
        shadowOf(again).getOptionsMenu().performIdentifierAction(R.id.action_event_note_create, 0);
        settle(again::isFinishing);

        CreateNoteActivity third = openNote(follow(detailIntent, EventDetailActivity.class));
        assertEquals("Bring a hat", text(third, R.id.et_content));
        // A condition that is always true still runs the looper until no loading dialog is up,
        // giving the photo time to appear before the test checks that it is absent.
        settle(() -> true);
        assertEquals(View.GONE, third.findViewById(R.id.iv_remove_attach).getVisibility());

        // Back on the calendar, reloaded: the event has a note.
        tapSegment(page[0], "Month");
        settle(() -> page[0].findViewById(R.id.ll_date_selector).getVisibility() == View.VISIBLE);
        tapSegment(page[0], "List");
        settle(() -> rows(list).contains("3A class outing") && eventNamed(list, "3A class outing").hasNote());
        // An event that was never given a note has no note flag.
        assertFalse(eventNamed(list, "Sports Day").hasNote());
    }

    /**
     * The create action on the detail screen starts the note screen, which the test follows into a
     * live activity.
     */
    static CreateNoteActivity openNote(EventDetailActivity detail) {
        shadowOf(detail).getOptionsMenu().performIdentifierAction(R.id.action_event_detail_create, 0);
        CreateNoteActivity note = follow(next(), CreateNoteActivity.class);
        // The note is loaded once its loading dialog is gone.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog is taken right after the note screen starts, and the wait lasts until
        // that dialog is no longer showing.
        settle(() -> !loading.isShowing());
        return note;
    }

    /**
     * Returns the Event model of the first child with that name, in group order; it throws when
     * there is none.
     */
    static Event eventNamed(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Event event = (Event) adapter.getChild(g, c);
                if (name.equals(event.getName())) {
                    return event;
                }
            }
        }
        throw new AssertionError("no event " + name);
    }

    /**
     * Used for both teacher and student logins, which share the same MainActivity and calendar
     * page.
     */
    static ExpandableListView teacherCalendar(Activity main) {
        assertEquals(org.lanvalix.mmct.parentapp.teacher.MainActivity.class, main.getClass());
        settle(() -> find(main.getWindow().getDecorView(), org.lanvalix.mmct.parentapp.teacher.view.CalendarChildView.class) != null);
        View calendar = find(main.getWindow().getDecorView(), org.lanvalix.mmct.parentapp.teacher.view.CalendarChildView.class);
        ExpandableListView list = calendar.findViewById(R.id.list);
        settle(() -> list.getExpandableListAdapter() != null);
        // The mode switch button puts the page in the mode where Sports Day is listed, and the
        // test waits for it before returning.
        calendar.findViewById(R.id.btn_mode_switch).performClick();
        settle(() -> rows(list).contains("Sports Day"));
        return list;
    }

    @Test
    public void teachersCalendarEventsOpeningTheirDetail() {
        Activity main = login("tchan@hvps", "Teach1234");
        ExpandableListView list = teacherCalendar(main);
        // The school's events and those of the teacher's classes (3A, 5C), not another school's.
        assertTrue(rows(list).contains("3A class outing"));
        assertTrue(rows(list).contains("Primary 5 museum visit"));
        // Speech Day belongs to another school, so it never appears for this teacher.
        assertFalse(rows(list).contains("Speech Day"));
        tapRow(list, "Primary 5 museum visit");
        EventDetailActivity detail = follow(next(), EventDetailActivity.class);
        assertEquals("Primary 5 museum visit", text(detail, R.id.tv_event_name));
        assertEquals("Grade Event", text(detail, R.id.tv_event_type));
        assertEquals("Science Museum", text(detail, R.id.tv_venue));
    }

    @Test
    public void studentsCalendarEventsOpeningTheirDetail() {
        Activity main = login("student1@hvps", "Stud1234");
        ExpandableListView list = teacherCalendar(main);
        assertTrue(rows(list).contains("3A class outing"));
        // The student's list keeps the outing of their class but not the museum visit of the other
        // grade.
        assertFalse(rows(list).contains("Primary 5 museum visit"));
        tapRow(list, "3A class outing");
        EventDetailActivity detail = follow(next(), EventDetailActivity.class);
        assertEquals("3A class outing", text(detail, R.id.tv_event_name));
        // Still the main screen's list; it can be tapped again because the earlier detail screen
        // was only started, not returned from.
        tapRow(list, "Football training");
        assertActivityDetailOfItsOwnDay(next());
    }

    @Test
    public void searchTheTeachersCalendar() {
        Activity main = login("tchan@hvps", "Teach1234");
        teacherCalendar(main);
        // On the teacher screen the search is opened through the left menu icon instead of an
        // options menu item.
        main.findViewById(R.id.iv_left_menu).performClick();
        org.lanvalix.mmct.parentapp.teacher.CalendarSearchResultActivity results =
                follow(next(), org.lanvalix.mmct.parentapp.teacher.CalendarSearchResultActivity.class);
        ExpandableListView list = results.findViewById(R.id.elv_event_list);
        // search looks for a SearchView in the view tree first, so the test waits until the screen
        // has added one.
        settle(() -> find(results.getWindow().getDecorView(), SearchView.class) != null);
        search(results, "museum");
        settle(() -> rows(list).contains("Primary 5 museum visit"));
        assertFalse(rows(list).contains("Sports Day"));
        tapRow(list, "Primary 5 museum visit");
        EventDetailActivity detail = follow(next(), EventDetailActivity.class);
        assertEquals("Primary 5 museum visit", text(detail, R.id.tv_event_name));

        // An activity event opens with its own date.
        search(results, "football");
        settle(() -> rows(list).contains("Football training"));
        tapRow(list, "Football training");
        assertActivityDetailOfItsOwnDay(next());

        // No match: an empty list (this screen shows its footer only for a reply without a list).
        search(results, "no such event");
        // No match is shown only as a list with zero groups; the footer is not checked here.
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 0);
    }

    /**
     * Opens the type popup and builds each row with the adapter's getView, giving views made by
     * the adapter rather than the ones on screen. Taps on these views still reach the filter, as
     * the test's assertions on the list show.
     */
    static List<View> popupRows(View calendar) {
        calendar.findViewById(R.id.btn_evnet).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView types = popup.getContentView().findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            rows.add(types.getAdapter().getView(i, null, types));
        }
        return rows;
    }

    @Test
    public void typeFilterHidesUncheckedTypesKeepsOneAndFollowsTheActivitiesSubscription() {
        CalendarChildView[] page = new CalendarChildView[1];
        Activity main = parentCalendar(page);
        ExpandableListView list = listMode(page[0]);

        // The child with student_activities has the Activity type; the other child has not.
        List<View> types = popupRows(page[0]);
        // Child 2001 has seven types, with Activity fifth at index 4; child 2002 has one fewer.
        assertEquals(7, types.size());
        assertEquals("Activity", text(types.get(4), R.id.event_name));
        assertEquals(6, popupRows(calendarOf(main, 2002)).size());

        // Unchecking School Event hides the sports day; the other types stay.
        types = popupRows(page[0]);
        ((android.widget.CheckBox) types.get(0).findViewById(R.id.checkBox1)).performClick();
        // Unchecking School Event removes Sports Day from the list, while Parent-Teacher Meeting,
        // of another type, stays.
        settle(() -> !rows(list).contains("Sports Day"));
        assertTrue(rows(list).contains("Parent-Teacher Meeting"));

        // Tapping the other names unchecks every type but the last one left.
        for (View type : types.subList(1, types.size())) {
            type.findViewById(R.id.event_name).performClick();
        }
        // The popup rows are built again, so the count reads the filter's current state and not
        // the old views.
        int checked = 0;
        for (View type : popupRows(page[0])) {
            checked += ((android.widget.CheckBox) type.findViewById(R.id.checkBox1)).isChecked() ? 1 : 0;
        }
        assertEquals(1, checked);
        assertTrue(((android.widget.CheckBox) types.get(6).findViewById(R.id.checkBox1)).isChecked());
        // With only the last type left checked, the meeting is filtered out as well.
        settle(() -> !rows(list).contains("Parent-Teacher Meeting"));
    }
}
