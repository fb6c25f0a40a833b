/*
 * Connects the Google Mobile Ads SDK to the mediation AdProvider contract: the provider creates
 * banner, interstitial and rewarded agents from ad unit strings in MediationInfo and writes
 * settings into the SDK's global request configuration. initMain applies the current settings,
 * subscribes the provider to option and filter change events so later edits reach the SDK through
 * the on...Changed methods, and then initializes MobileAds. Each agent builds its SDK object in
 * requestAd and passes itself as a Callable to CallHandler.awaitMain, whose call() starts the
 * load. SDK callbacks reach the agent through the listener classes at the bottom, and every
 * request is built by the companion helpers.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color
import android.os.Bundle
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.ApplicationPauseListener
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.Callable

class AdmobProvider : AdProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener {

    override fun getVersionAndVerify(): String {
        // The version is read from the jar manifest of the MobileAds package; Class.forName throws
        // if the SDK is absent, and the !! throws if the package is null.
        return Class.forName("com.google.android.gms.ads.MobileAds").`package`!!.implementationVersion
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Only the default is set here, so a loading mode given elsewhere in MediationInfo can
        // still win.
        info.setLoadingModeDefault(LoadingNetMode.SingleCache)
    }



    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // The second argument of getString is the fallback used for a missing key; the agent
        // constructors reject an empty ad unit by throwing.
        return AdviewAgent(info.getString("banner_AdUnit", "YOUR_ADMOB_BANNER_AD_UNIT_ID"))
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_AdUnit", "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID"))
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return RewardedAgent(info.getString("reward_AdUnit", "YOUR_ADMOB_REWARDED_AD_UNIT_ID"), AdNetwork.AdMob)
    }

    override fun initMain(wrapper: NetworkWrapper) {
        // Setup Settings info
        val config = MobileAds.getRequestConfiguration().toBuilder()
        // Both child tags are set to TRUE together, and they are left alone when the flag is
        // false, unlike onTaggedForChildrenChanged, which resets them to UNSPECIFIED.
        if (wrapper.settings.isTaggedForChildren) {
            config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            config.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        }
        if (wrapper.settings.contentRating != ContentRating.None)
            // The enum constant's name is passed as the rating string, so ContentRating names must
            // match the SDK's rating values.
            config.setMaxAdContentRating(wrapper.settings.contentRating.name)
        if (wrapper.settings.testDeviceIDs.isNotEmpty())
            config.setTestDeviceIds(wrapper.settings.testDeviceIDs.toList())
        MobileAds.setRequestConfiguration(config.build())
        // Registering here means that later changes arrive through onTaggedForChildrenChanged,
        // onRatingFilterChanged and onMuteAdSoundsChanged.
        wrapper.settings.optionChangedEvent.add(this)
        wrapper.settings.filterChangedEvent.add(this)

        // Initializing Google
        val applicationId = wrapper.findAppIDForNetwork(AdNetwork.AdMob)
        // This needs a live CASWeakActivity instance; the !! throws if none exists yet.
        MobileAds.initialize(CASWeakActivity.instance!!.context, applicationId)
        // The mute state is applied once at start-up, and later changes come in through the option
        // listener.
        onMuteAdSoundsChanged(wrapper.settings.mutedAdSounds)

        // This runs only after the configuration and initialize calls above have been made.
        wrapper.onInitializeDelayed()
    }

    override fun onTaggedForChildrenChanged(tagged: Boolean) {
        val config = MobileAds.getRequestConfiguration().toBuilder()
        if (tagged) {
            config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            config.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        } else {
            config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            config.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
        }
        MobileAds.setRequestConfiguration(config.build())
    }

    override fun onConsentChanged(isAllow: Boolean) {

    }

    override fun onRatingFilterChanged(rating: ContentRating) {
        val config = MobileAds.getRequestConfiguration().toBuilder()
        // ContentRating.None clears the limit by setting UNSPECIFIED, and any other value sends
        // its name, as initMain does.
        if (rating == ContentRating.None) config.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED)
        else config.setMaxAdContentRating(rating.name)
        MobileAds.setRequestConfiguration(config.build())
    }

    override fun onNativeDebugChanged(newValue: Boolean) {

    }

    override fun onMuteAdSoundsChanged(newValue: Boolean) {
        MobileAds.setAppMuted(newValue)
    }

    /**
     * Banner Agent
     */
    private class AdviewAgent(private val adUnit: String) : AdBannerAgent(false), Callable<Unit> {

        private var view: AdView? = null

        private val listener = AdListenerAgent(this)

        override fun getNetwork(): AdNetwork {
            return AdNetwork.AdMob
        }

        override fun getView(): AdView? {
            return view
        }

        override fun getVersionInfo(): String {
            return ""
        }

        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        override fun requestAd(): String? {
            // A changed size or a missing view throws away the old AdView and builds a new one. If
            // the size is the same and an ad is already ready, the code reports loaded at once and
            // skips the network load.
            if (size != loadedSize || view == null) {
                disposeAd()
                loadedSize = size
                view = AdView(CASWeakActivity.instance!!.context).apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    adSize = convertSize(size)
                    adUnitId = adUnit
                }
            } else if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The load itself happens in call(), which is handed to CallHandler with a value of
            // 30L.
            CallHandler.awaitMain(30L, this)
            return super.requestAd()
        }

        // Loads the ad on the main thread
        override fun call() {
            view!!.apply {
                // Pausing before each load keeps the view inactive until showAd resumes it; hideAd
                // pauses it again.
                pause()
                // The listener is set on every load, so callbacks for this view go through
                // AdListenerAgent to this agent.
                adListener = listener
                loadAd(createRequest(adSettings))
            }
        }

        override fun showAd() {
            super.showAd()
            view!!.apply {
                resume()
            }
        }

        override fun hideAd() {
            super.hideAd()
            view?.pause()
        }

        override fun onDestroyMainThread(lastView: Any) {
            // Only AdView objects are destroyed; any other value passed in is ignored.
            if (lastView is AdView) lastView.destroy()
        }

        override fun disposeAd() {
            // The base dispose runs first, then the native view is destroyed through the
            // main-thread hook, and only after that is the reference cleared.
            super.disposeAd()
            destroyMainThread()
            view = null
        }

    }

    /**
     * Interstitial Agent
     */
    private class InterstitialAgent(private val adUnit: String) : AdAgent(), Callable<Unit> {

        private var view: InterstitialAd? = null

        private val listener = AdListenerAgent(this)

        override fun getNetwork(): AdNetwork {
            return AdNetwork.AdMob
        }

        override fun getView(): InterstitialAd? {
            return view
        }

        override fun getVersionInfo(): String {
            return ""
        }

        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        override fun isAdCached(): Boolean {
            // Cached needs both the SDK object and the base class's cached state, while ready
            // depends only on the SDK's isLoaded flag.
            return view != null && super.isAdCached()
        }

        override fun isAdReady(): Boolean {
            return view?.isLoaded == true
        }

        override fun requestAd(): String? {
            view = InterstitialAd(CASWeakActivity.instance!!.context).apply {
                adUnitId = adUnit
                adListener = listener
            }
            CallHandler.awaitMain(30L, this)
            // The null return comes right after handing the load to CallHandler, and the result is
            // reported later through the listener callbacks.
            return null
        }

        // Loads the ad on the main thread
        override fun call() {
            view!!.loadAd(createRequest(adSettings))
        }

        override fun showAd() {
            view!!.show()
        }

        override fun disposeAd() {
            // The reference is cleared before the base dispose runs; nothing is destroyed, because
            // InterstitialAd has no destroy call here.
            view = null
            super.disposeAd()
        }

    }

    /**
     * The network parameter lets the same agent serve more than AdMob, and it decides which
     * request type call() builds.
     */
    class RewardedAgent(
        private val adUnit: String,
        private val network: AdNetwork
    ) : AdAgent(), Callable<Unit> {

        private var view: RewardedAd? = null

        private val showCallback = RewardedCallback(this)
        private val loadCallback = RewardedLoadCallback(this)

        override fun getNetwork(): AdNetwork {
            return network
        }

        override fun getView(): RewardedAd? {
            return view
        }

        override fun getVersionInfo(): String {
            return ""
        }

        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        override fun isAdCached(): Boolean {
            return view != null && super.isAdCached()
        }

        override fun isAdReady(): Boolean {
            return view?.isLoaded == true
        }

        override fun requestAd(): String? {
            // A new RewardedAd is built for each request, and its load callback is passed in
            // call() rather than here.
            view = RewardedAd(CASWeakActivity.instance!!.context, adUnit)
            CallHandler.awaitMain(30L, this)
            return null
        }

        // Loads the ad on the main thread
        override fun call() {
            // AdMob gets a plain AdRequest, and any other network gets a PublisherAdRequest built
            // with the same consent rule.
            if (getNetwork() == AdNetwork.AdMob) view!!.loadAd(createRequest(adSettings), loadCallback)
            else view!!.loadAd(createPublisherRequest(adSettings), loadCallback)
        }

        override fun showAd() {
            // Showing needs the current Activity from the weak holder; if it has been collected,
            // the !! throws.
            view!!.show(CASWeakActivity.instance!!.get()!!, showCallback)
        }

        override fun disposeAd() {
            view = null
            super.disposeAd()
        }
    }

    companion object {

        /**
         * SmartBanner maps to SMART_BANNER, an adaptive size maps to an anchored adaptive banner
         * whose width is size.w in the current orientation, and every other size becomes BANNER.
         */
        fun convertSize(size: com.cleversolutions.ads.AdSize): AdSize {
            return when {
                size == com.cleversolutions.ads.AdSize.SmartBanner -> AdSize.SMART_BANNER
                size.isAdaptive -> AdSize
                    .getCurrentOrientationAnchoredAdaptiveBannerAdSize(CASWeakActivity.instance!!.context, size.w)
                else -> AdSize.BANNER
            }
        }

        fun createRequest(settings: AdsSettings): AdRequest {
            val builder = AdRequest.Builder()
            // When settings.consent is false, an AdMobAdapter extras bundle with npa set to "1" is
            // attached; with consent, the request has no extras.
            if (!settings.consent) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            return builder.build()
        }

        fun createPublisherRequest(settings: AdsSettings): PublisherAdRequest {
            val builder = PublisherAdRequest.Builder()
            if (!settings.consent) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            return builder.build()
        }

        /**
         * Error codes become readable messages for the agent, and an unlisted code keeps its
         * number in the text, for example "Unexpected error code: " followed by the code.
         */
        fun onAdFailedToLoad(agent: AdAgent, errorCode: Int) {
            agent.onAdFailedToLoad(
                when (errorCode) {
                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal error"
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid request"
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> "Network Error"
                    AdRequest.ERROR_CODE_NO_FILL -> "No Fill"
                    else -> "Unexpected error code: $errorCode"
                }
            )
        }

    }

    /**
     * Banner and interstitial agents share this listener. Leaving the application counts as a
     * click, and opening counts as shown.
     */
    class AdListenerAgent(val agent: AdAgent) : AdListener() {

        override fun onAdClosed() {
            agent.onAdClosed()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            AdmobProvider.onAdFailedToLoad(agent, errorCode)
        }

        override fun onAdLeftApplication() {
            agent.onAdClicked()
        }

        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }

    }

    /**
     * While a rewarded ad is on screen, this callback is registered as an application pause
     * listener, so the app going to the background during display is reported as a click.
     */
    private class RewardedCallback(private val agent: AdAgent) : RewardedAdCallback(), ApplicationPauseListener {
        override fun onResume() {}

        override fun onPause() {
            agent.onAdClicked()
        }

        override fun onRewardedAdOpened() {
            // Registration comes before onAdShown, so a pause that occurs while the ad is shown is
            // already caught.
            CASWeakActivity.pauseListeners.add(this)
            agent.onAdShown()
        }

        override fun onRewardedAdClosed() {
            // Unregistering on close and on show failure stops later app pauses from counting as
            // clicks.
            CASWeakActivity.pauseListeners.remove(this)
            agent.onAdClosed()
        }

        override fun onUserEarnedReward(rewardItem: RewardItem) {
            // The reward item is ignored; earning any reward marks the ad as completed.
            agent.onAdCompleted()
        }

        override fun onRewardedAdFailedToShow(errorCode: Int) {
            CASWeakActivity.pauseListeners.remove(this)
            agent.onAdClosed()
        }

    }

    private class RewardedLoadCallback(private val agent: AdAgent) : RewardedAdLoadCallback() {

        override fun onRewardedAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            // This calls the companion's onAdFailedToLoad, so rewarded load failures produce the
            // same messages as banner and interstitial failures.
            onAdFailedToLoad(agent, errorCode)
        }

    }
}
