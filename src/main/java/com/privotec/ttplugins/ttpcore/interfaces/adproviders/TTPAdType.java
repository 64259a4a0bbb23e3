/*
 * The four kinds of ad; the ordinal is stored as the ad type of ad history rows.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public enum TTPAdType {
    BANNERS,
    INTERSTITIALS,
    REWARDED_ADS,
    APP_OPEN
}
