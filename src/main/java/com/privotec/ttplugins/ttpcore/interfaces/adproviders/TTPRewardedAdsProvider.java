/*
 * The game's entry to rewarded videos: configure, cache, check and show at a location.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import com.privotec.ttplugins.ttpcore.enums.TTPRvMode;

public interface TTPRewardedAdsProvider {
    void setConfiguration(TTPRvMode mode);

    void startCaching();

    boolean loaded();

    void show(String location);

    void setListener(TTPRewardedVideoEventsListener listener);

    void setRewardListener(TTPEarnedRewardListener listener);
}
