/*
 * Hosts the video setting fragment in content_frame, with the layout supplied to the base class
 * through setLayoutId. It registers itself as an app listener on create and removes itself on
 * destroy, so session, relation and upgrade callbacks reach it only while it exists.
 */
package org.lanvalix.mmct.parentapp.teacher;

import android.os.Bundle;
import android.view.MenuItem;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.view.VideoSettingFragment;

public class VideoSettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ParentApp.getInstance().addListener(this);
        // A new fragment is added on every create, including recreation after a configuration
        // change.
        getFragmentManager().beginTransaction()
                .add(R.id.content_frame, new VideoSettingFragment())
                .commit();
    }

    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home case has no return, so after finish the item still goes on to the base class
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_video_setting;
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // Only a failed renewal closes the screen, reporting RESULT_CANCELED to the caller.
        if (success == false) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }

}
