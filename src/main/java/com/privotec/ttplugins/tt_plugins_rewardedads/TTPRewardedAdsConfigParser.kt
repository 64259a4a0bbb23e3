/*
 * Chooses the rewarded-ad loading mode from the build-time "rewardedAds" configuration section and
 * from later remote config updates. The constructor reads the build key and, if the key is
 * present, the build mode. Each call to onRemoteConfigUpdate then works the mode out again from
 * the remote parameters, using handleRvModeFromRvConfig as the common fallback to the build
 * settings. The key, waterfall, rvMode, the two disable flags and the last seen session number are
 * shared state that each update reads and rewrites. Dynamic mode is sticky: once it is set, only a
 * remote disable can replace it, and that disable lasts for the rest of this instance's life.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import java.io.File
import org.json.JSONObject

/**
 * The constructor takes TTPConfiguration and TTPSessionMgr from the map, so the map must hold
 * both services before this class is built.
 */
internal class TTPRewardedAdsConfigParser(serviceMap: TTPServiceManager.ServiceMap) {
    companion object {
        private const val TAG = "TTPRewardedAdsConfigParser"

        /**
         * Section name passed to getConfiguration. The build-time keys below are read from inside
         * that section.
         */
        private const val RV_CONFIG = "rewardedAds"

        private const val ADDITIONAL_CONFIG = "additionalConfig"

        private const val RV_MODE = "rvMode"
        private const val RV_MODE_WATERFALL = "waterfall"
        private const val RV_MODE_PRELOAD_CACHING = "preloadCaching"
        private const val RV_MODE_FLOOR_ADJUSTED = "floorAdjusted"
        private const val RV_MODE_DYNAMIC = "dynamic"

        private const val RV_WATERFALL = "rewardedAdsWaterfall"
        private const val RV_PRELOAD_NUM_OF_ADS = "admobRvPreloadNumOfAds"

        /**
         * Despite its file-like text, this is used as a key in the remote parameters. Its value
         * there is the path of the JS algorithm file.
         */
        private const val FLOOR_ADJUSTED_JS_NAME = "fileConfig_dynamicFloor_rv.js"
        private const val FLOOR_ADJUSTED_AD_UNITS_KEY = "adUnitEcpmMapRv"

        // Matches: const mode = "floorAdjusted" / const mode = "dynamic" (with optional whitespace and quote style)
        private val JS_MODE_REGEX = Regex("""const\s+mode\s*=\s*["']([^"']+)["']""")
    }

    /**
     * The AdMob key. Remote updates overwrite it, and every mode built after that carries the
     * current value.
     */
    var key: String = ""
        private set
    /**
     * Holds the ad-unit list of the last Waterfall mode chosen. The single-caching, preload and
     * disabled paths reset it to empty.
     */
    var waterfall: List<String> = emptyList()
        private set

    /**
     * Stays Disabled after construction whenever the build key is empty, because init then skips
     * the build-mode evaluation.
     */
    private var rvMode: TTPRvMode = TTPRvMode.Disabled("")

    // Set once remote config disables RV ("disable"/empty key or disableAds); dynamic mode is then ignored.
    private var isExplicitlyDisabled = false
    // Set when a dynamic configuration is disabled remotely; later updates are ignored.
    private var isPermanentlyDisabled = false
    private val config: JSONObject = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(RV_CONFIG)
    private val sessionMgr: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    /**
     * Starts at -1, so the first remote update is treated as a new session unless the session
     * manager itself reports -1.
     */
    private var lastKnownSessionNumber = -1L

    /**
     * With a non-empty build key, the mode starts as SingleCaching and is then refined from the
     * build "rvMode". With an empty key, the mode stays Disabled("").
     */
    init {
        key = config.optString("rewardedAdsAdMobKey", "")
        if (key.isNotEmpty()) {
            rvMode = TTPRvMode.SingleCaching(key)
            waterfall = emptyList()
        }
        if (rvMode is TTPRvMode.SingleCaching) {
            handleRvModeFromRvConfig()
        }
    }

    val configuration: TTPRvMode
        get() = rvMode

