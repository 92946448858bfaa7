/*
 * Robolectric tests for the campus TV channel. Each test signs in through the helpers imported
 * from SchoolNewsJobsTest and opens a child's channel page. It then works the page's media grid
 * and follows each started Intent into MediaBrowserActivity, MediaInfoActivity or
 * SchoolChannelSearchResultActivity. The static helpers find views, wait on the main looper and
 * use shadows to set the active network, register playable streams and report free disk space. Two
 * tests stop the shared portal and restart a PortalStub with edited state on the port named by the
 * parentapp.server property, which must happen before they sign in.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.SchoolNewsJobsTest.find;
import static org.lanvalix.mmct.parentapp.SchoolNewsJobsTest.next;
import static org.lanvalix.mmct.parentapp.SchoolNewsJobsTest.openDrawerRow;
import static org.lanvalix.mmct.parentapp.SchoolNewsJobsTest.openTab;
import static org.lanvalix.mmct.parentapp.SchoolNewsJobsTest.signIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pccw.hktedu.parentapp.R;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.ui.ReleaseImageView;
import org.lanvalix.mmct.parentapp.view.SchoolChannelChildView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import portalstub.PortalState;
import portalstub.PortalStub;

/** The campus TV channel, its media browser, media information, search and downloads. */
public class SchoolChannelJobsTest extends AppTest {

    /** The child's channel page, once its first listing has come. */
    static SchoolChannelChildView channel(Activity main, int userId) {
        // The whole decor view is searched. find skips views that are not shown, so the page for
        // userId must be attached and visible in the hierarchy, not merely created.
        View root = main.getWindow().getDecorView();
        // Polls until the child's page exists and its first refresh is over. The page is looked up
        // again on return because the lambda cannot hand its local back out.
        idleUntil(() -> {
            SchoolChannelChildView page = find(root, SchoolChannelChildView.class, view -> view.getChild().getUserId() == userId);
            return page != null && !page.isRefreshing();
        });
        return find(root, SchoolChannelChildView.class, view -> view.getChild().getUserId() == userId);
    }

    /** Logs the parent in and opens the child's page of the School Channel. */
    static SchoolChannelChildView parentsChannel(String account, int childId) {
        // Both parent accounts used in these tests sign in with this same password.
        Activity main = signIn(account, "Pass1234");
        // Parents reach the channel through the side drawer; teachers use a tab instead (see
        // teacherTabWrapsTheSameView).
        openDrawerRow(main, R.string.title_school_channel);
        return channel(main, childId);
    }

    static void openLabelled(SchoolChannelChildView page, int label) {
        // The label string serves as both the tile name to tap and the folder title expected above
        // the grid afterwards, for example label_top_of_the_school.
        String name = page.getContext().getString(label);
        openFolder(page, name, name);
    }

    static GridView grid(View page) {
        return page.findViewById(R.id.gv_media);
    }

