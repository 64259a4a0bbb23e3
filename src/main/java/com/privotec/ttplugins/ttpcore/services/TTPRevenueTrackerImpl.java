/*
 * Keeps the user's ad revenue total per ad type in local storage.
 */
package com.privotec.ttplugins.ttpcore.services;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

/**
 * Each ad type has its own running float total in local storage, stored under the prefix plus the
 * enum constant. Every call adds to that total and logs the new value.
 */
public class TTPRevenueTrackerImpl implements RevenueTracker {
    private static final String TAG = "TTPRevenueTracker";
    public static final String REVENUE_KEY_PREFIX = "ttpAdRevenue_";

    private final TTPLocalStorage localStorage;

    public TTPRevenueTrackerImpl(TTPLocalStorage localStorage) {
        this.localStorage = localStorage;
    }

    @Override
    public void trackAdUserProperties(TTPAdType adType, double revenue) {
        // TTPAdType does not override toString, so the constant's name is used, e.g. REWARDED_ADS
        // gives "ttpAdRevenue_REWARDED_ADS".
        String key = REVENUE_KEY_PREFIX + adType;
        // A missing key starts at 0f, e.g. stored 1.25f plus revenue 0.5 stores 1.75f. Each ad
        // type's key is separate, so totals never mix.
        float total = localStorage.getFloat(key, 0f) + (float) revenue;
        localStorage.setFloat(key, total);
        Log.d(TAG, "trackAdUserProperties::adType=" + adType + " total=" + total);
    }
}
