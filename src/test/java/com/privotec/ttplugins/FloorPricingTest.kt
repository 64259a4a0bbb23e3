/*
 * Rewarded floor-adjusted mode runs the JS decide over the ad history, and dynamic
 * mode runs the JS getAdUnits before mediation starts and decide for an ad unit's floor.
 */
package com.privotec.ttplugins

import com.applovin.mediation.MaxStandInDemand
import com.applovin.sdk.AppLovinSdk
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FloorPricingTest {

    /**
     * Consent is given so mediation can start, and the remote section picks floorAdjusted with two
     * units, rv-hi at 8 and rv-lo at 3.
     */
    private fun startFloorAdjustedRv(): TTPAdProvider {
        val path = script("floorAdjusted", FLOOR_ADJUSTED_DECIDE)
        val manager = startModule(config("""{"privacySettings":{"consent":"given"},"rewardedAds":{"rewardedAdsAdMobKey":"rv-1"},
            "remoteConfig":{"rvMode":"floorAdjusted","fileConfig_dynamicFloor_rv.js":"$path","adUnitEcpmMapRv":{"rv-hi":8,"rv-lo":3}}}"""))
        return manager.serviceMap.getService(TTPAdProvider::class.java)
    }

    /**
     * getByAdType answers through a callback, so the result is polled until the callback has run;
     * the tests read the rows under key 1.
     */
    private fun history(adProvider: TTPAdProvider): JSONObject {
        var rows: JSONObject? = null
        adProvider.collector.getByAdType(TTPAdType.REWARDED_ADS) { rows = it }
        idleUntil { rows != null }
        return rows!!
    }

    @Test
    fun failedKeyIsTrackedAndTheNextDecisionLoadsTheFollowingKey() {
        val adProvider = startFloorAdjustedRv()
        // Only rv-lo has a fill, so the first decision loads rv-hi, which fails, and the next
        // decision moves on to rv-lo.
        MaxStandInDemand.fill("rv-lo", "NetLo", 0.003)
        idleUntil { adProvider.rewardedAdsProvider.loaded() }

        val requests = events("adRequest").map { it.params }
        assertEquals(listOf("rv-hi", "rv-lo"), requests.map { it.getString("adUnitId") })
        // Each request carries the adUnitCPM that adUnitEcpmMapRv gives its key.
        assertEquals(listOf(8.0, 3.0), requests.map { it.getDouble("adUnitCPM") })
        val rows = history(adProvider).getJSONArray("1")
        assertEquals(false, rows.getJSONObject(0).get("responseFilled"))
        assertEquals(true, rows.getJSONObject(1).get("responseFilled"))
        // The fill revenue of 0.003 is recorded as responseEcpm 3.0, that is revenue times 1000.
        assertEquals(3.0, rows.getJSONObject(1).getDouble("responseEcpm"), 1e-9)
    }

    @Test
    fun exhaustedDecisionsTrackASentinelAndReportNotReady() {
        // No fills are registered, so both keys fail and the decisions run out.
        val adProvider = startFloorAdjustedRv()
        idleUntil { events("adIsReady").isNotEmpty() }

        val notReady = events("adIsReady").single().params
        assertFalse(notReady.getBoolean("isReady"))
        // The not-ready event carries the CPM of the last key tried, rv-lo at 3.
        assertEquals(3.0, notReady.getDouble("adUnitCPM"), 0.0)
        val rows = history(adProvider).getJSONArray("1")
        // Three rows: the two failed keys plus a last row whose requestAdUnitKey is null, marking
        // that no key was left.
        assertEquals(3, rows.length())
        assertTrue(rows.getJSONObject(2).isNull("requestAdUnitKey"))
        assertFalse(adProvider.rewardedAdsProvider.loaded())
    }

    @Test
    fun deferredChangeWaitsUntilTheFloorAdjustedAdIsSpent() {
        // The module has no rewardedAds section, and the loads asserted below come only from the
        // manager this test builds itself.
        val manager = startModule(config("""{"privacySettings":{"consent":"given"}}"""))
        val adProvider = manager.serviceMap.getService(TTPAdProvider::class.java)
        MaxStandInDemand.fill("rv-lo", "NetLo", 0.003)
        MaxStandInDemand.fill("k2", "NetK", 0.01)
        val rvManager = manager.serviceMap.getService(TTPAdsManager::class.java)
            .createRewardedVideoManager(adProvider.rewardedAdsProvider as TTPRewardedAdsListener)
        rvManager.setConfiguration(TTPRvMode.FloorAdjusted(script("floorAdjusted", FLOOR_ADJUSTED_DECIDE), JSONObject("""{"rv-hi":8,"rv-lo":3}"""), "rv-1"))
        rvManager.startCaching()
        // After defaultRemoteConfigurationPassed, the switch to single caching on k2 is held back
        // instead of replacing the floorAdjusted ad that is loading.
        rvManager.defaultRemoteConfigurationPassed()
        rvManager.setConfiguration(TTPRvMode.SingleCaching("k2"))
        idleUntil { rvManager.isLoaded() }
        // Only the floorAdjusted keys have been loaded so far, so k2 has not been touched.
        assertEquals(listOf("rv-hi", "rv-lo"), MaxStandInDemand.loads.map { it.adUnitId })

        // Showing spends the floorAdjusted ad; only then does the held change apply, and the third
        // load uses k2.
        rvManager.show("default") { _, _, _ -> }
        idleUntil { MaxStandInDemand.loads.size == 3 && rvManager.isLoaded() }
        assertEquals("k2", MaxStandInDemand.loads.last().adUnitId)
    }

    @Test
    fun dynamicModeDisablesFloorAdUnitsBeforeMediationAndGivesFloors() {
        // getAdUnits returns floor keys with an empty entry plus a no-floor key, and decide
        // returns a CPM only for f1 and a plain string for any other key.
        val path = script("dynamic", """
            function getAdUnits() { return { floorAdUnits: ["f1", "", "f2"], noFloorAdUnit: "nf" }; }
            function decide(p) { return p.adUnitKey == "f1" ? { adUnitCPM: 3.5 } : "not json"; }
        """)
        val activity = newActivity()
        val manager = startModule(config("""{"privacySettings":{"consent":"given"},"rewardedAds":{"rewardedAdsAdMobKey":"rv-1"},
            "remoteConfig":{"rvMode":"dynamic","fileConfig_dynamicFloor_rv.js":"$path"}}"""), activity)
        val adProvider = manager.serviceMap.getService(TTPAdProvider::class.java)
        idleUntil { adProvider.isMediationInitiated }

        // The empty entry is dropped and the remaining floor keys are joined with commas into the
        // SDK's extra parameter.
        assertEquals("f1,f2", AppLovinSdk.getInstance(activity).settings.extraParameters["disable_b2b_ad_unit_ids"])
        val messages = ShadowLog.getLogs().map { it.msg }
        // The log order shows the floor units are disabled before mediation is initialised.
        assertTrue(messages.indexOfFirst { it.startsWith("setDisableB2BAdUnits::") } < messages.indexOfFirst { it.startsWith("initializeMediation::initializing") })
        assertEquals("nf", adProvider.rvAdUnitConfig.noFloorAdUnit)

        val coordinator = adProvider.makeDynamicCoordinator(TTPFloorAdjustedConfiguration(path, JSONObject(), TTPAdType.REWARDED_ADS))
        val floors = HashMap<String, Double?>()
        // getFloorForAdUnit answers through a callback, so both answers are awaited by counting
        // the map's entries.
        coordinator.getFloorForAdUnit("f1") { floors["f1"] = it }
        coordinator.getFloorForAdUnit("bad") { floors["bad"] = it }
        idleUntil { floors.size == 2 }
        assertEquals(3.5, floors["f1"]!!, 0.0)
        // A decide result that is not a JSON object gives a null floor rather than an error.
        assertNull(floors["bad"])
    }
}