    static List<String> names(View page) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data rather than the grid's laid-out children, so tiles not yet
        // drawn are still counted, in adapter order.
        for (int i = 0; i < grid(page).getAdapter().getCount(); i++) {
            names.add(((MediaModel) grid(page).getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps the tile with that name. */
    static void tap(View page, String name) {
        GridView grid = grid(page);
        // Builds a fresh tile view from the adapter at the name's position and clicks it. The
        // click only works if the adapter sets the listener on the view it returns.
        grid.getAdapter().getView(names(page).indexOf(name), null, grid).performClick();
    }

    /** Opens a folder and waits for its listing, the folder's name above the grid. */
    static void openFolder(SchoolChannelChildView page, String name, String shown) {
        tap(page, name);
        // tv_back shows the name of the folder being browsed and is hidden at the top level.
        TextView back = page.findViewById(R.id.tv_back);
        // All three conditions must hold together, so the wait does not end on the previous
        // folder's title or while the new listing is still loading.
        idleUntil(() -> back.isShown() && back.getText().toString().equals(shown) && !page.isRefreshing());
    }

    static void later(long millis) {
        // Advances the main looper's clock by millis and runs the posts that fall due, such as
        // delayed work after a long click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void network(int type) {
        // The app's mobile-data checks and the download prompt both read the active network set
        // here.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The NetworkInfo is connected and available, with subtype 0; only its type changes
        // between tests, WIFI or MOBILE.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Lets MediaPlayer play the stand-in's stream of a video in that format, for the page's sid. */
    static void streamPlays(SchoolChannelChildView page, String itemId, String format) {
        // The URL must match the one the app plays character for character, including the page's
        // sid, or ShadowMediaPlayer will not find the registered media info.
        String url = System.getProperty("parentapp.server") + "/cloud/videostream?itemid=" + itemId + "&formatid=" + format + "&sid=" + page.mSid;
        // MediaInfo takes a 2000 ms duration and a 0 ms preparation delay, so the player prepares
        // at once and can report that it is playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url), null),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    static NiceVideoPlayer player(Activity browser) {
        // Takes the first shown video player under the browser window, whichever page holds it.
        return find(browser.getWindow().getDecorView(), NiceVideoPlayer.class, view -> true);
    }

    /** The PhotoView attacher that zooms the photo shown, once it has loaded. */
    static Object zoom(Activity browser) {
        // Returns null until a shown ReleaseImageView exists, so idleUntil can poll this until the
        // photo page is in place.
        ReleaseImageView image = find(browser.getWindow().getDecorView(), ReleaseImageView.class, view -> true);
        try {
            // Reads the private mAttacher field by reflection. A missing field surfaces as an
            // AssertionError rather than as a checked exception.
            Field attacher = ReleaseImageView.class.getDeclaredField("mAttacher");
            attacher.setAccessible(true);
            return image == null ? null : attacher.get(image);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void registerFreeSpace() {
        // registerStats takes the path, block count, free blocks and available blocks, so both
        // internal and external storage report half their blocks free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    static List<String> downloadsInserted(Context context) {
        List<String> names = new ArrayList<>();
        // Each insert recorded by the shadow resolver must target the Downloads relative path, or
        // the assert below fails. Names are returned in insertion order.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(context.getContentResolver()).getInsertStatements()) {
            assertEquals(Environment.DIRECTORY_DOWNLOADS, insert.getContentValues().getAsString("relative_path"));
            names.add(insert.getContentValues().getAsString("_display_name"));
        }
        return names;
    }

    static ViewPager pager(Activity browser) {
        return browser.findViewById(R.id.pager);
    }

    @Test
    public void browseFoldersIntoAndBackAndTheNotSubscribedPanel() {
        // Child 2001 of parent1 is subscribed, so its top level lists three tiles.
        SchoolChannelChildView page = parentsChannel("parent1", 2001);
        Activity main = (Activity) page.getContext();
        assertEquals(Arrays.asList("Key Contents", main.getString(R.string.label_top_of_the_school), "Sports Day"), names(page));
        assertFalse(page.findViewById(R.id.tv_back).isShown());
        // The search action is visible while the subscribed child's page is current.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_search).isVisible());

        openFolder(page, "Sports Day", "Sports Day");
        assertEquals(Arrays.asList(main.getString(R.string.label_recent_upload), "Relay"), names(page));
        openFolder(page, "Relay", "Relay");
        assertEquals(Arrays.asList("Relay final"), names(page));
        View tile = grid(page).getAdapter().getView(0, null, grid(page));
        // A video tile shows its name and its duration.
        assertEquals(Arrays.asList("Relay final", "01:05"), visibleTexts(tile));

        TextView back = page.findViewById(R.id.tv_back);
        // Two back taps unwind Relay, then Sports Day. Each tap is waited on so the next one acts
        // on the refreshed listing.
        back.performClick();
        idleUntil(() -> back.getText().toString().equals("Sports Day") && names(page).contains("Relay"));
        back.performClick();
        idleUntil(() -> !back.isShown());
        assertEquals(Arrays.asList("Key Contents", main.getString(R.string.label_top_of_the_school), "Sports Day"), names(page));

        // the second child has no campus TV: its page shows the panel and the search goes
        SchoolChannelChildView other = channel(main, 2002);
        assertTrue(other.findViewById(R.id.ll_no_subscribe).isShown());
        assertTrue(visibleTexts(other).contains(main.getString(R.string.hint_not_subscribe)));
        // Moves to the second page. The idle lets the options menu be rebuilt for that child
        // before the assert below.
        find(main.getWindow().getDecorView(), ViewPager.class, view -> true).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_search).isVisible());
    }

    @Test
    public void teacherTabWrapsTheSameView() {
        // Teacher accounts have their own password and open the channel from a tab.
        Activity main = signIn("tchan@hvps", "Teach1234");
        openTab(main, R.string.title_school_channel);
        SchoolChannelChildView page = channel(main, 3001);
        assertEquals(Arrays.asList("Key Contents", main.getString(R.string.label_top_of_the_school), "Sports Day"), names(page));
        openLabelled(page, R.string.label_top_of_the_school);
        // The folder lists the photo first and the video second, which is why the video's position
        // is 1 below.
        assertEquals(Arrays.asList("Library corner", "Principal's welcome"), names(page));
    }

    @Test
    public void watchAVideoAndViewPhotosWithZoomAndASlideshow() {
        // Wi-Fi is set before sign-in so the video is allowed and the Wi-Fi format is requested.
        network(ConnectivityManager.TYPE_WIFI);
        SchoolChannelChildView page = parentsChannel("parent1", 2001);
        Activity main = (Activity) page.getContext();
        openLabelled(page, R.string.label_top_of_the_school);
        // The stream is registered before the tap because the browser starts playing as soon as it
        // opens.
        streamPlays(page, "201", "AOS_P_WIFI");
        tap(page, "Principal's welcome");
        Intent intent = next(MediaBrowserActivity.class);
        // "Principal's welcome" is the second item in Top of the School, after "Library corner",
        // so its position is 1.
        assertEquals(1, intent.getIntExtra("key.item.position", -1));
        assertEquals("A welcome message from the principal.", intent.getStringExtra("key.video.description"));
        MediaBrowserActivity browser = follow(intent, MediaBrowserActivity.class);
        idleUntil(() -> player(browser) != null && player(browser).isPlaying());
        // On Wi-Fi with no stored quality setting, the stream URL asks for AOS_P_WIFI.
        assertTrue(player(browser).getVideoUrl().contains("formatid=AOS_P_WIFI&sid="));
        assertTrue(browser.findViewById(R.id.btn_download).isShown());

        // the photo beside it, zoomable
        pager(browser).setCurrentItem(0, false);
        idleUntil(() -> zoom(browser) != null);
        assertFalse(player(browser) != null && player(browser).isPlaying());

        // the slideshow hides the controls and moves on to the video, which plays
        browser.findViewById(R.id.btn_playslide).performClick();
        assertFalse(browser.findViewById(R.id.ll_control_layer).isShown());
        // The slideshow advances from the photo at 0 to the video at 1 by itself, so the wait
        // needs both the page index and a playing player.
        idleUntil(() -> pager(browser).getCurrentItem() == 1 && player(browser) != null && player(browser).isPlaying());
    }

    @Test
    public void videoFollowsTheQualityAndMobileDataSettings() {
        // commit writes synchronously, so the app reads quality 2 and the Cellular setting off
        // when the tap arrives.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("video.setting.quality", 2).putBoolean("video.setting.Cellular", false).commit();
        // On mobile data with Cellular off, tapping a video must be refused.
        network(ConnectivityManager.TYPE_MOBILE);
        SchoolChannelChildView page = parentsChannel("parent1", 2001);
        Activity main = (Activity) page.getContext();
        openLabelled(page, R.string.label_top_of_the_school);

        tap(page, "Principal's welcome");
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertTrue(visibleTexts(refusal.getWindow().getDecorView()).contains(main.getString(R.string.hint_setting_error_dialog_message)));
        // Drains every Activity started so far and checks that none of them is the media browser.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(MediaBrowserActivity.class.getName()));
        }
        // btn_position dismisses the refusal without opening anything.
        refusal.findViewById(R.id.btn_position).performClick();

        // on Wi-Fi the video opens, in the stream of the chosen quality
        network(ConnectivityManager.TYPE_WIFI);
        // Stored quality 2 on Wi-Fi gives the format AOS_P, whereas no stored quality gave
        // AOS_P_WIFI earlier.
        streamPlays(page, "201", "AOS_P");
        tap(page, "Principal's welcome");
        MediaBrowserActivity browser = follow(next(MediaBrowserActivity.class), MediaBrowserActivity.class);
        idleUntil(() -> player(browser) != null && player(browser).isPlaying());
        assertTrue(player(browser).getVideoUrl().contains("formatid=AOS_P&sid="));

        // Wi-Fi going away pauses it and says why; Wi-Fi back closes the message
        browser.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player(browser).isPlaying());
        Dialog paused = ShadowDialog.getLatestDialog();
        assertTrue(paused.isShowing());
        assertTrue(visibleTexts(paused.getWindow().getDecorView()).contains(main.getString(R.string.hint_setting_error_dialog_message)));
        // Wi-Fi enabled again closes the same dialog that the disable opened.
        browser.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paused.isShowing());
    }

