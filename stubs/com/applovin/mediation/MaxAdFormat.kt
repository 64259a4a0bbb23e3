/*
 * STAND-IN of the AppLovin MAX SDK (an ad service, not rebuilt here): the ad formats used here.
 */
package com.applovin.mediation

class MaxAdFormat private constructor(val label: String) {
    companion object {
        @JvmField val REWARDED = MaxAdFormat("REWARDED")
        @JvmField val INTERSTITIAL = MaxAdFormat("INTER")
        @JvmField val APP_OPEN = MaxAdFormat("APPOPEN")
    }
}
