/*
 * The start builds the services and the ad provider; mediation initialises once, only
 * when consent is known and remote config is handled, and consent flags and test devices reach
 * the mediation SDK.
 */
package com.privotec.ttplugins

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediationStartTest {

    @Test
    fun knownConsentInitialisesMediationOnceWithFlagsAndTestDevices() {
        val activity = newActivity()
        // Consent given and childDirected true map onto the SDK's user-consent and age-restricted
        // flags, and testDevices onto its test device ids.
        val manager = startModule(config("""{"global":{"testDevices":["dev-1","dev-2"]},
            "privacySettings":{"consent":"given","childDirected":true}}"""), activity)
        val adProvider = manager.serviceMap.getService(TTPAdProvider::class.java)
        var heard = 0
        // The callback is registered before idle runs, so its count shows mediation start is
        // announced exactly once.
        adProvider.register { heard++ }
        idle()

        assertTrue(AppLovinSdk.getInstance(activity).isInitialized)
        assertTrue(adProvider.isMediationInitiated)
        assertEquals(1, heard)
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity))
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity))
        assertEquals(listOf("dev-1", "dev-2"), AppLovinSdk.getInstance(activity).settings.testDeviceAdvertisingIds)
    }

    @Test
    fun unknownConsentKeepsMediationWaiting() {
        val activity = newActivity()
        // With consent unknown, the SDK stays uninitialised even after all pending work has run.
        val manager = startModule(config("""{"privacySettings":{"consent":"unknown"}}"""), activity)
        idle()

        assertFalse(AppLovinSdk.getInstance(activity).isInitialized)
        assertFalse(manager.serviceMap.getService(TTPAdProvider::class.java).isMediationInitiated)
    }

    @Test
    fun remoteConfigIsAwaitedBeforeMediation() {
        val activity = newActivity()
        // Denied consent still lets mediation start, with user consent set to false.
        val manager = startModule(config("""{"privacySettings":{"consent":"denied"},"remoteConfig":{"disableAds":false}}"""), activity)
        val adProvider = manager.serviceMap.getService(TTPAdProvider::class.java)

        // With a remoteConfig section, initialisation does not happen inside startModule; it waits
        // until idle lets the remote config be handled.
        assertFalse(adProvider.isMediationInitiated)
        idle()
        assertTrue(adProvider.isMediationInitiated)
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity))
    }
}
