/*
 * Owns the ad providers for app open, banners, rewarded and interstitial ads, and gates mediation
 * start on two conditions: privacy consent must be known and remote config must be ready. It also
 * forwards consent to mediation, logs ad analytics events and fetches dynamic floor ad unit
 * configurations. The init block registers a consent listener and, on the "max" platform, a remote
 * config listener, then calls initMediation. initMediation runs again on every consent update and
 * once after remote config is handled. The mediation callback sets mMediationInitiated and
 * notifies listeners added through register. interAdUnitConfig and rvAdUnitConfig are written by
 * Main-dispatcher coroutines and read by makeDynamicCoordinator and the getters.
 */
package com.privotec.ttplugins.adproviders

import android.content.Context
import android.util.Log
import android.util.Pair
import com.privotec.ttplugins.adproviders.adHistoryCollector.TTPAdHistoryCollectorImpl
import com.privotec.ttplugins.adproviders.appopen.AdmobAppOpenProvider
import com.privotec.ttplugins.adproviders.banners.AdmobBannersProvider
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.privotec.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPAdHistoryCollector
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPDynamicModeCoordinator
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedConfiguration
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPFloorAdjustedCoordinator
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class TTPAdProviderImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : TTPService, TTPAdProvider, TTPAdProviderInternal, RemoteConfig.Listener {

	internal companion object {
		/**
		 * Floors to seven decimals, prints with a US locale so the separator is always '.', then
		 * strips trailing zeros and a bare dot. For example, 0.00012345678 floors to 0.0001234 and
		 * prints "0.0001234", 2.5 becomes "2.5", and 3.0 becomes "3". Because floor rounds toward
		 * negative infinity, negative values move away from zero.
		 */
		internal fun formatRevenue(value: Double): String {
			val floored = kotlin.math.floor(value * 10_000_000) / 10_000_000
			return String.format(Locale.US, "%.7f", floored).trimEnd('0').trimEnd('.')
		}

		/** Builds batched index ranges where each batch's total unitIds length
		 *  and total providers length stays at or under [maxLen]. */
		internal fun buildBatchRanges(
			unitIds: List<String>,
			providers: List<String>,
			maxLen: Int = 100
		): List<IntRange> {
			// Each counter tracks the length the batch would have once joined with commas: one
			// separator per item after the first, plus the item lengths. providers must be at
			// least as long as unitIds.
			val ranges = mutableListOf<IntRange>()
			var start = 0
			var unitIdLen = 0
			var providerLen = 0

			for (i in unitIds.indices) {
				unitIdLen += (if (i > start) 1 else 0) + unitIds[i].length
				providerLen += (if (i > start) 1 else 0) + providers[i].length

				// A batch is closed only when it already holds an item, so a single id longer than
				// maxLen still gets its own batch. Example with maxLen 10, ids
				// ["abcd","efgh","ij"] and one-letter providers: running lengths are 4, 9 and 12,
				// so the result is [0..1, 2..2].
				if (i > start && (unitIdLen > maxLen || providerLen > maxLen)) {
					ranges.add(start until i)
					start = i
					// The item that overflowed starts the new batch, so its length is counted
					// without a separator.
					unitIdLen = unitIds[i].length
					providerLen = providers[i].length
				}
			}
			// The open batch is always added, so empty input yields one empty range rather than an
			// empty list.
			ranges.add(start until unitIds.size)
			return ranges
		}
	}

	/**
	 * Set only inside the mediation init callback, so it stays false while initialization is
	 * pending.
	 */
	private var mMediationInitiated = false
	private val mTestDevices = mutableListOf<String>()
	private val mPrivacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java)
	private var mConsentData = TTPConsentData(HashMap())
	/**
	 * Compared with the newest consent data by consentChanged, so consent is forwarded only on the
	 * first call or on a yes/no flip.
	 */
	private var mConsentMode: ConsentGiven = ConsentGiven.UNKNOWN
	private var mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
	private var mAnalytics: Analytics? = serviceMap.getService(Analytics::class.java)
	private val sessionMgr: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
	private val mConnectivityManager: TTPConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
	private var mServiceMap: TTPServiceManager.ServiceMap = serviceMap
	private val mMediationInitListeners = ArrayList<TTPMediationListener>()
	private val collector : TTPAdHistoryCollectorImpl = TTPAdHistoryCollectorImpl(serviceMap)
	private var mAppOpenProvider : AdmobAppOpenProvider
	private var mBannersProvider : AdmobBannersProvider
	/**
	 * These two initializers run before the init block, so both providers get this before
	 * mAdsManager and mMediationProvider are assigned.
	 */
	private var rewardedAdsProvider : AdmobRewardedAdsProvider = AdmobRewardedAdsProvider(mServiceMap, this)
	private var interstitialAdsProvider : AdmobInterstitialsProvider = AdmobInterstitialsProvider(mServiceMap, this)
	private var mAdsManager : TTPAdsManager
	private val localStorage: TTPLocalStorage?
	private var mMediationProvider: TTPMediationProvider
	private var mForwardConsent: TTPForwardConsent
	/**
	 * Becomes true at construction unless the platform is "max" with an enabled RemoteConfig. In
	 * that case it turns true only inside onRemoteConfigReady.
	 */
	private var isRemoteConfigReady = false
	/**
	 * Filled by fetchDynamicAdUnits or the remote config fetch. Null means no dynamic config,
	 * including when the algorithm path is empty.
	 */
	private var interAdUnitConfig: TTPDynamicModeAdUnitConfiguration? = null
	private var rvAdUnitConfig: TTPDynamicModeAdUnitConfiguration? = null

	/**
	 * UNKNOWN until the first setConsent, which always forwards consent and then records YES or
	 * NO.
	 */
	enum class ConsentGiven {
		UNKNOWN,
		YES,
		NO
	}

	init {
		Log.d("TTPAdProviders", "AdProvider starts.")

		mAdsManager = serviceMap.getService(TTPAdsManager::class.java)
		localStorage = serviceMap.getService(TTPLocalStorage::class.java)
		mMediationProvider = mAdsManager.getMediationProvider()
		mForwardConsent = mAdsManager.getForwardConsent()
		val privacySettings = mPrivacySettings
		if (privacySettings != null) {
			// Each consent update reruns initMediation, which resends the consent flags even after
			// mediation has started.
			privacySettings.addListener(PrivacySettings.Listener {
				Log.d("TTPAdProviders", "onConsentUpdate")
				initMediation()
			})
		}

		// Only the "max" platform waits for remote config; every other platform, or a missing or
		// disabled RemoteConfig, counts as ready at once.
		if (mAdsManager.getAdPlatform() == "max") {
			val remoteConfig = serviceMap.getService(RemoteConfig::class.java)?.takeIf { it.isEnabled() }
			if (remoteConfig != null) {
				remoteConfig.addListener(this)
			} else {
				isRemoteConfigReady = true
			}
		} else {
			isRemoteConfigReady = true
		}

		//test devices
		val testDevices : JSONArray? = globalConfig?.optJSONArray("testDevices")

		if (testDevices != null){
			// A JSONException from getString ends the loop, and ids read before it are kept.
			try{
				val len = testDevices.length()
				for (i in 0 until len){
					val deviceId = testDevices.getString(i)
					mTestDevices.add(deviceId)
				}
			}catch (ignored: JSONException){

			}
		}
		mAppOpenProvider = AdmobAppOpenProvider(serviceMap, this)
		mBannersProvider = AdmobBannersProvider(serviceMap, this)
		// The first attempt, which returns early while consent is UNKNOWN or remote config is
		// pending.
		initMediation()
	}

	/**
	 * Checks run in this order: consent known (only when privacy settings exist), remote config
	 * ready, then the consent flags are pushed. Only after that does the already-initiated check
	 * stop a second initialization.
	 */
	private fun initMediation() {
		Log.d("TTPAdProviders", "initAdmob:")
		if (this.mPrivacySettings != null) {
			val consent = this.mPrivacySettings.getConsent()
			if (consent == ConsentType.UNKNOWN) {
				Log.d("TTPAdProviders", "initAdmob:consent is unknown")
				return
			}
		}
		if (!isRemoteConfigReady) {
			Log.d("TTPAdProviders", "initAdmob:remote config is not ready")
			return
		}
		setGlobalConsentFlags()
		if (mMediationInitiated) {
			Log.d("TTPAdProviders", "initAdmob:mediation is initiated already")
			return
		}
		Log.d("TTPAdProviders", "initAdmob:initializing mediation")
		// initializeMediation can be requested again before its first callback arrives, since the
		// flag is set only here. The guard makes sure listeners are notified once.
		mMediationProvider.initializeMediation { _ ->
			if (mMediationInitiated) return@initializeMediation
			mMediationInitiated = true
			for (listener in mMediationInitListeners) {
				listener.onMediationInit()
			}
		}
	}

	/**
	 * Test devices and child/under-age flags go to mediation on every call. Forwarding through
	 * mForwardConsent is skipped when the yes/no state is unchanged.
	 */
	private fun setConsent(context: Context, consentData: TTPConsentData, testDevices: List<String>) {
		mConsentData = consentData
		Log.d("TTPAdProviders", "setConsent = ${mConsentData.gotConsent()}, $mConsentMode")
		setMobileAdsConfig(consentData.tagForChildDirectedTreatment(), consentData.isUA(), testDevices)
		// mConsentData already holds the new data here, so consentChanged compares the previous
		// mode with the new consent. For example, a stored YES with new data that still has
		// consent returns early.
		synchronized(this) {
			if (!consentChanged(mConsentMode)) {
				Log.d("TTPAdProviders", "setConsent No need to set consent - consent has not changed.")
				return
			}
			mConsentMode = if (consentData.gotConsent()) {
				ConsentGiven.YES
			} else {
				ConsentGiven.NO
			}
		}
		if (consentData.isUA()) {
			Log.v("TTPAdProviders", "addExtrasToRequest tag_for_under_age_of_consent - YES")
		}
		Log.v("TTPAdProviders", "addExtrasToRequest tagForChildDirectedTreatment ${ if (consentData.tagForChildDirectedTreatment()) "YES" else "NO"}")
		mForwardConsent.setConsent(context, consentData)
	}

	/**
	 * True on the first call (UNKNOWN) or when the stored mode disagrees with mConsentData.
	 */
	private fun consentChanged(consentGiven: ConsentGiven): Boolean =
		consentGiven == ConsentGiven.UNKNOWN
				|| (consentGiven == ConsentGiven.YES && !mConsentData.gotConsent())
				|| (consentGiven == ConsentGiven.NO && mConsentData.gotConsent())

	private fun setMobileAdsConfig(tagForChildDirectedTreatment: Boolean, isUA: Boolean, testDevices: List<String>) {
		mMediationProvider.setMobileAsConfig(tagForChildDirectedTreatment, isUA, testDevices)
	}

