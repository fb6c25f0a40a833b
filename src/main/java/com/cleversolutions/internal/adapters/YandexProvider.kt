/*
 * Adapts the Yandex mobile ads SDK to the mediation AdProvider contract. The provider reads the
 * SDK version reflectively, forwards debug and consent settings to MobileAds, and builds one agent
 * per ad format from ids in MediationInfo. Each agent creates its SDK object in requestAd,
 * registers for the SDK's callbacks, and translates them into the base agent's onAdLoaded,
 * onAdFailedToLoad, onAdShown, onAdClicked, onAdClosed and onAdCompleted. Every agent keeps its
 * current SDK object in a private view field: disposeAd calls destroyMainThread before clearing
 * it, and onDestroyMainThread destroys only objects of the agent's own SDK type. Requests
 * force-unwrap CASWeakActivity.instance, so an activity must be registered before any ad is
 * requested.
 */
package com.cleversolutions.internal.adapters

import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.yandex.mobile.ads.AdEventListener
import com.yandex.mobile.ads.AdRequest
import com.yandex.mobile.ads.AdRequestError
import com.yandex.mobile.ads.AdView
import com.yandex.mobile.ads.InterstitialAd
import com.yandex.mobile.ads.InterstitialEventListener
import com.yandex.mobile.ads.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

class YandexProvider : AdProvider, AdsSettings.OptionsListener {

