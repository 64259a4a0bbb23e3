/*
 * Starts the mediation SDK and passes it the privacy flags, test devices and disabled ad units.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

interface TTPMediationProvider {
    fun initializeMediation(onInitialized: (success: Boolean) -> Unit)
    fun setMobileAsConfig(tagForChildDirectedTreatment: Boolean, isUA: Boolean, testDevices: List<String>)
    fun setDisableB2BAdUnits(adUnitIds: List<String>)
}
