/*
 * Fills a banner adapter with a cached app's title, icon and promo image. request picks an app
 * through TargetAdManager.findCache and loads its Icon cache with this object as observer;
 * onStateChanged then loads Promo and, once both arrive, hands title and bitmaps to the adapter. A
 * failed icon or promo step posts this object to the next frame, where invoke searches again from
 * the same kit or the "any" kit. The show callbacks log analytics and release the cached app.
 */
package com.cleversolutions.ads.targetad

import android.graphics.Bitmap
import android.text.Html

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.mediation.TargetAdProvider
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException

internal class ContentBanner(
    private val adapter: TargetAdProvider.Banner,
    private val model: String
) : ContentObserver, () -> Unit {

    /**
     * The app whose caches this banner observes; requestAgain swaps it and frees the previous
     * app's observer.
     */
    var cachedApp: AdApp? = null
    /**
     * The first app picked since request; meeting it again ends the retries. Example: A's icon
     * fails, the next frame picks B, B fails, the next picks A again, so the adapter gets no fill.
     */
    private var firstSelect: AdApp? = null
    /**
     * True when the last search used the kit aliased "any"; retries then search any kit, and a
     * show leaves hitsBanner unchanged.
     */
    private var findAnyValid = false

    override fun ownLog(message: String) {
        adapter.ownLog(message)
    }

    fun request(kit: TargetAdKit) {
        firstSelect = null
        requestAgain(kit)
    }

    fun dispose() {
        cachedApp?.freeObserver(this)
    }

    /**
     * Runs a frame after a failed step; with no cached kit there is nothing to retry, so it
     * reports no fill.
     */
    override fun invoke() {
        ownLog("Banner content request next. Is Any $findAnyValid")
        when {
            findAnyValid -> requestAgain(TargetAdKit.getAny())
            cachedApp?.kit != null -> requestAgain(cachedApp!!.kit!!)
            else -> {
                cachedApp?.freeObserver(this)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, "")
            }
        }
    }

    private fun requestAgain(kit: TargetAdKit) {
        findAnyValid = kit.alias == "any"
        val pair = TargetAdManager.findCache(kit, AdType.Banner, CacheType.Static, adapter)
        val oldApp = cachedApp
        val app = pair.first
        if (app != null) {
            cachedApp = app
            // A "plug" kit is shown with its title only, with no image loads and no observer
            // changes.
            if (kit.suffix == "plug") {
                adapter.onAdLoaded(Html.fromHtml(kit.title).toString(), null, null)
                return
            }
            // Only switching to a different app releases the old one's caches; picking the same
            // app keeps them.
            if (oldApp != null && app != oldApp) {
                oldApp.freeObserver(this)
                TargetAdManager.contentData?.removeNotUsedCache()
            }
            if (app != firstSelect) {
                if (firstSelect == null) firstSelect = app
                try {
                    app.load(CacheType.Icon, this)
                    return
                } catch (error: Throwable) {
                    app.freeObserver(CacheType.Icon, this)
                    error.logException("TargetAds")
                }
            }
        }
        adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, pair.second)
    }

    private fun requestNextFrame() {
        CallHandler.post(0L, this)
    }

    fun onClickAd() {
        cachedApp?.also {
            TargetAdManager.analyticsLog(model, "Banner", "Click", it.identifier)
        } ?: adapter.warning("Click received but cache app is NULL.")
    }

    fun onFirstShown() {
        cachedApp?.also {
            TargetAdManager.analyticsLog(model, "Banner", "Shown", it.identifier)
        } ?: adapter.warning("First Show received but cache app is NULL.")
    }

    /**
     * Counts the show unless it came from the "any" kit, then releases the app and saves the
     * updated data.
     */
    fun onShownDone() {
        cachedApp?.also { app ->
            if (!findAnyValid) app.hitsBanner++
            TargetAdManager.contentData?.also {
                app.freeObserver(this)
                it.removeNotUsedCache()
                it.saveOnDisk()
            } ?: adapter.warning("Show Done received but cache app is NULL.")
        } ?: adapter.warning("Show Done received but cache app is NULL.")
    }

    /**
     * Codes are checked before types, so a network error or expired cache on either step ends the
     * request with a failure instead of a retry.
     */
    override fun onStateChanged(cache: CacheObject, message: String?) {
        val app = cachedApp
        if (app == null) {
            adapter.warning("Cache state change received but cache app is NULL.")
            return
        }
        val title = app.kit?.title
        if (title == null) {
            adapter.warning("Cache state change received but cache app Title is NULL.")
            return
        }
        when {
            cache.code == CacheObject.NETWORK_ERROR -> {
                app.freeObserver(this)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_NETWORK_ERROR, cache.getTypeName() + " " + message)
            }
            cache.code == CacheObject.NOT_LOADED -> {
                app.freeObserver(this)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_EXPIRED, cache.getTypeName() + " " + message)
            }
            // Icon loads first; only a ready icon starts Promo, a failed one retries next frame.
            cache.type == CacheType.Icon -> {
                if (cache.isReady) app.load(CacheType.Promo, this)
                else {
                    ownLog("Banner Icon load failed: ${app.alias} ${message}")
                    requestNextFrame()
                }
            }
            // A result needs a ready icon bitmap; the promo bitmap may be null, and the banner
            // then loads with the icon alone.
            cache.type == CacheType.Promo -> {
                val iconCache = app.select(CacheType.Icon)
                if (iconCache.isReady) {
                    val icon = (iconCache.getContent(adapter) as? Bitmap)
                    if (icon != null) {
                        val bitmap: Bitmap? = if (cache.isReady) {
                            (cache.getContent(adapter) as? Bitmap)
                        } else {
                            ownLog("Banner Promo loaded code: ${cache.code} alias ${cachedApp?.alias} $message")
                            null
                        }
                        if (bitmap == null) {
                            ownLog("Banner Promo load failed at path: ${cache.pathOrNull}")
                        }
                        // An adapter exception counts as a failed step and retries on the next
                        // frame.
                        try {
                            adapter.onAdLoaded(Html.fromHtml(title).toString(), icon, bitmap)
                        } catch (error: Throwable) {
                            error.logException("TargetAds")
                            requestNextFrame()
                        }
                    } else {
                        ownLog("Banner Icon load failed at path: ${iconCache.pathOrNull}")
                        requestNextFrame()
                    }
                } else {
                    ownLog("Banner Icon cache not found or not Ready for: ${app.alias}")
                    requestNextFrame()
                }
            }
        }
    }
}
