/*
 * Hosts the signed-in parent's main screen: a navigation drawer whose entries depend on the
 * permissions of the parent's children, and a content frame that shows one fragment at a time. On
 * creation it loads the children from the portal, rebuilds the drawer from their permissions and
 * opens a first screen chosen from the launching intent's extras. Drawer clicks go through
 * onDrawerItemSelected, which either swaps a cached fragment into the frame, starts another
 * activity or begins logout. While visible it listens for in-app notice broadcasts and shows a
 * dialog for each. As a ParentApp listener it reacts to session renewal, missing relations and
 * upgrade checks.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.lanvalix.mmct.parentapp.gcm.GcmRegistration;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.NotificationMessage;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.BadgeUtils;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.GoogleSignInUtil;
import org.lanvalix.mmct.parentapp.view.AttendanceFragment;
import org.lanvalix.mmct.parentapp.view.CalendarFragment;
import org.lanvalix.mmct.parentapp.view.ChildrenSettingFragment;
import org.lanvalix.mmct.parentapp.view.MessageCentreFragment;
import org.lanvalix.mmct.parentapp.view.NewHomeworkFragment;
import org.lanvalix.mmct.parentapp.view.NoticeFragment;
import org.lanvalix.mmct.parentapp.view.PaymentHistoryFragment;
import org.lanvalix.mmct.parentapp.view.SchoolChannelFragment;
import org.lanvalix.mmct.parentapp.view.SchoolNewsFragment;
import org.lanvalix.mmct.parentapp.view.SettingFragment;
import org.lanvalix.mmct.parentapp.view.TimetableFragment;

/**
 * Registers with ParentApp in onCreate and unregisters in onDestroy, so the callbacks at the end
 * of the class arrive only while the activity exists.
 */
public class MainActivity extends Activity implements ParentApp.ParentAppListener {

    /**
     * Filled by NotificationReceiver from each broadcast and copied into the activity's intent
     * when the notice dialog's Open button is pressed, so Open uses the ids of the latest
     * broadcast.
     */
    private String studentId,noticeTypeId, noticeId;
    /**
     * Request codes for startActivityForResult; onActivityResult handles add child, change
     * password, sign notice, switch account and read news.
     */
    public static final int REQUEST_CODE_SIGN_NOTICE = 3000;
    public static final int REQUEST_CODE_ADD_CHILD = 1000;
    public static final int REQUEST_CODE_CHANGE_PASSWORD = 2000;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView tvVersionName;
    private RelativeLayout mainDrawer;

    public static final int REQUEST_CODE_SWITCH_ACCOUNT = 6000;
    public static final int REQUEST_CODE_MENU_SELECTED = 8000;
    public static final int REQUEST_CODE_READ_NEWS = 9000;
    public static final int REQUEST_CODE_RETRY_PAY_NOTICE = 4000;
    public static final int REQUEST_CODE_ENTER_EMAIL = 5000;

    private NoticeFragment noticeFragment;
    private PaymentHistoryFragment paymentHistoryFragment;
    private MessageCentreFragment messageCentreFragment;
    private SchoolNewsFragment schoolNewsFragment;
    private TimetableFragment timetableFragment;
    private AttendanceFragment attendanceFragment;
    private SchoolChannelFragment schoolChannelFragment;
    private ChildrenSettingFragment childrenFragment;
    private NewHomeworkFragment homeworkFragment;
    private CalendarFragment calendarFragment;
    private SettingFragment settingFragment;

    /**
     * Dialogs queued here are dismissed and removed in onPause; only the session-renewal failure
     * dialog is added.
     */
    private LinkedList<AlertDialog> dismissOnPauseList = new LinkedList<AlertDialog>();

    private ListView drawerList;
    private ArrayList<DrawerItem> drawerItemList;
    private DrawerListAdapter drawerListAdapter;
    /**
     * The index of each title in this array is the case number in onDrawerItemSelected, so
     * reordering it changes which screen each case opens; the logout title must stay at index 11.
     */
    private int[] drawerItemResourceArray = {R.string.title_notices, R.string.title_message_centre, R.string.title_timetable,
            R.string.title_attendance, R.string.title_school_channel, R.string.title_school_news, R.string.title_activities,
            R.string.title_homework_list, R.string.title_my_tap_n_go_card, R.string.title_payment_history,
            R.string.title_setting, R.string.title_logout};

    private int mDrawerSelectedPosition = 0;

    /**
     * Set after AddChildActivity is launched for a parent with no children, so the next successful
     * load opens the children settings screen instead of the default one.
     */
    private boolean showChildrenList = false;
    /**
     * The notice dialog currently shown by NotificationReceiver; kept so a later broadcast updates
     * it instead of stacking a second dialog.
     */
    private AlertDialog mDialog;
    private NotificationReceiver notificationReciver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy.
        ParentApp.getInstance().addListener(this);

