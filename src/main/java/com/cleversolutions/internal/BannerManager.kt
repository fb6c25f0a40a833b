/*
 * Manages banner ads on top of the shared mediation base by tracking the requested size, whether
 * the banner should be visible, and which agent index is on screen (activeIndex). show and hide
 * set the visible flag and then schedule updateVisibleMainThread on the main thread. That update
 * picks the first ready idle agent in status order, hides the previously shown one and shows the
 * new one. updateStatus decides for each stack entry whether an agent must be requested at the
 * current size, and the load and failure callbacks feed back into the same scheduled update.
 */
package com.cleversolutions.internal

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob

internal class BannerManager : AdBaseManager {
    /**
     * The no-argument form starts with no settings or providers, the default size and a hidden
     * banner.
     */
    constructor() : super(AdType.Banner, IntArray(0), emptyArray(), null, null) {
        size = AdSize.getDefault()
        lastShownTimestamp = 0L
        visible = false
    }

    constructor(
        settings: IntArray, providers: Array<MediationInfoData>, parent: MediationManagerImpl?,
        source: BannerManager?
    ) : super(AdType.Banner, settings, providers, parent, source) {
        // With a source manager, the size, last shown time and visibility carry over, so the new
        // manager keeps the same on-screen state.
        if (source == null) {
            size = AdSize.getDefault()
        } else {
            size = source.size
            lastShownTimestamp = source.lastShownTimestamp
            visible = source.visible
        }
    }

    var size: AdSize
        private set
    /**
     * Set when an agent before the last in status is shown, and reset to zero on every cancel;
     * delayedUpdateVisible uses it to work out the remaining display time.
     */
    private var lastShownTimestamp: Long = 0
    private var visible: Boolean = false
    /**
     * Null when no update is pending, which is how delayedUpdateVisible tells that an unforced
     * update is already scheduled.
     */
    private var updateVisibleDelayedJob: CallJob? = null

    private val updateVisibleMainThreadAction: () -> Unit = { updateVisibleMainThread() }

    /**
     * Setting the same size does nothing. Otherwise the shown agent is hidden on the main thread
     * and a forced update runs; agents loaded at the old size then fail isAdCached, so
     * updateStatus requests them again.
     */
    fun updateSize(adSize: AdSize) {
        if (size == adSize) return
        size = adSize
        log("Ad size changed to $adSize")
        if (activeIndex > -1) {
            val currentBanner = status[activeIndex] as? AdBannerAgent
            if (currentBanner != null) {
                CallHandler.main {
                    try {
                        currentBanner.hideAd()
                    } catch (ex: Throwable) {
                        exception(ex, currentBanner.index)
                    }
                }
            }
        }

        // Cleared before the direct update, so that update treats no agent as previously shown and
        // does not hide it a second time.
        activeIndex = -1
        updateVisibleMainThread()
        delayedUpdateVisible(true)
        // A wave requests the ads again at the new size
        updateStack()
    }

    override fun onLoaded(handler: AdAgent) {
        super.onLoaded(handler)
        // A new load matters only while visible and when nothing is shown or the loaded agent
        // ranks earlier; for example, shown index 3 and loaded index 1 schedule an unforced update
        // that respects the minimum display time.
        if (visible && (activeIndex < 0 || activeIndex > handler.index)) {
            delayedUpdateVisible(false)
        }
    }

    override fun onFailedToLoad(handler: AdAgent) {
        // The shown agent is hidden before the wave requests it again: a reload that came first
        // would be taken as still shown, and a refreshed banner's countdown would not restart.
        if (activeIndex == handler.index) {
            delayedUpdateVisible(true)
        }
        super.onFailedToLoad(handler)
    }

    /**
     * Any pending update is dropped so it cannot run after the failure is handled.
     */
    override fun onShowFailed(error: String, delay: Long) {
        cancelDelayedUpdateVisible()
        super.onShowFailed(error, delay)
    }

