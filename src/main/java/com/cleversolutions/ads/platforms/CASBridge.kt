/*
 * Exposes mediation to a plugin host through integer ad-type indices and JSON strings. The
 * constructor writes plugin settings, initializes the manager and creates one bottom-centred
 * banner view. Type indices go through `CASBridgeSettings.getAdType`, so an invalid index yields
 * "", false or no action. Banner show and hide attach and detach the view on the main thread
 * rather than calling the manager. The bridge subscribes to manager status changes only while it
 * holds at least one listener, and forwards each change as JSON.
 */
package com.cleversolutions.ads.platforms

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup

import androidx.annotation.Keep

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import org.json.JSONObject

@Keep
class CASBridge @SuppressLint("MissingPermission") @Throws(Throwable::class) constructor(
    val activity: Activity,
    appID: String?,
    adTypes: Int,
    pluginName: String?,
    pluginVersion: String?,
    demoMode: Int
) : AdStatusListener {

    private val manager: MediationManager
    private var banner: CASBannerView
    private val statusChangeListeners = Event<CASBridgeStatusListener>()

    init {
        val settings = CAS.settings
        settings.pluginPlatformName = pluginName
        settings.pluginPlatformVersion = pluginVersion
        // All settings are written before `CAS.initialize`, so they are already set when
        // initialization runs.
        settings.isWaitConsentToInitialize = true

        manager = CAS.initialize(
            activity, appID, adTypes, demoMode == 1
        )

        banner = CASBannerView(activity, manager)
        banner.failedShowOnInvisible = true
        banner.position = AdPosition.BottomCenter
    }


    /**
     * Builds JSON by concatenation. A null status gives only type and an empty name. Only `error`
     * goes through `JSONObject.quote`, which adds quotes and escapes. Example:
     * `{"type":1,"name":"X","state":2,"ready":1,"error":"","version":"..."}`.
     */
    private fun adStatusHandlerToString(status: AdStatusHandler?, typeId: Int) = if (status == null) {
        "{\"type\":$typeId,\"name\":\"\"}"
    } else {
        "{\"type\":$typeId" +
                ",\"name\":\"${status.identifier}\"" +
                ",\"state\":${status.status.ordinal}" +
                ",\"ready\":${if (status.isAdCached) 1 else 0}" +
                ",\"error\":${JSONObject.quote(status.error)}" +
                ",\"version\":\"${status.versionInfo}\"" +
                "}"
    }

    fun show(type: Int, callback: AdCallback?) {
        // The banner never goes through `manager.show`. Its view is added full-size to the
        // activity content, and the callback becomes the banner listener.
        if (type == AdType.Banner.ordinal) {
            CallHandler.main {
                Debug.log("CASBridge.show banner main thread")
                banner.listener = callback
                try {
                    activity.addContentView(
                        banner,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                } catch (e: Throwable) {
                    // A second show without `hideBanner` re-adds a view that already has a parent,
                    // which Android rejects. The error is logged here and `bringToFront` still
                    // runs.
                    e.logException(message = "CASBridge banner")
                }
                banner.bringToFront()
            }
            return
        }
        // Non-banner types go to `manager.show`. An invalid index is logged inside `getAdType` and
        // nothing is shown.
        CASBridgeSettings.getAdType(type, "show")?.let { manager.show(it, callback) }
    }

    fun hideBanner() {
        CallHandler.main {
            Debug.log("CASBanner.hideBanner main thread")
            try {
                (banner.parent as? ViewGroup)?.removeView(banner)
            } catch (e: Throwable) {
                e.logException(message = "CASBridge banner")
            }
        }
    }

    /**
     * The method-name string is used only in the log text for an invalid index.
     */
    fun isAdReady(type: Int) = CASBridgeSettings.getAdType(type, "isAdReade")?.let { manager.isAdReady(it) } ?: false

    fun isEnabled(type: Int) = CASBridgeSettings.getAdType(type, "isEnabled")?.let { manager.isEnabled(it) } ?: false

    fun getLastActiveMediation(type: Int): String {
        return CASBridgeSettings.getAdType(type, "getLastActiveMediation")?.let {
            // Returns "" for an invalid index and also when the manager's result is null.
            manager.getLastActiveMediation(it)
        } ?: return ""
    }

    fun getEnabledAdTypes() = manager.getEnabledAdTypes()

    fun enableAd(type: Int, enable: Boolean) {
        CASBridgeSettings.getAdType(type, "enableAd")?.let {
            manager.setEnabled(it, enable)
        }
    }

    fun getMediationStatus(type: Int): String {
        val adType = CASBridgeSettings.getAdType(type, "getMediationStatus") ?: return ""
        val statuses = manager.getMediationStatus(adType)
        // Produces `{"infos":[...]}` with commas between entries; an empty list gives
        // `{"infos":[]}`. Each entry carries the caller's index as its type.
        var result = "{\"infos\":["
        statuses.forEachIndexed { index, status ->
            if (index > 0) result += ","
            result += adStatusHandlerToString(status, type)
        }
        result += "]}"
        return result
    }

    fun getMediationOrder(type: Int): String {
        val orderList = manager.getMediationOrder(
            CASBridgeSettings.getAdType(type, "getMediationOrder") ?: return ""
        )
        var result = "{\"infos\":["
        orderList.forEachIndexed { index, order ->
            if (index > 0) result += ","
            result += "{\"name\":\"${order.identifier}\"}"
        }
        result += "]}"
        return result
    }

    fun toggleIgnoreModeFor(type: Int, identifier: String) {
        val adType = CASBridgeSettings.getAdType(type, "toggleIgnoreModeFor")
        if (adType != null) {
            // Toggles only the first handler whose identifier matches; if none matches, an error
            // is logged instead.
            manager.getMediationStatus(adType).firstOrNull { it?.identifier == identifier }?.let {
                it.toggleIgnoreMode()
            } ?: Debug.logError("Ad Layer toggle ignore mode skipped. $identifier not found for $adType")
        }

    }

    fun getBannerHeight() = manager.bannerSize.h
    fun getBannerWidth() = manager.bannerSize.w

    fun getBannerPositionId() = banner.position.ordinal

    /**
     * Codes: (0,0) is ignored; (-1,-1) picks an adaptive size for the screen unless the current
     * one is already adaptive; (1,1) is `SmartBanner`; (320,50) is `Standard320x50`; any other
     * pair is the default. A size is assigned only when width or height change, so requesting
     * 320x50 while already at 320x50 does nothing.
     */
    fun setBannerSize(w: Int, h: Int) {
        if (w == 0 && h == 0) return
        val current = manager.bannerSize
        if (w == -1 && h == -1) {
            if (!current.isAdaptive)
                manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
            return
        }
        val newSize =
            if (w == 1 && h == 1) AdSize.SmartBanner
            else if (w == 320 && h == 50) AdSize.Standard320x50
            else AdSize.getDefault()
        if (current.w != newSize.w || current.h != newSize.h) {
            manager.bannerSize = newSize
        }
    }

    fun setBannerPositionId(value: Int) {
        val positions = AdPosition.values()
        // Valid IDs are 0 through the count of `AdPosition` values minus one; anything else is
        // logged and ignored.
        if (value < 0 || value > positions.size - 1) {
            Debug.logError("Banner change position skipped. Position ID $value are not found.")
            return
        }
        banner.position = positions[value]
    }

    fun refreshBannerView(positionID: Int, w: Int, h: Int) {
        // Position changes only when it differs, while size always passes through the guards in
        // `setBannerSize`.
        if (getBannerPositionId() != positionID)
            setBannerPositionId(positionID)
        setBannerSize(w, h)
    }

    /// Native Handlers
    fun addStatusChangedListener(listener: CASBridgeStatusListener) {
        // The first listener subscribes the bridge to the manager's status events.
        if (statusChangeListeners.root == null) {
            manager.onStatusChanged.add(this)
        }
        statusChangeListeners.add(listener)
    }

    fun removeStatusChangedListener(listener: CASBridgeStatusListener) {
        statusChangeListeners.remove(listener)
        // Removing the last listener unsubscribes, so the manager calls the bridge only while
        // someone listens.
        if (statusChangeListeners.root == null) {
            manager.onStatusChanged.remove(this)
        }
    }

    /// Interface Handlers
    override fun onAdStatusChanged(status: AdStatusHandler) {
        var node = statusChangeListeners.root
        while (node != null) {
            // `next` is read before the callback runs, so the walk does not use the current node
            // after calling it.
            val next = node.next
            try {
                // Each listener runs in its own try, so one that throws is logged and the rest
                // still receive the status.
                node.value.onAdStatusChanged(adStatusHandlerToString(status, status.adType.ordinal))
            } catch (e: Throwable) {
                e.logException("SafeEvent")
            }
            node = next
        }
    }
}
