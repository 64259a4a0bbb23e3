/*
 * The game's entry to interstitials: configure, cache, check and show at a location.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import com.privotec.ttplugins.ttpcore.enums.TTPInterMode;
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode;

public interface TTPInterstitialsProvider {
    void setConfiguration(TTPInterMode mode);

    void startCaching();

    boolean loaded();

    void show(String location);

    void show(String location, TTPInterstitialRvMode interRvMode);

    void setListener(TTPInterstitialEventsListener listener);
}
