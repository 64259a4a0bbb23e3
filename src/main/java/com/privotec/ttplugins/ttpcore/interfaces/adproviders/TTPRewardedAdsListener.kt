/*
 * What a rewarded ad reports to its provider: request events, load results with the location it
 * loads for, readiness, show, reward revenue and the debug list of ads about to show.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/**
 * Unlike the interstitial listener, load callbacks carry the location the video loads for, and
 * failures also carry isWaterfall. Kotlin nullability marks what may be missing: revenue,
 * adUnitId, the two CPMs and the show-failure message. ad, location and adRequestId may not be
 * null.
 */
interface TTPRewardedAdsListener {
    fun onLoaded(ad: TTPAd, revenue: Double?, location: String, adUnitId: String?, isWaterfall: Boolean)
    /**
     * Floor-priced form of onLoaded. calculatedCPM and adUnitCPM are nullable, so a caller can
     * pass one without the other.
     */
    fun onLoaded(ad: TTPAd, revenue: Double?, location: String, adUnitId: String?, isWaterfall: Boolean, calculatedCPM: Double?, adUnitCPM: Double?)
    fun onAdIsReady(adNetworkName: String)
    fun onAdRevenueReceived(revenue: Double)
    /**
     * isWaterfall and isLastAdUnit come together, so the provider sees the load mode and whether
     * this was the final ad unit.
     */
    fun onFailedToLoad(ad: TTPAd, errorMessage: String, location: String, adUnitId: String?, isLastAdUnit: Boolean, isWaterfall: Boolean)
    fun onFailedToLoad(ad: TTPAd, errorMessage: String, location: String, adUnitId: String?, isLastAdUnit: Boolean, isWaterfall: Boolean, calculatedCPM: Double?, adUnitCPM: Double?)
    /**
     * Carries the location, so a not-ready report is tied to the placement that was asked for.
     */
    fun onAdIsNotReady(error: String, adNetworkName: String, location: String)
    fun onShown(ad: TTPAd)
    fun onClosed(ad: TTPAd)
    fun onClick(ad: TTPAd)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?, calculatedCPM: Double?, adUnitCPM: Double?)
    fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?)
    fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData)
    fun sendAdRequest(adUnitId: String?, adRequestId: String)
    fun sendAdRequest(adUnitId: String?, adRequestId: String, calculatedCPM: Double?, adUnitCPM: Double?)
    /**
     * Parallel lists, read index by index: ad unit, provider and revenue of each ad about to show.
     */
    fun onDebugCurrentAdShow(adUnitIds: List<String>, adProviders: List<String>, revenues: List<Double>)
    fun disableAd()
}
