/*
 * STAND-IN of the AppLovin MAX SDK full-screen ads (an ad service, not rebuilt here): rewarded,
 * interstitial and app-open ads on one base. loadAd fills from MaxStandInDemand or answers
 * "No Fill"; showAd plays at once: displayed, revenue paid, reward (rewarded ads), hidden. Every
 * answer comes on the main looper.
 */
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.MaxStandInDemand

/**
 * Each object holds at most one loaded ad: loadAd logs the load and posts a fill or a No Fill, and
 * showAd posts the playback and clears the loaded ad, so a second show fails as not ready. After
 * destroy, posted loads are dropped and shows fail.
 */
abstract class MaxFullscreenAd(val adUnitId: String, private val format: MaxAdFormat) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val localExtraParameters = HashMap<String, Any?>()
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null
    private var destroyed = false

    val isReady: Boolean
        get() = loadedAd != null && !destroyed

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        localExtraParameters[key] = value
    }

    fun loadAd() {
        val demand = MaxStandInDemand.load(adUnitId, localExtraParameters)
        mainHandler.post {
            if (destroyed) return@post
            if (demand == null) {
                listener?.onAdLoadFailed(adUnitId, MaxError(MaxError.NO_FILL, "No Fill"))
            } else {
                val ad = MaxAd(adUnitId, demand.networkName, demand.revenue, format)
                loadedAd = ad
                listener?.onAdLoaded(ad)
            }
        }
    }

    fun showAd() {
        mainHandler.post {
            val ad = loadedAd
            if (ad == null || destroyed) {
                listener?.onAdDisplayFailed(MaxAd(adUnitId, "", 0.0, format), MaxError(MaxError.AD_NOT_READY, "Ad not ready"))
                return@post
            }
            loadedAd = null
            listener?.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward(1, "reward"))
            listener?.onAdHidden(ad)
        }
    }

    fun destroy() {
        destroyed = true
    }
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED) {
    companion object {
        /** The stand-in gives a new ad object on every call. */
        @JvmStatic
        fun getInstance(adUnitId: String, activity: Activity): MaxRewardedAd = MaxRewardedAd(adUnitId)
    }
}

class MaxInterstitialAd(adUnitId: String, activity: Activity) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL)

class MaxAppOpenAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId, MaxAdFormat.APP_OPEN)
