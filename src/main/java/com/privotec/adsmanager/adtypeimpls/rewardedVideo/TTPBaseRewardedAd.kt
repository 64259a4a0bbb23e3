/*
 * Base of the three rewarded ads. loadAdWithKey sends the request event (with the CPMs when
 * given), hands the Amazon extra to MAX and loads the key. A load reports onLoaded and onAdIsReady
 * and releases the loading callback; a failure goes to the subclass's processAdLoadFailed.
 * cacheAdWithDelay retries on the main looper unless the ad was killed or disabled. show reports
 * the ad about to show, then MAX plays it: shown, ILRD and revenue, the reward to the listener,
 * and on hiding onClosed, the show's completion and the subclass's onAdClosed.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.privotec.adsmanager.TTPMaxAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import java.util.UUID

abstract class TTPBaseRewardedAd(
    serviceMap: TTPServiceManager.ServiceMap,
    val location: String,
    protected val rewardedAdsListener: TTPRewardedAdsListener,
    private val amazonExtras: Pair<String, Any>?,
    protected val adSpendListener: AdSpendListener?,
) : TTPMaxAd(), MaxRewardedAdListener {

    abstract val adUnitId: String

    abstract fun startCaching(onLoadingFinished: () -> Unit)

    /** Runs when a shown ad has been hidden. */
    abstract fun onAdClosed()

    /** Called once when the current loading cycle ends, loaded or not. */
    protected var currentLoadingCallback: (() -> Unit)? = null
    protected var shouldBeKilled = false
    protected var disabled = false
    private var waterfall = false
    private val activity: Activity = serviceMap.getService(TTPAppInfo::class.java).activity
    private val mainHandler = Handler(Looper.getMainLooper())
    private var earnedRewardListener: TTPEarnedRewardListener? = null
    private var onShowCompletion: (() -> Unit)? = null

    open fun isWaterfall(): Boolean = waterfall

    open fun setWaterfall(enabled: Boolean) {
        waterfall = enabled
    }

    fun loadAdWithKey(key: String, isWaterfall: Boolean, calculatedCPM: Double? = null, adUnitCPM: Double? = null) {
        if (shouldBeKilled || disabled) {
            Log.d(getTag(), "loadAdWithKey::skipped, killed=$shouldBeKilled disabled=$disabled")
            return
        }
        setWaterfall(isWaterfall)
        val requestId = UUID.randomUUID().toString()
        setAdRequestId(requestId)
        if (calculatedCPM != null || adUnitCPM != null) {
            rewardedAdsListener.sendAdRequest(key, requestId, calculatedCPM, adUnitCPM)
        } else {
            rewardedAdsListener.sendAdRequest(key, requestId)
        }
        val ad = maxAd?.takeIf { it.adUnitId == key } ?: MaxRewardedAd.getInstance(key, activity)
        amazonExtras?.let { ad.setLocalExtraParameter(it.first, it.second) }
        loadMaxAd(ad)
    }

    override fun processAdLoaded(ad: MaxAd) {
        notifyOnLoaded(ad)
        rewardedAdsListener.onAdIsReady(mAdNetwork)
        onAdLoadingFinished()
    }

    open fun notifyOnLoaded(ad: MaxAd) {
        rewardedAdsListener.onLoaded(this, ad.revenue, location, adUnitId, isWaterfall())
    }

    open fun notifyOnILRD(ilrdData: TTPILRDData) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, adUnitId)
    }

    protected fun onAdLoadingFinished() {
        val callback = currentLoadingCallback
        currentLoadingCallback = null
        callback?.invoke()
    }

    protected fun cacheAdWithDelay(block: () -> Unit) {
        mainHandler.postDelayed({
            if (!shouldBeKilled && !disabled) block()
        }, RETRY_DELAY_MS)
    }

    protected fun getLoadingTimeInSeconds(startTime: Long): Double = (System.currentTimeMillis() - startTime) / 1000.0

    fun show(location: String, listener: TTPEarnedRewardListener, onCompletion: () -> Unit) {
        Log.d(getTag(), "show::location=$location adUnitId=$adUnitId")
        earnedRewardListener = listener
        onShowCompletion = onCompletion
        val ad = maxAd
        if (ad == null) {
            rewardedAdsListener.onShowFailed(this, "Ad not ready", adUnitId)
            finishShow()
            return
        }
        rewardedAdsListener.onDebugCurrentAdShow(listOf(adUnitId), listOf(mAdNetwork), listOf(loadedAd?.revenue ?: 0.0))
        ad.showAd()
    }

    override fun onAdDisplayed(ad: MaxAd) {
        rewardedAdsListener.onShown(this)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        val ilrdData = ilrdData(ad)
        notifyOnILRD(ilrdData)
        rewardedAdsListener.onAdRevenuePaid(this, ilrdData)
        rewardedAdsListener.onAdRevenueReceived(ad.revenue)
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        earnedRewardListener?.onUserEarnedReward(reward.amount, reward.label, null)
    }

    override fun onAdHidden(ad: MaxAd) {
        rewardedAdsListener.onClosed(this)
        finishShow()
        onAdClosed()
    }

    override fun onAdClicked(ad: MaxAd) {
        rewardedAdsListener.onClick(this)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        rewardedAdsListener.onShowFailed(this, error.message, adUnitId)
        finishShow()
        onAdClosed()
    }

    private fun finishShow() {
        earnedRewardListener = null
        val completion = onShowCompletion
        onShowCompletion = null
        completion?.invoke()
    }

    /** Stops this ad for good when its configuration is disabled, and tells the game. */
    fun disable() {
        disabled = true
        destroy()
        rewardedAdsListener.disableAd()
    }

    /** Stops this ad for good when its key is no longer used. */
    fun killObject() {
        shouldBeKilled = true
        destroy()
    }
}
