/*
 * Shows, for one child, whether the child's school supports card pairing through the payment SDK
 * and whether a card is already paired, and lets the parent start or undo pairing. A refresh asks
 * the portal for the school's payment credentials and stores them in the app-wide ParentApp state
 * under the school code. It then checks token status and rebuilds the UI from that shared state.
 * Button clicks are not handled here but forwarded to the listener. Payment results arrive through
 * the pairing-card callbacks and either show an error dialog or register the returned recurrent
 * token.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hktpayment.tapngosdk.TapNGoPayResult;
import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.MyTapNGoCardActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.TngAuth;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.portal.ServerClient;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

public class PairingCardChildView extends SwipeRefreshChildView implements View.OnClickListener, MyTapNGoCardActivity.PairingCardListener {
    private static final String TAG = "PairingCardChildView";

    /**
     * Receives forwarded button clicks, completion of a load and requests to redraw all pages.
     */
    private PairingCardChildViewListener listener;
    private Button learnMoreBtn, operationBtn;
    private Child child;
    /**
     * School code cut from the child's school URL; it is the key used to read and write this
     * school's entries in ParentApp's pairing info map and pairing status.
     */
    private String mSchoolCode;
    private ImageView imageCard;
    private TextView textviewReminder1, textviewReminder2;
    private RelativeLayout layer2;

    public PairingCardChildView(Context context, Child child, PairingCardChildViewListener listener) {
        super(context, child);
        this.listener = listener;
        this.child = child;
        mSchoolCode = CommonUtils.subSchoolCode(child.getSchoolUrl());

        // Pull-to-refresh reruns the same two-step portal query that the constructor starts.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PairingCardChildView.this.refresh();
            }
        });

        // Loads state at once so the page fills without a manual swipe.
        refresh();
    }

    @Override
    protected View onCreateEmbeddedView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_pairing_card, null);
        learnMoreBtn = (Button) view.findViewById(R.id.button_more_info);
        operationBtn = (Button) view.findViewById(R.id.button_add_remove_card);
        imageCard = (ImageView) view.findViewById(R.id.image_card);
        textviewReminder1 = (TextView) view.findViewById(R.id.textview_reminder1);
        textviewReminder2 = (TextView) view.findViewById(R.id.textview_reminder2);
        layer2 = (RelativeLayout) view.findViewById(R.id.layer2);

        // Both buttons share this view as click listener; onClick does not tell them apart but
        // forwards the clicked view, and the listener switches on its id.
        operationBtn.setOnClickListener(this);
        learnMoreBtn.setOnClickListener(this);
        return view;
    }

    /**
     * Rebuilds every widget's state from ParentApp alone, so it can run after any change to the
     * shared pairing data. It re-enables the operation button first, undoing the disable set when
     * a pairing request was started.
     */
    private void changeUI() {
        operationBtn.setEnabled(true);
        // The school counts as using the payment service only when a non-null auth entry is stored
        // for its code; no entry, or a null value, gives the not-using layout.
        boolean isUsingTng = ParentApp.getInstance().getPairingInfoMap().get(mSchoolCode) != null;
        if (isUsingTng) {
            // Example: auth entry present and code absent from pairing status gives the add-card
            // label, reminder 1 and layer 2 shown and the card image hidden; once the code is in
            // the status, the remove-card label, the card image and a success text naming the
            // school (Chinese or English name by locale) are shown instead.
            boolean isPairing = ParentApp.getInstance().getPairingStatus().contains(mSchoolCode);
            operationBtn.setText(isPairing? R.string.action_remove_card: R.string.action_add_card);
            textviewReminder2.setText(isPairing ? getResources().getString(R.string.hint_add_card_successfully_reminder0,
                    CommonUtils.isZh() ? child.getSchoolCname(): child.getSchoolEname())
                    : getResources().getString(R.string.hint_add_card_reminder2));
            operationBtn.setVisibility(View.VISIBLE);
            imageCard.setVisibility(isPairing ? View.VISIBLE: View.GONE);
            textviewReminder1.setVisibility(isPairing ?  View.GONE: View.VISIBLE);
            textviewReminder2.setVisibility(View.VISIBLE);
            layer2.setVisibility(isPairing? View.GONE: View.VISIBLE);
        }else{
            // Without auth the operation button is hidden, so pairing cannot be started for this
            // school.
            textviewReminder2.setText(R.string.hint_not_using_tng);
            layer2.setVisibility(View.GONE);
            textviewReminder2.setVisibility(View.VISIBLE);
            operationBtn.setVisibility(View.GONE);
            imageCard.setVisibility(View.GONE);
            textviewReminder1.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        // The spinner stays on until a callback below turns it off; each success and failure path
        // does so.
        setRefreshing(true);
        ParentApp.getPortalAdapter().querySchoolTngAuth(child.getUserId(),
                ServerClient.getQuerySchoolTngAuthApiUsername(), ServerClient.getQuerySchoolTngAuthApiPassword(),
                new PortalAdapter.PortalCallback<TngAuth>() {
                    @Override
                    public void onSuccess(TngAuth tngAuth) {
                        // Storing the school code and auth before the token check means changeUI
                        // in either inner callback sees this school as using the service.
                        ParentApp.getInstance().addPairingSchoolCode(mSchoolCode);
                        ParentApp.getInstance().addPairingApiKey(mSchoolCode, tngAuth);

                        // Second step: the returned student list replaces the shared pairing
                        // status, and changeUI runs after that update so the button label matches
                        // it; onLoaded fires before the update.
                        ParentApp.getPortalAdapter().checkTokenStatus(new PortalAdapter.PortalCallback<String>() {
                            @Override
                            public void onSuccess(String studentList) {
                                listener.onLoaded();
                                ParentApp.getInstance().updatePairingStatus(studentList);
                                changeUI();
                                setRefreshing(false);
                            }

                            @Override
                            public void onFailure(int errorCode, String errorDesc) {
                                // The UI is still rebuilt from whatever status was stored earlier,
                                // then the error is shown: -2 and -1 map to fixed server and
                                // network alerts, any other code to a general alert with the
                                // server's text.
                                changeUI();
                                setRefreshing(false);
                                if(errorCode == -2){
                                    ParentApp.showAlert(getContext(), R.string.alert_server_no_response, false);
                                }else if(errorCode == -1){
                                    ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                                }else {
                                    ParentApp.showGeneralAlert(getContext(), errorCode, errorDesc, false);
                                }
                            }
                        });
                    }
                    @Override
                    public void onFailure(int errorCode, String errorDesc) {
                        setRefreshing(false);
                        // For 1009 no alert is shown; the UI is rebuilt only when no auth was ever
                        // stored for this school, so an earlier successful load keeps its layout.
                        if (errorCode == 1009) {
                            if (!ParentApp.getInstance().getPairingInfoMap().containsKey(mSchoolCode))
                                changeUI();
                        }else if(errorCode == -2){
                            ParentApp.showAlert(getContext(), R.string.alert_server_no_response, false);
                        }else if(errorCode == -1){
                            ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                        }else {
                            ParentApp.showGeneralAlert(getContext(), errorCode, errorDesc, false);
                        }
                        // Re-enabled on every failure because changeUI, which would also enable
                        // it, does not run on most of these paths.
                        operationBtn.setEnabled(true);
                    }
                });
    }

    @Override
    public void refreshForRecentChange() {
        if (!operationBtn.isEnabled())
            operationBtn.setEnabled(true);
        changeUI();
    }

    @Override
    public void onClick(View v) {
        if (listener != null && child != null) {
            listener.onViewRequest(child, v);
        }
    }

    @Override
    public void onPaymentFailCall(TapNGoPayResult tapNGoPayResult) {
        operationBtn.setEnabled(true);
        if (tapNGoPayResult != null && tapNGoPayResult.getResultCode() != null) {
            String pairingErrorMsg;
            String[] btnText = null;
            DialogUtils.OptionClickListener[] buttonTextListener = null;
            if (tapNGoPayResult.getResultCode().equals("SS200")) {
                pairingErrorMsg = getResources().getString(R.string.hint_not_install_tng);
                btnText = new String[]{getContext().getString(R.string.action_not_now), getContext().getString(R.string.action_continue)};
                buttonTextListener = new DialogUtils.OptionClickListener[]{
                        new DialogUtils.OptionClickListener() {
                            @Override
                            public void onOptionButtonClick(Dialog dialog, View view) {
                                DialogUtils.dismiss(dialog);
                                // Choosing not now asks the host to redraw every page from shared
                                // state.
                                listener.onAllViewRefreshForRecentChange();
                            }
                        }, new DialogUtils.OptionClickListener() {
                    @Override
                    public void onOptionButtonClick(Dialog dialog, View view) {
                        // If no app can open the store link the exception is ignored and the
                        // dialog is still dismissed.
                        try {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.hktpayment.tapngo")));
                        } catch (ActivityNotFoundException anfe) {

                        }
                        DialogUtils.dismiss(dialog);
                    }
                }
                };
            } else {
                if (tapNGoPayResult.getResultCode().equals("SA500") || tapNGoPayResult.getResultCode().equals("SS400")) { //Tng no activate
                    pairingErrorMsg = getResources().getString(R.string.alert_tng_not_activate);
                }else if(tapNGoPayResult.getResultCode().equals("SA001")){
                    pairingErrorMsg = getResources().getString(R.string.alert_tng_pairing_incomplete);
                }else{
                    pairingErrorMsg = getResources().getString(R.string.alert_tng_pairing_unknown_error, tapNGoPayResult.getResultCode());
                }
            }

            // Every branch except SS200 leaves both arrays null, so they default to a single OK
            // button that only dismisses.
            if (btnText == null)
                btnText = new String[]{getContext().getString(android.R.string.ok)};
            if (buttonTextListener == null) {
                buttonTextListener = new DialogUtils.OptionClickListener[]{
                        new DialogUtils.OptionClickListener() {
                            @Override
                            public void onOptionButtonClick(Dialog dialog, View view) {
                                DialogUtils.dismiss(dialog);
                            }
                        }
                };
            }

            DialogUtils.getConfirmDialog(getContext(), pairingErrorMsg,
                    null, btnText, buttonTextListener).show();
        } else { // Unknown
            ParentApp.showGeneralAlert(getContext(), 0, "", false);
        }
    }

    @Override
    public void onPaymentSuccessCall(TapNGoPayResult tapNGoPayResult) {
        // Only a non-empty recurrent token is registered; an empty or null one leaves state
        // unchanged and shows nothing.
        if (!TextUtils.isEmpty(tapNGoPayResult.getRecurrentToken()))
            ParentApp.getPortalAdapter().registrationRecurrentToken(
                    tapNGoPayResult.getRecurrentToken(), child.getUserId(),
                    new PortalAdapter.PortalCallback<String>() {
                        @Override
                        public void onSuccess(String o) {
                            // Marking the school paired before notifying makes every page's
                            // changeUI show the remove-card layout.
                            ParentApp.getInstance().addPairingStatus(mSchoolCode);
                            listener.onAllViewRefreshForRecentChange();
                        }

                        @Override
                        public void onFailure(int errorCode, String errorDesc) {
                            if (errorCode == -2) {
                                ParentApp.showAlert(getContext(), R.string.alert_server_no_response, false);
                            } else if (errorCode == -1) {
                                ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                            } else if (errorCode == 1001) {
                                ParentApp.showGeneralAlert(getContext(), errorCode, errorDesc, false);
                                ParentApp.getInstance().addPairingStatus(mSchoolCode);
                                listener.onAllViewRefreshForRecentChange();
                            } else {
                                ParentApp.showGeneralAlert(getContext(), errorCode, errorDesc, false);
                            }
                        }
                    });
    }

    /**
     * Callbacks to the hosting fragment: forwarded clicks, completion of a successful load, and a
     * request to redraw every page after shared pairing state changed.
     */
    public interface PairingCardChildViewListener {
        void onViewRequest(Child child, View v);

        void onLoaded();

        void onAllViewRefreshForRecentChange();
    }
}
