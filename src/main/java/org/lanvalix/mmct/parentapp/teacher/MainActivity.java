/*
 * Hosts the signed-in user's main screen: a tab bar built from the user's permissions and login
 * type, and a content frame into which each tab's fragment is swapped. Every tab carries its text
 * resource as its tag, and tab selection, launch-intent routing and the notice dialog all find
 * tabs through that tag rather than by position. On creation it also checks whether push
 * registration has to be redone. Logout either falls back to another stored account or ends the
 * portal session; both paths unregister push and return to LoginActivity. A broadcast receiver,
 * registered between onStart and onStop, turns in-app notice broadcasts into a single reusable
 * dialog.
 */
package org.lanvalix.mmct.parentapp.teacher;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.lanvalix.mmct.parentapp.LoginActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.gcm.GcmRegistration;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.NotificationMessage;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.student.view.NewHomeworkFragment;
import org.lanvalix.mmct.parentapp.student.view.TimetableFragment;
import org.lanvalix.mmct.parentapp.teacher.view.AttendanceFragment;
import org.lanvalix.mmct.parentapp.teacher.view.CalendarFragment;
import org.lanvalix.mmct.parentapp.teacher.view.MessageCentreFragment;
import org.lanvalix.mmct.parentapp.teacher.view.MyAttendanceFragment;
import org.lanvalix.mmct.parentapp.teacher.view.NoticeFragment;
import org.lanvalix.mmct.parentapp.teacher.view.SchoolChannelFragment;
import org.lanvalix.mmct.parentapp.teacher.view.SchoolNewsFragment;
import org.lanvalix.mmct.parentapp.teacher.view.SettingFragment;
import org.lanvalix.mmct.parentapp.teacher.view.TimetableClassFragment;
import org.lanvalix.mmct.parentapp.utils.BadgeUtils;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.Constants;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.GoogleSignInUtil;

public class MainActivity extends BaseActivity {

	private TabLayout tabLayout;
	/**
	 * Tabs in the order they were added, so list index equals tab position;
	 * selectTabByTextResource searches it by tag.
	 */
	private ArrayList<TabLayout.Tab> tabList;

	private CalendarFragment calendarFragment;
	private TimetableClassFragment timetableClassFragment;
	private TimetableFragment timetableFragment;
	private NewHomeworkFragment homeworkFragment;
	private AttendanceFragment attendanceFragment;
	private MyAttendanceFragment myAttendanceFragment;
	private MessageCentreFragment messageCentreFragment;
	private SchoolChannelFragment schoolChannelFragment;
	private SchoolNewsFragment schoolNewsFragment;
	private SettingFragment settingFragment;
	/**
	 * Typed as plain Fragment because it holds either the teacher or the student NoticeFragment,
	 * depending on the login type.
	 */
	private Fragment noticeFragment;
	private NotificationReceiver notificationReciver;

	private Fragment currentFragment;
	/**
	 * The one dialog opened by NotificationReceiver, kept so that a later broadcast updates it
	 * instead of opening a second one.
	 */
	private AlertDialog mDialog;
	/**
	 * These three fields are overwritten by every received notice broadcast.
	 */
	private String studentId;
	private String noticeTypeId;
	private String noticeId;

	/**
	 * Dialogs queued here are dismissed and removed in onPause; only the renew-session failure
	 * dialog is added.
	 */
	private LinkedList<AlertDialog> dismissOnPauseList = new LinkedList<AlertDialog>();

	@Override
	protected int setLayoutId() {
		return R.layout.activity_teacher_main;
	}

	/**
	 * Position of the last selected tab, replayed by onTabReselected.
	 */
	private int mDrawerSelectedPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Added here and removed in onDestroy, so the application holds this activity as a
		// listener only for its lifetime.
		ParentApp.getInstance().addListener(this);

