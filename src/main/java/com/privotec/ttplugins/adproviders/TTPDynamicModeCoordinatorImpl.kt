/*
 * Runs dynamic-mode floor pricing by asking a JavaScript algorithm which ad units to use and what
 * CPM floor each one should get. fetchAdUnits is static: it starts a temporary JS manager with a
 * pool of one, calls getAdUnits, and parses the floor and no-floor ad units from the result.
 * getFloorForAdUnit uses the long-lived jsManager from the base class. It loads the request
 * history for the ad type and key, builds the base params, tags them with the dynamic mode and the
 * key, and reads adUnitCPM from the result of decide. Failures reach the caller through the
 * callback as empty or null values and are never thrown.
 */
package com.privotec.ttplugins.adproviders

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPJsExecutionManager
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPAdHistoryCollector
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPDynamicModeCoordinator
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedConfiguration

import org.json.JSONObject

class TTPDynamicModeCoordinatorImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    adsCollector: TTPAdHistoryCollector,
    activity: Activity,
    poolSize: Int
) : TTPAdCoordinatorBase(serviceMap, configuration, adsCollector, activity, poolSize),
    TTPDynamicModeCoordinator {

    companion object {
        private const val TAG: String = "TTPDynamicModeCoordinatorImpl"

        fun fetchAdUnits(
            activity: Activity,
            algorithmPath: String,
            callback: (TTPDynamicModeAdUnitConfiguration) -> Unit
        ) {
            Log.d(TAG, "fetchAdUnits algorithmPath=$algorithmPath")
            val jsManager = TTPJsExecutionManager()
            jsManager.initialize(activity, algorithmPath, 1)
            // The temporary manager is destroyed first inside the callback, so it is released
            // whatever the result turns out to be.
            jsManager.call("getAdUnits", emptyList()) { result ->
                jsManager.destroy()
                if (result.isEmpty()) {
                    Log.d(TAG, "fetchAdUnits: JS returned empty result")
                    callback(TTPDynamicModeAdUnitConfiguration(emptyList(), null))
                    return@call
                }
                // Malformed JSON is caught; an empty result and an invalid result both produce an
                // empty floor list with no no-floor unit.
                val json = runCatching { JSONObject(result) }.getOrNull()
                if (json == null) {
                    Log.d(TAG, "fetchAdUnits: JS returned invalid JSON")
                    callback(TTPDynamicModeAdUnitConfiguration(emptyList(), null))
                    return@call
                }
                val jsonArray = json.optJSONArray("floorAdUnits")
                // A missing array gives an empty list, and empty entries are dropped, so
                // ["a","","b"] becomes ["a","b"].
                val floorList = if (jsonArray != null) {
                    (0 until jsonArray.length())
                        .map { jsonArray.optString(it) }
                        .filter { it.isNotEmpty() }
                } else {
                    emptyList()
                }
                // isNull is true both for an absent key and for JSON null, and an empty string is
                // also turned into null.
                val noFloor = if (!json.isNull("noFloorAdUnit")) json.optString("noFloorAdUnit").takeIf { it.isNotEmpty() } else null
                Log.d(TAG, "fetchAdUnits: floorAdUnits=$floorList, noFloorAdUnit=$noFloor")
                callback(TTPDynamicModeAdUnitConfiguration(floorList, noFloor))
            }
        }
    }

    /**
     * The callback receives null when the result is empty, is not valid JSON, or has no numeric
     * adUnitCPM.
     */
    override fun getFloorForAdUnit(adUnitKey: String, callback: (Double?) -> Unit) {
        adsCollector.getByAdType(type, adUnitKey) { requestedHistory ->
            val params = buildBaseParams(requestedHistory)
            params.put("mode", "dynamic")
            params.put("adUnitKey", adUnitKey)
            // Timing starts after the history lookup, so the logged duration covers only the JS
            // decide call.
            val startMs = System.currentTimeMillis()
            Log.d(
                TAG,
                "getFloorForAdUnit: calling JS decide for adUnitKey=$adUnitKey with params=$params"
            )
            jsManager.call("decide", listOf(params)) { result ->
                val durationMs = System.currentTimeMillis() - startMs
                Log.d(TAG, "getFloorForAdUnit: JS decide duration=${durationMs}ms adUnitKey=$adUnitKey")
                if (result.isEmpty()) {
                    Log.d(TAG, "getFloorForAdUnit: JS returned empty result for adUnitKey=$adUnitKey")
                    callback(null)
                    return@call
                }
                val json = runCatching { JSONObject(result) }.getOrNull()
                // optDouble returns NaN when the key is missing or not numeric, and NaN is mapped
                // to null; {"adUnitCPM":1.5} gives 1.5 while {"adUnitCPM":"x"} gives null.
                val floor = json?.optDouble("adUnitCPM")?.takeIf { !it.isNaN() }
                if (floor == null) {
                    Log.d(TAG, "getFloorForAdUnit: JS returned invalid/missing adUnitCPM for adUnitKey=$adUnitKey")
                    callback(null)
                    return@call
                }
                Log.d(TAG, "getFloorForAdUnit: adUnitKey=$adUnitKey adUnitCPM=$floor")
                callback(floor)
            }
        }
    }
}