    @Test
    public void mediaInformationForAVideoAndAPhoto() {
        network(ConnectivityManager.TYPE_WIFI);
        SchoolChannelChildView page = parentsChannel("parent1", 2001);
        Activity main = (Activity) page.getContext();
        openLabelled(page, R.string.label_top_of_the_school);
        streamPlays(page, "201", "AOS_P_WIFI");
        tap(page, "Principal's welcome");
        MediaBrowserActivity video = follow(next(MediaBrowserActivity.class), MediaBrowserActivity.class);
        // The info button opens MediaInfoActivity for the page currently shown, here the video.
        video.findViewById(R.id.btn_info).performClick();
        Intent intent = next(MediaInfoActivity.class);
        assertEquals("201", intent.getStringExtra("key.item.id"));
        assertTrue(intent.getBooleanExtra("key.display.video", false));
        MediaInfoActivity info = follow(intent, MediaInfoActivity.class);
        idleUntil(() -> info.findViewById(R.id.ll_name).isShown());
        assertTrue(info.findViewById(R.id.ll_date).isShown());
        // A video's name line has the name and its size in MB to two places. The photo's line at
        // 297 adds its dimensions before the size.
        assertEquals("Principal's welcome\n0.00MB", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("A welcome message from the principal.", ((TextView) info.findViewById(R.id.tv_description)).getText().toString());

        // the photo beside it, here without camera data
        info.finish();
        pager(video).setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        video.findViewById(R.id.btn_info).performClick();
        Intent photoIntent = next(MediaInfoActivity.class);
        assertFalse(photoIntent.getBooleanExtra("key.display.video", true));
        MediaInfoActivity photoInfo = follow(photoIntent, MediaInfoActivity.class);
        idleUntil(() -> photoInfo.findViewById(R.id.ll_name).isShown());
        assertTrue(photoInfo.findViewById(R.id.ll_date).isShown());
        assertEquals("Library corner\n16x12  0.00MB", ((TextView) photoInfo.findViewById(R.id.tv_name)).getText().toString());
        // This photo carries no camera data, so the camera row stays hidden.
        assertFalse(photoInfo.findViewById(R.id.ll_camera).isShown());
    }

    @Test
    public void photoInformationReadsTheCameraData() {
        SchoolChannelChildView page = parentsChannel("parent1", 2001);
        openFolder(page, "Sports Day", "Sports Day");
        // Recent Upload inside Sports Day holds the two photos, one of which has camera data.
        openLabelled(page, R.string.label_recent_upload);
        tap(page, "Opening ceremony");
        follow(next(MediaBrowserActivity.class), MediaBrowserActivity.class).findViewById(R.id.btn_info).performClick();
        MediaInfoActivity info = follow(next(MediaInfoActivity.class), MediaInfoActivity.class);
        idleUntil(() -> info.findViewById(R.id.ll_camera).isShown());
        assertEquals("Opening ceremony\n16x12  0.00MB", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
        // The model comes on its own line, then aperture, focal length and ISO, each followed by
        // two spaces, including after the last.
        assertEquals("Camera X100\nf/2.8  35mm  ISO200  ", ((TextView) info.findViewById(R.id.tv_camera)).getText().toString());
    }

    @Test
    public void searchTheChannelAndOpenAResult() {
        SchoolChannelChildView page = parentsChannel("parent1", 2001);
        Activity main = (Activity) page.getContext();
        // Opening the search passes the page's sid and an item id on to the search screen.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_search, 0);
        Intent intent = next(SchoolChannelSearchResultActivity.class);
        assertEquals(page.mSid, intent.getStringExtra("key.sid"));
        assertEquals("100", intent.getStringExtra("key.item.id"));
        SchoolChannelSearchResultActivity search = follow(intent, SchoolChannelSearchResultActivity.class);
        SearchView box = (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.action_search).getActionView();
        GridView results = search.findViewById(R.id.gv_media);

        // The second argument submits the query, so the search request is sent at once.
        box.setQuery("relay", true);
        idleUntil(() -> results.getAdapter().getCount() == 1);
        assertEquals("Relay final", ((MediaModel) results.getAdapter().getItem(0)).getName());
        results.getAdapter().getView(0, null, results).performClick();
        Intent open = next(MediaBrowserActivity.class);
        assertEquals("The boys' relay final.", open.getStringExtra("key.video.description"));
        // Position 0 is the item's index within the search results, not within its folder.
        assertEquals(0, open.getIntExtra("key.item.position", -1));

        // A query with no match empties the adapter and shows the footer with the not-found hint.
        box.setQuery("fireworks", true);
        TextView footer = search.findViewById(R.id.textView_campustv_footer);
        idleUntil(footer::isShown);
        assertEquals(search.getString(R.string.hint_no_item_found), footer.getText().toString());
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void theSearchWorksOnTheSecondPageWhenTheFirstChildHasNoCampusTv() throws Exception {
        // data variation: the child without campus TV comes first
        PortalState state = PortalState.load(DATA_FILE);
        state.account(1001).put("children", Arrays.asList(2002, 2001));
        portal.stop();
        portal = new PortalStub(state);
        portal.start(URI.create(System.getProperty("parentapp.server")).getPort());

        SchoolChannelChildView page = parentsChannel("parent1", 2001);
        Activity main = (Activity) page.getContext();
        // The first page now belongs to the unsubscribed child, so search starts hidden.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_search).isVisible());
        find(main.getWindow().getDecorView(), ViewPager.class, view -> true).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_search).isVisible());
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_search, 0);
        // The search opened from the second page carries that page's sid.
        assertEquals(page.mSid, next(SchoolChannelSearchResultActivity.class).getStringExtra("key.sid"));
    }

