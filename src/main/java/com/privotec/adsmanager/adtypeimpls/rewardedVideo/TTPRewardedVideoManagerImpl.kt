/*
 * Manages rewarded-video ads per ad-unit key and maps named placement locations onto those keys,
 * loading one key at a time from a queue. setConfiguration either applies a single-key, waterfall
 * or floor-adjusted mode at once or, once a prior remote config has passed, stores it as pending.
 * Pending changes are applied in onDefaultLocationAdSpent after the default ad is used.
 * startCaching may fetch one Amazon bid first, then cacheNextKey polls keyQueue, builds an ad for
 * the key and moves to the next key when that ad's caching callback fires. show records the
 * playing ad until its completion callback clears it.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager

import java.util.concurrent.LinkedBlockingDeque

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands itself to every ad it builds as the last constructor argument, so the four collections
 * below must be kept consistent with each other by the methods of this class alone.
 */
class TTPRewardedVideoManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap, private val rewardedAdsListener: TTPRewardedAdsListener): TTPRewardedVideoManager, AdSpendListener {

    companion object {
        private const val TAG = "TTPRewardedVideoManagerImpl"
        private const val ENABLE_RV_LOCATIONS = "enableRvLocations"
        private const val AMAZON_REWARDED_VIDEO_SLOT_ID_KEY = "amazonRewardedVideoSlotId"
    }

    /**
     * Set by the Disabled mode and cleared by startCaching; while true,
     * updateLocationsConfiguration and setDefaultLocationKey do not return early on unchanged
     * values, so re-enabling rebuilds the mappings.
     */
    private var disabled = false
    private var enableLocations = false
    /**
     * Makes the Amazon request happen at most once per instance.
     */
    private var skipAmazonLoading = false
    /**
     * Holds either the Amazon response or its error under the same key and is passed to every ad
     * created after the callback; null before it.
     */
    private var amazonExtras: Pair<String, Any>? = null
    private var waterfall: List<String> = listOf()
    /**
     * The pending fields are only written after defaultRemoteConfigurationPassed and are applied
     * and cleared together in onDefaultLocationAdSpent.
     */
    private var pendingWaterfall: List<String>? = null
    private var pendingKey: String? = null
    /**
     * Kept apart from pendingFloorAdjustedConfig because a null pending config is a real target,
     * meaning leave floor-adjusted mode.
     */
    private var hasPendingFloorAdjustedConfigChange = false
    private var pendingFloorAdjustedConfig: TTPRvMode.FloorAdjusted? = null
    /**
     * Empty means no key has been configured yet; addDefaultLocation refuses to map "default" to
     * it.
     */
    private var defaultKey = ""
    private var floorAdjustedConfig: TTPRvMode.FloorAdjusted? = null
    private var hadPriorRemoteConfig = false

