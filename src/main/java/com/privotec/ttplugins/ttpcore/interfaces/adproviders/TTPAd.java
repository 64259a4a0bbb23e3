/*
 * One loaded or loading ad as the providers see it: its network, request id, load state and the
 * MAX details that revenue events carry.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;

import java.util.List;

public interface TTPAd {
    String getAdNetwork();

    String getAdRequestId();

    void setAdRequestId(String adRequestId);

    boolean isLoaded();

    /** Each adapter's network name and its load latency in milliseconds, or null when unknown. */
    List<Pair<String, Long>> getAdapterResponseInfo();

    String maxNetworkName();

    String maxAdUnitId();

    String maxAdFormat();

    String getTag();
}
