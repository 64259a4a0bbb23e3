/*
 * How interstitials load, as the interstitials config parser works it out: disabled, one key,
 * a waterfall of keys, a preloaded key, or a key priced by a floor-adjusted or dynamic algorithm.
 */
package com.privotec.ttplugins.ttpcore.enums

import org.json.JSONObject

sealed class TTPInterMode {
    object Disabled : TTPInterMode()
    class SingleCaching(val key: String) : TTPInterMode()
    class Waterfall(val waterfallArray: List<String>) : TTPInterMode()
    class PreloadCaching(val numOfAds: Int, val key: String) : TTPInterMode()
    class FloorAdjusted(val algorithmPath: String, val adUnitIds: JSONObject, val key: String) : TTPInterMode()
    class Dynamic(val algorithmPath: String, val key: String) : TTPInterMode()
}
