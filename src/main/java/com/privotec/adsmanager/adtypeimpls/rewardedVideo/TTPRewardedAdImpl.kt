/*
 * Loads rewarded ads from one fixed ad unit key, with no fallback keys. A load failure reports
 * that key as the last one, signals not-ready, releases the loading callback and retries the same
 * key after a delay, while closing an ad reloads it at once. Both paths first count ad spend for
 * the default location.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    location: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?,
) : TTPBaseRewardedAd(serviceMap, location, rewardedAdsListener, amazonExtras, adSpendListener) {
    override val adUnitId: String
        get() = key

    override fun startCaching(onLoadingFinished: () -> Unit) {
        Log.d(TAG, "startCaching: ")
        currentLoadingCallback = onLoadingFinished
        loadAdWithKey(adUnitId, false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        if(location== "default") {
            adSpendListener?.onDefaultLocationAdSpent()
        }
        setMAdNetwork("max-unknown")
        rewardedAdsListener.onFailedToLoad(this, error.message, location, adUnitId, true, isWaterfall())
        rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork, location)
        onAdLoadingFinished()
        // The retry calls loadAdWithKey directly rather than startCaching, so
        // currentLoadingCallback is not replaced.
        cacheAdWithDelay {
            loadAdWithKey(adUnitId, false)
        }
    }

    override fun onAdClosed() {
        if(location== "default") {
            adSpendListener?.onDefaultLocationAdSpent()
        }
        loadAdWithKey(adUnitId, false)
    }

    override fun getTag(): String  = TAG

    companion object {
        private const val TAG: String = "TTPRewardedAdImpl"
    }
}
