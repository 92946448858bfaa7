/*
 * Lets the signed-in user add an account of the opposite role: a signed-in parent adds a teacher
 * account and a signed-in teacher adds a parent account. Tapping add with a non-empty user ID and
 * password runs userAuth. userAuth shows a progress dialog, rewrites an ID containing '@' with
 * CommonUtils.splitTeacherLoginName and calls the portal's UserAuth. On success, an account of the
 * accepted role is stored through ParentApp.addMyself, its push registration is redone in the
 * background, and the screen finishes with RESULT_OK. An account of the same role as the signed-in
 * user is rejected with a toast.
 */
package org.lanvalix.mmct.parentapp;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.gcm.GcmRegistration;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class AddAccountActivity extends BaseActivity {

	private EditText editTextUserId;
	private EditText editTextPassword;
	/**
	 * Evaluated once when the activity object is constructed, from the account signed in at that
	 * moment; it picks both the title and which role userAuth accepts.
	 */
	private boolean isLoginParent = ParentApp.getInstance().getMyself().getRole().equals(ParentApp.RoleType.parent);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvActionBarTitle.setText(isLoginParent?R.string.action_add_teacher_account:R.string.action_add_parent_account);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		editTextUserId = (EditText) findViewById(R.id.editText_userid);
		editTextPassword = (EditText) findViewById(R.id.editText_password);
		findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user ID is trimmed for both the emptiness check and the request, but the
				// password is sent exactly as typed.
				if (editTextUserId.getText().toString().trim().length() > 0 && editTextPassword.getText().length() > 0) {
					userAuth(editTextUserId.getText().toString().trim(), editTextPassword.getText().toString());
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	private void userAuth(String userId, String password) {
		ProgressDialog progressDialog = ProgressDialog.show(AddAccountActivity.this, null, null, true, false);
		progressDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		progressDialog.setContentView(R.layout.progressdialog);
		final ProgressDialog dialog = progressDialog;
		
		
		String loginName = userId;
		// Only IDs containing '@' go through splitTeacherLoginName; any other ID is sent
		// unchanged.
		if(userId.contains("@")){
			loginName = CommonUtils.splitTeacherLoginName(userId);
		}
		PortalAdapter.PortalCallback<Parent> callback = new PortalAdapter.PortalCallback<Parent>() {

	    	@Override
    		public void onSuccess(Parent parent) {
    			if(dialog != null){
    				dialog.dismiss();
    			}
    			// A null account is ignored: the dialog closes, no message is shown and the form
    			// stays open.
    			if (parent != null) {
    				// With a parent signed in, a returned parent account is rejected, and with a
    				// teacher signed in, a returned teacher account is rejected; either case only
    				// shows a toast and leaves the form open.
    				if (!isLoginParent && parent.getRole().equals(ParentApp.RoleType.teacher)) {
    					Toast.makeText(AddAccountActivity.this, R.string.label_invalid_parent_account, Toast.LENGTH_SHORT).show();
                    } else if (isLoginParent && parent.getRole().equals(ParentApp.RoleType.parent)) {
                    	Toast.makeText(AddAccountActivity.this, R.string.label_invalid_teacher_account, Toast.LENGTH_SHORT).show();
                    } else  {
	    				// The password is read from the field again and kept on the account. The
	    				// push registration ID is cleared before registering under the new login
	    				// name, with true passed for a parent account.
	    				parent.setPassword(editTextPassword.getText().toString());
	    				ParentApp.getInstance().addMyself(parent,false);
	    				GcmRegistration.getInstance().clearRegistrationId(getApplicationContext());
	    				GcmRegistration.getInstance().operateInBackground(parent.getRole().equals(ParentApp.RoleType.parent), getApplicationContext(), parent.getLoginName(), "Register");
	    				setResult(RESULT_OK);
	    				finish();
                    }
    			} 
    		}

    		@Override
    		public void onFailure(int errorCode, String errorMessage) {
    			if(dialog != null){
    				dialog.dismiss();
    			}
    			// A few known codes get dedicated alerts; any other code falls through to the
    			// general alert carrying the server's code and message.
    			if(errorCode == 112){
    				ParentApp.showAlert(AddAccountActivity.this, R.string.alert_login_authentication_failure, true);
    			} else if (errorCode == -2){
    				ParentApp.showAlert(AddAccountActivity.this, R.string.alert_login_server_no_response, true);
    			} else if (errorCode == -1){
    				ParentApp.showAlert(AddAccountActivity.this, R.string.alert_network_error, true);
    			} else {
	    			ParentApp.showGeneralAlert(AddAccountActivity.this, errorCode, errorMessage, true);
    			}
    		}
    		
    	};
		ParentApp.getPortalAdapter().UserAuth(loginName, password, callback);
	}

	/**
	 * Left empty, so losing a child relation does not close this screen, unlike a failed session
	 * renewal.
	 */
	@Override
	public void onNoRelation(Child child) {
		
	}

	@Override
	public void onRenewLoginSession(boolean success, boolean isAppResume) {
		if (!success) {
			finish();
		} 
	}

	@Override
	public void onForceUpgradeCheck(boolean isForceUpgrade) {
		ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
	}

	/**
	 * Supplies the layout that BaseActivity inflates for this screen.
	 */
	@Override
	protected int setLayoutId() {
		return R.layout.activity_add_account;
	}


}
