/*
 * STAND-IN ONLY (no such class in the AppLovin MAX SDK): the demand the stand-in serves. An ad
 * unit with registered demand fills with that network and revenue; any other answers "No Fill".
 * Each load is logged with its local extra parameters so a caller can read them back.
 */
package com.applovin.mediation

object MaxStandInDemand {
    class Demand(val networkName: String, val revenue: Double)
    class Load(val adUnitId: String, val extraParameters: Map<String, Any?>)

    private val demand = HashMap<String, Demand>()
    val loads = ArrayList<Load>()

    @JvmStatic
    fun fill(adUnitId: String, networkName: String, revenue: Double) {
        demand[adUnitId] = Demand(networkName, revenue)
    }

    @JvmStatic
    fun remove(adUnitId: String) {
        demand.remove(adUnitId)
    }

    @JvmStatic
    fun clear() {
        demand.clear()
        loads.clear()
    }

    internal fun load(adUnitId: String, extraParameters: Map<String, Any?>): Demand? {
        loads.add(Load(adUnitId, HashMap(extraParameters)))
        return demand[adUnitId]
    }
}
