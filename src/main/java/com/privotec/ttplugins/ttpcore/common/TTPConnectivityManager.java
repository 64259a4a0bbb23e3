/*
 * Whether the device has a connected network, from Android's connectivity service.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has an active, connected network by asking Android's
 * ConnectivityManager on each call.
 */
public class TTPConnectivityManager {
    private final ConnectivityManager connectivityManager;

    public TTPConnectivityManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnectedToTheInternet() {
        // A missing system service and the lack of an active network both read as not connected.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
