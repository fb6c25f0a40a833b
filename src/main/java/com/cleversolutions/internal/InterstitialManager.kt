/*
 * Manages full-screen ads for one AdType across an indexed list of mediation handlers held in
 * status. show stores the caller's callback, validates, and passes this manager as a Callable to
 * CallHandler.awaitMain. call validates again, then shows the first idle handler whose cache is
 * ready and records its index in activeIndex. An activeIndex above -1 means an ad is on screen; it
 * is reset when showing fails or when that handler fails to load. updateStatus handles a single
 * handler, counting skipped handlers and requesting ads for idle ones that have nothing cached.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.CallHandler
import java.util.concurrent.Callable

internal open class InterstitialManager(
        type: AdType,
        settings: IntArray,
        providers: Array<MediationInfoData>,
        parent: MediationManagerImpl?,
        source: AdBaseManager?
) : AdBaseManager(type, settings, providers, parent, source), Callable<Unit> {

    constructor(
            settings: IntArray,
            providers: Array<MediationInfoData>,
            parent: MediationManagerImpl?,
            source: AdBaseManager?
    ) : this(AdType.Interstitial, settings, providers, parent, source)

    /**
     * Builds a manager with no settings, providers, parent or source.
     */
    constructor() : this(AdType.Interstitial, intArrayOf(), emptyArray(), null, null)

    /**
     * The checks run in order and the first match wins, so an empty list is reported even when the
     * manager is also disabled. A failure is logged as a warning and also sent to the show-failed
     * callback.
     */
    private fun validateShowCall(): Boolean {
        val error = when {
            status.isEmpty() -> "Show Failed. Mediation list is empty"
            !enabled -> "Show Failed. Manager is disabled!"
            isVisible() -> "Show Failed. Ad already displayed"
            parent?.paused == true -> "Show Failed. Manager is paused!"
            else -> return true
        }
        warning(error)
        onShowFailedCallback(error)
        return false
    }

    override fun isVisible(): Boolean {
        return activeIndex > -1
    }

    /**
     * Better call this Method to Main thread
     */
    override fun call() {
        // Validation repeats here because call is public and state such as the paused flag may
        // change between show and this call.
        if (!validateShowCall()) return

        activeIndex = -1
        try {
            for (i in status.indices) {
                val handler = status[i]
                // Only handlers that are Idle and report a cached ad are tried. Each failure below
                // moves on to the next index.
                if (handler != null && handler.currStatus == AdStatus.Idle && handler.isAdCached()) {
                    try {
                        if (handler.isAdReady()) {
                            val time = handler.getLastResponseTime()
                            log("Try show. Response seconds: $time", i)
                            analyticsLog("TryShow", i, time)
                            // activeIndex is set before tryShowAd so that isVisible reports true
                            // from this point on and onFailedToLoad can match this handler.
                            activeIndex = i
                            handler.tryShowAd()
                            return
                        }
                        // An ad that is cached but not ready is disposed, and its handler is put
                        // in the error state before the loop continues.
                        log("Show skipped cause Invalid cache.", i)
                        safeDisposeAd(i)
                        handler.message = "Invalid cache"
                        handler.setErrorState()
                        startHandlerIntervals()
                    } catch (e: Throwable) {
                        exception(e, i)
                        // Nothing is shown, so a later handler or the failure callback follows
                        activeIndex = -1
                        safeDisposeAd(i)
                        handler.message = "show failed:" + e.message
                        handler.setErrorState(120000L)
                        startHandlerIntervals()
                    }
                }
            }
        } catch (e: Throwable) {
            exception(e, activeIndex)
            activeIndex = -1
        }
        // activeIndex stays -1 only when nothing was shown, for example when every handler is
        // loading or every one throws. The callback is cleared after reporting No Fill.
        if (activeIndex < 0) {
            log("Show Failed. No Fill")
            analyticsLog("ShowFailed", -1)
            onShowFailedCallback("No Fill")
            activeCallback = null
        }
    }

    override fun show(callback: AdCallback?) {
        activeCallback = callback
        if (!validateShowCall()) return
        CallHandler.awaitMain(30L, this)
    }

    override fun beforeRequest(index: Int) {
        safeDisposeAd(index)
        log("Request", index)
    }

    override fun updateStatus(stack: StackInfo) {
        val handler = status[stack.index]
        if (handler == null) {
            stack.skipped++
            return
        }
        // Loading counts as not ready. FirstStart or Idle with a cache counts as ready, and fires
        // onAdLoaded only for FirstStart. Without a cache, a successful request counts as not
        // ready and a refused one as skipped. Error and Timeout are skipped but also set
        // isWaiting.
        when (handler.currStatus) {
            AdStatus.Loading -> stack.setReadyCurrent(false)
            AdStatus.FirstStart, AdStatus.Idle -> try {
                val notifyWhenLoaded = handler.currStatus === AdStatus.FirstStart
                if (handler.isAdCached()) {
                    stack.setReadyCurrent(true)
                    if (notifyWhenLoaded) handler.onAdLoaded()
                } else if (handler.tryRequestAd()) {
                    stack.setReadyCurrent(false)
                } else {
                    ++stack.skipped
                }
            } catch (e: Throwable) {
                // A throw from the cache check or the request passes 120000L to setErrorState and
                // counts the handler as skipped.
                exception(e, stack.index)
                handler.setErrorState(120000L)
                handler.message = e.message
                ++stack.skipped
            }
            AdStatus.Error, AdStatus.Timeout -> {
                ++stack.skipped
                stack.isWaiting = true
            }
            else -> ++stack.skipped
        }
    }

    override fun onFailedToLoad(handler: AdAgent) {
        super.onFailedToLoad(handler)
        // Visibility is cleared only when the failing handler is the one being shown; failures of
        // other handlers leave activeIndex alone.
        if (activeIndex == handler.index) {
            activeIndex = -1
        }
    }

    override fun onShown(handler: AdAgent) {
        super.onShown(handler)
        analyticsLog("Shown", handler.index)
    }

    override fun onClosed(handler: AdAgent?) {
        super.onClosed(handler)
        if (handler != null) {
            analyticsLog("Closed", handler.index)
        }
    }
}
