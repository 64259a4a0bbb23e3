/*
 * The ad-provider service: the four providers, the mediation state and its listeners, and the
 * floor-pricing coordinators with their shared ad history.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPAdHistoryCollector;
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPDynamicModeAdUnitConfiguration;
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPDynamicModeCoordinator;
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedConfiguration;
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedCoordinator;

/**
 * One object hands the game each per-type provider and builds floor-pricing helpers from a
 * TTPFloorAdjustedConfiguration, so each helper gets an algorithm path, an eCPM map and an ad type
 * together. Dynamic ad-unit lists come back through DynamicAdUnitsCallback. The two config getters
 * read them with no callback. register and isMediationInitiated give two ways to learn about
 * mediation start: be told, or ask.
 */
public interface TTPAdProvider {
    /**
     * Receives what fetchDynamicAdUnits found: the floor ad units and the single ad unit without a
     * floor.
     */
    interface DynamicAdUnitsCallback {
        void onResult(TTPDynamicModeAdUnitConfiguration configuration);
    }

    TTPInterstitialsProvider getInterstitialAdsProvider();

    TTPAppOpenProvider getAppOpenProvider();

    TTPBannersAdProvider getBannersAdProvider();

    TTPRewardedAdsProvider getRewardedAdsProvider();

    boolean shouldCacheOnShow();

    boolean canCacheWithoutInternet();

    /**
     * Each call takes its own configuration, so every ad type can get an iterator with its own
     * algorithm path and eCPM map.
     */
    TTPFloorAdjustedCoordinator makeIterator(TTPFloorAdjustedConfiguration configuration);

    TTPDynamicModeCoordinator makeDynamicCoordinator(TTPFloorAdjustedConfiguration configuration);

    TTPAdHistoryCollector getCollector();

    /**
     * The result comes through the callback, not a return value, so it may not be ready when this
     * call returns.
     */
    void fetchDynamicAdUnits(TTPAdType adType, String algorithmPath, DynamicAdUnitsCallback callback);

    TTPDynamicModeAdUnitConfiguration getInterAdUnitConfig();

    TTPDynamicModeAdUnitConfiguration getRvAdUnitConfig();

    boolean isMediationInitiated();

    void register(TTPMediationListener mediationListener);
}
