/*
 * Drives the Google networks, AdMob and AdManager, through the mediation manager, with
 * RecordingCallback and showAndClose returning each ad's events as strings such as "shown AdMob",
 * "complete" and "closed". Every test builds settings with initializeWith, from singleNetwork or
 * from inline JSON whose interstitial list orders the providers, then polls with waitUntil because
 * loads and callbacks arrive asynchronously. Beyond showing ads, the tests cover the banner view's
 * size and detach, the waterfall passing a network with no ad unit, agent status and ignore mode,
 * privacy settings reaching MobileAds, and analytics events logged under the FirebaseAnalytics
 * tag.
 */
package com.cleversolutions.internal.adapters

import android.view.ViewGroup
import com.cleversolutions.LibraryRule
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestSupport.initializeWith
import com.cleversolutions.TestSupport.showAndClose
import com.cleversolutions.TestSupport.showBanner
import com.cleversolutions.TestSupport.singleNetwork
import com.cleversolutions.TestSupport.startActivity
import com.cleversolutions.TestSupport.waitUntil
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.basement.CASWeakActivity
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.doubleclick.PublisherAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Collections
import com.google.android.gms.ads.AdSize as GoogleAdSize

@RunWith(RobolectricTestRunner::class)
class GoogleAdsTest {

    @get:Rule
    val library = LibraryRule()

    @Test
    fun interstitialLoadsShowsAndLoadsTheNext() {
        val manager = initializeWith(startActivity().get(), singleNetwork("AdMob"))
        val loads = RecordingCallback()
        manager.onAdLoadEvent.add(loads)
        // The first interstitial must have loaded before it can be shown.
        waitUntil { "loaded Interstitial" in loads.events }

        // After the close the manager is expected to load the next interstitial by itself, which
        // isAdReady then confirms.
        assertEquals(listOf("shown AdMob", "closed"), showAndClose(manager, AdType.Interstitial))
        waitUntil { manager.isAdReady(AdType.Interstitial) }

        // With the format disabled, show fails through the callback with this exact message, and
        // does so asynchronously, hence the wait.
        manager.setEnabled(AdType.Interstitial, false)
        val failed = RecordingCallback()
        manager.show(AdType.Interstitial, failed)
        waitUntil { failed.events.isNotEmpty() }
        assertEquals(listOf("failed Show Failed. Manager is disabled!"), failed.events)
    }

    @Test
    fun rewardedCompletesBeforeItCloses() {
        val manager = initializeWith(startActivity().get(), singleNetwork("AdMob"))
        // Counted before the show, so the check after the close compares against the count with no
        // ad open.
        val pauseListeners = CASWeakActivity.pauseListeners.count()
        // For rewarded ads "complete" must arrive before "closed".
        assertEquals(listOf("shown AdMob", "complete", "closed"), showAndClose(manager, AdType.Rewarded))
        // A closed ad no longer takes the app's pauses for clicks
        assertEquals(pauseListeners, CASWeakActivity.pauseListeners.count())
    }

    @Test
    fun bannerViewShowsTheAdAtItsSizeUntilDetached() {
        val activity = startActivity().get()
        val manager = initializeWith(activity, singleNetwork("AdMob"))
        val banner = CASBannerView(activity, manager)
        val callback = RecordingCallback()
        banner.listener = callback
        activity.setContentView(banner)
        waitUntil { "shown AdMob" in callback.events }
        // With the manager's default banner size the first child is an AdView at Google's BANNER
        // size.
        assertEquals(GoogleAdSize.BANNER, (banner.getChildAt(0) as AdView).adSize)

        // Changing the size makes the banner load a new view; as? tolerates a missing or different
        // child while it is swapped.
        manager.bannerSize = AdSize.SmartBanner
        waitUntil { (banner.getChildAt(0) as? AdView)?.adSize == GoogleAdSize.SMART_BANNER }

        (banner.parent as ViewGroup).removeView(banner)
        // Detaching the banner must end with a "closed" event and leave no child views.
        waitUntil { callback.events.last() == "closed" && banner.childCount == 0 }
    }

    @Test
    fun adManagerShowsInterstitialAndBanner() {
        val activity = startActivity().get()
        val manager = initializeWith(activity, singleNetwork("AdManager"))
        assertEquals(listOf("shown AdManager", "closed"), showAndClose(manager, AdType.Interstitial))

        // For AdManager the banner's view is a PublisherAdView rather than an AdView.
        assertTrue(showBanner(activity, manager).getChildAt(0) is PublisherAdView)
    }

