/*
 * Attribution in its plainest form: each ad view report is written to the device log.
 */
package com.privotec.ttplugins.ttpcore.services;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.enums.TTPMediationType;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData;

public class TTPAppsFlyerImpl implements AppsFlyer {
    private static final String TAG = "TTPAppsFlyer";

    @Override
    public void reportAdView(TTPMediationType mediationType, String adType, String adNetwork, TTPILRDData ilrdData) {
        Log.d(TAG, "reportAdView::mediation=" + mediationType + " adType=" + adType + " adNetwork=" + adNetwork
                + " revenue=" + ilrdData.getRevenue() + " currency=" + ilrdData.getCurrency());
    }
}
