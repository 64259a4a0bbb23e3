/*
 * A shown ad's impression is reported to every revenue service and event, a show
 * failure sends adShowFailed, and the debug current-ad-show event is batched with its revenues
 * formatted.
 */
package com.privotec.ttplugins

import com.applovin.mediation.MaxStandInDemand
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.services.TTPAnalyticsImpl
import com.privotec.ttplugins.ttpcore.services.TTPRevenueTrackerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImpressionReportingTest {

    @Test
    fun shownAdFeedsRevenueServicesAndEvents() {
        // Consent is given and rv-1 is the only rewarded key, so the single fill below is the ad
        // that gets shown.
        val manager = startModule(config("""{"privacySettings":{"consent":"given"},"rewardedAds":{"rewardedAdsAdMobKey":"rv-1"}}"""))
        val provider = manager.serviceMap.getService(TTPAdProvider::class.java).rewardedAdsProvider
        MaxStandInDemand.fill("rv-1", "NetA", 0.25)
        idle()
        provider.show("shop")
        idle()

        val storage = manager.serviceMap.getService(TTPLocalStorage::class.java)
        // The fill revenue of 0.25 is added both to the accumulated revenue and to the per-type
        // key, which is REVENUE_KEY_PREFIX followed by REWARDED_ADS.
        assertEquals(0.25f, storage.getFloat(TTPAnalyticsImpl.ACCUMULATED_REVENUE_KEY, 0f))
        assertEquals(0.25f, storage.getFloat(TTPRevenueTrackerImpl.REVENUE_KEY_PREFIX + "REWARDED_ADS", 0f))
        // Two adShow events are expected, and the revenue and precision fields are split between
        // them: the first has ilrd_publisher_revenue and the ad request's adRequestId, the second
        // has ilrd_precision and the ad unit id.
        val (paid, bq) = events("adShow").map { it.params }
        assertEquals(0.25, paid.getDouble("ilrd_publisher_revenue"), 0.0)
        assertEquals(events("adRequest").first().params.getString("adRequestId"), paid.getString("adRequestId"))
        assertTrue(paid.has("creativeId"))
        assertFalse(paid.has("ilrd_precision"))
        assertEquals("exact", bq.getString("ilrd_precision"))
        assertFalse(bq.has("ilrd_publisher_revenue"))
        assertEquals("rv-1", bq.getString("adUnitId"))
        // ad_impression takes the network name as ad_source with the REWARDED format, while
        // custom_ad_impression names the format RewardedVideo and the platform max.
        val impression = events("ad_impression").single().params
        assertEquals("NetA", impression.getString("ad_source"))
        assertEquals("REWARDED", impression.getString("ad_format"))
        val custom = events("custom_ad_impression").single().params
        assertEquals("RewardedVideo", custom.getString("ad_format"))
        assertEquals("max", custom.getString("ad_platform"))
    }

    @Test
    fun showFailureSendsAdShowFailed() {
        // No fill is registered for i-1, so show runs without a loaded ad and must report the
        // failure with the ad type and unit id.
        val manager = startModule(config("""{"privacySettings":{"consent":"given"},"interstitials":{"interstitialsAdMobKey":"i-1"}}"""))
        idle()
        manager.serviceMap.getService(TTPAdProvider::class.java).interstitialAdsProvider.show("menu")
        idle()

        val failed = events("adShowFailed").single().params
        assertEquals("INTERSTITIAL", failed.getString("adType"))
        assertEquals("i-1", failed.getString("adUnitId"))
    }

    @Test
    fun debugCurrentAdShowIsBatchedByJoinedLength() {
        val manager = startModule(config("{}"))
        val adProvider = manager.serviceMap.getService(TTPAdProvider::class.java) as TTPAdProviderInternal
        // Twelve ids of the form network/unit-000001; only the 11-character part after the slash
        // reaches the event.
        val ids = (1..12).map { "network/unit-%06d".format(it) }
        val revenues = listOf(0.00012345678, 2.5, 3.0) + List(9) { 0.1 }
        adProvider.sendDebugCurrentAdShowEvent(ids, List(12) { "N" }, revenues, "REWARDED_VIDEO")

        val batches = events("debugCurrentAdShow").map { it.params }
        // Eight 11-character ids joined by commas take 95 characters and a ninth would make 107,
        // so the batches hold 8 and 4 ids.
        assertEquals(2, batches.size)
        assertEquals(8, batches[0].getString("adUnitId").split(",").size)
        assertTrue(batches[0].getString("adUnitId").startsWith("unit-000001,unit-000002"))
        // Revenues are cut to seven decimal places without rounding up (0.00012345678 gives
        // 0.0001234), and trailing zeros are dropped, so 3.0 gives 3.
        assertEquals("0.0001234,2.5,3", batches[0].getString("revenue").split(",").take(3).joinToString(","))
        assertEquals("unit-000009,unit-000010,unit-000011,unit-000012", batches[1].getString("adUnitId"))
    }
}
