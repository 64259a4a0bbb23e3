/*
 * Connects a rewarded-video manager, created by the ads manager, to the app's listeners and to the
 * ad provider's event reporting. The class passes itself to createRewardedVideoManager, so load,
 * show, click, close and revenue callbacks from the manager come back into it. It sends load
 * status to adProvider, sends user-facing events to adEventsListener, and hands impression revenue
 * data to a TTPImpressionHandler. show() stores the placement location on the impression handler
 * first, so later shown, closed and failed callbacks can report it. The first revenue value is
 * turned into an eCPM, saved to local storage and set once as an analytics user property.
 */
package com.privotec.ttplugins.adproviders.rvs

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import kotlin.math.roundToInt
import org.json.JSONObject

class AdmobRewardedAdsProvider (serviceMap: TTPServiceManager.ServiceMap,
                                private val adProvider: TTPAdProviderInternal
): TTPRewardedAdsProvider, TTPRewardedAdsListener {
    companion object {
        private const val TAG = "AdmobRewardedAdsProvider"
        /**
         * Local-storage key for the saved first eCPM; a read of -1.0f means no value was saved.
         */
        private const val USERPREFS_FIRST_AD_ECPM = "ttpFirstAdECPM"
    }
    private var adEventsListener:TTPRewardedVideoEventsListener? = null
    private var earnedRewardListener:TTPEarnedRewardListener? = null
    /**
     * Passing this makes the provider the manager's callback receiver, so the manager's events
     * arrive through the override methods below.
     */
    private var rewardedVideoManager: TTPRewardedVideoManager = serviceMap.getService(TTPAdsManager::class.java).createRewardedVideoManager(this)
    /**
     * Initializers and init run in textual order, so localStorage is assigned before the init
     * block reads it.
     */
    private val localStorage: TTPLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)
    private val analytics: Analytics? = serviceMap.getService(Analytics::class.java)
    private var adType = TTPAdType.REWARDED_ADS
    /**
     * Uses adType from the line above, so adType must stay declared before this field.
     */
    private var impressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, adType)

    /**
     * Makes onFirstAdRevenue act only once, whether the value came from storage at startup or from
     * the first revenue callback.
     */
    private var isFirstAdECPMSent = false

    init {
        // A saved value, for example 12.4f, is sent again as the property "12" on each
        // construction and blocks new revenue from replacing it.
        val firstAdECPM = localStorage.getFloat(USERPREFS_FIRST_AD_ECPM, -1.0f)
        firstAdECPM.takeIf { firstAdECPM != -1.0f }?.apply{
            setUserPropertyECPM(firstAdECPM)
            isFirstAdECPMSent = true
        }
    }

    override fun setConfiguration(mode: TTPRvMode) {
        rewardedVideoManager.setConfiguration(mode)
    }

    override fun show(location: String) {
        // Set before showing because onShown, onClosed and onShowFailed read this location back
        // when they notify the listener.
        impressionHandler.location = location
        impressionHandler.setInterMode(null)
        // The reward reaches earnedRewardListener only if one is set when the manager reports the
        // reward, and nothing is forwarded otherwise.
        rewardedVideoManager.show(location) { amount, rewardType, rewardData ->
            earnedRewardListener?.onUserEarnedReward(
                amount,
                rewardType,
                rewardData
            )
        }
    }

    override fun startCaching() {
        rewardedVideoManager.startCaching()
    }

    override fun loaded(): Boolean {
        return rewardedVideoManager.isLoaded()
    }

    private fun getAdShowEventParameters(): JSONObject {
        return impressionHandler.getAdShowEventParameters(rewardedVideoManager.getShownRewardedAd())
    }

    private fun createFirebaseAdImpressionEvent(): JSONObject {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(
            null,
            rewardedVideoManager.getShownRewardedAd()
        )
    }

    private fun setUserPropertyECPM(ecpm: Float) {
        Log.d(TAG, "setUserPropertyECPM::adECPM=$ecpm")
        // roundToInt sends the nearest whole number as a string, for example 12.6 becomes "13";
        // nothing is sent when the Analytics service is null.
        analytics?.setUserProperties(hashMapOf("adECPM" to ecpm.roundToInt().toString()))
    }

    private fun onFirstAdRevenue(revenue: Float) {
        if (isFirstAdECPMSent){
            return
        }
        // eCPM is the revenue per thousand impressions
        val ecpm = revenue * 1000
        // The value is saved before the flag is set, so later constructions resend it through init
        // instead of waiting for new revenue.
        localStorage.setFloat(USERPREFS_FIRST_AD_ECPM, ecpm)
        isFirstAdECPMSent = true
        setUserPropertyECPM(ecpm)
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        adEventsListener = listener
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        earnedRewardListener = listener
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?, location: String, adUnitId: String?, isWaterfall: Boolean) {
        // The ad unit id is passed only for waterfall loads; other loads report null.
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(),
            if (isWaterfall) adUnitId else null)
        // Always reports success with no error message.
        adProvider.sendAdReadyEvent(true, ad.getAdNetwork(), adType, ad, revenue, null, adUnitId)
    }

    override fun onAdIsReady(adNetworkName: String) {
        adEventsListener?.onAdLoaded(adNetworkName)
    }

    /**
     * Same as the other onLoaded, but also forwards the calculated and ad-unit CPMs.
     */
    override fun onLoaded(ad: TTPAd, revenue: Double?, location: String, adUnitId: String?, isWaterfall: Boolean, calculatedCPM: Double?, adUnitCPM: Double?) {
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(),
            if (isWaterfall) adUnitId else null)
        adProvider.sendAdReadyEvent(true, ad.getAdNetwork(), adType, ad, revenue, null, adUnitId, calculatedCPM, adUnitCPM)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:$revenue")
        adEventsListener?.onAdRevenueReceived(revenue)
        // Every revenue value reaches the listener, but only the first one becomes the stored
        // eCPM.
        onFirstAdRevenue(revenue.toFloat())
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, location: String, adUnitId: String?, isLastAdUnit: Boolean, isWaterfall: Boolean) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(),
            if (isWaterfall) adUnitId else null)
        // Failures of earlier ad units only send loaded info, and just the last failure reports
        // that the ad is not ready.
        if (isLastAdUnit) {
            adProvider.sendAdReadyEvent(
                false,
                ad.getAdNetwork(),
                adType,
                ad,
                null,
                errorMessage,
                null
            )
        }
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String, location: String) {
        adEventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, location: String, adUnitId: String?, isLastAdUnit: Boolean, isWaterfall: Boolean, calculatedCPM: Double?, adUnitCPM: Double?) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), null)
        if (isLastAdUnit) {
            // Unlike the five-argument overload, this passes adUnitId and both CPM values with the
            // failure event.
            adProvider.sendAdReadyEvent(false, ad.getAdNetwork(), adType, ad, null, errorMessage, adUnitId, calculatedCPM, adUnitCPM)
        }

    }

    /**
     * The event parameters are built here only to be logged, and the listener then gets the
     * location stored by show().
     */
    override fun onShown(ad: TTPAd) {
        Log.d(
            TAG,
            "onAdShowedFullScreenContent"
        )
        Log.d(
            "TTPRewardedVideoAd",
            "onAdShown:location=" + impressionHandler.location
        )
        Log.d(
            "TTPRewardedVideoAd",
            "local log - adShow , params - " + getAdShowEventParameters()
        )
        Log.d(
            "TTPRewardedVideoAd",
            String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                createFirebaseAdImpressionEvent()
            )
        )
        adEventsListener?.onAdShown(ad.getAdNetwork(), impressionHandler.location)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(
            TAG,
            "onAdDismissedFullScreenContent"
        )
        adEventsListener?.onAdClosed(ad.getAdNetwork(), impressionHandler.location)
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
        impressionHandler.handleImpression(ad, ilrdData, adUnitId)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?, calculatedCPM: Double?, adUnitCPM: Double?) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.getRevenue())
        impressionHandler.handleImpression(ad, ilrdData, adUnitId, calculatedCPM, adUnitCPM)
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?) {
        Log.d(
            TAG,
            "onAdFailedToShowFullScreenContent: $errorMessage"
        )
        // The show-failed event is sent through the impression handler before the listener is
        // told, using the location saved by show().
        impressionHandler.sendAdShowFailedEvent(adType, errorMessage, adUnitId)
        adEventsListener?.onAdFailedToShow(ad.getAdNetwork(), errorMessage, impressionHandler.location)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // Turns ILRD data into the parameter form built for Unity and passes it to the listener.
        adEventsListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.getAdNetwork()))
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId)
    }

    override fun onDebugCurrentAdShow(adUnitIds: List<String>, adProviders: List<String>, revenues: List<Double>) {
        // Tags the debug event with the fixed label "REWARDED_VIDEO", not the adType value.
        adProvider.sendDebugCurrentAdShowEvent(adUnitIds, adProviders, revenues, "REWARDED_VIDEO")
    }

    override fun disableAd() {
        adEventsListener?.disableAd()
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String, calculatedCPM: Double?, adUnitCPM: Double?) {
        // Same as the two-argument sendAdRequest, but also forwards the calculated and ad-unit
        // CPMs.
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, calculatedCPM, adUnitCPM)
    }

}
