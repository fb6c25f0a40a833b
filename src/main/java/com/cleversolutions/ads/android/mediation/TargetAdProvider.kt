/*
 * Connects an in-house cross-promotion ad source to the mediation layer. The provider creates
 * banner, interstitial and rewarded agents from MediationInfo. initMain passes debug logging and
 * demo mode to TargetAdManager and starts content loading before reporting the network as
 * initialized. Each agent builds a TargetAdKit from its info, and its constructor throws if the
 * kit alias is empty. Interstitial and rewarded agents hand requests and display to a lazily
 * created ContentInterstitial, while banners use a ContentBanner and draw through a TargetView.
 * Load failures are turned into retry delays chosen from the error code.
 */
package com.cleversolutions.ads.android.mediation

import android.graphics.Bitmap
import androidx.annotation.Keep
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.ads.targetad.AdApp
import com.cleversolutions.ads.targetad.ContentBanner
import com.cleversolutions.ads.targetad.ContentInterstitial
import com.cleversolutions.ads.targetad.ContentManager
import com.cleversolutions.ads.targetad.TargetAdKit
import com.cleversolutions.ads.targetad.TargetAdLogReceiver
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.ads.targetad.views.TargetView
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import java.util.concurrent.Callable

@Keep
class TargetAdProvider : AdProvider, AdsSettings.OptionsListener {
    override fun getVersionAndVerify(): String {
        return "1.0"
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return Banner(info)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return Interstitial(info, AdType.Interstitial)
    }

