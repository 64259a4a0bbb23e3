/*
 * Ad history for floor pricing: request, response and sentinel rows, read back as JSON grouped by
 * session number.
 */
package com.privotec.ttplugins.ttpcore.floorAdjusted

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import org.json.JSONObject

interface TTPAdHistoryCollector {
    /** Returns the row id to answer later with trackAdResponse. */
    fun trackAdRequest(adType: TTPAdType, calculatedCpm: Double?, adUnitCpm: Double?, adUnitKey: String?): Long
    fun trackSentinelData(adType: TTPAdType)
    fun trackSentinelData(adType: TTPAdType, adUnitKey: String)
    fun trackAdResponse(id: Long, filled: Boolean, ecpm: Double?, adNetwork: String?)
    fun getByAdType(adType: TTPAdType, callback: (JSONObject) -> Unit)
    fun getByAdType(adType: TTPAdType, adUnitKey: String, callback: (JSONObject) -> Unit)
}
