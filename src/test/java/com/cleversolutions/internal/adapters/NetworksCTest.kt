package com.cleversolutions.internal.adapters

import android.widget.TextView
import com.cleversolutions.LibraryRule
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

/** InMobi, StartApp, Kidoz and SuperAwesome, each alone in the demo waterfall. */
@RunWith(RobolectricTestRunner::class)
class NetworksCTest {

    @get:Rule
    val library = LibraryRule()

    /** The network initializes, then its interstitial, rewarded and banner show. */
    private fun showsEveryFormat(net: String) {
        val activity = startActivity().get()
        val manager = initializeWith(activity, singleNetwork(net))
        assertEquals(listOf("shown $net", "closed"), showAndClose(manager, AdType.Interstitial))
        assertEquals(listOf("shown $net", "complete", "closed"), showAndClose(manager, AdType.Rewarded))
        val view = showBanner(activity, manager).getChildAt(0) as TextView
        assertEquals(net, view.text)
        assertTrue(view.isShown)
    }

    @Test
    fun inMobi() = showsEveryFormat("InMobi")

    @Test
    fun startApp() = showsEveryFormat("StartApp")

    @Test
    fun kidoz() = showsEveryFormat("Kidoz")

    @Test
    fun superAwesome() = showsEveryFormat("SuperAwesome")

    @Test
    fun zeroPlacementIsRefusedAndTheNextNetworkShows() {
        val manager = initializeWith(startActivity().get(), """{"providers":[
            {"net":"InMobi","settings":"{\"AccountID\":\"account\",\"inter_PlacementID\":0}"},
            {"net":"AdMob","settings":"DEMO"}],"interstitial":[0,1]}""")
        waitUntil { manager.getMediationStatus(AdType.Interstitial).firstOrNull()?.status == AdStatus.NotSupportedType }
        assertEquals("Placement is empty", manager.getMediationStatus(AdType.Interstitial)[0]!!.error)
        assertEquals(listOf("shown AdMob", "closed"), showAndClose(manager, AdType.Interstitial))
    }
}
