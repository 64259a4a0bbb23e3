/*
 * The interstitial manager of the "max" platform, for every TTPInterMode. SingleCaching,
 * PreloadCaching and Dynamic load their key (MAX caches one ad); Waterfall walks its list and,
 * after the last failure, reports not ready and starts over after a delay; FloorAdjusted takes
 * each key and its CPMs from the provider's coordinator, tracks request, response and sentinel
 * rows in the ad history, and reports a failure once the next decision tells whether it was the
 * last; Disabled loads nothing. A closed or failed show loads again from the start.
 */
package com.privotec.adsmanager

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPAdHistoryCollector
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedConfiguration
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedCoordinator
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import java.util.UUID

class TTPInterstitialManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val listener: TTPInterstitialAdListener,
) : TTPInterstitialManager {

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
    }

    /**
     * Read once; every MaxInterstitialAd is created on this activity.
     */
    private val activity = serviceMap.getService(TTPAppInfo::class.java).activity
    /**
     * Retries are posted here, and setConfiguration removes them all.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Starts Disabled with no keys, so startCaching before any setConfiguration loads nothing.
     */
    private var mode: TTPInterMode = TTPInterMode.Disabled
    private var keys: List<String> = emptyList()
    /**
     * Index into keys of the key now loading; used only outside floor-adjusted mode.
     */
    private var keyIndex = 0
    /**
     * Non-null only in FloorAdjusted mode; its presence switches loading, request events and load
     * reports to the floor-adjusted path.
     */
    private var coordinator: TTPFloorAdjustedCoordinator? = null
    private var collector: TTPAdHistoryCollector? = null
    /**
     * The collector row of the request in flight; it is cleared once its response is tracked, so
     * each row gets one response.
     */
    private var currentRowId: Long? = null
    /** The error of the failed floor-adjusted key, reported with the next decision. */
    private var pendingFailure: String? = null
    /**
     * Set by startCaching; from then on, each setConfiguration reloads at once.
     */
    private var caching = false
    /**
     * One ad object serves every key and mode; only its MAX ad changes when the key does.
     */
    private val ad = InterstitialAd()
    private var shownAd: TTPAd? = null

    override fun setConfiguration(mode: TTPInterMode) {
        Log.d(TAG, "setConfiguration::mode=${mode.javaClass.simpleName}")
        // Drops retries posted under the old mode, so they cannot load with the new keys.
        mainHandler.removeCallbacksAndMessages(null)
        this.mode = mode
        // Releases the old MAX ad, so isLoaded is false until the new mode loads.
        ad.destroy()
        coordinator = null
        // For example, Waterfall [a, b, c] gives keys [a, b, c]. FloorAdjusted leaves keys empty
        // and takes each key from the coordinator instead.
        keys = when (mode) {
            is TTPInterMode.SingleCaching -> listOf(mode.key)
            is TTPInterMode.PreloadCaching -> {
                Log.d(TAG, "setConfiguration::preloadCaching will use singleCaching since MAX caches one ad")
                listOf(mode.key)
            }
            is TTPInterMode.Dynamic -> listOf(mode.key)
            is TTPInterMode.Waterfall -> mode.waterfallArray
            is TTPInterMode.FloorAdjusted -> {
                val adProvider = serviceMap.getService(TTPAdProvider::class.java)
                coordinator = adProvider.makeIterator(TTPFloorAdjustedConfiguration(mode.algorithmPath, mode.adUnitIds, TTPAdType.INTERSTITIALS))
                collector = adProvider.getCollector()
                emptyList()
            }
            TTPInterMode.Disabled -> {
                listener.disableAd()
                emptyList()
            }
        }
        // Before startCaching, the mode is only stored and loading waits.
        if (caching) loadFromStart()
    }

    override fun startCaching() {
        // Repeat calls are ignored, so only one load cycle is started this way.
        if (caching) return
        caching = true
        loadFromStart()
    }

    override fun isLoaded(): Boolean = ad.isLoaded()

    override fun show() {
        // Recorded before showing, so getShownInterstitial returns this ad even when the show
        // fails with "Ad not ready".
        shownAd = ad
        ad.show()
    }

    override fun getShownInterstitial(): TTPAd? = shownAd

    private fun loadFromStart() {
        // Resets to the first key. In floor-adjusted mode the coordinator is asked; otherwise the
        // first key loads, or nothing does when keys is empty.
        keyIndex = 0
        if (coordinator != null) nextDecision() else keys.getOrNull(0)?.let { ad.load(it, null, null) }
    }

    private fun nextDecision() {
        // A floor-adjusted failure is reported here rather than when it happens, because only the
        // next decision tells whether it was the last: a null decision means it was.
        coordinator?.next { decision ->
            pendingFailure?.let {
                // ad.key and the CPMs still hold the failed request's values, since the next load
                // starts only after this.
                listener.onFailedToLoad(ad, it, ad.key, decision == null, ad.calculatedCPM, ad.adUnitCPM)
                pendingFailure = null
            }
            // A null decision resets the network, records a sentinel row, reports not ready, and
            // starts over with a new decision after RETRY_DELAY_MS, which is 10 000 ms.
            if (decision == null) {
                ad.setMAdNetwork(TTPMaxAd.UNKNOWN_NETWORK)
                collector?.trackSentinelData(TTPAdType.INTERSTITIALS)
                listener.onAdIsNotReady("floor adjusted exhausted", ad.getAdNetwork())
                mainHandler.postDelayed({ loadFromStart() }, TTPMaxAd.RETRY_DELAY_MS)
                return@next
            }
            // A decision without "adUnit" ends this cycle with no load and no retry posted.
            val key = decision.optString("adUnit").takeIf { it.isNotEmpty() } ?: run {
                Log.e(TAG, "nextDecision::missing adUnit in decision")
                return@next
            }
            // A missing CPM, or one that is not a JSON number, becomes null; a string "1.5" gives
            // null too.
            val calculatedCPM = (decision.opt("calculatedCPM") as? Number)?.toDouble()
            val adUnitCPM = (decision.opt("adUnitCPM") as? Number)?.toDouble()
            // The request row is recorded before loading so the response can be matched to it;
            // with no collector the row id is null.
            currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, calculatedCPM, adUnitCPM, key)
            ad.load(key, calculatedCPM, adUnitCPM)
        }
    }

    private fun onLoaded(maxAd: MaxAd) {
        // Revenue is scaled by 1000 for the history, so 0.0025 is tracked as 2.5.
        currentRowId?.let { collector?.trackAdResponse(it, true, maxAd.revenue * 1000, ad.getAdNetwork()) }
        currentRowId = null
        // In floor-adjusted mode the fourth argument is always true; otherwise it is true only in
        // Waterfall mode.
        if (coordinator != null) {
            listener.onLoaded(ad, maxAd.revenue, ad.key, true, ad.calculatedCPM, ad.adUnitCPM)
        } else {
            listener.onLoaded(ad, maxAd.revenue, ad.key, mode is TTPInterMode.Waterfall)
        }
        listener.onAdIsReady(ad.getAdNetwork())
    }

    private fun onLoadFailed(error: String) {
        if (coordinator != null) {
            // The failure is tracked at once, but the error is held in pendingFailure until
            // nextDecision reports it.
            currentRowId?.let { collector?.trackAdResponse(it, false, null, null) }
            currentRowId = null
            pendingFailure = error
            nextDecision()
            return
        }
        // With keys [a, b, c], failures at index 0 or 1 report not last and load the next key; at
        // index 2, 2 >= 2 reports last.
        val isLastAdUnit = keyIndex >= keys.size - 1
        // The network is reset before reporting, so the last failure and onAdIsNotReady show
        // "max-unknown" rather than an earlier ad's network.
        if (isLastAdUnit) ad.setMAdNetwork(TTPMaxAd.UNKNOWN_NETWORK)
        listener.onFailedToLoad(ad, error, ad.key, isLastAdUnit)
        if (!isLastAdUnit) {
            // The next key loads on the same ad object, and loadMaxAd swaps in a new MAX ad for
            // it.
            keyIndex++
            ad.load(keys[keyIndex], null, null)
            return
        }
        // After the last key fails, the cycle restarts from the first key after 10 s.
        listener.onAdIsNotReady(error, ad.getAdNetwork())
        mainHandler.postDelayed({ loadFromStart() }, TTPMaxAd.RETRY_DELAY_MS)
    }

    /** The interstitial of the key now loading, with the CPMs of its floor-adjusted decision. */
    private inner class InterstitialAd : TTPMaxAd() {
        /**
         * The key of the latest load; it is kept after a failure, so failure and show reports name
         * it.
         */
        var key = ""
        var calculatedCPM: Double? = null
        var adUnitCPM: Double? = null

        override fun getTag(): String = TAG

        /**
         * The key and CPMs are stored first, so the request event and every later callback use
         * them.
         */
        fun load(key: String, calculatedCPM: Double?, adUnitCPM: Double?) {
            this.key = key
            this.calculatedCPM = calculatedCPM
            this.adUnitCPM = adUnitCPM
            // Each load gets a fresh request id, so every key tried in a waterfall has its own.
            val requestId = UUID.randomUUID().toString()
            setAdRequestId(requestId)
            // In floor-adjusted mode the CPM form of the event is sent even when both CPMs are
            // null.
            if (coordinator != null) {
                listener.sendAdRequest(key, requestId, calculatedCPM, adUnitCPM)
            } else {
                listener.sendAdRequest(key, requestId)
            }
            // The MAX ad is reused when its key matches; otherwise a new one is created, and
            // loadMaxAd destroys the old one.
            loadMaxAd(maxAd?.takeIf { it.adUnitId == key } ?: MaxInterstitialAd(key, activity))
        }

        fun show() {
            // With no MAX ad, for example after setConfiguration destroyed it, the show fails at
            // once and no reload is started here.
            val current = maxAd ?: run {
                listener.onShowFailed(this, "Ad not ready", key)
                return
            }
            // One-element lists; the revenue is 0.0 when nothing has loaded.
            listener.onDebugCurrentAdShow(mutableListOf(key), mutableListOf(mAdNetwork), mutableListOf(loadedAd?.revenue ?: 0.0))
            current.showAd()
        }

        /**
         * Both load results go to the outer manager, which owns the key list, the coordinator and
         * the retry.
         */
        override fun processAdLoaded(ad: MaxAd) = onLoaded(ad)

        override fun processAdLoadFailed(error: MaxError) = onLoadFailed(error.message)

        override fun onAdDisplayed(ad: MaxAd) {
            listener.onShown(this)
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            val ilrdData = ilrdData(ad)
            // In floor-adjusted mode the ILRD report also carries the request's CPMs.
            if (coordinator != null) {
                listener.onILRDDataReceived(this, ilrdData, key, calculatedCPM, adUnitCPM)
            } else {
                listener.onILRDDataReceived(this, ilrdData, key)
            }
            listener.onAdRevenuePaid(this, ilrdData)
            listener.onAdRevenueReceived(ad.revenue)
        }

        override fun onAdHidden(ad: MaxAd) {
            listener.onClosed(this)
            // Closing starts the next cycle from the first key, or from a new decision.
            loadFromStart()
        }

        override fun onAdClicked(ad: MaxAd) {
            listener.onClick(this)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            listener.onShowFailed(this, error.message, key)
            // A failed show also starts over, as a close does.
            loadFromStart()
        }
    }
}
