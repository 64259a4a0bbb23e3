/*
 * Turns each paid impression for one fixed ad type into revenue reporting. `handleImpression`
 * reports to AppsFlyer, adds the revenue to the analytics total and to the revenue tracker, then
 * sends two adShow payloads, an ad_impression event for MAX only, and a custom_ad_impression
 * event. Callers set `location` and the interstitial mode ahead of time; both are read each time
 * adShow parameters are built. Public helpers also build ILRD parameters for Unity and report show
 * failures for any ad type.
 */
package com.privotec.ttplugins.adproviders

import android.util.Log

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.enums.TTPMediationType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

import org.json.JSONException
import org.json.JSONObject

/**
 * mAdType never changes, so one handler serves exactly one ad type, and every event and label
 * mapping below uses it.
 */
class TTPImpressionHandler(serviceMap: TTPServiceManager.ServiceMap,
                           private val mAdType: TTPAdType) {

    private val mSessionMgr: TTPSessionMgr
    private val mAnalytics: Analytics?
    private val mAppsFlyer: AppsFlyer?
    private val mAdManager: TTPAdsManager
    /**
     * Public and mutable; whatever value it holds when an adShow event is built goes into that
     * event's location field.
     */
    var location = "default"
    private var mInterstitialMode: TTPInterstitialRvMode? = null
    private var mRevenueTracker: RevenueTracker? = null

    init{
        // Session manager and ads manager are non-null and used without checks. AppsFlyer,
        // analytics and the revenue tracker are optional and skipped when null.
        mSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java)
        mAdManager = serviceMap.getService(TTPAdsManager::class.java)
        mRevenueTracker = serviceMap.getService(RevenueTracker::class.java)
    }

    /**
     * The optional unit ID and the two CPM values only reach the adShow payloads; the other
     * reports ignore them.
     */
    fun handleImpression(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String? = null, calculatedCPM: Double? = null, adUnitCPM: Double? = null){
        Log.d(TAG, "request: paidEventHandler block called:adNetwork=${ad.getAdNetwork()} mnAdType=$mAdType")

        // Any platform string other than "max" counts as ADMOB. This choice also decides whether
        // precision goes into the first adShow payload and whether the MAX-only event is sent.
        val mediationType =
            if (mAdManager.getAdPlatform() == "max") TTPMediationType.MAX else TTPMediationType.ADMOB
        mAppsFlyer?.reportAdView(
            mediationType, appsFlyerAdType(), ad.getAdNetwork(), ilrdData
        )

        mAnalytics?.accumulateRevenue(ilrdData.getRevenue())

        mRevenueTracker?.trackAdUserProperties(mAdType, ilrdData.getRevenue())

        sendAdShowEvent(mediationType, ad, ilrdData, adUnitId, calculatedCPM, adUnitCPM)
        sendMaxAdImpressionEvent(mediationType, ad, ilrdData)
        sendFirebaseAdImpressionEvent(ilrdData, ad)
    }

    /**
     * Starts from the shared per-ad parameters. A null ad gives an empty adProvider. If a
     * JSONException occurs, the fields added so far are still returned.
     */
    fun getAdShowEventParameters(ad: TTPAd?): JSONObject {
        val params = TTPAdProviderUtils.createParamsForEvent(ad)

        try {
            params.put("adType", TTPAdProviderUtils.adShowAdType(mAdType))
            params.put("adProvider", ad?.getAdNetwork() ?: "")
            params.put("inHouse", 0)
            params.put("location", location)
            params.put("sessionIndex", mSessionMgr.getSessionNumber())

            // GameAdTypeMode is set only for the two backfill modes; any other mode, or null,
            // leaves the key out.
            if (mInterstitialMode == TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL) {
                params.put("GameAdTypeMode", "RV_backfill")
            }
            else if (mInterstitialMode == TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE) {
                params.put("GameAdTypeMode", "RV_max_value")
            }
        }
        catch (e: JSONException) {
            Log.e(TAG, "failed to create params for adShow event. exception - $e")
        }

        return params
    }

    private fun sendFirebaseAdImpressionEvent(ilrdData: TTPILRDData, ad: TTPAd) {
        mAnalytics?.logEvent(2L, "custom_ad_impression", createFirebaseCustomAdImpressionEvent(ilrdData, ad), false, true)
    }

    private fun sendAdShowEvent(mediationType: TTPMediationType, ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?, calculatedCPM: Double? = null, adUnitCPM: Double? = null) {
        // bqAdValue is a separate copy, made through a string round trip before any revenue fields
        // are added, so the two payloads differ. Only paidEventParams gets publisher revenue,
        // creativeId, adRequestId and the CPMs, while both get value, currency and adUnitId.
        val paidEventParams = getAdShowEventParameters(ad)
        val bqAdValue =
            JSONObject(paidEventParams.toString())
        try {
            paidEventParams.put("ilrd_publisher_revenue", ilrdData.getRevenue())
            paidEventParams.put("value", ilrdData.getRevenue())
            paidEventParams.put("currency", "USD")
            paidEventParams.put("creativeId", ilrdData.getCreativeIdentifier())
            // On the first payload, precision is added only for ADMOB; the copy gets it
            // unconditionally.
            if (mediationType == TTPMediationType.ADMOB) {
                paidEventParams.put("ilrd_precision", ilrdData.getPrecision())
            }
            paidEventParams.put("adRequestId", ad.getAdRequestId() ?: "NA")
            bqAdValue.put("ilrd_precision", ilrdData.getPrecision())
            bqAdValue.put("value", ilrdData.getRevenue())
            bqAdValue.put("currency", "USD")
            // A null or empty adUnitId is left out of both payloads rather than written as blank.
            if (!adUnitId.isNullOrEmpty()) {
                paidEventParams.put("adUnitId", adUnitId)
                bqAdValue.put("adUnitId", adUnitId)
            }
            if (calculatedCPM != null) {
                paidEventParams.put("calculatedCPM", calculatedCPM)
            }
            if (adUnitCPM != null) {
                paidEventParams.put("adUnitCPM", adUnitCPM)
            }
        } catch (e: JSONException) {
            Log.e(TAG, "request: paidEventHandler: can't create paidEventInfo")
            e.printStackTrace()
        }

        // The same event name is logged twice with a different first argument, once for each
        // payload.
        mAnalytics?.logEvent(2L, "adShow", paidEventParams, false)
        mAnalytics?.logEvent(1L, "adShow", bqAdValue, false)
    }

    /**
     * Missing ILRD data yields "NA" strings, and a missing ad falls back to the ads manager's
     * default network name for ad_source.
     */
    fun createFirebaseCustomAdImpressionEvent(ilrdData: TTPILRDData?, ad: TTPAd?): JSONObject {
        val params = JSONObject()
        try {
            params.put("value", ilrdData?.getRevenue() ?: "NA")
            params.put("currency", ilrdData?.getCurrency() ?: "NA")
            params.put("ad_format", firebaseImpressionAdType())
            params.put("ad_platform", mAdManager.getAdPlatform())
            params.put("ad_source", ad?.getAdNetwork() ?: mAdManager.getDefaultNetworkName())
            params.put("ad_unit_name", ad?.maxAdUnitId() ?: "NA")

        } catch (e: JSONException) {
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }
        return params
    }

    /**
     * Labels here differ from firebaseImpressionAdType below; only "appopen" and the fallback
     * "none" are the same.
     */
    private fun appsFlyerAdType(): String {
        return if (mAdType == TTPAdType.BANNERS) "banners"
        else if (mAdType == TTPAdType.INTERSTITIALS) "interstitial"
        else if (mAdType == TTPAdType.REWARDED_ADS) "rv"
        else if (mAdType == TTPAdType.APP_OPEN) "appopen"
        else "none"
    }

    private fun firebaseImpressionAdType(): String{
        return if (mAdType == TTPAdType.BANNERS) "Banner"
        else if (mAdType == TTPAdType.INTERSTITIALS) "Interstitial"
        else if (mAdType == TTPAdType.REWARDED_ADS) "RewardedVideo"
        else if (mAdType == TTPAdType.APP_OPEN) "appopen"
        else "none"
    }

    /**
     * A null adNetwork falls back to the ads manager's default network name, the same fallback
     * used for the Firebase event.
     */
    fun createILRDParametersForUnity(ttpilrdData: TTPILRDData, adNetwork: String?): JSONObject{
        val params = JSONObject()
        try {
            params.put("network", adNetwork ?: mAdManager.getDefaultNetworkName())
            params.put("revenue", ttpilrdData.getRevenue())
            params.put("currency", ttpilrdData.getCurrency())
            params.put("precision", ttpilrdData.getPrecision())
            params.put("adUnitID", ttpilrdData.getAdUnitID())
        }
        catch (e: JSONException) {
            Log.e(TAG, "failed to create ILRD params. exception - $e")
            e.printStackTrace()
        }
        return params
    }

    /**
     * Passing null clears the mode, so later adShow events carry no GameAdTypeMode.
     */
    fun setInterMode(mode: TTPInterstitialRvMode?){
        mInterstitialMode = mode
    }

    /**
     * Uses the adType argument rather than mAdType, so it can report a failure for any type. A
     * null message becomes "unknown error", and an empty adUnitId is left out.
     */
    fun sendAdShowFailedEvent(adType: TTPAdType, errorMessage: String?, adUnitId: String? = null) {
        try {
            val paidEventParams = JSONObject()
            paidEventParams.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            paidEventParams.put("error", errorMessage ?: "unknown error")
            if (!adUnitId.isNullOrEmpty()) {
                paidEventParams.put("adUnitId", adUnitId)
            }
            mAnalytics?.logEvent(2L, "adShowFailed", paidEventParams, false, true)
        }
        catch (e: JSONException) {
            Log.e(TAG, "failed to create adShowFailed. exception -$e")
            e.printStackTrace()
        }
    }


    /**
     * Returns at once unless mediation is MAX. Each missing MAX field is written as "NA", and the
     * currency is always "USD".
     */
    private fun sendMaxAdImpressionEvent(mediationType: TTPMediationType, ad: TTPAd, ilrdData: TTPILRDData) {
        if (mediationType != TTPMediationType.MAX) return
        val params = JSONObject()
        try {
            params.put("value", ilrdData.getRevenue())
            params.put("currency", "USD")
            params.put("ad_platform", "AppLovin")
            params.put("ad_source", ad.maxNetworkName() ?: "NA")
            params.put("ad_unit_name", ad.maxAdUnitId() ?: "NA")
            params.put("ad_format", ad.maxAdFormat() ?: "NA")
        } catch (e: JSONException) {
            Log.e(TAG, "request: paidEventHandler: can't create paidEventInfo")
            e.printStackTrace()
        }

        mAnalytics?.logEvent(2L, "ad_impression", params, false)
    }


    companion object {
        private const val TAG = "TTPImpressionHandler"
    }
}
