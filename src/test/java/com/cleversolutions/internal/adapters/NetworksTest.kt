/*
 * Runs one shared check, showsEachFormat, for each network named in the settings, plus extra
 * checks on banner refresh, the height of wide adaptive banners, and entries a network refuses.
 * Each test builds a single-network settings JSON, or a small waterfall inline, initializes
 * through TestSupport, and reads the outcome from the recorded callback strings and the agents'
 * status list. wideBannerIsTaller and repeatedIsRefused are used after or instead of
 * showsEachFormat, and they rely on CAS.manager and the status list that the last initialize left.
 */
package com.cleversolutions.internal.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each network alone in the mediation settings initializes and shows every format through the
 * manager; a provider that refuses an agent leaves the waterfall to the next network.
 */
@RunWith(RobolectricTestRunner::class)
class NetworksTest {

    @get:Rule
    val library = LibraryRule()

    /**
     * Shows the interstitial and the rewarded ad of [net], then its banner, whose view shows the
     * network's name; returns the banner.
     */
    private fun showsEachFormat(net: String, settings: String = "DEMO"): CASBannerView {
        val activity = startActivity().get()
        // The settings hold only this network, with DEMO as its settings unless a test passes its
        // own.
        val manager = initializeWith(activity, singleNetwork(net, settings))
        // Some networks also report a finished interstitial video as complete
        val interstitial = showAndClose(manager, AdType.Interstitial)
        // Only the first and last events are compared, so for example ["shown Unity", "complete",
        // "closed"] reduces to ["shown Unity", "closed"] and passes.
        assertEquals(listOf("shown $net", "closed"), listOf(interstitial.first(), interstitial.last()))
        assertEquals(listOf("shown $net", "complete", "closed"), showAndClose(manager, AdType.Rewarded))
        val banner = showBanner(activity, manager)
        // Walks the view tree depth first, collecting the text of every TextView; other leaf views
        // add nothing.
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        // A substring match, so the network's name may appear inside longer text.
        assertTrue(texts(banner).any { net in it })
        return banner
    }

    /** A banner as wide as a tablet's loads a new view of [type], 90 dp high. */
    private fun wideBannerIsTaller(banner: CASBannerView, type: Class<out TextView>) {
        val density = banner.resources.displayMetrics.density
        // The view is 800 dp wide but 100 raw pixels high; at a density of 1 that is 800 by 100
        // pixels.
        val wide = View(banner.context).apply { layout(0, 0, (800 * density).toInt(), 100) }
        // CAS.manager is the manager from the last initialize; the !! fails if there is none.
        CAS.manager!!.bannerSize = AdSize.getAdaptiveBannerInContainer(wide)
        waitUntil {
            val view = banner.getChildAt(0)
            // The expected height is 90 dp in pixels, truncated by toInt, so at a density of 1.5
            // it is 135.
            type.isInstance(view) && (view as TextView).minHeight == (90 * density).toInt()
        }
    }

    @Test
    fun appLovin() {
        showsEachFormat("AppLovin")
    }

    @Test
    fun facebookAlsoRefreshesTheBanner() {
        // The interval is saved so the finally can restore it for later tests.
        val interval = CAS.settings.bannerRefreshInterval
        CAS.settings.bannerRefreshInterval = 5
        try {
            val banner = showsEachFormat("Facebook")
            // After each interval the banner is taken down and shown again with a new load
            val events = (banner.listener as RecordingCallback).events
            // Three "shown Facebook" events mean the first show plus two refreshes.
            waitUntil { events.count { it == "shown Facebook" } == 3 }
            assertTrue(banner.getChildAt(0) is com.facebook.ads.AdView)
            wideBannerIsTaller(banner, com.facebook.ads.AdView::class.java)
        } finally {
            CAS.settings.bannerRefreshInterval = interval
        }
    }

    @Test
    fun yandex() {
        showsEachFormat("Yandex")
    }

    @Test
    fun ironSource() {
        // IronSource reads its app key and per-format IDs from the settings instead of DEMO.
        showsEachFormat("IronSource", """{"appId":"app-key","inter_Id":"1","reward_Id":"2","banner_Placement":"bottom"}""")
    }

    @Test
    fun unityAds() {
        showsEachFormat("Unity")
    }

    @Test
    fun vungle() {
        wideBannerIsTaller(showsEachFormat("Vungle"), com.vungle.warren.VungleBanner::class.java)
    }

    @Test
    fun adColony() {
        showsEachFormat("AdColony")
    }

    @Test
    fun chartboost() {
        showsEachFormat("Chartboost")
    }

    @Test
    fun inMobi() {
        // InMobi needs an account ID and a placement ID for each format.
        showsEachFormat("InMobi", """{"AccountID":"account","banner_PlacementID":1,"inter_PlacementID":2,"reward_PlacementID":3}""")
    }

    @Test
    fun startApp() {
        showsEachFormat("StartApp")
    }

    @Test
    fun kidoz() {
        showsEachFormat("Kidoz")
    }

    @Test
    fun superAwesome() {
        showsEachFormat("SuperAwesome")
    }

    /**
     * Two entries of [net] with the same [settings], then AdMob: the second is refused with
     * [message], and with the first skipped the waterfall passes the refused one.
     */
    private fun repeatedIsRefused(net: String, settings: String, message: String) {
        // Entries a and b carry identical settings, then AdMob; [0,1,2] keeps that order for
        // interstitials.
        val manager = initializeWith(startActivity().get(), """{"providers":[
            {"net":"$net","label":"a","settings":"$settings"},{"net":"$net","label":"b","settings":"$settings"},
            {"net":"AdMob","settings":"DEMO"}],"interstitial":[0,1,2]}""")
        fun status(index: Int) = manager.getMediationStatus(AdType.Interstitial).getOrNull(index)
        // The first entry must hold a cached ad while the second is refused, so only the ignore
        // mode keeps the first from showing.
        waitUntil { status(1)?.status == AdStatus.NotSupportedType && status(0)?.isAdCached == true }
        assertEquals(message, status(1)!!.error)
        // With the first ignored and the second refused, the show can only reach AdMob.
        status(0)!!.toggleIgnoreMode()
        assertEquals(listOf("shown AdMob", "closed"), showAndClose(manager, AdType.Interstitial))
    }

    @Test
    fun repeatedChartboostLocationIsRefused() =
        repeatedIsRefused("Chartboost", "DEMO", "Location Default already exist")

    @Test
    fun repeatedIronSourceInstanceIsRefused() =
        repeatedIsRefused("IronSource", """{\"appId\":\"app-key\",\"inter_Id\":\"7\"}""", "ID 7 already exist")

    @Test
    fun zeroInMobiPlacementIsRefused() {
        val manager = initializeWith(startActivity().get(), """{"providers":[
            {"net":"InMobi","settings":"{\"AccountID\":\"account\",\"inter_PlacementID\":0}"},
            {"net":"AdMob","settings":"DEMO"}],"interstitial":[0,1]}""")
        // A zero placement is refused like an empty one, with the error checked below.
        waitUntil { manager.getMediationStatus(AdType.Interstitial).firstOrNull()?.status == AdStatus.NotSupportedType }
        assertEquals("Placement is empty", manager.getMediationStatus(AdType.Interstitial)[0]!!.error)
        // The refused InMobi entry is passed, so AdMob shows the interstitial.
        assertEquals(listOf("shown AdMob", "closed"), showAndClose(manager, AdType.Interstitial))
    }
}
