/*
 * STAND-IN of the AppLovin MAX SDK settings (an ad service, not rebuilt here): test devices and
 * extra parameters, kept so a caller can read them back.
 */
package com.applovin.sdk

class AppLovinSdkSettings {
    var testDeviceAdvertisingIds: List<String> = emptyList()
    val extraParameters = HashMap<String, String>()

    fun setExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }
}
