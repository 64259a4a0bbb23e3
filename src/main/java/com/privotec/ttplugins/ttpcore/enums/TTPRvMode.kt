/*
 * How rewarded ads load, as the rewarded-ads config parser works it out: every mode carries the
 * ad key, and the others add their waterfall, preload count or floor-pricing algorithm.
 */
package com.privotec.ttplugins.ttpcore.enums

import org.json.JSONObject

sealed class TTPRvMode(val key: String) {
    class Disabled(key: String) : TTPRvMode(key)
    class SingleCaching(key: String) : TTPRvMode(key)
    class Waterfall(val waterfallArray: List<String>, key: String) : TTPRvMode(key)
    class PreloadCaching(val numOfAds: Int, key: String) : TTPRvMode(key)
    class FloorAdjusted(val algorithmPath: String, val adUnitIds: JSONObject, key: String) : TTPRvMode(key)
    class Dynamic(val algorithmPath: String, key: String) : TTPRvMode(key)
}
