/*
 * Runs one JavaScript algorithm file with Rhino in interpreted mode, on a thread of its own.
 * call invokes a named function with the arguments as JS values (JSON objects and arrays become
 * JS objects) and calls back on the main looper with the JSON text of the result, or "" when the
 * result is null or undefined, the function is missing, or the script fails.
 */
package com.privotec.ttplugins.ttpcore.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.Callable
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

class TTPJsWebViewEngine(activity: Activity, private val algorithmPath: String) {

    companion object {
        private const val TAG = "TTPJsWebViewEngine"
        private val keepValue = Callable { _, _, _, args -> args[1] }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private var scope: ScriptableObject? = null

    init {
        Log.d(TAG, "init::activity=${activity.localClassName} algorithmPath=$algorithmPath")
        executor.execute {
            val cx = enterContext()
            try {
                val newScope = cx.initStandardObjects()
                cx.evaluateString(newScope, File(algorithmPath).readText(), algorithmPath, 1, null)
                scope = newScope
            } catch (e: Exception) {
                Log.e(TAG, "init::failed to load $algorithmPath: $e")
            } finally {
                Context.exit()
            }
        }
    }

    fun call(name: String, args: List<Any>, callback: (String) -> Unit) {
        executor.execute {
            val result = callFunction(name, args)
            mainHandler.post { callback(result) }
        }
    }

    fun destroy() {
        executor.shutdown()
    }

    private fun callFunction(name: String, args: List<Any>): String {
        val currentScope = scope ?: return ""
        val cx = enterContext()
        try {
            val function = ScriptableObject.getProperty(currentScope, name) as? Function ?: run {
                Log.e(TAG, "call::$name is not a function in $algorithmPath")
                return ""
            }
            val jsArgs = args.map { arg ->
                if (arg is JSONObject || arg is JSONArray) NativeJSON.parse(cx, currentScope, arg.toString(), keepValue)
                else Context.javaToJS(arg, currentScope)
            }.toTypedArray()
            val result = function.call(cx, currentScope, currentScope, jsArgs)
            if (result == null || Undefined.isUndefined(result)) return ""
            return NativeJSON.stringify(cx, currentScope, result, null, null) as? String ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "call::$name failed: $e")
            return ""
        } finally {
            Context.exit()
        }
    }

    private fun enterContext(): Context {
        val cx = Context.enter()
        cx.setInterpretedMode(true)
        return cx
    }
}
