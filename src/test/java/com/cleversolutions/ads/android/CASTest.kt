package com.cleversolutions.ads.android

import com.cleversolutions.TestSupport
import com.cleversolutions.TestSupport.startActivity
import com.cleversolutions.TestSupport.waitUntil
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdEnabledListener
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CASTest {

    @Before
    fun setUp() = TestSupport.resetLibrary()

    @Test
    fun initializeInDemoMode() {
        val activity = startActivity().get()
        val manager = CAS.initialize(activity, "", 15, true)
        assertEquals(activity.packageName, manager.managerID)
        assertSame(manager, CAS.initialize(activity, null, 15, true))
        val other = CAS.initialize(activity, "other", 15, true)
        assertNotSame(manager, other)
        assertEquals("other", other.managerID)
        assertSame(other, CAS.manager)

        waitUntil { other.getMediationOrder(AdType.Interstitial).isNotEmpty() }
        assertEquals(AdNetwork.values().map { it.name },
            other.getMediationOrder(AdType.Interstitial).map { it.identifier })
        waitUntil {
            other.getMediationStatus(AdType.Banner).any { it?.error == "SDK Not Found" }
        }
    }

    @Test
    fun settingsReachTheirListeners() {
        val heard = mutableListOf<String>()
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
        try {
            settings.consent = true
            settings.isTaggedForChildren = true
            settings.contentRating = ContentRating.PG
            settings.mutedAdSounds = true
            settings.debugMode = false
        } finally {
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
        CAS.settings.isWaitConsentToInitialize = true
        val manager = CAS.initialize(startActivity().get(), "consent", 15, true)
        TestSupport.idle(3000)
        assertFalse(manager.isEnabled(AdType.Interstitial))
        assertTrue(CAS.settings.isWaitConsentToInitialize)

        CAS.settings.consent = true
        waitUntil { manager.isEnabled(AdType.Interstitial) && manager.isEnabled(AdType.Banner) }
        assertFalse(CAS.settings.isWaitConsentToInitialize)
    }

    @Test
    fun enableAndDisableAdTypes() {
        val manager = CAS.initialize(startActivity().get(), "types", 7, true)
        waitUntil { manager.isEnabled(AdType.Rewarded) }
        val heard = mutableListOf<String>()
        manager.onAdEnabledEvent.add(object : AdEnabledListener {
            override fun onAdTypeEnabled(type: AdType, enabled: Boolean) {
                heard += "$type $enabled"
            }
        })

        manager.disableAdTypes(AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag())
        assertEquals(AdType.Banner.toFlag(), manager.enabledAdTypes)
        waitUntil { !manager.isEnabled(AdType.Interstitial) && !manager.isEnabled(AdType.Rewarded) }
        assertTrue(manager.isEnabled(AdType.Banner))

        manager.enableAdTypes(AdType.Interstitial.toFlag())
        waitUntil { manager.isEnabled(AdType.Interstitial) }
        TestSupport.idle(500)
        assertEquals(listOf("Interstitial false", "Rewarded false", "Interstitial true"), heard)

        manager.setEnabled(AdType.Banner, false)
        assertEquals(AdType.Interstitial.toFlag(), manager.enabledAdTypes)
        assertFalse(manager.isEnabled(AdType.Banner))
    }

    @Test
    fun validateIntegrationLogsItsReport() {
        CAS.validateIntegration(startActivity().get(), ContentRating.PG)
        // The report ends with the Google Play Services section
        waitUntil {
            ShadowLog.getLogsForTag("CASIntegrationHelper").lastOrNull()?.msg?.startsWith("Google Play Services -") == true
        }
        val report = ShadowLog.getLogsForTag("CASIntegrationHelper").map { it.msg }
        assertTrue(report.contains(">> android.permission.INTERNET - VERIFIED"))
        assertTrue(report.contains(">> com.google.code.gson:gson:2.8.5 - VERIFIED"))
        assertTrue(report.contains(">> PSVTarget version: 1.0 - VERIFIED"))
    }

    @Test
    fun stopOfTheActivityPausesTheManager() {
        val controller = startActivity()
        val manager = CAS.initialize(controller.get(), "pause", 15, true)
        waitUntil { manager.isEnabled(AdType.Interstitial) }
        val failures = mutableListOf<String>()
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) {}
            override fun onShowFailed(message: String) { failures += message }
            override fun onClicked() {}
            override fun onComplete() {}
            override fun onClosed() {}
        }
        val paused = "Show Failed. Manager is paused!"

        controller.pause().stop()
        manager.show(AdType.Interstitial, callback)
        waitUntil { failures.size == 1 }
        assertEquals(paused, failures[0])

        controller.restart().resume()
        manager.show(AdType.Interstitial, callback)
        waitUntil { failures.size == 2 }
        assertFalse(failures[1] == paused)

        manager.setManualPauseControl(true)
        controller.pause().stop()
        manager.show(AdType.Interstitial, callback)
        waitUntil { failures.size == 3 }
        assertFalse(failures[2] == paused)
        manager.onPause()
        manager.show(AdType.Interstitial, callback)
        waitUntil { failures.size == 4 }
        assertEquals(paused, failures[3])
    }
}
