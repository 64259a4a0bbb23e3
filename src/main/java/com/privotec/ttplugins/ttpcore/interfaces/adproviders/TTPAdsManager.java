/*
 * The mediation platform's ads manager: the mediation provider, consent forwarding, and a manager
 * or ad object for each ad type.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPAdsManager {
    String getAdPlatform();

    String getDefaultNetworkName();

    boolean shouldCacheOnShow();

    boolean canCacheWithoutInternet();

    TTPMediationProvider getMediationProvider();

    TTPForwardConsent getForwardConsent();

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener listener);

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener listener);

    TTPAppOpenAd getAppOpenAd(boolean preload);
}
