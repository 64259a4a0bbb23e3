/*
 * Loads rewarded videos per ad key, maps placement locations onto keys and shows the ad of a
 * location.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import org.json.JSONObject

interface TTPRewardedVideoManager {
    fun setConfiguration(mode: TTPRvMode)
    fun updateLocationsConfiguration(configuration: JSONObject?)
    fun defaultRemoteConfigurationPassed()
    fun startCaching()
    /** A null location means "default". */
    fun isLoaded(location: String? = null): Boolean
    fun show(location: String, listener: TTPEarnedRewardListener)
    fun getShownRewardedAd(): TTPAd?
    fun getLocationsWithTheSameKey(location: String): List<String>
    fun getLocation(): String
}