    @Test
    fun firstNetworkThatCannotFillIsPassedOver() {
        // AdMob with an empty interstitial ad unit comes first and AdManager second, per the
        // interstitial list [0,1].
        val manager = initializeWith(startActivity().get(), """{"providers":[
            {"net":"AdMob","settings":"{\"inter_AdUnit\":\"\"}"},{"net":"AdManager","settings":"DEMO"}],
            "interstitial":[0,1]}""")
        // AdMob's agent is marked NotSupportedType with the error "Empty ad unit", so the show
        // below goes to AdManager.
        waitUntil { manager.getMediationStatus(AdType.Interstitial).firstOrNull()?.status == AdStatus.NotSupportedType }
        assertEquals("Empty ad unit", manager.getMediationStatus(AdType.Interstitial)[0]!!.error)
        assertEquals(listOf("shown AdManager", "closed"), showAndClose(manager, AdType.Interstitial))
    }

    @Test
    fun statusOfTheAgentsAndIgnoreMode() {
        val manager = initializeWith(startActivity().get(), """{"providers":[
            {"net":"AdMob","settings":"DEMO"},{"net":"AdManager","settings":"DEMO"}],"interstitial":[0,1]}""")
        // Synchronized because it is appended to from the listener while waitUntil reads it.
        val heard = Collections.synchronizedList(mutableListOf<String>())
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(status: AdStatusHandler) {
                heard += "${status.identifier} ${status.status}"
            }
        })
        // Each agent becomes "identifier status", for example "AdMob Idle"; a null entry gives
        // "null null".
        fun status() = manager.getMediationStatus(AdType.Interstitial).map { "${it?.identifier} ${it?.status}" }
        waitUntil { status() == listOf("AdMob Idle", "AdManager Idle") }
        waitUntil { heard.containsAll(listOf("AdMob Idle", "AdManager Idle")) }

        // AdMob is first in [0,1], so it shows, and getLastActiveMediation then reports it.
        assertEquals("shown AdMob", showAndClose(manager, AdType.Interstitial)[0])
        waitUntil { manager.getLastActiveMediation(AdType.Interstitial) == "AdMob" }

        val admob = manager.getMediationStatus(AdType.Interstitial)[0]!!
        // AdMob must have reloaded first, so that the ignore mode, not a missing ad, is what
        // passes it over.
        waitUntil { admob.status == AdStatus.Idle && admob.isAdCached }
        // The status changes to Skiped at once, without waiting, and the next show goes to
        // AdManager.
        admob.toggleIgnoreMode()
        assertEquals(AdStatus.Skiped, admob.status)
        assertEquals("shown AdManager", showAndClose(manager, AdType.Interstitial)[0])
        waitUntil { manager.getLastActiveMediation(AdType.Interstitial) == "AdManager" }

        // The second toggle takes AdMob out of ignore mode, so it shows first again.
        admob.toggleIgnoreMode()
        assertEquals("shown AdMob", showAndClose(manager, AdType.Interstitial)[0])
    }

    @Test
    fun settingsReachTheNetwork() {
        val manager = initializeWith(startActivity().get(), singleNetwork("AdMob"))
        // A ready banner shows the AdMob adapter is up before the settings are changed.
        waitUntil { manager.isAdReady(AdType.Banner) }
        try {
            // The new values are read back from MobileAds at once, with content rating T given as
            // the string "T".
            CAS.settings.contentRating = ContentRating.T
            CAS.settings.isTaggedForChildren = true
            val config = MobileAds.getRequestConfiguration()
            assertEquals("T", config.maxAdContentRating)
            assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, config.tagForChildDirectedTreatment)
        } finally {
            // The finally puts back None and false so the values do not outlive this test.
            CAS.settings.contentRating = ContentRating.None
            CAS.settings.isTaggedForChildren = false
        }
    }

    @Test
    fun analyticsGetsTheEventsOnlyWhenCollectionIsOn() {
        // Reads the messages logged under the FirebaseAnalytics tag, as captured by ShadowLog.
        fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        val controller = startActivity()
        // Collection is switched on before the manager is initialized.
        CAS.settings.analyticsCollectionEnabled = true
        val manager = initializeWith(controller.get(), singleNetwork("AdMob"))
        waitUntil { manager.isAdReady(AdType.Rewarded) }
        val callback = RecordingCallback()
        manager.show(AdType.Rewarded, callback)
        waitUntil { "shown AdMob" in callback.events }
        // Leaving the app while the ad is open counts as a click
        controller.pause().stop()
        waitUntil { "closed" in callback.events }
        // One PSV_AdEvent entry must carry action=Shown with ad=Rewarded, and another action=Click
        // from the pause.
        assertTrue(events().any { it.startsWith("PSV_AdEvent") && "action=Shown" in it && "ad=Rewarded" in it })
        assertTrue(events().any { it.startsWith("PSV_AdEvent") && "action=Click" in it })

        CAS.settings.analyticsCollectionEnabled = false
        // The activity is brought back to the foreground before the interstitial is shown.
        controller.restart().resume()
        val count = events().size
        showAndClose(manager, AdType.Interstitial)
        // With collection off, showing the interstitial must add no log entry at all.
        assertEquals(count, events().size)
    }
}
