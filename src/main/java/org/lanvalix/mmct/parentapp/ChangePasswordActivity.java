/*
 * Shows a form for changing the signed-in user's password and/or email, in one of two modes chosen
 * by a boolean intent extra. onCreate fills a shared form layout with the password view and wires
 * the Done and Cancel buttons. It adds one TextWatcher that recomputes whether Done is enabled,
 * and focus listeners that check each field as focus leaves it. Done repeats those checks, then
 * shows a progress dialog and calls the portal adapter's changePwdOrEmail. Success writes the new
 * values into the cached Parent and hands it back to ParentApp; failure maps error codes to
 * alerts. The activity registers as a ParentApp listener in onCreate and unregisters in onDestroy.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class ChangePasswordActivity extends Activity implements ParentApp.ParentAppListener
{
    /**
     * Intent extra key; when true, the current-password field is hidden and the stored password is
     * sent as the current one. A missing extra reads as false.
     */
    public static final String IS_CHANGE_PASSWORD = "isChangePassword";

    private LinearLayout actionbarLayout;
    private TextView textViewTitle;
    private Button textViewActionDone;
    private Button textViewActionCancel;

    private EditText editTextCurrent;
    private EditText editTextNew;
    private EditText editTextConfirmNew;
    private EditText editTextEmailNew;
    private EditText editTextEmailConfirm;
    private TextView textViewEmailCurrent;

    /**
     * Mode flag read by the Done handler, updateDoneButton and the visibility setup, so it must be
     * set before any of them run.
     */
    private boolean isChangePassword;

    /**
     * A single watcher is shared by every input field, so an edit in any of them reruns
     * updateDoneButton.
     */
    private TextWatcher textWatcher;

    /**
     * Cached profile from ParentApp; its password is compared locally with the typed current
     * password, and it is updated and stored back after a successful change.
     */
    private Parent myself;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Paired with removeListener in onDestroy so ParentApp stops calling back into a destroyed
        // activity.
        ParentApp.getInstance().addListener(this);

        Intent intent = getIntent();
        isChangePassword = intent.getBooleanExtra(IS_CHANGE_PASSWORD, false);
        myself = ParentApp.getInstance().getMyself();

        setContentView(R.layout.activity_form);

        actionbarLayout = (LinearLayout) findViewById(R.id.linear_actionbar);
        textViewTitle = (TextView) findViewById(R.id.textView_form_title);
        textViewActionCancel = (Button) findViewById(R.id.textView_form_action_prev);
        textViewActionDone = (Button) findViewById(R.id.textView_form_action_next);

        textViewTitle.setText(R.string.title_password);
        textViewActionCancel.setText(R.string.action_cancel);
        textViewActionDone.setText(R.string.action_done);

        if (ParentApp.RoleType.teacher.equals(myself.getRole()))
        {
            actionbarLayout.setBackgroundResource(R.drawable.bg_teacher_actionbar);
        }

        // Done starts disabled; only updateDoneButton enables it, and it first runs when a watched
        // field changes.
        textViewActionDone.setEnabled(false);

        textViewActionDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Outside the forced mode the typed current password is checked against the
                // locally stored one before the server is contacted; a new email with an empty
                // current password gets the empty-password alert.
                if(!isChangePassword)
                {
                    if(editTextEmailNew.length() > 0 && editTextCurrent.length() <= 0){
                        ParentApp.showAlert(v.getContext(), R.string.alert_change_empty_password, true);
                        return;
                    }else if(editTextCurrent.getText().length() > 0 && !editTextCurrent.getText().toString().equals(myself.getPassword())){
                        ParentApp.showAlert(v.getContext(), R.string.alert_change_password_current_wrong, true);
                        editTextCurrent.setText("");
                        return;
                    }
                }

                // A non-empty new password that differs from its confirmation gets one of two
                // alerts, format or mismatch, and both fields are cleared either way. For example
                // "abc" against "abcd" fails the format check because it is under six characters.
                if(!TextUtils.isEmpty(editTextNew.getText().toString()) && !editTextNew.getText().toString().equals(editTextConfirmNew.getText().toString())){
                    if(!isValidPassword(editTextNew.getText().toString())) {
                        ParentApp.showAlert(v.getContext(), R.string.alert_change_password_invalid, true);
                        editTextNew.setText("");
                        editTextConfirmNew.setText("");
                    } else {
                        ParentApp.showAlert(v.getContext(), R.string.alert_change_password_confirm_inconsistent, true);
                        editTextNew.setText("");
                        editTextConfirmNew.setText("");
                    }
                    return;

                }else if(TextUtils.isEmpty(editTextNew.getText().toString()) && !TextUtils.isEmpty(editTextConfirmNew.getText().toString())){
                    // A confirmation typed while the new password is empty counts as a mismatch.
                    ParentApp.showAlert(v.getContext(), R.string.alert_change_password_confirm_inconsistent, true);
                    editTextNew.setText("");
                    editTextConfirmNew.setText("");
                    return;
                }

                // A new email with an empty confirmation is checked for format first. A bad format
                // clears the new email; a good one asks for the confirmation and moves focus
                // there.
                if(!TextUtils.isEmpty(editTextEmailNew.getText().toString()) && TextUtils.isEmpty(editTextEmailConfirm.getText().toString())){
                    if(!CommonUtils.isValidEmail(editTextEmailNew.getText().toString())) {
                        ParentApp.showAlert(v.getContext(), R.string.alert_register_email_invalid, true);
                        editTextEmailNew.setText("");
                    } else {
                        ParentApp.showAlert(v.getContext(), R.string.alert_change_email_confirm_inconsistent, true);
                        editTextEmailConfirm.requestFocus();
                    }
                    return;

                }else if(TextUtils.isEmpty(editTextEmailNew.getText().toString()) && !TextUtils.isEmpty(editTextEmailConfirm.getText().toString())){
                    // A confirmation email without a new email is reported as an invalid email.
                    ParentApp.showAlert(v.getContext(), R.string.alert_register_email_invalid, true);
                    editTextEmailNew.setText("");
                    return;
                }

                // Indeterminate, non-cancelable dialog whose content is swapped for a custom
                // layout; both callbacks dismiss it.
                final ProgressDialog dialog = ProgressDialog.show(v.getContext(), null, null, true,false);
                dialog.setContentView(R.layout.progressdialog);
                // Forced mode sends the stored password as the current one, otherwise the typed
                // text is sent. An untouched new password or email is sent as an empty string.
                ParentApp.getPortalAdapter().changePwdOrEmail(isChangePassword ? myself.getPassword() : editTextCurrent.getText().toString(),
                        (TextUtils.isEmpty(editTextNew.getText().toString()) ? "" : editTextNew.getText().toString()),
                        (!TextUtils.isEmpty(editTextEmailNew.getText().toString()) ? editTextEmailNew.getText().toString() : ""),
                        new PortalAdapter.PortalCallback<Void>() {
                            @Override
                            public void onSuccess(Void object)
                            {
                                if (dialog != null)
                                    dialog.dismiss();
                                // The fields are read again when the callback runs, so the profile
                                // gets whatever the fields hold at that moment.
                                if(!TextUtils.isEmpty(editTextNew.getText().toString())){
                                    myself.setPassword(editTextNew.getText().toString());
                                }
                                if(!TextUtils.isEmpty(editTextEmailNew.getText().toString())){
                                    myself.setEmail(editTextEmailNew.getText().toString());
                                }

                                // Stores the modified profile back so later screens see the new
                                // password and email.
                                ParentApp.getInstance().setMyself(myself);

                                // RESULT_OK tells the caller the change went through before the
                                // activity closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                            @Override
                            public void onFailure(int errorCode, String exception)
                            {
                                if (dialog != null)
                                    dialog.dismiss();

                                // Code 196622 maps to the wrong-current-password alert, -2 to no
                                // server response and -1 to a network error. Any other code goes
                                // to showGeneralAlert together with the server's message.
                                if (errorCode == 196622)
                                {
                                    ParentApp.showAlert(v.getContext(), R.string.alert_change_password_current_wrong, true);
                                } else if (errorCode == -2)
                                {
                                    ParentApp.showAlert(v.getContext(), R.string.alert_change_password_server_no_response, true);
                                } else if (errorCode == -1)
                                {
                                    ParentApp.showAlert(v.getContext(), R.string.alert_network_error, true);
                                }
                                else
                                {
                                    ParentApp.showGeneralAlert(v.getContext(), errorCode, exception, true);
                                }
                            }
                        });

            }
        });

        textViewActionCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        FrameLayout viewForm = (FrameLayout) findViewById(R.id.frameLayout_form_content);
        // Inflated without a parent and then added to the form's frame, which becomes its parent.
        View viewPassword = inflater.inflate(R.layout.activity_password, null);
        viewForm.addView(viewPassword);

        editTextCurrent = (EditText) viewPassword.findViewById(R.id.editText_password_current);
        editTextNew = (EditText) viewPassword.findViewById(R.id.editText_password_new);
        editTextConfirmNew = (EditText) viewPassword.findViewById(R.id.editText_password_confirm_new);

        editTextEmailNew = (EditText) viewPassword.findViewById(R.id.editText_email_new);
        editTextEmailConfirm = (EditText) viewPassword.findViewById(R.id.editText_email_confirm);
        textViewEmailCurrent = (TextView) viewPassword.findViewById(R.id.textView_email_current);

        // Only afterTextChanged does anything, so Done state is recomputed after each edit is
        // applied.
        textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                updateDoneButton();
            }
        };

        editTextNew.addTextChangedListener(textWatcher);
        editTextConfirmNew.addTextChangedListener(textWatcher);

        // The current-password field is watched and checked only in the non-forced mode, the only
        // mode where it stays visible.
        if(!isChangePassword)
        {
            editTextCurrent.addTextChangedListener(textWatcher);
            editTextCurrent.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(!hasFocus)
                    {
                        // Leaving the field with text that differs from the stored password shows
                        // an alert and clears it, so a wrong value cannot stay in place.
                        if(editTextCurrent.getText().length() > 0 && !editTextCurrent.getText().toString().equals(myself.getPassword()))
                        {
                            ParentApp.showAlert(v.getContext(), R.string.alert_change_password_current_wrong, true);
                            editTextCurrent.setText("");
                        }
                    }
                }
            });
        }

        editTextNew.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus)
                {
                    // Leaving the new-password field with a badly formatted value clears both
                    // password fields, keeping the pair in step.
                    if(editTextNew.getText().length() > 0 && !isValidPassword(editTextNew.getText().toString()))
                    {
                        ParentApp.showAlert(v.getContext(), R.string.alert_change_password_invalid, true);
                        editTextNew.setText("");
                        editTextConfirmNew.setText("");
                    }
                }
            }
        });

        editTextConfirmNew.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus)
                {
                    // A mismatch found on leaving the confirmation clears both fields, so the user
                    // re-enters the pair.
                    if(editTextConfirmNew.getText().length() > 0 && !editTextNew.getText().toString().equals(editTextConfirmNew.getText().toString()))
                    {
                        ParentApp.showAlert(v.getContext(), R.string.alert_change_password_confirm_inconsistent, true);
                        editTextNew.setText("");
                        editTextConfirmNew.setText("");
                    }
                }
            }
        });

        // Forced mode hides the current password. If an email is already on file the whole email
        // section is hidden; otherwise only the current-email label goes, leaving the new-email
        // fields to fill in.
        if(isChangePassword){
            editTextCurrent.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(myself.getEmail())) {
                textViewEmailCurrent.setVisibility(View.GONE);
                editTextEmailNew.setVisibility(View.GONE);
                editTextEmailConfirm.setVisibility(View.GONE);
            } else {
                textViewEmailCurrent.setVisibility(View.GONE);
            }

        }

        editTextEmailNew.addTextChangedListener(textWatcher);
        editTextEmailConfirm.addTextChangedListener(textWatcher);

        editTextEmailNew.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus)
                {
                    // An email that fails CommonUtils.isValidEmail is cleared as focus leaves.
                    if(editTextEmailNew.getText().length() > 0 && !CommonUtils.isValidEmail(editTextEmailNew.getText().toString()))
                    {
                        ParentApp.showAlert(v.getContext(), R.string.alert_register_email_invalid, true);
                        editTextEmailNew.setText("");
                    }
                }
            }
        });

        editTextEmailConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus)
                {
                    // A confirmation that differs from the new email clears both email fields.
                    if(editTextEmailConfirm.getText().length() > 0 && !editTextEmailConfirm.getText().toString().equals(editTextEmailNew.getText().toString()))
                    {
                        ParentApp.showAlert(v.getContext(), R.string.alert_change_email_confirm_inconsistent, true);
                        editTextEmailNew.setText("");
                        editTextEmailConfirm.setText("");
                    }
                }
            }
        });

        if(!TextUtils.isEmpty(myself.getEmail())){
            // Appends the stored email to the label's existing text, which serves as its prefix.
            textViewEmailCurrent.setText(textViewEmailCurrent.getText() + myself.getEmail());
        }
    }

    private boolean isValidPassword(String password)
    {
        // The whole string must be 6 to 16 ASCII letters or digits: "abc123" passes, "abc12" is
        // too short and "abc 123" fails on the space.
        return password.matches("[A-Za-z0-9]{6,16}");
    }

    @Override
    protected void onDestroy()
    {
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    private void updateDoneButton(){
        // Forced mode with an email on file needs only a non-empty new password equal to its
        // confirmation. Without an email it also needs both email fields filled and equal. Formats
        // are not checked here; that happens on focus loss and on Done.
        if(isChangePassword){
            if (!TextUtils.isEmpty(myself.getEmail())) {
                textViewActionDone.setEnabled(editTextNew.getText().length() > 0 && editTextNew.getText().toString().equals(editTextConfirmNew.getText().toString()));
            } else {
                textViewActionDone.setEnabled(editTextNew.getText().length() > 0 && editTextNew.getText().toString().equals(editTextConfirmNew.getText().toString())
                        && editTextEmailNew.getText().length() > 0 && editTextEmailConfirm.getText().length() > 0
                        && editTextEmailNew.getText().toString().equals(editTextEmailConfirm.getText().toString()));
            }
        }else{
            // Outside the forced mode either pair can enable Done. For example current "x", new
            // "abc123" and confirm "abc123" enable it even with both email fields empty.
            if((editTextCurrent.getText().length() > 0 && editTextNew.getText().length() > 0 && editTextNew.getText().toString().equals(editTextConfirmNew.getText().toString())))
            {
                textViewActionDone.setEnabled(true);
            }else if(editTextEmailNew.getText().length() > 0 && editTextEmailConfirm.getText().length() > 0
                    && editTextEmailNew.getText().toString().equals(editTextEmailConfirm.getText().toString())){
                textViewActionDone.setEnabled(true);
            }else{
                textViewActionDone.setEnabled(false);
            }
        }

    }

    @Override
    public void finish()
    {
        // Every exit path (Cancel, success and the listener callbacks) goes through here, so the
        // soft keyboard is hidden before the activity closes.
        View v = getWindow().getDecorView();
        if(v != null)
        {
            CommonUtils.hideSoftInput(getApplicationContext(), v);
        }
        super.finish();
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume)
    {
        // A failed session renewal closes the form with RESULT_CANCELED so the caller knows
        // nothing was changed.
        if(!success)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child selectedChild)
    {
        // Closes the form when ParentApp reports the selected child has no relation.
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade)
    {
        // Passes this activity to ParentApp as the host for the upgrade dialog.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