    /**
     * Resolving MobileAds and getLibraryVersion by reflection throws when the SDK is absent from
     * the classpath, so the returned version also serves as a presence check.
     */
    override fun getVersionAndVerify(): String =
        Class.forName("com.yandex.mobile.ads.MobileAds")
            .getMethod("getLibraryVersion").invoke(null) as String

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        info.setLoadingModeDefault(LoadingNetMode.SingleCache)
    }

    /**
     * Logging and consent are pushed to the SDK before this provider subscribes to option changes,
     * and initialization is reported as successful synchronously, without awaiting any SDK call.
     */
    override fun initMain(wrapper: NetworkWrapper) {
        // Logging is only ever switched on here; with debugMode false nothing is sent, and the SDK
        // keeps its own default.
        if (wrapper.settings.debugMode) {
            onNativeDebugChanged(true)
        }
        onConsentChanged(wrapper.settings.consent)
        // Subscribing routes later option changes to onNativeDebugChanged and onConsentChanged
        // below.
        wrapper.settings.optionChangedEvent.add(this)
        wrapper.onInitialized(true)
    }

    /**
     * Mute requests are ignored and nothing is forwarded to the SDK.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) = Unit

    override fun onNativeDebugChanged(debug: Boolean) {
        MobileAds.enableLogging(debug)
    }

    override fun onConsentChanged(consent: Boolean) {
        MobileAds.setUserConsent(consent)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // The demo block id is used only when "banner_id" is absent; an explicitly empty value
        // still reaches BannerAgent, whose init throws.
        val block = info.getString("banner_id", "R-M-DEMO-320x50-app_install")
        return BannerAgent(block)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // In demo mode the block id follows the current orientation: landscape selects
        // "R-M-DEMO-480x320" and any other orientation the portrait id. Outside demo mode a
        // missing "inter_id" yields "", which InterstitialAgent rejects by throwing.
        val placement = if (info.isDemo()) {
            if (CASWeakActivity.instance!!.context.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
            ) "R-M-DEMO-480x320" else "R-M-DEMO-320x480"
        } else info.getString("inter_id", "")
        return InterstitialAgent(placement)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val block = info.getString("reward_id", "R-M-DEMO-rewarded-client-side-rtb")
        return RewardedAgent(block)
    }

    private class BannerAgent(val placement: String) :
        AdBannerAgent(false), AdEventListener {

        /**
         * Holds the current AdView; each fresh load destroys the previous one and replaces it.
         */
        private var view: AdView? = null

        init {
            // Throwing makes the init* factory fail instead of returning an agent with no block
            // id.
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun getNetwork(): AdNetwork = AdNetwork.Yandex

        override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

        override fun getView(): AdView? = view

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        /**
         * Returns "NotSupportedSize" for SmartBanner without loading anything. An already ready ad
         * is re-reported as loaded and null is returned; otherwise a new AdView starts loading and
         * the base result is returned.
         */
        override fun requestAd(): String? {
            if (size == AdSize.SmartBanner) {
                return "NotSupportedSize"
            }
            if (isAdReady()) {
                onAdLoaded()
            } else {
                // The size is recorded before loading, so loadedSize reflects what this request
                // asked for.
                loadedSize = size
                try {
                    // A failure while destroying the old view is logged and swallowed, so the
                    // replacement view is still built.
                    view?.destroy()
                } catch (e: Throwable) {
                    e.logException(message = "Yandex destroy")
                }
                view = AdView(CASWeakActivity.instance!!.context).apply {
                    setBlockId(placement)
                    // For example, 320x50 maps to the fixed BANNER_320x50, while 300x250 goes
                    // through flexibleSize(300, 250).
                    if (size.w == 320 && size.h == 50) {
                        setAdSize(com.yandex.mobile.ads.AdSize.BANNER_320x50)
                    } else setAdSize(com.yandex.mobile.ads.AdSize.flexibleSize(size.w, size.h))
                    setAdEventListener(this@BannerAgent)
                    setBackgroundColor(Color.TRANSPARENT)
                    setAutoRefreshEnabled(true)
                    loadAd(AdRequest.builder().build())
                }
                return super.requestAd()
            }
            return null
        }

        /**
         * The safe cast skips anything that is not an AdView.
         */
        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? AdView)?.destroy()
        }

        override fun hideAd() {
            // The pause here pairs with the resume in onAdShown, so the banner only runs while
            // shown.
            view?.pause()
            super.hideAd()
        }

        override fun onAdClosed() = Unit

        override fun onAdOpened() = Unit

        override fun onAdShown() {
            super.onAdShown()
            view?.resume()
        }

        /**
         * Leaving the application is counted as a click.
         */
        override fun onAdLeftApplication() = onAdClicked()

        override fun onAdFailedToLoad(error: AdRequestError) {
            // Error code 4 is reported as "No Fill"; every other code passes the SDK's description
            // through.
            if (error.code == 4) onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(error.description)
        }

        override fun onAdLoaded() {
            // The WebView layout is adjusted before the base class is notified of the load; this
            // also runs when requestAd re-reports a ready ad.
            view?.run {
                fixWebView()
            }
            super.onAdLoaded()
        }

        // Stops centering the first WebView child inside the banner container
        private fun View.fixWebView() {
            // Only direct children are scanned, and the loop stops at the first WebView. When that
            // WebView's params are not RelativeLayout.LayoutParams, nothing changes; reassigning
            // layoutParams makes the view pick up the removed rule.
            if (this is ViewGroup) {
                var index = 0
                while (index < childCount) {
                    val child = getChildAt(index)
                    if (child is WebView) {
                        val params = child.layoutParams
                        if (params is RelativeLayout.LayoutParams) {
                            params.removeRule(RelativeLayout.CENTER_IN_PARENT)
                            child.layoutParams = params
                        }
                        break
                    }
                    index++
                }
            }
        }
    }

    private class InterstitialAgent(val placement: String) :
        AdAgent(), InterstitialEventListener {

        private var view: InterstitialAd? = null

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun getNetwork(): AdNetwork = AdNetwork.Yandex

        override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

        override fun getView(): InterstitialAd? = view

        /**
         * Both a loaded ad and network connectivity are required, so a loaded ad counts as not
         * ready while offline.
         */
        override fun isAdReady(): Boolean {
            return view?.isLoaded == true && CallHandler.isNetworkConnected()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        /**
         * Returns null at once; the outcome arrives later through onInterstitialLoaded or
         * onInterstitialFailedToLoad.
         */
        override fun requestAd(): String? {
            view = InterstitialAd(CASWeakActivity.instance!!.context).apply {
                setBlockId(placement)
                setInterstitialEventListener(this@InterstitialAgent)
                loadAd(AdRequest.builder().build())
            }
            return null
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? InterstitialAd)?.destroy()
        }

        override fun showAd() {
            // Relies on requestAd having set view; calling it before any request throws
            // NullPointerException.
            view!!.show()
        }

        override fun onInterstitialLoaded() = onAdLoaded()

        /**
         * A null error is reported as "Unknown error", and code 4 as "No Fill".
         */
        override fun onInterstitialFailedToLoad(error: AdRequestError?) {
            if (error != null) {
                if (error.code == 4) onAdFailedToLoad("No Fill")
                else onAdFailedToLoad(error.description)
            } else onAdFailedToLoad("Unknown error")
        }

        override fun onAdLeftApplication() = onAdClicked()

        override fun onInterstitialShown() = onAdShown()

        override fun onInterstitialDismissed() = onAdClosed()

        /**
         * Opening is ignored; the shown state comes from onInterstitialShown instead.
         */
        override fun onAdOpened() = Unit
    }

    /**
     * Uses an anonymous listener, so calls inside it that share a name with listener methods are
     * qualified with this@RewardedAgent to reach the agent's base methods rather than recurse into
     * the listener.
     */
    private class RewardedAgent(val placement: String) : AdAgent() {

        private var view: RewardedAd? = null

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun getNetwork(): AdNetwork = AdNetwork.Yandex

        override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

        override fun getView(): RewardedAd? = view

        override fun isAdReady(): Boolean {
            return view?.isLoaded == true && CallHandler.isNetworkConnected()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        override fun requestAd(): String? {
            view = RewardedAd(CASWeakActivity.instance!!.context).apply {
                setBlockId(placement)
                setRewardedAdEventListener(object : RewardedAdEventListener {

                    override fun onAdLoaded() = this@RewardedAgent.onAdLoaded()

                    override fun onAdFailedToLoad(error: AdRequestError?) {
                        if (error != null) {
                            if (error.code == 4) this@RewardedAgent.onAdFailedToLoad("No Fill")
                            else this@RewardedAgent.onAdFailedToLoad(error.description)
                        } else this@RewardedAgent.onAdFailedToLoad("Unknown error")
                    }

                    override fun onAdLeftApplication() = onAdClicked()

                    override fun onAdShown() = this@RewardedAgent.onAdShown()

                    override fun onAdOpened() = Unit

                    // Only onAdDismissed reports the close, so closing is signalled once.
                    override fun onAdClosed() = Unit
                    override fun onAdDismissed() = this@RewardedAgent.onAdClosed()

                    // The Reward payload is not read; any reward marks the ad as completed.
                    override fun onRewarded(reward: Reward) = onAdCompleted()
                })
                loadAd(AdRequest.builder().build())
            }
            return null
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? RewardedAd)?.destroy()
        }

        override fun showAd() {
            view!!.show()
        }
    }
}
