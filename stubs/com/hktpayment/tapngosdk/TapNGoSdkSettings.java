/*
 * Stand-in written for this project: replaces TapNGoSdkSettings of the Tap & Go payment SDK
 * (com.hktpayment.tapngosdk), which no registry serves. It only keeps the sandbox switch the app
 * sets; nothing here reaches a payment service in either mode.
 */
package com.hktpayment.tapngosdk;

public class TapNGoSdkSettings {

    private static volatile boolean sSandboxMode;

    public static void setSandboxMode(boolean sandboxMode) {
        sSandboxMode = sandboxMode;
    }

    public static boolean isSandboxModeEnabled() {
        return sSandboxMode;
    }
}
