/*
 * Decides which interstitial ad-loading mode to use, starting from the "interstitials" section of
 * the build configuration and then revising it on each remote config update. The constructor reads
 * the build AdMob key and, if one is present, derives a first mode. After that,
 * onRemoteConfigUpdate replaces key, mode and waterfall based on the incoming parameters, the
 * current session number and two disable flags that never reset. getConfiguration exposes the
 * current mode and configurationTypeString renders it for logs. Private helpers read the waterfall
 * list, clamp the preload count and read the mode declared in a script file, falling back to build
 * config when remote data is missing or inconsistent.
 */
package com.privotec.ttplugins.tt_plugins_interstitials

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import java.io.File
import org.json.JSONObject

/**
 * Both services are pulled from serviceMap once, in init, so the configuration and the session
 * manager must already be registered when this is constructed. State lives in plain mutable
 * fields with no synchronization.
 */
class TTPInterstitialsConfigParser(serviceMap: TTPServiceManager.ServiceMap) {

    companion object {
        private const val TAG = "TTPInterstitialsConfigParser"
        private const val INTER_CONFIG = "interstitials"
        private const val ADDITIONAL_CONFIG = "additionalConfig"
        private const val INTER_MODE = "interMode"
        private const val INTER_MODE_WATERFALL = "waterfall"
        private const val INTER_MODE_PRELOAD_CACHING =  "preloadCaching"
        private const val INTER_MODE_FLOOR_ADJUSTED = "floorAdjusted"
        private const val INTER_MODE_DYNAMIC = "dynamic"
        private const val INTER_WATERFALL = "interstitialWaterfall"
        private const val INTER_PRELOAD_NUM_OF_ADS = "admobInterPreloadNumOfAds"
        private const val FLOOR_ADJUSTED_JS_NAME = "fileConfig_dynamicFloor_inter.js"
        private const val FLOOR_ADJUSTED_AD_UNITS_KEY = "adUnitEcpmMapInter"
        private val JS_MODE_REGEX = Regex("""const\s+mode\s*=\s*["']([^"']+)["']""")
    }

    /**
     * The build-time "interstitials" section. It is never replaced and is the fallback source
     * whenever remote parameters omit a value.
     */
    private val config: JSONObject
    /**
     * The current AdMob key. It stays empty until a build or remote key is seen and is copied into
     * every mode that carries a key.
     */
    var key : String = ""
        private set
    var waterfall : List<String> = listOf()
        private set
    private var interMode : TTPInterMode = TTPInterMode.Disabled
    private val sessionMgr : TTPSessionMgr
    /**
     * Starts at -1 so the first enabled remote update counts as a new session, as long as the
     * session manager never reports -1. It is updated only on the enabled path, not when ads are
     * disabled.
     */
    private var lastKnownSessionNumber: Long = -1

    // Set when a remote config explicitly disables ads
    // (empty or "disable" AdMob key, or disableAds=true).
    // Blocks Dynamic mode from being activated afterwards.
    private var isExplicitlyDisabled: Boolean = false

    // Set when Dynamic mode is active and a following remote config
    // signals disable. From then on the mode stays Disabled and further
    // remote config updates are ignored.
    private var isPermanentlyDisabled: Boolean = false

    init {
        config = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(INTER_CONFIG)
        sessionMgr = serviceMap.getService(TTPSessionMgr::class.java)

        // With no build key the mode stays Disabled and the build mode section is not consulted
        // until a remote update arrives. isExplicitlyDisabled is not set here, so Dynamic can
        // still be enabled later.
        config.optString("interstitialsAdMobKey", "").let {
            if (it.isNotEmpty()) {
                key = it
                interMode = TTPInterMode.SingleCaching(key)
                waterfall = listOf()
            }
        }

        // Refines SingleCaching into Waterfall or PreloadCaching when the build config asks for
        // one.
        if (interMode is TTPInterMode.SingleCaching) {
            handleInterModeFromInterConfig()
        }
    }

    fun getConfiguration(): TTPInterMode {
        return interMode
    }

