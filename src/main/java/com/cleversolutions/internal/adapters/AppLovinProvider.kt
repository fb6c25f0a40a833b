/*
 * Adapts the AppLovin SDK to the mediation AdProvider contract. prepareSettings fills in an SDK
 * key, initMain builds and starts the shared SDK instance, and the init methods hand out
 * interstitial, rewarded and banner agents, each bound to a zone. The provider registers itself
 * for settings changes, so mute, debug, consent and child-tagging updates reach AppLovin after
 * start. Agents turn AppLovin load, display, click and playback callbacks into AdAgent events, and
 * all load errors go through one shared mapper. Agents dereference the sdk field with !!, so
 * initMain must have set it before any request.
 */
package com.cleversolutions.internal.adapters

import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.annotation.MainThread

import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinErrorCodes
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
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

import java.util.concurrent.Callable

class AppLovinProvider : AdProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener,
        AppLovinSdk.SdkInitializationListener {
    /**
     * Assigned only in initMain, and stays null when initMain returns early for a missing key; the
     * settings callbacks use safe calls on it.
     */
    private var sdk: AppLovinSdk? = null

    // NetworkWrapper for callbacks
    private var listener: NetworkWrapper? = null

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Only fills a key when none is set yet, so a key already on the wrapper wins; without an
        // SDK_KEY entry the info falls back to DEFAULT_SDK_KEY.
        val sdkKey = wrapper.findAppIDForNetwork(AdNetwork.AppLovin)
        if (sdkKey.isNullOrEmpty()) {
            wrapper.setAppIdForNetwork(AdNetwork.AppLovin, info.getString(APPLOVIN_SDK_KEY, DEFAULT_SDK_KEY))
        }
    }

    override fun initMain(wrapper: NetworkWrapper) {
        val sdkKey = wrapper.findAppIDForNetwork(AdNetwork.AppLovin)

        // Stored before the key check so onSdkInitialized can later report through it; an empty
        // key fails at once and skips listener registration.
        listener = wrapper
        if (sdkKey.isNullOrEmpty()) {
            wrapper.onInitialized(false, "SDK Key Not found")
            return
        }

        // Setup wrapper and activity settings listeners and apply current settings
        wrapper.settings.optionChangedEvent.add(this)
        wrapper.settings.filterChangedEvent.add(this)

        // Initialize SDK with the SDK key
        val context = CASWeakActivity.instance!!.context
        // Privacy flags are set before getInstance so the SDK starts with the current consent and
        // age state.
        AppLovinPrivacySettings.setHasUserConsent(wrapper.settings.consent, context)
        AppLovinPrivacySettings.setIsAgeRestrictedUser(wrapper.settings.isTaggedForChildren, context)
        // Inside apply, this is the settings object, so getInstance receives the mute and
        // verbose-logging values just set.
        AppLovinSdkSettings().apply {
            isMuted = wrapper.settings.mutedAdSounds
            setVerboseLogging(wrapper.settings.debugMode)
            sdk = AppLovinSdk.getInstance(sdkKey, this, context)
        }
        // Initialization is asynchronous; success arrives in onSdkInitialized.
        sdk!!.initializeSdk(this)
    }

    override fun onSdkInitialized(config: AppLovinSdkConfiguration?) {
        // Reports success for any configuration, including null.
        listener?.onInitialized(true)
    }

    override fun getVersionAndVerify(): String {
        // Reflection makes a missing AppLovin class or VERSION field throw here, which is how
        // presence is verified.
        val sdkClass = Class.forName("com.applovin.sdk.AppLovinSdk")
        return sdkClass.getField("VERSION").get(null) as String
    }

    /**
     * Update the AppLovin muted setting when ad settings change.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdk?.settings?.isMuted = muted
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        sdk?.settings?.setVerboseLogging(debug)
    }

    override fun onConsentChanged(consent: Boolean) {
        AppLovinPrivacySettings.setHasUserConsent(consent, CASWeakActivity.instance!!.context)
    }

    /**
     * Content rating has no AppLovin counterpart here, so the change is ignored.
     */
    override fun onRatingFilterChanged(rating: ContentRating) {}

    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        AppLovinPrivacySettings.setIsAgeRestrictedUser(forChildren, CASWeakActivity.instance!!.context)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // Zone ids come from mediation info with fallback constants; an empty result makes the
        // agent constructor throw.
        val zone = info.getString("inter_zoneID", ZONE_INTERSTITIAL)
        return InterstitialAgent(zone)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val zone = info.getString("reward_zoneID", ZONE_REWARDED)
        return RewardedAgent(zone)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        val zone = info.getString("banner_zoneID", ZONE_BANNER)
        return BannerAgent(zone)
    }

    /**
     * No fill, disabled SDK, invalid zone and invalid URL return early with a second argument to
     * onAdFailedToLoad: 60 for no fill and 120 for the other three. Timeout, no network and
     * unlisted codes fall through to the one-argument call, so an unlisted code n yields
     * "UNSPECIFIED_ERROR n".
     */
    fun failedToReceiveAd(agent: AdAgent, errorCode: Int) {
        val error = when (errorCode) {
            AppLovinErrorCodes.FETCH_AD_TIMEOUT -> "Fetch ad timeout"
            AppLovinErrorCodes.NO_NETWORK -> "No net"
            AppLovinErrorCodes.NO_FILL -> {
                agent.onAdFailedToLoad("No Fill", 60f)
                return
            }
            AppLovinErrorCodes.SDK_DISABLED -> {
                agent.onAdFailedToLoad("SDK Disabled", 120f)
                return
            }
            AppLovinErrorCodes.INVALID_ZONE -> {
                agent.onAdFailedToLoad("Invalid Zone", 120f)
                return
            }
            AppLovinErrorCodes.INVALID_URL -> {
                agent.onAdFailedToLoad("Invalid URL", 120f)
                return
            }
            else -> "UNSPECIFIED_ERROR $errorCode"
        }
        agent.onAdFailedToLoad(error)
    }

    /**
     * Shared load, display and click wiring for full-screen formats; view holds the last
     * AppLovinAd delivered by the load listener.
     */
    private abstract inner class FullscreenAgent(val zone: String)
        : AdAgent(), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

        private var view: AppLovinAd? = null

        init {
            // Rejects an empty zone at construction, so the init method throws instead of
            // returning an agent.
            if (zone.isEmpty()) throw Exception("Empty zone")
        }

        override fun getNetwork(): AdNetwork {
            return AdNetwork.AppLovin
        }

        override fun getVersionInfo(): String {
            return AppLovinSdk.VERSION
        }

        override fun getView() = view

        open fun setView(adObject: AppLovinAd?) {
            view = adObject
        }

        override fun adReceived(ad: AppLovinAd?) {
            // The ad is stored before onAdLoaded so getView already returns it when the mediation
            // layer reacts.
            setView(ad)
            onAdLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            this@AppLovinProvider.failedToReceiveAd(this, errorCode)
        }

        override fun adClicked(ad: AppLovinAd?) = onAdClicked()

        override fun adDisplayed(ad: AppLovinAd?) = onAdShown()

        override fun adHidden(ad: AppLovinAd?) = onAdClosed()
    }

    private inner class InterstitialAgent(zone: String) : FullscreenAgent(zone) {
        var dialog: AppLovinInterstitialAdDialog? = null

        override fun requestAd(): String? {
            // The load result arrives later through adReceived or failedToReceiveAd; null is
            // returned at once.
            sdk!!.adService.loadNextAdForZoneId(zone, this)
            return null
        }

        override fun showAd() {
            var ad = dialog
            // The dialog is created on first show and reused; listeners are attached only at
            // creation.
            if (ad == null) {
                ad = AppLovinInterstitialAd.create(sdk, CASWeakActivity.instance!!.context)
                dialog = ad
                ad.setAdClickListener(this)
                ad.setAdDisplayListener(this)
            }
            // Renders the AppLovinAd stored by adReceived.
            ad.showAndRender(getView())
        }

    }

    private inner class RewardedAgent(zone: String) : FullscreenAgent(zone), AppLovinAdVideoPlaybackListener {
        var dialog: AppLovinIncentivizedInterstitial? = null

        override fun isAdReady(): Boolean {
            // Readiness comes from the AppLovin object and is false until requestAd has created
            // it.
            return dialog?.isAdReadyToDisplay ?: false
        }

        override fun requestAd(): String? {
            var ad = dialog
            if (ad == null) {
                // Created once per agent with its zone; later requests just preload again on the
                // same object.
                ad = AppLovinIncentivizedInterstitial.create(zone, sdk)
                dialog = ad
            }
            ad.preload(this)
            return null
        }

        override fun showAd() {
            // Needs a prior requestAd, since dialog is dereferenced with !!; no reward listener is
            // passed, so completion comes only through videoPlaybackEnded.
            dialog!!.show(CASWeakActivity.instance!!.context,
                    null, this, this, this)
        }

        override fun videoPlaybackBegan(ad: AppLovinAd?) {}

        override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
            // Only a fully watched video counts; percentViewed is not used.
            if (fullyWatched) onAdCompleted()
        }
    }

    /**
     * Callable lets CallHandler build the AdView on the main thread via call().
     */
    private inner class BannerAgent(val zone: String) : AdBannerAgent(true),
            AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener,
            Callable<AppLovinAdView> {

        private var view: AppLovinAdView? = null

        override fun getNetwork(): AdNetwork {
            return AdNetwork.AppLovin
        }

        override fun getVersionInfo(): String {
            return AppLovinSdk.VERSION
        }

        override fun requestAd(): String? {
            // Smart banners are refused by returning a message; any other size is recorded as
            // loadedSize.
            if (size == AdSize.SmartBanner) {
                return "NotSupportedSize"
            }
            loadedSize = size

            // An already ready banner is reported loaded without a new fetch.
            if (isAdReady()) {
                onAdLoaded()
                return null
            } else {
                var ad = getView()
                if (ad == null) {
                    // The ad view has to be created on the main thread
                    ad = CallHandler.awaitMain(30, this)
                    setView(ad)
                    ad.setAdClickListener(this)
                    ad.setAdLoadListener(this)
                }
                // The outcome arrives through adReceived or failedToReceiveAd.
                ad.loadNextAd()
            }
            return super.requestAd()
        }

        override fun call(): AppLovinAdView {
            // The view always uses AppLovinAdSize.BANNER, whatever size was requested.
            return AppLovinAdView(sdk, AppLovinAdSize.BANNER, zone,
                    CASWeakActivity.instance!!.context)
        }

        override fun getView() = view

        override fun showAd() {
            // Resumes after the base class shows, while hideAd pauses before the base class hides.
            super.showAd()
            getView()!!.resume()
        }

        override fun hideAd() {
            getView()?.pause()
            super.hideAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            // Clearing the view afterwards makes the next requestAd build a fresh one;
            // onDestroyMainThread destroys the AppLovinAdView it receives.
            destroyMainThread()
            setView(null)
        }

        override fun onDestroyMainThread(lastView: Any) {
            if (lastView is AppLovinAdView) lastView.destroy()
        }

        fun setView(adObject: AppLovinAdView?) {
            view = adObject
        }

        @MainThread
        private fun setLayout() {
            (getView() ?: return).run {
                // Each WebView child with RelativeLayout params gets a width of 320 times display
                // density, e.g. 640 px at density 2.0, and loses its top, left and start alignment
                // rules.
                for (i in 0 until childCount) {
                    (getChildAt(i) as? WebView)?.run {
                        val lay = layoutParams
                        if (lay is RelativeLayout.LayoutParams) {
                            lay.width = (320 * resources.displayMetrics.density).toInt()
                            lay.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                            lay.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                            lay.removeRule(RelativeLayout.ALIGN_PARENT_START)
                        }
                    }
                }
            }
        }

        override fun failedToReceiveAd(errorCode: Int) {
            this@AppLovinProvider.failedToReceiveAd(this, errorCode)
        }

        override fun adReceived(ad: AppLovinAd?) {
            // The loaded ad lives in the AdView itself, so nothing is stored here.
            onAdLoaded()
        }

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        /**
         * Visibility is driven by showAd and hideAd, so display and hide callbacks are ignored.
         */
        override fun adDisplayed(ad: AppLovinAd?) {}

        override fun adHidden(ad: AppLovinAd?) {}
    }

    companion object {

        /**
         * Name of the mediation info entry holding the SDK key.
         */
        private const val APPLOVIN_SDK_KEY = "SDK_KEY"
        private const val DEFAULT_SDK_KEY = "YOUR_APPLOVIN_SDK_KEY"
        private const val ZONE_INTERSTITIAL = "YOUR_INTERSTITIAL_ZONE_ID"
        private const val ZONE_REWARDED = "YOUR_REWARDED_ZONE_ID"
        private const val ZONE_BANNER = "YOUR_BANNER_ZONE_ID"
    }
}
