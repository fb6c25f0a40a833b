/*
 * Connects the Audience Network SDK to the mediation `AdProvider` contract and provides one agent
 * each for banner, interstitial and rewarded ads. `initMain` keeps the wrapper, applies the debug
 * option and subscribes to option changes. It then starts SDK initialization with the provider as
 * its listener, so `onInitialized` can pass the result back to that wrapper. Each agent holds a
 * single SDK ad object that it builds in `requestAd` and loads with itself as the listener. It
 * turns the SDK callbacks into the base agent's events. `disposeAd` destroys that object through
 * `destroyMainThread`, which calls `onDestroyMainThread`, and then drops the reference.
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
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSettings
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.AudienceNetworkAds.InitListener
import com.facebook.ads.AudienceNetworkAds.InitResult
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

internal class FacebookProvider : AdProvider,
    AdsSettings.OptionsListener, InitListener {

    /**
     * Set by `initMain` before SDK initialization starts, so `onInitialized` reports to that
     * wrapper; while it is null the init result is dropped.
     */
    private var listener: NetworkWrapper? = null

    /**
     * Reads the SDK's `VERSION_NAME` through reflection, so `Class.forName` throws when the SDK
     * classes are absent from the app.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.facebook.ads.BuildConfig")
            .getField("VERSION_NAME").get(null) as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {}

    override fun onConsentChanged(consent: Boolean) {}

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    /**
     * Only switches debugging on; a `false` value leaves the SDK debug settings unchanged.
     */
    override fun onNativeDebugChanged(debug: Boolean) {
        if (debug) {
            AdSettings.setDebugBuild(true)
            // Passes a null context when no activity is held.
            AdSettings.turnOnSDKDebugger(CASWeakActivity.instance?.context)
        }
    }

    override fun initMain(wrapper: NetworkWrapper) {
        listener = wrapper
        // Applies the current debug flag once, because `optionChangedEvent` reports only later
        // changes.
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)
        // The `!!` throws if no activity is held, which aborts initialization before the SDK is
        // started.
        AudienceNetworkAds.buildInitSettings(CASWeakActivity.instance!!.context)
            .withInitListener(this)
            .initialize()
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_PlacementID", "YOUR_PLACEMENT_ID"))
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return RewardedAgent(info.getString("reward_PlacementID", "YOUR_PLACEMENT_ID"))
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(info.getString("banner_PlacementID", "YOUR_PLACEMENT_ID"))
    }

    /**
     * A null result counts as a failure and is reported with the message "Internal error".
     */
    override fun onInitialized(result: InitResult?) {
        if (result == null || !result.isSuccess) {
            listener?.onInitialized(false, result?.message ?: "Internal error")
        } else {
            listener?.onInitialized(true)
        }
    }

    private class BannerAgent(val placement: String) : AdBannerAgent(true), AdListener {
        private var view: AdView? = null

        /**
         * An empty placement makes the constructor throw, so `initBanner` throws instead of
         * returning an agent.
         */
        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun getNetwork(): AdNetwork = AdNetwork.Facebook

        override fun getView(): AdView? {
            return view
        }

        fun setView(view: AdView?) {
            this.view = view
        }

        override fun getVersionInfo(): String = "5.9.0"

        override fun isAdReady(): Boolean {
            // Needs both the base readiness and a view that is not invalidated; with no view,
            // `null == false` is false, so the ad is not ready.
            return super.isAdReady() && getView()?.isAdInvalidated == false
        }

        override fun requestAd(): String? {
            // A smart banner is rejected with this code and nothing is loaded.
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            // A ready ad is reported at once only at the size it was loaded at.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The view is reused across requests at one size; it is rebuilt at the height of the
            // size after disposeAd has cleared it or when the size changed.
            var view = getView()
            // A new view is built when none exists or the requested size differs from the last
            // loaded one; an old view is disposed first so it is destroyed and not leaked.
            if (view == null || loadedSize != size) {
                if (view != null) disposeAd()
                // Only two heights exist: a size with `h` 250 gets `BANNER_HEIGHT_90`, and one
                // with `h` 50 gets `BANNER_HEIGHT_50`.
                view = AdView(CASWeakActivity.instance?.get(), placement,
                    if (size.h >= 90) com.facebook.ads.AdSize.BANNER_HEIGHT_90
                    else com.facebook.ads.AdSize.BANNER_HEIGHT_50)
                setView(view)
            }
            loadedSize = size
            // The listener is attached to each load config, so every load reports back to this
            // agent.
            view.loadAd(view.buildLoadAdConfig().withAdListener(this).build())
            return super.requestAd()
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? AdView)?.destroy()
        }

        /**
         * The base cleanup runs first, then the view is destroyed on the main thread. The
         * reference is cleared last so that the next `requestAd` builds a new view.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            setView(null)
        }

        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        override fun onLoggingImpression(ad: Ad?) {}

        override fun onError(ad: Ad?, error: AdError?) {
            // A null error gives a null message to the base failure handler.
            onAdFailedToLoad(error?.errorMessage)
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

    }

    private class InterstitialAgent(val placement: String)
        : AdAgent(), InterstitialAdListener {
        /**
         * Replaced on every `requestAd`; `showAd` and `isAdReady` always act on the most recent
         * one.
         */
        private var view: InterstitialAd? = null

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun getNetwork(): AdNetwork = AdNetwork.Facebook

        override fun getView(): InterstitialAd? {
            return view
        }

        fun setView(view: InterstitialAd?) {
            this.view = view
        }

        override fun getVersionInfo(): String = "5.9.0"

        override fun isAdReady(): Boolean {
            val view = getView()
            // Ready only when the SDK reports the ad as loaded and not invalidated; with no view,
            // it is not ready.
            return view != null && view.isAdLoaded && !view.isAdInvalidated
        }

        override fun requestAd(): String? {
            // Both `!!` operators throw when no activity is held, so no ad object is created.
            val view = InterstitialAd(CASWeakActivity.instance!!.get()!!, placement)
            view.loadAd(view.buildLoadAdConfig().withAdListener(this).build())
            setView(view)
            // A null return reports no immediate error; the load result arrives later through
            // `onAdLoaded` or `onError`.
            return null
        }

        override fun showAd() {
            // Requires an earlier `requestAd`; without a view the `!!` throws.
            getView()!!.show()
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? InterstitialAd)?.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            // Destroys the current ad object on the main thread before the reference is dropped.
            destroyMainThread()
            setView(null)
        }

        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        override fun onLoggingImpression(ad: Ad?) {}

        override fun onError(ad: Ad?, error: AdError?) {
            onAdFailedToLoad(error?.errorMessage)
        }

        override fun onInterstitialDisplayed(ad: Ad?) {
            // The SDK's displayed and dismissed callbacks map directly to shown and closed.
            onAdShown()
        }

        override fun onInterstitialDismissed(ad: Ad?) {
            onAdClosed()
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

    }

    private class RewardedAgent(val placement: String)
        : AdAgent(), RewardedVideoAdListener {
        private var view: RewardedVideoAd? = null

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun getNetwork(): AdNetwork = AdNetwork.Facebook

        override fun getView(): RewardedVideoAd? {
            return view
        }

        fun setView(view: RewardedVideoAd?) {
            this.view = view
        }

        override fun getVersionInfo(): String = "5.9.0"

        override fun isAdReady(): Boolean {
            val view = getView()
            return view != null && view.isAdLoaded && !view.isAdInvalidated
        }

        override fun requestAd(): String? {
            // Both `!!` operators throw when no activity is held, as they do for the interstitial.
            val view = RewardedVideoAd(CASWeakActivity.instance!!.get()!!, placement)
            view.loadAd(view.buildLoadAdConfig().withAdListener(this).build())
            setView(view)
            return null
        }

        override fun showAd() {
            // Requires an earlier `requestAd`; without a view the `!!` throws.
            getView()!!.show()
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? RewardedVideoAd)?.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            setView(null)
        }

        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        // The impression is the only opened report of a rewarded video
        override fun onLoggingImpression(ad: Ad?) = onAdShown()

        override fun onError(ad: Ad?, error: AdError?) {
            onAdFailedToLoad(error?.errorMessage)
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onRewardedVideoClosed() {
            onAdClosed()
        }

        override fun onRewardedVideoCompleted() {
            // Completion is reported on its own, separately from closing, so the base agent can
            // tell a finished video from one closed early.
            onAdCompleted()
        }

    }

}
