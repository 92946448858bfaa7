/*
 * Tests for the school news lists, a news item's detail page and the news search, plus the
 * navigation and lookup helpers that SchoolChannelJobsTest imports. signIn grants the runtime
 * permissions before logging in. drawerRow, openDrawerRow and openTab move between screens, find
 * walks the view tree, and next waits for a particular started Intent. The tests check each
 * child's list and the drawer dot, the teacher's filter popup, that a detail page marks unread
 * news read and reports this through its result code, and the search screen.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.adapter.SchoolNewsListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.SchoolNewsPool;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.view.SchoolNewsChildView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** The school news lists, a news item's detail and the news search. */
public class SchoolNewsJobsTest extends AppTest {

    /**
     * Logs in as a user would who has already answered the permission request LoginActivity
     * makes at its start (the system's permission screen is not the app's).
     */
    static Activity signIn(String account, String password) {
        // Permissions are granted before login so that LoginActivity's request at start finds them
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SYSTEM_ALERT_WINDOW);
        return login(account, password);
    }

    /** The parent's side menu row with that title. */
    static View drawerRow(Activity main, int titleRes) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The drawer is filled in after login, so the wait is for more than three rows before
        // searching them.
        idleUntil(() -> drawer.getAdapter().getCount() > 3);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is built afresh by the adapter, so rows not laid out on screen are searched
            // too.
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (visibleTexts(row).contains(main.getString(titleRes))) {
                return row;
            }
        }
        throw new AssertionError("no menu row " + main.getString(titleRes));
    }

    static void openDrawerRow(Activity main, int titleRes) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        View row = drawerRow(main, titleRes);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Finds the row's position by matching its visible texts. If two rows had the same
            // texts, the first would be clicked. performItemClick needs the position and the id.
            if (visibleTexts(drawer.getAdapter().getView(i, null, drawer)).equals(visibleTexts(row))) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                return;
            }
        }
    }

    /** Selects the teacher's tab with that title. */
    static void openTab(Activity main, int titleRes) {
        TabLayout tabs = main.findViewById(R.id.tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Teacher tabs use custom views, so the title is read from their visible texts.
            if (visibleTexts(tabs.getTabAt(i).getCustomView()).contains(main.getString(titleRes))) {
                tabs.selectTab(tabs.getTabAt(i));
                return;
            }
        }
        throw new AssertionError("no tab " + main.getString(titleRes));
    }

    /** The first shown view under root that matches. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        // The root is tested first, so the search is depth-first in child order. Hidden views and
        // their subtrees still get descended into, but only shown matches are returned.
        if (type.isInstance(root) && root.isShown() && test.test((T) root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView text(View root, String text) {
        // The match is on the exact full text, so truncated text such as "Sports day p...txt" must
        // be given as shown.
        return find(root, TextView.class, view -> text.equals(view.getText().toString()));
    }

    /**
     * The next Activity the app starts that the test waits for; others started meanwhile (the
     * notices' first-load tooltips) are passed over.
     */
    static Intent next(Predicate<Intent> wanted) {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda store the Intent. Each poll takes one Intent off the
        // started queue, so Intents that do not match are consumed and lost.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && wanted.test(next[0]));
        return next[0];
    }

    static Intent next(Class<? extends Activity> screen) {
        // Intents without a component, such as ACTION_VIEW, never match a screen class.
        return next(intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()));
    }

    /** The child's news list page, once its list has loaded. */
    static SchoolNewsChildView newsPage(Activity main, int childId) {
        View root = main.getWindow().getDecorView();
        idleUntil(() -> {
            // Matches the news page by the user id of its child, then waits for its refresh to
            // end.
            SchoolNewsChildView page = find(root, SchoolNewsChildView.class, view -> view.getChild().getUserId() == childId);
            return page != null && !page.isRefreshing();
        });
        return find(root, SchoolNewsChildView.class, view -> view.getChild().getUserId() == childId);
    }

    static List<String> titles(View page) {
        // Takes the first shown RecyclerView under page, which is the news list.
        RecyclerView list = find(page, RecyclerView.class, view -> true);
        List<String> titles = new ArrayList<>();
        List<News> news = ((SchoolNewsListAdapter) list.getAdapter()).getList();
        // A null list from the adapter gives an empty list of titles.
        for (int i = 0; news != null && i < news.size(); i++) {
            titles.add(news.get(i).getTitle());
        }
        return titles;
    }

    /** Taps the news item with that title. */
    static void tapNews(View page, String title) {
        RecyclerView list = find(page, RecyclerView.class, view -> true);
        // Scrolls the item into place so that it is bound and its title text can be found.
        list.scrollToPosition(titles(page).indexOf(title));
        idleUntil(() -> text(page, title) != null);
        View item = text(page, title);
        // Climbs from the title's TextView to the item root rl_root, which carries the click
        // listener.
        while (item.getId() != R.id.rl_root) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    @Test
    public void newsListPerChildAndTheMenuDot() {
        Activity main = signIn("parent1", "Pass1234");
        // The dot is the indicator view inside the School News drawer row.
        View dot = drawerRow(main, R.string.title_school_news).findViewById(R.id.textView_drawer_item_indicator);
        assertEquals("newer news than the stored time raises the dot", View.VISIBLE, dot.getVisibility());

        openDrawerRow(main, R.string.title_school_news);
        assertEquals(Arrays.asList("Sports Day 2026", "Library Week"), titles(newsPage(main, 2001)));
        // Each child has its own page, each with its own list.
        assertEquals(Arrays.asList("Welcome Back"), titles(newsPage(main, 2002)));
        assertTrue(visibleTexts(main.getWindow().getDecorView()).contains("Our sports day is coming. Here is a photo from last year."));
        // a teacher's news shows its poster
        assertTrue(visibleTexts(newsPage(main, 2001)).contains("Mr Chan"));

        dot = drawerRow(main, R.string.title_school_news).findViewById(R.id.textView_drawer_item_indicator);
        assertEquals("the dot goes once the lists have loaded", View.GONE, dot.getVisibility());
    }

    @Test
    public void teacherListsAllMyAndDraft() {
        Activity main = signIn("tchan@hvps", "Teach1234");
        openTab(main, R.string.title_school_news);
        // The action bar title doubles as the switch that opens the filter popup.
        TextView title = ((BaseActivity) main).tvActionBarTitle;
        String[] options = main.getResources().getStringArray(R.array.school_news_option);
        SchoolNewsChildView page = newsPage(main, 3001);
        assertEquals(options[0], title.getText().toString());
        assertEquals(Arrays.asList("Sports Day 2026", "Library Week", "Music Festival (draft)"), titles(page));

        List<List<String>> filtered = new ArrayList<>();
        // Option 0 is already shown at first; the loop picks options 1 and 2 in turn from the
        // popup.
        for (int option = 1; option <= 2; option++) {
            title.performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView list = popup.getContentView().findViewById(R.id.list);
            // The option index serves as both position and id.
            list.performItemClick(list.getAdapter().getView(option, null, list), option, option);
            assertEquals(options[option], title.getText().toString());
            filtered.add(titles(newsPage(main, 3001)));
        }
        assertEquals(Arrays.asList("Sports Day 2026", "Music Festival (draft)"), filtered.get(0));
        assertEquals(Arrays.asList("Music Festival (draft)"), filtered.get(1));

        // a teacher's detail is built for its own account, and a teacher's opening marks nothing
        tapNews(newsPage(main, 3001), "Music Festival (draft)");
        Intent detailIntent = next(SchoolNewsDetail.class);
        // A teacher's detail intent carries no child extra.
        assertEquals(null, detailIntent.getParcelableExtra("key.child"));
        SchoolNewsDetail detail = follow(detailIntent, SchoolNewsDetail.class);
        assertNotNull(text(detail.getWindow().getDecorView(), "Music Festival (draft)"));
        // Opening news as a teacher leaves the result code as canceled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }

    @Test
    public void newsDetailWithImagesAndAttachmentIsMarkedRead() throws Exception {
        Activity main = signIn("parent1", "Pass1234");
        openDrawerRow(main, R.string.title_school_news);
        SchoolNewsChildView page = newsPage(main, 2001);
        // Keeps the pool's object for news 301 so the test can later check both its flag and
        // whether it has been replaced.
        News listed = SchoolNewsPool.getInstance().findNews(page.getChild(), 301);
        assertFalse(listed.isRead());
        tapNews(page, "Sports Day 2026");
        Intent detailIntent = next(SchoolNewsDetail.class);
        SchoolNewsDetail detail = follow(detailIntent, SchoolNewsDetail.class);
        ViewGroup attachments = detail.findViewById(R.id.ll_attachment_container);
        // Two rows are expected: the media tiles and the file attachment.
        idleUntil(() -> attachments.getChildCount() == 2);
        List<String> texts = visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Chan Siu Ming", "Sports Day 2026", "Mr Chan", "Sports day p...txt")));
        WebView body = detail.findViewById(R.id.webview_body);
        // The body was loaded as Base64 data, so it is decoded before the text check.
        String html = new String(Base64.decode(shadowOf(body).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Our sports day is coming."));

        // ReadNews has answered: the pool's copy is read and the caller is told to refresh
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(listed.isRead());

        // the two media tiles (a photo and a video) open the media browser on the one tapped
        ViewGroup tiles = (ViewGroup) attachments.getChildAt(0);
        assertEquals(2, tiles.getChildCount());
        tiles.getChildAt(0).performClick();
        Intent media = next(MediaBrowserActivity.class);
        assertEquals(0, media.getIntExtra("key.item.position", -1));
        assertTrue(media.getBooleanExtra("key.show.pager.indicator", false));
        MediaBrowserActivity browser = follow(media, MediaBrowserActivity.class);
        // Position 0 of two items is shown as "1/2".
        assertEquals("1/2", ((TextView) browser.findViewById(R.id.tv_pager_indicator)).getText().toString());

        // the file attachment is fetched from the stand-in and handed to a viewer
        View attachment = text(detail.getWindow().getDecorView(), "Sports day p...txt");
        // Climbs from the truncated name to the first ancestor that has a click listener.
        while (!attachment.hasOnClickListeners()) {
            attachment = (View) attachment.getParent();
        }
        attachment.performClick();
        // Waits for the viewer Intent and skips any other Activities started meanwhile.
        Intent view = next(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The cached copy is named by the news id followed by the file's full name: "301" +
        // "Sports day programme.txt".
        File saved = new File(detail.getCacheDir(), "301Sports day programme.txt");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/portalstub/files/sports-day-programme.txt")), Files.readAllBytes(saved.toPath()));

        // back in the list, the result reloads it; the stand-in now answers the news as read
        shadowOf(main).receiveResult(detailIntent, Activity.RESULT_OK, null);
        // Compares by identity: the reload puts a new News object into the pool for 301.
        idleUntil(() -> SchoolNewsPool.getInstance().findNews(page.getChild(), 301) != listed);
        assertTrue(SchoolNewsPool.getInstance().findNews(page.getChild(), 301).isRead());
    }

    private static void assertArrayEquals(byte[] expected, byte[] actual) {
        assertTrue(Arrays.equals(expected, actual));
    }

    @Test
    public void searchNewsAndOpenAResult() {
        Activity main = signIn("parent1", "Pass1234");
        openDrawerRow(main, R.string.title_school_news);
        newsPage(main, 2001);
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_search, 0);
        Intent searchIntent = next(SchoolNewsSeachResultActivity.class);
        // The search screen gets the current child and a non-empty sid.
        assertEquals(2001, ((org.lanvalix.mmct.parentapp.model.Child) searchIntent.getParcelableExtra("key.child")).getUserId());
        assertFalse(searchIntent.getStringExtra("key.sid").isEmpty());
        SchoolNewsSeachResultActivity search = follow(searchIntent, SchoolNewsSeachResultActivity.class);
        Menu menu = shadowOf(search).getOptionsMenu();
        SearchView box = (SearchView) menu.findItem(R.id.action_search).getActionView();
        View footer = search.findViewById(R.id.tv_school_news_search_footer);
        View root = search.getWindow().getDecorView();

        box.setQuery("library", true);
        idleUntil(() -> text(root, "Library Week") != null);
        assertEquals(Arrays.asList("Library Week"), titles(root));
        tapNews(root, "Library Week");
        Intent detail = next(SchoolNewsDetail.class);
        // The detail gets the found news, id 302, and the child the search was made for.
        assertEquals(302, ((News) detail.getParcelableExtra("key.news")).getId());
        assertEquals(2001, ((org.lanvalix.mmct.parentapp.model.Child) detail.getParcelableExtra("key.child")).getUserId());

        // nothing found shows the footer; an empty query sends nothing and keeps the results
        box.setQuery("concert", true);
        idleUntil(footer::isShown);
        assertEquals(search.getString(R.string.label_no_school_news), ((TextView) footer).getText().toString());
        // An empty submitted query sends nothing, so the footer from "concert" stays shown and the
        // list stays empty.
        box.setQuery("", true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(footer.isShown());
        assertTrue(titles(root).isEmpty());
    }

    @Test
    public void detailMarksReadOnlyUnreadNewsOfAParent() {
        Activity main = signIn("parent1", "Pass1234");
        openDrawerRow(main, R.string.title_school_news);
        SchoolNewsChildView page = newsPage(main, 2001);
        // News 302 comes from the portal already marked read.
        assertTrue(SchoolNewsPool.getInstance().findNews(page.getChild(), 302).isRead());
        tapNews(page, "Library Week");
        SchoolNewsDetail detail = follow(next(SchoolNewsDetail.class), SchoolNewsDetail.class);
        // This item has a single attachment row.
        idleUntil(() -> ((ViewGroup) detail.findViewById(R.id.ll_attachment_container)).getChildCount() == 1);
        assertNotNull(text(detail.getWindow().getDecorView(), "Library Week"));
        // The message string explains why the result code stays canceled.
        assertEquals("already read: no ReadNews, nothing to refresh", Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }
}
