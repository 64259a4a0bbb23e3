/*
 * STAND-IN of the AppLovin MAX SDK (an ad service, not rebuilt here): only the members this
 * module calls. Initialisation answers on the main looper; the SDK keeps whether it initialised
 * and its settings, so a caller can read them back.
 */
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor() {
    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    class AppLovinSdkConfiguration

    val settings = AppLovinSdkSettings()
    var isInitialized = false
        private set

    fun initializeSdk(listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post {
            isInitialized = true
            listener.onSdkInitialized(AppLovinSdkConfiguration())
        }
    }

    companion object {
        private var instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance

        /** Stand-in only: forgets initialisation, settings and privacy flags. */
        @JvmStatic
        fun resetStandIn() {
            instance = AppLovinSdk()
            AppLovinPrivacySettings.resetStandIn()
        }
    }
}
