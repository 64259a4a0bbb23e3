/*
 * Keeps the user's ad revenue per ad type.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

public interface RevenueTracker {
    void trackAdUserProperties(TTPAdType adType, double revenue);
}
