/*
 * STAND-IN of the AppLovin MAX SDK (an ad service, not rebuilt here): a load or show error.
 */
package com.applovin.mediation

class MaxError(val code: Int, val message: String) {
    companion object {
        const val NO_FILL = 204
        const val AD_NOT_READY = -24
    }
}
