/*
 * An app-open ad on the MAX app-open ad. It reports load, show, click, close and revenue to its
 * listener. A preloaded ad (not single-shot) loads its key again after it closes, so it stays
 * ready; MAX caches one ad, so the preload count is only logged.
 */
package com.privotec.adsmanager

import android.app.Activity
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAdListener

class TTPAppOpenAdImpl(private val singleShot: Boolean) : TTPMaxAd(), TTPAppOpenAd {

    companion object {
        private const val TAG = "TTPAppOpenAdImpl"
    }

    private var listener: TTPAppOpenAdListener? = null
    private var activity: Activity? = null
    private var key = ""

    override fun getTag(): String = TAG

    override fun setPreloadNumOfAds(numOfAds: Int) {
        Log.d(TAG, "setPreloadNumOfAds::$numOfAds, MAX caches one ad")
    }

    override fun setAdListener(listener: TTPAppOpenAdListener) {
        this.listener = listener
    }

    override fun loadAd(activity: Activity, key: String) {
        Log.d(TAG, "loadAd::key=$key")
        this.activity = activity
        this.key = key
        loadMaxAd(maxAd?.takeIf { it.adUnitId == key } ?: MaxAppOpenAd(key, activity))
    }

    override fun show(activity: Activity) {
        maxAd?.showAd()
    }

    override fun processAdLoaded(ad: MaxAd) {
        listener?.onLoaded(this, ad.revenue)
    }

    override fun processAdLoadFailed(error: MaxError) {
        listener?.onFailedToLoad(this, error.message)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        listener?.onShown(this)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        val ilrdData = ilrdData(ad)
        listener?.onILRDDataReceived(this, ilrdData)
        listener?.onAdRevenuePaid(this, ilrdData)
        listener?.onAdRevenueReceived(ad.revenue)
    }

    override fun onAdHidden(ad: MaxAd) {
        listener?.onClosed(this)
        if (!singleShot) activity?.let { loadAd(it, key) }
    }

    override fun onAdClicked(ad: MaxAd) {
        listener?.onClick(this)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        listener?.onShowFailed(error.message)
    }
}