    /**
     * Checks run in a fixed order: the permanent disable, the dynamic lock, key and disable
     * resolution, the mid-session FloorAdjusted guard, and finally the remote "rvMode". Each
     * branch returns as soon as it has set a mode.
     */
    fun onRemoteConfigUpdate(parameters: JSONObject?) {
        if (isPermanentlyDisabled) {
            return
        }
        // "dynamic": only a remote disable is handled; mode changes are never applied.
        if (rvMode is TTPRvMode.Dynamic) {
            val remoteDisableAds = parameters?.optBoolean("disableAds", false) ?: false
            // If the parameters contain the key, the remote value is used. Otherwise the current
            // key is kept, so an update that omits the key cannot disable a dynamic configuration
            // through the key.
            val remoteKey = parameters?.let { if (it.has("rewardedAdsAdMobKey")) it.optString("rewardedAdsAdMobKey", key) else key } ?: key
            val remoteKeyDisabled = remoteKey.isEmpty() || remoteKey == "disable"
            if (remoteDisableAds || remoteKeyDisabled) {
                Log.d(TAG, "onRemoteConfigUpdate: dynamic -> permanently disabled")
                // The Disabled mode keeps the previous key, not the remote value that triggered
                // the disable.
                rvMode = TTPRvMode.Disabled(key)
                isPermanentlyDisabled = true
            }
            return
        }
        // If the remote parameters carry the key, their value wins. If the parameters lack the key
        // or are null, the build key is restored. So an update without the key undoes an earlier
        // remote key.
        key = parameters?.let { if (it.has("rewardedAdsAdMobKey")) it.optString("rewardedAdsAdMobKey", key) else config.optString("rewardedAdsAdMobKey", "") } ?: run { config.optString("rewardedAdsAdMobKey", "") }
        // Any one of three things disables rewarded ads: an empty key, the literal "disable", or
        // disableAds set to true. The explicit flag set here later makes a remote "dynamic" mode
        // be ignored.
        if (key.isEmpty() || key == "disable" || (parameters?.optBoolean("disableAds", false) ?: false)) {
            rvMode = TTPRvMode.Disabled(key)
            isExplicitlyDisabled = true
            waterfall = emptyList()
            return
        }

        // Changes involving FloorAdjusted are only applied on a new session number;
        // other mode changes are applied on every update.
        val currentSessionNumber = sessionMgr.getSessionNumber()
        // The last session number is stored before the guard below runs. That way, a second update
        // in the same session sees isNewSession as false.
        val isNewSession = currentSessionNumber != lastKnownSessionNumber
        lastKnownSessionNumber = currentSessionNumber
        Log.d(TAG, "onRemoteConfigUpdate: isNewSession=$isNewSession, sessionNumber=$currentSessionNumber")
        if (!isNewSession) {
            // A missing "rvMode" gives "" and null parameters give null. Neither equals
            // "floorAdjusted", so both count as not incoming FloorAdjusted.
            val incomingIsFloorAdjusted = parameters?.optString(RV_MODE) == RV_MODE_FLOOR_ADJUSTED
            val currentIsFloorAdjusted = rvMode is TTPRvMode.FloorAdjusted
            // Mid-session, keep the current mode whenever FloorAdjusted is the current or the incoming mode.
            if (incomingIsFloorAdjusted || currentIsFloorAdjusted) {
                Log.d(TAG, "onRemoteConfigUpdate: mid-session, FloorAdjusted involved " +
                    "(currentIsFloorAdjusted=$currentIsFloorAdjusted, incomingIsFloorAdjusted=$incomingIsFloorAdjusted), " +
                    "keeping current mode = ${configurationTypeString()}")
                return
            }
        }

        // If the parameters are null or have no "rvMode", execution falls through to the
        // build-config evaluation at the end.
        parameters?.let { params ->
            if (params.has(RV_MODE)) {
                when (params.optString(RV_MODE)) {
                    RV_MODE_WATERFALL -> {
                        // Waterfall sources are tried in order: the remote list, then the build
                        // list (only if the build mode is also "waterfall"), then plain single
                        // caching with the current key.
                        val waterfallFromParams = getWaterfall(params)
                        if (waterfallFromParams != null) {
                            onRemoteConfigUpdateHandleWaterfall(waterfallFromParams)
                            return
                        }

                        val waterfallFromBuild = getWaterfallFromRvConfig()
                        if (waterfallFromBuild != null) {
                            onRemoteConfigUpdateHandleWaterfall(waterfallFromBuild)
                            return
                        }

                        rvMode = TTPRvMode.SingleCaching(key)
                        waterfall = emptyList()
                        return
                    }

                    RV_MODE_FLOOR_ADJUSTED -> {
                        val algorithmPath = params.optString(FLOOR_ADJUSTED_JS_NAME, "")
                        val adUnitsMap = params.optJSONObject(FLOOR_ADJUSTED_AD_UNITS_KEY)
                        // FloorAdjusted needs both a non-empty JS path and a non-empty ad-unit
                        // map. For example, an empty map {} fails the check and the build mode is
                        // used instead.
                        if (algorithmPath.isEmpty() || adUnitsMap == null || adUnitsMap.length() == 0) {
                            Log.d(TAG, "onRemoteConfigUpdate: floor adjusted parameters are missing or invalid, falling back to other modes")
                            handleRvModeFromRvConfig()
                            return
                        }
                        // If the file cannot be read, or its first line has no mode declaration,
                        // the result is null. That also counts as a mismatch and leads to the
                        // build-config fallback.
                        val jsMode = extractJsMode(algorithmPath)
                        if (jsMode != RV_MODE_FLOOR_ADJUSTED) {
                            Log.d(TAG, "onRemoteConfigUpdate: floor adjusted js mode mismatch " +
                                "(file=$jsMode, remote=$RV_MODE_FLOOR_ADJUSTED), falling back to build config")
                            TTPBreadCrumbs.reportNonFatalException(
                                Throwable("TTPRewardedAdsConfigParser::onRemoteConfigUpdate: floor adjusted js mode mismatch " +
                                    "(file=$jsMode, remote=$RV_MODE_FLOOR_ADJUSTED)")
                            )
                            handleRvModeFromRvConfig()
                            return
                        }
                        rvMode = TTPRvMode.FloorAdjusted(algorithmPath, adUnitsMap, key)
                        return
                    }

                    RV_MODE_DYNAMIC -> {
                        // Once any earlier update has disabled rewarded ads, this flag is never
                        // cleared. Dynamic mode therefore can never be entered afterwards in this
                        // instance.
                        if (isExplicitlyDisabled) {
                            Log.d(TAG, "onRemoteConfigUpdate: dynamic ignored, currently disabled")
                            return
                        }
                        val algorithmPath = params.optString(FLOOR_ADJUSTED_JS_NAME, "")
                        if (algorithmPath.isEmpty()) {
                            Log.d(TAG, "onRemoteConfigUpdate: dynamic parameters are missing or invalid, falling back to other modes")
                            handleRvModeFromRvConfig()
                            return
                        }
                        val jsMode = extractJsMode(algorithmPath)
                        if (jsMode != RV_MODE_DYNAMIC) {
                            Log.d(TAG, "onRemoteConfigUpdate: dynamic js mode mismatch " +
                                "(file=$jsMode, remote=$RV_MODE_DYNAMIC), falling back to build config")
                            TTPBreadCrumbs.reportNonFatalException(
                                Throwable("TTPRewardedAdsConfigParser::onRemoteConfigUpdate: dynamic js mode mismatch " +
                                    "(file=$jsMode, remote=$RV_MODE_DYNAMIC)")
                            )
                            handleRvModeFromRvConfig()
                            return
                        }
                        // From here on, the dynamic check at the top of onRemoteConfigUpdate
                        // intercepts every later update, and only a disable is acted on.
                        rvMode = TTPRvMode.Dynamic(algorithmPath, key)
                        return
                    }

                    RV_MODE_PRELOAD_CACHING -> {
                        // The remote count defaults to 3 and is clamped to 1..5. For example, 0
                        // becomes 1, 8 becomes 5, and 4 stays 4.
                        val numOfAds = normalizePreloadingNumOfAds(params.optInt(RV_PRELOAD_NUM_OF_ADS, 3))
                        rvMode = TTPRvMode.PreloadCaching(numOfAds, key)
                        waterfall = emptyList()
                        return
                    }

                    else -> {
                        // An unrecognised remote "rvMode" value selects single caching directly,
                        // without consulting the build mode.
                        rvMode = TTPRvMode.SingleCaching(key)
                        waterfall = emptyList()
                        return
                    }
                }
            }
        }
        // Reached only when the parameters are null or have no "rvMode", so the build settings
        // decide the mode.
        handleRvModeFromRvConfig()
    }