		tabLayout = (TabLayout) findViewById(R.id.tablayout);
		// The tabs are added before the listener exists, and TabLayout auto-selects the first tab
		// added, so that selection fires no callback; this is why the initial screen is chosen
		// explicitly below.
		initTabLayout();

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				mDrawerSelectedPosition = tab.getPosition();
				onTabItemSelected(mDrawerSelectedPosition);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// The tag is the text resource stored by addTabItem. Reselecting is normally
				// ignored, but Logout must reopen its dialog after a cancel, and Notices builds a
				// new fragment on every selection, so both are run again.
				int tag = (Integer) tab.getTag();
				if (tag == R.string.title_logout || tag == R.string.title_notices) {
					onTabItemSelected(mDrawerSelectedPosition);
				}
			}
		});
		checkLocalInfo();

		// Launch extras choose the first screen: a "MSG" type opens Message Center, an "eattend"
		// service opens Attendance, and anything else shows the first tab.
		String serviceName = getIntent().getStringExtra(NotificationMessage.service_name.toString());
		String type = getIntent().getStringExtra(NotificationMessage.type.toString());
		if (!TextUtils.isEmpty(type) && type.equals("MSG")) {
			// Tabs are looked up by their text resource, because which tab sits at a given
			// position depends on the permissions checked in initTabLayout.
			selectTabByTextResource(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[7]);
		} else if (!TextUtils.isEmpty(serviceName) && serviceName.equals("eattend")) {
			selectTabByTextResource(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[4]);
		} else {
			// Called directly because the first tab is already selected without a callback, so
			// selecting it through tabLayout would only reach onTabReselected.
			onTabItemSelected(0);
		}
	}

	@Override
	protected void onDestroy() {
		ParentApp.getInstance().removeListener(this);
		super.onDestroy();
	}

	/**
	 * Calendar, Setting and Logout are always added; the rest depend on permissions and/or a
	 * teacher login. Example: a teacher whose only permission is "msg_centre" gets Calendar,
	 * School News, Message Center, Setting and Logout at positions 0 to 4.
	 */
	private void initTabLayout() {
		Parent parent = ParentApp.getInstance().getMyself();
		tabList = new ArrayList<TabLayout.Tab>();
		addTabItem(Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[0], Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[0]); // Calendar
		if (isTeacherLogin()) {
			addTabItem(Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[3], Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[3]); // School News
		}
		if (parent.hasPermission("eattend") && isTeacherLogin()) {
			addTabItem(Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[4], Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[4]); // Attendance
		}
		if (parent.hasPermission("parent_app")) {
			addTabItem(Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[5], Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[5]); // Notice
		}
		if (parent.hasPermission("campus_tv") && isTeacherLogin()) {
			addTabItem(Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[6], Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[6]); // School Channel
		}
		if (parent.hasPermission("msg_centre")) {
			addTabItem(Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[7], Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[7]); // Message Center
		}

		// Requires the permission to be granted and not also listed as hidden.
		if (parent.hasPermission("staff_attend") && isTeacherLogin() && !parent.hasHiddenPermission("staff_attend")) {
			addTabItem(Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[10], Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[10]); // My Attendance
		}
		addTabItem(Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[8], Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[8]); // Setting
		addTabItem(Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[9], Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[9]); // Logout
	}

	/**
	 * The tag stores the text resource id; every later lookup casts it back to Integer and
	 * compares it with TITLE_TAB_TEXT_RESOURCE_ARRAY entries. The row is inflated with no parent,
	 * so layout params on its root are not applied.
	 */
	private void addTabItem(int iconResource, int textResource) {
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setTag(textResource);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_tab_row, null);
		ImageView icon = (ImageView) layout.findViewById(R.id.iv_icon);
		TextView title = (TextView) layout.findViewById(R.id.tv_name);
		icon.setImageResource(iconResource);
		title.setText(textResource);
		tab.setCustomView(layout);
		tabList.add(tab);
		tabLayout.addTab(tab);
	}

	/**
	 * selectTab fires onTabSelected, or onTabReselected if the tab is already the selected one.
	 */
	private void selectTabByTextResource(int textResource) {
		for (TabLayout.Tab tab : tabList) {
			if ((Integer) tab.getTag() == textResource) {
				tabLayout.selectTab(tab);
				return;
			}
		}
		// The tab is not present for this login, so the first tab is shown.
		onTabItemSelected(0);
	}

	/**
	 * idx is a tab position; the tab's tag is matched against TITLE_TAB_TEXT_RESOURCE_ARRAY, and
	 * the matching index picks the switch case, so case numbers are array indexes, not positions.
	 * In the teacher example above, position 2 carries the Message Center tag, so i is 7.
	 */
	private void onTabItemSelected(int idx) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// Clearing the back stack first keeps fragments pushed inside the previous tab from
		// remaining over the new one.
		popFragmentBackStack();
		// Removes the title arrow each time; only the School News and Notice cases put it back.
		tvActionBarTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		for (int i = 0; i < Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY.length; i++) {
			if ((Integer) tabLayout.getTabAt(idx).getTag() == Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[i]) {
				switch (i) {
				case 0: // Calendar
					if (calendarFragment == null) {
						calendarFragment = new CalendarFragment();
					}
					controlBarMenuVisibility(true, true, false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame, calendarFragment).commit();
					break;
				case 1: // Timetable
					if (isTeacherLogin()) {
						if (timetableClassFragment == null) {
							timetableClassFragment = new TimetableClassFragment();
						}
					} else {
						if (timetableFragment == null) {
							timetableFragment = new TimetableFragment();
						}
					}
					controlBarMenuVisibility(false, false, false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame, isTeacherLogin() ? timetableClassFragment : timetableFragment).commit();
					break;
				case 2: // Homework
					if (homeworkFragment == null) {
						homeworkFragment = new NewHomeworkFragment();
					}
					controlBarMenuVisibility(true, true, false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame, homeworkFragment).commit();
				case 3: // School News
					if (schoolNewsFragment == null) {
						schoolNewsFragment = new SchoolNewsFragment();
					}
					tvActionBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_white, 0);
					tvActionBarTitle.setCompoundDrawablePadding(CommonUtils.dp2px(this, 5));
					controlBarMenuVisibility(false, false, false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame, schoolNewsFragment).commit();

					break;
				case 4: // Attendance
					if (attendanceFragment == null) {
						attendanceFragment = new AttendanceFragment();
					}
					controlBarMenuVisibility(false, false, false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame, attendanceFragment).commit();
					break;
				// Notice always gets a fresh fragment rather than a reused one, in the teacher or
				// the student variant by login type.
				case 5: // Notice
					if (isTeacherLogin()) {
						noticeFragment = new NoticeFragment();
					} else {
						noticeFragment = new org.lanvalix.mmct.parentapp.student.view.NoticeFragment();
					}
					tvActionBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_white, 0);
					tvActionBarTitle.setCompoundDrawablePadding(CommonUtils.dp2px(this, 5));
					// The right menu is shown only for teacher logins.
					controlBarMenuVisibility(false, true, isTeacherLogin());
					getFragmentManager().beginTransaction().replace(R.id.content_frame, noticeFragment).commit();
					break;
				case 6: // School Channel
					schoolChannelFragment = null;
					schoolChannelFragment = new SchoolChannelFragment();
					controlBarMenuVisibility(false, false, false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame, schoolChannelFragment).commit();
					break;
				case 7: // Message Center
					if (messageCentreFragment == null) {
						messageCentreFragment = new MessageCentreFragment();
					}
					controlBarMenuVisibility(false, true, false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame, messageCentreFragment).commit();
					break;
				case 8: // Setting
					if (settingFragment == null) {
						settingFragment = new SettingFragment();
					}
					controlBarMenuVisibility(false, false, false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame, settingFragment).commit();
					break;
				case 9: // Logout
					handleLogout();
					break;
				case 10: // My Attendance
					if (myAttendanceFragment == null) {
						myAttendanceFragment = new MyAttendanceFragment();
					}
					controlBarMenuVisibility(false, false, false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame, myAttendanceFragment).commit();
					break;
				default:
					break;
				}
				// Setting and Logout leave the action bar title unchanged; Logout only opens a
				// dialog and does not replace the content.
				if (i != 8 && i != 9) {
					tvActionBarTitle.setText(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[i]);
				}

			}
		}
	}

	/**
	 * Control the View Menu Visibility
	 * 
	 * @param isHomeAsUp
	 *            : not used
	 * @param isLeftMenu
	 *            : Set the Left Menu view for operate the Fragment
	 * @param isRightMenu
	 *            : Set the Right Menu view for operate the Fragment
	 */
	private void controlBarMenuVisibility(boolean isHomeAsUp, boolean isLeftMenu, boolean isRightMenu) {
		// Both menu icons are set on every call, so no visibility carries over from the previous
		// tab.
		ivLeftMenu.setVisibility(isLeftMenu ? View.VISIBLE : View.GONE);
		ivRightMenu.setVisibility(isRightMenu ? View.VISIBLE : View.GONE);
		// Title taps are disabled on every tab change, whatever the tab.
		tvActionBarTitle.setEnabled(false);
	}

	/**
	 * Handle logout action
	 */
	private void handleLogout() {

		// Captured before the dialog so the callbacks below still refer to the account being
		// signed out, even after setMyself(null) further down.
		final Parent currentLogin = ParentApp.getInstance().getMyself();
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle((currentLogin.isGoogleAccount()) ? currentLogin.getLoginEmail() : currentLogin.getLoginName());
			builder.setMessage(R.string.dialog_logout);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ParentApp.getPortalAdapter().cancelTasks();
					BadgeUtils.clearBadge(MainActivity.this);

					List<Parent> myselfList = ParentApp.getInstance().getMyselfList();
					// With more than one stored account, the first account whose login name
					// differs becomes current and the signed-out one is removed. If every entry
					// shares the current login name, tempParent stays null and only the removal
					// happens.
					if (myselfList.size() > 1) {
						Parent tempParent = null;
						for (int i = 0; i < myselfList.size(); i++) {
							if (!myselfList.get(i).getLoginName().equals(currentLogin.getLoginName())) {
								tempParent = myselfList.get(i);
								break;
							}
						}

						if (tempParent != null) {
							ParentApp.getInstance().setMyself(tempParent);
							ParentApp.getInstance().setLoginName(tempParent.getLoginName());
						}
						ParentApp.getInstance().removeMyself(currentLogin.getLoginName());

						GoogleSignInUtil
								.googleSignOut(MainActivity.this, "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com", () -> {});

						final SharedPreferences sharedPreferences = getSharedPreferences("HKTEParent", Context.MODE_PRIVATE);
						final String registrationID = sharedPreferences.getString("registration_id", "");

						// Push unregistration runs only when a registration id is stored, and off
						// the main thread in an AsyncTask; the values passed to execute are
						// ignored by doInBackground.
						if (!TextUtils.isEmpty(registrationID)) {
							new AsyncTask<Void, Void, String>() {

								@Override
								protected String doInBackground(Void... params) {
									GcmRegistration.getInstance().clearRegistrationId(getApplicationContext());
									GcmRegistration.getInstance().sendUnregisterToBackend(registrationID, currentLogin.getLoginName(),
											currentLogin.getRole().equals(ParentApp.RoleType.parent));
									return null;
								}
							}.execute(new Void[] { null, null, null });
						}
					} else {
						// With a single account the portal logout runs asynchronously, while local
						// state is cleared right after this call without waiting for its result;
						// the login screen is then shown.
						ParentApp.getPortalAdapter().logout(new PortalAdapter.PortalCallback<Void>() {
							@Override
							public void onSuccess(Void result) {
								GoogleSignInUtil
										.googleSignOut(MainActivity.this, "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com", () -> {});

								GcmRegistration.getInstance().operateInBackground(currentLogin.getRole().equals(ParentApp.RoleType.parent),
										getApplicationContext(), currentLogin.getLoginName(), "Unregister");
								ParentApp.clearSignTimestampMap();
							}

							@Override
							public void onFailure(int code, String message) {
								// Signed out and unregistered as on success; the sign timestamps
								// are kept as the portal did not confirm the logout.
								GoogleSignInUtil
										.googleSignOut(MainActivity.this, "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com", () -> {});
								GcmRegistration.getInstance().operateInBackground(currentLogin.getRole().equals(ParentApp.RoleType.parent),
										getApplicationContext(), currentLogin.getLoginName(), "Unregister");
							}
						});
						ParentApp.getInstance().setMyself(null);
						ParentApp.getInstance().logout();
					}

					switchToLogin();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			// Not cancelable, so only OK or Cancel closes the dialog.
			builder.setCancelable(false);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pop all entries off the fragment back stack
	 */
	private void popFragmentBackStack() {
		// A null name with flag 1 (FragmentManager.POP_BACK_STACK_INCLUSIVE) pops every entry; the
		// count check skips the call on an empty stack.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack(null, 1);
		}
	}

	/**
	 * check gcm registration information, and register again when it is missing or outdated
	 */
	private void checkLocalInfo() {
		SharedPreferences prefs = getSharedPreferences("HKTEParent", Context.MODE_PRIVATE);
		String registrationID = prefs.getString("registration_id", "");
		String localSDKVersion = prefs.getString("sdkVersion", "");
		// The API level as a string, compared with the string stored at the last registration.
		String currentSDKVersion = Build.VERSION.SDK;
		// Integer.MIN_VALUE marks that no app version was stored.
		int localAppVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentAppVersion = CommonUtils.getAppVersion(this);
		Log.d(TAG, "registrationID : " + (TextUtils.isEmpty(registrationID) ? "" : "***") + "\n" + "localSDKVersion : " + localSDKVersion + "\n" + "currentSDKVersion : " + currentSDKVersion + "\n"
				+ "localappVersion : " + localAppVersion + "\n" + "currentAppVersion : " + currentAppVersion);

		// Registration is redone when any stored value is missing or differs from the running
		// device and app. Example: a stored appVersion of 12 with a current version of 13 makes
		// localAppVersion != currentAppVersion true, so registration runs again.
		if (TextUtils.isEmpty(registrationID) || TextUtils.isEmpty(localSDKVersion) || localAppVersion == Integer.MIN_VALUE || !localSDKVersion.equals(currentSDKVersion)
				|| localAppVersion != currentAppVersion) {
			boolean isParent = false;

			// A login with no role is treated as a parent.
			if (ParentApp.getInstance().getMyself().getRole() == null || ParentApp.RoleType.parent.equals(ParentApp.getInstance().getMyself().getRole())) {
				isParent = true;
			}
			GcmRegistration.getInstance().operateInBackground(isParent, getApplicationContext(), ParentApp.getInstance().getMyself().getLoginName(), "Register");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled, and each of the three request codes leads to
		// exactly one action.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2000) {
				ParentApp.showAlert(this, R.string.alert_change_password_success, false);
			} else if (requestCode == 8000) {
				// -1 is the default when no position was sent, in which case no tab is selected.
				int selectedPosition = data.getIntExtra("key.menu.selected.position", -1);
				if (selectedPosition != -1) {
					tabLayout.getTabAt(selectedPosition).select();
				}

			} else if (requestCode == 6000) {
				switchToLogin();
			}
		}
	}

	/**
	 * Switch the activity from MainActivity to LoginActivity
	 */
	private void switchToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// poll removes each dialog as it is dismissed, so the list is empty after every pause.
		while (!dismissOnPauseList.isEmpty()) {
			dismissOnPauseList.poll().dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// One receiver instance is reused; it is registered in every onStart and unregistered in
		// every onStop, keeping the calls paired. RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps from reaching it.
		if (notificationReciver == null) {
			notificationReciver = new NotificationReceiver();
		}
		registerReceiver(notificationReciver, new IntentFilter("org.lanvalix.mmct.parentapp.notice"), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (notificationReciver != null)
			unregisterReceiver(notificationReciver);
	}

	class NotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("org.lanvalix.mmct.parentapp.notice")) {
				String noticeTitle = "";
				String noticeContent = "";
				// Missing title or content extras become empty strings.
				if (intent.getStringExtra(NotificationMessage.notice_title.toString()) == null) {
					noticeTitle = "";
				} else {
					noticeTitle = intent.getStringExtra(NotificationMessage.notice_title.toString());
				}
				if (intent.getStringExtra(NotificationMessage.notice_content.toString()) == null) {
					noticeContent = "";
				} else {
					noticeContent = intent.getStringExtra(NotificationMessage.notice_content.toString());
				}
				String serviceName = intent.getStringExtra(NotificationMessage.service_name.toString());

				studentId = intent.getStringExtra(NotificationMessage.student_id.toString());

				noticeTypeId = intent.getStringExtra(NotificationMessage.notice_typeid.toString());
				noticeId = intent.getStringExtra(NotificationMessage.notice_id.toString());

				// When the dialog is already showing, its text is replaced in place, so repeated
				// broadcasts do not stack dialogs.
				if (mDialog != null && mDialog.isShowing()) {

					mDialog.setTitle(noticeTitle);
					mDialog.setMessage(noticeContent);

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(noticeTitle)
							.setMessage(noticeContent)
							.setPositiveButton(R.string.notification_dialog_open, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int which) {
									// Open switches to the first stored account whose role is
									// parent, if any, then starts LoginActivity in a fresh task
									// and finishes this activity.
									List<Parent> myselfList = ParentApp.getInstance().getMyselfList();
									for (int i = 0; i < myselfList.size(); i++) {
										// change user login identity
										if (ParentApp.RoleType.parent.equals(myselfList.get(i).getRole())) {
											ParentApp.getInstance().setMyself(myselfList.get(i));
											ParentApp.getInstance().setLoginName(myselfList.get(i).getLoginName());
											break;
										}
									}

									Intent i = new Intent(MainActivity.this, LoginActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(i);
									MainActivity.this.finish();
								}
							}).setNegativeButton(R.string.notification_dialog_close, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int which) {
									// Close selects the Notices tab; if it is already selected,
									// onTabReselected runs it again for Notices, so a new notice
									// fragment is built either way before the dialog is dismissed.
									for (int i = 0; i < tabLayout.getTabCount(); i++) {
										TabLayout.Tab tab = tabLayout.getTabAt(i);
										if (((Integer) tab.getTag()).intValue() == R.string.title_notices) {
											noticeFragment = null;
											tabLayout.getTabAt(i).select();
										}
									}

									DialogUtils.dismiss(mDialog);

								}
							});

					// Not cancelable, so only its two buttons close it.
					builder.setCancelable(false);

					mDialog = builder.create();
					mDialog.show();
				}
			}
		}

	}

	@Override
	public void onRenewLoginSession(boolean success, boolean isAppResume) {
		// Only failure is handled; a successful renewal and isAppResume are ignored.
		if (!success) {
			onRenewLoginSessionFailure();
		}
	}

	/**
	 * Ask the user to retry renewing the login session
	 */
	private void onRenewLoginSessionFailure() {
		// Session renewal stays disabled until the retry login below succeeds.
		ParentApp.getInstance().setIsRenewTaskEnabled(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_renew_session_failure);
		// Retry is the only button, so the dialog keeps coming back until a login succeeds or the
		// activity pauses and dismisses it.
		builder.setPositiveButton(R.string.dialog_renew_session_failure_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				@SuppressWarnings("deprecation")
				final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.this, null, null, true, false);
				progressDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
				progressDialog.setContentView(R.layout.progressdialog);
				final Parent parent = ParentApp.getInstance().getMyself();
				// Logs in again with the stored login name, password and Google-account flag of
				// the current user.
				ParentApp.getPortalAdapter().login(parent.getLoginName(), parent.getPassword(), "", parent.isGoogleAccount(), new PortalAdapter.PortalCallback<Parent>() {
					@Override
					public void onSuccess(Parent myself1) {
						ParentApp.getInstance().setIsRenewTaskEnabled(true);
						try {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int code, String errorMessage) {
						try {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							// A failed retry shows the retry dialog again, repeating the loop.
							onRenewLoginSessionFailure();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		// Queued so that onPause dismisses it.
		dismissOnPauseList.offer(dialog);
		dialog.show();
	}

	/**
	 * Show the given fragment and hide the current one
	 * 
	 * @param fragment
	 *            : the fragment to show
	 */
	@SuppressWarnings("unused")
	private void showFragment(Fragment fragment) {
		if (currentFragment != fragment) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			currentFragment = fragment;
			if (!fragment.isAdded()) {
				ft.add(R.id.content_frame, fragment).show(fragment).commit();
			} else {
				ft.show(fragment).commit();
			}
		}
	}

	@Override
	public void onForceUpgradeCheck(boolean isForceUpgrade) {
		// Passes the force flag straight to the application's upgrade dialog.
		ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
	}

	@Override
	public void onNoRelation(Child child) {

	}

}
