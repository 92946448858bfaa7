/*
 * Runs a three-step sign-up inside one screen: mobile number and passcode check, then login name,
 * password and email, then terms acceptance and the register call. Each step is a view wrapper
 * implementing NextActionDelegate. The activity's Next button calls the current wrapper's
 * takeAction. The wrapper reports back through its listener whether Next may be enabled and when
 * its server call has finished. On success each step hands a map of collected values to the next
 * show method, which swaps the frame content and replaces the current delegate, and the last step
 * returns the login name and password as the activity result.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.HashMap;
import java.util.Map;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

/**
 * Hosts the form steps in one frame and listens to app-wide events that may end the flow early.
 */
public class RegistrationActivity extends Activity implements
		ParentApp.ParentAppListener {

	/**
	 * Contract for one form step: takeAction starts the step's submit, and the nested listener
	 * receives enabled-state and completion callbacks.
	 */
	protected interface NextActionDelegate {
		interface NextActionDelegateListener {
			/**
			 * Called as the step's inputs change so the activity can enable or disable the Next
			 * button.
			 */
			void onActionEnabled(boolean enabled);

			/**
			 * On success currentData carries the values collected so far, keyed by the KEY_
			 * constants; the failure calls made in this class pass null.
			 */
			void onActionCompleted(boolean success,
					Map<String, String> currentData);
		}

		/**
		 * The activity's click handler ignores this return value, so a step's outcome arrives only
		 * through onActionCompleted.
		 */
		boolean takeAction();
	}

	/**
	 * Second step: collects login name, password, confirmation and email, checks them locally,
	 * then asks the portal whether the login name is free. The verified mobile and passcode from
	 * the first step are carried through unchanged.
	 */
	private class AccountCreationViewWrapper implements NextActionDelegate {

		private NextActionDelegateListener listener;

		private String mobile;

		private String passcode;

		private View view;

		private EditText editTextUserId;

		private EditText editTextPassword;

		private EditText editTextConfirmPassword;

		private EditText editTextEmail;

		public AccountCreationViewWrapper(LayoutInflater layoutInflater,
				NextActionDelegateListener listener, String mobile,
				String passcode) {
			super();
			this.listener = listener;
			this.mobile = mobile;
			this.passcode = passcode;
			// Inflated with a null parent; the activity attaches the view to its content frame
			// later.
			view = layoutInflater.inflate(
					R.layout.activity_register_account_creation, null);
			editTextUserId = (EditText) view.findViewById(R.id.editText_userid);
			editTextPassword = (EditText) view
					.findViewById(R.id.editText_password);
			editTextConfirmPassword = (EditText) view
					.findViewById(R.id.editText_confirm_password);
			editTextEmail = (EditText) view.findViewById(R.id.editText_email);

			// One watcher is shared by all four fields, so any edit re-evaluates whether Next is
			// enabled.
			TextWatcher taw = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					enableAction();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			};

			editTextUserId.addTextChangedListener(taw);
			editTextPassword.addTextChangedListener(taw);
			editTextConfirmPassword.addTextChangedListener(taw);
			editTextEmail.addTextChangedListener(taw);
		}

		/**
		 * A letter followed by 7 to 15 letters or digits, so 8 to 16 characters in all: a1234567
		 * passes, 1abcdefg fails on its first character, and abc1234 fails at 7 characters.
		 */
		private boolean isValidUserId(String userId) {
			return userId.matches("[A-Za-z][A-Za-z0-9]{7,15}");
		}

		/**
		 * The whole string must be 6 to 16 ASCII letters or digits: abc12! fails because of the
		 * punctuation, and abc12 fails at 5 characters.
		 */
		private boolean isValidPassword(String password) {
			return password.matches("[A-Za-z0-9]{6,16}");
		}

		/**
		 * Only checks that all four fields are non-empty; format rules are applied later in
		 * takeAction, so Next can be enabled for input that will still be rejected.
		 */
		private void enableAction() {
			if (null != listener) {
				listener.onActionEnabled(0 < editTextUserId.getText().length()
						&& 0 < editTextPassword.getText().length()
						&& 0 < editTextConfirmPassword.getText().length()
						&& 0 < editTextEmail.getText().length());
			}
		}

		@Override
		public boolean takeAction() {
			// Checks run in order and stop at the first failure, which shows one alert; no server
			// call is made in that case and false is returned.
			final String userId = editTextUserId.getText().toString();
			final String password = editTextPassword.getText().toString();
			String confirmPassword = editTextConfirmPassword.getText()
					.toString();
			final String email = editTextEmail.getText().toString();

			if (!isValidUserId(userId)) {
				ParentApp.showAlert(RegistrationActivity.this,
						R.string.alert_register_userid_invalid, true);
			} else if (!isValidPassword(password)) {
				ParentApp.showAlert(RegistrationActivity.this,
						R.string.alert_register_password_invalid, true);
				// Both password fields are cleared together so the user re-enters a matching pair.
				editTextPassword.setText("");
				editTextConfirmPassword.setText("");
			} else if (!password.equals(confirmPassword)) {
				ParentApp.showAlert(RegistrationActivity.this,
						R.string.alert_register_password_confirm_inconsistent,
						true);
				editTextPassword.setText("");
				editTextConfirmPassword.setText("");
			} else if (!CommonUtils.isValidEmail(email)) {
				ParentApp.showAlert(RegistrationActivity.this,
						R.string.alert_register_email_invalid, true);
			} else {
				// Indeterminate, non-cancelable progress dialog with a custom layout; each
				// callback dismisses it before anything else.
				final ProgressDialog dialog = ProgressDialog.show(
						view.getContext(), null, null, true, false);
				dialog.setContentView(R.layout.progressdialog);
				// Only the availability of the login name is checked here; the account itself is
				// created in the terms step.
				return ParentApp.getPortalAdapter().verifyLoginName(userId,
						new PortalAdapter.PortalCallback<Void>() {

							@Override
							public void onSuccess(Void resultObj) {
								if (null != dialog) {
									dialog.dismiss();
								}
								// Mobile and passcode are repeated in the map so the next step
								// receives all five values.
								Map<String, String> currentData = new HashMap<String, String>();
								currentData.put(KEY_MOBILE, mobile);
								currentData.put(KEY_PASSCODE, passcode);
								currentData.put(KEY_LOGINNAME, userId);
								currentData.put(KEY_PASSWORD, password);
								currentData.put(KEY_EMAIL, email);
								listener.onActionCompleted(true, currentData);
							}

							@Override
							public void onFailure(int errorCode,
									String errorMessage) {
								if (null != dialog) {
									dialog.dismiss();
								}
								// No completion is reported on failure, so the user stays on this
								// step and can edit and retry. Code 5242886 shows the name-in-use
								// alert, -2 and -1 get their own alerts, and any other code falls
								// back to the general alert with the server's message.
								if (errorCode == 5242886) {
									ParentApp
											.showAlert(
													RegistrationActivity.this,
													R.string.alert_register_userid_used,
													true);
								} else if (errorCode == -2) {
									ParentApp
											.showAlert(
													RegistrationActivity.this,
													R.string.alert_register_userid_server_no_response,
													true);
								} else if (errorCode == -1) {
									ParentApp.showAlert(
											RegistrationActivity.this,
											R.string.alert_network_error, true);
								} else {
									ParentApp.showGeneralAlert(RegistrationActivity.this,
											errorCode, errorMessage, true);
								}
							}
						});
			}
			return false;
		}

	}

	/**
	 * Final step: shows the terms page and, when the user accepts, submits every collected value
	 * to the portal's account registration.
	 */
	private class TermsAndConditionsViewWrapper implements NextActionDelegate {

		private NextActionDelegateListener listener;

		private String mobile;

		private String passcode;

		private String userId;

		private String password;

		private String email;

		private View view;

		private WebView webView;

		public TermsAndConditionsViewWrapper(LayoutInflater layoutInflater,
				NextActionDelegateListener listener, String mobile,
				String passcode, String userId, String password, String email) {
			super();
			this.listener = listener;
			this.mobile = mobile;
			this.passcode = passcode;
			this.userId = userId;
			this.password = password;
			this.email = email;
			view = layoutInflater.inflate(R.layout.activity_register_tnc, null);

			webView = (WebView) view.findViewById(R.id.webView_tnc);
			// Next is enabled only once the page has finished loading.
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					enableAction();
				}

			});
			// Loads the terms HTML bundled as a raw resource of the app.
			webView.loadUrl("file:///android_res/raw/tnc.html");
		}

		/**
		 * There is no input to check here, so any page finish enables Next.
		 */
		private void enableAction() {
			if (null != listener) {
				listener.onActionEnabled(true);
			}
		}

		@Override
		public boolean takeAction() {
			final ProgressDialog dialog = ProgressDialog.show(view.getContext(),
					null, null, true, false);
			dialog.setContentView(R.layout.progressdialog);
			// Unlike the account step, failure here also reports completion with success false;
			// the activity's listener ignores that, so the terms page stays shown.
			return ParentApp.getPortalAdapter().registerAccount(userId,
					password, mobile, passcode, email,
					new PortalAdapter.PortalCallback<Parent>() {

						@Override
						public void onSuccess(Parent parent) {
							if (null != dialog) {
								dialog.dismiss();
							}
							if (null != listener) {
								Map<String, String> currentData = new HashMap<String, String>();
								// The login name is read from the returned Parent, while the
								// password is the one kept from the account step.
								currentData.put(KEY_LOGINNAME,
										parent.getLoginName());
								currentData.put(KEY_PASSWORD, password);
								listener.onActionCompleted(true, currentData);
							}
						}

						@Override
						public void onFailure(int errorCode, String errorMessage) {
							if (null != dialog) {
								dialog.dismiss();
							}
							if (null != listener) {
								listener.onActionCompleted(false, null);
							}
							// Besides the name-in-use code, the passcode codes 6291459 and 6291458
							// are handled here because the first step's passcode is submitted
							// again with the registration.
							if (errorCode == 5242886) {
								ParentApp
										.showAlert(
												RegistrationActivity.this,
												R.string.alert_register_userid_used,
												true);
							} else if (errorCode == 6291459) {
								ParentApp
										.showAlert(RegistrationActivity.this,
												R.string.alert_passcode_verify_expired,
												true);
							} else if (errorCode == 6291458) {
								ParentApp
										.showAlert(RegistrationActivity.this,
												R.string.alert_passcode_verify_invalid,
												true);
							} else if (errorCode == -2) {
								ParentApp
										.showAlert(
												RegistrationActivity.this,
												R.string.alert_register_server_no_response,
												true);
							} else if (errorCode == -1) {
								ParentApp.showAlert(
										RegistrationActivity.this,
										R.string.alert_network_error, true);
							} else {
								ParentApp.showGeneralAlert(RegistrationActivity.this,
										errorCode, errorMessage, true);
							}
						}
					});

		}

	}

	/**
	 * First step: requests a passcode for a mobile number, then verifies the number together with
	 * the typed passcode against the portal.
	 */
	private class VerificationViewWrapper implements NextActionDelegate {

		private NextActionDelegateListener listener;

		private View view;

		private EditText editTextMobileNum;

		private EditText editTextPasscode;

		/**
		 * False while a passcode request is in flight or during the wait after a passcode was
		 * sent; the text watcher reads it so typing cannot re-enable the Get Passcode button
		 * early.
		 */
		private boolean isPasscodeGettingAvailable = true;

		public VerificationViewWrapper(LayoutInflater layoutInflater,
				NextActionDelegateListener listener) {
			super();
			this.listener = listener;
			view = layoutInflater.inflate(
					R.layout.activity_register_verification, null);
			editTextMobileNum = (EditText) view
					.findViewById(R.id.editText_mobile_number);
			editTextPasscode = (EditText) view.findViewById(R.id.editText_passcode);
			final Button buttonGetPasscode = (Button) view
					.findViewById(R.id.button_get_passcode);
			buttonGetPasscode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// A click with an empty number does nothing. Otherwise the number field and
					// button are locked before the request, so the number cannot change while it
					// runs.
					if (0 < editTextMobileNum.getText().length()) {
						isPasscodeGettingAvailable = false;
						editTextMobileNum.setEnabled(false);
						buttonGetPasscode.setEnabled(false);
						final ProgressDialog dialog = ProgressDialog.show(
								v.getContext(), null, null, true, false);
						dialog.setContentView(R.layout.progressdialog);
						ParentApp.getPortalAdapter().getPasscode(
								editTextMobileNum.getText().toString(),
								new PortalAdapter.PortalCallback<String>() {

									@Override
									public void onSuccess(String passcode) {
										if (null != dialog) {
											dialog.dismiss();
										}
										// After a successful send, the controls stay locked for
										// PASSCODE_REQUEST_DISABLE_DURATION (two minutes). A
										// runnable posted to the clicked view then unlocks them on
										// the UI thread.
										v.postDelayed(new Runnable() {

											@Override
											public void run() {
												isPasscodeGettingAvailable = true;
												editTextMobileNum
														.setEnabled(true);
												buttonGetPasscode
														.setEnabled(true);
											}

										}, PASSCODE_REQUEST_DISABLE_DURATION);
										ParentApp
												.showAlert(
														v.getContext(),
														R.string.alert_passcode_sent_success,
														false);
									}

									@Override
									public void onFailure(int errorCode,
											String errorMessage) {
										if (null != dialog) {
											dialog.dismiss();
										}
										// On failure the lock is lifted at once so the user can
										// retry immediately.
										isPasscodeGettingAvailable = true;
										editTextMobileNum.setEnabled(true);
										buttonGetPasscode.setEnabled(true);
										// Code 6291457 gets the unregistered-number alert. Unlike
										// verification, unmatched codes here show a fixed
										// server-error alert rather than the server's message.
										if (errorCode == 6291457) {
											ParentApp
													.showAlert(
															v.getContext(),
															R.string.alert_passcode_mobile_number_not_registered,
															true);
										} else if (errorCode == -1) {
											ParentApp
													.showAlert(
															v.getContext(),
															R.string.alert_network_error,
															true);
										} else if (errorCode == -2) {
											ParentApp
													.showAlert(
															v.getContext(),
															R.string.alert_passcode_server_no_response,
															true);
										} else {
											ParentApp
													.showAlert(
															v.getContext(),
															R.string.alert_passcode_server_error,
															true);
										}
									}
								});
					}
				}
			});

			// Next needs both fields non-empty, while Get Passcode needs at least 8 characters of
			// number and no lock. With 7 digits typed it stays disabled; with 8 it enables unless
			// a request or wait is running.
			TextWatcher taw = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					if (null != listener) {
						listener.onActionEnabled(0 < editTextMobileNum
								.getText().length()
								&& 0 < editTextPasscode.getText().length());
					}
					buttonGetPasscode
							.setEnabled(isPasscodeGettingAvailable
									&& 8 <= editTextMobileNum.getText()
											.length());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			};

			editTextMobileNum.addTextChangedListener(taw);
			editTextPasscode.addTextChangedListener(taw);
		}

		@Override
		public boolean takeAction() {
			final ProgressDialog dialog = ProgressDialog.show(
					view.getContext(), null, null, true, false);
			dialog.setContentView(R.layout.progressdialog);
			// Number and passcode are captured once, so the success callback forwards exactly the
			// values that were verified.
			final String mobileNum = editTextMobileNum.getText()
					.toString();
			final String passcode = editTextPasscode.getText()
					.toString();
			return ParentApp.getPortalAdapter().verifyPasscode(mobileNum,
					passcode, new PortalAdapter.PortalCallback<Void>() {

						@Override
						public void onSuccess(Void voidObj) {
							if (null != dialog) {
								dialog.dismiss();
							}
							// Only mobile and passcode go forward; the account step returns them
							// again in its own map.
							if (null != listener) {
								Map<String, String> currentData = new HashMap<String, String>();
								currentData.put(KEY_MOBILE, mobileNum);
								currentData.put(KEY_PASSCODE, passcode);
								listener.onActionCompleted(true, currentData);
							}
						}

						@Override
						public void onFailure(int errorCode, String errorMessage) {
							if (null != dialog) {
								dialog.dismiss();
							}
							listener.onActionCompleted(false, null);
							// Expired, invalid and unregistered-number codes are checked first,
							// then -2 and -1; anything else shows the server's own code and
							// message.
							if (errorCode == 6291459) {
								ParentApp
										.showAlert(RegistrationActivity.this,
												R.string.alert_passcode_verify_expired,
												true);
							} else if (errorCode == 6291458) {
								ParentApp
										.showAlert(RegistrationActivity.this,
												R.string.alert_passcode_verify_invalid,
												true);
							} else if (errorCode == 6291457) {
								ParentApp
										.showAlert(
												RegistrationActivity.this,
												R.string.alert_passcode_mobile_number_not_registered,
												true);
							} else if (errorCode == -2) {
								ParentApp
										.showAlert(
												RegistrationActivity.this,
												R.string.alert_passcode_verify_server_no_response,
												true);
							} else if (errorCode == -1) {
								ParentApp.showAlert(
										RegistrationActivity.this,
										R.string.alert_network_error, true);
							} else {
								ParentApp.showGeneralAlert(RegistrationActivity.this,
										errorCode, errorMessage, true);
							}
						}
					});
		}
	}
	
	/**
	 * Map keys for values passed between steps. The login name and password keys also name the
	 * extras of the result intent.
	 */
	private static final String KEY_MOBILE = "key.mobile";

	private static final String KEY_PASSCODE = "key.passcode";
	
	public static final String KEY_LOGINNAME = "key.loginname";

	public static final String KEY_PASSWORD = "key.password";

	public static final String KEY_EMAIL = "key.email";

	// Milliseconds before another passcode may be requested
	private static final int PASSCODE_REQUEST_DISABLE_DURATION = 120000;

	/**
	 * Holds the current step's view; later steps clear it before adding theirs.
	 */
	private FrameLayout contentFrame;

	private TextView textViewTitle;

	private Button textViewActionCancel;

	private Button textViewActionNext;

	/**
	 * The step the Next button drives; it is null until onCreate shows the first step and is
	 * replaced by each show method.
	 */
	private NextActionDelegate nextActionDelegate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and removed in onDestroy, so the session, relation and upgrade callbacks
		// below reach this screen only while it exists.
		ParentApp.getInstance().addListener(this);

		setContentView(R.layout.activity_form);
		contentFrame = (FrameLayout) findViewById(R.id.frameLayout_form_content);
		textViewTitle = (TextView) findViewById(R.id.textView_form_title);
		textViewActionCancel = (Button) findViewById(R.id.textView_form_action_prev);
		textViewActionNext = (Button) findViewById(R.id.textView_form_action_next);

		textViewTitle.setText(R.string.title_register);
		textViewActionCancel.setText(R.string.action_cancel);
		textViewActionNext.setText(R.string.action_next);

		// Results come back through the current step's listener, not through takeAction's return
		// value.
		textViewActionNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != nextActionDelegate) {
					nextActionDelegate.takeAction();
				}
			}
		});
		textViewActionCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel finishes without setting a result, which leaves the caller with the
				// default canceled result.
				finish();
			}
		});

		showVerificationView();
	}

	private void showVerificationView() {
		// Next starts disabled for each step and is turned on only by that step's listener.
		textViewActionNext.setEnabled(false);
		final VerificationViewWrapper vvp = new VerificationViewWrapper(
				getLayoutInflater(), new NextActionDelegate.NextActionDelegateListener() {

					@Override
					public void onActionEnabled(boolean enabled) {
						textViewActionNext.setEnabled(enabled);
					}

					@Override
					public void onActionCompleted(boolean success,
							Map<String, String> currentData) {
						if (success) {
							// Only success advances; on failure the wrapper has already shown an
							// alert and this step stays in place.
							showAccountCreationView(currentData.get(KEY_MOBILE), currentData.get(KEY_PASSCODE));
						}
					}
				});
		nextActionDelegate = vvp;
		contentFrame.addView(vvp.view);
	}

	private void showAccountCreationView(final String mobile, final String passcode) {
		textViewActionNext.setEnabled(false);
		final AccountCreationViewWrapper accountCreationView = new AccountCreationViewWrapper(
				getLayoutInflater(), new NextActionDelegate.NextActionDelegateListener() {

					@Override
					public void onActionEnabled(boolean enabled) {
						textViewActionNext.setEnabled(enabled);
					}

					@Override
					public void onActionCompleted(boolean success,
							Map<String, String> currentData) {
						if (success) {
							// The account step's map holds all five keys, including the mobile and
							// passcode it carried over, so nothing here is null on success.
							showTermsAndConditionsView(currentData.get(KEY_MOBILE), currentData.get(KEY_PASSCODE),
									currentData.get(KEY_LOGINNAME),
									currentData.get(KEY_PASSWORD),
									currentData.get(KEY_EMAIL));
						}
					}
				}, mobile, passcode);
		nextActionDelegate = accountCreationView;
		// The delegate is swapped before the view, and the previous step's view is removed so only
		// one form is shown.
		contentFrame.removeAllViews();
		contentFrame.addView(accountCreationView.view);
	}

	private void showTermsAndConditionsView(final String mobile, final String passcode,
			String userId, String password, final String email) {
		// Next is relabelled as accept for the last step.
		textViewActionNext.setText(R.string.action_accept);
		textViewActionNext.setEnabled(false);
		final TermsAndConditionsViewWrapper termsView = new TermsAndConditionsViewWrapper(
				getLayoutInflater(), new NextActionDelegate.NextActionDelegateListener() {

					@Override
					public void onActionEnabled(boolean enabled) {
						textViewActionNext.setEnabled(enabled);
					}

					@Override
					public void onActionCompleted(boolean success,
							Map<String, String> currentData) {
						if (success) {
							// The result carries the registered login name and password, with the
							// intent's package set explicitly.
							Intent result = new Intent();
							result.setPackage("com.pccw.hktedu.parentapp");
							result.putExtra(KEY_LOGINNAME,
									currentData.get(KEY_LOGINNAME));
							result.putExtra(KEY_PASSWORD,
									currentData.get(KEY_PASSWORD));
							setResult(RESULT_OK, result);
							finish();
						}
					}
				}, mobile, passcode, userId, password, email);
		nextActionDelegate = termsView;
		contentFrame.removeAllViews();
		contentFrame.addView(termsView.view);
	}

	@Override
	public void onRenewLoginSession(boolean success, boolean isAppResume) {
		// A failed session renewal cancels the sign-up with RESULT_CANCELED; a successful one is
		// ignored.
		if (!success) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onNoRelation(Child child) {
		// Any no-relation notice closes this screen without setting a result.
		finish();
	}

	@Override
	public void onForceUpgradeCheck(boolean isForceUpgrade) {
		// The app shows the upgrade prompt, with this activity as the dialog host.
		ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no app callback arrives for a destroyed activity.
		ParentApp.getInstance().removeListener(this);
		super.onDestroy();
	}
}
