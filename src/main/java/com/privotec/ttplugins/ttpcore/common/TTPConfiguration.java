/*
 * The host's configuration JSON, one object per section ("global", "additionalConfig",
 * "rewardedAds", "interstitials", ...). A missing section reads as an empty object.
 */
package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

public class TTPConfiguration {
    private final JSONObject configuration;

    public TTPConfiguration(JSONObject configuration) {
        this.configuration = configuration;
    }

    public JSONObject getConfiguration(String section) {
        JSONObject sectionObject = configuration.optJSONObject(section);
        return sectionObject != null ? sectionObject : new JSONObject();
    }
}
