/*
 * Interstitials through the provider as the start joins it, with a single key, a
 * waterfall and floor-adjusted mode.
 */
package com.privotec.ttplugins

import com.applovin.mediation.MaxStandInDemand
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialsTest {

    /**
     * Listener callbacks are recorded as strings in call order, so a test can compare the whole
     * sequence at once.
     */
    private val calls = ArrayList<String>()
    private val listener = object : TTPInterstitialEventsListener {
        override fun onAdLoaded(adNetwork: String) { calls.add("loaded:$adNetwork") }
        override fun onAdFailedToLoad(adNetwork: String, error: String) { calls.add("failed:$error") }
        override fun onAdShown(adNetwork: String) { calls.add("shown:$adNetwork") }
        override fun onAdClosed(adNetwork: String) { calls.add("closed:$adNetwork") }
        override fun onAdClicked(adNetwork: String) {}
        override fun onAdFailedToShow(adNetwork: String, errorMessage: String?) {}
        override fun onAdRevenueReceived(revenue: Double) {}
        override fun onILRD(ilrdParameters: JSONObject) {}
        override fun disableAd() {}
    }

    /**
     * Consent is always given here, and the recording listener is attached before any load can
     * report to it.
     */
    private fun start(sections: String): TTPInterstitialsProvider {
        val manager = startModule(config("""{"privacySettings":{"consent":"given"},$sections}"""))
        return manager.serviceMap.getService(TTPAdProvider::class.java).interstitialAdsProvider.also { it.setListener(listener) }
    }

    @Test
    fun singleKeyShowsWithLocationAndInterRvModeThenReloads() {
        val provider = start(""""interstitials":{"interstitialsAdMobKey":"i-1"}""")
        MaxStandInDemand.fill("i-1", "NetA", 0.01)
        idle()
        assertTrue(provider.loaded())
        // The first successful load sends one interstitialAdTiming event.
        assertEquals(1, events("interstitialAdTiming").size)

        // The backfill mode is passed with the location and shows up in adShow as GameAdTypeMode
        // RV_backfill.
        provider.show("level_end", TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
        idle()

        val adShow = events("adShow").first().params
        assertEquals("level_end", adShow.getString("location"))
        assertEquals("RV_backfill", adShow.getString("GameAdTypeMode"))
        assertEquals("INTERSTITIAL", events("debugCurrentAdShow").single().params.getString("adType"))
        // After the close the provider loads again, so loaded appears twice and the provider is
        // ready at the end.
        assertEquals(listOf("loaded:NetA", "shown:NetA", "closed:NetA", "loaded:NetA"), calls)
        assertTrue(provider.loaded())
    }

    @Test
    fun waterfallReportsEachFailureAndRestartsAfterDelay() {
        // Neither x nor y has a fill when the waterfall first runs.
        val provider = start(""""interstitials":{"interstitialsAdMobKey":"x","interMode":"waterfall","interstitialWaterfall":["x","y"]}""")
        idle()

        // Each failed key gets its own adLoadedInfo event, but the whole pass sends a single
        // not-ready adIsReady and a single listener failure.
        assertEquals(listOf("x", "y"), events("adLoadedInfo").map { it.params.getString("adUnitId") })
        assertFalse(events("adIsReady").single().params.getBoolean("isReady"))
        assertEquals(listOf("failed:No Fill"), calls)

        // y is filled only after the first pass, so the later load can come only from the restart,
        // which 10 seconds of idle time reach; the pass then stops at y.
        MaxStandInDemand.fill("y", "NetY", 0.01)
        idleFor(10_000)
        assertTrue(provider.loaded())
        assertEquals("y", events("adIsReady").last().params.getString("adUnitId"))
    }

    @Test
    fun floorAdjustedTakesKeysAndCpmsFromTheAlgorithm() {
        val path = script("floorAdjusted", FLOOR_ADJUSTED_DECIDE)
        val provider = start(""""interstitials":{"interstitialsAdMobKey":"i-1"},
            "remoteConfig":{"interMode":"floorAdjusted","fileConfig_dynamicFloor_inter.js":"$path","adUnitEcpmMapInter":{"i-hi":5,"i-lo":2}}""")
        // Only i-lo is filled, so the request for i-hi fails and the next decision moves to i-lo.
        MaxStandInDemand.fill("i-lo", "NetLo", 0.002)
        idleUntil { provider.loaded() }

        val requests = events("adRequest").map { it.params }
        assertEquals(listOf("i-hi", "i-lo"), requests.map { it.getString("adUnitId") })
        // Each request carries the CPM that adUnitEcpmMapInter gives its key, 5 for i-hi and 2 for
        // i-lo.
        assertEquals(listOf(5.0, 2.0), requests.map { it.getDouble("adUnitCPM") })
        // calculatedCPM is a separate field from adUnitCPM: 1.5 against 5 for the first request.
        assertEquals(1.5, requests[0].getDouble("calculatedCPM"), 0.0)
        val ready = events("adIsReady").single().params
        assertTrue(ready.getBoolean("isReady"))
        // The ready event carries the CPM of the key that filled.
        assertEquals(2.0, ready.getDouble("adUnitCPM"), 0.0)
    }

    @Test
    fun floorAdjustedExhaustionTracksASentinelAndIsNotReady() {
        val path = script("floorAdjusted", FLOOR_ADJUSTED_DECIDE)
        val manager = startModule(config("""{"privacySettings":{"consent":"given"},"interstitials":{"interstitialsAdMobKey":"i-1"},
            "remoteConfig":{"interMode":"floorAdjusted","fileConfig_dynamicFloor_inter.js":"$path","adUnitEcpmMapInter":{"i-hi":5,"i-lo":2}}}"""))
        // Neither key has a fill, so the decisions run out after both keys.
        idleUntil { events("adIsReady").isNotEmpty() }

        val notReady = events("adIsReady").single().params
        assertFalse(notReady.getBoolean("isReady"))
        // The not-ready event names the last key tried.
        assertEquals("i-lo", notReady.getString("adUnitId"))
        var rows: JSONObject? = null
        manager.serviceMap.getService(TTPAdProvider::class.java).collector.getByAdType(TTPAdType.INTERSTITIALS) { rows = it }
        idleUntil { rows != null }
        // Three history rows: the two failed keys and the closing row for running out.
        assertEquals(3, rows!!.getJSONArray("1").length())
    }
}