    override fun onDisable(message: String) {
        // While an agent is shown, it is hidden synchronously on the main thread before the
        // callback receives the disabled failure.
        if (enabled && activeIndex > -1) {
            try {
                CallHandler.awaitMain<Unit>(10L) {
                    (status[activeIndex] as? AdBannerAgent)?.hideAd()
                }
            } catch (ex: Throwable) {
                exception(ex, activeIndex)
            }
            onShowFailedCallback("Ad is disabled")
        }
        super.onDisable(message)
    }

    override fun isAdCached(index: Int): Boolean {
        // An ad loaded at a size other than the current one counts as not cached.
        return (super.isAdCached(index) && (status[index] as? AdBannerAgent)?.loadedSize == size)
    }

    override fun isVisible(): Boolean {
        return visible
    }

    override fun beforeRequest(index: Int) {
        log("Request Size$size", index)
    }

    override fun show(callback: AdCallback?) {
        if (callback == null) {
            warning("Banner Show skipped. AdCallback cannot be NULL.")
            return
        }
        log("BannerManager.Show")
        // Calling show again with the same callback while already shown does nothing; a different
        // callback, a hidden banner or no active agent each trigger work.
        val isNewCallback = activeCallback != callback
        if (isNewCallback || !visible || activeIndex < 0) {
            log("BannerManager.Show validate")
            if (isNewCallback && visible) {
                try {
                    activeCallback?.onClosed()
                } catch (ex: Throwable) {
                    exception(ex, activeIndex)
                }
            }
            activeCallback = callback
            visible = true
            // With an agent already active, only the shown notification is posted; otherwise a
            // forced update picks one.
            if (activeIndex > -1) {
                CallHandler.main(0, showCurrentMainThreadAction)
            } else {
                delayedUpdateVisible(true)
            }
        }
    }

    fun hide() {
        log("BannerManager.hide")
        if (visible) {
            log("BannerManager.hide validate")
            visible = false
            // The forced update hides the shown agent and then closes and releases the callback.
            delayedUpdateVisible(true)
        }
    }

    /**
     * For an agent at a different size, Idle, FirstStart, Loading and Timeout all need a new load.
     * At the current size, Loading marks the entry not ready and stops, while Timeout or Error
     * marks it waiting without loading. Every entry not loaded or requested here increments
     * skipped.
     */
    override fun updateStatus(stack: StackInfo) {
        val banner = status[stack.index] as? AdBannerAgent ?: return
        val isFirstStart = banner.currStatus == AdStatus.FirstStart
        val isNeedLoad = if (banner.loadedSize != size) {
            when (banner.currStatus) {
                AdStatus.Idle, AdStatus.FirstStart, AdStatus.Loading,
                AdStatus.Timeout -> true
                else -> false
            }
        } else {
            when (banner.currStatus) {
                AdStatus.Idle, AdStatus.FirstStart -> true
                AdStatus.Loading -> {
                    stack.setReadyCurrent(false)
                    return
                }
                AdStatus.Timeout, AdStatus.Error -> {
                    stack.isWaiting = true
                    false
                }
                else -> false
            }
        }

        if (isNeedLoad) {
            try {
                if (banner.isAdCached()) {
                    stack.setReadyCurrent(true)
                    // A FirstStart agent that already holds a cached ad is passed to onAdLoaded,
                    // so its load is reported.
                    if (isFirstStart) {
                        banner.onAdLoaded()
                    }
                    return
                } else if (banner.tryRequestAd()) {
                    stack.setReadyCurrent(false)
                    return
                }
            } catch (ex: Throwable) {
                exception(ex, stack.index)
                // An agent that throws is put into error state for 120000 ms together with the
                // exception message.
                banner.setErrorState(120000L)
                banner.message = ex.message
            }
        }

        ++stack.skipped
    }

