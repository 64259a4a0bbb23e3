/*
 * STAND-IN of the Amazon APS SDK (an ad service, not rebuilt here): the answer to a bid request.
 */
package com.amazon.device.ads

interface DTBAdCallback {
    fun onSuccess(dtbAdResponse: DTBAdResponse)
    fun onFailure(adError: AdError)
}

class DTBAdResponse(val slotUUID: String, val pricePoint: String) {
    override fun toString(): String = "DTBAdResponse(slot=$slotUUID, pricePoint=$pricePoint)"
}

class AdError(val code: Int, val message: String) {
    override fun toString(): String = "AdError($code, $message)"

    companion object {
        const val NO_FILL = 204
    }
}
