/*
 * Told when the ad of the default location has been used (shown, or failed), so deferred
 * configuration changes can be applied.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

interface AdSpendListener {
    fun onDefaultLocationAdSpent()
}
