/*
 * Drives three SwipeRefreshLayout spinners from its layout: start and stop turn all three
 * refreshing indicators on or off together. Each takes a single View parameter, the signature
 * layout onClick attributes use. Like the other teacher screens, it finishes after a failed login
 * renewal (reporting RESULT_CANCELED) or a lost relation, and it shows the upgrade dialog when
 * asked.
 */
package org.lanvalix.mmct.parentapp.teacher;

import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;

public class CreateSchoolNewsActivity extends BaseActivity {
    SwipeRefreshLayout swipe_refresh, swipe_refresh2, swipe_refresh3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views are looked up after super.onCreate, which has already set the layout from
        // setLayoutId.
        this.swipe_refresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        this.swipe_refresh2 = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh2);
        this.swipe_refresh3 = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh3);

    }

    public void start(View v) {
        this.swipe_refresh3.setRefreshing(true);
        this.swipe_refresh.setRefreshing(true);
        this.swipe_refresh2.setRefreshing(true);
    }

    public void stop(View v) {
        this.swipe_refresh.setRefreshing(false);
        this.swipe_refresh2.setRefreshing(false);
        this.swipe_refresh3.setRefreshing(false);
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        if (!success) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child student) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_create_school_news;
    }
}
