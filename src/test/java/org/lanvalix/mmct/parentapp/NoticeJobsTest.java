/*
 * Drives the parent app's notice screens end to end under Robolectric against the portal object
 * that PortalStub serves. The tests read and change that portal's PortalState through reflection.
 * parentNotices logs in and waits until the first child's page lists fifteen notices with no
 * refresh spinner. The tests then find a child's page with noticePage, read or tap its rows
 * through the ExpandableListAdapter, follow started activities with nextScreen, and inspect the
 * detail pager's current fragment. Loading and started activities arrive asynchronously, so most
 * steps end by idling the main looper or by polling with idleUntil.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.js.JavaScriptFunction;
import org.lanvalix.mmct.parentapp.model.Attachment;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticePool;
import org.lanvalix.mmct.parentapp.view.NoticeChildView;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import portalstub.PortalStub;
import portalstub.PortalState;

/**
 * A parent's notice lists per child (modes, pending count, pull to refresh), search, and
 * reading a notice with its attachments. The helpers serve NoticeReplyJobsTest too.
 */
public class NoticeJobsTest extends AppTest {

    /**
     * The user id that identifies the first child's notice page and the portal receipts for its
     * replies; the second child is 2002 in the tests.
     */
    static final int CHILD = 2001;

    /** The child's page of the Notices section on the parent's main screen. */
    static NoticeChildView noticePage(Activity main, int childId) {
        // Collects every NoticeChildView under the content frame first, then picks one by the
        // child's user id. When none matches it throws AssertionError, which parentNotices catches
        // so that it keeps waiting while the pages are still being built.
        List<NoticeChildView> pages = new ArrayList<>();
        collectPages(main.findViewById(R.id.content_frame), pages);
        for (NoticeChildView page : pages) {
            if (page.getChild().getUserId() == childId) {
                return page;
            }
        }
        throw new AssertionError("no notice page for child " + childId);
    }

