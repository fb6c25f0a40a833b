/*
 * Connects the AdColony SDK to the mediation layer's provider and agent contracts. prepareSettings
 * runs per mediation entry first, gathering non-empty zone IDs into allZones and keeping the first
 * non-empty app ID. initMain then refuses to start without both, subscribes to option changes and
 * configures AdColony with every collected zone. Each agent wraps one zone and owns a listener
 * that forwards SDK events only when the callback's zone matches its own. Rewards reach the
 * provider itself, which finds the rewarded agent registered for that zone.
 */
package com.cleversolutions.internal.adapters

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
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

/**
 * The provider is also the SDK's single reward listener, so rewards for every zone pass through
 * onReward here.
 */
class AdColonyProvider : AdProvider, AdsSettings.OptionsListener, AdColonyRewardListener {

    /**
     * Filled by MediationInfo.parse; an empty string means the field is unset and is skipped when
     * zones are collected.
     */
    private data class AdColonyParams(
        var appId: String = "",
        var banner_Id: String = "",
        var inter_Id: String = "",
        var reward_Id: String = ""
    )

    private val demoApp = AdColonyParams(
        appId = "ADCOLONY_DEMO_APP_ID",
        banner_Id = "ADCOLONY_DEMO_BANNER_ZONE_ID",
        inter_Id = "ADCOLONY_DEMO_INTER_ZONE_ID",
        reward_Id = "ADCOLONY_DEMO_REWARD_ZONE_ID"
    )

    /**
     * A set, so a zone named by several entries or formats is passed to AdColony.configure only
     * once.
     */
    private val allZones = HashSet<String>()
    /**
     * Only the first non-empty app ID is kept; later entries cannot replace it.
     */
    private var appId = ""

    override fun getVersionAndVerify(): String {
        // Throws ClassNotFoundException when the AdColony SDK is not on the classpath, which is
        // how the SDK's presence is verified.
        return Class.forName("com.adcolony.sdk.AdColony").`package`!!.implementationVersion
    }

