/*
 * Connects the Vungle SDK to the mediation framework: it keeps an app ID taken from mediation
 * info, starts the SDK with itself as the init callback, and creates one agent per ad format.
 * Interstitial and rewarded ads share InterstitialAgent, which loads and plays a placement through
 * the static Vungle API and ignores callbacks for other placement IDs. BannerAgent loads through
 * Banners, fetches a VungleBanner view once loading succeeds, and keeps it hidden until shown. The
 * wrapper saved by initMain is the only target of the SDK's init callbacks, so onSuccess and
 * onError report nothing before initMain runs.
 */
package com.cleversolutions.internal.adapters

import android.view.Gravity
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
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

class VungleProvider : AdProvider, InitCallback, AdsSettings.OptionsListener {

    /**
     * Set by initMain and read by onSuccess and onError; while it is null, those callbacks do
     * nothing.
     */
    private var listener: NetworkWrapper? = null
    private var appId = ""

    override fun getVersionAndVerify(): String = Class.forName("com.vungle.warren.BuildConfig")
            .getField("VERSION_NAME").get(null) as String

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Only the first non-empty ID is kept, so later calls with different info leave appId
        // unchanged.
        if (appId.isEmpty()) {
            appId = info.getString("ApplicationID", "5d08f73dcf7fcd0018c2b1d2")
        }
    }

    override fun initMain(wrapper: NetworkWrapper) {
        listener = wrapper
        if (appId.isEmpty()) {
            // An empty ID fails initialization at once, without calling the SDK.
            wrapper.onInitialized(false, "App ID Not Found")
        } else {
            // CASWeakActivity.instance must be non-null here, or the !! throws a
            // NullPointerException; the SDK then answers through onSuccess or onError.
            Vungle.init(appId, CASWeakActivity.instance!!.context, this)
        }
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_PlacementID",
                "INTERSECOND-0096367"), this)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        // Rewarded ads reuse the interstitial agent; only the info key for the placement differs.
        return InterstitialAgent(info.getString("reward_PlacementID",
                "REWARDEDFIRST-0141133"), this)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(info.getString("banner_PlacementID",
                "TESTBANNER-8813708"))
    }

    override fun onSuccess() {
        listener?.let {
            // Consent from the wrapper's settings is sent to the SDK before success is reported.
            onConsentChanged(it.settings.consent)
            it.onInitialized(true)
        }
    }

    override fun onConsentChanged(consent: Boolean) {
        // The boolean maps to OPTED_IN or OPTED_OUT, always with the fixed consent message version
        // "1.0".
        Vungle.updateConsentStatus(if (consent) Vungle.Consent.OPTED_IN
        else Vungle.Consent.OPTED_OUT, "1.0")
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    override fun onError(exception: VungleException?) {
        listener?.let {
            // Error code 9 schedules a repeated initialization after a delay
            try {
                if (exception != null && exception.exceptionCode == 9) {
                    CallHandler.post(20000) {
                        initMain(it)
                    }
                }
            } catch (e: ClassCastException) {
                logException(e, "Vungle")
            }
            // Failure is reported even when a retry was just scheduled, so a code 9 error gives a
            // false init report and then, 20000 ms later, a new initMain call.
            it.onInitialized(false, exception?.localizedMessage ?: "Unknown error")
        }
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {
    }

    private class InterstitialAgent(val placement: String,
                                    private val provider: VungleProvider
    ) : AdAgent(), LoadAdCallback, PlayAdCallback {

        override fun getNetwork(): AdNetwork = AdNetwork.Vungle

        override fun getVersionInfo(): String = "6.5.3"

        override fun getView(): Any? = null

        init {
            // Construction throws for an empty placement, so no agent exists without one.
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun onError(id: String?, cause: VungleException?) {
            // Code 9 is checked before the placement ID, so it goes to the provider's init
            // handling for any placement and this agent reports no load failure.
            if (cause?.exceptionCode == 9) {
                provider.onError(cause)
            } else if (id == placement) {
                when {
                    cause?.exceptionCode == 1 -> onAdFailedToLoad("No Fill")
                    else -> {
                        onAdFailedToLoad(cause?.localizedMessage
                                ?: "Unknown error")
                    }
                }
            }
        }

        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
            if (id == placement) {
                // One onAdEnd call reports a click, then completion, then close, each only when it
                // applies.
                if (isCTAClicked) onAdClicked()
                if (completed) onAdCompleted()
                onAdClosed()
            }
        }

        override fun onAdStart(id: String?) {
            if (id == placement) onAdShown()
        }

        override fun onAdLoad(id: String?) {
            if (id == placement) onAdLoaded()
        }

        override fun isAdReady(): Boolean = Vungle.canPlayAd(placement)

        override fun requestAd(): String? {
            // The outcome arrives later through onAdLoad or onError; null means the request was
            // started.
            Vungle.loadAd(placement, this)
            return null
        }

        override fun showAd() {
            val config = AdConfig()
            // The mute setting is read again on every show, so changes between shows take effect.
            config.setMuted(adSettings.mutedAdSounds)
            Vungle.playAd(placement, config, this)
        }
    }

    private class BannerAgent(val placementId: String)
        : AdBannerAgent(true), LoadAdCallback, PlayAdCallback {

        private var view: VungleBanner? = null

        override fun getView(): VungleBanner? = view

        override fun getNetwork(): AdNetwork = AdNetwork.Vungle

        override fun getVersionInfo(): String = "6.5.3"

        /**
         * Based on loadedSize, not size, so onAdLoad asks for the same format that was requested,
         * whatever size holds by then.
         */
        private val sdkSize: AdConfig.AdSize
            get() = if (loadedSize.h >= 90) AdConfig.AdSize.BANNER_LEADERBOARD
            else AdConfig.AdSize.BANNER

        override fun requestAd(): String? {
            // SmartBanner is refused with a reason string. A size 90 dp high is loaded in the SDK's
            // BANNER_LEADERBOARD format, every other size in its BANNER format.
            if (size == AdSize.SmartBanner) {
                return "NotSupportedSize"
            }
            // When a banner is already ready at this size, no new load starts and success is
            // reported at once. Any other banner is dropped.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // A banner left over from an earlier load is disposed before the new load starts.
            if (view != null) disposeAd()
            // Set before loadBanner so sdkSize gives the same format here and in onAdLoad.
            loadedSize = size
            Banners.loadBanner(placementId, sdkSize, this)
            return super.requestAd()
        }

        override fun onError(id: String?, cause: VungleException?) {
            if (id == placementId) {
                when {
                    cause?.exceptionCode == 1 -> onAdFailedToLoad("No Fill")
                    else -> {
                        onAdFailedToLoad(cause?.localizedMessage
                                ?: "Unknown error")
                    }
                }
            }
        }

        override fun showAd() {
            // Needs a loaded view; showing before onAdLoad has set one throws a
            // NullPointerException.
            view!!.setAdVisibility(true)
            super.showAd()
        }

        override fun hideAd() {
            super.hideAd()
            view?.setAdVisibility(false)
        }

        override fun disposeAd() {
            destroyMainThread()
            // Cleared after destroyMainThread, so getView returns null and the next request loads
            // afresh.
            view = null
            super.disposeAd()
        }

        override fun onRefreshed() {
            // Each refresh drops the current banner, so the next request loads a new one.
            disposeAd()
        }

        override fun onAdLoad(id: String?) {
            if (id == placementId) {
                // If getBanner returns null, view stays null and no loaded event is reported.
                val banner = Banners.getBanner(placementId, sdkSize, this)
                view = banner
                banner?.let {
                    // The view is rendered, then kept hidden until showAd makes it visible.
                    it.disableLifeCycleManagement(true)
                    it.renderAd()
                    it.setAdVisibility(false)
                    it.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    onAdLoaded()
                }
            }
        }

        override fun onAdStart(id: String?) {
        }

        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
            // Only clicks are passed on, and without a placement check, so an end event from any
            // placement counts.
            if (isCTAClicked) onAdClicked()
        }

        override fun onDestroyMainThread(lastView: Any) {
            // Only VungleBanner instances are destroyed; any other view type is ignored.
            if (lastView is VungleBanner) {
                lastView.destroyAd()
            }
        }
    }
}
