package com.cleversolutions.internal.adapters

import android.app.Activity
import com.applovin.adview.AppLovinAdView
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
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.ironsource.mediationsdk.IronSourceBannerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworksATest {

    @get:Rule
    val library = LibraryRule()

    /** Shows each full-screen format of [net], then a banner view once it shows an ad. */
    private fun showEachFormat(activity: Activity, manager: MediationManager, net: String): CASBannerView {
        assertEquals(listOf("shown $net", "closed"), showAndClose(manager, AdType.Interstitial))
        assertEquals(listOf("shown $net", "complete", "closed"), showAndClose(manager, AdType.Rewarded))
        return showBanner(activity, manager)
    }

    @Test
    fun appLovinShowsEachFormat() {
        val activity = startActivity().get()
        val manager = initializeWith(activity, singleNetwork("AppLovin"))
        assertTrue(showEachFormat(activity, manager, "AppLovin").getChildAt(0) is AppLovinAdView)
    }

    @Test
    fun facebookShowsEachFormatAndRefreshesTheBanner() {
        val interval = CAS.settings.bannerRefreshInterval
        CAS.settings.bannerRefreshInterval = 5
        try {
            val activity = startActivity().get()
            val banner = showEachFormat(activity, initializeWith(activity, singleNetwork("Facebook")), "Facebook")
            // After each interval the banner is taken down and shown again with a new load
            val events = (banner.listener as RecordingCallback).events
            waitUntil { events.count { it == "shown Facebook" } == 3 }
            assertTrue(banner.getChildAt(0) is com.facebook.ads.AdView)
        } finally {
            CAS.settings.bannerRefreshInterval = interval
        }
    }

    @Test
    fun yandexShowsEachFormat() {
        val activity = startActivity().get()
        val manager = initializeWith(activity, singleNetwork("Yandex"))
        assertTrue(showEachFormat(activity, manager, "Yandex").getChildAt(0) is com.yandex.mobile.ads.AdView)
    }

    @Test
    fun ironSourceShowsEachFormat() {
        val activity = startActivity().get()
        val manager = initializeWith(activity, singleNetwork("IronSource",
            """{"appId":"app-key","inter_Id":"1","reward_Id":"2","banner_Placement":"bottom"}"""))
        assertTrue(showEachFormat(activity, manager, "IronSource").getChildAt(0) is IronSourceBannerLayout)
    }

    @Test
    fun repeatedIronSourceInstanceIsRefusedAndTheWaterfallGoesOn() {
        val settings = """{\"appId\":\"app-key\",\"inter_Id\":\"7\"}"""
        val manager = initializeWith(startActivity().get(), """{"providers":[
            {"net":"IronSource","label":"a","settings":"$settings"},
            {"net":"IronSource","label":"b","settings":"$settings"},
            {"net":"AdMob","settings":"DEMO"}],"interstitial":[0,1,2]}""")
        fun status(index: Int) = manager.getMediationStatus(AdType.Interstitial).getOrNull(index)
        waitUntil { status(1)?.status == AdStatus.NotSupportedType && status(0)?.isAdCached == true }
        assertEquals("ID 7 already exist", status(1)!!.error)

        // With the first instance skipped, the waterfall passes the refused one
        status(0)!!.toggleIgnoreMode()
        assertEquals(listOf("shown AdMob", "closed"), showAndClose(manager, AdType.Interstitial))
    }
}