    @Test
    public void downloadSelectedMediaIntoTheDownloads() throws Exception {
        // Free space must be registered before downloading, since the app checks it.
        registerFreeSpace();
        SchoolChannelChildView page = parentsChannel("parent1", 2001);
        Activity main = (Activity) page.getContext();
        openFolder(page, "Sports Day", "Sports Day");
        openLabelled(page, R.string.label_recent_upload);
        GridView grid = grid(page);
        // The long click and the checkboxes use getChildAt, so the wait is for the two tiles to be
        // laid out, not just for the adapter to hold them.
        idleUntil(() -> grid.getChildCount() == 2);
        // A long click enters selection mode with the long-pressed tile selected. later(300) lets
        // the panel's delayed showing run.
        grid.getChildAt(0).performLongClick();
        later(300);
        assertTrue(page.findViewById(R.id.ll_multiple_panel).isShown());
        idleUntil(() -> grid.getChildAt(1).findViewById(R.id.checkbox).isShown());
        ((CheckBox) grid.getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
        // One tile was long-pressed and one ticked, so the count shows 2.
        assertTrue(visibleTexts(page).contains(String.format(main.getString(R.string.hint_select_count), "2")));

        // not on Wi-Fi: Cancel downloads nothing, Confirm downloads both
        File downloads = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // No network has been set in this test, so the app asks before using mobile data. Here
        // btn_position cancels and btn_negative confirms.
        page.findViewById(R.id.ib_download).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(ask.getWindow().getDecorView()).contains(main.getString(R.string.hint_use_mobile_date_reminder)));
        ask.findViewById(R.id.btn_position).performClick();
        assertEquals(0, downloads.list().length);
        page.findViewById(R.id.ib_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        // The completed toast marks the end of the downloads, after which selection mode closes.
        idleUntil(() -> main.getString(R.string.download_status_completed).equals(ShadowToast.getTextOfLatestToast()));
        later(300);
        assertFalse(page.findViewById(R.id.ll_multiple_panel).isShown());

        // The saved file holds the same bytes as the file the portal serves.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/portalstub/files/photo-green.png")),
                Files.readAllBytes(new File(downloads, "Prize presentation.jpg").toPath())));
        // Both selected photos are inserted, Prize presentation first.
        assertEquals(Arrays.asList("Prize presentation.jpg", "Opening ceremony.jpg"), downloadsInserted(main));

