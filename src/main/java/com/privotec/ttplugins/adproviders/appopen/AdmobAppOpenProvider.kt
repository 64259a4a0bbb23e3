/*
 * Adapts an app-open ad object from the ads manager to the plugin's app-open provider interface.
 * loadAd fetches the ad object and attaches a listener. The listener forwards load, show, click,
 * close and revenue-data callbacks to the provider's event reporting, the impression handler and
 * the registered app-open listener. Loading then starts on the activity captured at construction.
 * setPreloadNumberOfAds switches between preload mode, where the ad receives the preload count and
 * the object is kept after closing, and single-shot mode, where a request event is sent on each
 * load and the ad is dropped on close. Callbacks that arrive before setListener are not forwarded.
 */
package com.privotec.ttplugins.adproviders.appopen

import android.app.Activity
import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import java.util.UUID
import org.json.JSONObject

class AdmobAppOpenProvider(serviceMap: TTPServiceManager.ServiceMap, val mAdProvider: TTPAdProviderInternal) :
    TTPAppOpenProvider {
    companion object {
        private const val TAG = "AdmobAppOpenProvider"
    }

    private var mActivity: Activity? = null
    private var mAppOpenListener: TTPAppOpenListener? = null
    private var mAppOpenAd: TTPAppOpenAd? = null
    private var preloadNumOfAds: Int? = null
    private val mAdType : TTPAdType = TTPAdType.APP_OPEN
    private val mAdsManager : TTPAdsManager
    private val mImpressionHandler: TTPImpressionHandler

    init {
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        val appInfo = serviceMap.getService(TTPAppInfo::class.java)
        // The activity is read once here and reused for every load and show.
        mActivity = appInfo.activity
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    }

    override fun loadAd(key: String, landscapeOrientation: Boolean?, admobGotConsent: Boolean?) {
        // Both flags must be non-null, because the !! operators throw NullPointerException
        // otherwise.
        loadAd(key, landscapeOrientation!!, admobGotConsent!!)
    }

    fun loadAd(key: String, landscapeOrientation: Boolean, admobGotConsent: Boolean) {
        // TODO - implement orientation usage
        Log.d(TAG,"loadAd::key=$key")
        // A fresh id is made per call and stamped onto the ad in the load callbacks, so ready
        // events can be matched to this load.
        val adRequestId = UUID.randomUUID().toString()

        // The preload flag tells the ads manager which kind of ad object to return. The result may
        // be null, in which case the listener and load calls below are skipped.
        mAppOpenAd = mAdsManager.getAppOpenAd(preloadNumOfAds != null)
        // In preload mode with an ad, the count is passed on. Otherwise, including preload mode
        // with no ad, a request event is sent instead.
        if(preloadNumOfAds != null && mAppOpenAd != null) {
            mAppOpenAd?.setPreloadNumOfAds(preloadNumOfAds!!)
        } else {
            mAdProvider.sendAdRequestEvent(mAdType, null, adRequestId)
        }

        mAppOpenAd?.setAdListener(object : TTPAppOpenAdListener{
            override fun onLoaded(ad: TTPAd, revenue: Double?) {
                Log.d(TAG,"loadAd::onAdLoaded: ")
                ad.adRequestId = adRequestId
                mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                mAdProvider.sendAdReadyEvent(true, adNetwork, mAdType, ad, revenue)

                mAppOpenListener?.onAdLoaded(ad.adNetwork)
            }

            override fun onFailedToLoad(ad: TTPAd, error: String) {
                Log.d(TAG, "loadAd::onAdFailedToLoad:error=${error}")
                ad.adRequestId = adRequestId
                mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                mAdProvider.sendAdReadyEvent(false, adNetwork, mAdType, ad, null, error)

                mAppOpenListener?.onAdFailedToLoad(ad.adNetwork, error)
            }

            override fun onShown(ad: TTPAd) {
                mImpressionHandler.setInterMode(null)

                mAppOpenListener?.onAdShown(ad.adNetwork)
            }

            override fun onClosed(ad: TTPAd) {
                // Only single-shot mode drops the ad, so loaded() reports false and show() does
                // nothing until the next load. Preload mode keeps the same object.
                if(preloadNumOfAds == null) {
                    mAppOpenAd = null
                }
                mAppOpenListener?.onAdClosed(ad.adNetwork)
            }

            override fun onClick(ad: TTPAd) {
                mAppOpenListener?.onAdClicked(ad.adNetwork)
            }

            override fun onAdRevenueReceived(revenue: Double) {
            }

            override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
            }

            override fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData) {
                Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=${data.revenue}")
                // The impression is recorded first, and then the same data is turned into
                // parameters for the Unity-side listener.
                mImpressionHandler.handleImpression(ad, data)
                mAppOpenListener?.onILRD(mImpressionHandler.createILRDParametersForUnity(data, ad.adNetwork))
            }

            override fun onShowFailed(message: String?) {
                mImpressionHandler.sendAdShowFailedEvent(TTPAdType.APP_OPEN, message)
                mAppOpenListener?.onAdFailedToShow(message)
            }
        })

        mAppOpenAd?.loadAd(mActivity, key)
    }

    override fun getAdNetwork(): String {
        // Without an ad object, the manager's default network name is reported.
        return mAppOpenAd?.adNetwork ?: mAdsManager.getDefaultNetworkName()
    }

    override fun show() {
        mAppOpenAd?.show(mActivity)
    }

    override fun loaded(): Boolean {
        return mAppOpenAd?.isLoaded ?: false
    }

    override fun shouldWaitForMediationInit(): Boolean {
        return preloadNumOfAds != null
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(mAppOpenAd)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, mAppOpenAd)
    }

    override fun setPreloadNumberOfAds(numberOfAds: Int) {
        // Zero turns preload mode off by storing null. A value of 3 enables it, so the next loadAd
        // passes 3 to the ad and shouldWaitForMediationInit returns true.
        preloadNumOfAds = if(numberOfAds == 0) null else numberOfAds
    }

    override fun setListener(appOpenListener: TTPAppOpenListener) {
        mAppOpenListener = appOpenListener
    }

}
