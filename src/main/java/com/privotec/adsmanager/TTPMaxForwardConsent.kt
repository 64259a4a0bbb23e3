/*
 * Passes the user's consent into the MAX SDK's privacy settings.
 */
package com.privotec.adsmanager

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent

class TTPMaxForwardConsent : TTPForwardConsent {
    override fun setConsent(context: Context, consentData: TTPConsentData) {
        AppLovinPrivacySettings.setHasUserConsent(consentData.gotConsent(), context)
    }
}
