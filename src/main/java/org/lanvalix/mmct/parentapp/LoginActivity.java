/*
 * Login screen that signs a user in to the school portal with a password or a Google account, then
 * opens the main screen for that user's role. onCreate starts an app-version check in the
 * background while the user logs in, and a two-count latch makes switchToMain wait until both the
 * version check and a login have finished. A login may first pass through a maintenance notice, a
 * change-password screen or an email-entry screen, whose results return through onActivityResult.
 * Notification extras read at start are kept in fields and forwarded to the main screen.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.lanvalix.mmct.parentapp.gcm.GcmRegistration;
import org.lanvalix.mmct.parentapp.model.NotificationMessage;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.SystemMaintenanceMsg;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.portal.ServerClient;
import org.lanvalix.mmct.parentapp.teacher.EnterEmailActivity;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.GoogleSignInUtil;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class LoginActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, GoogleSignInUtil.OnLoginSuccessListener {

	/**
	 * Request code for the Google sign-in screen; onActivityResult hands its result to
	 * GoogleSignInUtil whatever the result code is.
	 */
	public static final int REQUEST_CODE_GOOGLE_SIGN_IN = 101;
	public static final int REQUEST_CODE_REGISTRATION = 100;

	private ViewAnimator viewAnimator;
	private EditText editTextUserId;
	private EditText editTextPassword;
	private Button buttonLogin;
	private Button buttonVerifyAccount;
	private TextView textViewUserId;
	/**
	 * Stored user read in onCreate; verifyAccount compares its login name with the typed one to
	 * decide whether to clear a prefilled password.
	 */
	private Parent myself;

	/**
	 * These five values come from the launching notification and are passed on unchanged as extras
	 * by switchToMain.
	 */
	private String service_name;
	private String student_id;
	private String notice_typeid;
	private String notice_id;
	private String type;

	// counted down by the version check and by a completed login
	final CountDownLatch latch = new CountDownLatch(2);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fixes the process-wide default time zone to a constant UTC+8 offset, so date handling
		// does not depend on the device setting.
		TimeZone hongKongTimeZone = TimeZone.getTimeZone("GMT+8");
		TimeZone.setDefault(hongKongTimeZone);

		checkPermission();

		// Started before the layout is set, so the version check can finish before or after a
		// login; each path of its onPostExecute (except an upgrade dialog) counts the latch down.
		checkVersionTask task = new checkVersionTask();
		task.execute();

		GcmRegistration.getInstance().checkPlayServices(this);

		// Read before any login can start, so the notification fields are filled by the time
		// switchToMain forwards them.
		getDataFromNotification();

		setContentView(R.layout.activity_login);

		editTextUserId = (EditText)findViewById(R.id.editText_userid);
		editTextPassword = (EditText)findViewById(R.id.editText_password);

		ParentApp app = ParentApp.getInstance();

		setButtonListener();

		myself = app.getMyself();
		if (myself != null) {
			// Google accounts are identified by their email, others by their login name.
			editTextUserId.setText(myself.isGoogleAccount() ? myself.getLoginEmail() : myself.getLoginName());

			if (myself.getPassword() != null) {
				editTextPassword.setText(myself.getPassword());
			}
		}

		// A stored login name overrides the user id prefilled from the stored user.
		if (!TextUtils.isEmpty(ParentApp.getInstance().getLoginName())) {
			editTextUserId.setText(ParentApp.getInstance().getLoginName());
		}

		// An existing session is logged out and, when a password was prefilled, logged in again at
		// once, so the server session is renewed without user input.
		if (ParentApp.getInstance().hasLoggedIn()) {
			ParentApp.getInstance().logout();
			if (!editTextPassword.getText().toString().isEmpty()) {
				boolean isGoogleSignIn = myself.isGoogleAccount();
				login(editTextUserId.getText().toString().trim(), editTextPassword.getText().toString(), isGoogleSignIn);
			}
		}
	}

	private void setButtonListener() {
		viewAnimator = (ViewAnimator)findViewById(R.id.view_animator);

		buttonLogin = (Button)findViewById(R.id.button_login);
		buttonVerifyAccount = (Button)findViewById(R.id.button_verify_account);
		textViewUserId = (TextView)findViewById(R.id.tv_userId);

		findViewById(R.id.button_register_account).setOnClickListener(view -> startActivityForResult(new Intent(LoginActivity.this, RegistrationActivity.class), REQUEST_CODE_REGISTRATION));

		// Opens the portal's password-reset page in a browser; a device language of "zh" selects
		// "zh_tw_utf8", any other language "en_utf8".
		findViewById(R.id.button_forget_password).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
				new StringBuilder()
				.append(ParentApp.getPortalAdapter().getServerUrl())
				.append("/forget_password.php?scode=_parent&language=")
				.append(Locale.getDefault().getLanguage().equals("zh") ? "zh_tw_utf8" : "en_utf8")
				.toString()))));

		buttonLogin.setOnClickListener(v -> {
			String loginName = editTextUserId.getText().toString().trim();
			String password = editTextPassword.getText().toString();

			// The password field is cleared before the request, so a failed login leaves it empty.
			editTextPassword.setText("");
			if (password.length() > 0) {
				login(loginName, password, false);
			} else {
				ParentApp.showAlert(v.getContext(), R.string.alert_login_no_userid_password, true);
			}
		});

		// Verifying only needs a user id; the server answer decides whether a password page or
		// Google sign-in follows.
		buttonVerifyAccount.setOnClickListener(v -> {
			String loginName = editTextUserId.getText().toString().trim();
			if(loginName.length()>0){
				verifyAccount();
			} else {
				ParentApp.showAlert(v.getContext(), R.string.alert_login_no_userid_password, true);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_CODE_GOOGLE_SIGN_IN){
			GoogleSignInUtil.onActivityResult(data, this);
		} else if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_REGISTRATION:
					// Register success
					String loginName = data.getStringExtra("key.loginname");
					String password = data.getStringExtra("key.password");
					if (loginName != null && password != null) {
						login(loginName, password, false);
					}
					break;
				// Result of the change-password screen started by login; the user stays here and
				// must log in with the new password.
				case 2000:
					ParentApp.showAlert(this, R.string.alert_change_password_success, false);
					if(this.editTextPassword != null){
						this.editTextPassword.setText("");
					}
					break;
				// Result of the email-entry screen started by login; finishing it completes the
				// login's share of the latch.
				case 5000:
					latch.countDown();
					switchToMain();
					break;
				default:
					break;
			}
		}
	}

	private void login(String loginName, String password, boolean isGoogleSignIn) {
		Logger.d(loginName+"------"+isGoogleSignIn);
		// A name containing "@" is reduced by splitTeacherLoginName, and that reduced form is what
		// later goes into loginEmail for Google logins.
		if (loginName.contains("@")) {
			loginName = CommonUtils.splitTeacherLoginName(loginName);
		}
		final String loginEmail = loginName;
		// Disabled until either callback runs, so a second tap cannot start a parallel login.
		buttonLogin.setEnabled(false);

		//loading dialog
		final ProgressDialog dialog = ProgressDialog.show(this, null, null, true,false);
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		dialog.setContentView(R.layout.progressdialog);

		String appVersion = CommonUtils.getAppVersionName(this);

		// An empty version name is sent as "0".
		if(TextUtils.isEmpty(appVersion)) appVersion = "0";
		ParentApp.getPortalAdapter().login(loginName, password, appVersion, isGoogleSignIn, new PortalAdapter.PortalCallback<Parent>() {
			@Override
			public void onSuccess(Parent result) {
				DialogUtils.dismiss(dialog);
				buttonLogin.setEnabled(true);
				// The password (or Google ID token) is kept on the user object, which onCreate
				// later uses to prefill the field and log in again.
				result.setPassword(password);
				result.setTngEnabled(result.getTngEnabled());
				result.setGoogleAccount(isGoogleSignIn);
				if(isGoogleSignIn){
					result.setLoginEmail(loginEmail);
				}

				ParentApp.getInstance().setMyself(result);
				ParentApp.getInstance().setLoginName(isGoogleSignIn ? result.getLoginEmail() : result.getLoginName());
				final SystemMaintenanceMsg maintenanceMsg = result.getSystemMaintenanceMsg();
				// Maintenance code 1 lets the user continue after pressing OK; code 2 only shows
				// the message and leaves the user on this screen. Other codes fall through to the
				// checks below.
				if(maintenanceMsg != null && (maintenanceMsg.getCode() == 1 || maintenanceMsg.getCode() == 2)){
					new AlertDialog.Builder(LoginActivity.this)
							.setMessage(CommonUtils.isZh() ? maintenanceMsg.getMsg_cn() : maintenanceMsg.getMsg_eng())
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									//can login
									if(maintenanceMsg.getCode() == 1){
										latch.countDown();
										switchToMain();
									}
									dialogInterface.dismiss();
								}
							}).show();
				} else if (result.isChangePassword()) {
					Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
					intent.putExtra("isChangePassword", result.isChangePassword());
					startActivityForResult(intent, 2000);
				} else if (TextUtils.isEmpty(result.getEmail()) && !isGoogleSignIn){
					Intent intent = new Intent(LoginActivity.this, EnterEmailActivity.class);
					startActivityForResult(intent, 5000);
				} else {
					// Counts down the login's share of the latch; switchToMain proceeds only if
					// the version check has already counted down too.
					latch.countDown();
					switchToMain();
				}
			}

			@Override
			public void onFailure(int resultCode, String errorMessage) {
				// only call when login for google sign in
				if (isGoogleSignIn) {
					GoogleSignInUtil.googleSignOut(LoginActivity.this, "YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com", () -> {});
				}
				DialogUtils.dismiss(dialog);
				buttonLogin.setEnabled(true);

				// 112, -2 and -1 are mapped to fixed alerts; any other code shows the server's
				// message through showGeneralAlert.
				if (resultCode == 112) {
					ParentApp.showAlert(LoginActivity.this, R.string.alert_login_authentication_failure, true);
				} else if(resultCode == -2) {
					ParentApp.showAlert(LoginActivity.this, R.string.alert_login_server_no_response, true);
				} else if(resultCode == -1) {
					ParentApp.showAlert(LoginActivity.this, R.string.alert_network_error, true);
				} else {
					ParentApp.showGeneralAlert(LoginActivity.this, resultCode, errorMessage, true);
				}
			}
		});
	}

	@Override
	public void onGoogleSignSuccess(GoogleSignInAccount result) {
		// The Google ID token is passed in the password position, with the Google flag set.
		login(result.getEmail(), result.getIdToken(), true);
	}

	@Override
	public void onGoogleSignFail(ApiException error) {
		Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
		// Re-enables the login button after a failed Google sign-in.
		buttonLogin.setEnabled(true);
	}

	private void verifyAccount() {
		// Disabled until a callback runs, so only one verification request is in flight.
		buttonVerifyAccount.setEnabled(false);

		final ProgressDialog dialog = ProgressDialog.show(this, null, null, true,false);
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		dialog.setContentView(R.layout.progressdialog);

		ParentApp.getPortalAdapter().verifyUser(editTextUserId.getText().toString().trim(),
				new PortalAdapter.PortalCallback<String>() {
			@Override
			public void onSuccess(String result) {
				int type;
				// Maps the server's answer to a page: "1" gives 0 (password page), "2" gives 1
				// (Google sign-in), while "3" gives 2 and any other answer gives -1, both ending
				// in the account-failure alert.
				switch (result) {
					case "1":
						type = 0;
						break;
					case "2":
						type = 1;
						break;
					case "3":
						type = 2;
						break;
					default:
						type = -1;
						break;
				}
				switch (type){
					case 0:
						String loginName = editTextUserId.getText().toString().trim();
						// The password page is the ViewAnimator's second child; its back button
						// returns to the user-id page and clears both fields.
						View backButton = viewAnimator.getChildAt(1).findViewById(R.id.button_back);
						viewAnimator.showNext();
						textViewUserId.setText(loginName);
						// A prefilled password is kept only when the typed id matches the stored
						// user's login name.
						if (myself != null && !loginName.equals(myself.getLoginName())) {
							editTextPassword.setText("");
						}
						backButton.setVisibility(View.VISIBLE);
						backButton.setOnClickListener((View v) -> {
							viewAnimator.showPrevious();
							textViewUserId.setText("");
							editTextPassword.setText("");
						});
						break;
					case 1:
						GoogleSignInUtil.googleLogin(LoginActivity.this, "YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com", REQUEST_CODE_GOOGLE_SIGN_IN);
						break;
					default:
						ParentApp.showAlert(LoginActivity.this, R.string.alert_login_account_failure, true);
						break;
				}

				buttonVerifyAccount.setEnabled(true);
				DialogUtils.dismiss(dialog);
			}

			@Override
			public void onFailure(int resultCode, String errorMsg) {
				DialogUtils.dismiss(dialog);

				buttonVerifyAccount.setEnabled(true);

				if(resultCode == -2) {
					ParentApp.showAlert(LoginActivity.this, R.string.alert_login_server_no_response, true);
				} else if(resultCode == -1) {
					ParentApp.showAlert(LoginActivity.this, R.string.alert_network_error, true);
				} else {
					ParentApp.showGeneralAlert(LoginActivity.this, resultCode, errorMsg, true);
				}
			}
		});
	}

	private void switchToMain() {
		//make sure the version check and the portal login have both finished
		if(latch.getCount() == 0) {
			Logger.d("switchToMain");
			try {
				ParentApp.RoleType roleType = ParentApp.getInstance().getMyself().getRole();
				Intent intent;
				// Teachers and students go to the teacher main screen; every other role goes to
				// the parent main screen.
				if (ParentApp.RoleType.teacher.equals(roleType) ||
						ParentApp.RoleType.student.equals(roleType)) {
					intent = new Intent(this, org.lanvalix.mmct.parentapp.teacher.MainActivity.class);
				} else {
					intent = new Intent(this, MainActivity.class);
				}
				// Clearing the task removes this login screen from the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra(NotificationMessage.service_name.toString(), service_name);
				intent.putExtra(NotificationMessage.notice_typeid.toString(), notice_typeid);
				intent.putExtra(NotificationMessage.notice_id.toString(), notice_id);
				intent.putExtra(NotificationMessage.student_id.toString(), student_id);
				intent.putExtra(NotificationMessage.type.toString(), type);
				startActivity(intent);
				finish();
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void getDataFromNotification() {
		service_name = getIntent().getStringExtra(NotificationMessage.service_name.toString());
		student_id = getIntent().getStringExtra(NotificationMessage.student_id.toString());
		notice_typeid = getIntent().getStringExtra(NotificationMessage.notice_typeid.toString());
		notice_id = getIntent().getStringExtra(NotificationMessage.notice_id.toString());
		type = getIntent().getStringExtra(NotificationMessage.type.toString());

		// no extras given directly: read them from the notification payload
		if (TextUtils.isEmpty(type) && TextUtils.isEmpty(service_name)
				&& TextUtils.isEmpty(student_id) && TextUtils.isEmpty(notice_typeid)
				&& TextUtils.isEmpty(notice_id)) {
			String intentJson = getIntent().getStringExtra("payload");
			if(TextUtils.isEmpty(intentJson)) return;
			// For a stored teacher, the first parent entry in the user list becomes the current
			// user and login name, so the notification is opened as a parent.
			if (ParentApp.getInstance().getMyself() != null
					&& ParentApp.RoleType.teacher.equals(ParentApp.getInstance().getMyself().getRole())) {
				List<Parent> myselfList = ParentApp.getInstance().getMyselfList();
				for (int i = 0; i < myselfList.size(); i++) {
					if (ParentApp.RoleType.parent.equals(myselfList.get(i).getRole())) {
						ParentApp.getInstance().setMyself(myselfList.get(i));
						ParentApp.getInstance().setLoginName(myselfList.get(i).getLoginName());
						break;
					}
				}
			}
			// Missing payload keys become "" for every field except service_name, which stays null
			// when absent.
			Map<String, String> json = GcmRegistration.getInstance().GetJsonMap(intentJson);
			service_name = json.get(NotificationMessage.service_name.toString());

			notice_typeid = TextUtils.isEmpty(json.get(NotificationMessage.notice_typeid.toString())) ?
				"" : json.get(NotificationMessage.notice_typeid.toString());
			notice_id = TextUtils.isEmpty(json.get(NotificationMessage.notice_id.toString())) ?
				"" : json.get(NotificationMessage.notice_id.toString());

			student_id = TextUtils.isEmpty(json.get(NotificationMessage.student_id.toString())) ?
				"" : json.get(NotificationMessage.student_id.toString());

			type = TextUtils.isEmpty(json.get(NotificationMessage.type.toString())) ?
					"" : json.get(NotificationMessage.type.toString());
		}
	}

	private void checkPermission(){
		// Asked for together with one rationale text and request code 0; the permission callbacks
		// at the end are empty, so a refusal does not change the login flow.
		String[] perm = { android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
							android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA,
							android.Manifest.permission.POST_NOTIFICATIONS,android.Manifest.permission.SYSTEM_ALERT_WINDOW};
		if (!EasyPermissions.hasPermissions(this, perm)) {
			EasyPermissions.requestPermissions(this,
					getResources().getString(R.string.label_permission_reminder),
					0, perm);
		}
	}

	/**
	 * Fetches the latest published app version and asks the user to upgrade when the installed one
	 * is older.
	 */
	private class checkVersionTask extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			HashMap<String, String> parms = new HashMap<String, String>();
			parms.put("apiusername", ServerClient.getApiusername());
			parms.put("apipassword", ServerClient.getApipassword());
			// Fixed query values for the upgrade service; the API credentials come from
			// ServerClient.
			parms.put("devicetypeid", "2");
			parms.put("servicename", "hkte_parapp");
			String url = ServerClient.getForceUpgradeLink();

			try{
				String result = ServerClient.doHttpsGet(parms, "UTF-8", url);
				if(!TextUtils.isEmpty(result)) {
					// Returns the "result" object of the response, or null for an empty response
					// or any exception, which onPostExecute treats like no update.
					return new JSONObject(result).optJSONObject("result");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				// Defaults make a missing "resultCode" (999) skip the upgrade prompt and a missing
				// "version" (0) never exceed the installed version.
				int resultCode = result.optInt("resultCode", 999);
				int version = result.optInt("version", 0);

				if (resultCode == 0) {
					int versionCode = ParentApp.getAppVersion();

					// For example installed version 45 and server version 46 shows the dialog; 46
					// and 46 does not.
					if (versionCode < version) {
						final boolean force = result.optBoolean("force", false);
						// When the activity is closing, it returns here without counting down the
						// latch.
						if (isDestroyed() || isFinishing()) return;
						new AlertDialog.Builder(LoginActivity.this)
								.setMessage(R.string.hint_force_upgrade)
								.setCancelable(false)
								.setPositiveButton(R.string.hint_force_upgrade_now, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String url;
										// Without Google Play services a language-specific web
										// page is opened, otherwise the store's market URI.
										if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(LoginActivity.this) != ConnectionResult.SUCCESS) {
											url = CommonUtils.isZh() ? "http://www.parent-portal.example/chi/pands/parent.php" : "http://www.parent-portal.example/eng/pands/parent.php";
										} else {
											url = "market://details?id=com.pccw.hktedu.parentapp";
										}

										// For a non-forced upgrade the version check's share of
										// the latch is counted down; a forced one leaves it at its
										// current count.
										if (!force) {
											latch.countDown();
										}
										Uri uri = Uri.parse(url);
										startActivity(new Intent(Intent.ACTION_VIEW, uri));
									}
								}).setNegativeButton(R.string.hint_force_upgrade_no_now, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Declining a forced upgrade cancels pending portal requests and
								// closes the screen, so no login can finish.
								if (force) {
									ParentApp.getPortalAdapter().cancelTasks();
									dialog.dismiss();
									finish();
								} else {
									dialog.dismiss();
									latch.countDown();
									// switchToMain is only attempted when the app already reports
									// a login; otherwise the later login will call it.
									if (ParentApp.getInstance().hasLoggedIn()) {
										switchToMain();
									}
								}
							}
						}).show();
					} else {
						latch.countDown();
						if (ParentApp.getInstance().hasLoggedIn()) {
							switchToMain();
						}
					}
				} else {
					latch.countDown();
					if (ParentApp.getInstance().hasLoggedIn()) {
						switchToMain();
					}
				}
			} else {
				latch.countDown();
				if (ParentApp.getInstance().hasLoggedIn()) {
					switchToMain();
				}
			}
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

	}
}
