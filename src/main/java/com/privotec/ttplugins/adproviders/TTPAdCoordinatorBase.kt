/*
 * Builds the shared input object that floor-pricing coordinators pass to a JavaScript decision
 * algorithm. The constructor takes the geo, session, connectivity, app-info and game-time services
 * from the service map, keeps the ad type and the ad-unit eCPM map from the configuration, and
 * starts a JS execution manager on the configured algorithm path with the given pool size.
 * Subclasses call buildBaseParams with the request history for their ad type, add their own
 * fields, and pass the result to jsManager.
 */
package com.privotec.ttplugins.adproviders

import android.app.Activity

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager
import com.privotec.ttplugins.ttpcore.common.TTPJsExecutionManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPAdHistoryCollector
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.GeoService
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType

import org.json.JSONObject

abstract class TTPAdCoordinatorBase(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    adsCollector: TTPAdHistoryCollector,
    activity: Activity,
    poolSize: Int = 1
) {

    companion object {
        /**
         * Local-storage key for the last purchase time, stored as a long; a stored 0 or no entry
         * at all both count as no purchase.
         */
        const val LAST_PURCHASE_DATE_KEY = "ttpLastStoredPurchaseDate_long"
    }

    protected val adsCollector: TTPAdHistoryCollector
    protected val activity: Activity
    protected val type: TTPAdType
    protected val geoService: GeoService?
    protected val sessionMgr: TTPSessionMgr
    protected val connectivityManager: TTPConnectivityManager
    protected val appInfo: TTPAppInfo
    protected val gameTimeMgr: TTPGameTimeManager
    /**
     * The same JSONObject instance is put into every params object that buildBaseParams returns,
     * not a copy.
     */
    protected var adUnitEcpmMap: JSONObject
    protected val jsManager: TTPJsExecutionManager
    protected val localStorage: TTPLocalStorage

    /**
     * Country-to-tier lookup for interstitials; mapOf keeps insertion order, so T1 is checked
     * before T2 and T3 and the first tier that lists the country wins.
     */
    private val geoTierMapInter: Map<String, List<String>> = mapOf(
        "T1" to listOf("US"),
        "T2" to listOf("AU", "TW", "KR", "MC", "CH", "CA", "GB", "BL", "JP", "MO", "SG", "HK", "NZ", "FO"),
        "T3" to listOf("AT", "DK", "NO", "AE", "DE", "IS", "LU", "KW", "SE", "IE", "BE", "NL", "SJ", "CK", "QA", "FR", "GG", "SA", "IL", "JE", "GU", "FI", "VI", "EE", "PR")
    )

    /**
     * Tier table used for every ad type other than INTERSTITIALS; its lists currently match the
     * interstitial table entry for entry.
     */
    private val geoTierMapRv: Map<String, List<String>> = mapOf(
        "T1" to listOf("US"),
        "T2" to listOf("AU", "TW", "KR", "MC", "CH", "CA", "GB", "BL", "JP", "MO", "SG", "HK", "NZ", "FO"),
        "T3" to listOf("AT", "DK", "NO", "AE", "DE", "IS", "LU", "KW", "SE", "IE", "BE", "NL", "SJ", "CK", "QA", "FR", "GG", "SA", "IL", "JE", "GU", "FI", "VI", "EE", "PR")
    )

    init {
        this.adsCollector = adsCollector
        this.activity = activity

        type = configuration.adType
        // Only the geo service is nullable, so a missing geo service is tolerated, while a missing
        // one of the following non-null services throws here during construction.
        geoService = serviceMap.getService(GeoService::class.java)
        sessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
        connectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
        appInfo = serviceMap.getService(TTPAppInfo::class.java)
        gameTimeMgr = serviceMap.getService(TTPGameTimeManager::class.java)
        adUnitEcpmMap = configuration.adUnitsEcpmMap
        jsManager = TTPJsExecutionManager()
        localStorage = TTPLocalStorage(activity)

        // Initialized in the constructor so subclasses can call jsManager as soon as construction
        // returns.
        jsManager.initialize(activity, configuration.algorithmPath, poolSize)
    }

    protected fun buildBaseParams(requestHistory: JSONObject): JSONObject {
        // With no geo service or no geo value the code is "", which no tier lists, so the user
        // lands in T4; for example "DE" on interstitials misses T1 and T2 and matches T3.
        val userGeo = geoService?.geo ?: ""
        val geoTierMap = if (type == TTPAdType.INTERSTITIALS) geoTierMapInter else geoTierMapRv
        var userTier = ""
        for ((tier, countries) in geoTierMap) {
            if (countries.contains(userGeo)) {
                userTier = tier
                break
            }
        }
        // Countries not listed in any tier fall into T4
        if (userTier.isEmpty()) {
            userTier = "T4"
        }

        val params = JSONObject()
        params.put("isConnected", connectivityManager.isConnectedToTheInternet)
        params.put("sessionNumber", sessionMgr.sessionNumber)
        params.put("timestamp", System.currentTimeMillis())
        params.put("sessionElapsedTime", gameTimeMgr.totalSessionTime)
        // A null app version is sent as "N/A" so the key is always present.
        params.put("appVersion", appInfo.appVer ?: "N/A")
        params.put("userGeo", userGeo)
        params.put("userTierForGeo", userTier)
        params.put("adUnitEcpmMap", adUnitEcpmMap)
        params.put("requestHistory", requestHistory)
        // Since 0 is used as "no purchase", the key is left out entirely instead of sending 0.
        val lastPurchaseTimestamp = localStorage.getLong(LAST_PURCHASE_DATE_KEY, 0L)
        if (lastPurchaseTimestamp != 0L) {
            params.put("userLastPurchaseTimestamp", lastPurchaseTimestamp)
        }
        return params
    }
}
