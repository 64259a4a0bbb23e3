/*
 * Shared helpers: the service version text and the adLoadedInfo event with each adapter's
 * network and load latency.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers. parseServiceVersion trims a version suffix. sendAdLoadedInfo logs an
 * adLoadedInfo analytics event with the ad type, the ad unit when one is given, and one
 * network-and-latency entry per adapter, and sendEmptyAdLoadedInfo sends the same event with no
 * adapters.
 */
public class TTPUtils {
    private static final String TAG = "TTPUtils";

    /** Keeps the text before any "-" suffix, so "1.2.3-debug" gives "1.2.3". */
    public static String parseServiceVersion(String version) {
        // A version with no dash comes back unchanged, and "-beta" on its own gives an empty
        // string.
        int dash = version.indexOf('-');
        return dash < 0 ? version : version.substring(0, dash);
    }

    public static void sendAdLoadedInfo(String adType, List<Pair<String, Long>> adapterResponseInfoList, Analytics analytics, String adUnitId) {
        // With no analytics service, nothing is sent.
        if (analytics == null) {
            return;
        }
        try {
            JSONArray adapters = new JSONArray();
            for (Pair<String, Long> adapter : adapterResponseInfoList) {
                // A null latency leaves that entry without a latency key, because JSONObject.put
                // with null removes the key.
                adapters.put(new JSONObject().put("adNetwork", adapter.first).put("latency", adapter.second));
            }
            JSONObject params = new JSONObject();
            params.put("adType", adType);
            params.put("adapters", adapters);
            // A null or empty ad unit id is left out of the event.
            if (adUnitId != null && !adUnitId.isEmpty()) {
                params.put("adUnitId", adUnitId);
            }
            analytics.logEvent(2L, "adLoadedInfo", params, false, true);
        } catch (JSONException e) {
            // A JSON failure is logged, and no event is sent.
            Log.e(TAG, "sendAdLoadedInfo::" + e);
        }
    }

    public static void sendEmptyAdLoadedInfo(String adType, Analytics analytics, String adUnitId) {
        // Sends an empty adapters array rather than leaving out the key.
        sendAdLoadedInfo(adType, Collections.emptyList(), analytics, adUnitId);
    }
}
