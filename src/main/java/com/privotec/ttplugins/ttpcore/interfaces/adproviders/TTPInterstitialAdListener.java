/*
 * What the interstitial manager reports to its provider: request events, load results,
 * readiness, show, revenue and the debug list of ads about to show.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import java.util.List;

/**
 * Most events come in pairs. The short form is for plain loading, and the long form adds
 * calculatedCPM and adUnitCPM for floor-priced requests. Both prices are boxed Doubles, so they
 * may be null.
 */
public interface TTPInterstitialAdListener {
    void onLoaded(TTPAd ad, Double revenue, String adUnitId, boolean isWaterfall);

    void onLoaded(TTPAd ad, Double revenue, String adUnitId, boolean isWaterfall, Double calculatedCPM, Double adUnitCPM);

    void onAdIsReady(String adNetworkName);

    void onAdRevenueReceived(double revenue);

    /**
     * isLastAdUnit marks a failure on the final ad unit tried.
     */
    void onFailedToLoad(TTPAd ad, String errorMessage, String adUnitId, boolean isLastAdUnit);

    void onFailedToLoad(TTPAd ad, String errorMessage, String adUnitId, boolean isLastAdUnit, Double calculatedCPM, Double adUnitCPM);

    void onAdIsNotReady(String error, String adNetworkName);

    void onShown(TTPAd ad);

    void onShowFailed(TTPAd ad, String errorMessage, String adUnitId);

    void onClosed(TTPAd ad);

    void onClick(TTPAd ad);

    /**
     * Three overloads carry more and more detail: the ad unit id, and then the two floor prices as
     * well.
     */
    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData, String adUnitId);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData, String adUnitId, Double calculatedCPM, Double adUnitCPM);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData ilrdData);

    void sendAdRequest(String adUnitId, String adRequestId);

    void sendAdRequest(String adUnitId, String adRequestId, Double calculatedCPM, Double adUnitCPM);

    /**
     * The three lists are read index by index: an ad unit, its provider and its revenue.
     */
    void onDebugCurrentAdShow(List<String> adUnitIds, List<String> adProviders, List<Double> revenues);

    void disableAd();
}
