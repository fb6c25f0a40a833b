/*
 * Bridges the Chartboost SDK into the mediation framework's provider and ad agent contracts.
 * prepareSettings stores the app credentials, then initMain checks the OS level, applies consent,
 * registers this object as the SDK delegate and starts the SDK; didInitialize later reports back
 * through the stored wrapper. Interstitial and rewarded agents are kept in maps keyed by location,
 * because the SDK's delegate callbacks carry only a location string and are routed to the agent
 * that owns it. Banner agents receive their events directly through their own listener, building
 * the SDK banner on the main thread on first request and caching it after a delay.
 */
package com.cleversolutions.internal.adapters

import android.os.Build
import android.widget.RelativeLayout
import com.chartboost.sdk.Banner.BannerSize
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostBanner
import com.chartboost.sdk.ChartboostBannerListener
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Events.ChartboostCacheError
import com.chartboost.sdk.Events.ChartboostCacheEvent
import com.chartboost.sdk.Events.ChartboostClickError
import com.chartboost.sdk.Events.ChartboostClickEvent
import com.chartboost.sdk.Events.ChartboostShowError
import com.chartboost.sdk.Events.ChartboostShowEvent
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import java.util.concurrent.Callable

class ChartboostProvider : ChartboostDelegate(),
    AdProvider, AdsSettings.OptionsListener {

    private var appId = ""
    private var appSignature = ""
    private var listener: NetworkWrapper? = null
    /**
     * Keyed by Chartboost location: a delegate callback reaches its agent only through this
     * lookup, and initInterstitial throws rather than replace an existing entry.
     */
    private val interAgents = mutableMapOf<String, InterstitialAgent>()
    private val rewardAgents = mutableMapOf<String, RewardedAgent>()

    /**
     * A missing key, an empty value or any exception while reading all give "Default"; for example
     * an empty "InterLoc" maps to the "Default" location.
     */
    private fun getLocation(info: MediationInfo, key: String): String {
        return try {
            info.getString(key, "Default").ifEmpty { "Default" }
        } catch (th: Throwable) {
            "Default"
        }
    }

    /**
     * Reflection is used here, so Class.forName throws ClassNotFoundException when the Chartboost
     * class is not on the classpath.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.chartboost.sdk.Chartboost").getMethod("getSDKVersion").invoke(null) as String
    }

    override fun onMuteAdSoundsChanged(mute: Boolean) {
    }

    override fun onConsentChanged(consent: Boolean) {
        // The activity argument is null when no weak activity instance exists; true maps to
        // behavioral YES and false to behavioral NO.
        Chartboost.setPIDataUseConsent(CASWeakActivity.instance?.get(), if (consent)
            Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL
        else
            Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        Chartboost.setLoggingLevel(
            if (debug) CBLogging.Level.ALL else CBLogging.Level.NONE)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Both values are re-read only while either is still empty. The fallback strings are
        // non-empty, so a missing key alone does not reach initMain's "App ID not found" branch.
        if (appId.isEmpty() || appSignature.isEmpty()) {
            appId = info.getString("AppID", "YOUR_CHARTBOOST_APP_ID")
            appSignature = info.getString("AppSignature", "YOUR_CHARTBOOST_APP_SIGNATURE")
        }
    }

    override fun initMain(wrapper: NetworkWrapper) {
        // Below API 21 this returns before the wrapper is stored, so didInitialize has no listener
        // to notify.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            wrapper.onInitialized(false, "Not supported below LOLLIPOP")
            return
        }
        // Kept so didInitialize can report completion after the asynchronous SDK start.
        listener = wrapper
        if (appId.isEmpty() || appSignature.isEmpty()) {
            wrapper.onInitialized(false, "App ID not found")
            return
        }

        // Consent is applied before startWithAppId so the SDK starts with the current setting;
        // later changes arrive through the options listener.
        wrapper.settings.optionChangedEvent.add(this)
        onConsentChanged(wrapper.settings.consent)

        // The delegate must be set before starting so didInitialize and the cache callbacks reach
        // this object.
        Chartboost.setDelegate(this)
        Chartboost.startWithAppId(CASWeakActivity.instance?.context, appId, appSignature)
        onNativeDebugChanged(wrapper.settings.debugMode)

        // The framework is set only when both platform name and version are non-null, and only
        // "Unity" is mapped; other names leave it unset.
        var framework: String? = null
        var frameworkV: String? = null
        wrapper.settings.pluginPlatformName.let{
            if (it != null) {
                wrapper.settings.pluginPlatformVersion?.let {ver->
                    framework = it
                    frameworkV = ver
                }
            }
        }
        if (framework != null) {
            when (framework) {
                "Unity" -> Chartboost.setFramework(
                    Chartboost.CBFramework.CBFrameworkUnity, frameworkV
                )
            }
        }
    }

    /**
     * Banner agents are not registered in a map, since their events come through their own
     * listener, so several may share one location.
     */
    override fun initBanner(info: MediationInfo): AdBannerAgent {
        val location = getLocation(info, "BannerLoc")
        return BannerAgent(location)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        val location = getLocation(info, "InterLoc")
        if (interAgents.containsKey(location))
            throw Exception("Location $location already exist")

        return InterstitialAgent(location).also {
            interAgents[location] = it
        }
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val location = getLocation(info, "RewardedLoc")
        if (rewardAgents.containsKey(location))
            throw Exception("Location $location already exist")

        return RewardedAgent(location).also {
            rewardAgents[location] = it
        }
    }


    override fun didClickInterstitial(location: String?) {
        // A null location returns early, and a location with no registered agent is ignored by the
        // safe call.
        interAgents[location ?: return]?.onAdClicked()
    }

    override fun didCacheInterstitial(location: String?) {
        interAgents[location ?: return]?.onAdLoaded()
    }

    override fun didFailToLoadInterstitial(location: String?, cbImpressionError: CBError.CBImpressionError?) {
        interAgents[location ?: return]?.onAdFailedToLoad(cbImpressionError?.name)
    }

    /**
     * Dismiss and close both report onAdClosed, so one display can produce two close
     * notifications.
     */
    override fun didDismissInterstitial(location: String?) {
        interAgents[location ?: return]?.onAdClosed()
    }

    override fun didCloseInterstitial(location: String?) {
        interAgents[location ?: return]?.onAdClosed()
    }

    override fun didDisplayInterstitial(location: String?) {
        interAgents[location ?: return]?.onAdShown()
    }

    override fun willDisplayInterstitial(location: String?) {
    }

    override fun didCompleteInterstitial(location: String?) {
    }


    override fun didClickRewardedVideo(location: String?) {
        rewardAgents[location ?: return]?.onAdClicked()
    }

    override fun willDisplayVideo(location: String?) {
    }

    override fun didCacheRewardedVideo(location: String?) {
        rewardAgents[location ?: return]?.onAdLoaded()
    }

    override fun didFailToLoadRewardedVideo(location: String?, cbImpressionError: CBError.CBImpressionError?) {
        rewardAgents[location ?: return]?.onAdFailedToLoad(cbImpressionError?.name)
    }

    override fun didDismissRewardedVideo(location: String?) {
        rewardAgents[location ?: return]?.onAdClosed()
    }

    override fun didCloseRewardedVideo(location: String?) {
        rewardAgents[location ?: return]?.onAdClosed()
    }

    override fun didCompleteRewardedVideo(location: String?, reward: Int) {
        // The reward amount is not forwarded; only completion is reported.
        rewardAgents[location ?: return]?.onAdCompleted()
    }

    override fun didDisplayRewardedVideo(location: String?) {
        rewardAgents[location ?: return]?.onAdShown()
    }


    override fun didInitialize() {
        // Auto caching is turned off so ads load only when an agent calls a cache method, then the
        // stored wrapper, if any, gets the delayed initialization callback.
        Chartboost.setAutoCacheAds(false)
        listener?.onInitializeDelayed()
    }


    /**
     * One object acts as the banner listener, as the Callable that builds the SDK banner on the
     * main thread, and as the () -> Unit scheduled to cache it.
     */
    private class BannerAgent(val location: String)
        : AdBannerAgent(true), ChartboostBannerListener,
        () -> Unit, Callable<ChartboostBanner> {

        /**
         * Set when a fresh ad is cached and cleared by showAd, so banner.show runs once per load.
         */
        private var needShow = false
        private var banner: ChartboostBanner? = null
        override fun getNetwork(): AdNetwork = AdNetwork.Chartboost
        override fun getVersionInfo(): String = Chartboost.getSDKVersion()
        /**
         * Built when the agent is constructed, so construction needs a live weak activity or the
         * !! throws.
         */
        private val view = RelativeLayout(CASWeakActivity.instance!!.get())
        override fun getView(): RelativeLayout = view

        override fun call(): ChartboostBanner {
            return ChartboostBanner(
                CASWeakActivity.instance!!.context, location, BannerSize.STANDARD, this
            )
        }

        override fun invoke() {
            cacheBanner()
        }

        fun cacheBanner() {
            banner?.cache()
        }

        override fun onAdCached(cacheEvent: ChartboostCacheEvent?, cacheError: ChartboostCacheError?) {
            if (cacheError == null) {
                // Skipping when already cached avoids a second onAdLoaded for repeated cache
                // callbacks.
                if (!isAdCached) {
                    needShow = true
                    onAdLoaded()
                }
                return
            }
            // Error code 6 means no ad was available
            if (cacheError.code == 6) onAdFailedToLoad("No Fill") else onAdFailedToLoad(cacheError.toString())
        }

        override fun onAdClicked(clickEvent: ChartboostClickEvent?, error: ChartboostClickError?) {
            if (error == null) {
                onAdClicked()
            } else {
                warning("Click failed: $error")
            }
        }

        override fun onAdShown(showEvent: ChartboostShowEvent?, error: ChartboostShowError?) {
            // A show error becomes a load failure only when both the event and error are present
            // and an ad is cached.
            if (error != null && showEvent != null && isAdCached)
                onAdFailedToLoad("Show ${showEvent.location} failed: $error")
        }

        /**
         * The first call builds the banner via awaitMain with 30, fills the container with it,
         * disables auto refresh and schedules cacheBanner after 500; later calls schedule it with
         * delay 0.
         */
        override fun requestAd(): String? {
            loadedSize = size
            // An ad that is already ready is reported at once and no new cache is scheduled.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            var delay = 0L
            if (banner == null) {
                banner = CallHandler.awaitMain(30, this)
                view.addView(banner)
                banner!!.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                )
                banner!!.setAutomaticallyRefreshesContent(false)
                delay = 500L
            }
            CallHandler.main(delay, this)
            return super.requestAd()
        }

        override fun showAd() {
            // Only the first showAd after a load calls banner.show; later calls just defer to the
            // base class.
            if (needShow) {
                needShow = false
                banner!!.show()
            }
            super.showAd()
        }
    }


    private class InterstitialAgent(val location: String) : AdAgent() {
        override fun getNetwork(): AdNetwork = AdNetwork.Chartboost
        override fun getVersionInfo(): String = Chartboost.getSDKVersion()
        override fun getView(): Any? = null
        override fun isAdReady(): Boolean = Chartboost.hasInterstitial(location)

        /**
         * Returns null either way; when nothing is cached, the result arrives later through
         * didCacheInterstitial or didFailToLoadInterstitial for this location.
         */
        override fun requestAd(): String? {
            if (isAdReady())
                onAdLoaded()
            else
                Chartboost.cacheInterstitial(location)
            return null
        }

        override fun showAd() {
            Chartboost.showInterstitial(location)
        }
    }


    private class RewardedAgent(val location: String) : AdAgent() {
        override fun getNetwork(): AdNetwork = AdNetwork.Chartboost
        override fun getVersionInfo(): String = Chartboost.getSDKVersion()
        override fun getView(): Any? = null
        override fun isAdReady(): Boolean = Chartboost.hasRewardedVideo(location)

        /**
         * Same flow as interstitials, with results arriving through didCacheRewardedVideo or
         * didFailToLoadRewardedVideo.
         */
        override fun requestAd(): String? {
            if (isAdReady())
                onAdLoaded()
            else
                Chartboost.cacheRewardedVideo(location)
            return null
        }

        override fun showAd() {
            Chartboost.showRewardedVideo(location)
        }
    }
}
