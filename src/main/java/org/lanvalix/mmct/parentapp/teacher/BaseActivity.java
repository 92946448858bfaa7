/*
 * Provides the shared base for the teacher-side screens: on creation it registers the activity as
 * an app-wide listener, inflates the subclass layout, looks up the toolbar and its title and menu
 * views, and colours the toolbar by the signed-in user's role. Subclasses supply the layout
 * through setLayoutId and answer the listener callbacks. The registration made here is undone in
 * onDestroy, and finish hides the soft keyboard before closing.
 */
package org.lanvalix.mmct.parentapp.teacher;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gyf.barlibrary.ImmersionBar;
import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public abstract class BaseActivity extends AppCompatActivity implements ParentApp.ParentAppListener {
    public final String TAG = getClass().getSimpleName();

    public TextView tvActionBarTitle;
    public ImageView ivRightMenu, ivLeftMenu;

    /**
     * Called from onCreate before any view lookup; the returned layout must contain a toolbar view
     * holding tv_title, iv_left_menu and iv_right_menu, since these are fetched without null
     * checks.
     */
    protected abstract int setLayoutId();

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen to onForceUpgradeCheck
        ParentApp.getInstance().addListener(this);
        setContentView(setLayoutId());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvActionBarTitle = (TextView) toolbar.findViewById(R.id.tv_title);
        ivLeftMenu = (ImageView) toolbar.findViewById(R.id.iv_left_menu);
        ivRightMenu = (ImageView) toolbar.findViewById(R.id.iv_right_menu);

        toolbar.setTitle("");
        Parent parent = ParentApp.getInstance().getMyself();
        // A null user or any role other than student gets the teacher background.
        if (parent != null && ParentApp.RoleType.student.equals(parent.getRole())) {
            toolbar.setBackgroundResource(R.drawable.bg_student_actionbar);
        } else {
            toolbar.setBackgroundResource(R.drawable.bg_teacher_actionbar);
        }
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        // The listener is removed and the bar helper released before super.onDestroy runs.
        ImmersionBar.with(this).destroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The keyboard is hidden while the window still exists, before super.finish closes the
        // screen.
        View view = this.getWindow().getDecorView();
        if (view != null) {
            CommonUtils.hideSoftInput(this.getApplicationContext(), view);
        }
        super.finish();
    }

    public boolean isTeacherLogin() {
        Parent parent = ParentApp.getInstance().getMyself();
        if (parent != null && parent.getRole().equals(ParentApp.RoleType.teacher)) {
            return true;
        } else {
            return false;
        }
    }


}
