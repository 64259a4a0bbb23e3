/*
 * Hands out floor-adjusted decisions one at a time: the JSON the algorithm returned (adUnit,
 * calculatedCPM, adUnitCPM), or null when it has no more.
 */
package com.privotec.ttplugins.ttpcore.floorAdjusted

import org.json.JSONObject

interface TTPFloorAdjustedCoordinator {
    fun next(callback: (JSONObject?) -> Unit)
    fun updateConfig(config: TTPFloorAdjustedConfiguration)
}
