/*
 * Asks the Amazon APS SDK for one full-screen video bid for a slot, after registering the app key
 * from the global configuration ("amazonAppKey") and passing the user's consent.
 */
package com.privotec.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import android.util.Log
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import org.json.JSONObject

class TTPAmazonFullScreenAdLoader(
    private val context: Context,
    private val slotId: String,
    private val globalConfig: JSONObject?,
    private val consentData: TTPConsentData,
) {
    companion object {
        private const val TAG = "TTPAmazonFullScreenAdLoader"
        private const val VIDEO_WIDTH = 320
        private const val VIDEO_HEIGHT = 480
    }

    fun loadAd(callback: DTBAdCallback) {
        Log.d(TAG, "loadAd::slotId=$slotId")
        if (!AdRegistration.isInitialized()) {
            AdRegistration.getInstance(globalConfig?.optString("amazonAppKey", "") ?: "", context)
        }
        AdRegistration.setConsentStatus(
            if (consentData.gotConsent()) AdRegistration.ConsentStatus.EXPLICIT_YES else AdRegistration.ConsentStatus.EXPLICIT_NO
        )
        val request = DTBAdRequest()
        request.setSizes(DTBAdSize.DTBVideo(VIDEO_WIDTH, VIDEO_HEIGHT, slotId))
        request.loadAd(callback)
    }
}
