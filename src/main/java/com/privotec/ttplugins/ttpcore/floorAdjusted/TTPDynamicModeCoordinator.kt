/*
 * Asks the dynamic-mode algorithm for the CPM floor of an ad unit; null when it gives none.
 */
package com.privotec.ttplugins.ttpcore.floorAdjusted

interface TTPDynamicModeCoordinator {
    fun getFloorForAdUnit(adUnitKey: String, callback: (Double?) -> Unit)
}
