/*
 * Builds the teacher settings screen: it inflates a layout of setting rows, shows or hides rows
 * based on the signed-in user's permissions and role, and routes each row tap through one onClick
 * switch keyed by view id. The notification row opens the system's app details page. The password
 * and user-account rows are launched through the host activity for a result. The video row, wired
 * only for users with "campus_tv", opens its own screen.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ChangePasswordActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.UserAccountActivity;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.teacher.VideoSettingActivity;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class SettingFragment extends BaseFragment implements View.OnClickListener{

    @Override
    public SwipeRefreshChildView makeChildView(Child child){
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_teacher, null);
        rootView.findViewById(R.id.rl_notification_setting).setOnClickListener(this);
        RelativeLayout ryPasswordSetting = (RelativeLayout)rootView.findViewById(R.id.rl_password_setting);
        ryPasswordSetting.setOnClickListener(this);
        RelativeLayout ryUserAccount = (RelativeLayout)rootView.findViewById(R.id.rl_user_account);
        ryUserAccount.setOnClickListener(this);

        Parent myself = ParentApp.getInstance().getMyself();
        // Users holding the "google_own" permission never see the password row; everyone else
        // does.
        ryPasswordSetting.setVisibility(myself.hasPermission("google_own") ? View.GONE : View.VISIBLE);
        // The user-account row is shown only when the role equals the teacher role.
        ryUserAccount.setVisibility(myself.getRole().equals(ParentApp.RoleType.teacher) ? View.VISIBLE : View.GONE);

        // Without "campus_tv" the video row keeps the visibility set in the layout and gets no
        // click listener, so its taps never reach onClick.
        if(myself.hasPermission("campus_tv")){
            View rlVideoSetting = rootView.findViewById(R.id.rl_video_setting);
            rlVideoSetting.setVisibility(View.VISIBLE);
            rlVideoSetting.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.rl_notification_setting:
                // Opens the system details page for this app, addressed by a URI made of
                // "package:" followed by the app's package name.
                startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:"+getActivity().getPackageName())));
                break;
            case R.id.rl_password_setting:
                intent = new Intent(getActivity(), ChangePasswordActivity.class);
                // Started on the host activity, so the result arrives in that activity's
                // onActivityResult under request code 2000, not in this fragment.
                getActivity().startActivityForResult(intent, 2000);
                break;
            case R.id.rl_user_account:
                intent = new Intent(getActivity(), UserAccountActivity.class);
                // Launched the same way as the password row, with request code 6000 so the
                // activity can tell the two results apart.
                getActivity().startActivityForResult(intent, 6000);
                break;
            case R.id.rl_video_setting:
                // Started from the fragment itself with no result expected.
                startActivity(new Intent(getActivity(), VideoSettingActivity.class));
                break;
            default:
                break;
        }
    }
}
