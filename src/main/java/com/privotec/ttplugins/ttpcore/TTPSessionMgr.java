/*
 * The session number: one more on each start of the suite, counted in local storage.
 */
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;

public class TTPSessionMgr {
    private static final String SESSION_NUMBER_KEY = "ttpSessionNumber";

    private final long sessionNumber;

    public TTPSessionMgr(TTPLocalStorage localStorage) {
        sessionNumber = localStorage.getLong(SESSION_NUMBER_KEY, 0L) + 1;
        localStorage.setLong(SESSION_NUMBER_KEY, sessionNumber);
    }

    public long getSessionNumber() {
        return sessionNumber;
    }
}