    override fun initMain(wrapper: NetworkWrapper) {
        // Both checks depend on prepareSettings having run beforehand for at least one entry.
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not found")
            return
        }
        if (allZones.isEmpty()) {
            wrapper.onInitialized(false, "Have no zones")
            return
        }
        // Registering here routes later consent changes to onConsentChanged.
        wrapper.settings.optionChangedEvent.add(this)
        val appOptions = createAppOptions(
            wrapper.settings.consent, wrapper.manager.isDemoAdMode()
        )
        // Needs an activity held by CASWeakActivity; the non-null assertion throws when none is
        // held.
        AdColony.configure(
            CASWeakActivity.instance!!.get(),
            appOptions,
            appId,
            *allZones.toTypedArray()
        )
        // Set once for all zones; onReward dispatches by zone ID.
        AdColony.setRewardListener(this)
        wrapper.onInitializeDelayed()
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(info.getString("banner_Id", demoApp.banner_Id))
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_Id", demoApp.inter_Id), false)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val zoneId = info.getString("reward_Id", demoApp.reward_Id)
        // Rewards are matched to agents by zone ID, so a second rewarded agent on the same zone is
        // refused with an exception.
        if (rewardedAgents.containsKey(zoneId)) throw Exception("Placement already exist")
        val agent = InterstitialAgent(zoneId, true)
        rewardedAgents[zoneId] = agent
        return agent
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        val data = info.parse(AdColonyParams::class.java, demoApp)
        if (data.banner_Id.isNotEmpty()) allZones.add(data.banner_Id)
        if (data.inter_Id.isNotEmpty()) allZones.add(data.inter_Id)
        if (data.reward_Id.isNotEmpty()) allZones.add(data.reward_Id)
        // For example, entries with app IDs "" and then "A" leave appId as "A", since only an
        // empty value is overwritten.
        if (appId.isEmpty()) appId = data.appId
    }

    override fun onConsentChanged(consent: Boolean) {
        // Reuses the SDK's current options to keep their other settings, and builds fresh ones
        // only when none are set.
        val appOptions = AdColony.getAppOptions() ?: createAppOptions(consent, false)
        appOptions.setGDPRConsentString(if (consent) "1" else "0")
        AdColony.setAppOptions(appOptions)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    /** Debug state changed in SDK */
    override fun onNativeDebugChanged(debug: Boolean) {}

    private fun createAppOptions(consent: Boolean, testMode: Boolean): AdColonyAppOptions {
        return AdColonyAppOptions().apply {
            // Test mode is forced for the demo application
            setTestModeEnabled(testMode || appId == demoApp.appId)
            // GDPR is always marked as applying, and consent is encoded as "1" or "0".
            setGDPRRequired(true)
            setGDPRConsentString(if (consent) "1" else "0")
            setKeepScreenOn(true)
        }
    }

    // *******************************************   BANNER ***********************************

    private class BannerAgent(val zone: String) : AdBannerAgent(true) {

        /**
         * Each agent gets its own listener, so callbacks can be checked against this agent's zone.
         */
        private val listener = BannerListener(this)
        @JvmField var view: AdColonyAdView? = null
        override fun getView(): AdColonyAdView? = view

        init {
            // Construction fails on an empty zone, so initBanner throws when banner_Id resolves to
            // "".
            if (zone.isEmpty()) throw Exception("Empty zone")
        }

        public override fun getNetwork(): AdNetwork {
            return AdNetwork.AdColony
        }

        public override fun getVersionInfo(): String {
            return AdColony.getSDKVersion()
        }

        override fun onRefreshed() {
            // Destroys the current view on refresh, so the next load does not reuse it.
            disposeAd()
        }

        override fun disposeAd() {
            view?.destroy()
            view = null
            super.disposeAd()
        }

        override fun requestAd(): String? {
            // AdColonyAdSize needs a fixed width and height, so SmartBanner is rejected with this
            // error text.
            if (size == AdSize.SmartBanner)
                return "Not Supported Size"
            // An ad that is already ready is reported as loaded again without a new SDK request.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            loadedSize = size
            // A false result means the SDK refused the request right away; a fill or no-fill
            // arrives later through BannerListener.
            if (!AdColony.requestAdView(
                    zone, listener, AdColonyAdSize(size.w, size.h)
                )
            ) {
                onAdFailedToLoad("Failed request")
            }
            return super.requestAd()
        }
    }

    private class BannerListener(val agent: BannerAgent) :
        AdColonyAdViewListener() {

        override fun onRequestFilled(ad: AdColonyAdView?) {
            // Callbacks for other zones are ignored; a null ad never matches because the agent's
            // zone is non-empty.
            if (agent.zone == ad?.zoneId) {
                agent.view = ad
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.view = null
                agent.onAdFailedToLoad("No Fill")
            }
        }

        override fun onOpened(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                agent.onAdShown()
            }
        }

        /**
         * Leaving the application is what counts as a click; onClicked only logs.
         */
        override fun onLeftApplication(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                agent.onAdClicked()
            }
        }

        override fun onClicked(ad: AdColonyAdView?) {
            agent.log("On Ad Clicked event")
        }

        override fun onClosed(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                agent.onAdClosed()
            }
        }
    }

    // *************************************  INTERSTITIAL/REWARDED ********************************

    private class InterstitialAgent(val zone: String, val handleReward: Boolean) : AdAgent() {

        private val listener = InterstitialListener(this)
        @JvmField var view: AdColonyInterstitial? = null
        override fun getView(): AdColonyInterstitial? = view

        init {
            if (zone.isEmpty()) throw Exception("Empty zone")
        }

        public override fun getNetwork(): AdNetwork {
            return AdNetwork.AdColony
        }

        public override fun getVersionInfo(): String {
            return AdColony.getSDKVersion()
        }

        override fun isAdCached(): Boolean {
            // Cached only while an SDK interstitial object is held and the base agent agrees.
            return view != null && super.isAdCached()
        }

        override fun isAdReady(): Boolean {
            // Readiness also requires a network connection.
            return super.isAdReady() && CallHandler.isNetworkConnected()
        }

        override fun showAd() {
            // Relies on showAd being called only after a fill has set view; otherwise the
            // assertion throws.
            if (!view!!.show())
                throw Exception("Show failed. Look at AdColony console for details.")
        }

        override fun disposeAd() {
            view?.destroy()
            view = null
            super.disposeAd()
        }

        override fun requestAd(): String? {
            // Checks run in order and the first that matches reports failure. For example, a
            // rewarded agent on a valid zone that is not rewarded fails with 180f and never
            // reaches requestInterstitial.
            val zoneObj = AdColony.getZone(zone)
            when {
                zoneObj == null ->
                    onAdFailedToLoad("Invalid zone is Null")
                !zoneObj.isValid ->
                    onAdFailedToLoad("Invalid zone is disabled", 5f)
                handleReward && !zoneObj.isRewarded ->
                    onAdFailedToLoad("Zone is not configured to receive rewards.", 180f)
                !AdColony.requestInterstitial(zone, listener) ->
                    onAdFailedToLoad("Failed request")
            }
            // Always null; the outcome comes later through the listener or through the
            // onAdFailedToLoad calls above.
            return null
        }
    }

    private class InterstitialListener(val agent: InterstitialAgent) :
        AdColonyInterstitialListener() {

        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.view = ad
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.view = null
                agent.onAdFailedToLoad("No Fill")
            }
        }

        /**
         * Expiring content clears view, so isAdCached turns false, and is reported as a load
         * failure with 0.5f.
         */
        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.view = null
                agent.onAdFailedToLoad("Content expiring", 0.5f)
            }
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.onAdShown()
            }
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.onAdClicked()
            }
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
            agent.log("On Ad Clicked event")
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.onAdClosed()
            }
        }
    }

    // ********************************* Reward listener **********************************

    private val rewardedAgents = LinkedHashMap<String, InterstitialAgent>()

    /**
     * Null or unsuccessful rewards are ignored, as are zones with no rewarded agent, such as
     * interstitial zones.
     */
    override fun onReward(reward: AdColonyReward?) {
        if (reward != null && reward.success()) {
            rewardedAgents[reward.zoneID]?.onAdCompleted()
        }
    }

}
