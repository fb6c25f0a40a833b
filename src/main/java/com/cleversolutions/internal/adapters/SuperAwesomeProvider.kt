/*
 * Connects the SuperAwesome SDK to the CAS mediation framework by creating one agent per ad
 * format, with placement ids read from the mediation info and built-in defaults used when absent.
 * Interstitial and rewarded agents are stored in two maps keyed by placement. The SDK reports
 * their events through one listener, which initMain registers as this provider, and onEvent looks
 * up both maps to route each event to its agent. Banner agents instead listen to their own
 * SABannerAd view and keep only events whose placement matches their zone.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

internal class SuperAwesomeProvider : AdProvider, SAInterface {

    /**
     * A second agent created for the same placement replaces the earlier entry, so only the newest
     * agent receives that placement's events.
     */
    private val interstitialAgents = mutableMapOf<Int, InterstitialAgent>()
    private val rewardedAgents = mutableMapOf<Int, InterstitialAgent>()

    /**
     * A null event returns at once. Load results are always forwarded, but show-time events are
     * dropped unless the agent is active, which lasts from showAd until onAdClosed.
     */
    private fun callBackHandler(agent: InterstitialAgent, event: SAEvent?) {
        when (event ?: return) {
            SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> agent.onAdLoaded()
            SAEvent.adEmpty -> agent.onAdFailedToLoad("No Fill")
            SAEvent.adFailedToLoad -> agent.onAdFailedToLoad("Load failed")
            SAEvent.adFailedToShow -> if (agent.active) agent.showFailed("Fail to show", -1L)
            SAEvent.adShown -> if (agent.active) agent.onAdShown()
            SAEvent.adClicked -> if (agent.active) agent.onAdClicked()
            // onRewarded completes only for rewarded agents.
            SAEvent.adEnded -> if (agent.active) agent.onRewarded()
            SAEvent.adClosed -> if (agent.active) agent.onAdClosed()
            else -> {
            }
        }
    }

    private fun createInterAgent(
        placement: Int,
        isVideo: Boolean,
        rewarded: Boolean,
        isTest: Boolean,
    ): InterstitialAgent {
        val agent = InterstitialAgent(placement, isVideo, rewarded)
        if (rewarded) rewardedAgents[placement] = agent
        else interstitialAgents[placement] = agent
        // Test mode is switched on the SDK class itself, so one demo agent enables it for every
        // placement of that format, video or static.
        if (isTest) {
            if (isVideo) SAVideoAd.enableTestMode()
            else SAInterstitialAd.enableTestMode()
        }
        return agent
    }

    override fun initMain(wrapper: NetworkWrapper) {
        // Register for callbacks
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        // The application comes from the weakly held current activity; if there is no instance or
        // it has been collected, null is passed.
        AwesomeAds.init(CASWeakActivity.instance?.get()?.application, wrapper.settings.debugMode)
        wrapper.onInitializeDelayed()
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return createInterAgent(
            info.getInt("reward_Id", 30479),
            true,
            true,
            info.isDemo()
        )
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // The default 1 selects video; 0 or a negative value selects a static interstitial, and
        // any exception while reading also falls back to static.
        val isVideo = try {
            info.getInt("isInterVideo", 1) > 0
        } catch (ignored: Throwable) {
            false
        }
        return createInterAgent(
            info.getInt("inter_Id", 42397),
            isVideo,
            false,
            info.isDemo()
        )
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(
            info.getInt("banner_Id", 30471),
            info.isDemo()
        )
    }

    // Resolved by reflection to verify that the SDK is present
    override fun getVersionAndVerify(): String {
        // Throws, rather than returning a value, when the SDK class or method is not on the
        // classpath.
        return Class.forName("tv.superawesome.sdk.publisher.SAVersion")
            .getMethod("getSDKVersion")
            .invoke(null) as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        info.setLoadingModeDefault(LoadingNetMode.Default)
    }

    override fun onEvent(placement: Int, event: SAEvent?) {
        // A placement present in both maps gets the same event twice, once for each agent.
        interstitialAgents[placement]?.let { callBackHandler(it, event) }
        rewardedAgents[placement]?.let { callBackHandler(it, event) }
    }

    private class InterstitialAgent(
        val zone: Int,
        val isVideo: Boolean,
        val handleRewarded: Boolean
    ) : AdAgent() {
        /**
         * Set by showAd and cleared by onAdClosed; callBackHandler checks it before forwarding
         * show, click, end and close events.
         */
        var active = false

        init {
            if (zone == 0)
                // A zero placement id is rejected while the agent is being built, so the exception
                // reaches initRewarded or initInterstitial.
                throw Exception("Placement is zero")
        }

        override fun getNetwork(): AdNetwork = AdNetwork.SuperAwesome

        override fun getVersionInfo(): String {
            return SAVersion.getSDKVersion()
        }

        override fun getView(): Any? {
            return null
        }

        override fun isAdReady(): Boolean {
            return if (isVideo) SAVideoAd.hasAdAvailable(zone)
            else SAInterstitialAd.hasAdAvailable(zone)
        }

        override fun onAdClosed() {
            super.onAdClosed()
            active = false
        }

        fun onRewarded() {
            if (handleRewarded) onAdCompleted()
        }

        override fun requestAd(): String? {
            // When the SDK already holds an ad for this zone, success is reported immediately;
            // otherwise the load result arrives later through the provider's onEvent.
            if (isAdReady()) onAdLoaded()
            else if (isVideo) SAVideoAd.load(zone, CASWeakActivity.instance?.get())
            else SAInterstitialAd.load(zone, CASWeakActivity.instance?.get())
            return null
        }

        override fun showAd() {
            active = true
            if (isVideo) {
                // The close-button setting is global on SAVideoAd, so it is set again before each
                // play: rewarded videos play without a close button, plain videos with one.
                if (handleRewarded) SAVideoAd.disableCloseButton()
                else SAVideoAd.enableCloseButton()
                SAVideoAd.play(zone, CASWeakActivity.instance?.get())
            } else SAInterstitialAd.play(zone, CASWeakActivity.instance?.get())
        }
    }

    private class BannerAgent(
        val zone: Int,
        val demo: Boolean
    ) : AdBannerAgent(true), SAInterface {
        /**
         * Drawn once per agent from 1000000 to 1500000 and given to every view this agent creates.
         */
        private val saId: Int
        private var needInit = false
        private var view: SABannerAd? = null
        override fun getView() = view

        init {
            saId = SAUtils.randomNumberBetween(1000000, 1500000)
        }

        override fun getNetwork(): AdNetwork = AdNetwork.SuperAwesome

        override fun getVersionInfo(): String {
            return SAVersion.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            // Both checks must pass: the base class must consider the ad ready, and the current
            // view, if any, must report an ad available.
            return super.isAdReady() && view?.hasAdAvailable() == true
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
        }

        override fun requestAd(): String? {
            // Recorded before the readiness check, so an ad reused without reloading also has the
            // current size.
            loadedSize = size
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The previous view is destroyed before a new one replaces it. needInit then makes the
            // next showAd call play once on the new view.
            destroyMainThread()
            val ad = SABannerAd(CASWeakActivity.instance?.get())
            ad.id = saId
            ad.setListener(this)
            ad.setTestMode(demo)
            ad.setColorTransparent()
            ad.load(zone)
            view = ad
            needInit = true
            return super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            if (needInit) {
                // Both non-null assertions throw if showAd runs with no view or no activity
                // instance.
                view!!.play(CASWeakActivity.instance!!.get())
                needInit = false
            }
        }

        override fun onEvent(placement: Int, event: SAEvent?) {
            // Events for other zones are ignored. Shown and closed events fall through to the log
            // branch.
            if (zone != placement) return
            when (event) {
                SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adFailedToShow -> showFailed("Fail to show", 4000L)
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adClicked -> onAdClicked()
                else -> log("Unknown event: $event")
            }
        }

        override fun onDestroyMainThread(destroyView: Any) {
            // Only SABannerAd views are closed; any other object passed here is ignored.
            if (destroyView is SABannerAd) destroyView.close()
        }
    }
}
