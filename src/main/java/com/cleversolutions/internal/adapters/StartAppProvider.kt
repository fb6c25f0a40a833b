/*
 * Adapts the StartApp SDK to the mediation AdProvider contract. prepareSettings captures the
 * application id, and initMain checks it, subscribes to option changes and runs StartApp
 * initialization on the main thread through call() before reporting a delayed initialization.
 * Interstitial and rewarded requests share InterstitialAgent and differ only in the AdMode passed.
 * Banners use BannerAgent, which builds a fresh BannerStandard on the main thread whenever the
 * size changes or no ad is ready. Both agents translate StartApp listener callbacks into the base
 * agent's load, show, close and click events, and map error messages ending in "[204]" to "No
 * Fill".
 */
package com.cleversolutions.internal.adapters

import android.view.View
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.AdsSettings.OptionsListener
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.startapp.android.publish.ads.banner.BannerListener
import com.startapp.android.publish.ads.banner.bannerstandard.BannerStandard
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK
import com.startapp.android.publish.adsCommon.VideoListener
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener
import com.startapp.android.publish.common.model.AdPreferences
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

internal class StartAppProvider : AdProvider, OptionsListener, Callable<Unit> {

    /**
     * Stays empty until prepareSettings fills it, and initMain refuses to initialize while it is
     * still empty.
     */
    private var appId = ""
    /**
     * Kept so call() can read the current consent from the wrapper's settings. It is null until
     * initMain runs.
     */
    private var listener: NetworkWrapper? = null

    /**
     * Reads the SDK version reflectively, so a missing class or field surfaces as an exception to
     * the caller.
     */
    override fun getVersionAndVerify(): String =
        Class.forName("com.startapp.android.publish.GeneratedConstants")
            .getField("INAPP_VERSION")
            .get(null) as String

    @Throws(ExecutionException::class)
    override fun initMain(wrapper: NetworkWrapper) {
        listener = wrapper
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App id is empty")
            return
        }
        // Registering here lets later consent changes reach onConsentChanged.
        wrapper.settings.optionChangedEvent.add(this)
        // Blocks while call() runs on the main thread; a failure there can surface as the declared
        // ExecutionException.
        CallHandler.awaitMain(30L, this)

        StartAppAd.disableSplash()
        StartAppAd.disableAutoInterstitial()

