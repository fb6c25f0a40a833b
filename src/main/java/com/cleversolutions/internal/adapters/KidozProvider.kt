/*
 * Adapts the Kidoz ad SDK to the mediation provider contract, handing out banner, interstitial and
 * rewarded agents. prepareSettings must fill the app id and token before initMain, which stores
 * the wrapper, applies the debug setting and starts the SDK; the SDK's init callbacks then report
 * through that stored wrapper. The banner agent builds its view lazily on the main thread and
 * turns banner listener events into load results. Each interstitial agent wraps one
 * KidozInterstitial and forwards its events to the base agent callbacks.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.interfaces.SDKEventListener
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView

import java.util.concurrent.Callable

@Suppress("unused")
class KidozProvider : AdProvider, SDKEventListener, AdsSettings.OptionsListener {

    /**
     * Uses reflection, so if the Kidoz SDK class is absent this call throws
     * ClassNotFoundException.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.kidoz.sdk.api.KidozSDK")
                .getMethod("getSDKVersion").invoke(null) as String
    }

    /**
     * Both stay empty until prepareSettings fills them, and initMain refuses to start while either
     * is empty.
     */
    private var appId: String = ""
    private var appToken: String = ""

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // The activity may be null when no weak activity is held; it is passed on unchanged.
        return InterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL,
                CASWeakActivity.instance?.get())
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return InterstitialAgent(KidozInterstitial.AD_TYPE.REWARDED_VIDEO,
                CASWeakActivity.instance?.get())
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Once both values are non-empty, later calls keep them and ignore new mediation info.
        if (appId.isEmpty() || appToken.isEmpty()) {
            appId = info.getString("AppID", "KIDOZ_APP_ID")
            appToken = info.getString("Token", "KIDOZ_APP_TOKEN")
        }
    }

    /**
     * Kept so the SDK's asynchronous init callbacks can report back to the wrapper.
     */
    private var listener: NetworkWrapper? = null

    override fun initMain(wrapper: NetworkWrapper) {
        listener = wrapper
        if (appId.isEmpty() || appToken.isEmpty()) {
            wrapper.onInitialized(false, "App ID or Token Not Found")
            return
        }
        // Applies the current debug mode now, and the registration below keeps SDK logging in step
        // with later option changes.
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)
        // The listener is set before initialize so the init success or error callbacks reach this
        // provider.
        KidozSDK.setSDKListener(this)
        KidozSDK.initialize(CASWeakActivity.instance?.get(), appId, appToken)
    }

    override fun onInitSuccess() {
        listener?.onInitialized(true)
    }

    override fun onInitError(error: String?) {
        // A null error is reported as an empty message.
        listener?.onInitialized(false, error ?: "")
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        KidozSDK.setLoggingEnabled(debug)
    }

    override fun onConsentChanged(consent: Boolean) {}

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    /**
     * Implementing Callable lets CallHandler.awaitMain create the KidozBannerView on the main
     * thread.
     */
    private class BannerAgent : AdBannerAgent(true), KidozBannerListener,
            Callable<KidozBannerView> {

        private var view: KidozBannerView? = null

        override fun getNetwork() = AdNetwork.Kidoz

        override fun getVersionInfo() = KidozSDK.getSDKVersion()

        override fun getView() = view

        fun setView(view: KidozBannerView?) {
            this.view = view
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? KidozBannerView)?.destroy()
        }

        override fun call(): KidozBannerView = KidozSDK
                .getKidozBanner(CASWeakActivity.instance!!.get())

        /**
         * True only from requestAd until the first no-offers or error callback, so each request
         * reports at most one failure from those two callbacks.
         */
        private var isWaitResponse = false

        override fun requestAd(): String? {
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            // For example, 300x250 is rejected because 300 < 320, while 320x50 passes.
            if (size.w < 320 || size.h < 50) return "NotSupportedSize"
            loadedSize = size
            isWaitResponse = true
            // The view is reused across requests; only the first request creates it, attaches this
            // listener and lays it out without showing it.
            val view = this.view ?: CallHandler.awaitMain(30L, this).also {
                this.view = it
                it.setKidozBannerListener(this)
                it.setLayoutWithoutShowing()
            }
            view.load()
            // If the view is already ready right after load, success is reported at once and no
            // error string is returned.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            return super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            view!!.show()
        }

        override fun hideAd() {
            super.hideAd()
            view?.hide()
        }

        /**
         * Refreshing disposes the current view so the next requestAd builds a new one.
         */
        override fun onRefreshed() {
            disposeAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            // Clearing the reference makes the next requestAd create a fresh view.
            view = null
        }

        override fun onBannerViewAdded() {}

        override fun onBannerNoOffers() {
            if (isWaitResponse) {
                isWaitResponse = false
                onAdFailedToLoad("No Fill")
            }
        }

        /**
         * Unlike the failure callbacks, readiness is not gated by isWaitResponse.
         */
        override fun onBannerReady() {
            onAdLoaded()
        }

        override fun onBannerError(error: String?) {
            if (isWaitResponse) {
                isWaitResponse = false
                onAdFailedToLoad(error)
            }
        }

        /**
         * A banner closed by the SDK is reported as a load failure.
         */
        override fun onBannerClose() {
            onAdFailedToLoad("Internal closed", 0.0f)
        }
    }

    private class InterstitialAgent(val type: KidozInterstitial.AD_TYPE, activity: Activity?)
        : AdAgent(), BaseInterstitial.IOnInterstitialEventListener,
            BaseInterstitial.IOnInterstitialRewardedEventListener {

        private val view = KidozInterstitial(activity, type)

        init {
            getView().setOnInterstitialEventListener(this)
            // Only rewarded agents receive reward events, so onAdCompleted can fire only for them.
            if (type === KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
                getView().setOnInterstitialRewardedEventListener(this)
        }

        override fun getNetwork() = AdNetwork.Kidoz

        override fun getVersionInfo() = KidozSDK.getSDKVersion()

        override fun getView() = view

        // Rewarded ads additionally need an active network connection to be shown
        override fun isAdReady(): Boolean = getView().isLoaded &&
                    (type == KidozInterstitial.AD_TYPE.INTERSTITIAL
                            || CallHandler.isNetworkConnected())

        override fun requestAd(): String? {
            // An ad already loaded is reported at once; otherwise the result arrives through
            // onReady, onLoadFailed or onNoOffers.
            if (isAdReady()) onAdLoaded() else getView().loadAd()
            return null
        }

        override fun showAd() {
            getView().show()
        }

        override fun onLoadFailed() {
            onAdFailedToLoad("Load Failed")
        }

        override fun onNoOffers() {
            onAdFailedToLoad("No Fill")
        }

        override fun onReady() {
            onAdLoaded()
        }

        override fun onOpened() {
            onAdShown()
        }

        override fun onClosed() {
            onAdClosed()
        }

        /**
         * Only logged; completion is signalled by onRewardReceived.
         */
        override fun onRewardedStarted() {
            log("Rewarded Started")
        }

        override fun onRewardReceived() {
            onAdCompleted()
        }
    }
}
