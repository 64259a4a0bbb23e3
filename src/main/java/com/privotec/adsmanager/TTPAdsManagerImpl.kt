/*
 * The ads manager of the "max" platform: the MAX mediation provider and consent forwarding, the
 * rewarded-video manager, the interstitial manager and the app-open ads. Preload mode keeps one
 * app-open ad object; otherwise each load gets a new one. The two cache flags come from the
 * "global" configuration section.
 */
package com.privotec.adsmanager

import com.privotec.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager

/**
 * The constructor reads TTPConfiguration and TTPAppInfo from the service map, so both must be
 * registered before this manager is created.
 */
class TTPAdsManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdsManager {

    /**
     * The "global" section is fetched once here, and both cache flags are read from it on every
     * call.
     */
    private val globalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("global")
    /**
     * The mediation provider and the consent object are made once per manager, so every caller of
     * the getters shares them.
     */
    private val mediationProvider = TTPMaxMediationProvider(serviceMap.getService(TTPAppInfo::class.java).activity)
    private val forwardConsent = TTPMaxForwardConsent()
    private var preloadAppOpenAd: TTPAppOpenAd? = null

    override fun getAdPlatform(): String = "max"

    override fun getDefaultNetworkName(): String = TTPMaxAd.UNKNOWN_NETWORK

    /**
     * Both flags default to false when their key is absent.
     */
    override fun shouldCacheOnShow(): Boolean = globalConfig.optBoolean("shouldCacheOnShow", false)

    override fun canCacheWithoutInternet(): Boolean = globalConfig.optBoolean("canCacheWithoutInternet", false)

    override fun getMediationProvider(): TTPMediationProvider = mediationProvider

    override fun getForwardConsent(): TTPForwardConsent = forwardConsent

    /**
     * Each call builds a new manager on the same service map; this class keeps no reference to it.
     */
    override fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager =
        TTPRewardedVideoManagerImpl(serviceMap, listener)

    override fun createInterstitialManager(listener: TTPInterstitialAdListener): TTPInterstitialManager =
        TTPInterstitialManagerImpl(serviceMap, listener)

    /**
     * Without preload, every call returns a fresh single-shot ad. With preload, the first call
     * creates a reloading ad and caches it, and later calls return that same object, so its one
     * listener slot is shared and the last setAdListener wins.
     */
    override fun getAppOpenAd(preload: Boolean): TTPAppOpenAd {
        if (!preload) return TTPAppOpenAdImpl(true)
        return preloadAppOpenAd ?: TTPAppOpenAdImpl(false).also { preloadAppOpenAd = it }
    }
}