        wrapper.onInitializeDelayed()
    }

    /**
     * Runs on the main thread via awaitMain. Consent is applied before StartAppSDK.init so the SDK
     * starts with the current choice, and a missing consent setting counts as false.
     */
    override fun call() {
        val activity = CASWeakActivity.instance?.get()
        val consent = listener?.settings?.consent == true
        onConsentChanged(consent)
        StartAppSDK.init(activity, appId, false)
    }

    /**
     * Stamps the consent flag with the current time. It is also invoked through the settings event
     * whenever consent changes.
     */
    override fun onConsentChanged(consent: Boolean) {
        StartAppSDK.setUserConsent(CASWeakActivity.instance?.context,
            "pas", System.currentTimeMillis(), consent)
    }

    /**
     * Muting is applied per request in InterstitialAgent.call instead.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {}
    override fun onNativeDebugChanged(debug: Boolean) {}

    /**
     * Only the first non-empty id is kept, so later calls leave appId unchanged.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        if (appId.isEmpty()) {
            appId = info.getString("aplicationID", "ApplicationId")
        }
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent = BannerAgent()
    override fun initInterstitial(info: MediationInfo): AdAgent =
        InterstitialAgent(StartAppAd.AdMode.AUTOMATIC, null)

    override fun initRewarded(info: MediationInfo): AdAgent =
        InterstitialAgent(StartAppAd.AdMode.REWARDED_VIDEO, null)

    private class InterstitialAgent(
        val mode: StartAppAd.AdMode,
        val tag: String?) : AdAgent(), AdEventListener,
        AdDisplayListener, VideoListener, Callable<Unit> {

        // Created in requestAd. Both call() and showAd dereference it with !!, so requestAd must
        // run first.
        private var ad: StartAppAd? = null
        override fun getView(): Any? = null

        // Executed on the main thread from requestAd. Test mode is enabled only in demo, and video
        // is muted when ad sounds are muted. This agent receives the load events.
        override fun call() {
            val preferences = AdPreferences()
            if (isDemo()) {
                preferences.isTestMode = true
            }
            if (adSettings.mutedAdSounds) {
                preferences.muteVideo()
            }
            ad!!.loadAd(mode, preferences, this)
        }

        @Throws(ExecutionException::class)
        override fun requestAd(): String? {
            ad = StartAppAd(CASWeakActivity.instance?.context)
            // Only rewarded ads need the completion callback that drives onAdCompleted.
            if (mode === StartAppAd.AdMode.REWARDED_VIDEO) {
                ad!!.setVideoListener(this)
            }
            CallHandler.awaitMain(30L, this)
            // The result arrives later through onReceiveAd or onFailedToReceiveAd, not through
            // this return value.
            return null
        }

        override fun onVideoCompleted() {
            onAdCompleted()
        }

        override fun showAd() {
            ad!!.showAd(tag, this)
        }

        override fun onReceiveAd(ad: Ad?) {
            onAdLoaded()
        }

        override fun onFailedToReceiveAd(ad: Ad?) {
            if (ad != null) {
                val errorMessage = ad.errorMessage
                // A "[204]" suffix in the error message means no fill
                if (errorMessage != null && errorMessage.endsWith("[204]")) {
                    onAdFailedToLoad("No Fill")
                    return
                }
            }
            // Otherwise the raw error message is reported, which is null when ad is null.
            onAdFailedToLoad(ad?.getErrorMessage())
        }

        override fun adDisplayed(ad: Ad?) {
            onAdShown()
        }

        override fun adHidden(ad: Ad?) {
            onAdClosed()
        }

        override fun adClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun getNetwork(): AdNetwork = AdNetwork.StartApp
        override fun getVersionInfo(): String = "4.4.1"

        override fun adNotDisplayed(ad: Ad?) {
            showFailed(ad?.errorMessage ?: "Unknown error", -1L)
        }
    }

    /**
     * Holds one BannerStandard at a time. call() destroys the previous view's WebView and builds a
     * new view, requestAd wires and loads it while hidden, and showAd reveals it.
     */
    private class BannerAgent : AdBannerAgent(true), BannerListener, Callable<BannerStandard> {
        private var view: BannerStandard? = null
        override fun getNetwork(): AdNetwork = AdNetwork.StartApp
        override fun getVersionInfo(): String = "4.4.1"
        override fun getView(): BannerStandard? = view
        fun setView(view: BannerStandard?) {
            this.view = view
        }

        /**
         * Runs on the main thread. Errors while tearing down the old WebView are only logged, so
         * creating the new banner still proceeds. A held activity is required, otherwise !!
         * throws.
         */
        override fun call(): BannerStandard {
            try {
                view?.let {
                    val webView = it.webView
                    if (webView != null) {
                        webView.onPause()
                        webView.stopLoading()
                        webView.destroy()
                    }
                }
            } catch (e: Throwable) {
                e.logException(tag = "StartApp Banner")
            }
            val preferences = AdPreferences()
            preferences.isTestMode = isDemo()
            return BannerStandard(CASWeakActivity.instance!!.get(), false, preferences)
        }

        override fun hideAd() {
            super.hideAd()
            getView()?.hideBanner()
        }

        override fun requestAd(): String? {
            // For example, a second request for the same size while an ad is ready skips reloading
            // and just reports loaded again.
            if (loadedSize == size && isAdReady()) {
                onAdLoaded()
                return null
            }
            // Recorded before loading so that the next request can compare sizes.
            loadedSize = size
            val bannerView = CallHandler.awaitMain(30L, this)
            bannerView.setBannerListener(this)
            bannerView.loadAd(size.w, size.h)
            // Loaded hidden so that nothing appears until showAd calls showBanner.
            bannerView.hideBanner()
            setView(bannerView)
            return super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            getView()!!.showBanner()
        }

        override fun onReceiveAd(ad: View?) {
            onAdLoaded()
        }

        override fun onFailedToReceiveAd(ad: View?) {
            // Hides the view first so a failed banner is not left on screen.
            getView()?.hideBanner()
            val view = getView()
            if (view != null) {
                val errorMessage = view.errorMessage
                // A "[204]" suffix in the error message means no fill
                if (errorMessage != null && errorMessage.endsWith("[204]")) {
                    onAdFailedToLoad("No Fill")
                    return
                }
            }
            onAdFailedToLoad(getView()?.errorMessage)
        }

        override fun onImpression(ad: View?) {}

        override fun onClick(ad: View?) {
            onAdClicked()
        }

        /**
         * The WebView is destroyed on the main thread and the reference is dropped, so afterwards
         * hideAd and the failure handler skip the view.
         */
        override fun onRefreshed() {
            getView()?.webView?.let { CallHandler.main {
                it.onPause()
                it.stopLoading()
                it.destroy()
            } }
            setView(null)
        }

    }
}
