package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.view.SchoolChannelChildView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SchoolChannelJobsTest extends AppTest {

    static Intent next() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    static SchoolChannelChildView page(View root, int userId) {
        if (root instanceof SchoolChannelChildView && ((SchoolChannelChildView) root).getChild().getUserId() == userId) {
            return (SchoolChannelChildView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                SchoolChannelChildView found = page(((ViewGroup) root).getChildAt(i), userId);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            MediaModel m = (MediaModel) grid.getAdapter().getItem(i);
            names.add(m.getName() + ":" + m.getType() + ":" + m.getDuration());
        }
        return names;
    }

    static void click(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MediaModel) grid.getAdapter().getItem(i)).getName().equals(name)) {
                View v = grid.getAdapter().getView(i, null, grid);
                System.out.println("ITEMTEXTS " + visibleTexts(v));
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    static void later(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    static Activity loginDiag(String account, String password) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(LoginActivity.class, launch);
        ((android.widget.EditText) screen.findViewById(R.id.editText_userid)).setText(account);
        screen.findViewById(R.id.button_verify_account).performClick();
        View loginButton = screen.findViewById(R.id.button_login);
        idleUntil(loginButton::isShown);
        ((android.widget.EditText) screen.findViewById(R.id.editText_password)).setText(password);
        loginButton.performClick();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        System.out.println("LOGIN NEXT " + next[0] + " " + next[0].getExtras() + " data=" + next[0].getData());
        if (next[0].getComponent() == null) {
            idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            System.out.println("LOGIN NEXT2 " + next[0]);
        }
        try {
            return follow(next[0], Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static GridView channel(Activity main, int userId) {
        idleUntil(() -> ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount() > 3);
        SchoolNewsJobsTest.openDrawerRow(main, R.string.title_school_channel);
        idleUntil(() -> page(main.getWindow().getDecorView(), userId) != null);
        GridView grid = page(main.getWindow().getDecorView(), userId).findViewById(R.id.gv_media);
        idleUntil(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    @Test
    public void exploreVideo() {
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Activity main = loginDiag("parent1", "Pass1234");
        GridView grid = channel(main, 2001);
        SchoolChannelChildView p1 = page(main.getWindow().getDecorView(), 2001);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            System.out.println("DS " + ds);
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        click(grid, main.getString(R.string.label_top_of_the_school));
        idleUntil(() -> p1.findViewById(R.id.tv_back).isShown());
        System.out.println("TOP " + names(grid) + " " + visibleTexts(p1));
        click(grid, "Principal's welcome");
        MediaBrowserActivity mb = follow(next(), MediaBrowserActivity.class);
        try {
            idleUntil(() -> findPlayer(mb.getWindow().getDecorView()) != null && findPlayer(mb.getWindow().getDecorView()).isPlaying());
        } catch (Throwable t) { t.printStackTrace(); }
        com.xiao.nicevideoplayer.NiceVideoPlayer pl = findPlayer(mb.getWindow().getDecorView());
        System.out.println("PLAYER " + (pl == null ? null : pl.getVideoUrl() + " playing=" + pl.isPlaying()));
        System.out.println("MB " + visibleTexts(mb.getWindow().getDecorView()) + " dl=" + mb.findViewById(R.id.btn_download).getVisibility());
        mb.findViewById(R.id.btn_info).performClick();
        Intent info = next();
        System.out.println("INFO " + info + info.getExtras());
        MediaInfoActivity ia = follow(info, MediaInfoActivity.class);
        try { idleUntil(() -> ia.findViewById(R.id.ll_name).isShown()); } catch (Throwable t) { t.printStackTrace(); }
        System.out.println("VINFO " + visibleTexts(ia.getWindow().getDecorView()));
        // photo
        mb.findViewById(R.id.pager);
        ((androidx.viewpager.widget.ViewPager) mb.findViewById(R.id.pager)).setCurrentItem(0, false);
        idleUntil(() -> true);
        later(100);
        mb.findViewById(R.id.btn_info).performClick();
        MediaInfoActivity pa = follow(next(), MediaInfoActivity.class);
        try { idleUntil(() -> pa.findViewById(R.id.ll_name).isShown()); } catch (Throwable t) { t.printStackTrace(); }
        System.out.println("PINFO " + visibleTexts(pa.getWindow().getDecorView()));
        try {
            idleUntil(() -> attacher(mb.getWindow().getDecorView()) != null);
            System.out.println("ATTACHER " + attacher(mb.getWindow().getDecorView()));
        } catch (Throwable t) { t.printStackTrace(); }
        // download from browser
        mb.findViewById(R.id.btn_download).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DLG " + visibleTexts(d.getWindow().getDecorView()));
        d.findViewById(R.id.btn_negative).performClick();
        try {
            idleUntil(() -> main.getString(R.string.download_status_completed).equals(ShadowToast.getTextOfLatestToast()));
        } catch (Throwable t) { t.printStackTrace(); }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " ALERT " + (ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        java.io.File dir = main.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        System.out.println("FILES " + java.util.Arrays.toString(dir.list()));
        System.out.println("INSERTS " + shadowOf(main.getContentResolver()).getInsertStatements().size());
        for (Object st : shadowOf(main.getContentResolver()).getInsertStatements()) {
            org.robolectric.shadows.ShadowContentResolver.InsertStatement is = (org.robolectric.shadows.ShadowContentResolver.InsertStatement) st;
            System.out.println("INSERT " + is.getUri() + " " + is.getContentValues());
        }
    }

    @Test
    public void exploreSlideAndSelect() {
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 50000, 50000);
        System.out.println("STATE " + android.os.Environment.getExternalStorageState());
        Activity main;
        try {
            main = loginDiag("parent1", "Pass1234");
        } catch (Throwable t) {
            Application app = RuntimeEnvironment.getApplication();
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) System.out.println("LEFT " + i + " " + i.getExtras());
            throw t;
        }
        GridView grid = channel(main, 2001);
        SchoolChannelChildView p1 = page(main.getWindow().getDecorView(), 2001);
        click(grid, "Sports Day");
        idleUntil(() -> p1.findViewById(R.id.tv_back).isShown());
        click(grid, main.getString(R.string.label_recent_upload));
        idleUntil(() -> ((TextView) p1.findViewById(R.id.tv_back)).getText().toString().equals(main.getString(R.string.label_recent_upload)));
        System.out.println("RECENT " + names(grid));
        // long press
        idleUntil(() -> grid.getChildAt(1) != null);
        View v = grid.getChildAt(0);
        v.performLongClick();
        later(300);
        System.out.println("SELECT " + visibleTexts(p1) + " panel=" + p1.findViewById(R.id.ll_multiple_panel).isShown());
        idleUntil(() -> grid.getChildAt(1).findViewById(R.id.checkbox).isShown());
        View v1 = grid.getChildAt(1);
        ((android.widget.CheckBox) v1.findViewById(R.id.checkbox)).setChecked(true);
        System.out.println("SELECT2 " + visibleTexts(p1));
        p1.findViewById(R.id.ib_download).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DLG " + visibleTexts(d.getWindow().getDecorView()));
        d.findViewById(R.id.btn_negative).performClick();
        try {
            idleUntil(() -> main.getString(R.string.download_status_completed).equals(ShadowToast.getTextOfLatestToast()));
        } catch (Throwable t) { t.printStackTrace(); }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " ALERT " + (ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        java.io.File dir = main.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        System.out.println("FILES " + java.util.Arrays.toString(dir.list()));
        for (Object st : shadowOf(main.getContentResolver()).getInsertStatements()) {
            org.robolectric.shadows.ShadowContentResolver.InsertStatement is = (org.robolectric.shadows.ShadowContentResolver.InsertStatement) st;
            System.out.println("INSERT " + is.getUri() + " " + is.getContentValues());
        }
        // slideshow
        click(grid, "Opening ceremony");
        MediaBrowserActivity mb = follow(next(), MediaBrowserActivity.class);
        System.out.println("MB " + visibleTexts(mb.getWindow().getDecorView()) + " cur=" + ((androidx.viewpager.widget.ViewPager) mb.findViewById(R.id.pager)).getCurrentItem());
        mb.findViewById(R.id.btn_playslide).performClick();
        long t0 = System.currentTimeMillis();
        try {
            idleUntil(() -> ((androidx.viewpager.widget.ViewPager) mb.findViewById(R.id.pager)).getCurrentItem() != 0);
        } catch (Throwable t) { t.printStackTrace(); }
        System.out.println("SLIDE after " + (System.currentTimeMillis() - t0) + " cur=" + ((androidx.viewpager.widget.ViewPager) mb.findViewById(R.id.pager)).getCurrentItem() + " menu=" + mb.findViewById(R.id.ll_control_layer).getVisibility());
    }

    static com.xiao.nicevideoplayer.NiceVideoPlayer findPlayer(View root) {
        if (root instanceof com.xiao.nicevideoplayer.NiceVideoPlayer) return (com.xiao.nicevideoplayer.NiceVideoPlayer) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                com.xiao.nicevideoplayer.NiceVideoPlayer f = findPlayer(((ViewGroup) root).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    static Object attacher(View root) {
        if (root instanceof org.lanvalix.mmct.parentapp.ui.ReleaseImageView) {
            try {
                java.lang.reflect.Field f = root.getClass().getDeclaredField("mAttacher");
                f.setAccessible(true);
                return f.get(root);
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Object f = attacher(((ViewGroup) root).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
