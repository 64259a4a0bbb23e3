/*
 * Chooses the next ad unit for one ad type by running a JavaScript "decide" function in a web-view
 * engine. That function receives a snapshot of connectivity, session, geo, app and purchase state,
 * plus the request history held by the ad history collector. next fetches that history
 * asynchronously, buildParams turns it into the parameter object, and the engine's string result
 * is parsed into the decision handed to the caller. updateConfig swaps both the eCPM map and the
 * engine that next and buildParams read, so calls made after it use the new algorithm and map.
 */
package com.privotec.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager
import com.privotec.ttplugins.ttpcore.common.TTPJsWebViewEngine
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPAdHistoryCollector
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedConfiguration
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedCoordinator
import com.privotec.ttplugins.ttpcore.interfaces.GeoService
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import org.json.JSONObject

internal class TTPFloorAdjustedCoordinatorImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    private val adsCollector: TTPAdHistoryCollector,
    private val activity: Activity
) : TTPFloorAdjustedCoordinator {

    companion object {
        private const val TAG = "TTPFloorAdjustedCoordinatorImpl"
        /**
         * Key read on every buildParams call; a stored value of 0, or no value, leaves the
         * purchase timestamp out of the parameters.
         */
        private const val LAST_PURCHASE_DATE_KEY = "ttpLastStoredPurchaseDate_long"
    }

    // Configuration
    private val type: TTPAdType = configuration.adType

    // Services
    private val geoService: GeoService? = serviceMap.getService(GeoService::class.java)
    private val sessionMgr: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    private val mConnectivityManager: TTPConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val gameTimeMgr: TTPGameTimeManager = serviceMap.getService(TTPGameTimeManager::class.java)

    // Geo tier maps; countries not listed fall into tier T4
    private val geoTierMapInter: Map<String, List<String>> = mapOf(
        "T1" to listOf("US"),
        "T2" to listOf("AU", "TW", "KR", "MC", "CH", "CA", "GB", "BL", "JP", "MO", "SG", "HK", "NZ", "FO"),
        "T3" to listOf("AT", "DK", "NO", "AE", "DE", "IS", "LU", "KW", "SE", "IE", "BE", "NL", "SJ", "CK", "QA", "FR", "GG", "SA", "IL", "JE", "GU", "FI", "VI", "EE", "PR")
    )
    /**
     * Used for every ad type other than INTERSTITIALS; its tier contents currently match the
     * interstitial map.
     */
    private val geoTierMapRv: Map<String, List<String>> = mapOf(
        "T1" to listOf("US"),
        "T2" to listOf("AU", "TW", "KR", "MC", "CH", "CA", "GB", "BL", "JP", "MO", "SG", "HK", "NZ", "FO"),
        "T3" to listOf("AT", "DK", "NO", "AE", "DE", "IS", "LU", "KW", "SE", "IE", "BE", "NL", "SJ", "CK", "QA", "FR", "GG", "SA", "IL", "JE", "GU", "FI", "VI", "EE", "PR")
    )

    /**
     * Mutable so updateConfig can replace it. If it is null, org.json's put drops the
     * "adUnitEcpmMap" key from the parameters instead of storing a null.
     */
    private var adUnitEcpmMap: JSONObject? = configuration.adUnitsEcpmMap

    /**
     * Built from the configured algorithm path and replaced by updateConfig after the old engine
     * is destroyed.
     */
    private var jsEngine: TTPJsWebViewEngine = TTPJsWebViewEngine(activity, configuration.algorithmPath)

    private val localStorage = TTPLocalStorage(activity)

    /**
     * Calls the callback exactly once per JS result: with the parsed decision, or with null when
     * the result is empty or not valid JSON.
     */
    override fun next(callback: (JSONObject?) -> Unit) {
        Log.d(TAG, "next: requesting history for type=$type")
        adsCollector.getByAdType(type) { requestHistory ->
            val params = buildParams(requestHistory)
            Log.d(TAG, "next: calling JS decide for adType = $type, params = $params")
            jsEngine.call("decide", listOf<Any>(params)) { result ->
                if (result.isEmpty()) {
                    Log.d(TAG, "next: JS returned empty result, coordinator exhausted")
                    callback(null)
                    return@call
                }
                // Catching Throwable means any parse failure also ends up as a null decision
                // rather than an exception escaping the engine callback.
                val decision = try {
                    JSONObject(result)
                } catch (e: Throwable) {
                    Log.d(TAG, "next: JS returned invalid JSON, coordinator exhausted")
                    null
                }
                if (decision != null) {
                    Log.d(TAG, "next: JS decision adUnit=${decision.optString("adUnit")}, calculatedCPM=${decision.opt("calculatedCPM")}, adUnitCPM=${decision.opt("adUnitCPM")}")
                }
                callback(decision)
            }
        }
    }

    override fun updateConfig(config: TTPFloorAdjustedConfiguration) {
        Log.d(TAG, "updateConfig: algorithmPath=${config.algorithmPath} adUnitsEcpmMap=${config.adUnitsEcpmMap}")
        adUnitEcpmMap = config.adUnitsEcpmMap
        // The current engine is destroyed before its replacement is built, so only one engine
        // exists after this method returns.
        jsEngine.destroy()
        jsEngine = TTPJsWebViewEngine(activity, config.algorithmPath)
    }

    private fun buildParams(requestHistory: JSONObject): JSONObject {
        // A missing geo service or a null geo becomes "". That value matches no listed country, so
        // it lands in tier T4.
        val geo = geoService?.getGeo() ?: ""
        val geoTierMap = if (type == TTPAdType.INTERSTITIALS) geoTierMapInter else geoTierMapRv
        // Tiers are checked in insertion order T1, T2, T3. For example, "FR" yields T3, while "BR"
        // matches nothing and yields T4.
        val userTier = geoTierMap.entries.firstOrNull { it.value.contains(geo) }?.key ?: "T4"

        // Sent to the engine as "sessionElapsedTime".
        val sessionElapsedSeconds = gameTimeMgr.totalSessionTime

        return JSONObject().apply {
            put("isConnected", mConnectivityManager.isConnectedToTheInternet())
            put("sessionNumber", sessionMgr.sessionNumber)
            put("timestamp", System.currentTimeMillis())
            put("sessionElapsedTime", sessionElapsedSeconds)
            // A null app version is sent as "N/A" so the key is always present.
            put("appVersion", appInfo.appVer ?: "N/A")
            put("userGeo", geo)
            put("userTierForGeo", userTier)
            put("adUnitEcpmMap", adUnitEcpmMap)
            put("mode", "floor_adjusted")
            put("requestHistory", requestHistory)
            // Last purchase date from local storage
            val lastPurchaseTs = localStorage.getLong(LAST_PURCHASE_DATE_KEY, 0L)
            // For example, a stored value of 1700000000000 is added as userLastPurchaseTimestamp,
            // while the 0 default adds nothing.
            if (lastPurchaseTs != 0L) {
                put("userLastPurchaseTimestamp", lastPurchaseTs)
            }
        }
    }
}
