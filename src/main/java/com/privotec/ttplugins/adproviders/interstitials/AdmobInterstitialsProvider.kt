/*
 * Connects a shared interstitial manager to the plugin's interstitial provider interface. It is
 * both the object callers use to configure, cache and show ads and the listener the manager
 * reports back to. Load, request and load-failure callbacks go to the ad provider for reporting.
 * Shown, click, close, revenue and readiness callbacks go to an optional events listener set
 * through setListener. Each show first stores its location and inter mode in the impression
 * handler, and the later show logging and impression handling read them from there.
 */
package com.privotec.ttplugins.adproviders.interstitials

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import org.json.JSONObject

class AdmobInterstitialsProvider(serviceMap: TTPServiceManager.ServiceMap,
                                 private val adProvider: TTPAdProviderInternal) : TTPInterstitialsProvider, TTPInterstitialAdListener {
    private var adsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    /**
     * The manager is created with this object as its listener, so its load, show and revenue
     * callbacks arrive in the methods below. It needs adsManager, which is set first because
     * properties initialize in declaration order.
     */
    private var interstitialVideoManager: TTPInterstitialManager = adsManager.createInterstitialManager(this)
    /**
     * Null until setListener is called. Every forward uses a safe call, so events that arrive
     * before then are dropped.
     */
    private var adEventsListener: TTPInterstitialEventsListener? = null
    private var adType: TTPAdType = TTPAdType.INTERSTITIALS
    /**
     * Built with the interstitial ad type, so the impressions and show failures it sends are
     * attributed to interstitials.
     */
    private var impressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, adType)

    companion object {
        private const val TAG = "AdmobInterstitialsProvider"
    }

    override fun setConfiguration(mode: TTPInterMode) {
        interstitialVideoManager.setConfiguration(mode)
    }

    /**
     * Stores the location and the normal inter mode before calling show(), so callbacks from this
     * show read the right values.
     */
    override fun show(location: String) {
        impressionHandler.location = location
        impressionHandler.setInterMode(TTPInterstitialRvMode.TTP_INTER_NORMAL)
        interstitialVideoManager.show()
    }

    override fun startCaching() {
        interstitialVideoManager.startCaching()
    }

    override fun loaded(): Boolean {
        return interstitialVideoManager.isLoaded
    }

    /**
     * Same as the one-argument show, but the caller's mode, which may be null, is passed to the
     * impression handler unchanged.
     */
    override fun show(location: String, interRvMode: TTPInterstitialRvMode?) {
        impressionHandler.location = location
        impressionHandler.setInterMode(interRvMode)
        interstitialVideoManager.show()
    }

    /**
     * Recomputed on every read from whichever interstitial the manager reports as shown, so it
     * only has meaning once a show has begun.
     */
    private val adShowEventParameters: JSONObject
        get() = impressionHandler.getAdShowEventParameters(interstitialVideoManager.shownInterstitial)

    private fun createFirebaseAdImpressionEvent(): JSONObject =
        impressionHandler.createFirebaseCustomAdImpressionEvent(null, interstitialVideoManager.shownInterstitial)

    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, isWaterfall: Boolean) {
        // The ad unit id goes into the loaded info only for waterfall loads: when isWaterfall is
        // false the info gets null. The ready event gets the id either way.
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), if (isWaterfall) adUnitId else null)
        adProvider.sendAdReadyEvent(true, ad.getAdNetwork(), adType, ad, revenue, null, adUnitId)
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, isWaterfall: Boolean, calculatedCPM: Double?, adUnitCPM: Double?) {
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), if (isWaterfall) adUnitId else null)
        adProvider.sendAdReadyEvent(true, ad.getAdNetwork(), adType, ad, revenue, null, adUnitId, calculatedCPM, adUnitCPM)
    }

    override fun onAdIsReady(adNetworkName: String) {
        adEventsListener?.onAdLoaded(adNetworkName)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:" + revenue)
        adEventsListener?.onAdRevenueReceived(revenue)
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, adUnitId: String?, isLastAdUnit: Boolean) {
        Log.d(TAG, "onAdFailedToLoad:" + errorMessage)
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), adUnitId)
        // A failure is reported as "not ready" only on the last ad unit. With three units,
        // failures on the first two send loaded info only, and the ready event with success false
        // comes after the third fails. This overload gives the id to the loaded info and null to
        // the ready event.
        if(isLastAdUnit) {
            adProvider.sendAdReadyEvent(false, ad.getAdNetwork(), adType, ad, null, errorMessage, null)
        }
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, adUnitId: String?, isLastAdUnit: Boolean, calculatedCPM: Double?, adUnitCPM: Double?) {
        Log.d(TAG, "onAdFailedToLoad:" + errorMessage)
        // Unlike the four-argument overload, the id is left out of the loaded info and passed to
        // the ready event together with the CPM values.
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), null)
        if(isLastAdUnit) {
            adProvider.sendAdReadyEvent(false, ad.getAdNetwork(), adType, ad, null, errorMessage, adUnitId, calculatedCPM, adUnitCPM)
        }
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        adEventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        // These lines only log the computed show parameters and impression event. The only thing
        // sent onward is the listener's onAdShown.
        Log.d("TTPInterstitialAd", "onAdShown:location=" + impressionHandler.location)
        Log.d("TTPInterstitialAd", "local log - adShow , params - " + adShowEventParameters)
        Log.d("TTPInterstitialAd", String.format("local log - %s , params - %s", "custom_ad_impression", createFirebaseAdImpressionEvent()))
        adEventsListener?.onAdShown(ad.getAdNetwork())
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $errorMessage")
        // The show-failed event is recorded before the listener is told, so it is sent even when
        // no listener is set.
        impressionHandler.sendAdShowFailedEvent(adType, errorMessage, adUnitId)
        adEventsListener?.onAdFailedToShow(ad.getAdNetwork(), errorMessage)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        adEventsListener?.onAdClosed(ad.getAdNetwork())
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        adEventsListener?.onAdClicked(ad.getAdNetwork())
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // Delegates with a null ad unit id.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.getRevenue())
        // Revenue per impression goes only to the impression handler here. The listener receives
        // revenue data through onAdRevenuePaid instead.
        impressionHandler.handleImpression(ad, ilrdData, adUnitId)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?, calculatedCPM: Double?, adUnitCPM: Double?) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.getRevenue())
        impressionHandler.handleImpression(ad, ilrdData, adUnitId, calculatedCPM, adUnitCPM)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // Turns the ILRD data and the network name into the parameter form the listener's onILRD
        // expects.
        adEventsListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.getAdNetwork()))
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId)
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String, calculatedCPM : Double?, adUnitCPM : Double?) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, calculatedCPM, adUnitCPM)
    }

    override fun onDebugCurrentAdShow(adUnitIds: MutableList<String>, adProviders: MutableList<String>, revenues: MutableList<Double>) {
        // The debug event carries a fixed interstitial label and passes the three lists through as
        // given.
        adProvider.sendDebugCurrentAdShowEvent(adUnitIds, adProviders, revenues, "INTERSTITIAL")
    }

    override fun disableAd() {
        adEventsListener?.disableAd()
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        // Replaces any earlier listener, so later callbacks reach only the new one.
        this.adEventsListener = listener
    }
}
