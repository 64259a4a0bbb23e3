/*
 * Attribution reporting: each paid ad view is reported with its mediation, ad type and network.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPMediationType;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData;

public interface AppsFlyer {
    void reportAdView(TTPMediationType mediationType, String adType, String adNetwork, TTPILRDData ilrdData);
}
