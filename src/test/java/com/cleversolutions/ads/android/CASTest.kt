/*
 * Robolectric tests of the public CAS entry points: each test starts an activity, initializes a
 * mediation manager on it, then polls with waitUntil or idles the looper, because results arrive
 * asynchronously. RecordingCallback collects load and show outcomes as strings such as "failed No
 * Fill", and the tests compare those strings whole. CAS.settings is global state reached through
 * CAS, so tests that change it restore most values in finally blocks. Network state, lifecycle and
 * log output are driven through Robolectric shadows and ActivityController.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.LibraryRule
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestSupport
import com.cleversolutions.TestSupport.startActivity
import com.cleversolutions.TestSupport.waitUntil
import com.cleversolutions.ads.AdEnabledListener
import android.net.ConnectivityManager
import android.view.Gravity
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.adcolony.sdk.AdColonyInterstitial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CASTest {

    @get:Rule
    val library = LibraryRule()

    @Test
    fun initializeInDemoMode() {
        val activity = startActivity().get()
        // A blank ID gives a manager whose ID is the activity's package name. A null ID then
        // returns that same instance, while a new ID builds a second manager that becomes
        // CAS.manager.
        val manager = CAS.initialize(activity, "", 15, true)
        assertEquals(activity.packageName, manager.managerID)
        assertSame(manager, CAS.initialize(activity, null, 15, true))
        val other = CAS.initialize(activity, "other", 15, true)
        assertNotSame(manager, other)
        assertEquals("other", other.managerID)
        assertSame(other, CAS.manager)

        val loads = RecordingCallback()
        other.onAdLoadEvent.add(loads)
        // Demo mode is expected to list every AdNetwork value as the interstitial waterfall, by
        // name and in enum order, once that waterfall has been built in the background.
        waitUntil { other.getMediationOrder(AdType.Interstitial).isNotEmpty() }
        assertEquals(AdNetwork.values().map { it.name },
            other.getMediationOrder(AdType.Interstitial).map { it.identifier })
        // Only load events raised after the listener was added are recorded, so this waits for an
        // interstitial load that happens after that point.
        waitUntil { "loaded Interstitial" in loads.events }
    }

    @Test
    fun networkWithoutProviderIsReportedInTheStatus() {
        // A single-network config that names an unknown network still gets a status entry, and its
        // error text is checked once the entry appears.
        val manager = TestSupport.initializeWith(startActivity().get(),
            TestSupport.singleNetwork("NoSuchNetwork"))
        waitUntil { manager.getMediationStatus(AdType.Banner).firstOrNull() != null }
        assertEquals("Instance is NULL", manager.getMediationStatus(AdType.Banner)[0]?.error)
    }

    @Test
    fun settingsReachTheirListeners() {
        val heard = mutableListOf<String>()
        // One object implements both listener interfaces, so option events and filter events land
        // in the same list and their relative order can be checked.
        val listener = object : AdsSettings.OptionsListener, AdsSettings.FilterListener {
            override fun onConsentChanged(consent: Boolean) { heard += "consent $consent" }
            override fun onMuteAdSoundsChanged(muted: Boolean) { heard += "muted $muted" }
            override fun onNativeDebugChanged(debug: Boolean) { heard += "debug $debug" }
            override fun onTaggedForChildrenChanged(tagged: Boolean) { heard += "children $tagged" }
            override fun onRatingFilterChanged(rating: ContentRating) { heard += "rating $rating" }
        }
        val settings = CAS.settings
        settings.optionChangedEvent.add(listener)
        settings.filterChangedEvent.add(listener)
        // Each setter is expected to fire its listener exactly once, in assignment order, as the
        // assertion after the block spells out.
        try {
            settings.consent = true
            settings.isTaggedForChildren = true
            settings.contentRating = ContentRating.PG
            settings.mutedAdSounds = true
            settings.debugMode = false
        } finally {
            // Listeners are removed before the reset so the restoring assignments are not
            // recorded. Consent is not reset here, and the last assertion relies on that.
            settings.optionChangedEvent.remove(listener)
            settings.filterChangedEvent.remove(listener)
            settings.isTaggedForChildren = false
            settings.contentRating = ContentRating.None
            settings.mutedAdSounds = false
        }
        assertEquals(listOf("consent true", "children true", "rating PG", "muted true", "debug false"), heard)
        assertTrue(settings.consent)
    }

    @Test
    fun waitingForConsentHoldsTheAdsUntilConsentIsGiven() {
        // With this flag set, the interstitial must still be disabled after a 3 s idle, which
        // gives any early enabling time to show up.
        CAS.settings.isWaitConsentToInitialize = true
        val manager = CAS.initialize(startActivity().get(), "consent", 15, true)
        TestSupport.idle(3000)
        assertFalse(manager.isEnabled(AdType.Interstitial))
        assertTrue(CAS.settings.isWaitConsentToInitialize)

        // Granting consent must enable both types and also clear the waiting flag.
        CAS.settings.consent = true
        waitUntil { manager.isEnabled(AdType.Interstitial) && manager.isEnabled(AdType.Banner) }
        assertFalse(CAS.settings.isWaitConsentToInitialize)
    }

    @Test
    fun enableAndDisableAdTypes() {
        val manager = CAS.initialize(startActivity().get(), "types", 7, true)
        // The list is synchronized because the listener appends to it while waitUntil reads its
        // size on the test thread.
        val heard = Collections.synchronizedList(mutableListOf<String>())
        manager.onAdEnabledEvent.add(object : AdEnabledListener {
            override fun onAdTypeEnabled(type: AdType, enabled: Boolean) {
                heard += "$type $enabled"
            }
        })
        // Startup reports one enable event per type, and three are expected here.
        waitUntil { heard.size == 3 }
        assertEquals(listOf("Banner true", "Interstitial true", "Rewarded true"), heard)

        // Flags combine with or. enabledAdTypes changes at once, while isEnabled follows
        // asynchronously, hence the wait.
        manager.disableAdTypes(AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag())
        assertEquals(AdType.Banner.toFlag(), manager.enabledAdTypes)
        waitUntil { !manager.isEnabled(AdType.Interstitial) && !manager.isEnabled(AdType.Rewarded) }
        assertTrue(manager.isEnabled(AdType.Banner))

        manager.enableAdTypes(AdType.Interstitial.toFlag())
        waitUntil { manager.isEnabled(AdType.Interstitial) }
        // Idling after the last expected event lets any extra enable events show up before the
        // list is compared.
        TestSupport.idle(500)
        // drop(3) skips the three startup events, leaving the two disables and the one re-enable
        // in order.
        assertEquals(listOf("Interstitial false", "Rewarded false", "Interstitial true"), heard.drop(3))

        // setEnabled clears a single type's flag, leaving only the interstitial flag. Here
        // isEnabled is checked without waiting.
        manager.setEnabled(AdType.Banner, false)
        assertEquals(AdType.Interstitial.toFlag(), manager.enabledAdTypes)
        assertFalse(manager.isEnabled(AdType.Banner))
    }

    @Test
    fun bannerViewTakesSizeAndPositionFromItsAttributes() {
        val activity = startActivity().get()
        val manager = CAS.initialize(activity, "layout", 15, true)
        // Attribute values use the enum names, so "Smart" maps to AdSize.SmartBanner and
        // "BottomCenter" to AdPosition.BottomCenter.
        val attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.bannerSize, "Smart")
            .addAttribute(R.attr.bannerPosition, "BottomCenter")
            .build()
        val banner = CASBannerView(activity, attributes)
        activity.setContentView(banner)
        // The size reaches the shared manager asynchronously after the view is attached. The
        // gravity is checked with a separate wait.
        waitUntil { manager.bannerSize == AdSize.SmartBanner }
        assertEquals(AdPosition.BottomCenter, banner.position)
        waitUntil { banner.gravity == Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL }
    }

    @Test
    fun loadingWaitsWhileOffline() {
        val activity = startActivity().get()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // A null active network makes the shadowed ConnectivityManager report the device as
        // offline before the manager starts.
        connectivity.setActiveNetworkInfo(null)
        val manager = TestSupport.initializeWith(activity, TestSupport.singleNetwork("AdMob"))
        TestSupport.idle(3000)
        assertFalse(manager.isAdReady(AdType.Interstitial))

        // Announcing a new network to every registered callback simulates reconnection, and
        // loading is expected to resume on that signal.
        val network = ShadowNetwork.newInstance(1)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        waitUntil { manager.isAdReady(AdType.Interstitial) }
    }

    @Test
    fun validateIntegrationLogsItsReport() {
        // The integration report is written to the log under the CASIntegrationHelper tag rather
        // than returned.
        CAS.validateIntegration(startActivity().get(), ContentRating.PG)
        // The report ends with the Google Play Services section
        fun report() = ShadowLog.getLogsForTag("CASIntegrationHelper").map { it.msg }
        waitUntil {
            // The index must lie in 0 until lastIndex. -1 means the header has not been logged
            // yet, and lastIndex means nothing after it has been logged yet.
            report().indexOf("--------------- Google Play Services --------------") in 0 until report().lastIndex
        }
        val report = report()
        assertTrue(report.contains(">> android.permission.INTERNET - VERIFIED"))
        assertTrue(report.contains(">> com.google.code.gson:gson:2.8.5 - VERIFIED"))
        assertTrue(report.contains(">> PSVTarget version: 1.0 - VERIFIED"))
    }

    @Test
    fun aShowThatThrowsIsReportedAsFailed() {
        val manager = TestSupport.initializeWith(startActivity().get(),
            TestSupport.singleNetwork("AdColony"))
        waitUntil { manager.isAdReady(AdType.Interstitial) }
        // The network has dropped its ad, so the show throws
        (manager.getMediationStatus(AdType.Interstitial)[0]!!.view as AdColonyInterstitial).destroy()
        val callback = RecordingCallback()
        manager.show(AdType.Interstitial, callback)
        waitUntil { callback.events.isNotEmpty() }
        // The show that throws surfaces as exactly one failure event with the No Fill reason.
        assertEquals(listOf("failed No Fill"), callback.events)
    }

    @Test
    fun stopOfTheActivityPausesTheManager() {
        val controller = startActivity()
        // An empty ad unit fills nothing, so every show fails with its reason
        val manager = TestSupport.initializeWith(controller.get(),
            TestSupport.singleNetwork("AdMob", """{"inter_AdUnit":""}"""))
        waitUntil { manager.isEnabled(AdType.Interstitial) }
        val callback = RecordingCallback()
        // Shows once and returns only the event added by that show, by remembering the event count
        // before it.
        fun showResult(): String {
            val count = callback.events.size
            manager.show(AdType.Interstitial, callback)
            waitUntil { callback.events.size > count }
            return callback.events[count]
        }
        val paused = "failed Show Failed. Manager is paused!"

        // Without manual pause control, stopping the activity pauses the manager, so a show fails
        // with the paused reason.
        controller.pause().stop()
        assertEquals(paused, showResult())
        controller.restart().resume()
        assertEquals("failed No Fill", showResult())

        // With manual pause control, the activity lifecycle no longer pauses the manager; only
        // explicit onPause and onResume calls do.
        manager.setManualPauseControl(true)
        controller.pause().stop()
        assertEquals("failed No Fill", showResult())
        manager.onPause()
        assertEquals(paused, showResult())
        manager.onResume()
        assertEquals("failed No Fill", showResult())
    }
}
