/*
 * The host example: plays the game's part under Robolectric, which is the Android host here. It
 * reads one input file (the path in the system property example.input): the configuration, the
 * MAX stand-in's demand, the Amazon stand-in's bids, an app-open key and the location at which to
 * show the rewarded ad. It starts TTPServiceManager, prints every listener callback and the log,
 * waits for mediation, then shows a rewarded ad, an interstitial and an app-open ad.
 */
package com.privotec.examples

import android.app.Activity
import android.os.Looper
import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.MaxStandInDemand
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs under Robolectric's test runner, so Activity, Looper and Log work on the JVM; work posted
 * to the main looper runs only when this test drives it with idleFor or idle.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    /**
     * The ">>> " prefix keeps the example's own lines apart from the log lines that ShadowLog also
     * writes to stdout.
     */
    private fun say(text: String) = println(">>> $text")

    /** Runs the main looper, a second of game time at a step, until [done] or a minute has passed. */
    private fun playUntil(what: String, done: () -> Boolean): Boolean {
        // 600 rounds of 100 ms of looper time give the one-minute limit. The check comes before
        // each step, so a condition that is already true returns without moving the clock. The 10
        // ms sleep gives other threads real time on each round, about 6 s in all.
        repeat(600) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // Reached only after all 600 checks fail; the caller gets false and skips that step.
        say("gave up waiting for $what")
        return false
    }

    @Test
    fun run() {
        // Without the property, the path is relative to the working directory. A missing file, or
        // text that is not a JSON object, throws before anything starts.
        val input = JSONObject(File(System.getProperty("example.input") ?: "examples/single-keys.json").readText())
        // Sends Android Log output to stdout, so library log lines interleave with the say lines
        // in call order.
        ShadowLog.stream = System.out
        // Every key of "demand" is passed to MaxStandInDemand.fill with its "network" and
        // "revenue" before any ad object exists. A missing section is skipped, but an entry that
        // lacks either field throws.
        input.optJSONObject("demand")?.let { demand ->
            demand.keys().forEach { key ->
                val fill = demand.getJSONObject(key)
                MaxStandInDemand.fill(key, fill.getString("network"), fill.getDouble("revenue"))
            }
        }
        // Every key of "bids" is registered with its string value before the service manager is
        // built, so the registrations are in place before the first load.
        input.optJSONObject("bids")?.let { bids -> bids.keys().forEach { DTBAdRequest.registerBid(it, bids.getString(it)) } }

        // setup() brings the plain Activity up to resumed and visible before it is handed to the
        // service manager.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // "configuration" is required, because getJSONObject throws when it is absent. The ad
        // provider comes from the service map of the manager built here.
        val adProvider = TTPServiceManager(activity, input.getJSONObject("configuration")).serviceMap.getService(TTPAdProvider::class.java)
        val rewarded = adProvider.rewardedAdsProvider
        val interstitials = adProvider.interstitialAdsProvider
        val appOpen = adProvider.appOpenProvider
        // All three listeners are set before the looper is first advanced, so the callbacks of the
        // first loads reach them.
        rewarded.setListener(object : TTPRewardedVideoEventsListener {
            override fun onAdLoaded(adNetwork: String) = say("rewarded loaded from $adNetwork")
            override fun onAdFailedToLoad(adNetwork: String, error: String) = say("rewarded failed to load: $error")
            override fun onAdShown(adNetwork: String, location: String) = say("rewarded shown from $adNetwork at $location")
            override fun onAdClosed(adNetwork: String, location: String) = say("rewarded closed at $location")
            override fun onAdClicked(adNetwork: String) = say("rewarded clicked")
            override fun onAdFailedToShow(adNetwork: String, errorMessage: String?, location: String) = say("rewarded failed to show: $errorMessage")
            override fun onAdRevenueReceived(revenue: Double) = say("rewarded revenue $revenue")
            override fun onILRD(ilrdParameters: JSONObject) = say("rewarded ILRD $ilrdParameters")
            override fun disableAd() = say("rewarded disabled")
        })
        // The reward's third argument is ignored.
        rewarded.setRewardListener { amount, rewardType, _ -> say("reward earned: $amount $rewardType") }
        interstitials.setListener(object : TTPInterstitialEventsListener {
            override fun onAdLoaded(adNetwork: String) = say("interstitial loaded from $adNetwork")
            override fun onAdFailedToLoad(adNetwork: String, error: String) = say("interstitial failed to load: $error")
            override fun onAdShown(adNetwork: String) = say("interstitial shown from $adNetwork")
            override fun onAdClosed(adNetwork: String) = say("interstitial closed")
            override fun onAdClicked(adNetwork: String) = say("interstitial clicked")
            override fun onAdFailedToShow(adNetwork: String, errorMessage: String?) = say("interstitial failed to show: $errorMessage")
            override fun onAdRevenueReceived(revenue: Double) = say("interstitial revenue $revenue")
            override fun onILRD(ilrdParameters: JSONObject) = say("interstitial ILRD $ilrdParameters")
            override fun disableAd() = say("interstitials disabled")
        })
        appOpen.setListener(object : TTPAppOpenListener {
            override fun onAdLoaded(adNetwork: String) = say("app-open loaded from $adNetwork")
            override fun onAdFailedToLoad(adNetwork: String, error: String) = say("app-open failed to load: $error")
            override fun onAdShown(adNetwork: String) = say("app-open shown from $adNetwork")
            override fun onAdClosed(adNetwork: String) = say("app-open closed")
            override fun onAdClicked(adNetwork: String) = say("app-open clicked")
            override fun onAdFailedToShow(errorMessage: String?) = say("app-open failed to show: $errorMessage")
            override fun onILRD(ilrdParameters: JSONObject) = say("app-open ILRD $ilrdParameters")
        })

        // If mediation is not up within the minute, the run ends without showing anything.
        if (!playUntil("mediation") { adProvider.isMediationInitiated }) return
        say("mediation initialised")

        // Falls back to "default" when the key is absent.
        val location = input.optString("rewardedLocation", "default")
        // Each show happens only if its ad loaded within its own minute; a timeout skips that ad
        // but the run goes on to the next.
        if (playUntil("a rewarded ad") { rewarded.loaded() }) {
            say("showing a rewarded ad at $location")
            rewarded.show(location)
            // idle() runs everything due now without advancing the clock, so the callbacks of the
            // show print before the next wait starts.
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (playUntil("an interstitial") { interstitials.loaded() }) {
            say("showing an interstitial")
            interstitials.show("level_end")
            shadowOf(Looper.getMainLooper()).idle()
        }
        // An absent key yields an empty string, which skips the app-open step.
        val appOpenKey = input.optString("appOpenKey")
        if (appOpenKey.isNotEmpty()) {
            // Unlike the rewarded ad and the interstitial, the app-open ad is loaded explicitly
            // here before it is waited for.
            appOpen.loadAd(appOpenKey, false, true)
            if (playUntil("an app-open ad") { appOpen.loaded() }) {
                say("showing an app-open ad")
                appOpen.show()
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        say("done")
    }
}
