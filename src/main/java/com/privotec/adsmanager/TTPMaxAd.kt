/*
 * A TTPAd on one MAX full-screen ad: it loads through the MAX ad object, keeps the network,
 * request id, load latency and loaded ad for the events, and hands load results to
 * processAdLoaded and processAdLoadFailed. Subclasses answer the show callbacks.
 */
package com.privotec.adsmanager

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxFullscreenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

abstract class TTPMaxAd : TTPAd, MaxAdListener, MaxAdRevenueListener {

    companion object {
        const val UNKNOWN_NETWORK = "max-unknown"
        /** Wait before a failed or exhausted load is tried again. */
        const val RETRY_DELAY_MS = 10_000L
    }

    /** The network of the loaded ad, or "max-unknown". */
    @JvmField
    var mAdNetwork: String = UNKNOWN_NETWORK
    protected var maxAd: MaxFullscreenAd? = null
    protected var loadedAd: MaxAd? = null
    private var adRequestId: String? = null
    private var loadStartTime = 0L
    private var loadLatency: Long? = null

    fun setMAdNetwork(network: String) {
        mAdNetwork = network
    }

    /** Loads with the given MAX ad object, which replaces the current one when it differs. */
    protected fun loadMaxAd(ad: MaxFullscreenAd) {
        if (ad !== maxAd) {
            maxAd?.destroy()
            maxAd = ad
            ad.setListener(this)
            ad.setRevenueListener(this)
        }
        loadStartTime = System.currentTimeMillis()
        ad.loadAd()
    }

    protected abstract fun processAdLoaded(ad: MaxAd)

    protected abstract fun processAdLoadFailed(error: MaxError)

    override fun onAdLoaded(ad: MaxAd) {
        Log.d(getTag(), "onAdLoaded::adUnitId=${ad.adUnitId} network=${ad.networkName} revenue=${ad.revenue}")
        loadLatency = System.currentTimeMillis() - loadStartTime
        loadedAd = ad
        mAdNetwork = ad.networkName
        processAdLoaded(ad)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Log.d(getTag(), "onAdLoadFailed::adUnitId=$adUnitId error=${error.message}")
        loadLatency = System.currentTimeMillis() - loadStartTime
        processAdLoadFailed(error)
    }

    protected fun ilrdData(ad: MaxAd) = TTPILRDData(ad.revenue, "USD", ad.revenuePrecision, ad.creativeId, ad.adUnitId)

    override fun getAdNetwork(): String = mAdNetwork

    override fun getAdRequestId(): String? = adRequestId

    override fun setAdRequestId(adRequestId: String?) {
        this.adRequestId = adRequestId
    }

    override fun isLoaded(): Boolean = maxAd?.isReady ?: false

    override fun getAdapterResponseInfo(): List<android.util.Pair<String, Long>>? =
        loadLatency?.let { listOf(android.util.Pair(mAdNetwork, it)) }

    override fun maxNetworkName(): String? = loadedAd?.networkName

    override fun maxAdUnitId(): String? = maxAd?.adUnitId

    override fun maxAdFormat(): String? = loadedAd?.format?.label

    fun destroy() {
        maxAd?.destroy()
        maxAd = null
    }
}