    /**
     * Depth-first walk in layout order: a NoticeChildView is added but not descended into, and any
     * other ViewGroup is searched child by child.
     */
    private static void collectPages(View view, List<NoticeChildView> pages) {
        if (view instanceof NoticeChildView) {
            pages.add((NoticeChildView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPages(((ViewGroup) view).getChildAt(i), pages);
            }
        }
    }

    /** The titles the page lists, newest day first. */
    static List<String> titles(NoticeChildView page) {
        // Flattens groups and then their children in adapter order, so the result follows the
        // list's own ordering. Each child is cast to Notice, and an empty adapter gives an empty
        // list rather than an error.
        ExpandableListAdapter adapter = ((ExpandableListView) page.findViewById(R.id.expand_listview_notice)).getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                titles.add(((Notice) adapter.getChild(g, c)).getTitle());
            }
        }
        return titles;
    }

    /** The notice of that title the page lists. */
    static Notice listed(NoticeChildView page, String title) {
        ExpandableListAdapter adapter = ((ExpandableListView) page.findViewById(R.id.expand_listview_notice)).getExpandableListAdapter();
        // The first title match in adapter order wins, so with duplicate titles the earliest row
        // is returned.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Notice) adapter.getChild(g, c)).getTitle().equals(title)) {
                    return (Notice) adapter.getChild(g, c);
                }
            }
        }
        throw new AssertionError("no notice " + title);
    }

    /** Logs in as parent1 and waits for the first child's notices, every page's spinner gone. */
    static Activity parentNotices() {
        Activity main = login("parent1", "Pass1234");
        // Both conditions must hold together: the first child's page shows its fifteen titles, and
        // no refresh spinner under the content frame is still showing. An AssertionError from
        // noticePage means the pages are not laid out yet, so it counts as not ready instead of
        // failing the test.
        idleUntil(() -> {
            try {
                return titles(noticePage(main, CHILD)).size() == 15 && !refreshing(main.findViewById(R.id.content_frame));
            } catch (AssertionError notBuiltYet) {
                return false;
            }
        });
        return main;
    }

    /** Follows the next screen of that class the app asks for, passing over others (the tooltips). */
    static <T extends Activity> T nextScreen(Class<T> screen) {
        // A one-element array lets the lambda keep the intent it polled. Each poll consumes one
        // started activity, so intents for other screens are dropped, and the wait ends only on an
        // intent whose component class name equals the requested screen; that intent is then
        // handed to follow.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(screen.getName()));
        return follow(next[0], screen);
    }

    /** Taps the notice in the page's list. */
    static void tapNotice(NoticeChildView page, String title) {
        ExpandableListView list = page.findViewById(R.id.expand_listview_notice);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Notice) adapter.getChild(g, c)).getTitle().equals(title)) {
                    // The group and child indexes become a packed position and then the flat
                    // position the list view uses for clicks, so performItemClick reaches the
                    // child-click handling with the position a real tap would give. The row view
                    // is built fresh from the adapter because the row may not be on screen.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    View row = adapter.getChildView(g, c, false, null, list);
                    list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
                    return;
                }
            }
        }
        // The message includes the titles the page did list, so a failure shows what was there.
        throw new AssertionError("no notice " + title + " in " + titles(page));
    }

    /** Taps the notice in the first child's list and opens the detail screen the app asks for. */
    static NoticeDetailActivity openNotice(Activity main, String title) {
        tapNotice(noticePage(main, CHILD), title);
        return nextScreen(NoticeDetailActivity.class);
    }

    /** The page of the detail screen's pager that shows now. */
    static View detailPage(NoticeDetailActivity detail) {
        androidx.viewpager.widget.ViewPager pager = detail.findViewById(R.id.pager);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so the
        // current item's tag finds the page now showing.
        Fragment fragment = detail.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
        return fragment.getView();
    }

    /** The page shows its body and, for a replied notice, the reply: its loading bar is gone. */
    static boolean loaded(View page) {
        WebView body = page.findViewById(R.id.webView_notice_detail_body);
        // The shadow records the last loadData call. The page counts as loaded only once that call
        // has happened and the progress bar is GONE, because the body and the reply do not arrive
        // together.
        return shadowOf(body).getLastLoadData() != null && page.findViewById(R.id.pb_retrypay).getVisibility() == View.GONE;
    }

    /** The HTML the page's body shows. */
    static String bodyHtml(View page) {
        WebView body = page.findViewById(R.id.webView_notice_detail_body);
        // Decoding assumes the app passed the body to loadData base64-encoded; the MIME decoder
        // also accepts line breaks inside the encoded text.
        return new String(Base64.getMimeDecoder().decode(shadowOf(body).getLastLoadData().data), StandardCharsets.UTF_8);
    }

    /** Taps the attachment row of that name. */
    static void tapAttachment(View page, String name) {
        // Attachment rows are recognised by an Attachment object in their tag rather than by an
        // id; the first row whose file name matches is clicked.
        ViewGroup attachments = page.findViewById(R.id.linearLayout_main_notice_attachment);
        List<View> rows = new ArrayList<>();
        collectTagged(attachments, rows);
        for (View row : rows) {
            if (((Attachment) row.getTag()).getFileName().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no attachment " + name);
    }

    private static void collectTagged(View view, List<View> rows) {
        // A tagged view is taken whole, and its children are not searched.
        if (view.getTag() instanceof Attachment) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTagged(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    /** The message of the latest framework alert, after waiting for it. */
    static String alertAfter(AlertDialog before) {
        // The wait accepts only an alert that differs from before, is showing and has a non-empty
        // message. Passing null accepts any such alert, and passing the previous alert skips over
        // it, so a second alert that follows a confirmation can be caught.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void pressAlert(int button) {
        // Assumes an alert has been shown; idling afterwards lets work posted by the button's
        // handler run before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks a list mode from the action bar's list, as the user would. The host's one-argument
     * setSelection calls the listener at once and again at layout, which loads the mode twice;
     * this form calls it once, as a device does.
     */
    static void selectMode(Activity main, int mode) {
        HomeworkJobsTest.find(main.getWindow().getDecorView(), Spinner.class).setSelection(mode, false);
        // One idle lets the listener's load run for modes served from memory; a mode that needs
        // the server still has to be polled, as mode 4 is in the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The count shown on the drawer's Notices row. */
    static String drawerNoticeCount(Activity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Builds each drawer row from the adapter and matches it by the Notices title string. A
        // hidden indicator returns "", so an empty count compares as the empty string.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView title = row.findViewById(R.id.textView_drawer_item_title);
            if (title.getText().toString().equals(main.getString(R.string.title_notices))) {
                TextView indicator = row.findViewById(R.id.textView_drawer_item_indicator);
                return indicator.getVisibility() == View.VISIBLE ? indicator.getText().toString() : "";
            }
        }
        throw new AssertionError("no Notices row");
    }

    /**
     * A pull-down on the page, as a finger would drag it. The layout calls its refresh listener
     * when the spinner's view animation ends, which needs drawing, so the test makes that call.
     */
    static void pullDown(androidx.swiperefreshlayout.widget.SwipeRefreshLayout page) {
        // All events share the down time t, and their event times step forward. MOVE events run
        // from y 60 to 630 in 30-pixel steps (20 moves), then UP lands at 650, a 600-pixel drag
        // from the DOWN at 50.
        long t = SystemClock.uptimeMillis();
        float x = page.getWidth() / 2f;
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 60; y <= 650; y += 30) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 650, 0));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // mListener is a private field of SwipeRefreshLayout, so it is read by reflection; a
            // reflective failure is turned into an AssertionError.
            java.lang.reflect.Field field = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            field.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) field.get(page)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static PortalState portalState() {
        try {
            // Field.get returns the stub's own PortalState object, so tests that change notices or
            // logs through it change what the portal serves, and receipts the app writes can be
            // read back from it.
            java.lang.reflect.Field field = PortalStub.class.getDeclaredField("state");
            field.setAccessible(true);
            return (PortalState) field.get(portal);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void browseModesPendingCountAndPullToRefresh() {
        Activity main = parentNotices();
        NoticeChildView page = noticePage(main, CHILD);
        // Mode 0 lists all fifteen of the first child's notices in the page's order.
        assertEquals(Arrays.asList("Lost Property Collection", "Activity Allocation Result", "Summer Camp Registration",
                "Visit to the Science Museum", "After-school Activities Enrolment", "Return the Signed Health Form",
                "Suggestions for the Sports Day", "School Uniform Order", "Library Week", "Road Safety Talk",
                "Interest Class Preferences", "Parent-Teacher Meeting Attendance", "Book Fair Order",
                "Art Materials Fee", "School Picnic Arrangement"), titles(page));
        List<String> overdue = new ArrayList<>();
        // Reads the overdue set from the app's NoticePool filter rather than from the screen.
        for (Notice notice : ParentApp.getNoticePool(page.getChild()).getList(NoticePool.NoticeFilter.OVERDUE)) {
            overdue.add(notice.getTitle());
        }
        assertEquals(Arrays.asList("Book Fair Order", "Art Materials Fee"), overdue);
        // 11 pending for the first child and 2 for the second on the menu row
        idleUntil(() -> titles(noticePage(main, 2002)).size() == 3);
        assertEquals("13", drawerNoticeCount(main));

        // Mode 1 narrows the list to 11 of the 15, and the two named notices drop out.
        selectMode(main, 1);
        assertEquals(11, titles(page).size());
        assertFalse(titles(page).contains("Book Fair Order"));
        assertFalse(titles(page).contains("Interest Class Preferences"));
        selectMode(main, 2);
        assertEquals(Arrays.asList("Lost Property Collection"), titles(page));
        selectMode(main, 3);
        assertEquals(Arrays.asList("School Uniform Order"), titles(page));
        // Mode 4 lists notices that are not among the mode-0 titles, so they load asynchronously
        // and need polling rather than a single idle.
        selectMode(main, 4);
        idleUntil(() -> titles(page).size() == 2);
        assertEquals(Arrays.asList("Term Examination Timetable", "Christmas Party Participation"), titles(page));
        selectMode(main, 0);
        // Waits for mode 0's reload to finish before the portal is changed, so the later pull does
        // not overlap this load.
        idleUntil(() -> titles(page).size() == 15 && !refreshing(page));

        // The school issues a new notice and withdraws another; a pull brings both changes.
        PortalState state = portalState();
        // The new notice gets the portal's current time as its issue start, and each data change
        // is paired with a logged event at the same time.
        long now = state.now();
        JSONObject issued = JSONObject.parseObject("{\"nid\": 120, \"sequence\": 20, \"school\": \"HVPS\", \"owner\": 3001,"
                + " \"ntype\": \"Choice\", \"title\": \"Typhoon Arrangement\", \"body\": \"<p>Classes are suspended.</p>\","
                + " \"introduction\": \"\", \"deadline\": 0, \"optional\": 0, \"options\": [\"Noted\"], \"recipients\": [2001]}");
        issued.put("issuestart", now);
        state.notices().put(120, issued);
        state.log(now, 0, 120, PortalState.EVENT_CREATED);
        state.notice(111).put("deleted", now);
        state.log(now, 0, 111, PortalState.EVENT_DELETED);

        pullDown(page);
        idleUntil(() -> titles(page).contains("Typhoon Arrangement") && !refreshing(main.findViewById(R.id.content_frame)));
        // After the pull the new notice is listed first and the deleted notice 111, titled Book
        // Fair Order, is gone. The drawer count rises from 13 to 14 with the new notice; the
        // deleted notice was overdue and did not count toward 13.
        assertEquals("Typhoon Arrangement", titles(page).get(0));
        assertFalse(titles(page).contains("Book Fair Order"));
        assertEquals("14", drawerNoticeCount(main));
    }

    @Test
    public void searchByKeyword() {
        Activity main = parentNotices();
        NoticeChildView page = noticePage(main, CHILD);
        SearchView search = page.findViewById(R.id.search_view);
        // setQuery with false filters without submitting; the lower-case "sports" matches
        // "Sports", so the match ignores case. Clearing the query brings back all fifteen.
        search.setQuery("sports", false);
        idleUntil(() -> titles(page).size() == 1);
        assertEquals(Arrays.asList("Suggestions for the Sports Day"), titles(page));
        search.setQuery("", false);
        idleUntil(() -> titles(page).size() == 15);
    }

    @Test
    public void readNoticeWithPictureSongAndDownload() throws Exception {
        Activity main = parentNotices();
        NoticeDetailActivity detail = openNotice(main, "Library Week");
        // Read-only with auto-sign: reading marks it read and signs it; the page then shows when.
        idleUntil(() -> portalState().receipt(115, CHILD).reply != null);
        assertTrue(portalState().receipt(115, CHILD).read);
        // The detail screen has already set RESULT_OK after the automatic sign, before the caller
        // reads any result.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        idleUntil(() -> visibleTexts(detailPage(detail)).contains(detail.getString(R.string.label_notice_detail_read)) && loaded(detailPage(detail)));
        View view = detailPage(detail);
        assertTrue(visibleTexts(view).contains("Library Week"));
        String html = bodyHtml(view);
        assertTrue(html.contains("Library week starts on Monday"));

        // The page's script hands a tapped picture to the app, which opens the media browser.
        WebView body = view.findViewById(R.id.webView_notice_detail_body);
        // With (?s) the dot also matches line breaks, and the greedy leading .* makes this capture
        // the src of the last img tag. If there is no img, the whole HTML comes back unchanged and
        // the next assertion fails with it as the message.
        String src = html.replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
        assertTrue(src, src.contains("/filedownload?") && src.contains("itemid=9002") && src.contains("sid="));
        ((JavaScriptFunction) shadowOf(body).getJavascriptInterface("JavaScriptInterface")).showImgUrlToast(src);
        MediaBrowserActivity browser = nextScreen(MediaBrowserActivity.class);
        // The browser receives the URL unchanged in the "key.url" extra.
        assertEquals(src, browser.getIntent().getStringExtra("key.url"));

        // The song opens the player with the stand-in's file and the uHub session.
        tapAttachment(detailPage(detail), "library-song.wav");
        MusicPlayerActivity player = nextScreen(MusicPlayerActivity.class);
        // The player shows the attachment name prefixed with the notice id 115. Its path carries
        // the file's item id and a session id.
        assertTrue(visibleTexts(player.getWindow().getDecorView()).contains("115library-song.wav"));
        assertTrue(player.getIntent().getStringExtra("music.path").contains("itemid=9003"));
        assertTrue(player.getIntent().getStringExtra("music.path").contains("sid="));

        // Another file is downloaded and offered to an app through the FileProvider.
        NoticeDetailActivity form = openNotice(main, "Return the Signed Health Form");
        // Opens a second notice while the first detail screen is still open, and waits until the
        // portal records it as read.
        idleUntil(() -> portalState().receipt(106, CHILD).read);
        tapAttachment(detailPage(form), "health-form.txt");
        Intent[] offer = new Intent[1];
        // Polls past any other started activities until an ACTION_VIEW intent appears.
        idleUntil(() -> (offer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(offer[0].getAction()));
        Uri uri = offer[0].getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.pccw.hktedu.parentapp.fileProvider", uri.getAuthority());
        assertEquals("text/plain", offer[0].getType());
        // The viewer receives a content URI from the FileProvider authority, with read permission
        // granted on the intent.
        assertTrue((offer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file is saved in the app-specific Downloads directory under the notice id followed
        // by the file name, here "106health-form.txt".
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
        assertEquals("106health-form.txt", saved.getName());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("Student health form"));
    }

    @Test
    public void aNoticeTheServerNoLongerHasGetsItsDialog() {
        Activity main = parentNotices();
        PortalState state = portalState();
        // The notice is deleted on the portal without a pull, so the list still shows it and the
        // app only learns of the deletion when the notice is opened.
        state.notice(102).put("deleted", state.now());
        state.log(state.now(), 0, 102, PortalState.EVENT_DELETED);

        tapNotice(noticePage(main, CHILD), "Parent-Teacher Meeting Attendance");
        NoticeDetailActivity detail = nextScreen(NoticeDetailActivity.class);
        assertEquals(detail.getString(R.string.dialog_no_such_notice), alertAfter(null));
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        // Pressing OK on the dialog finishes the detail screen with RESULT_OK.
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The result is handed back to the main screen by hand; the list then drops the deleted
        // notice.
        shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        idleUntil(() -> !titles(noticePage(main, CHILD)).contains("Parent-Teacher Meeting Attendance"));
    }
}
