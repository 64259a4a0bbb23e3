/*
 * Test helpers: start the module as a host would, wait on the main looper for work that other
 * threads hand back, and read the analytics events that the module writes to the log.
 */
package com.privotec.ttplugins

import android.app.Activity
import android.os.Looper
import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.MaxStandInDemand
import com.applovin.sdk.AppLovinSdk
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class LoggedEvent(val targets: Long, val params: JSONObject)

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Clears the stand-ins and the log, then starts the module with [config]. */
fun startModule(config: JSONObject, activity: Activity = newActivity()): TTPServiceManager {
    AppLovinSdk.resetStandIn()
    MaxStandInDemand.clear()
    DTBAdRequest.resetStandIn()
    ShadowLog.clear()
    return TTPServiceManager(activity, config)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Advances the main looper's clock, running what was delayed until then. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [condition] holds, failing after a few seconds. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met in time")
        idle()
        Thread.sleep(5)
    }
}

fun events(name: String): List<LoggedEvent> = ShadowLog.getLogsForTag("TTPAnalytics")
    .filter { it.msg.startsWith("logEvent::$name ") }
    .map { LoggedEvent(it.msg.substringAfter("targets=").substringBefore(' ').toLong(), JSONObject(it.msg.substringAfter("params="))) }

fun config(json: String) = JSONObject(json)

/** Writes a JS algorithm file whose first line declares [mode], and returns its path. */
fun script(mode: String, body: String): String {
    val file = java.io.File.createTempFile("algorithm", ".js")
    file.deleteOnExit()
    file.writeText("const mode = \"$mode\";\n$body")
    return file.path
}

/** A floor-adjusted decide: the first ad unit of the eCPM map that has not failed yet. */
val FLOOR_ADJUSTED_DECIDE = """
function decide(p) {
  var failed = [];
  for (var session in p.requestHistory) {
    p.requestHistory[session].forEach(function (row) { if (row.responseFilled === false) failed.push(row.requestAdUnitKey); });
  }
  var left = Object.keys(p.adUnitEcpmMap).filter(function (key) { return failed.indexOf(key) < 0; });
  if (left.length == 0) return null;
  return { adUnit: left[0], calculatedCPM: 1.5, adUnitCPM: p.adUnitEcpmMap[left[0]] };
}
"""
