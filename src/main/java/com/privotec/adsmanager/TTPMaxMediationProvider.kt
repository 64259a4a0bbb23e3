/*
 * Mediation on AppLovin MAX: initialises the SDK once, timing it as the "MediationInit"
 * stopwatch, and calls back every caller on the main looper; passes the age restriction, test
 * devices and disabled B2B ad units to the SDK.
 */
package com.privotec.adsmanager

import android.content.Context
import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch

/**
 * The context both obtains the SDK instance and is passed to the privacy settings.
 */
class TTPMaxMediationProvider(private val context: Context) : TTPMediationProvider {

    companion object {
        private const val TAG = "TTPMaxMediationProvider"
        private const val DISABLE_B2B_AD_UNIT_IDS = "disable_b2b_ad_unit_ids"
    }

    private val sdk = AppLovinSdk.getInstance(context)
    /**
     * Callbacks that wait on the initialisation in flight; the first one added starts it.
     */
    private val pendingCallbacks = ArrayList<(Boolean) -> Unit>()

    override fun initializeMediation(onInitialized: (success: Boolean) -> Unit) {
        // Once the SDK is up, the answer comes at once and synchronously, skipping the list.
        if (sdk.isInitialized) {
            onInitialized(true)
            return
        }
        pendingCallbacks.add(onInitialized)
        // Only the first waiting caller starts the SDK. For example, three calls before it
        // finishes give one initializeSdk and three callbacks with true.
        if (pendingCallbacks.size > 1) return
        Log.d(TAG, "initializeMediation::initializing MAX")
        Stopwatch.getStopwatchInstance().start("MediationInit")
        sdk.initializeSdk {
            Log.d(TAG, "initializeMediation::MAX initialized in ${Stopwatch.getStopwatchInstance().stop("MediationInit")?.inMillis()} ms")
            // The list is copied and cleared before the callbacks run, so a callback that calls in
            // again cannot change the list being walked.
            val callbacks = ArrayList(pendingCallbacks)
            pendingCallbacks.clear()
            callbacks.forEach { it(true) }
        }
    }

    override fun setMobileAsConfig(tagForChildDirectedTreatment: Boolean, isUA: Boolean, testDevices: List<String>) {
        // Either flag marks the user as age-restricted.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(tagForChildDirectedTreatment || isUA, context)
        sdk.settings.testDeviceAdvertisingIds = testDevices
    }

    override fun setDisableB2BAdUnits(adUnitIds: List<String>) {
        Log.d(TAG, "setDisableB2BAdUnits::$adUnitIds")
        // The ids are joined with commas, so ["a", "b"] is sent as "a,b".
        sdk.settings.setExtraParameter(DISABLE_B2B_AD_UNIT_IDS, adUnitIds.joinToString(","))
    }
}
