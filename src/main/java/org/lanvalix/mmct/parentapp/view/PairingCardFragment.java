/*
 * Hosts one pairing page per child in a pager and supplies the click handling for each page. The
 * add/remove button either confirms and asks the listener for a payment token using the school's
 * stored auth, or unregisters the child's recurrent token through the portal. The unregister path
 * updates ParentApp's pairing status, keyed by school code, and then redraws pages through
 * refreshForRecentChange. The pairing path only disables the button; pages learn its result
 * through the payment callbacks of PairingCardChildView.
 */
package org.lanvalix.mmct.parentapp.view;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.TooltipsActivity;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.TngAuth;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

public class PairingCardFragment extends BasePagerFragment {
    /**
     * Set only by the one-argument constructor; it stays null when the no-argument constructor is
     * used, which is the one Android calls when it recreates a fragment.
     */
    private PairingCardFragmentListener listener;

    public PairingCardFragment() {
    }

    /**
     * Token requests go only to this listener, so pairing can start only on an instance built with
     * this constructor.
     */
    @SuppressLint("ValidFragment")
    public PairingCardFragment(PairingCardFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Shows the pairing title with up navigation in the activity's action bar.
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActivity().getActionBar().setTitle(R.string.label_pairing_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Help opens the tooltips screen with type activity.
            case R.id.action_activities_help:
                Intent intent = new Intent(getActivity(), TooltipsActivity.class);
                intent.putExtra("key.tooltips.type", "activity");
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public SwipeRefreshChildView makeChildView(final Child child) {
        // School code and user id are captured once per page for use in its click callbacks.
        final String sCode = CommonUtils.subSchoolCode(child.getSchoolUrl());
        final int studentId = child.getUserId();
        return new PairingCardChildView(getActivity(), child, new PairingCardChildView.PairingCardChildViewListener() {
            @Override
            public void onViewRequest(Child child, View v) {
                switch (v.getId()) {
                    case R.id.button_more_info:
                        Uri webpage = Uri.parse(getResources().getString(R.string.url_tapngo_link));
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(intent);
                        break;
                    case R.id.button_add_remove_card:
                        // Absence from the shared pairing status means not paired, so the button
                        // starts pairing; otherwise it removes the card.
                        if (!ParentApp.getInstance().getPairingStatus().contains(sCode)) {

                            DialogUtils.getConfirmDialog(getActivity(), getString(R.string.action_open_reminder),
                                    null,
                                    new String[]{getString(R.string.action_cancel),
                                            getString(R.string.action_open)},
                                    new DialogUtils.OptionClickListener[]{
                                            new DialogUtils.OptionClickListener() {
                                                @Override
                                                public void onOptionButtonClick(Dialog dialog, View view) {
                                                    DialogUtils.dismiss(dialog);
                                                }
                                            }, new DialogUtils.OptionClickListener() {
                                        @Override
                                        public void onOptionButtonClick(Dialog dialog, View view) {
                                            // The token request needs the school's auth, stored in
                                            // the pairing info map by the page's refresh; without
                                            // a listener or an auth no request is sent.
                                            if (listener != null) {
                                                TngAuth tngAuth = (TngAuth) ParentApp.getInstance().getPairingInfoMap().get(sCode);
                                                if (tngAuth != null)
                                                    listener.getPaymentToken(tngAuth.getAppId(), tngAuth.getAppKey(),
                                                            tngAuth.getPublicKey(), "HKD", getResources().getString(R.string.payment_pairing_remark), studentId);
                                            }
                                            // The button is disabled even when no request was
                                            // sent; the page re-enables it in changeUI, on payment
                                            // failure or on a failed refresh.
                                            v.setEnabled(false);
                                            DialogUtils.dismiss(dialog);
                                        }
                                    }}).show();
                        } else {
                            // Indeterminate and not cancelable, so each callback below must
                            // dismiss it.
                            final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, null,
                                    true, false);
                            dialog.setContentView(R.layout.progressdialog);
                            ParentApp.getPortalAdapter().unregistrationRecurrentToken(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                                @Override
                                public void onSuccess(String o) {
                                    ParentApp.getInstance().removePairingStatus(sCode);
                                    refreshForRecentChange();
                                    DialogUtils.dismiss(dialog);
                                }

                                @Override
                                public void onFailure(int errorCode, String errorDesc) {
                                    DialogUtils.dismiss(dialog);
                                    if (errorCode == -2) {
                                        ParentApp.showAlert(getActivity(), R.string.alert_server_no_response, false);
                                    } else if (errorCode == -1) {
                                        ParentApp.showAlert(getActivity(), R.string.alert_network_error, false);
                                    } else if (errorCode == 1003) {
                                        // 1003 is handled like success: status removed and pages
                                        // redrawn, plus an extra alert.
                                        ParentApp.getInstance().removePairingStatus(sCode);
                                        refreshForRecentChange();
                                        ParentApp.showAlert(getActivity(), R.string.alert_no_token, true);
                                    } else {
                                        ParentApp.showGeneralAlert(getActivity(), errorCode, errorDesc, false);
                                    }
                                }
                            });


                        }
                        break;
                }
            }

            @Override
            public void onLoaded() {
            }

            @Override
            public void onAllViewRefreshForRecentChange() {
                refreshForRecentChange();
            }
        });
    }

    /**
     * Returns the page at the pager's current position, or null when the adapter has none there;
     * the cast relies on every page coming from makeChildView.
     */
    public PairingCardChildView getCurrentChildView() {
        int i = viewPager.getCurrentItem();
        ChildViewPagerAdapter pagerAdapter = (ChildViewPagerAdapter) viewPager.getAdapter();
        if (pagerAdapter.getItem(i) != null)
            return (PairingCardChildView) pagerAdapter.getItem(i);
        else
            return null;
    }

    /**
     * Implemented by the host to start a payment request; this fragment passes the school's app
     * id, key and public key, currency HKD, a pairing remark as reference and the child's user id.
     */
    public interface PairingCardFragmentListener {
        void getPaymentToken(String appId, String appKey, String publicKeyString, String currencyCode, String referenceId, int userId);

    }
}
