/*
 * STAND-IN of the Amazon APS SDK bid request (an ad service, not rebuilt here). A slot
 * registered with registerBid answers that bid; any other slot fails. Answers come on the main
 * looper; each requested slot is logged so a caller can read it back.
 */
package com.amazon.device.ads

import android.os.Handler
import android.os.Looper

class DTBAdSize private constructor(val width: Int, val height: Int, val slotUUID: String) {
    companion object {
        @JvmStatic
        fun DTBVideo(width: Int, height: Int, slotUUID: String) = DTBAdSize(width, height, slotUUID)
    }
}

class DTBAdRequest {
    private var sizes: List<DTBAdSize> = emptyList()

    fun setSizes(vararg sizes: DTBAdSize) {
        this.sizes = sizes.toList()
    }

    fun loadAd(callback: DTBAdCallback) {
        val slot = sizes.first().slotUUID
        requestedSlots.add(slot)
        val pricePoint = bids[slot]
        Handler(Looper.getMainLooper()).post {
            if (pricePoint != null) callback.onSuccess(DTBAdResponse(slot, pricePoint))
            else callback.onFailure(AdError(AdError.NO_FILL, "No bid for slot $slot"))
        }
    }

    companion object {
        private val bids = HashMap<String, String>()
        val requestedSlots = ArrayList<String>()

        /** Stand-in only: the slot bids at this price point. */
        @JvmStatic
        fun registerBid(slotUUID: String, pricePoint: String) {
            bids[slotUUID] = pricePoint
        }

        /** Stand-in only: forgets every bid and request. */
        @JvmStatic
        fun resetStandIn() {
            bids.clear()
            requestedSlots.clear()
        }
    }
}
