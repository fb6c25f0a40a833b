package com.cleversolutions.example

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.platforms.CASBridge
import com.cleversolutions.ads.platforms.CASBridgeSettings
import com.cleversolutions.ads.platforms.CASBridgeStatusListener

/**
 * Does a Unity script's part and no more: it creates the bridge with the plugin's name and
 * version, sets the settings (consent starts loading), asks for the interstitial, the rewarded ad
 * and the banner by their type ids, and prints every callback and status that comes back.
 */
class UnityExample(activity: Activity, managerID: String?) : CASBridgeStatusListener {

    private val bridge = CASBridge(activity, managerID, 15, "Unity", "1.0.0", if (managerID.isNullOrEmpty()) 1 else 0)
    private val queue = mutableListOf(AdType.Interstitial.ordinal, AdType.Rewarded.ordinal, AdType.Banner.ordinal)
    private var showing = false

    /** True once the banner has been shown and hidden. */
    var done = false
        private set

    init {
        bridge.addStatusChangedListener(this)
        CASBridgeSettings.mutedAdSounds = true
        CASBridgeSettings.consent = true
        bridge.setBannerPositionId(AdPosition.BottomCenter.ordinal)
        bridge.setBannerSize(320, 50)
    }

    /** Called every frame, as Unity's Update: shows the next ad once it is ready. */
    fun update() {
        val type = queue.firstOrNull() ?: return
        if (showing || (type != AdType.Banner.ordinal && !bridge.isAdReady(type))) return
        showing = true
        println("Unity show type $type")
        bridge.show(type, Printer(type))
    }

    override fun onAdStatusChanged(status: String) {
        println("Unity status $status")
    }

    private inner class Printer(private val type: Int) : AdCallback {
        override fun onShown(ad: AdStatusHandler) {
            println("Unity type $type shown by ${ad.network}")
            // The banner has been seen: Unity hides it, which closes it
            if (type == AdType.Banner.ordinal) bridge.hideBanner()
        }

        override fun onShowFailed(message: String) = println("Unity type $type show failed: $message")

        override fun onClicked() = println("Unity type $type clicked")

        override fun onComplete() = println("Unity type $type completed")

        override fun onClosed() {
            println("Unity type $type closed")
            queue.remove(type)
            showing = false
            if (queue.isEmpty()) {
                bridge.removeStatusChangedListener(this@UnityExample)
                done = true
            }
        }
    }
}
