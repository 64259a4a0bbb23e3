/*
 * The banners provider of the ad-provider service. Banners are not served by this module, so it
 * only logs that it was created.
 */
package com.privotec.ttplugins.adproviders.banners

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider

class AdmobBannersProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) : TTPBannersAdProvider {
    companion object {
        private const val TAG = "AdmobBannersProvider"
    }

    init {
        Log.d(TAG, "AdmobBannersProvider::created, banners are not served")
    }
}