    override fun initMain(wrapper: NetworkWrapper) {
        // Applies the current debug mode at once, then registers for option changes so that
        // onNativeDebugChanged keeps TargetAdManager.debugLogEnabled in sync.
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)
        TargetAdManager.isDemoAdMode = wrapper.manager.isDemoAdMode
        ContentManager.loadData()
        // Success is reported after loadData returns, and there is no failure path here.
        wrapper.onInitialized(true)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return Interstitial(info, AdType.Rewarded)
    }

    override fun onConsentChanged(consent: Boolean) {

    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {

    }

    override fun onNativeDebugChanged(debug: Boolean) {
        TargetAdManager.debugLogEnabled = debug
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
    }

    /**
     * Serves both interstitial and rewarded formats. adType is passed on to cache preparation, the
     * content handler and the UTM medium built on click.
     */
    class Interstitial(info: MediationInfo, private val adType: AdType) : AdAgent()
            , TargetAdLogReceiver {

        private val kit: TargetAdKit
        private var handler: ContentInterstitial? = null
        private val label: String
        private var isSingleShow: Boolean = false

        init {
            kit = TargetAdKit.create(info)
            // An empty alias aborts construction, so every agent that exists has a non-empty kit
            // alias.
            if (kit.alias.isEmpty()) throw Exception("Empty settings")
            label = info.label
            TargetAdManager.prepareCache(kit, adType)
        }

        override fun getAdType(): AdType {
            return adType
        }

        override fun getNetwork(): AdNetwork {
            return AdNetwork.PSVTarget
        }

        override fun getVersionInfo(): String {
            return ""
        }

        override fun getView(): Any? {
            return null
        }

        override fun disposeAd() {
            super.disposeAd()
            // The field is cleared before dispose runs. If dispose calls back into onAdDisposed,
            // that method then sees a null handler and skips a second super.disposeAd.
            handler?.let {
                handler = null
                it.dispose()
            }
        }

        @MainThread
        fun onAdClicked(app: AdApp) {
            onAdClicked()
            TargetAdManager.openMarket(app.alias, TargetAdManager.getUTMMedium(label, adType, app.getSuffixOrDef()))
        }

        /**
         * Acts only while a handler is attached, so it does nothing after disposeAd has already
         * run.
         */
        fun onAdDisposed() {
            handler?.let {
                handler = null
                super.disposeAd()
            }
        }

        fun onAdFailedToLoad(code: Int, message: String?) {
            disposeAd()
            // The retry delay depends on the code: expired gives 0, early request gives 5, and any
            // other code gives 300 for a single-alias request or -1 otherwise. A network error
            // always gives -1. For example, alias "app1" with CODE_NO_FILL gives 300f, while alias
            // "any" gives -1f.
            onAdFailedToLoad(TargetAdManager.codeToString(code) + " " + message, when (code) {
                TargetAdManager.CODE_EXPIRED -> 0f
                TargetAdManager.CODE_EARLY_REQUEST -> 5f
                else -> if (isSingleShow && code != TargetAdManager.CODE_NETWORK_ERROR) 300f else -1f
            })
        }

        override fun ownLog(message: String) {
            if (TargetAdManager.debugLogEnabled) log(message)
        }

        override fun requestAd(): String? {
            // "any" marks an open request. Any other alias targets one app, which gives failures
            // the longer retry delay.
            isSingleShow = kit.alias != "any"
            // Keeps the same handler across requests and creates one on the first request.
            val hand = handler ?: ContentInterstitial(this, label, adType).also { handler = it }
            hand.request(kit)
            return null
        }

        override fun showAd() {
            // Requires requestAd to have created the handler first; otherwise the !! throws
            // NullPointerException.
            handler!!.showInterstitial(adSettings.mutedAdSounds)
        }
    }

    class Banner(info: MediationInfo) : AdBannerAgent(true)
            , TargetAdLogReceiver {

        private val kit: TargetAdKit
        private var content: ContentBanner? = null
        private var view: TargetView? = null
        private var firstShown = false
        private val label: String

        init {
            kit = TargetAdKit.create(info)
            label = info.label
            if (kit.alias.isEmpty()) throw Exception("Empty settings")
            // A "plug" suffix turns off refreshing and skips cache preparation.
            if (kit.suffix == "plug")
                refreshable = false
            else
                TargetAdManager.prepareCache(kit, AdType.Banner)
        }

        override fun getNetwork(): AdNetwork {
            return AdNetwork.PSVTarget
        }

        override fun getVersionInfo(): String {
            return ""
        }

        override fun getView(): TargetView? {
            return view
        }

        fun setView(view: TargetView?) {
            this.view = view
        }

        @MainThread
        fun clickAction() {
            // Forwards the click to the content and opens the store page of its cached app. The
            // warning is logged both when content is null and when it has no cached app.
            content?.let { cont ->
                cont.onClickAd()
                cont.cachedApp?.let { app ->
                    TargetAdManager.openMarket(app.alias, TargetAdManager.getUTMMedium(label, AdType.Banner, app.getSuffixOrDef()))
                    return
                }
            }
            warning("Click action received but content is NULL.")
        }

        override fun disposeAd() {
            view?.destroy()
            view = null
            content?.let {
                // Dispose errors are logged and swallowed, so view and content are still cleared
                // and super.disposeAd still runs.
                try {
                    it.dispose()
                } catch (ex: Throwable) {
                    ex.logException("TargetAds")
                }
            }
            content = null
            super.disposeAd()
        }

        override fun isAdCached(): Boolean {
            // Records the current size as the loaded size before the base cache check.
            loadedSize = size
            return super.isAdCached()
        }

        fun onAdFailedToLoad(code: Int, message: String) {
            // Only a no-fill on a specific alias disposes the content and gets the 300 delay. For
            // example, CODE_NO_FILL with alias "any" keeps the content and yields -1.
            val canTry = kit.alias != "any" && code == TargetAdManager.CODE_NO_FILL
            if (canTry) disposeAd()
            onAdFailedToLoad(TargetAdManager.codeToString(code) + " " + message, when (code) {
                TargetAdManager.CODE_EXPIRED -> 0f
                TargetAdManager.CODE_EARLY_REQUEST -> 5f
                else -> if (canTry) 300f else -1f
            })
        }

        fun onAdLoaded(appName: String, appIcon: Bitmap?, backgroundImage: Bitmap?) {
            try {
                // Flags the next showAd as the first showing of this content.
                firstShown = true
                val view = view ?: TargetView(CASWeakActivity.instance?.context, this)
                        .also { this.view = it }
                // setContent and onAdLoaded run through CallHandler.awaitMain with a limit of 30.
                // Any exception, including one from the wait, becomes a load failure.
                CallHandler.awaitMain(30, Callable {
                    view.setContent(appName, appIcon, backgroundImage)
                    onAdLoaded()
                })
            } catch (ex: Throwable) {
                ex.logException("TargetAds", "")
                onAdFailedToLoad(ex.localizedMessage)
            }
        }

        override fun onRefreshed() {
            // Tells the content its previous showing finished before the base refresh proceeds.
            content?.onShownDone()
            super.onRefreshed()
        }

        override fun ownLog(message: String) {
            if (TargetAdManager.debugLogEnabled) log(message)
        }

        override fun requestAd(): String? {
            super.requestAd()
            // A banner already cached is reported as loaded at once, without a new content
            // request.
            if (isAdCached()) {
                onAdLoaded()
            } else try {
                val banner = content ?: ContentBanner(this, label).also { this.content = it }
                banner.request(kit)
            } catch (ex: Throwable) {
                ex.logException("TargetAds", "")
                onAdFailedToLoad(ex.localizedMessage)
            }
            return null
        }

        override fun showAd() {
            // Resetting the flag means onFirstShown fires once per onAdLoaded.
            if (firstShown) {
                firstShown = false
                content?.onFirstShown()
            }
            super.showAd()
        }
    }
}
