/*
 * Connects the Unity Ads SDK to the mediation framework. UnityAdsProvider reads the game ID,
 * initializes the SDK and forwards debug and consent changes to it. BannerAgent owns one
 * BannerView per requested size, while interstitial and rewarded placements share
 * InterstitialAgent, which checks the placement state and otherwise waits for SDK callbacks behind
 * a 4-second no-fill timeout. prepareSettings must run before initMain, since initMain fails while
 * gameID is empty. The provider keeps the last SDK error so that a failed interstitial load can
 * report it through handlerError.
 */
package com.cleversolutions.internal.adapters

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
import com.cleversolutions.basement.CallJob
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.lang.reflect.InvocationTargetException

class UnityAdsProvider : AdProvider, IUnityAdsListener, AdsSettings.OptionsListener {

    @Throws(ClassNotFoundException::class, IllegalAccessException::class,
            NoSuchMethodException::class, InvocationTargetException::class)
    /**
     * Loads UnityAds by name and invokes its static getVersion with a null receiver, so an absent
     * SDK class or method surfaces as one of the declared reflection exceptions.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.unity3d.ads.UnityAds")
                .getMethod("getVersion").invoke(null) as String
    }

    /**
     * Set in initMain; until then the SDK callbacks below log nothing.
     */
    private var listener: NetworkWrapper? = null
    private var gameID = ""
    /**
     * Written by onUnityAdsError and read and cleared by handlerError, and shared by every
     * InterstitialAgent because they are inner classes of this provider.
     */
    private var lastErrorMessage: String? = null
    private var lastErrorState: UnityAds.UnityAdsError? = null

    /**
     * With no stored message it returns "No Fill"; otherwise it joins the state name and message
     * with ": " and clears both, so each error is reported once, and a null state with message "x"
     * yields "null: x".
     */
    fun handlerError(): String {
        return if (lastErrorMessage == null) "No Fill"
        else ("${lastErrorState?.name}: ${lastErrorMessage}").also {
            lastErrorState = null
            lastErrorMessage = null
        }
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(info.getString("banner_PlacementID", "banner"))
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_PlacementID", "video"))
    }

