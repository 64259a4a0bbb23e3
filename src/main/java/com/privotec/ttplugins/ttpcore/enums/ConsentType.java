/*
 * The user's privacy consent as the privacy settings know it; UNKNOWN holds mediation back.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType {
    UNKNOWN,
    GIVEN,
    DENIED
}
