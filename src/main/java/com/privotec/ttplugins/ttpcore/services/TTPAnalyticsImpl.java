/*
 * Analytics in its plainest form: each event and user property is written to the device log
 * with its parameters, and the ad revenue total is kept in local storage.
 */
package com.privotec.ttplugins.ttpcore.services;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.util.Map;

import org.json.JSONObject;

/**
 * Events and user properties only reach the device log: targets and the parameters are printed,
 * and timed and ttpInternal are dropped. The one piece of state is the revenue total.
 * accumulateRevenue reads the stored float, adds to it and writes it back.
 */
public class TTPAnalyticsImpl implements Analytics {
    private static final String TAG = "TTPAnalytics";
    public static final String ACCUMULATED_REVENUE_KEY = "ttpAccumulatedAdRevenue";

    private final TTPLocalStorage localStorage;

    public TTPAnalyticsImpl(TTPLocalStorage localStorage) {
        this.localStorage = localStorage;
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed) {
        // Passes ttpInternal as false, so both overloads end in the same log line.
        logEvent(targets, eventName, eventParams, timed, false);
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed, boolean ttpInternal) {
        Log.d(TAG, "logEvent::" + eventName + " targets=" + targets + " params=" + eventParams);
    }

    @Override
    public void setUserProperties(Map<String, String> properties) {
        Log.d(TAG, "setUserProperties::" + properties);
    }

    @Override
    public void accumulateRevenue(double revenue) {
        // A missing key starts at 0f. The double is narrowed to float before adding, e.g. stored
        // 0.5f plus 0.25 gives 0.75f; very small revenues can lose precision.
        float total = localStorage.getFloat(ACCUMULATED_REVENUE_KEY, 0f) + (float) revenue;
        localStorage.setFloat(ACCUMULATED_REVENUE_KEY, total);
        Log.d(TAG, "accumulateRevenue::revenue=" + revenue + " total=" + total);
    }
}
