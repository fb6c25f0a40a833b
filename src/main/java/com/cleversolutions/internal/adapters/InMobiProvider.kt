/*
 * Connects the InMobi SDK to the mediation framework's AdProvider contract. The provider reads the
 * account ID and copies the framework's debug, mute, child-tagging and consent settings into the
 * SDK before starting it. It then creates agents for banner, interstitial and rewarded slots. Each
 * agent builds its InMobi ad object lazily and runs loading on the main thread through
 * CallHandler.awaitMain, and a per-agent listener turns SDK callbacks into agent events. Load
 * failures from both listener types go through the provider's onAdLoadFailed, and initMain uses
 * the account ID that prepareSettings stored.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import java.util.concurrent.Callable
import org.json.JSONObject

internal class InMobiProvider : AdProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener,
    SdkInitializationListener {
    /**
     * Account ID for the SDK; once it is non-empty, prepareSettings never replaces it.
     */
    private var accountID = ""
    /**
     * Stored by initMain so that onInitializationComplete, which the SDK calls later, can report
     * back; it stays null if initMain never ran.
     */
    private var wrapper: NetworkWrapper? = null

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Only the first call with an empty ID sets it, so later calls with different info leave
        // it unchanged.
        if (accountID.isEmpty()) accountID = info.getString("AccountID", "YOUR_INMOBI_ACCOUNT_ID")
    }

    override fun getVersionAndVerify(): String {
        // Uses reflection, so a missing SDK class throws ClassNotFoundException from this call.
        return Class.forName("com.inmobi.sdk.InMobiSdk").getMethod("getVersion").invoke(null) as String
    }

    override fun initMain(wrapper: NetworkWrapper) {
        this.wrapper = wrapper
        // With no account ID, failure is reported at once and no settings listeners are
        // registered.
        if (accountID.isEmpty()) {
            wrapper.onInitialized(false, "Empty account ID")
            return
        }
        // Registers for later option changes, then applies the current debug and mute values
        // immediately so the SDK matches the settings before init; the filter listener and child
        // tagging follow the same pattern.
        wrapper.settings.optionChangedEvent.add(this)
        onNativeDebugChanged(wrapper.settings.debugMode)
        onMuteAdSoundsChanged(wrapper.settings.mutedAdSounds)
        wrapper.settings.filterChangedEvent.add(this)
        onTaggedForChildrenChanged(wrapper.settings.isTaggedForChildren)
        // Passing this as the SdkInitializationListener routes the result to
        // onInitializationComplete; CASWeakActivity.instance must be set, or the !! throws.
        InMobiSdk.init(CASWeakActivity.instance!!.context, accountID,
            createConsentObject(wrapper.settings.consent), this)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        InMobiSdk.setLogLevel(if (debug) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        InMobiSdk.setApplicationMuted(muted)
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        // Only a true value pushes age data; a later change to false leaves the earlier values in
        // the SDK.
        if (forChildren) {
            InMobiSdk.setAge(12)
            InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
            InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
        }
    }

    /**
     * Rating changes are ignored by this provider.
     */
    override fun onRatingFilterChanged(rating: ContentRating) {}

    override fun onConsentChanged(consent: Boolean) {
        InMobiSdk.updateGDPRConsent(createConsentObject(consent))
    }

    /**
     * Builds the payload used both at init and on later consent changes; for example, consent
     * false yields gdpr_consent_available=false with gdpr="1".
     */
    private fun createConsentObject(consent: Boolean) = JSONObject().apply {
        put("gdpr_consent_available", consent)
        put("gdpr", "1")
    }

    override fun onInitializationComplete(error: Error?) {
        // A null error counts as success; a failure passes its message, or an empty string when
        // there is none.
        wrapper?.onInitialized(error == null, error?.localizedMessage ?: "")
    }

    /**
     * Each slot falls back to a fixed placement when the mediation info has no value; rewarded
     * reuses InterstitialAgent under its own key.
     */
    override fun initBanner(info: MediationInfo): AdBannerAgent = BannerAgent(info.getLong("banner_PlacementID", 1577468841783L), this)

    override fun initInterstitial(info: MediationInfo): AdAgent = InterstitialAgent(info.getLong("inter_PlacementID", 1576410358991L),
        this)

    override fun initRewarded(info: MediationInfo): AdAgent = InterstitialAgent(info.getLong("reward_PlacementID", 1577998275231L),
        this)

    private class InterstitialAgent(val placement: Long, provider: InMobiProvider) :
        AdAgent(), Callable<Unit> {
        init {
            // A zero placement makes construction throw, so the matching init method throws
            // instead of returning an agent.
            if (placement == 0L) throw Exception("Placement is empty")
        }

        private val listener = InterstitialAdListener(this, provider)
        private var view: InMobiInterstitial? = null
        override fun getView() = view

        // Runs on the main thread via awaitMain; requestAd creates the view first, so the !! holds
        // on that path.
        override fun call() {
            view!!.load()
        }

        override fun requestAd(): String? {
            // The interstitial object is created once and reused for later requests.
            if (view == null) {
                val activity = CASWeakActivity.instance!!.get()!!
                view = InMobiInterstitial(activity, placement, listener)
            }
            // The load is dispatched to the main thread with 30L as the wait value; its outcome
            // arrives later through InterstitialAdListener, not through this return value.
            CallHandler.awaitMain(30L, this)
            return null
        }

        override fun isAdReady() = view?.isReady ?: false

        override fun showAd() {
            view!!.show()
        }

        override fun isAdCached(): Boolean {
            // Counts as cached only once a view exists and the base class also agrees.
            return view != null && super.isAdCached()
        }

        override fun getNetwork(): AdNetwork {
            return AdNetwork.InMobi
        }

        override fun getVersionInfo(): String {
            return InMobiSdk.getVersion()
        }
    }

    private class BannerAgent(val placement: Long, provider: InMobiProvider) :
        AdBannerAgent(false), Callable<Unit> {
        init {
            if (placement == 0L) throw Exception("Placement is empty")
        }

        private val listener = BannerAdListener(this, provider)
        private var view: InMobiBanner? = null
        override fun getView() = view

        /**
         * The banner, its listener, refresh interval and animation are set only when it is first
         * created, while the size is applied again on every load.
         */
        override fun call() {
            val activity = CASWeakActivity.instance!!.get()!!
            var view = this.view
            if (view == null) {
                view = InMobiBanner(activity, placement)
                this@BannerAgent.view = view

                view.setRefreshInterval(adSettings.bannerRefreshInterval)
                view.setListener(listener)
                view.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            }
            // Demo mode always loads 320x50, whatever size was requested.
            if (isDemo()) view.setBannerSize(320, 50)
            else view.setBannerSize(size.w, size.h)
            view.load(activity)
        }

        override fun requestAd(): String? {
            // SmartBanner is rejected with a reason string before any view work is done.
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            // A banner that is already ready at this size is reported as loaded without a new load.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // Records the requested size before the load starts.
            loadedSize = size
            CallHandler.awaitMain(30L, this)
            return super.requestAd()
        }

        /**
         * Base disposal runs first, then destroyMainThread; clearing view makes the next call
         * build a new banner.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        override fun showAd() {
            // Resumes the banner before the base show; hideAd does the reverse, pausing it after
            // the base hide.
            view?.resume()
            super.showAd()
        }

        override fun hideAd() {
            super.hideAd()
            view?.pause()
        }

        override fun onDestroyMainThread(lastView: Any) {
            // Only InMobiBanner instances are destroyed; any other object passed in is ignored.
            if (lastView is InMobiBanner) lastView.destroy()
        }

        override fun getNetwork(): AdNetwork {
            return AdNetwork.InMobi
        }

        override fun getVersionInfo(): String {
            return InMobiSdk.getVersion()
        }
    }

    /**
     * Forwards each callback to the agent; unlocked rewards map to onAdCompleted, and a display
     * failure reports code -1.
     */
    private class InterstitialAdListener(private val agent: InterstitialAgent, private val provider: InMobiProvider) : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial?) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial?, status: InMobiAdRequestStatus?) {
            provider.onAdLoadFailed(agent, status)
        }

        override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial?) {
            agent.showFailed("Show failed callback", -1L)
        }

        override fun onAdClicked(inMobiInterstitial: InMobiInterstitial?, map: Map<Any, Any>?) {
            agent.onAdClicked()
        }

        override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial?) {
            agent.onAdShown()
        }

        override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial?) {
            agent.onAdClosed()
        }

        override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial?, map: Map<Any, Any>?) {
            agent.onAdCompleted()
        }
    }

    /**
     * Only load and click events are forwarded; the other banner callbacks keep the base class
     * behaviour.
     */
    private class BannerAdListener(private val agent: BannerAgent, private val provider: InMobiProvider) : BannerAdEventListener() {
        override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner?) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(inMobiBanner: InMobiBanner?, status: InMobiAdRequestStatus?) {
            provider.onAdLoadFailed(agent, status)
        }

        override fun onAdClicked(inMobiBanner: InMobiBanner?, map: Map<Any, Any>?) {
            agent.onAdClicked()
        }
    }

    /**
     * Shared by both listener types; a null status falls through to the else branch with a null
     * message, and some codes pass an extra number (3, 5 or 10) to onAdFailedToLoad.
     */
    fun onAdLoadFailed(agent: AdAgent, status: InMobiAdRequestStatus?) {
        when(status?.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> agent.onAdFailedToLoad("No Fill")
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST ->
                agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 3F)
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED ->
                agent.onAdFailedToLoad("Is not GDPR compliant", 5F)
            // A repetitive-load status is reported to the agent as a successful load, not a
            // failure.
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD -> agent.onAdLoaded()
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT ->
                agent.onAdFailedToLoad("Poor internet connection", 10F)
            else -> agent.onAdFailedToLoad(status?.message)
        }
    }
}
