/*
 * Loads rewarded ads by walking an ordered list of ad unit keys, trying each until one loads. Each
 * cycle copies the shared waterfall list into iteratingWaterfallArray and takes keys from its
 * front, so changeWaterfall, which edits the shared list in place, only affects the next cycle. A
 * failure on a non-final key reports it and moves on, while a failure on the last key reports
 * exhaustion and restarts the whole list after a delay. Two timestamps measure per-key and total
 * loading time for the logs.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

class TTPWaterfallRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val waterfall: MutableList<String>,
    location: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?,
) : TTPBaseRewardedAd(serviceMap, location, rewardedAdsListener, amazonExtras, adSpendListener) {

    private var initialLoadStartTime: Long = 0L
    private var loadStartTime: Long = 0L

    /**
     * It is only reported through isWaterfall and does not change how keys are walked here.
     */
    private var waterfallEnabled: Boolean = true
    override fun isWaterfall(): Boolean = waterfallEnabled
    override fun setWaterfall(enabled: Boolean) {waterfallEnabled = enabled}
    private var iteratingWaterfallArray : ArrayList<String> = ArrayList()

    /**
     * Mutates the list passed to the constructor, so the caller's list changes as well.
     */
    fun changeWaterfall(newWaterfall: List<String>) {
        waterfall.clear()
        waterfall.addAll(newWaterfall)
    }

    override fun startCaching(onLoadingFinished: () -> Unit) {
        Log.d(TAG, "startCaching: ")
        currentLoadingCallback = onLoadingFinished
        startCachingFromBeginning()
    }

    private fun startCachingFromBeginning(){
        adSpendListener?.onDefaultLocationAdSpent()
        Log.d(TAG, "loadAd: start of the rewardedAdWaterfall count=${waterfall.count()}")
        // An empty list records an error and ends loading with no retry, so nothing restarts until
        // startCaching or onAdClosed runs again.
        if(waterfall.isEmpty()){
            Log.d(TAG, "startCaching called with empty waterfall")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_RV_Waterfall_Empty)
            onAdLoadingFinished()
            return
        }

        initialLoadStartTime = System.currentTimeMillis()
        loadStartTime = System.currentTimeMillis()
        // Copying leaves the shared list intact, so with [a, b, c] key a loads first and [b, c]
        // remain to try.
        iteratingWaterfallArray = ArrayList(waterfall)
        cachingKey = iteratingWaterfallArray.removeAt(0)
        loadAdWithKey(adUnitId, true)
    }

    private var cachingKey = ""
    override val adUnitId: String
        get() = cachingKey

    override fun processAdLoaded(ad: MaxAd) {
        val loadingTime = getLoadingTimeInSeconds(loadStartTime)
        val totalLoadingTime = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(
            tag,
            "onAdLoaded from key = $adUnitId and loading time of $loadingTime seconds"
        )
        Log.d(tag, "onAdLoaded adNetwork = ${ad.networkName}, total loading time = $totalLoadingTime seconds")
        super.processAdLoaded(ad)
    }

    override fun processAdLoadFailed(error: MaxError) {
        val loadingTime = getLoadingTimeInSeconds(loadStartTime)
        Log.d(
            tag,
            "onAdFailedToLoad from key = $adUnitId and loading time of $loadingTime seconds"
        )
        Log.d(tag, "onAdFailedToLoad rewardedAdsWaterfall count = ${iteratingWaterfallArray.count()}")
        // An empty copy means the key that just failed was the last one, so the failure is
        // reported with true and the cycle restarts from the first key.
        if (iteratingWaterfallArray.isEmpty()) {
            setMAdNetwork("max-unknown")
            rewardedAdsListener.onFailedToLoad(this, error.message, location, adUnitId, true, isWaterfall())
            rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork, location)
            onAdLoadingFinished()
            cacheAdWithDelay {
                startCachingFromBeginning()
            }
        } else {
            rewardedAdsListener.onFailedToLoad(this, error.message, location, adUnitId, false, isWaterfall())
            cachingKey = iteratingWaterfallArray.removeAt(0)
            // Only the per-key timer resets; initialLoadStartTime keeps the cycle's start so the
            // total loading time covers every key tried.
            loadStartTime = System.currentTimeMillis()
            loadAdWithKey(adUnitId, true)
        }
    }

    override fun onAdClosed() {
        startCachingFromBeginning()
    }

    override fun getTag(): String  = TAG

    companion object {
        private const val TAG: String = "TTPWaterfallRewardedAdImpl"

    }
}
