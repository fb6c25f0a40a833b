/*
 * Adapts Google Ad Manager to the mediation `AdProvider` contract. It reports the network as
 * initialized at once and sets single-cache loading as the default mode. Rewarded ads reuse
 * `AdmobProvider.RewardedAgent`, tagged as `AdManager`. The banner and interstitial agents build
 * their SDK objects in `requestAd` and hand the actual load to `CallHandler.awaitMain`, which runs
 * their `call()` on the main thread. There each agent attaches an `AdmobProvider.AdListenerAgent`
 * that passes SDK events to it.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

import java.util.concurrent.Callable

internal class GoogleAdProvider : AdProvider {

    /**
     * Takes the version from the manifest of the package that holds the interstitial class;
     * `Class.forName` throws when the SDK is absent.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.google.android.gms.ads.doubleclick.PublisherInterstitialAd")
            .`package`!!.implementationVersion
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Sets only the default loading mode, which the mediation settings may still override.
        info.setLoadingModeDefault(LoadingNetMode.SingleCache)
    }

    override fun initMain(wrapper: NetworkWrapper) {
        // Reports success without starting any SDK initialization.
        wrapper.onInitialized(true)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_AdUnit", "/6499/example/interstitial"))
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return AdmobProvider.RewardedAgent(info.getString("reward_AdUnit",
            "/6499/example/rewarded-video"), AdNetwork.AdManager)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(info.getString("banner_AdUnit", "/6499/example/banner"))
    }

    private class BannerAgent(val adUnit: String) : AdBannerAgent(false), Callable<Any> {
        private var view: PublisherAdView? = null
        /**
         * Created once per agent and reattached in each `call()`, so every load reports to this
         * agent.
         */
        private val listener = AdmobProvider.AdListenerAgent(this)

        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        override fun getNetwork(): AdNetwork = AdNetwork.AdManager

        override fun getVersionInfo(): String = ""

        override fun getView(): PublisherAdView? {
            return view
        }

        fun setView(view: PublisherAdView?) {
            this.view = view
        }

        override fun requestAd(): String? {
            // A size change or a missing view triggers a full rebuild. For example, a view loaded
            // at one size and now requested at another is disposed and replaced, and `loadedSize`
            // is updated before the new load.
            if (size != loadedSize || getView() == null) {
                disposeAd()
                loadedSize = size
                val view = PublisherAdView(
                    CASWeakActivity.instance!!.context)
                setView(view)
                view.apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    setAdSizes(AdmobProvider.convertSize(size))
                    adUnitId = adUnit
                }
            } else if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The load itself runs on the main thread, see call()
            CallHandler.awaitMain(30, this)
            // Returns the base result after the main-thread load has been queued.
            return super.requestAd()
        }

        override fun call() {
            val view = getView()!!
            // The view is paused before each load, and `showAd` resumes it.
            view.pause()
            // The listener is set before `loadAd`, so callbacks from this load reach the agent.
            view.adListener = listener
            view.loadAd(AdmobProvider.createPublisherRequest(adSettings))
        }

        override fun showAd() {
            super.showAd()
            // Requires a view; `hideAd` tolerates a missing one, but this `!!` throws.
            getView()!!.resume()
        }

        override fun hideAd() {
            super.hideAd()
            getView()?.pause()
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? PublisherAdView)?.destroy()
        }

        /**
         * Also called from `requestAd` before a rebuild, so the old view is always destroyed
         * before it is replaced.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            setView(null)
        }

    }

    private class InterstitialAgent(val adUnit: String)
        : AdAgent(), Callable<Any> {
        private var view: PublisherInterstitialAd? = null
        /**
         * Reused for every new interstitial object, since `call()` attaches it again each time.
         */
        private val listener = AdmobProvider.AdListenerAgent(this)

        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        override fun getNetwork(): AdNetwork = AdNetwork.AdManager

        override fun getView(): PublisherInterstitialAd? {
            return view
        }

        fun setView(view: PublisherInterstitialAd?) {
            this.view = view
        }

        override fun getVersionInfo(): String = ""

        /**
         * Without a view nothing counts as cached, whatever the base class reports.
         */
        override fun isAdCached(): Boolean = getView() != null && super.isAdCached()

        override fun isAdReady(): Boolean {
            // `== true` turns a missing view into false.
            return getView()?.isLoaded == true
        }

        override fun requestAd(): String? {
            // Each request replaces the interstitial object; a null context is passed when no
            // activity is held.
            val view = PublisherInterstitialAd(CASWeakActivity.instance?.context)
            view.adUnitId = adUnit
            setView(view)
            // The load itself runs on the main thread, see call()
            CallHandler.awaitMain(30, this)
            // A null return reports no immediate error; the outcome arrives through the listener.
            return null
        }

        override fun showAd() {
            // Requires an earlier `requestAd`; without a view the `!!` throws.
            getView()!!.show()
        }

        override fun call() {
            // The `!!` relies on `requestAd` having set the view before queuing this call.
            val view = getView()!!
            view.adListener = listener
            view.loadAd(AdmobProvider.createPublisherRequest(adSettings))
        }

    }
}
