/*
 * Shows the settings page and routes each row click either to a sub-fragment swapped into
 * content_frame or to another activity. The children and video sub-fragments are created on first
 * click and kept in fields, so later clicks reuse the same instances. The children fragment gets
 * the change listener supplied through the constructor. The video row is only shown and wired up
 * when at least one child holds the campus_tv permission, and onResume resets the action bar
 * whenever the page comes back.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pccw.hktedu.parentapp.R;

import java.util.List;

import org.lanvalix.mmct.parentapp.ChangePasswordActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.UserAccountActivity;
import org.lanvalix.mmct.parentapp.model.Child;

public class SettingFragment extends Fragment implements View.OnClickListener {
    // listener to notify when children's setting change
    private ChildrenSettingFragment.ChildrenSettingFragmentListener childrenChangeListener;
    private RelativeLayout rlChildrenSetting;
    private ChildrenSettingFragment childrenFragment;

    private VideoSettingFragment videoSettingFragment;

    public SettingFragment() {

    }

    public SettingFragment(ChildrenSettingFragment.ChildrenSettingFragmentListener childrenChangeListener) {
        this.childrenChangeListener = childrenChangeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //add menu item
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting, null);
        root.findViewById(R.id.rl_notification_setting).setOnClickListener(this);

        rlChildrenSetting = (RelativeLayout) root.findViewById(R.id.rl_children_setting);
        rlChildrenSetting.setOnClickListener(this);

        // add user account for android
        root.findViewById(R.id.rl_user_account).setOnClickListener(this);
        // add password change for android
        root.findViewById(R.id.rl_password_setting).setOnClickListener(this);
        // Scans the children until the first one with the campus_tv permission; a null list or no
        // match leaves the video row untouched.
        boolean hasCampusTv = false;
        List<Child> children = ParentApp.getInstance().getChildren();

        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).hasPermission("campus_tv")) {
                    hasCampusTv = true;
                    break;
                }
            }
        }
        if (hasCampusTv) {
            View rlVideoSetting = root.findViewById(R.id.rl_video_setting);
            rlVideoSetting.setVisibility(View.VISIBLE);
            rlVideoSetting.setOnClickListener(this);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Remove tab bar and show default title
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setTitle(R.string.title_setting);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_children_setting:
                // The children fragment is created once and then reused, and the listener is
                // attached only at creation.
                if (childrenFragment == null) {
                    childrenFragment = new ChildrenSettingFragment();
                    if (childrenChangeListener != null)
                        childrenFragment.setChildrenSettingFragmentListener(childrenChangeListener);
                }

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replacing content_frame and adding to the back stack lets Back return to this
                // page. commitAllowingStateLoss lets the commit go through even after state has
                // been saved, at the cost of losing the change on restore.
                transaction.replace(R.id.content_frame, childrenFragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                break;
            case R.id.rl_video_setting:
                if (videoSettingFragment == null) {
                    videoSettingFragment = new VideoSettingFragment();
                }
                fragmentManager = getFragmentManager();
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, videoSettingFragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                break;
            case R.id.rl_notification_setting:
                // Opens the system app details screen for this app's own package.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
                break;
            case R.id.rl_password_setting:
                Intent changePasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
                // Started from the activity, so results for codes 2000 and 6000 arrive in the
                // activity's onActivityResult, not in this fragment's.
                getActivity().startActivityForResult(changePasswordIntent, 2000);
                break;
            case R.id.rl_user_account:
                Intent userAccountIntent = new Intent(getActivity(), UserAccountActivity.class);
                getActivity().startActivityForResult(userAccountIntent, 6000);
                break;
            default:
                break;
        }
    }

}
