/*
 * The game's listener of app-open ad events.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

/**
 * Events reach the game as network names, not ad objects. A failure to show carries only its error
 * message.
 */
public interface TTPAppOpenListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdShown(String adNetwork);

    void onAdClosed(String adNetwork);

    void onAdClicked(String adNetwork);

    void onAdFailedToShow(String errorMessage);

    void onILRD(JSONObject ilrdParameters);
}
