/*
 * Connects the IronSource SDK to the mediation layer, with interstitial and rewarded ads using the
 * SDK's demand-only API and the banner using its regular API. The provider registers itself as the
 * one demand-only listener, so every fullscreen SDK callback arrives here with an instance id and
 * is routed to the agent stored under that id. The banner agent listens for its own events
 * instead. The expected order is prepareSettings (stores the app id), then initMain (starts the
 * SDK and subscribes to settings and activity lifecycle), then the init* methods that create
 * agents.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity
import android.app.Application
import android.os.Bundle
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
import com.cleversolutions.basement.logException
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

class IronSourceProvider : AdProvider, AdsSettings.OptionsListener, ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener, Application.ActivityLifecycleCallbacks {

    /**
     * Set by prepareSettings or initMain. BannerAgent copies whatever value it holds when
     * initBanner runs.
     */
    private var appID: String = ""
    /**
     * Keyed by the instance id read from MediationInfo. SDK callbacks look agents up by the id
     * they receive, and ids with no agent are ignored through the safe call.
     */
    private val interAgents = mutableMapOf<String?, InterstitialAgent>()
    private val rewardedAgents = mutableMapOf<String?, RewardedAgent>()
    /**
     * At most one banner agent exists per provider, because initBanner throws once this is set.
     */
    private var bannerAgent: BannerAgent? = null

    /**
     * Resolves the SDK class by reflection, so the call throws if the SDK is not on the classpath.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.ironsource.mediationsdk.utils.IronSourceUtils")
            .getMethod("getSDKVersion").invoke(null) as String
    }

    /**
     * Writes an app id only when the wrapper has none yet. The value comes from "appId" in info,
     * or from the default given to getString when that key is missing.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        if (wrapper.findAppIDForNetwork(AdNetwork.IronSource).isNullOrEmpty()) {
            appID = info.getString("appId", "YOUR_IRONSOURCE_APP_KEY")
            wrapper.setAppIdForNetwork(AdNetwork.IronSource, appID)
        }
    }

    /**
     * An empty or missing app id ends initialization with a failure and leaves the SDK untouched.
     */
    override fun initMain(wrapper: NetworkWrapper) {
        val appId = wrapper.findAppIDForNetwork(AdNetwork.IronSource)
        if (appId.isNullOrEmpty()) {
            wrapper.onInitialized(false, "Empty App ID")
            return
        }
        appID = appId
        // Both !! operators throw if no activity was ever stored or if it has since been
        // collected.
        val activity = CASWeakActivity.instance!!.get()!!
        // Registered so that pause and resume of the app's activities reach the SDK through
        // onActivityPaused and onActivityResumed.
        activity.application.registerActivityLifecycleCallbacks(this)

        // Init Ads
        IronSource.setISDemandOnlyInterstitialListener(this)
        IronSource.setISDemandOnlyRewardedVideoListener(this)
        IronSource.initISDemandOnly(activity, appId, IronSource.AD_UNIT.INTERSTITIAL,
            IronSource.AD_UNIT.REWARDED_VIDEO)

        // Setup init and event from Settings
        onConsentChanged(wrapper.settings.consent)
        // The current consent and debug values are applied once, and the provider then subscribes
        // to later option changes.
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)

        // Completion is reported through a 2000 ms delayed call rather than from an SDK callback.
        wrapper.onInitializeDelayed(2000L)
    }

    override fun onConsentChanged(consent: Boolean) {
        IronSource.setConsent(consent)
    }

    /**
     * Mute changes are not forwarded to the SDK.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    /**
     * Integration validation runs only when debug is turned on, using the current weak activity,
     * which may be null.
     */
    override fun onNativeDebugChanged(debug: Boolean) {
        IronSource.setAdaptersDebug(debug)
        if (debug)
            IntegrationHelper.validateIntegration(CASWeakActivity.instance?.get())
    }



    // Activity Lifecycle

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * The SDK's own activities, matched by the "com.ironsource.sdk." class name prefix, are not
     * forwarded. Any exception is logged so it does not escape the lifecycle callback.
     */
    override fun onActivityPaused(activity: Activity) {
        try {
            val className = activity.localClassName
            if (!className.startsWith("com.ironsource.sdk."))
                IronSource.onPause(activity)
        } catch (e: Throwable) {
            e.logException(tag = "IronSource")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            val className = activity.localClassName
            if (!className.startsWith("com.ironsource.sdk."))
                IronSource.onResume(activity)
        } catch (e: Throwable) {
            e.logException(tag = "IronSource")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}



    // Fullscreen Ads


    override fun initInterstitial(info: MediationInfo): AdAgent {
        // A missing key gives id "0". A repeated id throws, because callbacks can resolve only one
        // agent per id.
        val id = info.getString("inter_Id", "0")
        if (interAgents.containsKey(id))
            throw Exception("ID $id already exist")
        val agent = InterstitialAgent(id)
        interAgents[id] = agent
        return agent
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val id = info.getString("reward_Id", "0")
        if (rewardedAgents.containsKey(id))
            throw Exception("ID $id already exist")
        val agent = RewardedAgent(id)
        rewardedAgents[id] = agent
        return agent
    }

    /**
     * Translates SDK error codes into load failures. For example, code 1004 reports "No Fill", and
     * 520 reports "No Internet". Codes 506 and 527 pass the SDK message with 120f, and 600 passes
     * it with 10f. A null error has a null code, so it falls to else with a null message.
     */
    private fun onAdLoadFailed(agent: AdAgent, error: IronSourceError?) {
        when (error?.errorCode) {
            // error cannot be null here, because a null error would not match any numeric branch.
            506 -> agent.onAdFailedToLoad(error!!.errorMessage, 120f)
            509, 510, 606, 610, 1004 -> agent.onAdFailedToLoad("No Fill")
            520 -> agent.onAdFailedToLoad("No Internet")
            527 -> agent.onAdFailedToLoad(error!!.errorMessage, 120f)
            600 -> agent.onAdFailedToLoad(error!!.errorMessage, 10f)
            else -> agent.onAdFailedToLoad(error?.errorMessage)
        }
    }

    override fun onInterstitialAdClicked(id: String?) {
        interAgents[id]?.onAdClicked()
    }

    override fun onInterstitialAdClosed(id: String?) {
        interAgents[id]?.onAdClosed()
    }

    override fun onInterstitialAdLoadFailed(id: String?, error: IronSourceError?) {
        interAgents[id]?.let {
            onAdLoadFailed(it, error)
        }
    }

    override fun onInterstitialAdOpened(id: String?) {
        interAgents[id]?.onAdShown()
    }

    override fun onInterstitialAdReady(id: String?) {
        interAgents[id]?.onAdLoaded()
    }

    /**
     * A show failure becomes a warning followed by onAdClosed, the same call a normal close makes.
     */
    override fun onInterstitialAdShowFailed(id: String?, error: IronSourceError?) {
        interAgents[id]?.let {
            it.warning("Show Failed ${error?.errorMessage}")
            it.onAdClosed()
        }
    }

    override fun onRewardedVideoAdClicked(id: String?) {
        rewardedAgents[id]?.onAdClicked()
    }

    override fun onRewardedVideoAdClosed(id: String?) {
        rewardedAgents[id]?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadFailed(id: String?, error: IronSourceError?) {
        rewardedAgents[id]?.let {
            onAdLoadFailed(it, error)
        }
    }

    override fun onRewardedVideoAdLoadSuccess(id: String?) {
        rewardedAgents[id]?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(id: String?) {
        rewardedAgents[id]?.onAdShown()
    }

    /**
     * The reward callback is reported to the agent as completion.
     */
    override fun onRewardedVideoAdRewarded(id: String?) {
        rewardedAgents[id]?.onAdCompleted()
    }

    override fun onRewardedVideoAdShowFailed(id: String?, error: IronSourceError?) {
        rewardedAgents[id]?.let {
            it.warning("Show Failed ${error?.errorMessage}")
            it.onAdClosed()
        }
    }

    // Banners

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // A second call throws instead of replacing the existing agent.
        if (bannerAgent != null)
            throw Exception("Already exist")
        var id: String
        // Any failure while reading the placement falls back to an empty placement id.
        try {
            id = info.getString("banner_Placement", "")
        } catch (t: Throwable) {
            id = ""
        }
        // The activity passed in may be null if the weak reference was cleared, but a missing
        // instance throws.
        return BannerAgent(id, appID, CASWeakActivity.instance!!.get()).also {
            bannerAgent = it
        }
    }

    /**
     * An inner class, so it can reuse the provider's onAdLoadFailed mapping for banner errors.
     */
    private inner class BannerAgent(
        val placementId: String,
        appID: String, activity: Activity?
    ) : AdBannerAgent(false), BannerListener {

        private var view: IronSourceBannerLayout? = null
        /**
         * Width of the last requested banner. requestAd uses it to reuse an already loaded view.
         */
        private var loadedWidth = 0

        /**
         * Starts the SDK's banner unit as soon as the agent is built, using the appID passed to
         * the constructor.
         */
        init {
            IronSource.init(activity, appID, IronSource.AD_UNIT.BANNER)
        }

        fun setView(value: IronSourceBannerLayout?) {
            view = value
        }

        /**
         * Destroys the SDK banner and clears the view before the base cleanup runs. This block is
         * skipped when no view exists.
         */
        override fun disposeAd() {
            getView()?.let {
                IronSource.destroyBanner(it)
                setView(null)
            }
            super.disposeAd()
        }

        override fun getView(): IronSourceBannerLayout? {
            return view
        }


        override fun getNetwork(): AdNetwork {
            return AdNetwork.IronSource
        }

        override fun getVersionInfo(): String {
            return IronSourceUtils.getSDKVersion()
        }

        /**
         * Sizes that are SmartBanner or shorter than 50 are rejected. If the width matches the
         * last request and an ad is ready, loading is reported at once without a new request.
         * Otherwise a new banner is always 50 high. For example, 728x90 becomes ISBannerSize(728,
         * 50), while width 320 uses the SDK's standard BANNER.
         */
        override fun requestAd(): String? {
            if (size == AdSize.SmartBanner || size.h < 50)
                return "NotSupportedSize"
            if (size.w == loadedWidth) {
                // loadedSize is updated on a width match even when the ad is not ready and a fresh
                // load follows.
                loadedSize = size
                if (isAdReady()) {
                    onAdLoaded()
                    return null
                }
            }
            loadedWidth = size.w
            val bannerSize = if (size.w == 320) ISBannerSize.BANNER
            else ISBannerSize(size.w, 50)
            // The old view is destroyed before a new one replaces it. A failure while destroying
            // is logged and does not stop the new load.
            if (getView() != null) {
                try {
                    IronSource.destroyBanner(getView())
                } catch (t: Throwable) {
                    t.logException(tag = "IronSource banner destroy previous")
                }
            }
            // Each new view gets this agent as its listener, so its events reach the overrides
            // below.
            setView(IronSource.createBanner(
                CASWeakActivity.instance?.get(), bannerSize
            ).apply { setBannerListener(this@BannerAgent) })

            IronSource.loadBanner(getView(), placementId)
            // The value returned by the base requestAd becomes this method's result.
            return super.requestAd()
        }

        override fun onBannerAdLoaded() {
            onAdLoaded()
        }

        override fun onBannerAdLoadFailed(error: IronSourceError?) {
            this@IronSourceProvider.onAdLoadFailed(this, error)
        }

        override fun onBannerAdClicked() {
            onAdClicked()
        }

        /**
         * Screen and leave-application events are only logged and do not change agent state.
         */
        override fun onBannerAdScreenPresented() {
            log("ScreenPresented")
        }

        override fun onBannerAdScreenDismissed() {
            log("ScreenDismissed")
        }

        override fun onBannerAdLeftApplication() {
            log("AdLeftApplication")
        }

    }



    /**
     * Loads and shows by demand-only instance id. Readiness requires the SDK's ready flag and the
     * base network check.
     */
    private class InterstitialAgent(id: String) : FullscreenAgent(id) {
        override fun requestAd(): String? {
            IronSource.loadISDemandOnlyInterstitial(id)
            return null
        }

        override fun isAdReady(): Boolean {
            return IronSource.isISDemandOnlyInterstitialReady(id) && super.isAdReady()
        }

        override fun showAd() {
            IronSource.showISDemandOnlyInterstitial(id)
        }
    }

    /**
     * Same pattern as InterstitialAgent, using the SDK's rewarded video calls.
     */
    private class RewardedAgent(id: String) : FullscreenAgent(id) {
        override fun requestAd(): String? {
            IronSource.loadISDemandOnlyRewardedVideo(id)
            return null
        }

        override fun isAdReady(): Boolean {
            return IronSource.isISDemandOnlyRewardedVideoAvailable(id) && super.isAdReady()
        }

        override fun showAd() {
            IronSource.showISDemandOnlyRewardedVideo(id)
        }
    }

    /**
     * The id is fixed at construction, and the matching provider map holds this agent under the
     * same id.
     */
    private abstract class FullscreenAgent(
        val id: String
    ) : AdAgent() {

        init {
            // Rejects an empty id. Because getString defaults to "0", this happens only when info
            // supplies an empty string.
            if (id.isEmpty()) {
                throw Exception("Empty id")
            }
        }


        override fun getNetwork(): AdNetwork {
            return AdNetwork.IronSource
        }

        override fun getView(): Any? {
            return null
        }

        override fun getVersionInfo(): String {
            return IronSourceUtils.getSDKVersion()
        }

        /**
         * The base readiness is network connectivity alone. Both subclasses combine it with the
         * SDK's availability check.
         */
        override fun isAdReady(): Boolean {
            return CallHandler.isNetworkConnected()
        }
    }
}
