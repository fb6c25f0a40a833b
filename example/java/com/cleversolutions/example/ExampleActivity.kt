package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.R

/**
 * The app of the example: it initializes the mediation (demo mode without a manager ID), has a
 * banner in its layout, shows an interstitial and then a rewarded ad, and prints every event with
 * the network that served it.
 */
class ExampleActivity : Activity(), AdLoadCallback {

    private lateinit var manager: MediationManager
    private var next = AdType.Interstitial

    /** True once the rewarded ad has closed. */
    var done = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val managerID = intent.getStringExtra(EXTRA_MANAGER_ID)
        manager = CAS.initialize(this, managerID, 15, managerID.isNullOrEmpty())
        println("Initialized mediation manager ${manager.managerID}")
        manager.onAdLoadEvent.add(this)

        // The layout's banner view takes its size and position from its attributes
        setContentView(R.layout.activity_example)
        findViewById<CASBannerView>(R.id.banner)!!.listener = Printer(AdType.Banner)
    }

    override fun onAdLoaded(type: AdType) {
        val network = manager.getMediationStatus(type).firstOrNull { it?.isAdCached == true }?.network
        println("$type loaded by $network")
        if (type == next) runOnUiThread { showNext() }
    }

    override fun onAdFailedToLoad(type: AdType, error: String?) {
        println("$type failed to load: $error")
    }

    private fun showNext() {
        val type = next
        if (type == AdType.None || !manager.isAdReady(type)) return
        next = AdType.None
        manager.show(type, Printer(type))
    }

    private inner class Printer(private val type: AdType) : AdCallback {
        private var network = ""

        override fun onShown(ad: AdStatusHandler) {
            network = ad.network.name
            println("$type shown by $network")
        }

        override fun onShowFailed(message: String) {
            println("$type show failed: $message")
        }

        override fun onClicked() {
            println("$type clicked on $network")
        }

        override fun onComplete() {
            println("$type completed on $network")
        }

        override fun onClosed() {
            println("$type closed on $network")
            when (type) {
                AdType.Interstitial -> {
                    next = AdType.Rewarded
                    runOnUiThread { showNext() }
                }
                AdType.Rewarded -> done = true
                else -> {}
            }
        }
    }

    companion object {
        const val EXTRA_MANAGER_ID = "managerID"
    }
}
