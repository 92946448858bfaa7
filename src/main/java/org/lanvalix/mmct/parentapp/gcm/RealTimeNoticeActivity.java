/*
 * Shows one push notice as a dialog. The JSON text under the JSONMessage extra is parsed by
 * GcmRegistration.GetJsonMap, and its notice_title and notice_content fill the dialog. Close
 * finishes the activity. View opens LoginActivity and then finishes. Back or a tap outside also
 * finishes it through the dismiss listener. When the message is missing or empty, nothing is shown
 * and the activity stays open.
 */
package org.lanvalix.mmct.parentapp.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.pccw.hktedu.parentapp.R;

import java.util.Map;

import org.lanvalix.mmct.parentapp.LoginActivity;

public class RealTimeNoticeActivity extends Activity {

    /**
     * Held so the button handlers can dismiss the dialog they belong to.
     */
    private AlertDialog mDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so this comes straight
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = getIntent().getExtras();
        String jsonMessage = extras.getString(GcmRegistration.JSON_MESSAGE);
        if (jsonMessage != null && jsonMessage.length() > 0) {
            displayDialog(jsonMessage);
        }
    }

    private void displayDialog(String jsonMessage) {
        Map<String, String> map = GcmRegistration.getInstance().GetJsonMap(jsonMessage);
        // Built once up front and started only by the View button; it carries none of the notice
        // fields.
        final Intent intent = new Intent(RealTimeNoticeActivity.this, LoginActivity.class);
        mDialog = new AlertDialog.Builder(this)
                .setTitle(map.get("notice_title"))
                .setMessage(map.get("notice_content"))
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        RealTimeNoticeActivity.this.finish();
                    }
                })
                .setPositiveButton("View", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        RealTimeNoticeActivity.this.startActivity(intent);
                        RealTimeNoticeActivity.this.finish();
                    }
                })
                .setCancelable(true)
                .setIcon(getResources().getDrawable(R.drawable.ic_launcher_new))
                .create();
        mDialog.show();
        // Dismissing the dialog in a button handler also fires this listener, so finish can run
        // twice; the second call has no further effect.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                RealTimeNoticeActivity.this.finish();
            }
        });
    }

}
