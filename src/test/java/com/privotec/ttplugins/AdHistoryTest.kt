/*
 * The ad history collector as the ad provider creates it: rows grouped by session, ids
 * above the stored maximum across collectors, and the table trimmed at its cap.
 */
package com.privotec.ttplugins

import android.app.Activity
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPAdHistoryCollector
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts a module with an empty configuration and takes the collector from the ad
 * provider in the service map. It reads history through a callback and waits for the answer. The
 * first test mixes rewarded and interstitial rows and expects only rewarded ones, all in session
 * 1. The second makes two collectors on one activity and expects the second to start session 2
 * with a larger id. The third writes 10,003 rows and expects the three oldest gone.
 */
@RunWith(RobolectricTestRunner::class)
class AdHistoryTest {

    /**
     * The default gives each call a fresh activity. Passing one activity twice, as the second test
     * does, lets a new collector see what the first stored.
     */
    private fun collector(activity: Activity = newActivity()): TTPAdHistoryCollector =
        startModule(config("{}"), activity).serviceMap.getService(TTPAdProvider::class.java).collector

    /**
     * getByAdType answers through a callback, so idleUntil runs the looper until the result is
     * set. A null key reads every rewarded row, and a key keeps only that ad unit's rows.
     */
    private fun read(collector: TTPAdHistoryCollector, adUnitKey: String? = null): JSONObject {
        var result: JSONObject? = null
        if (adUnitKey == null) collector.getByAdType(TTPAdType.REWARDED_ADS) { result = it }
        else collector.getByAdType(TTPAdType.REWARDED_ADS, adUnitKey) { result = it }
        idleUntil { result != null }
        return result!!
    }

    /**
     * opt keeps an explicit JSON null as JSONObject.NULL, so the sentinel row's missing key
     * compares as JSONObject.NULL.
     */
    private fun keys(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it).opt("requestAdUnitKey") }

    @Test
    fun requestResponseAndSentinelRowsComeBackBySession() {
        val collector = collector()
        val id = collector.trackAdRequest(TTPAdType.REWARDED_ADS, 1.5, 4.0, "k1")
        collector.trackAdResponse(id, true, 3.0, "NetA")
        collector.trackSentinelData(TTPAdType.REWARDED_ADS)
        collector.trackAdRequest(TTPAdType.REWARDED_ADS, null, null, "k2")
        // An interstitial row: it must not show up in the rewarded read below.
        collector.trackAdRequest(TTPAdType.INTERSTITIALS, null, null, "i1")

        val history = read(collector)
        // Every row falls under session "1", because this collector is the first one on its fresh
        // activity.
        assertEquals(listOf("1"), history.keys().asSequence().toList())
        val rows = history.getJSONArray("1")
        assertEquals(listOf("k1", JSONObject.NULL, "k2"), keys(rows))
        val first = rows.getJSONObject(0)
        assertEquals(true, first.get("responseFilled"))
        assertEquals(3.0, first.getDouble("responseEcpm"), 0.0)
        assertEquals("NetA", first.getString("responseAdNetwork"))
        assertEquals(4.0, first.getDouble("requestAdUnitCpm"), 0.0)
        // The sentinel row got no response, so responseFilled reads as JSON null.
        assertTrue(rows.getJSONObject(1).isNull("responseFilled"))
        assertEquals(listOf("k2"), keys(read(collector, "k2").getJSONArray("1")))
    }

    @Test
    fun newCollectorKeepsIdsAboveTheStoredMaximum() {
        val activity = newActivity()
        val first = collector(activity)
        val ids = (1..3).map { first.trackAdRequest(TTPAdType.REWARDED_ADS, null, null, "k$it") }
        read(first)

        val second = collector(activity)
        read(second)
        val next = second.trackAdRequest(TTPAdType.REWARDED_ADS, null, null, "k4")

        // Only the order is checked: the new id must be above every id the first collector gave
        // out, e.g. above 3 if those were 1 to 3.
        assertTrue(next > ids.max())
        val history = read(second)
        assertEquals(listOf("k1", "k2", "k3"), keys(history.getJSONArray("1")))
        // The new collector's row goes under session 2, and the earlier rows stay under session 1.
        assertEquals(listOf("k4"), keys(history.getJSONArray("2")))
    }

    @Test
    fun tableIsTrimmedToItsCapOldestFirst() {
        val collector = collector()
        // Three rows past the 10,000 cap, with keys k0 to k10002.
        repeat(10_003) { collector.trackAdRequest(TTPAdType.REWARDED_ADS, null, null, "k$it") }

        val rows = read(collector).getJSONArray("1")
        assertEquals(10_000, rows.length())
        // k0, k1 and k2 are dropped, so the oldest row kept is k3.
        assertEquals("k3", rows.getJSONObject(0).getString("requestAdUnitKey"))
    }
}