// -------------------------------------------------------------------------------------------------
// TTPAdProviderInternal implementation
// -------------------------------------------------------------------------------------------------

	override fun sendAdRequestEvent(adType: TTPAdType, adUnitId: String?, adRequestId: String, calculatedCPM: Double?, adUnitCPM: Double?) {
		// Optional fields are omitted when null, and adUnitId is also omitted when empty. A
		// JSONException drops the whole event.
		try {
			val params = JSONObject()
			params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
			params.put("sessionNumber", sessionMgr.getSessionNumber())
			params.put("adRequestId", adRequestId)
			params.put("internetConnection", mConnectivityManager.isConnectedToTheInternet())
			if (!adUnitId.isNullOrEmpty()) params.put("adUnitId", adUnitId)
			if (calculatedCPM != null) params.put("calculatedCPM", calculatedCPM)
			if (adUnitCPM != null) params.put("adUnitCPM", adUnitCPM)

			mAnalytics?.logEvent(2L, "adRequest", params, false, true)
		} catch (e: JSONException) {
			Log.e("TTPAdProviders", "failed to sendAdRequestEvent to log rewarded video. exception -$e")
			e.printStackTrace()
		}
	}

	override fun sendAdReadyEvent(isReady: Boolean, adNetwork: String, adType : TTPAdType, ad: TTPAd, adRevenue: Double?, cacheErrorMessage: String?, adUnitId: String?, calculatedCPM: Double?, adUnitCPM: Double?) {
		// Runs before building the event, so the first-load timing event is handled even if this
		// event fails.
		sendEventAtFirstSuccessLoadTiming(adType)
		try {
			val params = TTPAdProviderUtils.createParamsForEvent(ad)
			// The provider comes from the ad itself, not from the adNetwork parameter.
			params.put("adProvider", ad.getAdNetwork())
			params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
			params.put("isReady", isReady)
			val adRequestId = ad.getAdRequestId()
			// The literal "NA" replaces a missing request id; NaN revenue is left out below.
			params.put("adRequestId", adRequestId ?: "NA")
			if (cacheErrorMessage != null) params.put("cacheErrorMessage", cacheErrorMessage)
			if (adRevenue != null && !adRevenue.isNaN()) params.put("revenue", adRevenue)
			if (!adUnitId.isNullOrEmpty()) params.put("adUnitId", adUnitId)
			if (calculatedCPM != null) params.put("calculatedCPM", calculatedCPM)
			if (adUnitCPM != null) params.put("adUnitCPM", adUnitCPM)

			if (ad.isLoaded()) {
				val adNetwork = ad.getAdNetwork()
				// A loaded ad with no network, or one whose name contains "unknown", is reported
				// as a non-fatal exception, and the event is still logged.
				if (adNetwork == null || adNetwork.contains("unknown")) {
					TTPBreadCrumbs.reportNonFatalException(
						Throwable("Ad is loaded but ad network is unknown. adType: $adType, adUnitId: $adUnitId")
					)
				}
			}

			mAnalytics?.logEvent(2L, "adIsReady", params, false, true)
		} catch (e: JSONException) {
			Log.e("TTPAdProviders", "failed to create sendAdReadyEvent. exception -$e")
			e.printStackTrace()
		}
	}

	private fun sendEventAtFirstSuccessLoadTiming(adType: TTPAdType) {

		if (adType == TTPAdType.INTERSTITIALS) {
			// The flag is read and then set, so the timing event fires only while the stored flag
			// is false. Without local storage the expression is true and no event is sent.
			val wasFirstLoadHappened: Boolean = localStorage?.getBoolean("inter_first_load_timing_event_flag", false) != false
			localStorage?.setBoolean("inter_first_load_timing_event_flag", true)
			if (!wasFirstLoadHappened) {
				// Missing stopwatch entries are reported as -1. The setup timer is stopped here,
				// and MediationInit is only read.
				val mediationInitTime = Stopwatch.getStopwatchInstance().getFinished("MediationInit")?.inMillis() ?: -1L
				val ttpSetupTimeToFirstLoadAdOfThisType = Stopwatch.getStopwatchInstance().stop("TTPSetupToFirstInter")?.inMillis() ?: -1L

				try {
					val params = JSONObject()
					params.put("mediationInitTime", mediationInitTime)
					params.put("ttpSetupTimeToFirstLoadAdOfThisType", ttpSetupTimeToFirstLoadAdOfThisType)

					mAnalytics?.logEvent(2L, "interstitialAdTiming", params, false, true)
				} catch (e: Exception) {
					Log.e("TTPAdProviders", e.message ?: "")
				}
			}
		}

		if (adType == TTPAdType.REWARDED_ADS){
			// Same once-only logic as the interstitial branch, with its own flag and timer name.
			val wasFirstLoadHappened: Boolean = localStorage?.getBoolean("rv_first_load_timing_event_flag", false) != false
			localStorage?.setBoolean("rv_first_load_timing_event_flag", true)
			if (!wasFirstLoadHappened) {
				val mediationInitTime = Stopwatch.getStopwatchInstance().getFinished("MediationInit")?.inMillis() ?: -1L
				val ttpSetupTimeToFirstLoadAdOfThisType = Stopwatch.getStopwatchInstance().stop("TTPSetupToFirstRv")?.inMillis() ?: -1L

				try {
					val params = JSONObject()
					params.put("mediationInitTime", mediationInitTime)
					params.put("ttpSetupTimeToFirstLoadAdOfThisType", ttpSetupTimeToFirstLoadAdOfThisType)

					mAnalytics?.logEvent(2L, "rvAdTiming", params, false, true)
				} catch (e: Exception) {
					Log.e("TTPAdProviders", e.message ?: "")
				}
			}
		}
	}

	override fun sendDebugCurrentAdShowEvent(adUnitIds: List<String>, adProviders: List<String>, revenues: List<Double>, adType: String) {
		// Keeps the text after the last '/', or the whole id when there is none, for example
		// "a/b/123" becomes "123".
		val truncatedAdUnitIds = adUnitIds.map { it.substringAfterLast("/") }
		val truncatedRevenues = revenues.map { formatRevenue(it) }
		// Batches are limited by the joined lengths of ids and providers only, and revenue text is
		// not counted. adProviders and revenues must cover every index of adUnitIds.
		val chunks = buildBatchRanges(truncatedAdUnitIds, adProviders)
		for (chunk in chunks) {
			try {
				val params = JSONObject()
				// Each batch becomes one event whose fields are comma-joined lists in the same
				// order. A JSONException skips that batch only.
				params.put("adUnitId", truncatedAdUnitIds.slice(chunk).joinToString(","))
				params.put("adProvider", adProviders.slice(chunk).joinToString(","))
				params.put("revenue", truncatedRevenues.slice(chunk).joinToString(","))
				params.put("adType", adType)
				mAnalytics?.logEvent(2L, "debugCurrentAdShow", params, false, true)
			} catch (e: JSONException) {
				Log.e("TTPAdProviders", "failed to sendDebugCurrentAdShowEvent. exception -$e")
			}
		}
	}

	override fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfoList: List<Pair<String, Long>>?, adUnitId : String?) {
		// A null response list sends the empty variant of the loaded-info event.
		if (adapterResponseInfoList == null){
			TTPUtils.sendEmptyAdLoadedInfo(TTPAdProviderUtils.adShowAdType(adType), mAnalytics, adUnitId)
		} else{
			TTPUtils.sendAdLoadedInfo(TTPAdProviderUtils.adShowAdType(adType), adapterResponseInfoList, mAnalytics, adUnitId)
		}
	}

	override fun getInterstitialAdsProvider(): TTPInterstitialsProvider {
		return interstitialAdsProvider
	}

	override fun getAppOpenProvider(): TTPAppOpenProvider {
		return mAppOpenProvider
	}

	override fun getBannersAdProvider(): TTPBannersAdProvider {
		return mBannersProvider
	}

	override fun getRewardedAdsProvider(): TTPRewardedAdsProvider {
		return rewardedAdsProvider
	}

	private fun setGlobalConsentFlags() {
		// With no privacy settings an empty map is used, and TTPConsentData decides how that
		// reads.
		val privacyMap = if (mPrivacySettings != null) {
			mPrivacySettings.getPrivacyMap()
		} else {
			HashMap()
		}

		val consentData = TTPConsentData(privacyMap)
		setConsent(mAppInfo.getActivity(), consentData, mTestDevices)
	}

	override fun shouldCacheOnShow(): Boolean {
		return mAdsManager.shouldCacheOnShow()
	}

	override fun getServiceVersion(): String {
		return TTPUtils.parseServiceVersion("BuildConfig.VERSION_NAME_ADPROVIDERS")
	}

	override fun canCacheWithoutInternet(): Boolean {
		return mAdsManager.canCacheWithoutInternet()
	}

	override fun makeIterator(configuration: TTPFloorAdjustedConfiguration): TTPFloorAdjustedCoordinator {
		// Every coordinator shares the single collector, so ad history is pooled across them.
		return TTPFloorAdjustedCoordinatorImpl(mServiceMap, configuration, collector, mAppInfo.getActivity())
	}

	override fun makeDynamicCoordinator(configuration: TTPFloorAdjustedConfiguration): TTPDynamicModeCoordinator {
		val adUnitConfig = if (configuration.getAdType() == TTPAdType.REWARDED_ADS) rvAdUnitConfig else interAdUnitConfig
		// The number of floor ad units in the stored config, at least 1: a null config or empty
		// list gives 1, and three units give 3. Any ad type other than rewarded uses the
		// interstitial config.
		val floorLength = max(1, adUnitConfig?.getFloorAdUnits()?.size ?: 1)
		return TTPDynamicModeCoordinatorImpl(mServiceMap, configuration, collector, mAppInfo.getActivity(), floorLength)
	}

	override fun getCollector(): TTPAdHistoryCollector {
		return collector
	}

	override fun fetchDynamicAdUnits(adType: TTPAdType, algorithmPath: String, callback: TTPAdProvider.DynamicAdUnitsCallback) {
		Log.d("TTPAdProviders", "fetchDynamicAdUnits: adType=$adType algorithmPath=$algorithmPath")
		// Runs on the Main dispatcher, so the stored config is replaced on the main thread before
		// the callback. The result may be null.
		CoroutineScope(Dispatchers.Main).launch {
			val config = fetchAdUnitConfig(algorithmPath)
			if (adType == TTPAdType.REWARDED_ADS) rvAdUnitConfig = config else interAdUnitConfig = config
			callback.onResult(config)
		}
	}

