/*
 * STAND-IN of the AppLovin MAX SDK listeners (an ad service, not rebuilt here).
 */
package com.applovin.mediation

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
