/*
 * Stand-in written for this project: replaces TapNGoPayResult of the Tap & Go payment SDK
 * (com.hktpayment.tapngosdk), which no registry serves: the outcome of a payment request.
 */
package com.hktpayment.tapngosdk;

public class TapNGoPayResult {

    private final String mResultCode;
    private final String mRecurrentToken;

    /**
     * @param resultCode     the SDK's result code
     * @param recurrentToken the token of a paired card, or null
     */
    public TapNGoPayResult(String resultCode, String recurrentToken) {
        mResultCode = resultCode;
        mRecurrentToken = recurrentToken;
    }

    public String getResultCode() {
        return mResultCode;
    }

    public String getRecurrentToken() {
        return mRecurrentToken;
    }
}
