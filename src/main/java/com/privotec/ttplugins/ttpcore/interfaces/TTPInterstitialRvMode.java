/*
 * Why an interstitial is shown: as itself, or in place of a rewarded video.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public enum TTPInterstitialRvMode {
    TTP_INTER_NORMAL,
    TTP_INTER_RV_BACKFILL,
    TTP_INTER_RV_BACKFILL_MAX_VALUE
}
