/*
 * STAND-IN of the Amazon APS SDK registration (an ad service, not rebuilt here): the app key and
 * the consent status, kept so a caller can read them back.
 */
package com.amazon.device.ads

import android.content.Context

object AdRegistration {
    enum class ConsentStatus { EXPLICIT_YES, EXPLICIT_NO }

    var appKey: String? = null
        private set
    var consentStatus: ConsentStatus? = null
        private set

    @JvmStatic
    fun getInstance(appKey: String, context: Context): AdRegistration {
        this.appKey = appKey
        return this
    }

    @JvmStatic
    fun isInitialized(): Boolean = appKey != null

    @JvmStatic
    fun setConsentStatus(status: ConsentStatus) {
        consentStatus = status
    }
}
