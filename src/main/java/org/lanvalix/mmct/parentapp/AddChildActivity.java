/*
 * Form for adding children to the signed-in account in one of two modes chosen from a spinner. In
 * mode 0, the user enters another parent account's ID and password; the portal lists that
 * account's children and a confirm dialog shows their names. Confirming sends the same credentials
 * to migStudentPairing. In mode 1, the user enters a student ID, password and school URL suffix,
 * and linkChild is called directly. Both modes finish with RESULT_OK on success and show an alert
 * on failure while keeping the form open. A shared TextWatcher enables Done only while the current
 * mode's required fields are filled, and switching mode clears the ID and password.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

public class AddChildActivity extends Activity implements AdapterView.OnItemSelectedListener, ParentApp.ParentAppListener {

	private TextView textViewTitle;
	private LinearLayout linearlayoutSpinner;
	private Spinner spinner;
	private Button textViewActionCancel;
	private Button textViewActionDone;
	private LinearLayout linearSchool;
	private EditText editTextPassword;
    private EditText editTextStudentId;
    private EditText editTextSchoolUrl;
	/**
	 * One watcher instance is attached to all three fields, so any edit re-runs updateDoneButton.
	 */
	private TextWatcher textWatcher;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  	super.onCreate(savedInstanceState);
	  	ParentApp.getInstance().addListener(this);

	  	// Navigation bar
        setContentView(R.layout.activity_form);	
		textViewTitle = (TextView) findViewById(R.id.textView_form_title);
		linearlayoutSpinner = (LinearLayout) findViewById(R.id.linearlayout_spinner);
		spinner = (Spinner) findViewById(R.id.spinner_form_title);
		textViewActionCancel = (Button) findViewById(R.id.textView_form_action_prev);
		textViewActionDone = (Button) findViewById(R.id.textView_form_action_next);
		
		textViewActionCancel.setText(R.string.action_cancel);
		textViewActionDone.setText(R.string.action_done);
		textViewTitle.setVisibility (View.GONE);
		linearlayoutSpinner.setVisibility (View.VISIBLE);
		// Spinner positions follow the order of the child_option array; onClick and
		// updateDoneButton branch on positions 0 and 1 only.
		spinner.setAdapter (ArrayAdapter.createFromResource(this, R.array.child_option, R.layout.add_child_dropdown_item));
		spinner.setOnItemSelectedListener(this);
		
		// Done starts disabled and is only turned on by updateDoneButton once the watcher sees the
		// required fields filled.
		textViewActionDone.setEnabled(false);
		textViewActionDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (final View viewParam) {
				// The progress dialog is indeterminate and cannot be cancelled by the user; every
				// callback below dismisses it before doing anything else.
				ProgressDialog progressDialog = ProgressDialog.show(viewParam.getContext(), null, null, true, false);
				progressDialog.setContentView(R.layout.progressdialog);
				final ProgressDialog dialog = progressDialog;
			
		    	final View view = viewParam;
		    	// The mode is read at click time, so the request follows what the spinner shows
		    	// when Done is tapped.
		    	int spinnerPosition = spinner.getSelectedItemPosition();
		    	
		    	switch (spinnerPosition) {
		    		case 0:
		    	    	// First step of mode 0: fetches the other account's children so they can
		    	    	// be confirmed before anything is changed.
		    	    	ParentApp.getPortalAdapter().getParentAccountChildren(editTextStudentId.getText().toString(), editTextPassword.getText().toString(), new PortalAdapter.PortalCallback<ArrayList<Child>>() {
		    	    		@Override
		    	    		public void onSuccess(final ArrayList<Child> result) {
		    	    			DialogUtils.dismiss(dialog);
		    	    			
		    	    			
		    	    			// description stays null when the result is null, and null is then
		    	    			// passed as the confirm dialog's content view.
		    	    			TextView description = null;
		    	    			if(result != null){
		    	    				description = new TextView(AddChildActivity.this);
		    	    				// Example: children named A and B produce "\n- A\n- B"; the
		    	    				// leading newline separates the list from the message, and no
		    	    				// newline follows the last name.
		    	    				StringBuilder sb = new StringBuilder("\n");
		    	    				for(int i = 0; i < result.size(); i++){
		    	    					sb.append("- ").append(result.get(i).getName());
		    	    					if(i != result.size() - 1){
		    	    						sb.append("\n");
		    	    					}
		    	    				}
		    	    				description.setText(sb.toString());
		    	    			}
		    	    			
		    	    			DialogUtils.getConfirmDialog(AddChildActivity.this, 
			    	    				AddChildActivity.this.getString(R.string.label_merge_parent_confirm), 
			    	    				description, 
			    	    				new String[] { 
			    	    					AddChildActivity.this.getString(R.string.action_cancel),
			    	    					AddChildActivity.this.getString(R.string.action_sign_confirm) 
			    	    				},
			    	    				new DialogUtils.OptionClickListener[] { 
			    	    					new DialogUtils.OptionClickListener() {
												@Override
												public void onOptionButtonClick(
														Dialog dialog,
														View v) {
													// Cancelling only closes the dialog; no second
													// request is sent and the form stays open.
													DialogUtils.dismiss(dialog);
												}
			    	    					}, 
			    	    					new DialogUtils.OptionClickListener() {
												@Override
												public void onOptionButtonClick(
														Dialog dialog, View v) {
													// The confirm dialog is closed before a second
													// progress dialog covers the pairing request.
													DialogUtils.dismiss(dialog);
													
													Dialog progressDialog2 = ProgressDialog.show(AddChildActivity.this, null, null, true, false);
													progressDialog2.setContentView(R.layout.progressdialog);
													final Dialog dialog2 = progressDialog2;
													
													// The same ID and password fields used for the
													// lookup are read again and sent to
													// migStudentPairing.
													ParentApp.getPortalAdapter()
									    	    		.migStudentPairing(editTextStudentId.getText().toString(), 
									    	    				editTextPassword.getText().toString(), 
									    				    	new PortalAdapter.PortalCallback<String>() {
				
																	@Override
																	public void onSuccess(String result) {
																		DialogUtils.dismiss(dialog2);
									    								setResult(RESULT_OK);
									    								finish();
																	}
				
																	@Override
																	public void onFailure(
																			int errorCode,
																			String errorMessage) {
																		DialogUtils.dismiss(dialog2);																		
																		// Same code-to-alert mapping as the lookup's own
																		// onFailure; the form stays open so the user can
																		// retry.
																		if(errorCode == 1013){
							    			    							ParentApp.showAlert(AddChildActivity.this, R.string.alert_parent_merge_authentication_failure, true);
							    			    						} else if (errorCode == -2){
							    			    							ParentApp.showAlert(AddChildActivity.this, R.string.alert_server_no_response, true);
							    			    						} else if (errorCode == -1){
							    			    							ParentApp.showAlert(AddChildActivity.this, R.string.alert_network_error, true);
							    			    						} else {
							    			    							ParentApp.showGeneralAlert(AddChildActivity.this, errorCode, errorMessage, true);
																		}
																	}
									    	    		});
												}
			    	    					}
			    	    				}).show();
		    	    		}
		
		    	    		@Override
		    	    		public void onFailure(int errorCode, String errorMessage) {
		    	    			DialogUtils.dismiss(dialog);
		    	    			
		    	    			if(errorCode == 1013){
		    						ParentApp.showAlert(view.getContext(), R.string.alert_parent_merge_authentication_failure, true);
		    					} else if (errorCode == -2){
		    						ParentApp.showAlert(view.getContext(), R.string.alert_server_no_response, true);
		    					} else if (errorCode == -1){
		    						ParentApp.showAlert(view.getContext(), R.string.alert_network_error, true);
		    					} else {
		    						ParentApp.showGeneralAlert(view.getContext(), errorCode, errorMessage, true);
		    					}
		    	    		}
		    	    	});

		    			break;
		    		// Mode 1 sends the student's own credentials plus the school URL suffix, which
		    		// the user types after the server URL prefix shown in the label.
		    		case 1:
		    			ParentApp.getPortalAdapter()
			    			.linkChild(editTextStudentId.getText().toString(), 
			    					editTextPassword.getText().toString(), 
			    					editTextSchoolUrl.getText().toString(), 
			    					new PortalAdapter.PortalCallback<Child>() {

						    	@Override
								public void onSuccess(Child child) {
									if(dialog != null){
										dialog.dismiss();
									}
									setResult(RESULT_OK);
									finish();
								}
						
								@Override
								public void onFailure(int errorCode,
										String errorMessage) {
									if(dialog != null){
										dialog.dismiss();
									}
									// The link call has its own set of known codes, each with a
									// dedicated alert; unknown codes fall back to the general
									// alert with the server's message.
									if(errorCode == 5242887){
										ParentApp.showAlert(view.getContext(), R.string.alert_children_link_no_subscription, true);
									} else if(errorCode == 5242889) {
										ParentApp.showAlert(view.getContext(), R.string.alert_children_link_no_school, true);
									} else if(errorCode == 5242883){
										ParentApp.showAlert(view.getContext(), R.string.alert_children_link_linked, true);
									} else if(errorCode == 5242885){
										ParentApp.showAlert(view.getContext(), R.string.alert_children_link_authentication_failure, true);
									} else if (errorCode == -2){
										ParentApp.showAlert(view.getContext(), R.string.alert_children_link_server_no_response, true);
									} else if (errorCode == -1){
										ParentApp.showAlert(view.getContext(), R.string.alert_network_error, true);
									} else {
										ParentApp.showGeneralAlert(view.getContext(), errorCode, errorMessage, true);
									}
									
								}
			    	});
		    	}
			}
		});
		
		// Closes without calling setResult, so the caller receives the default cancelled result.
		textViewActionCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewParam) {
				finish ();
			}
		});
		
		// Content space
		View addChildView = getLayoutInflater().inflate(R.layout.activity_children_add, null);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout_form_content);
		frameLayout.addView (addChildView);
        linearSchool = (LinearLayout) addChildView.findViewById(R.id.linear_school);
        editTextStudentId = (EditText) addChildView.findViewById(R.id.editText_studentid);
        editTextPassword = (EditText) addChildView.findViewById(R.id.editText_password);
        editTextSchoolUrl = (EditText) addChildView.findViewById(R.id.editText_school_url);
        TextView label_temp = (TextView) addChildView.findViewById (R.id.textView_school_url);
        // The label shows the server URL followed by a slash, so the field only needs the part
        // that follows it.
        label_temp.setText (ParentApp.getPortalAdapter().getServerUrl()+"/");
        
		textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	// Re-evaluated after every change to any of the three fields.
            	updateDoneButton ();
            }
        };
		
		editTextStudentId.addTextChangedListener(textWatcher);
		editTextPassword.addTextChangedListener(textWatcher);
		editTextSchoolUrl.addTextChangedListener(textWatcher);
	}
	
	@Override
	protected void onDestroy(){
		ParentApp.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Example: with an ID and password filled but the school field empty, Done is enabled in mode
	 * 0 and stays disabled in mode 1 until a school URL is typed. Any other spinner position
	 * leaves the button unchanged.
	 */
	private void updateDoneButton () {
		boolean enable = false;
		int spinnerPosition = spinner.getSelectedItemPosition();
    	
    	switch (spinnerPosition) {
    		case 0:
    			enable = editTextStudentId.getText().length () > 0
    					&& editTextPassword.getText().length () > 0;
    			textViewActionDone.setEnabled(enable);
    			break;
    		case 1:
    			enable = editTextStudentId.getText().length () > 0
    					&& editTextPassword.getText().length () > 0
    					&& editTextSchoolUrl.getText().length () > 0;
    			textViewActionDone.setEnabled(enable);
    			break;
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> paramAdapterView, View selectedView, final int position, long id) {
	    	// Clearing the two shared fields fires the watcher, which re-evaluates Done for the
	    	// newly selected mode; the school URL field keeps its text.
	    	editTextStudentId.setText("");
	    	editTextPassword.setText("");
	    	
	    	// Every position other than 1 gets the parent-account hints and hides the school row.
	    	if (position != 1) {
	    		editTextStudentId.setHint(R.string.hint_parent_account);
	    		editTextPassword.setHint(R.string.hint_parent_password);
	    		linearSchool.setVisibility (View.GONE);
	    	} else {
	    		editTextStudentId.setHint(R.string.hint_children_studentid);
	    		editTextPassword.setHint(R.string.hint_children_password);
	    		linearSchool.setVisibility (View.VISIBLE);
			}
	    }

	@Override
	public void onNothingSelected(AdapterView<?> paramAdapterView) {

	}

	@Override
	public void onRenewLoginSession(boolean success, boolean isAppResume) {
		// A failed session renewal closes the form with a cancelled result; success leaves it
		// open.
		if (!success) {
			setResult(RESULT_CANCELED);
			finish();
		} 
	}

	/**
	 * Losing a child relation also closes the form, without setting a result.
	 */
	@Override
	public void onNoRelation(Child child) {
		finish();
	}

	@Override
	public void onForceUpgradeCheck(boolean isForceUpgrade) {
		ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
	}
}
