/*
 * Records error codes to the device log.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

/**
 * One shared instance that writes each error code to the error log under a single tag and keeps
 * nothing else.
 */
public class TTPErrorCenter {
    private static final String TAG = "TTPErrorCenter";
    /**
     * Created when the class loads, so sharedInstance needs no locking.
     */
    private static final TTPErrorCenter instance = new TTPErrorCenter();

    public static TTPErrorCenter sharedInstance() {
        return instance;
    }

    public void recordErrorCode(TTPErrorCode errorCode) {
        Log.e(TAG, "recordErrorCode::" + errorCode);
    }
}
