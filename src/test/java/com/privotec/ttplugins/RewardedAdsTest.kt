/*
 * Rewarded ads through the provider as the start joins it, with a single key, a
 * waterfall, and placements mapped to keys with an Amazon bid first.
 */
package com.privotec.ttplugins

import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxStandInDemand
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RewardedAdsTest {

    /**
     * Listener callbacks are recorded as strings, with the location where the callback has one.
     */
    private val calls = ArrayList<String>()
    private val listener = object : TTPRewardedVideoEventsListener {
        override fun onAdLoaded(adNetwork: String) { calls.add("loaded:$adNetwork") }
        override fun onAdFailedToLoad(adNetwork: String, error: String) { calls.add("failed:$error") }
        override fun onAdShown(adNetwork: String, location: String) { calls.add("shown:$adNetwork:$location") }
        override fun onAdClosed(adNetwork: String, location: String) { calls.add("closed:$adNetwork:$location") }
        override fun onAdClicked(adNetwork: String) {}
        override fun onAdFailedToShow(adNetwork: String, errorMessage: String?, location: String) { calls.add("showFailed") }
        override fun onAdRevenueReceived(revenue: Double) {}
        override fun onILRD(ilrdParameters: JSONObject) {}
        override fun disableAd() {}
    }

    /**
     * The manager is returned too, because some tests read local storage or build their own
     * manager from its service map.
     */
    private fun start(sections: String): Pair<TTPServiceManager, TTPRewardedAdsProvider> {
        val manager = startModule(config("""{"privacySettings":{"consent":"given"},$sections}"""))
        val provider = manager.serviceMap.getService(TTPAdProvider::class.java).rewardedAdsProvider
        provider.setListener(listener)
        return manager to provider
    }

    @Test
    fun singleKeyLoadsShowsRewardsAndReloads() {
        val (manager, provider) = start(""""rewardedAds":{"rewardedAdsAdMobKey":"rv-1"}""")
        MaxStandInDemand.fill("rv-1", "NetA", 0.02)
        var rewards = 0
        // Rewards are counted from the listener's amount argument, 1 per completed show in these
        // tests.
        provider.setRewardListener { amount, _, _ -> rewards += amount }
        idle()
        assertTrue(provider.loaded())
        assertEquals(1, events("adRequest").size)
        assertTrue(events("adIsReady").single().params.getBoolean("isReady"))
        assertEquals(1, events("rvAdTiming").size)

        // The second fill at 0.05 is registered before the first show; the ad shown is still the
        // one loaded at 0.02, as the first eCPM below shows.
        MaxStandInDemand.fill("rv-1", "NetA", 0.05)
        provider.show("level_end")
        idle()

        assertEquals(1, rewards)
        assertTrue(calls.containsAll(listOf("loaded:NetA", "shown:NetA:level_end", "closed:NetA:level_end")))
        val adShows = events("adShow")
        // The two adShow events are sent with targets 2 and 1, and only the first is checked for
        // the location.
        assertEquals(listOf(2L, 1L), adShows.map { it.targets })
        assertEquals("level_end", adShows[0].params.getString("location"))
        assertEquals(1, events("ad_impression").size)
        assertEquals(1, events("custom_ad_impression").size)
        assertTrue(provider.loaded())
        // A second ad request shows that the close triggered a reload.
        assertEquals(2, events("adRequest").size)
        // ttpFirstAdECPM is 0.02 × 1000 = 20 from the first shown ad.
        assertEquals(20f, manager.serviceMap.getService(TTPLocalStorage::class.java).getFloat("ttpFirstAdECPM", -1f))

        provider.show("level_end")
        idle()
        assertEquals(2, rewards)
        // The second show, of the 0.05 ad, leaves the first eCPM at 20, and the adECPM user
        // property is set only once.
        assertEquals(20f, manager.serviceMap.getService(TTPLocalStorage::class.java).getFloat("ttpFirstAdECPM", -1f))
        assertEquals(1, ShadowLog.getLogsForTag("TTPAnalytics").count { it.msg.startsWith("setUserProperties::{adECPM=20}") })
    }

    @Test
    fun waterfallWalksKeysInOrderAndRetriesWhenExhausted() {
        val (_, provider) = start(""""rewardedAds":{"rewardedAdsAdMobKey":"a","rvMode":"waterfall","rewardedAdsWaterfall":["a","b","c"]}""")
        // Only c has a fill, so a and b fail in order before c loads; each key gets an
        // adLoadedInfo event, but the pass sends a single adIsReady.
        MaxStandInDemand.fill("c", "NetC", 0.01)
        idle()

        assertEquals(listOf("a", "b", "c"), MaxStandInDemand.loads.map { it.adUnitId })
        assertEquals(listOf("a", "b", "c"), events("adLoadedInfo").map { it.params.getString("adUnitId") })
        assertTrue(events("adIsReady").single().params.getBoolean("isReady"))
        assertTrue(provider.loaded())
    }

    @Test
    fun exhaustedWaterfallIsNotReadyAndRetriesAfterDelay() {
        // Neither a nor b has a fill, so the first pass runs out.
        val (_, provider) = start(""""rewardedAds":{"rewardedAdsAdMobKey":"a","rvMode":"waterfall","rewardedAdsWaterfall":["a","b"]}""")
        idle()

        val notReady = events("adIsReady").single().params
        assertFalse(notReady.getBoolean("isReady"))
        // cacheErrorMessage carries the last failure text, and the listener gets the same text.
        assertEquals("No Fill", notReady.getString("cacheErrorMessage"))
        assertTrue(calls.contains("failed:No Fill"))
        assertFalse(provider.loaded())

        MaxStandInDemand.fill("a", "NetA", 0.01)
        // Ten seconds of idle time reach the retry, which starts again at a, so the loads read a,
        // b, a.
        idleFor(10_000)
        assertTrue(provider.loaded())
        assertEquals(listOf("a", "b", "a"), MaxStandInDemand.loads.map { it.adUnitId })
    }

    @Test
    fun locationsShowTheirOwnKeyAfterOneAmazonBid() {
        // Locations are on with shop mapped to k2, and an Amazon slot is set for rewarded video.
        val (_, provider) = start(""""rewardedAds":{"rewardedAdsAdMobKey":"k1"},
            "additionalConfig":{"enableRvLocations":true,"rvLocations":[{"shop":"k2"}],"amazonRewardedVideoSlotId":"slot-1"}""")
        MaxStandInDemand.fill("k1", "NetA", 0.01)
        MaxStandInDemand.fill("k2", "NetB", 0.01)
        DTBAdRequest.registerBid("slot-1", "p1")
        idle()

        // Both the default key and the location key are loaded, each with the Amazon response in
        // its extra parameters.
        assertEquals(listOf("k1", "k2"), MaxStandInDemand.loads.map { it.adUnitId })
        assertTrue(MaxStandInDemand.loads.all { it.extraParameters["amazon_ad_response"] is DTBAdResponse })
        // A further startCaching sends no new bid request, so only one request is ever made for
        // the slot.
        provider.startCaching()
        idle()
        assertEquals(listOf("slot-1"), DTBAdRequest.requestedSlots)

        provider.show("shop")
        idle()
        provider.show("default")
        idle()
        // show picks the ad by location: shop gets the k2 ad from NetB and default gets the k1 ad
        // from NetA.
        assertEquals(listOf("shown:NetB:shop", "shown:NetA:default"), calls.filter { it.startsWith("shown") })
    }

    @Test
    fun cachingStartsAgainAfterDisabledModeWithAnAmazonSlot() {
        val (_, provider) = start(""""rewardedAds":{"rewardedAdsAdMobKey":"k1"},"additionalConfig":{"amazonRewardedVideoSlotId":"slot-1"}""")
        MaxStandInDemand.fill("k1", "NetA", 0.01)
        idle()
        // After disabled mode and a return to single caching, startCaching must load again even
        // with the Amazon slot configured.
        provider.setConfiguration(TTPRvMode.Disabled(""))
        provider.setConfiguration(TTPRvMode.SingleCaching("k1"))
        provider.startCaching()
        idle()

        assertTrue(provider.loaded())
    }

    @Test
    fun defaultKeyMovedOntoALocationKeyLoadsThatKeyOnce() {
        // The remote key moves the default onto k2, which the shop location already uses; k2 must
        // be loaded once, not once for each role.
        val (_, provider) = start(""""rewardedAds":{"rewardedAdsAdMobKey":"k1"},"remoteConfig":{"rewardedAdsAdMobKey":"k2"},
            "additionalConfig":{"enableRvLocations":true,"rvLocations":[{"shop":"k2"}]}""")
        MaxStandInDemand.fill("k2", "NetB", 0.01)
        idleUntil { provider.loaded() }
        // The extra idle after the load gives any second request for k2 time to run, so the single
        // load below is final.
        idle()

        assertEquals(listOf("k2"), MaxStandInDemand.loads.map { it.adUnitId })
    }

    @Test
    fun locationsTurnedOffKeepTheLoadedDefaultAd() {
        // There is no rewardedAds section; the test drives a manager it builds itself, with k1 as
        // the default and k2 for shop.
        val (manager, provider) = start(""""additionalConfig":{"enableRvLocations":true,"rvLocations":[{"shop":"k2"}]}""")
        MaxStandInDemand.fill("k1", "NetA", 0.01)
        MaxStandInDemand.fill("k2", "NetB", 0.01)
        val rvManager = manager.serviceMap.getService(TTPAdsManager::class.java).createRewardedVideoManager(provider as TTPRewardedAdsListener)
        rvManager.setConfiguration(TTPRvMode.SingleCaching("k1"))
        rvManager.startCaching()
        idle()

        // Turning locations off keeps what is already loaded: isLoaded for shop still answers
        // true, and no further load is made.
        rvManager.updateLocationsConfiguration(JSONObject("""{"enableRvLocations":false}"""))
        idle()
        assertTrue(rvManager.isLoaded("shop"))
        assertEquals(listOf("k1", "k2"), MaxStandInDemand.loads.map { it.adUnitId })
    }
}
