/*
 * Drives rewarded ad loading from a coordinator that hands out one decision at a time, each
 * carrying an ad unit key and two optional CPM values. startCaching asks for a decision and loads
 * its key. The base class then calls processAdLoaded or processAdLoadFailed, and a failure stores
 * its details and calls startCaching again, so each failed key leads to the next decision. The key
 * and both CPMs stay in fields so the loaded and ILRD callbacks report the values of the ad that
 * actually loaded. currentRowId links each tracked request to its later response.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPAdHistoryCollector
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedCoordinator
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Rewarded ad implementation powered by [TTPFloorAdjustedCoordinator].
 *
 *  - A load failure is kept in [pendingFailure] and reported once the coordinator has
 *    returned its next decision, so the report knows whether it was the last key.
 *  - If the coordinator returns null (exhausted), onAdIsNotReady is called with the
 *    "max-unknown" mAdNetwork, sentinel data is tracked, then the cycle restarts after a delay.
 *  - Ad history is tracked at every transition: trackAdRequest on load start,
 *    trackAdResponse on success or failure, trackSentinelData on exhaustion.
 */
class TTPFloorAdjustedRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    location: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?,
    private val collector: TTPAdHistoryCollector,
    private val coordinator: TTPFloorAdjustedCoordinator,
) : TTPBaseRewardedAd(serviceMap, location, rewardedAdsListener, amazonExtras, adSpendListener) {

    /**
     * Key of the decision now loading, returned by adUnitId; it is empty until the first decision
     * with an adUnit arrives.
     */
    private var currentKey: String = ""
    private var loadedCalculatedCpm: Double? = null
    private var loadedAdUnitCpm: Double? = null
    /**
     * Row id returned by trackAdRequest; it is cleared once a response has been tracked against
     * it.
     */
    private var currentRowId: Long? = null

    private data class PendingFailure(
        val key: String,
        val error: String,
        val calculatedCpm: Double?,
        val adUnitCpm: Double?,
    )
    private var pendingFailure: PendingFailure? = null

    override fun getTag(): String = TAG

    override val adUnitId: String
        get() = currentKey

    /**
     * Stores the callback so processAdLoadFailed can re-enter with the same one; all decision
     * handling runs in the lambda given to coordinator.next. Ad spend is counted once per cycle,
     * not on the re-entry after a failed key, which comes with a pending failure.
     */
    override fun startCaching(onLoadingFinished: () -> Unit) {
        Log.d(TAG, "startCaching")
        if (location == "default" && pendingFailure == null) adSpendListener?.onDefaultLocationAdSpent()
        currentLoadingCallback = onLoadingFinished

        coordinator.next { decision ->
            // Fire deferred failure callback before advancing
            pendingFailure?.let { pf ->
                rewardedAdsListener.onFailedToLoad(
                    this,
                    pf.error,
                    location,
                    pf.key,
                    decision == null,
                    false,
                    pf.calculatedCpm,
                    pf.adUnitCpm ?: 0.0,
                )
                pendingFailure = null
            }

            if (decision == null) {
                // All keys exhausted — track summary sentinel, notify host, then restart
                setMAdNetwork("max-unknown")
                Log.d(TAG, "startCaching: coordinator exhausted, tracking sentinel")
                collector.trackSentinelData(TTPAdType.REWARDED_ADS)
                rewardedAdsListener.onAdIsNotReady("floor adjusted exhausted", mAdNetwork, location)
                // The caller's callback is released before the delayed restart, and the restart
                // passes an empty callback, so later cycles notify nobody.
                onAdLoadingFinished()
                cacheAdWithDelay { startCaching {} }
                return@next
            }

            // A missing or empty adUnit ends loading without scheduling any restart, so the
            // caching cycle stops here until onAdClosed or another startCaching call.
            val key = decision.optString("adUnit").takeIf { it.isNotEmpty() }
            if (key == null) {
                Log.e(TAG, "startCaching: missing adUnit in decision, aborting")
                onAdLoadingFinished()
                return@next
            }

            // The as? cast turns any non-Number value into null instead of throwing, so a numeric
            // 1.5 yields 1.5 while the string "1.5" yields null.
            val calcCpm = (decision.opt("calculatedCPM") as? Number)?.toDouble()
            val auCpm = (decision.opt("adUnitCPM") as? Number)?.toDouble()
            Log.d(TAG, "startCaching: key=$key, calculatedCPM=$calcCpm, adUnitCPM=$auCpm")

            currentKey = key
            loadedCalculatedCpm = calcCpm
            loadedAdUnitCpm = auCpm

            // History is recorded only while the ad is neither killed nor disabled; otherwise
            // currentRowId stays null.
            if (!shouldBeKilled && !disabled) {
                currentRowId = collector.trackAdRequest(
                    TTPAdType.REWARDED_ADS,
                    calcCpm,
                    auCpm,
                    key,
                )
            }

            loadAdWithKey(key, true, calcCpm, auCpm)
        }
    }

    override fun processAdLoaded(ad: MaxAd) {
        Log.d(TAG, "processAdLoaded: adNetwork=${ad.networkName}, revenue=${ad.revenue}")
        super.processAdLoaded(ad)
        // Revenue is multiplied by 1000 to record it as a CPM, so a revenue of 0.002 is tracked as
        // 2.0.
        currentRowId?.let { rowId ->
            collector.trackAdResponse(
                rowId,
                true,
                ad.revenue * 1000,
                getAdNetwork(),
            )
        }
        currentRowId = null
    }

    /**
     * Reports the CPMs saved from the decision that produced this ad, not those of any later
     * decision.
     */
    override fun notifyOnLoaded(ad: MaxAd) {
        rewardedAdsListener.onLoaded(
            this,
            ad.revenue,
            location,
            adUnitId,
            isWaterfall(),
            loadedCalculatedCpm,
            loadedAdUnitCpm,
        )
    }

    override fun notifyOnILRD(ilrdData: TTPILRDData) {
        rewardedAdsListener.onILRDDataReceived(
            this,
            ilrdData,
            adUnitId,
            loadedCalculatedCpm,
            loadedAdUnitCpm,
        )
    }

    /**
     * The row is answered as failed and cleared, so no later response is written to it.
     */
    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")

        currentRowId?.let { rowId ->
            collector.trackAdResponse(rowId, false, null, null)
        }
        currentRowId = null

        // If no loading callback is stored, this failure stays pending and no next key is
        // requested.
        pendingFailure = PendingFailure(
            key = currentKey,
            error = error.message,
            calculatedCpm = loadedCalculatedCpm,
            adUnitCpm = loadedAdUnitCpm,
        )
        // Advance to the next key; the pendingFailure is consumed there
        currentLoadingCallback?.let { startCaching(it) }
    }

    /**
     * After a shown ad closes, a fresh coordinator decision is requested with an empty callback.
     */
    override fun onAdClosed() {
        startCaching {}
    }

    companion object {
        private const val TAG = "TTPFloorAdjustedRewardedAdImpl"
    }
}
