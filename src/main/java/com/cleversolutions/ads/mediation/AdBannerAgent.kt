/*
 * Runs the refresh countdown for a banner agent when `refreshable` is true. `requestAd` sets
 * `secondsLeft` from `bannerRefreshInterval`. `showAd` raises it to at least 5 and starts a
 * repeating 1000 ms job running `visibleAction`. That action counts down only while the manager's
 * parent is not paused and no fullscreen ad is visible. Below zero it stops the job, calls
 * `onRefreshed` and reports a load failure, and `isCompleted` and `isAdCached` then treat the
 * agent as spent. `hideAd` and `disposeAd` stop the job; non-refreshable agents never start one.
 */
package com.cleversolutions.ads.mediation

import androidx.annotation.MainThread

import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.internal.BannerManager

abstract class AdBannerAgent(var refreshable: Boolean) : AdAgent() {

    var secondsLeft = -1
    var loadedSize: AdSize = AdSize.Standard320x50
    private var handleVisibleDelay: CallJob? = null
    private var handleVisibleAction: (() -> Unit)? = null
    private val visibleAction: () -> Unit
        get() {
            // The lambda is built once and kept in `handleVisibleAction`, so each `showAd`
            // schedules the same instance.
            return handleVisibleAction ?: {
                val parent = manager?.parent
                if (parent != null && !parent.paused && !parent.isFullscreenAdVisible) {
                    secondsLeft--
                    if (secondsLeft < 0) {
                        handleVisibleDelay?.cancel()
                        handleVisibleDelay = null
                        onRefreshed()
                        // Example: `showAd` sets 5, so counted ticks give 4, 3, 2, 1, 0, -1 and
                        // the sixth one ends the show.
                        onAdFailedToLoad("Show Time Completed", 0f)
                    }
                }
            }.also { handleVisibleAction = it }
        }

    val size: AdSize
        get() = (manager as? BannerManager)?.size ?: AdSize.getDefault()

    val isCompleted: Boolean
        get() = refreshable && secondsLeft < 0

    override fun disposeAd() {
        super.disposeAd()
        if (refreshable) {
            handleVisibleDelay?.cancel()
            handleVisibleDelay = null
        }
        // Resetting to default makes `isAdCached` fail whenever the manager's size differs from
        // default, until a new load stores its real size.
        loadedSize = AdSize.getDefault()
    }

    @MainThread
    open fun hideAd() {
        if (refreshable) {
            handleVisibleDelay?.cancel()
            handleVisibleDelay = null
        }
    }

    open fun onRefreshed() {}

    @MainThread
    override fun showAd() {
        if (refreshable) {
            if (secondsLeft < 5) secondsLeft = 5
            handleVisibleDelay?.cancel()
            handleVisibleDelay = CallHandler.repeating(1000L, visibleAction)
        }
    }

    override fun requestAd(): String? {
        if (refreshable) {
            secondsLeft = adSettings.bannerRefreshInterval
        }
        return null
    }

    override fun isAdCached(): Boolean {
        // Needs a view, a loaded size equal to the manager's current size (default when the
        // manager is not a `BannerManager`), the base check, and an unexpired countdown.
        return view != null && loadedSize == size && super.isAdCached() && !(refreshable && secondsLeft < 0)
    }
}
