/*
 * Told once when mediation has initialised.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPMediationListener {
    void onMediationInit();
}
