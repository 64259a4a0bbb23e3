/*
 * STAND-IN of the AppLovin MAX SDK privacy settings (an ad service, not rebuilt here): the
 * consent and age-restriction flags, kept so a caller can read them back.
 */
package com.applovin.sdk

import android.content.Context

object AppLovinPrivacySettings {
    private var hasUserConsent = false
    private var isAgeRestrictedUser = false

    @JvmStatic
    fun setHasUserConsent(consent: Boolean, context: Context) {
        hasUserConsent = consent
    }

    @JvmStatic
    fun hasUserConsent(context: Context): Boolean = hasUserConsent

    @JvmStatic
    fun setIsAgeRestrictedUser(ageRestricted: Boolean, context: Context) {
        isAgeRestrictedUser = ageRestricted
    }

    @JvmStatic
    fun isAgeRestrictedUser(context: Context): Boolean = isAgeRestrictedUser

    internal fun resetStandIn() {
        hasUserConsent = false
        isAgeRestrictedUser = false
    }
}
