/*
 * The game's listener of rewarded-video events.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

/**
 * Show, close and show-failure events carry the location the game asked for. Load events carry
 * only the network name. Revenue arrives as a primitive double and impression data as JSON.
 */
public interface TTPRewardedVideoEventsListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdShown(String adNetwork, String location);

    void onAdClosed(String adNetwork, String location);

    void onAdClicked(String adNetwork);

    void onAdFailedToShow(String adNetwork, String errorMessage, String location);

    void onAdRevenueReceived(double revenue);

    void onILRD(JSONObject ilrdParameters);

    void disableAd();
}
