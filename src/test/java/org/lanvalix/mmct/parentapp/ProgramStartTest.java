/*
 * Checks under Robolectric that the application object is ParentApp and that the package's
 * launcher intent targets LoginActivity. It then checks that the login screen shows its user-id
 * field and verify button, and that pressing verify with nothing typed raises the missing user-id
 * or password alert.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProgramStartTest extends AppTest {

    @Test
    public void launcherOpensLoginUnderParentAppAndRefusesAnEmptyAccount() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ParentApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = open(LoginActivity.class, launch);
        assertTrue(login.findViewById(R.id.editText_userid).isShown());
        assertTrue(login.findViewById(R.id.button_verify_account).isShown());

        // Nothing has been typed, so the click hits the empty-account case. The alert is read from
        // Robolectric's record of the latest dialog rather than from the view tree.
        login.findViewById(R.id.button_verify_account).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_login_no_userid_password), shadowOf(alert).getMessage().toString());
    }
}
