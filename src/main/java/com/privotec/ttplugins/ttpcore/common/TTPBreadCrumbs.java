/*
 * Reports non-fatal problems to the device log.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

public class TTPBreadCrumbs {
    private static final String TAG = "TTPBreadCrumbs";

    public static void reportNonFatalException(Throwable throwable) {
        Log.e(TAG, "reportNonFatalException::" + throwable.getMessage(), throwable);
    }
}
