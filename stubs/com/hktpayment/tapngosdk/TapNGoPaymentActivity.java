/*
 * Stand-in written for this project: replaces TapNGoPaymentActivity of the Tap & Go payment SDK
 * (com.hktpayment.tapngosdk), which no registry serves. The Tap & Go wallet app is not on this
 * device, so every payment request fails with the result code the app reads as "Tap & Go not
 * installed" (SS200) and no token, unless a test has set the next outcome itself.
 */
package com.hktpayment.tapngosdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapNGoPaymentActivity extends Activity {

    static final String RESULT_WALLET_NOT_INSTALLED = "SS200";

    private static TapNGoPayResult sNextResultForTest;
    private static boolean sNextPaidForTest;

    /**
     * Answers, after the current message, with onPaymentFail (or with the outcome a test set).
     */
    public void doPayment(TapNGoPayment payment) {
        final TapNGoPayResult result;
        final boolean paid;
        synchronized (TapNGoPaymentActivity.class) {
            result = sNextResultForTest != null ? sNextResultForTest
                    : new TapNGoPayResult(RESULT_WALLET_NOT_INSTALLED, null);
            paid = sNextResultForTest != null && sNextPaidForTest;
            sNextResultForTest = null;
            sNextPaidForTest = false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                onPaymentSuccess(result);
            } else {
                onPaymentFail(result);
            }
        });
    }

    protected void onPaymentSuccess(TapNGoPayResult result) {
    }

    protected void onPaymentFail(TapNGoPayResult result) {
    }

    /**
     * For tests only: the outcome of the next doPayment call (once); paid true answers through
     * onPaymentSuccess. No code of the app calls this.
     */
    public static synchronized void setNextResultForTest(TapNGoPayResult result, boolean paid) {
        sNextResultForTest = result;
        sNextPaidForTest = paid;
    }
}
