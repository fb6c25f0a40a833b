/*
 * Adapts cached ad content to interstitial and rewarded placements. request picks a cache-type
 * bitmask from the kit and finds an AdApp through TargetAdManager.findCache. It then starts
 * loading, and onStateChanged chains video, playable and promo loads until it reports loaded or
 * failed to the adapter. showInterstitial launches an activity for the first ready content type.
 * That activity reaches this object through the static InterstitialBaseActivity.content and drives
 * the view callbacks. cachedApp, cacheType and targetCacheType carry state between these steps, so
 * a request must succeed before a show.
 */
package com.cleversolutions.ads.targetad

import android.content.Intent
import android.os.Build
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.mediation.TargetAdProvider
import com.cleversolutions.ads.targetad.views.InterstitialAdActivity
import com.cleversolutions.ads.targetad.views.InterstitialBaseActivity
import com.cleversolutions.ads.targetad.views.PlayableAdActivity
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException

/**
 * Acts as the observer of one AdApp's caches and as the handler of the activity that shows them,
 * turning both kinds of events into adapter callbacks.
 */
class ContentInterstitial(
    private val adapter: TargetAdProvider.Interstitial,
    private val modelName: String,
    private val adType: AdType
) : ContentViewHandler {

    /**
     * Set only in onViewCreated, once the launched activity exists, and cleared again before each
     * new launch or on dispose.
     */
    private var view: InterstitialBaseActivity? = null
    /**
     * Identifier of the first app found since the last request. A retry that finds that same app
     * again ends in no fill instead of reloading it.
     */
    private var identifier: String? = null
    /**
     * Bitmask of the content types this placement may load and show. It is tested by subset in
     * tryCreateAndShowView.
     */
    private var cacheType = 0
    /**
     * The single content type chosen at show time. onViewCreated uses it to pick the content and
     * the close delay.
     */
    private var targetCacheType = 0
    /**
     * Makes analytics, hit counting and onAdShown happen once per show, even if onOpenedView fires
     * again.
     */
    private var isFirstOpen = false
    /**
     * Armed for each rewarded request and consumed by the first completion, so the reward fires at
     * most once.
     */
    private var wantReward = false
    private var muted = false
    /**
     * True when the kit alias is "any". In that mode hits are not counted, and a failed load
     * retries with a fresh any-kit instead of failing.
     */
    private var findAnyValid = false
    override var cachedApp: AdApp? = null
        private set

    override fun ownLog(message: String) {
        adapter.ownLog(message)
    }

    /**
     * Detaches from the static activity slot only if this handler still owns it, so another
     * placement's pending show is left alone.
     */
    fun dispose() {
        if (InterstitialBaseActivity.content == this) {
            InterstitialBaseActivity.content = null
        }
        this.view?.destroy()
        this.view = null
        adapter.onAdDisposed()
        cachedApp?.freeObserver(this)
    }

    fun request(kit: TargetAdKit) {
        // Clearing the identifier lets a fresh request accept any app, including the one that last
        // failed.
        identifier = null
        requestAgain(kit)
    }

    @Throws(TargetAdException::class)
    @MainThread
    fun showInterstitial(mute: Boolean) {
        muted = mute
        if (cachedApp == null) {
            throw TargetAdException("${adType.name} show failed because App cache is NULL")
        }
        isFirstOpen = true
        val kit: TargetAdKit? = cachedApp?.kit
        if (kit != null) {
            // Tries video first when the kit lists videos and playable second when it lists
            // playables. It then falls back to a video or promo cache that is ready whatever the
            // kit lists.
            if (!kit.video.isNullOrEmpty() && tryCreateAndShowView(CacheType.Video)) {
                return
            }
            if (!kit.playable.isNullOrEmpty() && tryCreateAndShowView(CacheType.Playable)) {
                return
            }
            if (tryCreateAndShowView(CacheType.Video)) {
                return
            } else if (tryCreateAndShowView(CacheType.Promo)) {
                return
            }
            throw TargetAdException("${adType.name} show failed any ready cache not found!")
        }
        throw TargetAdException("${adType.name} show failed cache App or Kit is Null!")
    }

    private fun requestAgain(kit: TargetAdKit) {
        // Only interstitial and rewarded formats can be served, so any other format fails before
        // any cache lookup.
        if (adType != AdType.Interstitial && adType != AdType.Rewarded) {
            adapter.onAdFailedToLoad(
                TargetAdManager.CODE_INTERNAL_ERROR,
                "Banner restriction impracticable for Interstitial"
            )
            return
        }
        // Devices below API 19 are limited to static content.
        val forceStaticOnly: Boolean = Build.VERSION.SDK_INT < 19
        findAnyValid = kit.alias == "any"
        // The previous app may still be delivering state changes, so it is unbound before a new
        // one is chosen.
        cachedApp?.freeObserver(this)
        // The first pass uses the requested kit to choose the mask for the cache lookup. The
        // second pass at the app's own kit narrows it to what that app actually offers.
        if (!selectTypeForKit(kit, findAnyValid, forceStaticOnly)) return
        val app: AdApp?
        val tuple =
            TargetAdManager.findCache(kit, adType, cacheType, adapter)
        app = tuple.first
        cachedApp = app
        if (app == null || app.identifier == identifier) {
            adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, tuple.second)
            return
        }
        if (identifier == null) {
            identifier = cachedApp?.identifier
        }
        val newKit: TargetAdKit? = app.kit
        if (newKit != null) {
            if (!selectTypeForKit(newKit, false, forceStaticOnly)) return
            try {
                when (cacheType) {
                    // Static mode loads only the promo. Playable mode loads the playable when the
                    // kit has one, otherwise video. Every other mode starts with video, and
                    // onStateChanged chains the rest.
                    CacheType.Static -> app.load(CacheType.Promo, this)
                    CacheType.Playable, CacheType.PlayableInter -> app.load(
                        if (!newKit.playable.isNullOrEmpty()) CacheType.Playable else CacheType.Video,
                        this
                    )
                    else -> app.load(CacheType.Video, this)
                }
            } catch (e: Throwable) {
                // A synchronous load failure unbinds the observer so no late state change reaches
                // a request that has already failed.
                app.freeObserver(this)
                logException(e, "TargetAds", "")
                adapter.onAdFailedToLoad(TargetAdManager.CODE_INTERNAL_ERROR, e.localizedMessage)
            }
            return
        }
        adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, tuple.second)
    }

    private fun selectTypeForKit(
        kit: TargetAdKit,
        findAny: Boolean,
        forceStaticOnly: Boolean
    ): Boolean {
        // The order matters: the static check wins over the "any" check. For example, a kit with
        // videos but no playables on API 21 yields VideoAndPromo.
        cacheType = when {
            forceStaticOnly -> {
                CacheType.Static // for old devices all content should be static
            }
            findAny -> CacheType.Everything // Do not want filter any content from ALL kit
            kit.playable.isNullOrEmpty() -> CacheType.VideoAndPromo
            kit.video.isNullOrEmpty() -> CacheType.PlayableInter // only one Playable Ad
            else -> CacheType.VideoAndPlayable // Playable and Video
        }
        // Rewarded requests fail on static-only devices and otherwise drop the promo bit, so
        // static promo content is never shown as a rewarded ad.
        if (adType == AdType.Rewarded) {
            wantReward = true
            if (cacheType == CacheType.Static) {
                adapter.onAdFailedToLoad(
                    TargetAdManager.CODE_NO_FILL,
                    "Inappropriate device for video ads"
                )
                return false
            }
            // Rewarded ads do not use the static promo content
            cacheType = cacheType and CacheType.Promo.inv()
        }
        return true
    }

    /**
     * Runs through CallHandler.self. Load errors unbind the observer and become
     * CODE_INTERNAL_ERROR, as does a missing app.
     */
    private fun startLoadContent(type: Int) {
        CallHandler.self {
            val app = cachedApp
            if (app != null) {
                try {
                    app.load(type, this)
                } catch (e: Throwable) {
                    logException(e, "TargetAds", "")
                    app.freeObserver(this)
                    adapter.onAdFailedToLoad(
                        TargetAdManager.CODE_INTERNAL_ERROR,
                        "Cache $type load failed ${e.localizedMessage}"
                    )
                }
            } else {
                adapter.onAdFailedToLoad(
                    TargetAdManager.CODE_INTERNAL_ERROR,
                    "Cache $type load failed AdApp is null"
                )
            }
        }
    }

    private fun startLoadPlayable() {
        startLoadContent(CacheType.Playable)
    }

    private fun startLoadPromo() {
        startLoadContent(CacheType.Promo)
    }

    private fun startLoadVideo() {
        startLoadContent(CacheType.Video)
    }

    override fun onClosedView() {
        CallHandler.self {
            try {
                // Errors from cleanup are logged and swallowed so that the adapter always receives
                // onAdClosed.
                dispose()
                TargetAdManager.contentData?.removeNotUsedCache()
            } catch (e: Throwable) {
                logException(e, "TargetAds")
            }
            adapter.onAdClosed()
        }
    }

    @MainThread
    override fun onClickedView() {
        val app = cachedApp
        if (app != null) {
            TargetAdManager.analyticsLog(modelName, adType.name, "Click", app.identifier)
            adapter.onAdClicked(app)
        } else {
            adapter.warning("Click received but cache app is NULL.")
        }
        // Non-rewarded ads close on click. Rewarded ads stay open so that the completion, and with
        // it the reward, can still arrive.
        if (adType != AdType.Rewarded) {
            onClosedView()
        }
    }

    override fun onOpenedView() {
        val isFirst = isFirstOpen
        // Reset before any use, so later open events of the same show skip analytics, hit counting
        // and onAdShown.
        isFirstOpen = false
        val app = cachedApp
        if (app != null) {
            if (isFirst) {
                TargetAdManager.analyticsLog(modelName, adType.name, "Shown", app.identifier)
                if (!findAnyValid) {
                    if (adType == AdType.Rewarded) {
                        app.hitsReward++
                    } else {
                        app.hitsInter++
                    }
                }
                // Hit counters are persisted right after each counted show.
                TargetAdManager.contentData?.saveOnDisk()
            }
            // The icon is requested on every open. Its ready state arrives through onStateChanged
            // and is forwarded to the current view.
            app.load(CacheType.Icon, this)
        } else {
            adapter.warning("Open received but cache app is NULL.")
        }
        if (isFirst) adapter.onAdShown()
    }

    override fun onCompletedView() {
        if (wantReward) {
            wantReward = false
            TargetAdManager.analyticsLog(modelName, adType.name, "Complete")
            adapter.onAdCompleted()
        }
    }

    override fun onRestartView() {
        TargetAdManager.analyticsLog(modelName, adType.name, "Restart")
    }

    override fun onStateChanged(cache: CacheObject, message: String?) {
        val app = cachedApp
        if (app != null) {
            when {
                // Network errors and expired content end the load at once, whatever cache type
                // reported them.
                cache.code == CacheObject.NETWORK_ERROR -> {
                    app.freeObserver(this)
                    adapter.onAdFailedToLoad(TargetAdManager.CODE_NETWORK_ERROR, "${cache.getTypeName()} $message")
                }
                cache.code == CacheObject.NOT_LOADED -> {
                    app.freeObserver(this)
                    adapter.onAdFailedToLoad(TargetAdManager.CODE_EXPIRED, message)
                }
                else -> when (cache.type) {
                    CacheType.Icon -> {
                        view?.onIconLoaded(cache, adapter)
                    }
                    CacheType.Promo -> {
                        // A promo that is not ready fails the load only in static mode. In other
                        // modes the promo follows a ready video, so the ad is reported loaded
                        // anyway.
                        if (cacheType == CacheType.Static && !cache.isReady) {
                            app.freeObserver(this)
                            adapter.onAdFailedToLoad(
                                TargetAdManager.CODE_NO_FILL,
                                "Content load ${cache.code} $message"
                            )
                        } else {
                            adapter.onAdLoaded()
                        }
                    }
                    // A ready video is not yet reported as loaded. The chain goes on to the
                    // playable when the kit has one, otherwise to the promo, and their state
                    // changes report the final result.
                    CacheType.Video -> {
                        if (!cache.isReady) {
                            loadCacheFailed()
                        } else {
                            val kit = app.kit
                            if (kit != null && !kit.playable.isNullOrEmpty()) {
                                startLoadPlayable()
                            } else {
                                startLoadPromo()
                            }
                        }
                    }
                    CacheType.Playable -> {
                        if (cache.isReady) {
                            adapter.onAdLoaded()
                        } else {
                            loadCacheFailed()
                        }
                    }
                    else -> {
                        // Other types are not handled
                    }
                }
            }
        } else {
            adapter.warning("Cache state change received but cache app is NULL.")
        }
    }

    private fun loadCacheFailed() {
        // In "any" mode the request is retried later with a fresh any-kit. The identifier kept
        // from the first attempt keeps that first app from being picked again.
        if (findAnyValid) {
            adapter.ownLog("load cache failed and call next request")
            CallHandler.post {
                requestAgain(TargetAdKit.getAny())
            }
        } else {
            cachedApp?.freeObserver(this)
            adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, "")
        }
    }

    @MainThread
    override fun tryCreateAndShowView(cacheType: Int): Boolean {
        // The requested type must be a subset of the allowed mask, and the app's cache for it must
        // be ready.
        if (this.cacheType.and(cacheType) == cacheType && cachedApp != null && cachedApp?.isReady(
                cacheType
            ) == true
        ) {
            val prevType = targetCacheType
            targetCacheType = cacheType
            val lastContent = InterstitialBaseActivity.content
            // Published before the activity starts so that the new activity can find this handler.
            // If the launch fails, the previous owner and target type are restored.
            InterstitialBaseActivity.content = this
            try {
                val activity = CASWeakActivity.instance?.get()
                if (activity != null) {
                    // Playables get their own activity class, while video and promo share the
                    // interstitial activity.
                    val intent = if (cacheType == CacheType.Playable) {
                        Intent(activity, PlayableAdActivity::class.java)
                    } else {
                        Intent(activity, InterstitialAdActivity::class.java)
                    }
                    try {
                        view?.destroy()
                    } catch (e: Throwable) {
                        logException(e, "TargetAds", "Destroy previous View")
                    }
                    view = null
                    activity.startActivity(intent)
                    return true
                }
                // No Activity found, the show operation is cancelled.
                adapter.warning("Activity is NULL on create View")
            } catch (e: Throwable) {
                logException(e, "TargetAds", "Start activity")
            }
            targetCacheType = prevType
            InterstitialBaseActivity.content = lastContent
        }
        return false
    }

    @MainThread
    override fun onViewCreated(handler: InterstitialBaseActivity) {
        view = handler
        val app = cachedApp
        if (app != null) {
            try {
                val timeout =
                    if (wantReward && adType == AdType.Rewarded) {
                        if (targetCacheType == CacheType.Playable)
                            TargetAdManager.delayRewardedPlayableCloseSeconds
                        else
                            TargetAdManager.delayRewardedCloseSeconds
                    } else {
                        TargetAdManager.delayInterstitialCloseSeconds
                    }
                handler.createView(this, app.find(targetCacheType), timeout, muted)
            } catch (e: Throwable) {
                logException(e, "TargetAds", "Create View Failed")
                // Any failure to build the view is treated as a close, so the adapter still gets
                // onAdClosed.
                this.onClosedView()
            }
        } else {
            adapter.warning("View create received but cache app is NULL.")
            this.onClosedView()
        }
    }

}
