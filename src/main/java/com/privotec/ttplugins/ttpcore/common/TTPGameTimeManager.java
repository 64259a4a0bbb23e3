/*
 * Time played in this session, counted from the start of the suite.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.os.SystemClock;

public class TTPGameTimeManager {
    private final long sessionStart = SystemClock.elapsedRealtime();

    /** Seconds since the session started. */
    public long getTotalSessionTime() {
        return (SystemClock.elapsedRealtime() - sessionStart) / 1000;
    }
}
