/*
 * Error codes the suite records.
 */
package com.privotec.ttplugins.ttpcore.common;

public enum TTPErrorCode {
    Monetization_RV_Waterfall_Empty
}
