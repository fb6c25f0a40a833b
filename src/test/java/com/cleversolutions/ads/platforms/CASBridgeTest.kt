/*
 * Tests the bridge that plugin platforms call. Integer ids stand in for AdType and AdPosition
 * ordinals, results come back as JSON strings or through RecordingCallback, and settings pass
 * through the static CASBridgeSettings. Each test caches mediation settings on the activity before
 * building the bridge, then grants consent through CASBridgeSettings so that loading can start.
 */
package com.cleversolutions.ads.platforms

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import com.cleversolutions.LibraryRule
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestSupport
import com.cleversolutions.TestSupport.idle
import com.cleversolutions.TestSupport.singleNetwork
import com.cleversolutions.TestSupport.startActivity
import com.cleversolutions.TestSupport.waitUntil
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CASBridgeTest {

    @get:Rule
    val library = LibraryRule()

    /**
     * Two providers are declared, and only the interstitial waterfall uses both, with AdMob at
     * index 0 ahead of AdManager.
     */
    private val admobThenAdManager = """{"providers":[
        {"net":"AdMob","settings":"DEMO"},{"net":"AdManager","settings":"DEMO"}],
        "banner":[0],"interstitial":[0,1],"rewarded":[0]}"""

    /** Creates the bridge as the Unity plugin does, with [json] as the manager's settings. */
    private fun bridge(activity: Activity = startActivity().get(), json: String = singleNetwork("AdMob")): CASBridge {
        // The settings are cached before the constructor runs, so the manager it creates starts
        // from this JSON.
        TestSupport.cacheSettings(activity, json)
        return CASBridge(activity, "unity", 15, "Unity", "2.1.0", 0)
    }

    /**
     * Scans only the direct children of the content view, and returns null once the banner view
     * has been removed.
     */
    private fun bannerIn(activity: Activity): CASBannerView? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CASBannerView>().firstOrNull()
    }

    @Test
    fun bridgeInitializesWithThePluginAndWaitsForConsent() {
        val bridge = bridge()
        assertEquals("unity", CAS.manager!!.managerID)
        assertEquals("Unity", CAS.settings.pluginPlatformName)
        assertEquals("2.1.0", CAS.settings.pluginPlatformVersion)
        idle(3000)
        // Without consent the interstitial is still disabled after 3 s.
        assertFalse(bridge.isEnabled(AdType.Interstitial.ordinal))

        // Setting consent through the bridge settings releases both interstitial and rewarded
        // loading.
        CASBridgeSettings.consent = true
        waitUntil { bridge.isAdReady(AdType.Interstitial.ordinal) && bridge.isAdReady(AdType.Rewarded.ordinal) }
    }

    @Test
    fun interstitialAndRewardedShowThroughTheBridge() {
        val bridge = bridge()
        CASBridgeSettings.consent = true
        fun showAndClose(type: AdType): List<String> {
            waitUntil { bridge.isAdReady(type.ordinal) }
            val callback = RecordingCallback()
            bridge.show(type.ordinal, callback)
            waitUntil { "closed" in callback.events }
            return callback.events
        }
        assertEquals(listOf("shown AdMob", "closed"), showAndClose(AdType.Interstitial))
        // A rewarded show adds a complete event between shown and closed.
        assertEquals(listOf("shown AdMob", "complete", "closed"), showAndClose(AdType.Rewarded))
    }

    @Test
    fun bannerIsAddedAtItsPositionAndHidden() {
        val activity = startActivity().get()
        val bridge = bridge(activity)
        CASBridgeSettings.consent = true
        // The position id is an AdPosition ordinal and is set before the show. TopCenter becomes
        // top gravity, centered horizontally.
        bridge.setBannerPositionId(AdPosition.TopCenter.ordinal)
        val callback = RecordingCallback()
        bridge.show(AdType.Banner.ordinal, callback)
        waitUntil { "shown AdMob" in callback.events }
        val banner = bannerIn(activity)!!
        assertEquals(AdPosition.TopCenter.ordinal, bridge.getBannerPositionId())
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, banner.gravity)
        assertTrue(banner.getChildAt(0).isShown)

        // Hiding removes the banner view from the content view and reports closed on the show
        // callback.
        bridge.hideBanner()
        waitUntil { "closed" in callback.events }
        assertNull(bannerIn(activity))
    }

    @Test
    fun bannerSizeCodesChangeTheManagersSize() {
        val activity = startActivity().get()
        val bridge = bridge(activity)
        val manager = CAS.manager!!
        // The size codes traced here are: (0, 0) keeps Standard320x50, (-1, -1) picks an adaptive
        // size, (1, 1) gives SmartBanner, and (320, 50) returns to Standard320x50.
        bridge.setBannerSize(0, 0)
        idle(500)
        assertEquals(AdSize.Standard320x50, manager.bannerSize)
        bridge.setBannerSize(-1, -1)
        waitUntil { manager.bannerSize.isAdaptive }
        // For an adaptive banner, the reported width equals AdSize's adaptive width for this
        // activity's screen.
        assertEquals(AdSize.getAdaptiveBannerInScreen(activity).w, bridge.getBannerWidth())
        bridge.setBannerSize(1, 1)
        waitUntil { manager.bannerSize == AdSize.SmartBanner }
        bridge.setBannerSize(320, 50)
        waitUntil { manager.bannerSize == AdSize.Standard320x50 }
        assertEquals(320, bridge.getBannerWidth())
        assertEquals(50, bridge.getBannerHeight())
    }

    @Test
    fun mediationStatusOrderIgnoreModeAndStatusListeners() {
        val bridge = bridge(json = admobThenAdManager)
        val heard = Collections.synchronizedList(mutableListOf<String>())
        val listener = object : CASBridgeStatusListener {
            override fun onAdStatusChanged(status: String) { heard += status }
        }
        bridge.addStatusChangedListener(listener)
        CASBridgeSettings.consent = true
        val type = AdType.Interstitial.ordinal
        // Waits for readiness and also for at least one status event, because listeners hear
        // updates asynchronously.
        waitUntil { bridge.isAdReady(type) && heard.isNotEmpty() }
        // The order lists AdMob then AdManager, following the interstitial indices [0,1].
        assertEquals("""{"infos":[{"name":"AdMob"},{"name":"AdManager"}]}""", bridge.getMediationOrder(type))
        fun agents() = CAS.manager!!.getMediationStatus(AdType.Interstitial)
        // Status JSON reflects the current state, so it is compared only after every agent is idle
        // with an ad cached.
        waitUntil { agents().all { it?.status == AdStatus.Idle && it.isAdCached } }
        // The expected JSON is built from the agents' own identifiers and version strings, so it
        // does not depend on adapter versions.
        assertEquals(agents().joinToString(",", "{\"infos\":[", "]}") {
            """{"type":1,"name":"${it!!.identifier}","state":0,"ready":1,"error":"","version":"${it.versionInfo}"}"""
        }, bridge.getMediationStatus(type))
        assertTrue(heard.all { it.startsWith("{\"type\":") && it.endsWith("}") })

        bridge.toggleIgnoreModeFor(type, "AdMob")
        // Toggling ignore mode shows in the status string at once as the Skiped state ordinal, and
        // the listeners hear it later.
        assertTrue("\"name\":\"AdMob\",\"state\":${AdStatus.Skiped.ordinal}" in bridge.getMediationStatus(type))
        waitUntil { heard.any { "\"name\":\"AdMob\",\"state\":${AdStatus.Skiped.ordinal}" in it } }

        bridge.removeStatusChangedListener(listener)
        // Idling after removal drains events that were already queued, so the count taken next
        // stays stable.
        idle(300)
        val count = heard.size
        bridge.toggleIgnoreModeFor(type, "AdMob")
        idle(500)
        // After the listener is removed, a further toggle must add no events.
        assertEquals(count, heard.size)
    }

    @Test
    fun settingsReachCasSettings() {
        try {
            // Bridge settings take ordinals and plain ints. Each is read back from CAS.settings as
            // the typed value, and the bridge getters return the same ints they were given.
            CASBridgeSettings.contentRating = ContentRating.PG.ordinal
            CASBridgeSettings.taggedForChildren = true
            CASBridgeSettings.analyticsCollectionEnabled = true
            CASBridgeSettings.loadingMode = LoadingManagerMode.FastRequests.ordinal
            CASBridgeSettings.refreshBannerDelay = 45
            CASBridgeSettings.mutedAdSounds = true
            CASBridgeSettings.nativeDebug = false
            CASBridgeSettings.consent = true
            val settings = CAS.settings
            assertEquals(ContentRating.PG, settings.contentRating)
            assertTrue(settings.isTaggedForChildren && settings.analyticsCollectionEnabled && settings.mutedAdSounds)
            assertEquals(LoadingManagerMode.FastRequests, settings.loadingMode)
            assertEquals(45, settings.bannerRefreshInterval)
            assertFalse(settings.debugMode)
            assertTrue(settings.consent)
            assertEquals(listOf(ContentRating.PG.ordinal, LoadingManagerMode.FastRequests.ordinal, 45),
                listOf(CASBridgeSettings.contentRating, CASBridgeSettings.loadingMode, CASBridgeSettings.refreshBannerDelay))
        } finally {
            // Restores the changed settings, except consent, analytics collection and the debug
            // flag, which stay as set.
            CAS.settings.contentRating = ContentRating.None
            CAS.settings.isTaggedForChildren = false
            CAS.settings.loadingMode = LoadingManagerMode.Optimal
            CAS.settings.bannerRefreshInterval = 30
            CAS.settings.mutedAdSounds = false
        }
    }

    @Test
    fun unknownIdsAreLoggedAndIgnored() {
        val activity = startActivity().get()
        val bridge = bridge(activity)
        CASBridgeSettings.consent = true
        waitUntil { bridge.isAdReady(AdType.Interstitial.ordinal) }
        val callback = RecordingCallback()
        // 9 is no AdType ordinal, and AdPosition.values().size is one past the last position.
        // These calls, like the unknown network name, must change nothing.
        bridge.show(9, callback)
        bridge.setBannerPositionId(AdPosition.values().size)
        bridge.toggleIgnoreModeFor(AdType.Interstitial.ordinal, "NoSuchNetwork")
        idle(500)
        assertEquals(emptyList<String>(), callback.events)
        assertNull(bannerIn(activity))
        // The rejected id leaves the banner position at BottomCenter.
        assertEquals(AdPosition.BottomCenter.ordinal, bridge.getBannerPositionId())
        // Unknown type ids give an empty string for status and order and false for readiness,
        // while the valid interstitial stays ready.
        assertEquals("", bridge.getMediationStatus(9))
        assertEquals("", bridge.getMediationOrder(-1))
        assertFalse(bridge.isAdReady(9))
        assertTrue(bridge.isAdReady(AdType.Interstitial.ordinal))
    }
}
