/*
 * Shared event helpers of the ad providers: the ad-type name events carry, and the parameters
 * every per-ad event starts from.
 */
package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import org.json.JSONObject

object TTPAdProviderUtils {
    @JvmStatic
    fun adShowAdType(adType: TTPAdType): String = when (adType) {
        TTPAdType.BANNERS -> "BANNER"
        TTPAdType.INTERSTITIALS -> "INTERSTITIAL"
        TTPAdType.REWARDED_ADS -> "REWARDED_VIDEO"
        TTPAdType.APP_OPEN -> "APP_OPEN"
    }

    /** The ad's request id and MAX ad unit, each left out when the ad or the value is missing. */
    @JvmStatic
    fun createParamsForEvent(ad: TTPAd?): JSONObject {
        val params = JSONObject()
        ad?.getAdRequestId()?.let { params.put("adRequestId", it) }
        ad?.maxAdUnitId()?.let { params.put("maxAdUnitId", it) }
        return params
    }
}
