/*
 * What a floor-pricing coordinator needs: the algorithm file, the ad units with their eCPMs, and
 * the ad type.
 */
package com.privotec.ttplugins.ttpcore.floorAdjusted;

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

import org.json.JSONObject;

public class TTPFloorAdjustedConfiguration {
    private final String algorithmPath;
    private final JSONObject adUnitsEcpmMap;
    private final TTPAdType adType;

    public TTPFloorAdjustedConfiguration(String algorithmPath, JSONObject adUnitsEcpmMap, TTPAdType adType) {
        this.algorithmPath = algorithmPath;
        this.adUnitsEcpmMap = adUnitsEcpmMap;
        this.adType = adType;
    }

    public String getAlgorithmPath() {
        return algorithmPath;
    }

    public JSONObject getAdUnitsEcpmMap() {
        return adUnitsEcpmMap;
    }

    public TTPAdType getAdType() {
        return adType;
    }
}
