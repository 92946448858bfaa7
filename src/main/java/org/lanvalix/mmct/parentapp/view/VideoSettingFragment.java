/*
 * Settings screen fragment for video playback: it shows the current image disk cache size, lets
 * the user pick a video quality, toggles whether cellular data may be used, and clears the stored
 * search history. onCreateView reads the saved values from the default SharedPreferences into
 * fields and views, and onClick dispatches each row tap to a dialog whose confirm handler writes
 * the new value back and updates the view. The fields mirror the stored values so later dialogs
 * can preselect and compare against them without rereading preferences.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.utils.GlideCacheUtil;

public class VideoSettingFragment extends Fragment implements View.OnClickListener {
    private TextView tvCacheSize;
    private TextView tvVideoQuality;
    /**
     * Labels loaded from the video_quality_array resource; an entry's index is what gets stored as
     * the quality setting.
     */
    private String[] mVideoQuality;
    /**
     * Index into mVideoQuality of the current choice, kept in step with the
     * "video.setting.quality" preference.
     */
    private int mQualityPosition;
    private Switch switchCellular;
    /**
     * Current cellular permission, kept in step with the "video.setting.Cellular" preference and
     * the switch state.
     */
    private boolean mIsOn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment for the host activity's options menu callbacks.
        setHasOptionsMenu(true);
    }

    /**
     * Load and save both go through this helper, so every setting key lands in the same default
     * preferences file.
     */
    private SharedPreferences getDefalutPreference() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The size is measured once per view creation, so it only changes on screen after a
        // rebuild or the clear-cache action below.
        String cacheSize = GlideCacheUtil.getInstance().getCacheSize(getActivity());
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.fragment_video_setting, null);
        tvCacheSize = (TextView) view.findViewById(R.id.tv_cache_size);
        tvVideoQuality = (TextView) view.findViewById(R.id.tv_video_quality);
        switchCellular = (Switch) view.findViewById(R.id.switch_cellular);

        view.findViewById(R.id.rl_video_quality).setOnClickListener(this);
        view.findViewById(R.id.rl_use_cellular).setOnClickListener(this);
        view.findViewById(R.id.rl_clean_cache).setOnClickListener(this);
        view.findViewById(R.id.rl_video_clean_search_record).setOnClickListener(this);

        // The label text and the size are joined with the size in parentheses, e.g. label "L" and
        // size "5MB" give "L(5MB)".
        tvCacheSize.setText(String.format("%s(%s)", getResources().getString(R.string.label_clean_cache), cacheSize));

        mVideoQuality = getResources().getStringArray(R.array.video_quality_array);
        // With nothing saved yet the index is 0, which selects the first quality entry.
        mQualityPosition = getDefalutPreference().getInt("video.setting.quality", 0);
        // Cellular use defaults to allowed when nothing has been saved.
        mIsOn = getDefalutPreference().getBoolean("video.setting.Cellular", true);

        // The stored index is used directly as the array index for the label.
        tvVideoQuality.setText(mVideoQuality[mQualityPosition]);
        switchCellular.setChecked(mIsOn);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A BaseActivity host exposes its own title view and support action bar; any other host
        // gets the framework action bar set to standard navigation with the title shown.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).tvActionBarTitle.setText(R.string.title_video_setting);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
            getActivity().getActionBar().setTitle(R.string.title_video_setting);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_video_quality:
                // The list opens with the current choice checked; tapping an item saves it at once
                // and closes the dialog, while the negative button closes without changing
                // anything.
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(mVideoQuality, mQualityPosition, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tvVideoQuality.setText(mVideoQuality[which]);
                                mQualityPosition = which;
                                // commit writes synchronously, so the value is on disk before the
                                // dialog goes away.
                                getDefalutPreference().edit().putInt("video.setting.quality", which).commit();
                                dialog.dismiss();
                            }
                        }).setTitle(R.string.label_video_quality)
                        .setNegativeButton(R.string.common_button_text_no, null)
                        .show();

                break;
            case R.id.rl_use_cellular:
                // Switching off happens immediately, but switching on needs the user to confirm in
                // a dialog first.
                if (mIsOn) {
                    // The assignment sets the field to false and passes that same value to the
                    // switch, keeping field, view and preference in step.
                    switchCellular.setChecked(mIsOn = false);
                    getDefalutPreference().edit().putBoolean("video.setting.Cellular", mIsOn).commit();
                } else {
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle(R.string.enable_cellular_dialog_title)
                            .setMessage(R.string.enable_cellular_dialog_message)
                            .setPositiveButton(R.string.enable_cellular_dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only the positive button turns cellular on; the negative
                                    // button leaves the field, switch and preference unchanged.
                                    switchCellular.setChecked(mIsOn = true);
                                    getDefalutPreference().edit().putBoolean("video.setting.Cellular", mIsOn).commit();
                                }
                            })
                            .setNegativeButton(R.string.enable_cellular_dialog_no, null)
                            .show();
                }
                break;
            case R.id.rl_clean_cache:

                new android.app.AlertDialog.Builder(getActivity()).
                        setTitle(R.string.label_clean_cache).
                        setMessage(getActivity().getString(R.string.clear_cache_dialog_message)).
                        setPositiveButton(R.string.common_button_text_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {

                                        GlideCacheUtil.getInstance().clearImageDiskCache(getActivity());
                                        // The label is set to "0B" directly instead of measuring
                                        // the cache again after clearing.
                                        tvCacheSize.setText(String.format("%s(%s)", getResources().getString(R.string.label_clean_cache), "0B"));
                                        ParentApp.showAlert(getActivity(), R.string.clear_cache_success_message, false);
                                    }
                                }).
                        setNegativeButton(R.string.common_button_text_no, null).
                        show();
                break;
            case R.id.rl_video_clean_search_record:
                new android.app.AlertDialog.Builder(getActivity()).
                        setTitle(R.string.label_clean_search_record).
                        setMessage(R.string.clear_history_dialog_message).
                        setPositiveButton(R.string.common_button_text_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Removes only the "search_history" key; the video quality
                                        // and cellular settings in the same file are kept.
                                        PreferenceManager.getDefaultSharedPreferences(ParentApp.getAppCtx()).edit().remove("search_history").commit();
                                        ParentApp.showAlert(getActivity(), R.string.clear_history_success_message, false);
                                    }
                                }).
                        setNegativeButton(R.string.common_button_text_no, null).
                        show();
                break;
        }
    }
}
