/*
 * Hosts a card-pairing fragment on a payment SDK's base activity and relays payment requests and
 * results between them. When the fragment asks for a payment token, the portal adapter is asked
 * for a trade id for the chosen child; a non-empty id becomes a recurrent payment passed to
 * doPayment, and a failure shows an alert chosen by error code. The SDK then calls onPaymentFail
 * or onPaymentSuccess, which find the fragment by tag and hand the result to its current child
 * view. It registers with the app as a listener in onCreate, removes itself in onDestroy, and
 * closes on a failed session renewal or a lost child relation.
 */
package org.lanvalix.mmct.parentapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.hktpayment.tapngosdk.TapNGoPayResult;
import com.hktpayment.tapngosdk.TapNGoPayment;
import com.hktpayment.tapngosdk.TapNGoPaymentActivity;
import com.hktpayment.tapngosdk.TapNGoSdkSettings;
import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.view.PairingCardFragment;

public class MyTapNGoCardActivity extends TapNGoPaymentActivity implements ParentApp.ParentAppListener, PairingCardFragment.PairingCardFragmentListener {

	/**
	 * ISO 4217 code for Hong Kong dollars.
	 */
	public static final String CURRENCY = "HKD";

    /**
     * Tag under which onCreate adds the fragment and under which the payment callbacks look it up
     * again.
     */
    private static final String PAIRING_CARD_FRAGMENT_TAG = "pairing.card.fragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ParentApp.getInstance().addListener(this);
		setContentView(R.layout.activity_my_card);
        PairingCardFragment pairingCardFragment = new PairingCardFragment(this);
        // The tag lets onPaymentFail and onPaymentSuccess find this fragment later. replace drops
        // a fragment restored from saved state, which has lost its listener.
        // commitAllowingStateLoss avoids an exception if state was already saved.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, pairingCardFragment, PAIRING_CARD_FRAGMENT_TAG).commitAllowingStateLoss();
	}
	
	@Override
	public void getPaymentToken(final String appId, final String apiKey, final String publicKey, final String currency, final String remark, int childIndex) {
		Log.d(getClass().getSimpleName(), "isSandboxModeEnabled : " + TapNGoSdkSettings.isSandboxModeEnabled());
        ParentApp.getPortalAdapter().getMerTradeID(childIndex, new PortalAdapter.PortalCallback<String>() {
            @Override
            public void onSuccess(String responseBody) {
                // A null or empty response is dropped silently: no payment starts and no alert is
                // shown.
                if (!TextUtils.isEmpty(responseBody)) {
                    Log.d(getClass().getSimpleName(), "tng_mertrade_id : " + responseBody);

                    // The response body serves as the trade id of a recurrent payment built from
                    // the given app id, API key and public key.
                    TapNGoPayment tapNGoPayment = new TapNGoPayment(appId, apiKey, publicKey);
                    tapNGoPayment.setRecurrentPayment(responseBody, currency, remark);

                    // doPayment comes from the SDK base class; its outcome arrives later through
                    // onPaymentFail or onPaymentSuccess.
                    doPayment(tapNGoPayment);
                }
            }

            @Override
            public void onFailure(int errorCode, String errMsg) {
                // -2: server did not respond, -1: network not available
                if (errorCode == -2) {
                    ParentApp.showAlert(MyTapNGoCardActivity.this, R.string.alert_server_no_response, false);
                } else if (errorCode == -1) {
                    ParentApp.showAlert(MyTapNGoCardActivity.this, R.string.alert_network_error, false);
                } else {
                    // Any other code, including server-defined ones, is shown together with the
                    // server's message.
                    ParentApp.showGeneralAlert(MyTapNGoCardActivity.this, errorCode, errMsg, false);
                }
            }
        });
	}

    @Override
    protected void onPaymentFail(TapNGoPayResult tapNGoPayResult) {
        // If the fragment or its current child view is absent, the failure result is dropped
        // without notice.
        PairingCardFragment pairingCardFragment = (PairingCardFragment) getFragmentManager().findFragmentByTag(PAIRING_CARD_FRAGMENT_TAG);
        if (pairingCardFragment != null && pairingCardFragment.getCurrentChildView() != null)
            pairingCardFragment.getCurrentChildView().onPaymentFailCall(tapNGoPayResult);
    }

    @Override
    protected void onPaymentSuccess(TapNGoPayResult tapNGoPayResult) {
        // Same lookup as onPaymentFail; a missing fragment or child view drops the success result.
        PairingCardFragment pairingCardFragment = (PairingCardFragment) getFragmentManager().findFragmentByTag(PAIRING_CARD_FRAGMENT_TAG);
        if (pairingCardFragment != null && pairingCardFragment.getCurrentChildView() != null)
            pairingCardFragment.getCurrentChildView().onPaymentSuccessCall(tapNGoPayResult);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // Unlike the music player, no result code is set before finishing.
        if (!success) {
            finish();
        }
    }

    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }

    /**
     * Methods with these names are what onPaymentFail and onPaymentSuccess call on the fragment's
     * current child view, receiving the SDK result unchanged.
     */
    public interface PairingCardListener {
        void onPaymentFailCall(TapNGoPayResult tapNGoPayResult);
        void onPaymentSuccessCall(TapNGoPayResult tapNGoPayResult);
    }
}