    fun onRemoteConfigUpdate(parameters: JSONObject?) {
        // Once Dynamic mode has been disabled permanently, ignore every
        // subsequent remote config update.
        if (isPermanentlyDisabled) return

        // While in Dynamic mode, a remote config only decides whether to disable permanently:
        //   - Disable signal (empty or "disable" AdMob key, or disableAds=true)
        //     → permanent disable
        //   - Anything else → Dynamic mode stays unchanged
        if (interMode is TTPInterMode.Dynamic) {
            // A missing AdMob key in the parameters keeps the current key here. So only an
            // explicit empty or "disable" value, or disableAds, ends Dynamic mode. Every other
            // field, including a new interMode, is ignored.
            val disableAds = parameters?.optBoolean("disableAds", false) ?: false
            val newKey = if (parameters != null && parameters.has("interstitialsAdMobKey"))
                parameters.optString("interstitialsAdMobKey", key) else key
            val disableSignal = disableAds || newKey == "disable" || newKey.isEmpty()
            if (disableSignal) {
                Log.d(TAG, "onRemoteConfigUpdate: dynamic -> permanently disabled")
                interMode = TTPInterMode.Disabled
                isPermanentlyDisabled = true
            }
            return
        }

        // Outside Dynamic mode, a missing remote key reverts to the build key rather than keeping
        // the last remote one. For example, build key "A", then remote "B", then an update without
        // the key sets the key back to "A".
        if (parameters != null) {
            if (parameters.has("interstitialsAdMobKey")) {
                key = parameters.optString("interstitialsAdMobKey", key)
            } else {
                key = config.optString("interstitialsAdMobKey", "")
            }
        } else {
            key = config.optString("interstitialsAdMobKey", "")
        }

        val disableAds = parameters?.optBoolean("disableAds", false) ?: false

        if (key != "disable" && key.isNotEmpty() && !disableAds) {
            // The session is recorded before the mode is parsed, so even an update that leaves the
            // mode unchanged marks the current session as seen.
            val currentSessionNumber = sessionMgr.getSessionNumber()
            val isNewSession = currentSessionNumber != lastKnownSessionNumber
            lastKnownSessionNumber = currentSessionNumber
            Log.d(TAG, "onRemoteConfigUpdate: isNewSession=$isNewSession, sessionNumber=$currentSessionNumber")

            // Mid-session switches to or from FloorAdjusted are not allowed.
            if (!isNewSession) {
                // A FloorAdjusted mode chosen in session 4 stays through every update in session
                // 4. It can only be left, or entered, on the first enabled update of a later
                // session. Changes between other modes apply at once.
                val isCurrentFloorAdjusted =
                        interMode is TTPInterMode.FloorAdjusted
                // parameters may be null here, giving null, which never matches the floorAdjusted
                // name.
                val incomingInterMode = parameters?.optString(INTER_MODE)
                val isIncomingFloorAdjusted =
                        incomingInterMode == INTER_MODE_FLOOR_ADJUSTED
                if (isCurrentFloorAdjusted || isIncomingFloorAdjusted) {
                    Log.d(TAG, "onRemoteConfigUpdate: mid-session, FloorAdjusted involved (currentIsFloorAdjusted=$isCurrentFloorAdjusted, incomingIsFloorAdjusted=$isIncomingFloorAdjusted), keeping current mode = ${configurationTypeString()}")
                    return
                }
            }

            if (parameters != null && parameters.has(INTER_MODE)) {
                val remoteMode = parameters.optString(INTER_MODE)

                if (remoteMode == INTER_MODE_WATERFALL) {
                    // The order of preference is the remote array, then the build-config array
                    // (only when the build mode is also waterfall), then SingleCaching with the
                    // current key.
                    var waterfallArray = getWaterfall(parameters)
                    if (waterfallArray != null && waterfallArray.isEmpty()) {
                        waterfallArray = null
                    }
                    if (waterfallArray != null) {
                        Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                        Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: waterfallArray = ${waterfallArray.joinToString(",")}")
                        this.interMode = TTPInterMode.Waterfall(waterfallArray)
                        waterfall = waterfallArray
                        return
                    }
                    // Remote update for waterfall did not include the array; fall back to the interstitials config if present
                    var waterfallFromBuild = getWaterfallFromInterConfig()
                    if (waterfallFromBuild != null && waterfallFromBuild.isEmpty()) {
                        waterfallFromBuild = null
                    }
                    if (waterfallFromBuild != null) {
                        Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                        Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: waterfallArray = ${waterfallFromBuild.joinToString(",")}")
                        this.interMode = TTPInterMode.Waterfall(waterfallFromBuild)
                        waterfall = waterfallFromBuild
                        return
                    }
                    // No array either from remote or interstitials config – use single caching with key
                    this.interMode = TTPInterMode.SingleCaching(key)
                    waterfall = listOf()
                    return
                } else if (remoteMode == INTER_MODE_FLOOR_ADJUSTED) {
                    // The script path is read from the parameters under the script file name key,
                    // and the ad-unit map must be a non-empty JSON object. If either is missing,
                    // the decision goes back to the build config.
                    val jsPath = parameters.optString(FLOOR_ADJUSTED_JS_NAME)
                    val adUnitsMap = parameters.optJSONObject(FLOOR_ADJUSTED_AD_UNITS_KEY)

                    if (jsPath.isEmpty() || adUnitsMap == null || adUnitsMap.length() == 0) {
                        // Invalid or missing floor adjusted parameters from remote; fall back to other modes
                        Log.d(TAG, "onRemoteConfigUpdate: floor adjusted parameters are missing or invalid, falling back to other modes")
                        handleInterModeFromInterConfig()
                    } else {
                        // The script's own first line must declare floorAdjusted. A missing file,
                        // an unreadable file or a different mode yields something else, which is
                        // reported as a non-fatal error before falling back.
                        val fileMode = extractJsMode(jsPath)
                        if (fileMode != INTER_MODE_FLOOR_ADJUSTED) {
                            Log.d(TAG, "onRemoteConfigUpdate: floor adjusted js mode mismatch (file=$fileMode, remote=$INTER_MODE_FLOOR_ADJUSTED), falling back to build config")
                            TTPBreadCrumbs.reportNonFatalException(Throwable("TTPInterstitialsConfigParser::onRemoteConfigUpdate: floor adjusted js mode mismatch (file=$fileMode, remote=$INTER_MODE_FLOOR_ADJUSTED)"))
                            handleInterModeFromInterConfig()
                        } else {
                            this.interMode = TTPInterMode.FloorAdjusted(jsPath, adUnitsMap, key)
                        }
                    }
                } else if (remoteMode == INTER_MODE_DYNAMIC) {
                    // Once any update has disabled ads outside Dynamic mode, this flag stays set
                    // for the life of the parser. A dynamic request then leaves the current mode
                    // as it is, whatever later updates set it to.
                    if (isExplicitlyDisabled) {
                        // Dynamic cannot override an explicit empty/"disable" key or disableAds=true.
                        // Leave the mode untouched here.
                        Log.d(TAG, "onRemoteConfigUpdate: dynamic ignored, currently disabled")
                    } else {
                        val jsPath = parameters.optString(FLOOR_ADJUSTED_JS_NAME)
                        if (jsPath.isEmpty()) {
                            Log.d(TAG, "onRemoteConfigUpdate: dynamic parameters are missing or invalid, falling back to other modes")
                            handleInterModeFromInterConfig()
                        } else {
                            val fileMode = extractJsMode(jsPath)
                            if (fileMode != INTER_MODE_DYNAMIC) {
                                Log.d(TAG, "onRemoteConfigUpdate: dynamic js mode mismatch (file=$fileMode, remote=$INTER_MODE_DYNAMIC), falling back to build config")
                                TTPBreadCrumbs.reportNonFatalException(Throwable("TTPInterstitialsConfigParser::onRemoteConfigUpdate: dynamic js mode mismatch (file=$fileMode, remote=$INTER_MODE_DYNAMIC)"))
                                handleInterModeFromInterConfig()
                            } else {
                                // Dynamic needs only the script path, no ad-unit map. From here
                                // on, the Dynamic check at the start of onRemoteConfigUpdate
                                // handles every later update.
                                this.interMode = TTPInterMode.Dynamic(jsPath, key)
                            }
                        }
                    }
                } else if (remoteMode == INTER_MODE_PRELOAD_CACHING) {
                    // A missing count defaults to 3 and is then clamped to 1..5: 0 or -2 become 1,
                    // 8 becomes 5, and 3 stays 3.
                    val numOfAds = normalizePreloadingNumOfAds(parameters.optInt(INTER_PRELOAD_NUM_OF_ADS, 3))
                    this.interMode = TTPInterMode.PreloadCaching(numOfAds, key)
                    waterfall = listOf()
                } else {
                    // Any unrecognised mode name, including an empty string, gives SingleCaching
                    // with the current key.
                    this.interMode =TTPInterMode.SingleCaching(key)
                    waterfall = listOf()
                }
            } else {
                // With no interMode in the parameters, the build config decides, using the key
                // resolved above.
                handleInterModeFromInterConfig()
            }
        } else {
            // Explicit disable signal: empty key, "disable" sentinel or disableAds=true.
            // This also blocks any later switch to Dynamic mode.
            this.interMode = TTPInterMode.Disabled
            isExplicitlyDisabled = true
            waterfall = listOf()
        }
    }