// -------------------------------------------------------------------------------------------------
// RemoteConfig implementation
// -------------------------------------------------------------------------------------------------

	override fun onRemoteConfigReady(parameters: JSONObject?) {
		Log.d("TTPAdProviders", "onRemoteConfigReady")
		// Only the first remote config callback after construction does any work; later ones, or
		// any on non-waiting platforms, return here.
		if (isRemoteConfigReady) return
		// A path is used only when the mode is "dynamic" and the file key has a non-empty value.
		val interAlgoPath = parameters?.takeIf { it.optString("interMode") == "dynamic" }?.optString("fileConfig_dynamicFloor_inter.js")?.takeIf { it.isNotEmpty() }
		val rvAlgoPath = parameters?.takeIf { it.optString("rvMode") == "dynamic" }?.optString("fileConfig_dynamicFloor_rv.js")?.takeIf { it.isNotEmpty() }
		// With no dynamic path, mediation can start right away.
		if (interAlgoPath == null && rvAlgoPath == null) {
			isRemoteConfigReady = true
			initMediation()
			return
		}
		// isRemoteConfigReady stays false during the fetch, so consent updates in that window do
		// not start mediation. The fetched floor units are disabled before initialization.
		fetchDynamicFloorAdUnits(interAlgoPath, rvAlgoPath) { disableUnitIds ->
			isRemoteConfigReady = true
			mMediationProvider.setDisableB2BAdUnits(disableUnitIds)
			initMediation()
		}
	}

	private fun fetchDynamicFloorAdUnits(interAlgoPath: String?, rvAlgoPath: String?, completion: (List<String>) -> Unit) {
		CoroutineScope(Dispatchers.Main).launch {
			// Both fetches run at once, and a null path gives a null config without waiting.
			val interAdUnitsDeferred = async { fetchAdUnitConfig(interAlgoPath) }
			val rvAdUnitsDeferred = async { fetchAdUnitConfig(rvAlgoPath) }

			interAdUnitConfig = interAdUnitsDeferred.await()
			rvAdUnitConfig = rvAdUnitsDeferred.await()

			val interFloorAdUnits = interAdUnitConfig?.getFloorAdUnits() ?: emptyList()
			val rvFloorAdUnits = rvAdUnitConfig?.getFloorAdUnits() ?: emptyList()

			// Interstitial floor units come first, then rewarded units. An empty list is passed
			// when neither config is available.
			val disableUnitIds = interFloorAdUnits + rvFloorAdUnits

			completion(disableUnitIds)
		}
	}

	private suspend fun fetchAdUnitConfig(algorithmPath: String?): TTPDynamicModeAdUnitConfiguration? {
		if (algorithmPath.isNullOrEmpty()) return null
		// Suspends until fetchAdUnits calls back. A continuation can be resumed only once, so that
		// callback must fire exactly once.
		return suspendCancellableCoroutine { continuation ->
			TTPDynamicModeCoordinatorImpl.fetchAdUnits(mAppInfo.getActivity(), algorithmPath) { config ->
				continuation.resume(config)
			}
		}
	}

	override fun getInterAdUnitConfig(): TTPDynamicModeAdUnitConfiguration? {
		return interAdUnitConfig
	}

	override fun getRvAdUnitConfig(): TTPDynamicModeAdUnitConfiguration? {
		return rvAdUnitConfig
	}

	/**
	 * Listeners registered after this is true are not called back, so callers should check this
	 * first.
	 */
	override fun isMediationInitiated(): Boolean {
		return mMediationInitiated
	}

	override fun register(mediationListener: TTPMediationListener) {
		// Duplicate registrations are ignored, so each listener gets onMediationInit at most once.
		if (!mMediationInitListeners.contains(mediationListener)){
			mMediationInitListeners.add(mediationListener)
		}
	}
}
