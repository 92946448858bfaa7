/*
 * Stand-in written for this project: replaces TapNGoPayment of the Tap & Go payment SDK
 * (com.hktpayment.tapngosdk), which no registry serves. It holds the merchant keys and the
 * recurrent-payment (card pairing) request the app builds.
 */
package com.hktpayment.tapngosdk;

public class TapNGoPayment {

    private final String mAppId;
    private final String mApiKey;
    private final String mPublicKey;
    private String mMerTradeNo;
    private String mCurrency;
    private String mRemark;

    public TapNGoPayment(String appId, String apiKey, String publicKey) {
        mAppId = appId;
        mApiKey = apiKey;
        mPublicKey = publicKey;
    }

    /**
     * @param merTradeNo the merchant trade id from the server
     * @param currency   e.g. "HKD"
     * @param remark     free text shown with the request
     */
    public void setRecurrentPayment(String merTradeNo, String currency, String remark) {
        mMerTradeNo = merTradeNo;
        mCurrency = currency;
        mRemark = remark;
    }
}