    /**
     * Gives a readable summary of the current mode for log messages, such as the one written by
     * the mid-session guard.
     */
    fun configurationTypeString(): String {
        return when (val currentRvMode = rvMode) {
            is TTPRvMode.Disabled -> "disabled"
            is TTPRvMode.SingleCaching -> "singleCaching with key: ${currentRvMode.key}"
            is TTPRvMode.Waterfall -> "waterfall with: ${currentRvMode.waterfallArray}"
            is TTPRvMode.PreloadCaching -> "preloadCaching with key: ${currentRvMode.key} and numOfAds: ${currentRvMode.numOfAds}"
            is TTPRvMode.FloorAdjusted -> "floorAdjusted with path = ${currentRvMode.algorithmPath}, adUnitsMap = ${currentRvMode.adUnitIds}"
            is TTPRvMode.Dynamic -> "dynamic with path = ${currentRvMode.algorithmPath}"
        }
    }

    private fun onRemoteConfigUpdateHandleWaterfall(waterfallArray: List<String>) {
        Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
        Log.d(TAG, "onRemoteConfigUpdate: waterfallArray = " + waterfallArray.joinToString(",") )
        rvMode = TTPRvMode.Waterfall(waterfallArray, key)
        waterfall = waterfallArray
    }

    /**
     * If the build "rvMode" is "waterfall" with a usable list, the result is Waterfall. If it is
     * "preloadCaching", the result is PreloadCaching with the clamped count. Every other case,
     * including a waterfall whose list yields nothing, ends in SingleCaching with the current key.
     */
    private fun handleRvModeFromRvConfig() {
        rvMode = when (config.optString(RV_MODE)) {
            RV_MODE_WATERFALL -> {
                val waterfallArray = getWaterfall(config)
                if (waterfallArray == null) {
                    // Returning null here makes the elvis below choose SingleCaching.
                    waterfall = emptyList()
                    null
                } else {
                    waterfall = waterfallArray
                    TTPRvMode.Waterfall(waterfallArray, key)
                }
            }

            RV_MODE_PRELOAD_CACHING -> {
                val preloadNumOfAds = getPreloadNumOfAdsFromRvConfig()
                if (preloadNumOfAds == null) {
                    null
                } else {
                    waterfall = emptyList()
                    TTPRvMode.PreloadCaching(preloadNumOfAds, key)
                }
            }

            else -> {
                waterfall = emptyList()
                null
            }
        } ?: TTPRvMode.SingleCaching(key)
    }