    @MainThread
    private fun updateVisibleMainThread() {
        // Cancelling also clears lastShownTimestamp.
        cancelDelayedUpdateVisible()
        if (!isVisibleValid()) return

        val prevIndex = activeIndex
        activeIndex = -1

        // While visible, the first Idle and ready agent in status order becomes active. Other
        // agents matter only if they were the previous one, which gets hidden; for example, with
        // prev 2 and agent 0 ready, 0 becomes active and 2 is hidden.
        for (handler in status) {
            if (handler == null || handler !is AdBannerAgent) continue
            try {
                if (visible && activeIndex < 0 && handler.currStatus == AdStatus.Idle && handler.isAdReady()) {
                    activeIndex = handler.index
                    continue
                }

                if (prevIndex != handler.index) continue
                log("Hidden", handler.index)
                try {
                    handler.hideAd()
                } catch (ex: Throwable) {
                    exception(ex, handler.index)
                }
            } catch (ex: Throwable) {
                // An agent that throws is given a 120000 ms error state, handler intervals
                // restart, and it is dropped as active if it had just been picked.
                exception(ex, handler.index)
                handler.message = "show failed:" + ex.message
                handler.setErrorState(120000L)
                startHandlerIntervals()
                if (activeIndex == handler.index) {
                    activeIndex = -1
                }
            }
        }

        if (activeIndex > -1) {
            // tryShowAd runs only when the active index changed; an unchanged agent stays on
            // screen and only onShownCurrent runs.
            if (prevIndex != activeIndex) {
                try {
                    status[activeIndex]!!.tryShowAd()
                    // Only agents before the last in status set the timestamp, so only they hold
                    // back an unforced update.
                    if (activeIndex < status.size - 1) {
                        lastShownTimestamp = System.currentTimeMillis()
                    }
                } catch (ex: Throwable) {
                    exception(ex, activeIndex)
                    onShowFailed("show failed:" + ex.message, 120000L)
                    return
                }
            }
            onShownCurrent()
        } else {
            // If nothing is ready while visible, a failure is reported. While hidden, the callback
            // gets onClosed and is released, so isVisibleValid skips later updates until show sets
            // a callback again.
            if (visible) {
                log("Show Failed. No Fill")
                onShowFailedCallback("No Fil")
            } else {
                if (prevIndex == -1) {
                    log("Hidden", prevIndex)
                }
                try {
                    activeCallback?.onClosed()
                } catch (ex: Throwable) {
                    exception(ex)
                }
                activeCallback = null
            }
        }
    }

    /**
     * An update needs both a callback and an enabled manager.
     */
    private fun isVisibleValid(): Boolean {
        if (activeCallback == null) {
            log("BannerManager.updateVisible skipped. AdCallback cannot be NULL.")
            return false
        }
        log("BannerManager.updateVisible. Valid: $enabled")
        return enabled
    }

    private fun cancelDelayedUpdateVisible() {
        updateVisibleDelayedJob?.cancel()
        updateVisibleDelayedJob = null
        lastShownTimestamp = 0L
    }

    // Without force, the update waits until 5 seconds after the last shown banner
    private fun delayedUpdateVisible(force: Boolean) {
        // A forced update cancels any pending job and runs at once. An unforced one is scheduled
        // only when none is pending, with delay = lastShownTimestamp − now +
        // minimumBannerVisibleTime; for example, shown at 10000, now 12000 and minimum 5000 give
        // 3000 ms.
        val delay = if (force) {
            updateVisibleDelayedJob?.cancel()
            0L
        } else if (updateVisibleDelayedJob == null) {
            lastShownTimestamp - System.currentTimeMillis() + AdsSettingsImpl.minimumBannerVisibleTime
        } else {
            return
        }

        if (isVisibleValid()) {
            updateVisibleDelayedJob = CallHandler.main(delay, updateVisibleMainThreadAction)
        }
    }

    private val showCurrentMainThreadAction: () -> Unit = { onShownCurrent() }

    @MainThread
    private fun onShownCurrent() {
        var current: AdAgent? = null
        if (activeIndex > -1) {
            current = status[activeIndex]
        }
        if (current == null) {
            activeIndex = -1
            show(activeCallback)
        } else {
            onShown(current)
        }
    }
}
