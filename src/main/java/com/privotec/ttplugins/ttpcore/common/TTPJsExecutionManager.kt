/*
 * A pool of JS engines running the same algorithm file; each call goes to the next engine in
 * turn.
 */
package com.privotec.ttplugins.ttpcore.common

import android.app.Activity

class TTPJsExecutionManager {
    private val engines = ArrayList<TTPJsWebViewEngine>()
    private var nextEngine = 0

    fun initialize(activity: Activity, algorithmPath: String, poolSize: Int) {
        repeat(maxOf(1, poolSize)) { engines.add(TTPJsWebViewEngine(activity, algorithmPath)) }
    }

    @Synchronized
    fun call(name: String, args: List<Any>, callback: (String) -> Unit) {
        val engine = engines[nextEngine % engines.size]
        nextEngine++
        engine.call(name, args, callback)
    }

    fun destroy() {
        engines.forEach { it.destroy() }
    }
}
