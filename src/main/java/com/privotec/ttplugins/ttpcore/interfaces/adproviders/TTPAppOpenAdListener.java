/*
 * What an app-open ad reports to its provider.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Most callbacks carry the TTPAd itself, so its network and request id can be read. onShowFailed
 * gets only a message, and onAdRevenueReceived only an amount.
 */
public interface TTPAppOpenAdListener {
    void onLoaded(TTPAd ad, Double revenue);

    void onFailedToLoad(TTPAd ad, String error);

    void onShown(TTPAd ad);

    void onClosed(TTPAd ad);

    void onClick(TTPAd ad);

    void onAdRevenueReceived(double revenue);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData ilrdData);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data);

    void onShowFailed(String message);
}
