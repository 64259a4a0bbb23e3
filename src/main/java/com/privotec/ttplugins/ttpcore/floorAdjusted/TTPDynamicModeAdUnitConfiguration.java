/*
 * The ad units of dynamic mode: the floor ad units, which mediation must not serve on its own,
 * and the one ad unit without a floor.
 */
package com.privotec.ttplugins.ttpcore.floorAdjusted;

import java.util.List;

public class TTPDynamicModeAdUnitConfiguration {
    private final List<String> floorAdUnits;
    private final String noFloorAdUnit;

    public TTPDynamicModeAdUnitConfiguration(List<String> floorAdUnits, String noFloorAdUnit) {
        this.floorAdUnits = floorAdUnits;
        this.noFloorAdUnit = noFloorAdUnit;
    }

    public List<String> getFloorAdUnits() {
        return floorAdUnits;
    }

    public String getNoFloorAdUnit() {
        return noFloorAdUnit;
    }
}