    /**
     * Gives the build waterfall only when the build mode is also "waterfall". A build list present
     * under another mode is ignored.
     */
    private fun getWaterfallFromRvConfig(): List<String>? {
        return if (config.optString(RV_MODE) == RV_MODE_WATERFALL) {
            getWaterfall(config)
        } else {
            null
        }
    }

    /**
     * Gives the clamped build preload count only when the build mode is "preloadCaching". For
     * example, a build count of 9 with that mode gives 5.
     */
    private fun getPreloadNumOfAdsFromRvConfig(): Int? {
        return if (config.optString(RV_MODE) == RV_MODE_PRELOAD_CACHING) {
            normalizePreloadingNumOfAds(config.optInt(RV_PRELOAD_NUM_OF_ADS, 3))
        } else {
            null
        }
    }

    /**
     * Reads only the first line of [jsPath] and extracts the value of a `const mode = "..."` declaration.
     * Returns null if the file cannot be read or no mode declaration is found on the first line.
     */
    private fun extractJsMode(jsPath: String): String? {
        return try {
            // An empty file makes readLine give null. The elvis then returns null from
            // extractJsMode itself, not just from the use block.
            val firstLine = File(jsPath).bufferedReader().use { reader -> reader.readLine() } ?: return null
            // Group 1 is the text between the quotes, taken from the first match on the line only.
            // For example, `const mode = 'dynamic';` gives "dynamic".
            JS_MODE_REGEX.find(firstLine)?.groupValues?.get(1)
        } catch (exception: Exception) {
            Log.d(TAG, "extractJsMode: failed to read js file '$jsPath': ${exception.message}")
            null
        }
    }

    /**
     * Returns null when the key is absent or its value is not a JSON array. Entries that are null
     * or empty strings are dropped, and a list left empty also becomes null. For example,
     * ["a","","b"] gives [a, b], and [""] gives null.
     */
    private fun getWaterfall(dict: JSONObject): List<String>? {
        if (!dict.has(RV_WATERFALL)) {
            Log.d(TAG, "getWaterfall: waterfallArray is not present")
            return null
        }
        val waterfallJsonArray = dict.optJSONArray(RV_WATERFALL) ?: return null
        val waterfallList = waterfallJsonArray.let { array ->
            val list = mutableListOf<String>()
            for (i in 0 until array.length()) {
                val value = array.optString(i, null)
                if (value != null && value.isNotEmpty()) {
                    list.add(value)
                }
            }

            list
        }

        Log.d("TTPRewardedAdsServiceImpl", "getWaterfall: waterfallArray = " + waterfallList.joinToString(",") )
        return if (waterfallList.isNotEmpty()) waterfallList else null
    }

    /**
     * Keeps the preload count within 1..5. For example, -2 becomes 1 and 7 becomes 5.
     */
    private fun normalizePreloadingNumOfAds(numOfAds: Int): Int {
        return when {
            numOfAds <= 0 -> 1
            numOfAds > 5 -> 5
            else -> numOfAds
        }
    }
}
