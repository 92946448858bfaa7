/*
 * Lets the signed-in user change their email. On save, the new and confirmation fields are
 * checked, and a matching, well-formed address is sent to the portal through changePwdOrEmail
 * along with the stored password and an empty string. On success the address is stored on the
 * current user, RESULT_OK is set and the screen closes. On failure the progress dialog is
 * dismissed and an alert chosen by error code is shown. Unlike the other screens here, it extends
 * AppCompatActivity directly and builds its own toolbar and up button, which returns
 * RESULT_CANCELED.
 */
package org.lanvalix.mmct.parentapp.teacher;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gyf.barlibrary.ImmersionBar;
import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class EnterEmailActivity extends AppCompatActivity {
    private Button btnSave;
    private EditText editTextEmailNew;
    private EditText editTextEmailConfirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_email);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("");
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so this
        // order is required.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImmersionBar.with(this).titleBar(toolbar).init();

        btnSave = (Button) findViewById(R.id.btn_save);
        editTextEmailNew = (EditText) findViewById(R.id.editText_email_new);
        editTextEmailConfirm = (EditText) findViewById(R.id.editText_email_confirm);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Validation
                final Parent myself = ParentApp.getInstance().getMyself();
                // When only the new field is filled, a malformed address gets the invalid-email
                // alert and is cleared; a well-formed one asks for the confirmation.
                if (TextUtils.isEmpty(editTextEmailNew.getText().toString()) == false
                        && TextUtils.isEmpty(editTextEmailConfirm.getText().toString()) == true) {
                        if (!CommonUtils.isValidEmail(editTextEmailNew.getText().toString())) {
                            ParentApp.showAlert(v.getContext(),
                                    R.string.alert_register_email_invalid, true);
                            editTextEmailNew.setText("");
                            return;
                        }
                        ParentApp.showAlert(v.getContext(),
                                R.string.alert_change_email_confirm_inconsistent, true);
                    editTextEmailConfirm.requestFocus();
                    return;
                }

                // When only the confirmation is filled, the new field is reported invalid and
                // cleared while the confirmation text is kept.
                if (TextUtils.isEmpty(editTextEmailNew.getText().toString()) == true
                        && TextUtils.isEmpty(editTextEmailConfirm.getText().toString()) == false) {
                    ParentApp.showAlert(v.getContext(),
                            R.string.alert_register_email_invalid, true);
                    editTextEmailNew.setText("");
                    return;
                }
                // A mismatch clears both fields. Two empty fields are equal, so the format check
                // below stops them.
                if(!editTextEmailConfirm.getText().toString().equals(editTextEmailNew.getText().toString())){
                    ParentApp.showAlert(v.getContext(),
                            R.string.alert_change_email_confirm_inconsistent, true);
                            editTextEmailNew.setText("");
                            editTextEmailConfirm.setText("");
                            return;
                }
                // This check is reached only when both fields hold the same non-empty text, and a
                // failure here clears both fields.
                if (!CommonUtils.isValidEmail(editTextEmailNew.getText().toString())) {
                    ParentApp.showAlert(v.getContext(),
                            R.string.alert_register_email_invalid, true);
                    editTextEmailNew.setText("");
                    editTextEmailConfirm.setText("");
                    return;
                }


                // The dialog is indeterminate and not cancelable, so it stays up until one of the
                // callbacks dismisses it.
                final ProgressDialog dialog = ProgressDialog.show(v.getContext(), null, null, true, false);
                // An empty BitmapDrawable replaces the default window background, so only the
                // custom progress layout shows.
                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialog.setContentView(R.layout.progressdialog);
                // The password comes from the stored user, and the new address is read from the
                // field at the moment of sending.
                ParentApp.getPortalAdapter().changePwdOrEmail(myself.getPassword() ,"", editTextEmailNew.getText().toString(),
                        new PortalAdapter.PortalCallback<Void>() {

                            @Override
                            public void onSuccess(Void response) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // keep the new email on the current user
                                myself.setEmail(editTextEmailNew.getText().toString());
                                // The updated user is handed back to ParentApp before the result
                                // is set and the activity finishes.
                                ParentApp.getInstance().setMyself(myself);
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFailure(int errcode, String description) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // This specific numeric code gets the wrong-current-password
                                // alert; -2 gets the no-response alert, -1 the network alert, and
                                // any other code the general alert with the description.
                                if (errcode == 196622) {
                                    ParentApp.showAlert(EnterEmailActivity.this, R.string.alert_change_password_current_wrong, true);

                                } else if (errcode == -2) {
                                    ParentApp.showAlert(EnterEmailActivity.this, R.string.alert_change_password_server_no_response, true);
                                } else if (errcode == -1) {
                                    ParentApp.showAlert(EnterEmailActivity.this, R.string.alert_network_error, true);
                                } else {
                                    ParentApp.showGeneralAlert(EnterEmailActivity.this, errcode, description, true);
                                }
                            }
                        });

            }

        });

        editTextEmailNew.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves the new field, a non-empty malformed address is reported and
                // cleared at once, before any save.
                if (hasFocus == false) {
                    if (editTextEmailNew.getText().length() > 0) {
                        if (!CommonUtils.isValidEmail(editTextEmailNew.getText().toString())) {
                            ParentApp.showAlert(v.getContext(),
                                    R.string.alert_register_email_invalid, true);
                            editTextEmailNew.setText("");
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow reports RESULT_CANCELED and finishes; super is still called afterwards.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
