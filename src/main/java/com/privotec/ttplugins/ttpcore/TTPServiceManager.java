/*
 * The start of the module. The host builds it with its Activity and the configuration JSON; it
 * registers the core services (and the privacy settings and remote config when their sections
 * exist), the ads manager and the ad provider, hands each provider the mode its config parser
 * works out, passes each remote-config update through the parsers to the providers, and starts
 * caching interstitials, and rewarded ads unless their mode is disabled, once mediation has
 * initialised.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.util.Log;

import com.privotec.adsmanager.TTPAdsManagerImpl;
import com.privotec.ttplugins.adproviders.TTPAdProviderImpl;
import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialsConfigParser;
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsConfigParser;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.GeoService;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider;
import com.privotec.ttplugins.ttpcore.services.TTPAnalyticsImpl;
import com.privotec.ttplugins.ttpcore.services.TTPAppsFlyerImpl;
import com.privotec.ttplugins.ttpcore.services.TTPGeoServiceImpl;
import com.privotec.ttplugins.ttpcore.services.TTPPrivacySettingsImpl;
import com.privotec.ttplugins.ttpcore.services.TTPRemoteConfigImpl;
import com.privotec.ttplugins.ttpcore.services.TTPRevenueTrackerImpl;
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the suite's services from the host Activity and the configuration JSON and makes them
 * reachable through one ServiceMap. The core services are registered first, so the map given to
 * the ads manager and the ad provider already holds them. Privacy settings and remote config are
 * registered only when their sections are present. The rewarded and interstitial config parsers
 * give each provider its first mode, and when there is remote config, a listener reruns both
 * parsers on each update and passes the new modes on. A mediation-ready callback then starts
 * caching, but not for rewarded ads whose mode is disabled.
 */
public class TTPServiceManager {
    private static final String TAG = "TTPServiceManager";

    /**
     * Filled by the constructor; getServiceMap returns this same instance, not a copy.
     */
    private final ServiceMap serviceMap = new ServiceMap();

    public TTPServiceManager(Activity activity, JSONObject configurationJson) {
        Log.d(TAG, "TTPServiceManager::starting");
        // Both named timers start at setup, so whatever stops them measures from this point.
        Stopwatch.getStopwatchInstance().start("TTPSetupToFirstRv");
        Stopwatch.getStopwatchInstance().start("TTPSetupToFirstInter");

        // Sections are read through TTPConfiguration, so a missing "global" section reaches the ad
        // provider as an empty object rather than null.
        TTPConfiguration configuration = new TTPConfiguration(configurationJson);
        TTPLocalStorage localStorage = new TTPLocalStorage(activity);
        serviceMap.register(TTPAppInfo.class, new TTPAppInfo(activity));
        serviceMap.register(TTPConfiguration.class, configuration);
        serviceMap.register(TTPLocalStorage.class, localStorage);
        // Creating the session manager increments the stored session number, so building this
        // class twice in one process counts two sessions.
        serviceMap.register(TTPSessionMgr.class, new TTPSessionMgr(localStorage));
        serviceMap.register(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        serviceMap.register(TTPGameTimeManager.class, new TTPGameTimeManager());
        serviceMap.register(Analytics.class, new TTPAnalyticsImpl(localStorage));
        serviceMap.register(AppsFlyer.class, new TTPAppsFlyerImpl());
        serviceMap.register(RevenueTracker.class, new TTPRevenueTrackerImpl(localStorage));
        serviceMap.register(GeoService.class, new TTPGeoServiceImpl());
        // Checked on the raw JSON because getConfiguration would return an empty object for a
        // missing section; without the section, no PrivacySettings is registered and getService
        // returns null for it.
        if (configurationJson.has("privacySettings")) {
            serviceMap.register(PrivacySettings.class, new TTPPrivacySettingsImpl(configuration.getConfiguration("privacySettings")));
        }
        RemoteConfig remoteConfig = null;
        if (configurationJson.has("remoteConfig")) {
            remoteConfig = new TTPRemoteConfigImpl(configuration.getConfiguration("remoteConfig"));
            serviceMap.register(RemoteConfig.class, remoteConfig);
        }
        // Registered before the ad provider is built, so the map passed to TTPAdProviderImpl
        // already contains the ads manager.
        serviceMap.register(TTPAdsManager.class, new TTPAdsManagerImpl(serviceMap));

        TTPRewardedAdsConfigParser rvParser = new TTPRewardedAdsConfigParser(serviceMap);
        TTPInterstitialsConfigParser interParser = new TTPInterstitialsConfigParser(serviceMap);
        TTPAdProviderImpl adProvider = new TTPAdProviderImpl(serviceMap, configuration.getConfiguration("global"));
        serviceMap.register(TTPAdProvider.class, adProvider);

        TTPRewardedAdsProvider rewardedAdsProvider = adProvider.getRewardedAdsProvider();
        TTPInterstitialsProvider interstitialsProvider = adProvider.getInterstitialAdsProvider();
        // The first modes come straight from the parsers, so each provider has a configuration
        // even when there is no remote config section.
        rewardedAdsProvider.setConfiguration(rvParser.getConfiguration());
        interstitialsProvider.setConfiguration(interParser.getConfiguration());
        if (remoteConfig != null) {
            // Both parsers take the new parameters before either provider is updated, and each
            // provider's configuration is replaced, not merged.
            remoteConfig.addListener(parameters -> {
                rvParser.onRemoteConfigUpdate(parameters);
                interParser.onRemoteConfigUpdate(parameters);
                Log.d(TAG, "onRemoteConfigReady::rv=" + rvParser.configurationTypeString() + " inter=" + interParser.configurationTypeString());
                rewardedAdsProvider.setConfiguration(rvParser.getConfiguration());
                interstitialsProvider.setConfiguration(interParser.getConfiguration());
            });
        }
        // The check below reads the parser's configuration when this callback runs, so it uses the
        // latest rewarded mode the parser holds at that time.
        adProvider.register(() -> {
            Log.d(TAG, "onMediationInit::start caching");
            // A disabled rewarded mode still names its (empty) key, so caching it would load nothing real.
            if (!(rvParser.getConfiguration() instanceof TTPRvMode.Disabled)) {
                rewardedAdsProvider.startCaching();
            }
            // Interstitials start caching with no mode check.
            interstitialsProvider.startCaching();
        });
    }

    public ServiceMap getServiceMap() {
        return serviceMap;
    }

    /** The registered services, each under the type its users ask for. */
    public static class ServiceMap {
        private final Map<Class<?>, Object> services = new HashMap<>();

        public <T> T getService(Class<T> serviceClass) {
            // An unregistered type gives null, because Class.cast passes null through.
            return serviceClass.cast(services.get(serviceClass));
        }

        <T> void register(Class<T> serviceClass, T service) {
            // Registering the same type a second time replaces the earlier service.
            services.put(serviceClass, service);
        }
    }
}
