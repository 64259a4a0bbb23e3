/*
 * The game's entry to app-open ads: load with a key, show, and the preload count.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface TTPAppOpenProvider {
    void loadAd(String key, @Nullable Boolean landscapeOrientation, @Nullable Boolean admobGotConsent);

    String getAdNetwork();

    void show();

    boolean loaded();

    boolean shouldWaitForMediationInit();

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();

    void setPreloadNumberOfAds(int numberOfAds);

    void setListener(TTPAppOpenListener appOpenListener);
}