    //Dictionary <Key, Ad instance>
    private var keyQueue = LinkedBlockingDeque<String>()
    private var keyToAdInstanceMap = HashMap<String, TTPBaseRewardedAd>()
    private var locationToKeyMap = HashMap<String, String>()
    /**
     * For each key, the locations using it, with "default" kept at index 0; locationToKeyMap is
     * the reverse lookup.
     */
    private var keyToLocationsMap = HashMap<String, MutableList<String>>()

    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val privacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java)
    private var showingRewardedVideo: TTPBaseRewardedAd? = null

    private var additionalConfig: JSONObject? = null
    private var globalConfig: JSONObject? = null

    /**
     * Reads both configurations once, so later rvLocations lookups always use this init-time
     * additionalConfig.
     */
    init {
        additionalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
        globalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("global")
        additionalConfig?.let { updateLocationsConfiguration(it) }
    }

    /**
     * A null configuration or a missing flag keeps the current value. Example: enableLocations
     * false and {"enableRvLocations":true} turns it on and adds the rvLocations of
     * additionalConfig, not of the object passed in.
     */
    override fun updateLocationsConfiguration(configuration: JSONObject?){
        val newEnableLocations = configuration?.optBoolean(ENABLE_RV_LOCATIONS, enableLocations) ?: enableLocations
        // An unchanged flag only short-circuits while enabled; after a Disabled mode the mappings
        // are rebuilt even if the flag is the same.
        if (enableLocations == newEnableLocations && !disabled) {
            Log.d(TAG, "updateLocationsConfiguration::enableLocations status unchanged")
            return
        }
        enableLocations = newEnableLocations
        Log.d(TAG, "updateLocationsConfiguration::enableLocations=$enableLocations")
        if (enableLocations) {
            additionalConfig?.optJSONArray("rvLocations")?.let {
                setListOfLocations(it)
            } ?: run {
                Log.d(TAG, "updateLocationsConfiguration::rvLocations not available - initial configuration was null or missing rvLocations")
            }
        } else {
            disableLocations()
        }
    }

    /**
     * Drops every location and kills the ads of keys other than defaultKey, then maps "default"
     * back to defaultKey so only the default placement remains. A built default ad is kept, so its
     * key is not queued again.
     */
    private fun disableLocations() {
        Log.d(TAG, "disableLocations")
        keyQueue.clear()
        keyToAdInstanceMap.keys.filter { it != defaultKey }.forEach { keyToAdInstanceMap.remove(it)?.killObject() }
        locationToKeyMap.clear()
        keyToLocationsMap.clear()
        addDefaultLocation()
        if (keyToAdInstanceMap.containsKey(defaultKey)) keyQueue.remove(defaultKey)
    }

    private fun addDefaultLocation() {
        if (defaultKey.isEmpty()) {
            Log.e(TAG, "addDefaultLocation::defaultKey is empty")
            return
        }
        addLocationWithKey("default", defaultKey)
    }

    /**
     * A key seen for the first time is queued once, however many locations share it. Example:
     * ("shop","k2") then ("default","k1") gives queue [k1, k2] and k1's list ["default"].
     */
    private fun addLocationWithKey(location: String, key: String) {
        Log.d(TAG, "addLocationWithKey::location=$location key=$key")
        locationToKeyMap[location] = key
        if (!keyToLocationsMap.containsKey(key)) {
            keyToLocationsMap[key] = mutableListOf<String>()
            //if default,  put the key at the begin of the list for startup
            if (location == "default") {
                keyQueue.addFirst(key)
            }
            else {
                keyQueue.addLast(key)
            }
        }
        // if default, we want default to be the first item
        if (location == "default") {
            keyToLocationsMap[key]?.add(0, location)
        }
        else {
            keyToLocationsMap[key]?.add(location)
        }
    }

    /**
     * Precedence is floor-adjusted, then waterfall, then a single-key ad; the first two apply only
     * to the "default" location. Example: waterfall [a, b] and location "shop" builds a
     * TTPRewardedAdImpl for the key.
     */
    private fun createRewardedAd(key: String, location: String): TTPBaseRewardedAd {
        return floorAdjustedConfig?.takeIf { location == "default" }?.let { floorAdjustedConfig ->
            createFloorAdjustedRewardedAd(floorAdjustedConfig, location)
        } ?: if (waterfall.isNotEmpty() && location == "default") {
            Log.d(TAG, "createRewardedAd::location=$location")
            TTPWaterfallRewardedAdImpl(
                serviceMap,
                ArrayList(waterfall),
                location,
                rewardedAdsListener,
                amazonExtras,
                this
            )
        } else {
            Log.d(TAG, "createRewardedAd::location=$location key=$key")
            TTPRewardedAdImpl(
                serviceMap,
                key,
                location,
                rewardedAdsListener,
                amazonExtras,
                this
            )
        }
    }

    /**
     * defaultKey is updated even when the call returns early, so later lookups use the new key.
     */
    private fun setDefaultLocationKey(key: String) {
        Log.d(TAG, "setDefaultLocationKey::$key")
        val lastDefaultKey = defaultKey
        defaultKey = key
        if (lastDefaultKey == key && !disabled) {
            //No Change
            return
        }
        // Detaches "default" from the old key and, when no other location uses it, drops that
        // key's list and queue slot and kills its ad.
        if (locationToKeyMap.containsKey("default")) {
            //Remove the current default location if exists
            keyToLocationsMap[lastDefaultKey]?.remove("default")
            //Remove entry if an array is empty
            keyToLocationsMap[lastDefaultKey]?.let {
                if (it.isEmpty()){
                    keyToLocationsMap.remove(lastDefaultKey)
                    keyToAdInstanceMap.remove(lastDefaultKey)?.killObject()
                    keyQueue.remove(lastDefaultKey)
                }
            }
        }
        // An already-built ad is reused and only gains "default" at the front of its list;
        // otherwise "default" heads the key's list, kept or new, and the key moves to the front
        // of the queue.
        if (keyToAdInstanceMap.containsKey(key)) {
            // Key and ad instance already exists in the dictionary
            locationToKeyMap["default"] = key
            keyToLocationsMap[key]?.add(0, "default")
        }
        else {
            locationToKeyMap["default"] = key
            keyToLocationsMap.getOrPut(key) { mutableListOf() }.add(0, "default")
            //Add Default asset to start of queue
            val newQueue = keyQueue.toMutableList()
            newQueue.remove(key)
            newQueue.add(0, key)
            keyQueue.clear()
            keyQueue.addAll(newQueue)
        }
        // The key was applied directly, so any deferred key is obsolete.
        pendingKey = null
        Log.d("Alex ", "nebitno")
    }

    /**
     * Expects an array of objects, each mapping location names to keys. Example:
     * [{"shop":"k2","bonus":"k2"}] maps both to k2 with one queue entry. A location already mapped
     * keeps its first key.
     */
    private fun setListOfLocations(jsonArray: JSONArray) {
        Log.d(TAG, "setListOfLocations::jsonArray=$jsonArray")
        val length = jsonArray.length()
        for (i in 0 until length) {
            val jsonObject = jsonArray.getJSONObject(i)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val location = keys.next()
                val key = jsonObject.getString(location)
                Log.d(TAG, "setListOfLocations::location=$location key=$key")
                if (locationToKeyMap.containsKey(location)) {
                    Log.w(TAG, "setListOfLocations::location $location already exists")
                }
                else {
                    addLocationWithKey(location, key)
                }
            }
        }
    }

    /**
     * From now on setConfiguration defers changes instead of applying them.
     */
    override fun defaultRemoteConfigurationPassed() {
        hadPriorRemoteConfig = true
    }

    override fun setConfiguration(mode: TTPRvMode) {
        // Disables every ad before clearing. Execution continues below with disabled true, so the
        // mode's key and settings are applied at once rather than deferred.
        if (mode is TTPRvMode.Disabled) {
            Log.d(TAG, "disable")
            keyQueue.clear()
            keyToAdInstanceMap.forEach { (_, ad) ->  ad.disable() }
            keyToAdInstanceMap.clear()
            locationToKeyMap.clear()
            keyToLocationsMap.clear()
            showingRewardedVideo = null
            waterfall = listOf()
            floorAdjustedConfig = null
            pendingKey = null
            pendingWaterfall = null
            pendingFloorAdjustedConfig = null
            hasPendingFloorAdjustedConfigChange = false
            disabled = true
        }
        if (mode is TTPRvMode.PreloadCaching){
            // Only logged; this mode is then handled like a single-key mode below.
            Log.d(TAG, "setConfiguration configuration = preloadCaching will use singleCaching since this feature is not supported for max")
        }
        // Deferred path: the key waits for the default ad to be spent.
        if (hadPriorRemoteConfig && !disabled) {
            pendingKey = mode.key
        } else {
            setDefaultLocationKey(mode.key)
        }
        // Local list shadowing the field; non-waterfall modes yield an empty list, meaning no
        // waterfall.
        var pendingWaterfall : List<String> = listOf()
        if (mode is TTPRvMode.Waterfall) {
            pendingWaterfall = mode.waterfallArray
        }
        var newFloorAdjusted: TTPRvMode.FloorAdjusted? = null
        if (mode is TTPRvMode.FloorAdjusted) {
            newFloorAdjusted = mode
        }
        if (hadPriorRemoteConfig && !disabled) {
            // Example: waterfall [] unchanged, defaultKey "k1" and mode key "k2" keeps pendingKey
            // "k2"; the same key "k1" clears it. With a non-empty unchanged waterfall the key is
            // dropped, since the default ad is then built from the waterfall.
            if (waterfall == pendingWaterfall) {
                //no change - dont update
                if (pendingKey == defaultKey || waterfall.isNotEmpty()) pendingKey = null
                this.pendingWaterfall = null
            }
            else {
                this.pendingWaterfall = pendingWaterfall
            }
            // A change is flagged even when the new value is null, so leaving floor-adjusted mode
            // is also applied later.
            if (floorAdjustedConfig == newFloorAdjusted) {
                pendingFloorAdjustedConfig = null
                hasPendingFloorAdjustedConfigChange = false
            }
            else {
                pendingFloorAdjustedConfig = newFloorAdjusted
                hasPendingFloorAdjustedConfigChange = true
            }
        } else {
            // Immediate path for the first configuration or after disabling.
            waterfall = pendingWaterfall
            floorAdjustedConfig = newFloorAdjusted
            pendingFloorAdjustedConfig = null
            hasPendingFloorAdjustedConfigChange = false
        }
    }

    /**
     * An unmapped location falls back to defaultKey, so it returns the default's location list; a
     * copy is returned.
     */
    override fun getLocationsWithTheSameKey(location: String) : List<String>{
        val key = getKeyForLocation(location)
        val locations: List<String> = keyToLocationsMap[key]?.toList() ?: emptyList()
        Log.d(TAG, "getLocationsWithTheSameKey::key=$key locations=$locations")
        return locations
    }

    /**
     * Clearing disabled here is what lets later configuration calls defer again.
     */
    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        disabled = false
        val amazonKey = additionalConfig?.optString(AMAZON_REWARDED_VIDEO_SLOT_ID_KEY,"") ?: ""
        if (amazonKey.isNotEmpty()) {
            loadAmazonAd(amazonKey)
        } else {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
            cacheNextKey()
        }
    }

    /**
     * Runs once per instance; later calls start the queue at once.
     */
    private fun loadAmazonAd(amazonKey: String) {
        if (skipAmazonLoading) {
            Log.d(TAG, "loadAmazonAd::skipping amazon ad loading because it was already loaded once")
            cacheNextKey()
            return
        }
        skipAmazonLoading = true
        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonKey")
        TTPAmazonFullScreenAdLoader(
            appInfo.activity.applicationContext,
            amazonKey,
            globalConfig,
            consentData
        ).loadAd(object : DTBAdCallback {
            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                amazonExtras = Pair("amazon_ad_response", dtbAdResponse)
                cacheNextKey()
            }

            // A failed bid still continues the queue, and the error is kept as the extra the ads
            // receive.
            override fun onFailure(adError: AdError) {
                Log.d(TAG, "loadAmazonAd::onFailure:error=$adError")
                amazonExtras = Pair("amazon_ad_response", adError)
                cacheNextKey()
            }
        })
    }

    /**
     * Polls one key, builds its ad from the key's first location, falling back to "default", and
     * replaces any earlier instance for that key. The caching callback calls this again, so keys
     * load one after another until the queue is empty.
     */
    private fun cacheNextKey() {
        Log.d(TAG, "cacheNextLocation::queue=${keyQueue.size}")
        keyQueue.poll()?.let {
            Log.d(TAG, "cacheNextKey::key=" + it)
            val location = keyToLocationsMap[it]?.firstOrNull() ?: "default"
            keyToAdInstanceMap[it] = createRewardedAd(it, location)
            keyToAdInstanceMap[it]?.startCaching { cacheNextKey() }
        } ?: Log.d(TAG, "cacheNextKey::queue is empty")
    }

    /**
     * A null location means "default"; a key with no built ad yet reports false.
     */
    override fun isLoaded(location: String?) : Boolean {
        val key = getKeyForLocation(location ?: "default")
        return keyToAdInstanceMap[key]?.isLoaded() ?: false
    }

    override fun getShownRewardedAd(): TTPAd? {
        return showingRewardedVideo
    }

    private fun getKeyForLocation(location: String) = locationToKeyMap[location] ?: defaultKey

    /**
     * With no ad for the location nothing is shown and the listener is not called; the completion
     * callback clears the current ad.
     */
    override fun show(location: String, listener: TTPEarnedRewardListener) {
        val key = getKeyForLocation(location)
        showingRewardedVideo = keyToAdInstanceMap[key]
        showingRewardedVideo?.show(location, listener) {
            showingRewardedVideo = null
        }
    }

    private val consentData: TTPConsentData
        get() = TTPConsentData(privacySettings?.privacyMap ?: HashMap())


    override fun getLocation(): String = showingRewardedVideo?.location ?: "default"

    /**
     * Applies what setConfiguration deferred. Example: pendingKey "k2", defaultKey "k1", no ad for
     * k2: a single-key ad is built for k2, "default" moves to k2, k1's ad is killed if no location
     * still uses it, defaultKey becomes k2 and k2 starts caching.
     */
    override fun onDefaultLocationAdSpent() {

        if (pendingKey.isNullOrEmpty() && !hasPendingFloorAdjustedConfigChange) return

        Log.d(TAG, "onAdSpend::updating defaultKey to pendingKey=${pendingKey}")
        var startCaching = true
        // Without a pending key the current default key is rebuilt, as when only the
        // floor-adjusted config changed.
        val pendingKeyValue = pendingKey ?: defaultKey

        // A missing instance or a floor-adjusted change always forces a new ad.
        if (!keyToAdInstanceMap.containsKey(pendingKeyValue)
            || hasPendingFloorAdjustedConfigChange) {
            startCaching = true
            createAdAndStartCachingAfterRemoteConfigChange()
        } else {
            val newKeyAd = keyToAdInstanceMap[pendingKeyValue]!!
            // An existing waterfall ad takes the new list in place and keeps caching, so no new
            // caching is started; other cases rebuild the ad.
            pendingWaterfall?.let { waterfall ->
                if (waterfall.isEmpty()) {
                    startCaching = true
                    createAdAndStartCachingAfterRemoteConfigChange()
                } else if (newKeyAd is TTPWaterfallRewardedAdImpl) {
                    startCaching = false
                    newKeyAd.changeWaterfall(waterfall)
                } else {
                    startCaching = true
                    createAdAndStartCachingAfterRemoteConfigChange()
                }
            } ?: run {
                startCaching = true
                createAdAndStartCachingAfterRemoteConfigChange()
            }
        }

        // update waterfall and floorAdjustedConfig
        pendingWaterfall?.let {
            waterfall = it
        }

        if (hasPendingFloorAdjustedConfigChange) {
            floorAdjustedConfig = pendingFloorAdjustedConfig
        }

        // update defaultKey
        if (pendingKeyValue != defaultKey) {
            // is a new key
            keyToLocationsMap[pendingKeyValue] = keyToLocationsMap[pendingKeyValue] ?: ArrayList()
            keyToLocationsMap[pendingKeyValue]?.add(0, "default")

            //Remove the default location from the last key
            keyToLocationsMap[defaultKey]?.let { locations ->
                locations.removeAll { it == "default" }
            }
            locationToKeyMap["default"] = pendingKeyValue

            // Remove key when there are no other locations
            keyToLocationsMap[defaultKey]?.takeIf { it.isEmpty() }?.let {
                keyToLocationsMap.remove(defaultKey)
                keyToAdInstanceMap[defaultKey]?.killObject()
                keyToAdInstanceMap.remove(defaultKey)
            }

            defaultKey = pendingKeyValue
        }

        // clear pendingKey, pendingWaterfall, pendingFloorAdjustedConfig, hasPendingFloorAdjustedConfigChange
        pendingKey = null
        pendingWaterfall = null
        pendingFloorAdjustedConfig = null
        hasPendingFloorAdjustedConfigChange = false

        // Starts only the default ad; its callback continues with any keys still queued.
        if (startCaching) {
            keyToAdInstanceMap[defaultKey]?.startCaching { cacheNextKey() }
        }
    }

    /**
     * Builds the ad for pendingKey, or for defaultKey when none is pending, always at location
     * "default", after killing the old one. A floor-adjusted change to a non-null config wins;
     * otherwise a non-empty waterfall, else a single-key ad.
     */
    private fun createAdAndStartCachingAfterRemoteConfigChange() {
        val pendingKeyValue = pendingKey ?: defaultKey

        //Destroy the old rewarded ad
        keyToAdInstanceMap[pendingKeyValue]?.killObject()

        //remove the last instance
        keyToAdInstanceMap.remove(pendingKeyValue)

        // keyToAdInstanceMap[pendingKeyValue] to new key
        if (hasPendingFloorAdjustedConfigChange && pendingFloorAdjustedConfig != null) {
            keyToAdInstanceMap[pendingKeyValue] = createFloorAdjustedRewardedAd(pendingFloorAdjustedConfig!!, "default")
        } else {
            pendingWaterfall?.takeIf { it.isNotEmpty() }?.let {
                keyToAdInstanceMap[pendingKeyValue] = TTPWaterfallRewardedAdImpl(
                    serviceMap,
                    ArrayList(it),
                    "default",
                    rewardedAdsListener,
                    amazonExtras,
                    this
                )
            } ?: run {
                keyToAdInstanceMap[pendingKeyValue] = TTPRewardedAdImpl(
                    serviceMap,
                    pendingKeyValue,
                    "default",
                    rewardedAdsListener,
                    amazonExtras,
                    this
                )
            }
        }
    }

    /**
     * Builds the ad around a coordinator made from the config's algorithm path and ad unit ids for
     * rewarded ads, plus the provider's ad history collector.
     */
    private fun createFloorAdjustedRewardedAd(config: TTPRvMode.FloorAdjusted, location: String): TTPFloorAdjustedRewardedAdImpl {
        serviceMap.getService(TTPAdProvider::class.java).let { adProvider ->
            return TTPFloorAdjustedRewardedAdImpl(
                    serviceMap,
                    location,
                    rewardedAdsListener,
                    amazonExtras,
                    this,
                    adProvider.getCollector(),
                    adProvider.makeIterator(TTPFloorAdjustedConfiguration(config.algorithmPath, config.adUnitIds, TTPAdType.REWARDED_ADS))
            )
        }
    }

}
