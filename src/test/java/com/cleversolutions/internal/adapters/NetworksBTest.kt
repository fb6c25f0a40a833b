package com.cleversolutions.internal.adapters

import com.cleversolutions.LibraryRule
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestSupport.initializeWith
import com.cleversolutions.TestSupport.showAndClose
import com.cleversolutions.TestSupport.showBanner
import com.cleversolutions.TestSupport.singleNetwork
import com.cleversolutions.TestSupport.startActivity
import com.cleversolutions.TestSupport.waitUntil
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Unity Ads, Vungle, AdColony and Chartboost, each alone in the mediation settings, initialize and
 * show every format through the manager.
 */
@RunWith(RobolectricTestRunner::class)
class NetworksBTest {

    @get:Rule
    val library = LibraryRule()

    private fun showsEveryFormat(net: String) {
        val activity = startActivity().get()
        val manager = initializeWith(activity, singleNetwork(net))
        // Some networks also report a finished interstitial video as complete
        val interstitial = showAndClose(manager, AdType.Interstitial)
        assertEquals(listOf("shown $net", "closed"), listOf(interstitial.first(), interstitial.last()))
        assertEquals(listOf("shown $net", "complete", "closed"), showAndClose(manager, AdType.Rewarded))
        assertTrue("shown $net" in (showBanner(activity, manager).listener as RecordingCallback).events)
    }

    @Test
    fun unityAds() = showsEveryFormat("Unity")

    @Test
    fun vungle() = showsEveryFormat("Vungle")

    @Test
    fun adColony() = showsEveryFormat("AdColony")

    @Test
    fun chartboost() = showsEveryFormat("Chartboost")

    @Test
    fun repeatedChartboostLocationIsRefusedAndTheWaterfallGoesOn() {
        // Both Chartboost entries have the demo location
        val manager = initializeWith(startActivity().get(), """{"providers":[
            {"net":"Chartboost","label":"a","settings":"DEMO"},{"net":"Chartboost","label":"b","settings":"DEMO"},
            {"net":"AdMob","settings":"DEMO"}],"interstitial":[0,1,2]}""")
        fun status() = manager.getMediationStatus(AdType.Interstitial)
        waitUntil { status().getOrNull(1)?.status == AdStatus.NotSupportedType }
        assertEquals("Location Default already exist", status()[1]!!.error)

        val first = status()[0]!!
        waitUntil { first.isAdCached }
        first.toggleIgnoreMode()
        assertEquals("shown AdMob", showAndClose(manager, AdType.Interstitial)[0])
    }
}
