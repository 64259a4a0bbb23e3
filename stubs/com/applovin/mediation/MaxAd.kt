/*
 * STAND-IN of the AppLovin MAX SDK (an ad service, not rebuilt here): a filled ad with its
 * network, revenue and format.
 */
package com.applovin.mediation

class MaxAd(
    val adUnitId: String,
    val networkName: String,
    val revenue: Double,
    val format: MaxAdFormat,
) {
    val revenuePrecision = "exact"
    val creativeId = "$networkName-$adUnitId"
}