    fun configurationTypeString(): String {
        return when (val currentInterMode = interMode) {
            is TTPInterMode.Disabled -> "disabled"
            is TTPInterMode.SingleCaching -> "singleCaching with key: ${currentInterMode.key}"
            is TTPInterMode.Waterfall -> "waterfall with: ${currentInterMode.waterfallArray}"
            is TTPInterMode.PreloadCaching -> "preloadCaching with key: ${currentInterMode.key} and numOfAds: ${currentInterMode.numOfAds}"
            is TTPInterMode.FloorAdjusted -> "floorAdjusted with path = ${currentInterMode.algorithmPath}, adUnitsMap = ${currentInterMode.adUnitIds}"
            is TTPInterMode.Dynamic -> "dynamic with path = ${currentInterMode.algorithmPath}"
        }
    }
    
    //UTILS
    private fun handleInterModeFromInterConfig() {
        // The local result stays null when the build mode is waterfall without a usable array, or
        // is any other name. Both cases end in SingleCaching with the current key.
        var modeFromConfig : TTPInterMode? = null
        val configMode = config.optString(INTER_MODE)
        // Check for waterfall from interstitials config
        if (configMode == INTER_MODE_WATERFALL) {
            val waterfallArray = getWaterfall(config)
            if (waterfallArray != null) {
                waterfall = waterfallArray
                modeFromConfig = TTPInterMode.Waterfall(waterfallArray)
            }
        } else if (configMode == INTER_MODE_PRELOAD_CACHING) {
            // Check for preloading from interstitials config
            val numOfAds = getPreloadNumOfAdsFromInterConfig()
            // This is never null when the build mode is preloadCaching, because the helper returns
            // null only for other modes.
            if (numOfAds != null) {
                waterfall = listOf()
                modeFromConfig = TTPInterMode.PreloadCaching(numOfAds, key)
            }
        } else {
            waterfall = listOf()
        }

        this.interMode = modeFromConfig ?: TTPInterMode.SingleCaching(key)
    }

