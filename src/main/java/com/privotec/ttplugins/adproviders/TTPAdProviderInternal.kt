/*
 * Declares the reporting hooks an ad provider uses internally for ad requests, load results,
 * readiness and a debug view of the ads about to show.
 */
package com.privotec.ttplugins.adproviders

import android.util.Pair

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType

interface TTPAdProviderInternal {
    /**
     * The ad-unit id and both CPM values default to null, so callers that do not use floor pricing
     * can leave them out.
     */
    fun sendAdRequestEvent(adType: TTPAdType, adUnitId: String? = null, adRequestId: String, calculatedCPM: Double? = null, adUnitCPM: Double? = null)
    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfoList: List<Pair<String, Long>>?, adUnitId: String? = null)
    /**
     * When an ad fails to be ready, cacheErrorMessage can carry the reason; it defaults to null.
     */
    fun sendAdReadyEvent(
        isReady: Boolean,
        adNetwork: String,
        adType: TTPAdType,
        ad: TTPAd,
        adRevenue: Double?,
        cacheErrorMessage: String? = null,
        adUnitId: String? = null,
        calculatedCPM: Double? = null,
        adUnitCPM: Double? = null
    )
    fun sendDebugCurrentAdShowEvent(
        adUnitIds: List<String>,
        adProviders: List<String>,
        revenues: List<Double>,
        adType: String
    )
}
