/*
 * Analytics events, user properties and the running ad revenue total.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {
    void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed);

    void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed, boolean ttpInternal);

    void setUserProperties(Map<String, String> properties);

    void accumulateRevenue(double revenue);
}