        // Must exist before the adapter is built, because the adapter keeps this same list
        // instance and initSlideMenu later refills it in place.
        drawerItemList = new ArrayList<DrawerItem>();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_main);
        mainDrawer = (RelativeLayout) findViewById(R.id.main_drawer);
        tvVersionName = (TextView) findViewById(R.id.tv_version_name);
        // The version label is the localized prefix followed directly by the app's version name.
        tvVersionName.setText(getString(R.string.label_version) + CommonUtils.getAppVersionName(this));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // The adapter reads drawerItemList directly, so clearing and refilling that list shows up
        // after notifyDataSetChanged.
        drawerListAdapter = new DrawerListAdapter(this, drawerItemList);
        drawerList.setAdapter(drawerListAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(mainDrawer);
                mDrawerSelectedPosition = position;
                onDrawerItemSelected(position);
                // Items built with isCheckedState false (only logout) are unchecked again, so the
                // previous screen stays highlighted while the logout dialog is open.
                if(!drawerItemList.get(position).isCheckedState) {
                    drawerList.setItemChecked(position, false);
                }
            }
        });

        //noinspection deprecation
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Redraws the action bar menu once the drawer has fully closed.
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                // Redraws the action bar menu once the drawer has fully opened.
                invalidateOptionsMenu();
            }
        };

        // The toggle needs these open and close events to keep its icon in step with the drawer.
        drawerLayout.setDrawerListener(drawerToggle);
        // Starts the asynchronous children load; the drawer stays empty and no screen is shown
        // until it succeeds, and true means an empty result sends the parent to AddChildActivity.
        updateChildren(true);

        // Expects ParentApp to already hold the signed-in parent, because getMyself() is
        // dereferenced without a null check.
        checkLocalInfo();
    }

    /**
     * Returns true as soon as any child has the permission; an empty list gives false.
     */
    private boolean hasPermission(ArrayList<Child> childList, String permission) {
        for (int i = 0; i < childList.size(); i++) {
            Child child = childList.get(i);
            if (child.hasPermission(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the drawer from the cached children: Notices, Message Centre, Attendance and Campus
     * TV need a child with the matching permission, and each paid-service entry needs at least one
     * of its permissions. For example, children with none of these permissions give five items:
     * School News, Activities, Homework, Setting, Logout. With all of them there are eleven,
     * because the timetable title is never added.
     */
    private void initSlideMenu() {

        ArrayList<Child> childList = ParentApp.getInstance().getChildren();
        // Leaves the current drawer untouched when no children are cached, for example after
        // logout cleared them.
        if (childList == null) {
            return;
        }

        // Cleared in place because the adapter holds this same list instance.
        drawerItemList.clear();
        if (hasPermission(childList, "parent_app")) {
            drawerItemList.add(new DrawerItem(drawerItemResourceArray[0]));
        }
        if (hasPermission(childList, "msg_centre")) {
            drawerItemList.add(new DrawerItem(drawerItemResourceArray[1]));
        }
        if (hasPermission(childList, "eattend")) {
            drawerItemList.add(new DrawerItem(drawerItemResourceArray[3]));
        }
        if (hasPermission(childList, "campus_tv")) {
            drawerItemList.add(new DrawerItem(drawerItemResourceArray[4]));
        }
        // School News, Activities and Homework are shown whatever the permissions.
        drawerItemList.add(new DrawerItem(drawerItemResourceArray[5]));
        drawerItemList.add(new DrawerItem(drawerItemResourceArray[6]));
        drawerItemList.add(new DrawerItem(drawerItemResourceArray[7]));
        if (hasPermission(childList, "tapngo")) {
            drawerItemList.add(new DrawerItem(drawerItemResourceArray[8]));
        }
        // The payment history entry appears if any child has any one of the three payment
        // permissions.
        if (hasPermission(childList, "tapngo") ||
                hasPermission(childList, "alipay") ||
                hasPermission(childList, "pps")) {
            drawerItemList.add(new DrawerItem(drawerItemResourceArray[9]));
        }
        // Setting and Logout are added last unconditionally; updateChildren relies on Setting
        // being at size - 2.
        drawerItemList.add(new DrawerItem(drawerItemResourceArray[10]));
        drawerItemList.add(new DrawerItem(drawerItemResourceArray[11], false));

        // Without this call the ListView keeps drawing the old rows.
        drawerListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch(item.getItemId()) {

        }

        // The empty switch handles nothing, so all other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The position is a row of the filtered drawer list, not a case number. The row's title is
     * looked up in drawerItemResourceArray, and the matching array index selects the screen. For
     * example, with only the Notices permission the rows are Notices, School News, Activities, and
     * so on, so row 1 holds title_school_news, matches index 5 and opens SchoolNewsFragment.
     */
    private void onDrawerItemSelected(int position) {
        // Clears pushed fragments first, so the replacement below starts from an empty back stack.
        popFragmentBackStack();

        for(int i = 0; i < this.drawerItemResourceArray.length; i++) {
            // The titles in drawerItemResourceArray are distinct, so at most one index matches and
            // at most one case runs per call.
            if(drawerItemList.get(position).titleResId == this.drawerItemResourceArray[i]) {
                switch(i) {
                    case 0: // Notices
                        if(noticeFragment == null) {
                            noticeFragment = new NoticeFragment();
                            // The listener is attached only when the fragment is created, so it
                            // keeps updating the badge at the drawer row held by position at that
                            // moment.
                            noticeFragment.setNoticeFragmentListener(new NoticeFragment.NoticeFragmentListener() {
                                @Override
                                public void onPendingTotalCountUpdated(int totalCount) {
                                    drawerItemList.get(position).setIndicatorValue(totalCount);
                                    ((BaseAdapter) drawerList.getAdapter()).notifyDataSetChanged();
                                }
                            });
                        }
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, noticeFragment).commit();
                        break;
                    case 1: // Message Centre
                        if(messageCentreFragment == null) {
                            messageCentreFragment = new MessageCentreFragment();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, messageCentreFragment).commit();
                        break;
                    case 2: // eTimetable
                        if(timetableFragment == null) {
                            timetableFragment = new TimetableFragment();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, timetableFragment).commit();
                        break;
                    case 3: // eAttendance
                        if(attendanceFragment == null) {
                            attendanceFragment = new AttendanceFragment();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, attendanceFragment).commit();
                        break;
                    case 4:// Campus TV
                        // Campus TV is rebuilt on each selection, unlike the other screens, which
                        // are created once and reused.
                        schoolChannelFragment  = null;
                        schoolChannelFragment  = new SchoolChannelFragment();
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, schoolChannelFragment).commit();
                        break;
                    case 5: // School News
                        if(schoolNewsFragment == null) {
                            schoolNewsFragment = new SchoolNewsFragment();
                            schoolNewsFragment.setListener(new SchoolNewsFragment.SchoolNewsFragmentListener() {
                                @Override
                                public void onUnreadCountUpdated(int totalCount) {
                                    drawerItemList.get(position).setIndicatorValue(totalCount, R.drawable.bg_news_indicator,
                                            R.dimen.margin_drawer_item, false);
                                    ((BaseAdapter) drawerList.getAdapter()).notifyDataSetChanged();
                                }
                            });
                        }
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, schoolNewsFragment).commit();
                        break;
                    case 6: // Activities
                        if(calendarFragment == null) {
                            calendarFragment = new CalendarFragment();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, calendarFragment).commit();
                        break;
                    case 7: // Homework
                        if(homeworkFragment == null) {
                            homeworkFragment = new NewHomeworkFragment();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, homeworkFragment).commit();
                        break;
                    case 8: // My Tap n Go Card
                        // Opens a separate activity; the content frame keeps showing the previous
                        // fragment.
                        Intent it = new Intent(this, MyTapNGoCardActivity.class);
                        startActivity(it);
                        break;
                    case 9: // Payment History
                        if(paymentHistoryFragment == null) {
                            paymentHistoryFragment = new PaymentHistoryFragment();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, paymentHistoryFragment).commit();
                        break;
                    case 10: // Setting
                        if(settingFragment == null) {
                            // Edits made in settings reload the children with false, so an empty
                            // result shows no add-child prompt.
                            settingFragment = new SettingFragment(new ChildrenSettingFragment.ChildrenSettingFragmentListener() {
                                @Override
                                public void onChildrenSettingsChanged() {
                                    updateChildren(false);
                                }
                            });
                        }
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, settingFragment).commit();
                        break;
                    case 11:
                        // Logout only asks for confirmation here; the real work runs in the
                        // dialog's OK handler.
                        handlerLogout();
                        break;
                }
            }
        }
    }

    /**
     * On OK this cancels portal tasks, clears the badge and cached children, and signs out of
     * Google. With other saved logins, it switches to one of them and unregisters push in the
     * background. With none, it logs out on the portal and clears the session. Both branches end
     * on the login screen.
     */
    private void handlerLogout(){
        final Parent mLogin = ParentApp.getInstance().getMyself();

        // Any exception while building or showing the dialog is only printed, and the parent stays
        // signed in.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(mLogin.getLoginName());
            builder.setMessage(R.string.dialog_logout);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clear all running tasks or handlers
                    ParentApp.getPortalAdapter().cancelTasks();

                    // Clear the icon badge
                    BadgeUtils.clearBadge(MainActivity.this);

                    // Clearing the children makes initSlideMenu skip rebuilding until a new load
                    // arrives.
                    ParentApp.getInstance().setChildren(null);

                    // Google sign-out runs with an empty completion callback, so nothing waits for
                    // it.
                    GoogleSignInUtil.googleSignOut(MainActivity.this, "YOUR_CLIENT_ID.apps.googleusercontent.com", () -> {});


                    List<Parent> loginSession = ParentApp.getInstance().getMyselfList();

                    // More than one saved login means another account can take over without a
                    // portal logout.
                    if(loginSession.size() > 1) {
                        Parent login = null;
                        for(int i = 0; i < loginSession.size(); i++) {
                            // Picks the first saved login whose name differs from the current one;
                            // if all share that name, login stays null and the current parent is
                            // not replaced.
                            if(!loginSession.get(i).getLoginName().equals(mLogin.getLoginName())) {
                                login = loginSession.get(i);
                                break;
                            }
                        }

                        // Becomes the active account before the current one is removed below.
                        if(login != null) {
                            ParentApp.getInstance().setMyself(login);
                            ParentApp.getInstance().setLoginName(login.getLoginName());
                        }

                        // Drops the logged-out account from the saved list by login name.
                        ParentApp.getInstance().removeMyself(mLogin.getLoginName());

                        // The unregister request is sent only when a push registration id is
                        // stored.
                        final String reg_id = MainActivity.this.getSharedPreferences("HKTEParent", Context.MODE_PRIVATE).getString("registration_id", "");
                        if (!TextUtils.isEmpty(reg_id)) {
                            new AsyncTask<Void, Void, String>() {
                                @Override
                                protected String doInBackground(Void... params) {
                                    GcmRegistration.getInstance().clearRegistrationId(MainActivity.this.getApplicationContext());
                                    // A null role is treated the same as the parent role in the
                                    // unregister call.
                                    GcmRegistration.getInstance().sendUnregisterToBackend(reg_id, mLogin.getLoginName(), (mLogin.getRole() == null || mLogin.getRole().equals(ParentApp.RoleType.parent)));

                                    return null;
                                }
                            }.execute(null, null, null);
                        }
                    } else {
                        // Last remaining account: the portal logout is asynchronous, and push is
                        // unregistered from either callback.
                        ParentApp.getPortalAdapter().logout(new PortalAdapter.PortalCallback<Void>() {
                            @Override
                            public void onSuccess(Void obj) {

                                // Logout
                                GcmRegistration.getInstance().operateInBackground((mLogin.getRole() == null || mLogin.getRole().equals(ParentApp.RoleType.parent)) ? true : false, getApplicationContext(), mLogin.getLoginName(), "Unregister");

                                // Sign timestamps are cleared only when the portal logout
                                // succeeds.
                                ParentApp.clearSignTimestampMap();
                            }

                            @Override
                            public void onFailure(int errorCode, String errDesc) {
                                // Push is unregistered even when the portal logout fails, so the
                                // device stops receiving this account's notifications either way.
                                GcmRegistration.getInstance().operateInBackground((mLogin.getRole() == null || mLogin.getRole().equals(ParentApp.RoleType.parent)) ? true : false, getApplicationContext(), mLogin.getLoginName(), "Unregister");
                            }
                        });

                        // These run at once, without waiting for the portal callback, so the local
                        // session is gone before the server answers.
                        ParentApp.getInstance().setMyself(null);
                        ParentApp.getInstance().logout();
                    }

                    // Reached in both branches.
                    switchToLogin();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            // The parent must pick OK or Cancel; back or an outside touch does not dismiss the
            // dialog.
            builder.setCancelable(false);
            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POP_BACK_STACK_INCLUSIVE with a null name pops every entry; the count check skips the call
     * when the stack is already empty.
     */
    private void popFragmentBackStack() {
        // Clear the whole back stack
        if(getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Registers for push again when anything stored from the last registration is missing or
     * stale: an empty registration id, an empty or different SDK version string, or an app version
     * that is unset or different.
     */
    private void checkLocalInfo() {
        SharedPreferences prefs = getSharedPreferences("HKTEParent", MODE_PRIVATE);
        String registrationID = prefs.getString("registration_id", "");
        String localSDKVersion = prefs.getString("sdkVersion", "");
        String currentSDKVersion = Build.VERSION.SDK;

        // Integer.MIN_VALUE marks that no app version was ever stored.
        int localappVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentAppVersion = CommonUtils.getAppVersion(MainActivity.this);

        Logger.d("registrationID : " + registrationID + "\nlocalSDKVersion : " + localSDKVersion + "\ncurrentSDKVersion : " + currentSDKVersion +
                "\nlocalappVersion : " + localappVersion + "\ncurrentAppVersion : " + currentAppVersion);

        // For example, a stored appVersion of 12 and a current version of 13 trigger registration
        // even when the id and SDK version match.
        if(TextUtils.isEmpty(registrationID) || TextUtils.isEmpty(localSDKVersion) || (localappVersion == Integer.MIN_VALUE) ||
                !localSDKVersion.equals(currentSDKVersion) || (localappVersion != currentAppVersion)) {

            // Send registration ID to 3rd party server
            GcmRegistration.getInstance().operateInBackground(ParentApp.getInstance().getMyself().getRole() == null
                    || ParentApp.getInstance().getMyself().getRole().equals(ParentApp.RoleType.parent),
                    getApplicationContext(), ParentApp.getInstance().getMyself().getLoginName(), "Register");
        }
    }

    /**
     * Shows a non-cancellable progress dialog and fetches the children. On success it caches them,
     * rebuilds the drawer, opens a first screen if none is selected, refreshes open screens when
     * the list changed, and checks for new school news. noChildAwareness chooses between the
     * add-child prompt with a blocking retry dialog, and quiet one-off alerts.
     */
    private void updateChildren(final boolean noChildAwareness) {

        // Indeterminate and not cancellable, so the parent cannot act until the callback dismisses
        // it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, null, true, false);
        progressDialog.setContentView(R.layout.progressdialog);

        ParentApp.getPortalAdapter().getChildren(new PortalAdapter.PortalCallback<ArrayList<Child>>() {
            @Override
            public void onSuccess(ArrayList<Child> newChildList) {

                // Compares with the previous cache by equals before it is replaced; the first load
                // compares with null and counts as changed.
                boolean hasChange = !newChildList.equals(ParentApp.getInstance().getChildren());
                Logger.d("childList=" + newChildList.size() + " hasChange=" + hasChange);

                // The new list must be cached before initSlideMenu, which reads the children from
                // ParentApp.
                ParentApp.getInstance().setChildren(newChildList);
                initSlideMenu();

                // Only the initial load (true) sends a parent with no children to
                // AddChildActivity; its RESULT_OK reloads the children with false.
                if (noChildAwareness && newChildList.size() == 0) {
                    Intent it = new Intent(MainActivity.this, AddChildActivity.class);
                    startActivityForResult(it, REQUEST_CODE_ADD_CHILD);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    // Makes the reload after a child is added open the children settings screen.
                    showChildrenList = true;
                } else {
                    // A checked position of -1 means nothing is selected yet, so this runs only
                    // until the first screen is chosen.
                    if(newChildList.size() > 0 && drawerList.getCheckedItemPosition() == -1){
                        if(showChildrenList) {
                            showChildrenList = false;
                            childrenFragment = new ChildrenSettingFragment();
                            childrenFragment.setChildrenSettingFragmentListener(new ChildrenSettingFragment.ChildrenSettingFragmentListener() {
                                @Override
                                public void onChildrenSettingsChanged() {
                                    updateChildren(false);
                                }
                            });
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, childrenFragment).commit();
                            // Setting is second to last because Logout is always last, so size - 2
                            // highlights Setting.
                            drawerList.setItemChecked((drawerItemList.size() - 2), true);
                        } else {
                            // Chooses the first screen from the launching intent: message type
                            // "MSG" selects row 1, an "eattend" service selects row 2, anything
                            // else row 0.
                            int selectedPosition = 0;
                            String serviceName = getIntent().getStringExtra(NotificationMessage.service_name.toString());
                            String type = getIntent().getStringExtra(NotificationMessage.type.toString());
                            // The type is checked first, so an intent with both extras selects row
                            // 1.
                            if(!TextUtils.isEmpty(type) && type.equals("MSG")) {
                                selectedPosition = 1;
                            } else if(!TextUtils.isEmpty(serviceName) && serviceName.equals("eattend")) {
                                selectedPosition = 2;
                            }
                            drawerList.setItemChecked(selectedPosition, true);
                            onDrawerItemSelected(selectedPosition);

                            // Opens the drawer for the parent to choose a child only when there
                            // are at least two children and the first lacks the parent_app
                            // permission.
                            if (!newChildList.get(0).hasPermission("parent_app") && newChildList.size() >= 2) {
                                drawerLayout.openDrawer(Gravity.LEFT);
                            }
                        }
                    }

                    // Only fragments created earlier are refreshed; others load fresh data when
                    // first opened.
                    if (hasChange) {

                        // Refresh notice UI
                        if (noticeFragment != null) {
                            noticeFragment.refreshPager();
                        }

                        // Refresh message centre UI
                        if (messageCentreFragment != null) {
                            messageCentreFragment.refreshPager();
                        }

                        // Refresh calendar UI
                        if (calendarFragment != null) {
                            calendarFragment.refreshPager();
                        }

                        // Refresh homework UI
                        if (homeworkFragment != null) {
                            homeworkFragment.refreshPager();
                        }

                        // Refresh payment history UI
                        if (paymentHistoryFragment != null) {
                            paymentHistoryFragment.refreshPager();
                        }

                        // Refreash attendance UI
                        if (attendanceFragment != null) {
                            attendanceFragment.refreshPager();
                        }

                        // Refresh school channel UI
                        if (schoolChannelFragment != null) {
                            schoolChannelFragment.refreshPager();
                        }

                        // Refresh school news UI
                        if (schoolNewsFragment != null) {
                            schoolNewsFragment.refreshPager();
                        }
                    }

                    // Check unread school news.
                    // This newsList must be checked at every sync children, not just when hasChanged.
                    boolean hasNewSchoolNews = false;
                    // Each child's latest news timestamp is compared with the one stored for that
                    // child and then stored. For example, stored 100 and latest 150 show the
                    // indicator and store 150; the next sync with 150 is not greater, so no
                    // indicator.
                    for (int i = 0; i < newChildList.size(); i++) {
                        Child child = newChildList.get(i);

                        long timestamp = child.getLastestNews();
                        long lastLoginTimestamp = ParentApp.getInstance().getSchoolNewsTimestamp(child.getUserId());
                        if (timestamp > lastLoginTimestamp) {
                            hasNewSchoolNews = true;
                        }

                        // It must set to the latest timestamp
                        ParentApp.getInstance().setSchoolNewsTimestamp(child.getUserId(), timestamp);
                    }

                    // Set indicator
                    if (hasNewSchoolNews) {
                        showUnreadSchoolNewsIndicator();
                    }
                }

                // Dismissed only after all UI updates above have run.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int errorCode, String errDesc) {
                // Dismissal errors are caught so the error handling below still runs.
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Error code 13 closes the progress dialog and shows nothing.
                if (errorCode == 13) {
                    // No alert for error code 13
                } else {
                    // In the blocking case the only button is Retry, so the parent is held on this
                    // dialog until a load succeeds.
                    if (noChildAwareness) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            if (errorCode == -2) {
                                builder.setMessage(R.string.alert_get_children_server_no_response);
                            } else if (errorCode == -1) {
                                builder.setMessage(R.string.alert_network_error);
                            } else {
                                Logger.e("sync child error");
                                builder.setMessage(getString(R.string.alert_general_unknown_error, errorCode));
                            }
                            // Retry repeats the load with true, so an empty result after a retry
                            // still opens AddChildActivity.
                            builder.setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateChildren(true);
                                }
                            });
                            builder.setCancelable(false);
                            builder.create().show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Non-blocking case: -2 means no server response, -1 a network error,
                        // anything else goes to the general alert with the code and description.
                        if (errorCode == -2) {
                            ParentApp.showAlert(MainActivity.this, R.string.alert_get_children_server_no_response, false);
                        } else if (errorCode == -1) {
                            ParentApp.showAlert(MainActivity.this, R.string.alert_network_error, false);
                        } else {
                            ParentApp.showGeneralAlert(MainActivity.this, errorCode, errDesc, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Finds the School News row by its title, because its position depends on the permissions.
     */
    private void showUnreadSchoolNewsIndicator() {
        for (int i = 0; i < drawerItemList.size(); i++) {
            if (drawerItemList.get(i).titleResId == R.string.title_school_news) {
                // Value 1 makes the badge visible, and showText false leaves it blank, so it shows
                // as a dot without a number.
                drawerItemList.get(i).setIndicatorValue(1, R.drawable.bg_news_indicator, R.dimen.margin_drawer_item, false);
                break;
            }
        }
        ((BaseAdapter) drawerList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the drawer toggle adjust its icon to the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-notice and read-news results refresh their screens whatever the result code; the
        // other handled codes act only on RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ADD_CHILD) {
            if (resultCode == RESULT_OK) {
                updateChildren(false);
            }
        }
        else if (requestCode == REQUEST_CODE_CHANGE_PASSWORD) {
            if (resultCode == RESULT_OK) {
                ParentApp.showAlert(this, R.string.alert_change_password_success, false);
            }
        } else if (requestCode == REQUEST_CODE_SIGN_NOTICE) {
            // Refreshes only if the notices screen has been created.
            if(noticeFragment != null) {
                noticeFragment.refreshForRecentChange();
            }
        } else if (requestCode == REQUEST_CODE_SWITCH_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK from the switch-account flow sends the parent back to the login
                // screen.
                switchToLogin();
            }
        } else if (requestCode == REQUEST_CODE_READ_NEWS) {
            if (schoolNewsFragment != null) {
                schoolNewsFragment.refreshForRecentChange();
            }
        }
    }

    /**
     * Finishes this activity so back from the login screen does not return here.
     */
    private void switchToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismiss all the alert dialog which is going to be popup
        while (!dismissOnPauseList.isEmpty()) {
            // poll removes each dialog as it is dismissed, so it is dismissed only once.
            dismissOnPauseList.poll().dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(notificationReciver == null) {
            notificationReciver = new NotificationReceiver();
        }
        // Registered in onStart and removed in onStop, so notice broadcasts reach this activity
        // only while it is visible; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        registerReceiver(notificationReciver, new IntentFilter("org.lanvalix.mmct.parentapp.notice"),Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; the receiver object is reused across start and
        // stop cycles.
        if(notificationReciver != null) unregisterReceiver(notificationReciver);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so ParentApp stops calling into a destroyed activity.
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * One drawer row: its title resource, whether it stays highlighted after a click, and the
     * badge shown next to it.
     */
    private class DrawerItem {

        private int titleResId;
        /**
         * False only for the logout row, which the click listener unchecks again.
         */
        private boolean isCheckedState = true;
        /**
         * Zero or less hides the badge; a positive value shows it.
         */
        private int indicatorValue;
        private int indicatorBackgroundRes = R.drawable.bg_num_indicator;
        private boolean showText = true;
        /**
         * A dimension resource id used for both the badge's width and height.
         */
        private int size = R.dimen.width_drawer_indicator;

        public DrawerItem(int titleResId) {
            this.titleResId = titleResId;
        }

        public DrawerItem(int titleResId, boolean isCheckedState) {
            this.titleResId = titleResId;
            this.isCheckedState = isCheckedState;
        }

        public void setIndicatorValue(int indicatorValue) {
            this.indicatorValue = indicatorValue;
        }

        public void setIndicatorValue(int indicatorValue, int indicatorBackgroundRes, int size, boolean showText) {
            this.indicatorValue = indicatorValue;
            this.indicatorBackgroundRes = indicatorBackgroundRes;
            this.size = size;
            this.showText = showText;
        }
    }

    /**
     * Renders drawerItemList; it holds the activity's list instance, so changes there appear after
     * notifyDataSetChanged.
     */
    private class DrawerListAdapter extends BaseAdapter {
        private final Context context;
        private ArrayList<DrawerItem> drawerItemList;

        public DrawerListAdapter(Context context, ArrayList<DrawerItem> drawerItemList) {
            this.context = context;
            this.drawerItemList = drawerItemList;
        }

        @Override
        public int getCount() {
            return drawerItemList.size();
        }

        @Override
        public DrawerItem getItem(int position) {
            return drawerItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A constant id; rows are identified by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so every property below is set on each call to overwrite
            // the previous row's values.
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_drawer, null);
            }

            TextView tvDrawerItemTitle = (TextView) convertView.findViewById(R.id.textView_drawer_item_title);
            TextView tvDrawerItemIndicator = (TextView) convertView.findViewById(R.id.textView_drawer_item_indicator);

            DrawerItem drawerItem = getItem(position);

            // The same dimension sets width and height, so the badge is square.
            tvDrawerItemIndicator.setWidth((int) getResources().getDimension(drawerItem.size));
            tvDrawerItemIndicator.setHeight((int) getResources().getDimension(drawerItem.size));
            tvDrawerItemTitle.setText(drawerItem.titleResId);
            // A value of 0 hides the badge, so resetting to 0 removes it.
            tvDrawerItemIndicator.setVisibility(drawerItem.indicatorValue > 0 ? View.VISIBLE : View.GONE);
            if (drawerItem.showText) {
                tvDrawerItemIndicator.setText("" + drawerItem.indicatorValue);
            } else {
                tvDrawerItemIndicator.setText("");
            }

            tvDrawerItemIndicator.setBackgroundResource(drawerItem.indicatorBackgroundRes);
            return convertView;
        }
    }

    /**
     * Drops the cached notices or attendance fragment so a new instance is built, then closes the
     * drawer and selects the given drawer row. The index is a row of the filtered drawer list,
     * passed straight to onDrawerItemSelected.
     */
    private void recreateFragment(int recentFragmentIndex){
        switch (recentFragmentIndex){
            // Only 0 and 2 clear a cached fragment; other indices reuse it.
            case 0:
                noticeFragment = null;
                break;
            case 2:
                attendanceFragment = null;
                break;
            default:
                break;
        }

        // Closes the drawer if open, so the selected screen is not hidden behind it.
        if(drawerLayout.isDrawerOpen(mainDrawer)){
            drawerLayout.closeDrawer(mainDrawer);
        }
        drawerList.setItemChecked(recentFragmentIndex, true);
        // The row is checked first so the highlight matches the screen being opened.
        onDrawerItemSelected(recentFragmentIndex);
    }

    /**
     * Handles the app's notice broadcast while the activity is visible: a non-cancellable dialog
     * shows the notice, Open switches to its screen and Close may refresh the notices list.
     */
    class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if(intent.getAction().equals("org.lanvalix.mmct.parentapp.notice")) {
                String notice_title = intent.getStringExtra(NotificationMessage.notice_title.toString());
                // A missing title or content becomes an empty string so the dialog never gets null
                // text.
                notice_title = notice_title == null ? "" : intent.getStringExtra(NotificationMessage.notice_title.toString());
                String notice_content = intent.getStringExtra(NotificationMessage.notice_content.toString());
                notice_content = notice_content == null ? "" : intent.getStringExtra(NotificationMessage.notice_content.toString());

                final String serviceName = intent.getStringExtra(NotificationMessage.service_name.toString());
                // Kept in activity fields, so a dialog already on screen opens with the newest
                // broadcast's ids.
                studentId = intent.getStringExtra(NotificationMessage.student_id.toString());
                noticeTypeId = intent.getStringExtra(NotificationMessage.notice_typeid.toString());
                noticeId = intent.getStringExtra(NotificationMessage.notice_id.toString());
                // A visible dialog is updated in place. Its buttons keep the service name from the
                // broadcast that first built it, while the ids come from the fields.
                if(mDialog != null && mDialog.isShowing()) {
                    mDialog.setTitle(notice_title);
                    mDialog.setMessage(notice_content);
                } else {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(context)
                            .setTitle(notice_title)
                            .setMessage(notice_content)
                            .setPositiveButton(R.string.notification_dialog_open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Writes the notice details into the activity's own intent;
                                    // updateChildren reads the service name from that intent when
                                    // choosing a first screen.
                                    getIntent().putExtra(NotificationMessage.student_id.toString(), studentId);
                                    getIntent().putExtra(NotificationMessage.notice_typeid.toString(), noticeTypeId);
                                    getIntent().putExtra(NotificationMessage.service_name.toString(), serviceName);

                                    // Without a service name the notice is opened (row 0); with
                                    // one, row 2 (attendance) is opened.
                                    int drawerItemIndex = 0;

                                    if(!TextUtils.isEmpty(serviceName))
                                        drawerItemIndex = 2;

                                    // Rebuilds the target fragment rather than reusing the cached
                                    // one.
                                    recreateFragment(drawerItemIndex);
                                }
                            })
                            .setNegativeButton(R.string.notification_dialog_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Read when the button is pressed, so it reflects the screen
                                    // selected at that moment.
                                    int selectedDrawerItemPosition = drawerList.getCheckedItemPosition();

                                    // Refresh the notices if they are currently shown
                                    if(TextUtils.isEmpty(serviceName) && selectedDrawerItemPosition == 0 && noticeFragment != null) {
                                        noticeFragment.refreshForRecentChange();
                                    }

                                    DialogUtils.dismiss(mDialog);
                                }
                            });

                    // Only the two buttons close the dialog.
                    mBuilder.setCancelable(false);

                    mDialog = mBuilder.create();
                    mDialog.show();
                }
            }
        }
    }

    /**
     * Turns off ParentApp's session renewal and shows a dialog whose only button logs in again
     * with the saved credentials. Success turns renewal back on; failure shows this dialog again,
     * so it repeats until a login succeeds. The dialog is queued so onPause dismisses it.
     */
    private void onRenewLoginSessionFailure() {
        // Stays off until a manual retry succeeds.
        ParentApp.getInstance().setIsRenewTaskEnabled(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_renew_session_failure);
        builder.setPositiveButton(R.string.dialog_renew_session_failure_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.this, null, null, true, false);
                progressDialog.setContentView(R.layout.progressdialog);

                Parent parent = ParentApp.getInstance().getMyself();
                // Passes the saved name, password and Google-account flag with an empty third
                // argument.
                ParentApp.getPortalAdapter().login(parent.getLoginName(), parent.getPassword(), "", parent.isGoogleAccount(), new PortalAdapter.PortalCallback<Parent>() {
                    @Override
                    public void onSuccess(Parent obj) {
                        ParentApp.getInstance().setIsRenewTaskEnabled(true);
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errDesc) {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Recursion here shows a new retry dialog after each failed attempt.
                            onRenewLoginSessionFailure();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        // Queued before showing so onPause can dismiss it.
        dismissOnPauseList.offer(alertDialog);
        alertDialog.show();
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // A failed renewal blocks the parent with the retry dialog.
        if (!success) {
            onRenewLoginSessionFailure();
        } else {
            // The children and pages are only reloaded when the renewal came with the app's resume.
            if (isAppResume) {

                // True means an empty children list opens AddChildActivity again, and load errors
                // show the blocking retry dialog.
                updateChildren(true);

                if (noticeFragment != null) {
                    noticeFragment.refreshForRecentChange();
                }

                if (calendarFragment != null) {
                    calendarFragment.refreshForRecentChange();
                }

                if (homeworkFragment != null) {
                    homeworkFragment.refreshForRecentChange();
                }

                if (paymentHistoryFragment != null) {
                    paymentHistoryFragment.refreshForRecentChange();
                }

                if (schoolChannelFragment != null) {
                    schoolChannelFragment.refreshForRecentChange();
                }
            }
        }
    }

    @Override
    public void onNoRelation(Child child) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Names the child when one is given; a null child gets the message without a name.
        builder.setMessage(child == null ? getString(R.string.dialog_no_relation_no_name) : getString(R.string.dialog_no_relation, child.getName()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // ParentApp decides how the upgrade dialog looks; the flag says whether the upgrade is
        // forced.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
