/*
 * The game's listener of interstitial events.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

/**
 * The game-facing side of interstitials. Ads appear only as network-name strings, revenue as a
 * primitive double and impression data as a JSONObject. disableAd takes no arguments.
 */
public interface TTPInterstitialEventsListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdShown(String adNetwork);

    void onAdClosed(String adNetwork);

    void onAdClicked(String adNetwork);

    void onAdFailedToShow(String adNetwork, String errorMessage);

    void onAdRevenueReceived(double revenue);

    void onILRD(JSONObject ilrdParameters);

    void disableAd();
}