        // the media browser's own download button, on Wi-Fi without asking
        network(ConnectivityManager.TYPE_WIFI);
        // Reset so the wait below cannot be satisfied by the earlier completed toast.
        ShadowToast.reset();
        tap(page, "Opening ceremony");
        MediaBrowserActivity browser = follow(next(MediaBrowserActivity.class), MediaBrowserActivity.class);
        browser.findViewById(R.id.btn_download).performClick();
        idleUntil(() -> main.getString(R.string.download_status_completed).equals(ShadowToast.getTextOfLatestToast()));
        // A third file appears, so downloading Opening ceremony again did not overwrite the first
        // copy.
        assertEquals(3, downloads.list().length);
        assertEquals(3, downloadsInserted(main).size());
    }

    @Test
    public void withoutTheDownloadRightTheCodeRefuses() throws Exception {
        // data variation: the second parent's child may not download
        PortalState state = PortalState.load(DATA_FILE);
        // Turns off downloading for the entry keyed 2003, the child whose page is opened below.
        state.account(2003).put("download_right", false);
        portal.stop();
        portal = new PortalStub(state);
        portal.start(URI.create(System.getProperty("parentapp.server")).getPort());

        SchoolChannelChildView page = parentsChannel("parent2", 2003);
        openFolder(page, "Sports Day", "Sports Day");
        openLabelled(page, R.string.label_recent_upload);
        GridView grid = grid(page);
        idleUntil(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performLongClick();
        later(300);
        assertFalse("no selecting for download", page.findViewById(R.id.ll_multiple_panel).isShown());
        // The long click neither opens the panel nor shows checkboxes.
        assertFalse(grid.getChildAt(0).findViewById(R.id.checkbox).isShown());

        tap(page, "Opening ceremony");
        MediaBrowserActivity browser = follow(next(MediaBrowserActivity.class), MediaBrowserActivity.class);
        // The download button is INVISIBLE rather than GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.btn_download).getVisibility());
    }
}