    /**
     * Rewarded reuses InterstitialAgent, differing only in placement key and default.
     */
    override fun initRewarded(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("reward_PlacementID", "rewardedVideo"))
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Keeps the first game ID read; later calls leave it unchanged.
        if (gameID.isEmpty())
            gameID = info.getString("GameID", "YOUR_GAME_ID")
    }

    override fun initMain(wrapper: NetworkWrapper) {
        listener = wrapper
        if (gameID.isEmpty()) {
            wrapper.onInitialized(false, "Game ID Not Found")
        } else if (!UnityAds.isSupported()) {
            wrapper.onInitialized(false, "Not supported for API")
        } else {
            // Registers for option changes, then pushes the current debug and consent values so
            // the SDK starts with them before initialize runs.
            wrapper.settings.optionChangedEvent.add(this)
            onNativeDebugChanged(wrapper.settings.debugMode)
            onConsentChanged(wrapper.settings.consent)
            // Demo ad mode is passed as the SDK test mode.
            UnityAds.initialize(CASWeakActivity.instance?.get(), gameID, this,
                    wrapper.manager.isDemoAdMode, true)
            wrapper.onInitializeDelayed()
        }
    }

    override fun onUnityAdsStart(placementId: String?) {
        listener?.log("Ads start placement: $placementId")
    }

    override fun onUnityAdsReady(placementId: String?) {
        listener?.log("Ads Ready placement: $placementId")
    }

    override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {
        listener?.log("Ads finish placement: $placementId state: ${result?.name}")
    }

    /**
     * Logged and also stored for handlerError, which InterstitialAgent calls when a load ends in
     * ERROR.
     */
    override fun onUnityAdsError(unityAdsError: UnityAds.UnityAdsError?, message: String?) {
        listener?.log("Ads error: ${unityAdsError?.name}: $message")
        lastErrorMessage = message
        lastErrorState = unityAdsError
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        UnityAds.setDebugMode(debug)
    }

    /**
     * Consent is written as Unity metadata under "gdpr.consent" and committed at once.
     */
    override fun onConsentChanged(consent: Boolean) {
        MetaData(CASWeakActivity.instance?.context).apply {
            set("gdpr.consent", consent)
            commit()
        }
    }

    override fun onMuteAdSoundsChanged(mute: Boolean) {
    }

    private class BannerAgent(val placement: String) : AdBannerAgent(true), BannerView.IListener {

        private var view: BannerView? = null

        override fun getView(): BannerView? = view

        override fun getNetwork(): AdNetwork = AdNetwork.Unity

        override fun getVersionInfo(): String = UnityAds.getVersion()

        override fun requestAd(): String? {
            // SmartBanner is refused by returning the error text instead of loading.
            if (size == AdSize.SmartBanner)
                return "Not supported size"
            // A size change or a missing view needs a new BannerView, so the old one is destroyed
            // first. With the same size and an ad already loaded, success is reported at once.
            if (size != loadedSize || view == null) {
                // Create new banner view
                disposeAd()
                // Recording the size here lets the next request with the same size reuse this
                // view.
                loadedSize = size
                val newView = BannerView(CASWeakActivity.instance?.get(), placement,
                        UnityBannerSize(size.w, size.h))
                view = newView
                newView.setListener(this)
            } else if (isAdReady()) {
                onAdLoaded()
                return null
            }

            view?.load()
            // Returns whatever the base request yields after the load has started.
            return super.requestAd()
        }

        /**
         * Destroys the SDK view and drops the reference, so the next requestAd builds a new one.
         */
        override fun disposeAd() {
            view?.destroy()
            view = null
            super.disposeAd()
        }

        override fun onBannerLoaded(view: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerClick(view: BannerView?) {
            onAdClicked()
        }

        /**
         * NO_FILL fails with no second argument; WebView errors and all other or null error info
         * pass 120f, and null info yields "null: null".
         */
        override fun onBannerFailedToLoad(bannerView: BannerView?, bannerErrorInfo: BannerErrorInfo?) {
            if (bannerErrorInfo != null) {
                when (bannerErrorInfo.errorCode) {
                    BannerErrorCode.NO_FILL -> {
                        onAdFailedToLoad("No Fill")
                        return
                    }
                    BannerErrorCode.WEBVIEW_ERROR -> {
                        onAdFailedToLoad("WebView error: ${bannerErrorInfo.errorMessage}", 120f)
                        return
                    }
                    else -> {
                    }
                }
            }
            onAdFailedToLoad("${bannerErrorInfo?.errorCode?.name}: ${bannerErrorInfo?.errorMessage}", 120f)

        }

        override fun onBannerLeftApplication(view: BannerView?) {}

        init {
            // An empty placement makes construction throw, so initBanner fails for it.
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

    }

    private inner class InterstitialAgent(val placement: String) : AdAgent(), IUnityAdsListener {

        override fun isAdReady(): Boolean = UnityAds.isReady(placement)

        override fun getNetwork(): AdNetwork = AdNetwork.Unity

        override fun getVersionInfo(): String = UnityAds.getVersion()

        override fun getView(): Any? = null

        /**
         * Pending 4-second timeout job, cancelled by onUnityAdsReady or an ERROR finish.
         */
        private var requestAction: CallJob? = null

        /**
         * Adds the listener again because disposeAd removed it. A placement already READY or
         * DISABLED resolves at once; any other state starts the timeout and a load.
         */
        override fun requestAd(): String? {
            UnityAds.addListener(this)
            when (UnityAds.getPlacementState(placement)) {
                UnityAds.PlacementState.READY -> {
                    onAdLoaded()
                    return null
                }
                UnityAds.PlacementState.DISABLED -> {
                    onAdFailedToLoad("Disabled")
                    return null
                }
                else -> {
                }
            }

            // If onUnityAdsReady for this placement does not arrive within 4000 ms, the request
            // fails with "No Fill".
            requestAction = CallHandler.post(4000L) {
                onAdFailedToLoad("No Fill")
            }

            UnityAds.load(placement)
            return null
        }

        override fun onUnityAdsStart(placementId: String?) {
            if (placement == placementId)
                onAdShown()
        }

        override fun onUnityAdsReady(placementId: String?) {
            if (placement == placementId) {
                requestAction?.cancel()
                requestAction = null
                onAdLoaded()
            }
        }

        override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {
            if (placement == placementId) {
                // A null result returns without reporting anything.
                when (result ?: return) {
                    // SKIPPED closes without onAdCompleted, so no completion is reported.
                    UnityAds.FinishState.SKIPPED -> {
                        onAdClosed()
                    }
                    UnityAds.FinishState.ERROR -> {
                        requestAction?.cancel()
                        requestAction = null
                        // An ERROR while shown counts as a show failure; otherwise it is a load
                        // failure carrying the provider's last SDK error.
                        if (isVisible())
                            showFailed("Show Failed", -1L)
                        else onAdFailedToLoad(handlerError())
                    }
                    // Completion is reported before the close.
                    UnityAds.FinishState.COMPLETED -> {
                        onAdCompleted()
                        onAdClosed()
                    }
                }
            }
        }

        /**
         * Left empty; SDK errors are recorded by the provider's own listener.
         */
        override fun onUnityAdsError(unityAdsError: UnityAds.UnityAdsError?, message: String?) {
        }

        override fun showAd() {
            // The !! throws if no weak activity holder exists.
            UnityAds.show(CASWeakActivity.instance!!.get(), placement)
        }

        override fun disposeAd() {
            // A disposed agent may be dropped, so the SDK lets it go until its next request
            UnityAds.removeListener(this)
            super.disposeAd()
        }

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
            // Every agent hears every placement's callbacks, so each handler checks placementId
            // against its own placement. disposeAd stops that and requestAd starts it again.
            UnityAds.addListener(this)
        }

    }

}
