/*
 * Checks that the per-network request slot in an interstitial manager's requesting map stays with
 * the agent that holds it. Two stub agents share one AdMob network: the first errors out and the
 * second takes the slot. After that, neither the end of the first agent's error nor the closing of
 * its ad may release the second agent's hold.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.LibraryRule
import com.cleversolutions.TestSupport.waitUntil
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.InterstitialManager
import com.cleversolutions.internal.MediationInfoData
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdAgentTest {

    @get:Rule
    val library = LibraryRule()

    /**
     * A stub agent that does no network work, so only the base class's state and slot handling
     * runs.
     */
    private class Agent : AdAgent() {
        override fun requestAd(): String? = null
        override fun showAd() {}
        override fun getNetwork() = AdNetwork.AdMob
        override fun getVersionInfo() = ""
        override fun getView(): Any? = null
    }

    @Test
    fun onlyTheHolderFreesTheRequestSlotOfItsNetwork() {
        val manager = InterstitialManager(intArrayOf(0, 1),
            arrayOf(MediationInfoData("AdMob", "a"), MediationInfoData("AdMob", "b")), null, null)
        val (first, second) = List(2) { i ->
            Agent().also { it.index = i; it.initManager(manager); manager.status[i] = it }
        }
        // The first fails and frees the slot, then the second takes it
        first.tryRequestAd()
        // Entering the error state with a 1000 ms duration frees the slot, which lets the second
        // request claim it.
        first.setErrorState(1000L)
        second.tryRequestAd()
        // The first's error ends
        first.checkState(System.currentTimeMillis() + 2000L)
        assertSame(second, manager.requesting["AdMob"])

        // An ad of the first closes
        first.onAdClosed()
        var done = false
        // Posting a 300 ms task and waiting for it lets any work that onAdClosed posted within
        // that delay run before the check.
        CallHandler.post(300L) { done = true }
        waitUntil { done }
        assertSame(second, manager.requesting["AdMob"])
    }
}
