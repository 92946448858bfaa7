/*
 * Stand-in written for this project: replaces PayTask of the Alipay payment SDK
 * (com.alipay.sdk.app), which no registry serves. No payment can be made here: every pay call
 * answers the result text of a payment the user did not complete (resultStatus 6001, cancelled,
 * with an empty result), unless a test has set the next answer itself.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

public class PayTask {

    static final String NOT_PAID = "resultStatus={6001};memo={};result={}";

    /** In a result set by a test: the order text of the pay call. */
    public static final String ORDER_INFO = "$orderInfo";

    private static final AtomicReference<String> sNextResultForTest = new AtomicReference<>();

    public PayTask(Activity activity) {
    }

    /**
     * @param orderInfo      the signed order text from the server
     * @param isShowPayLoading whether the SDK would show its own progress
     * @return "resultStatus={...};memo={...};result={...}"
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        String result = sNextResultForTest.getAndSet(null);
        return result != null ? result.replace(ORDER_INFO, orderInfo) : NOT_PAID;
    }

    /**
     * For tests only: the raw result text the next pay call answers (once), e.g. that of a
     * completed payment. ORDER_INFO in it is replaced by the order text the app passed, as the
     * SDK's result of a completed payment echoes it. No code of the app calls this.
     */
    public static void setNextResultForTest(String rawResult) {
        sNextResultForTest.set(rawResult);
    }
}
