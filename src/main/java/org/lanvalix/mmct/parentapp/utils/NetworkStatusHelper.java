/*
 * Answers whether the device's active network is Wi-Fi or mobile and connected or connecting, by
 * reading ConnectivityManager's active NetworkInfo; isNetworkConnected combines both checks.
 */
package org.lanvalix.mmct.parentapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatusHelper {
    /**
     * Created eagerly at class load, so getInstance normally returns this object without building
     * another.
     */
    private static NetworkStatusHelper instance = new NetworkStatusHelper();

    public static NetworkStatusHelper getInstance() {
        if (instance == null) {
            instance = new NetworkStatusHelper();
        }
        return instance;
    }

    /**
     * 判断WiFi是否连接
     */
    public boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }

        // Only the active network counts, so when mobile is the active network this returns false
        // even if Wi-Fi is also up.
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // isConnectedOrConnecting also counts a network that is still being set up.
            return networkInfo.isConnectedOrConnecting();
        }

        return false;
    }

    /**
     * 判断是否为MOBILE连接
     */
    public boolean isMobileConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        if (activeInfo == null) {
            return false;
        }

        if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return activeInfo.isConnectedOrConnecting();
        }

        return false;
    }

    /**
     * 判断是否连接
     */
    public boolean isNetworkConnected(Context context) {
        // True when the active network is mobile or Wi-Fi; any other active network type gives
        // false.
        return isMobileConnected(context) || isWifiConnected(context);
    }

}
