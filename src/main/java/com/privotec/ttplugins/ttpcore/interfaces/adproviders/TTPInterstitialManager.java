/*
 * Loads and shows interstitials in the mode the configuration gives.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import com.privotec.ttplugins.ttpcore.enums.TTPInterMode;

public interface TTPInterstitialManager {
    void setConfiguration(TTPInterMode mode);

    void startCaching();

    boolean isLoaded();

    void show();

    TTPAd getShownInterstitial();
}
