/*
 * Drives the message centre for parent, teacher and student accounts: the paged list, unread
 * markers, search, and opening the notice or news a message links to. Helpers walk a screen's view
 * tree and match the text each view shows through visibleTexts, find a message list by a title its
 * MessageListAdapter holds, and scroll a row into view before reading it. A screen opened by a tap
 * is followed with followNext, which skips starts of any other class. Search is driven by
 * submitting a query to the search screen's options-menu view.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.MessageItem;
import org.lanvalix.mmct.parentapp.model.adapter.MessageListAdapter;
import org.lanvalix.mmct.parentapp.ui.CustomSearchView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The message list, searching it, and opening the notice or news a message links to. */
public class MessageCentreJobsTest extends AppTest {

    /* ---------- helpers, shared with PaymentJobsTest ---------- */

    static String text(int res, Object... args) {
        // Formats the resource with the given arguments; with none, it returns the plain string.
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    /** Clicks the side-menu row of the parent main screen that shows the title. */
    static void drawer(Activity main, int title) {
        // Matches the title anywhere among the row's shown texts and does not wait for rows to
        // load, so the menu must already be filled.
        ListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (visibleTexts(row).contains(text(title))) {
                list.performItemClick(row, i, 0);
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no menu row " + text(title));
    }

    /** The views of a type under root whose subtree shows the text (any such view when text is null). */
    static <T extends View> List<T> views(View root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        // Depth first, parent before children; hidden views are left out, and since a container's
        // subtree shows its children's text, a container and the child inside it can both match.
        if (type.isInstance(root) && root.isShown() && (text == null || visibleTexts(root).contains(text))) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type, text));
            }
        }
        return found;
    }

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Follows the screen the app starts next, past the ones started before (a tooltip, a permission request). */
    static <T extends Activity> T followNext(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        // Each poll takes an intent off the queue, so starts of other classes, and implicit
        // intents with no component, are consumed and lost.
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return follow(next[0], screen);
    }


    /** The message list under root that holds the message titled so. */
    static RecyclerView listWith(View root, String title) {
        RecyclerView[] found = new RecyclerView[1];
        idleUntil(() -> {
            // Every shown RecyclerView under root must use MessageListAdapter, or the cast in
            // position throws; when several hold the title, the last one found is kept.
            for (RecyclerView list : views(root, RecyclerView.class, null)) {
                if (position(list, title) >= 0) {
                    found[0] = list;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static int position(RecyclerView list, String title) {
        List<MessageItem> items = ((MessageListAdapter) list.getAdapter()).getList();
        // A null list counts as empty; the first exact title match wins, and -1 means none.
        for (int i = 0; items != null && i < items.size(); i++) {
            if (items.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the list to the message and returns its row. */
    static View row(RecyclerView list, String title) {
        int position = position(list, title);
        list.scrollToPosition(position);
        // Callers must pass a title the list holds: at -1 no row ever appears for this wait.
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static boolean unread(RecyclerView list, String title) {
        // Only VISIBLE counts as unread; INVISIBLE and GONE both read as read.
        return row(list, title).findViewById(R.id.tv_unread).getVisibility() == View.VISIBLE;
    }

    /** Taps the linked notice or news name shown in the message's row. */
    static void tapLink(RecyclerView list, String title, String linkedName) {
        for (TextView view : views(row(list, title), TextView.class, linkedName)) {
            // The search also returns containers around the link, so this keeps the view that has
            // a click listener and shows exactly the name.
            if (view.hasOnClickListeners() && linkedName.equals(view.getText().toString())) {
                view.performClick();
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no link " + linkedName);
    }

    static Activity messageTab(String account, String password) {
        Activity main = login(account, password);
        TabLayout tabs = main.findViewById(R.id.tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tab tags hold title resource ids; if no tab matches, nothing is selected and the
            // caller stays on the default tab.
            if ((Integer) tabs.getTabAt(i).getTag() == R.string.title_message_centre) {
                tabs.getTabAt(i).select();
            }
        }
        idleUntil(() -> true);
        return main;
    }

    /** Types the keyword into the search screen's box and submits it. */
    static void search(Activity screen, String keyword) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        ((CustomSearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(keyword, true);
        idleUntil(() -> true);
    }

    @Test
    public void parentListPagedAsItScrollsUnreadMarkedAndMarkedReadWhenShown() {
        Activity main = login("parent1", "Pass1234");
        drawer(main, R.string.title_message_centre);
        RecyclerView list = listWith(decor(main), "Late arrival recorded");
        // The first page holds 40 messages.
        assertEquals(40, list.getAdapter().getItemCount());
        assertTrue(unread(list, "Late arrival recorded"));
        assertFalse(unread(list, "Weekly bulletin 1"));
        // the second child's page lists that child's messages
        assertNotNull(listWith(decor(main), "New notice: Lunch Menu Preferences"));

        // Scrolling to the last row loads the next page: 40 plus 4 more gives 44, putting Weekly
        // bulletin 40 at index 43.
        list.scrollToPosition(39);
        idleUntil(() -> list.getAdapter().getItemCount() == 44);
        assertTrue(position(list, "Weekly bulletin 40") == 43);

        // shown, so read: the portal now answers it as read
        menuSearch(main);
        // The search screen asks the server again, so its row shows the read state the server now
        // holds.
        MessageCentreSearchResultActivity search = followNext(main, MessageCentreSearchResultActivity.class);
        search(search, "Late arrival");
        RecyclerView results = listWith(decor(search), "Late arrival recorded");
        assertFalse(unread(results, "Late arrival recorded"));
    }

    static void menuSearch(Activity main) {
        // Runs the options-menu handling for the search item, which starts the search screen.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_search, 0);
        idleUntil(() -> true);
    }

    @Test
    public void teacherList() {
        Activity teacher = messageTab("tchan@hvps", "Teach1234");
        RecyclerView list = listWith(decor(teacher), "Roll call reminder");
        // The teacher's list holds only two messages, both unread.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(unread(list, "Replies due: School Uniform Order"));
        assertTrue(unread(list, "Roll call reminder"));
    }

    @Test
    public void studentList() {
        Activity student = messageTab("student1@hvps", "Stud1234");
        // Students get the teacher-package main screen.
        assertEquals("org.lanvalix.mmct.parentapp.teacher.MainActivity", student.getClass().getName());
        RecyclerView list = listWith(decor(student), "Late arrival recorded");
        assertEquals(40, list.getAdapter().getItemCount());
        assertTrue(unread(list, "School news: Sports Day 2026"));
    }

    @Test
    public void searchMessagesAndAnEmptyKeyword() {
        Activity main = login("parent1", "Pass1234");
        drawer(main, R.string.title_message_centre);
        listWith(decor(main), "Late arrival recorded");
        menuSearch(main);
        MessageCentreSearchResultActivity search = followNext(main, MessageCentreSearchResultActivity.class);
        RecyclerView results = search.findViewById(R.id.news_list);
        // an empty keyword searches nothing
        search(search, "");
        // The empty search leaves no rows and no footer message.
        assertEquals(0, results.getAdapter().getItemCount());
        assertFalse(search.findViewById(R.id.textView_footer).isShown());
        search(search, "bulletin 3");
        // Substring match: with bulletins numbered from 1 to 40, "bulletin 3" hits 3 and 30
        // through 39, eleven rows.
        idleUntil(() -> results.getAdapter().getItemCount() == 11);
        search(search, "no such words");
        // With no match the footer appears, showing the no-message label.
        idleUntil(() -> search.findViewById(R.id.textView_footer).isShown());
        assertTrue(visibleTexts(decor(search)).contains(text(R.string.label_message_centre_nomessage)));
        // none of the last search's rows stay under it
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test
    public void openLinkedNoticeAndNewsOrNotAccessible() {
        Activity main = login("parent1", "Pass1234");
        drawer(main, R.string.title_message_centre);
        RecyclerView list = listWith(decor(main), "Late arrival recorded");
        tapLink(list, "New notice: Parent-Teacher Meeting Attendance", "Parent-Teacher Meeting Attendance");
        NoticeDetailActivity notice = followNext(main, NoticeDetailActivity.class);
        idleUntil(() -> visibleTexts(decor(notice)).contains("Parent-Teacher Meeting Attendance"));
        // The notice screen is told through this extra that it was opened from a message.
        assertTrue(notice.getIntent().getBooleanExtra("key.is.message.item", false));

        tapLink(list, "School news: Sports Day 2026", "Sports Day 2026");
        SchoolNewsDetail news = followNext(main, SchoolNewsDetail.class);
        idleUntil(() -> visibleTexts(decor(news)).contains("Sports Day 2026"));

        // the linked notice went back to a draft: the child may not see it
        tapLink(list, "New notice: Swimming Gala", "Swimming Gala");
        // A notice the child may not see shows a toast instead of opening a screen.
        idleUntil(() -> text(R.string.label_message_centre_not_accessible).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void teacherOpensTheTeacherNoticeScreenAndSearchTheRootOne() {
        Activity teacher = messageTab("tchan@hvps", "Teach1234");
        RecyclerView list = listWith(decor(teacher), "Roll call reminder");
        tapLink(list, "Replies due: School Uniform Order", "School Uniform Order");
        // From the teacher's list, the link opens the teacher-package notice screen.
        Activity notice = followNext(teacher, org.lanvalix.mmct.parentapp.teacher.NoticeDetailActivity.class);
        idleUntil(() -> visibleTexts(decor(notice)).contains("School Uniform Order"));

        // On the teacher screen this icon opens message search.
        teacher.findViewById(R.id.iv_left_menu).performClick();
        Activity search = followNext(teacher, org.lanvalix.mmct.parentapp.teacher.TeacherMessageCentreSearchResultActivity.class);
        search(search, "Replies due");
        tapLink(listWith(decor(search), "Replies due: School Uniform Order"), "Replies due: School Uniform Order", "School Uniform Order");
        // From the teacher's search results the same link opens the parent-package
        // NoticeDetailActivity instead.
        NoticeDetailActivity root = followNext(search, NoticeDetailActivity.class);
        idleUntil(() -> visibleTexts(decor(root)).contains("School Uniform Order"));

        // no match: the message, and none of the last search's rows
        search(search, "no such words");
        idleUntil(() -> search.findViewById(R.id.textView_footer).isShown());
        // The failed search clears the earlier results rather than leaving them under the footer.
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.news_list)).getAdapter().getItemCount());
    }
}
