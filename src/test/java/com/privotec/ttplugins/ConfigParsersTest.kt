/*
 * The config parsers turn build configuration and remote-config updates into the modes
 * that the start hands to each provider.
 */
package com.privotec.ttplugins

import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialsConfigParser
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsConfigParser
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each parser is built from the service map of a module started with only the one section, so the
 * build key and build list it falls back to come from that section.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigParsersTest {

    /**
     * The rewarded and interstitial parsers read different key names (rvMode, rewardedAdsAdMobKey
     * against interMode, interstitialsAdMobKey), so each helper wraps its JSON under its own
     * section.
     */
    private fun rvParser(rewardedAds: String) =
        TTPRewardedAdsConfigParser(startModule(config("""{"rewardedAds":$rewardedAds}""")).serviceMap)

    private fun interParser(interstitials: String) =
        TTPInterstitialsConfigParser(startModule(config("""{"interstitials":$interstitials}""")).serviceMap)

    @Test
    fun waterfallFallsBackFromRemoteListToBuildListToSingleKey() {
        // The build section already picks waterfall with its own list, which later remote updates
        // fall back to.
        val parser = rvParser("""{"rewardedAdsAdMobKey":"k","rvMode":"waterfall","rewardedAdsWaterfall":["b1","b2"]}""")
        assertEquals(listOf("b1", "b2"), (parser.configuration as TTPRvMode.Waterfall).waterfallArray)

        // Empty strings are dropped from a remote list, so three entries give two keys.
        parser.onRemoteConfigUpdate(config("""{"rvMode":"waterfall","rewardedAdsWaterfall":["r1","","r2"]}"""))
        assertEquals(listOf("r1", "r2"), (parser.configuration as TTPRvMode.Waterfall).waterfallArray)
        // A remote waterfall request with no list uses the build list rather than an empty
        // waterfall.
        parser.onRemoteConfigUpdate(config("""{"rvMode":"waterfall"}"""))
        assertEquals(listOf("b1", "b2"), (parser.configuration as TTPRvMode.Waterfall).waterfallArray)

        // With neither a remote nor a build list, waterfall mode is not entered and the parser
        // stays on single caching with the build key k.
        val noBuildList = interParser("""{"interstitialsAdMobKey":"k"}""")
        noBuildList.onRemoteConfigUpdate(config("""{"interMode":"waterfall"}"""))
        assertEquals("k", (noBuildList.getConfiguration() as TTPInterMode.SingleCaching).key)
    }

    @Test
    fun floorAdjustedIsKeptForTheRestOfTheSession() {
        // An empty script body is enough here, because only the mode the parser picks is checked,
        // not what the script decides.
        val path = script("floorAdjusted", "")
        val parser = interParser("""{"interstitialsAdMobKey":"k"}""")
        parser.onRemoteConfigUpdate(config("""{"interMode":"floorAdjusted","fileConfig_dynamicFloor_inter.js":"$path","adUnitEcpmMapInter":{"a":1}}"""))
        assertTrue(parser.getConfiguration() is TTPInterMode.FloorAdjusted)

        // Once floorAdjusted has been chosen, a later mode request in the same session is ignored.
        parser.onRemoteConfigUpdate(config("""{"interMode":"preloadCaching"}"""))
        assertTrue(parser.getConfiguration() is TTPInterMode.FloorAdjusted)

        // The rewarded parser gets a script made with the dynamic kind while the mode asks for
        // floorAdjusted, and the expected result is single caching, so the script kind has to
        // match the mode.
        val mismatched = rvParser("""{"rewardedAdsAdMobKey":"k"}""")
        mismatched.onRemoteConfigUpdate(config("""{"rvMode":"floorAdjusted","fileConfig_dynamicFloor_rv.js":"${script("dynamic", "")}","adUnitEcpmMapRv":{"a":1}}"""))
        assertTrue(mismatched.configuration is TTPRvMode.SingleCaching)
    }

    @Test
    fun dynamicIsStickyUntilADisableWhichIsPermanent() {
        val path = script("dynamic", "")
        val parser = rvParser("""{"rewardedAdsAdMobKey":"k"}""")
        parser.onRemoteConfigUpdate(config("""{"rvMode":"dynamic","fileConfig_dynamicFloor_rv.js":"$path"}"""))
        assertTrue(parser.configuration is TTPRvMode.Dynamic)

        // Dynamic mode holds against a later waterfall request.
        parser.onRemoteConfigUpdate(config("""{"rvMode":"waterfall","rewardedAdsWaterfall":["a"]}"""))
        assertTrue(parser.configuration is TTPRvMode.Dynamic)
        // disableAds true overrides even dynamic, and a later plain key update does not bring ads
        // back.
        parser.onRemoteConfigUpdate(config("""{"disableAds":true}"""))
        assertTrue(parser.configuration is TTPRvMode.Disabled)
        parser.onRemoteConfigUpdate(config("""{"rewardedAdsAdMobKey":"k2"}"""))
        assertTrue(parser.configuration is TTPRvMode.Disabled)

        val disabledFirst = interParser("""{"interstitialsAdMobKey":"k"}""")
        // A key of disable turns interstitials off, and a later dynamic request cannot lift it, so
        // disabling wins whichever of the two comes first.
        disabledFirst.onRemoteConfigUpdate(config("""{"interstitialsAdMobKey":"disable"}"""))
        disabledFirst.onRemoteConfigUpdate(config("""{"interMode":"dynamic","fileConfig_dynamicFloor_inter.js":"$path"}"""))
        assertTrue(disabledFirst.getConfiguration() is TTPInterMode.Disabled)
    }

    @Test
    fun preloadCountIsClampedToOneToFive() {
        // A build-time count of 8 is clamped down to 5.
        assertEquals(5, (interParser("""{"interstitialsAdMobKey":"k","interMode":"preloadCaching","admobInterPreloadNumOfAds":8}""")
            .getConfiguration() as TTPInterMode.PreloadCaching).numOfAds)
        val parser = rvParser("""{"rewardedAdsAdMobKey":"k"}""")
        // A remote count of 0 is raised to 1, read from the rewarded key admobRvPreloadNumOfAds.
        parser.onRemoteConfigUpdate(config("""{"rvMode":"preloadCaching","admobRvPreloadNumOfAds":0}"""))
        assertEquals(1, (parser.configuration as TTPRvMode.PreloadCaching).numOfAds)
    }
}