    /**
     * Only the first line is read. For example, `const mode = "dynamic";` gives "dynamic". The
     * result is null for an empty file, a line with no match, or any read error, and null never
     * equals an expected mode name, so callers fall back.
     */
    private fun extractJsMode(jsPath: String): String? {
        return try {
            // useLines is inline, so the return null inside the lambda exits extractJsMode
            // directly and the file is still closed.
            File(jsPath).useLines(Charsets.UTF_8) { lines ->
                val firstLine = lines.firstOrNull() ?: return null
                val match = JS_MODE_REGEX.find(firstLine)
                match?.groupValues?.get(1)
            }
        } catch (e: Exception) {
            Log.d(TAG, "extractJsMode: failed to read js file '$jsPath': ${e.message}")
            null
        }
    }

    /**
     * Returns a list only when the build config itself is in waterfall mode, so a remote waterfall
     * request cannot borrow a build list declared under another mode.
     */
    private fun getWaterfallFromInterConfig(): List<String>? {
        val configMode = config.optString(INTER_MODE)
        return if (configMode == INTER_MODE_WATERFALL) {
            getWaterfall(config)
        } else null
    }

    /**
     * Blank entries are dropped, so ["a", "", "b"] gives [a, b]. An absent key, a value that is
     * not an array, or an all-blank array gives null, which callers treat as no waterfall.
     */
    private fun getWaterfall(dict: JSONObject): List<String>? {
        if (!dict.has(INTER_WATERFALL)) {
            Log.d(TAG, "getWaterfall: waterfallArray is not present")
            return null
        }
        
        val waterfallArray = dict.optJSONArray(INTER_WATERFALL) ?: return null
        val list = mutableListOf<String>()

        for (i in 0 until waterfallArray.length()) {
            waterfallArray.optString(i, null)?.let {
                if (it.isNotEmpty()) list.add(it)
            }
        }

        Log.d(TAG, "getWaterfall: waterfallArray = ${list.joinToString(",")}")
        return if (list.isEmpty()) null else list
    }

    private fun getPreloadNumOfAdsFromInterConfig(): Int? {
        val configMode = config.optString(INTER_MODE)
        return if (configMode == INTER_MODE_PRELOAD_CACHING) {
            normalizePreloadingNumOfAds(config.optInt(INTER_PRELOAD_NUM_OF_ADS, 3))
        } else null
    }

    /**
     * Clamps the count to 1..5. Both the remote and build preload paths use it, so both respect
     * the same bounds.
     */
    private fun normalizePreloadingNumOfAds(numOfAds: Int): Int {
        return when {
            numOfAds <= 0 -> 1
            numOfAds > 5 -> 5
            else -> numOfAds
        }
    }
}
