/*
 * The mediation platform an impression came through, as revenue reports name it.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPMediationType {
    MAX,
    ADMOB
}
