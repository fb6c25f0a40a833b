/*
 * Tracks one ad network provider through its initialization and serves as the provider's handle
 * back into the mediation manager. initialize moves a Pending wrapper to Loading, calls the
 * provider's initMain and posts a 5000 ms timeout; the provider reports back through onInitialized
 * or onInitializeDelayed, which go through CallHandler and set Idle or InitFailed. Every outcome
 * (success, failure, timeout, thrown exception) notifies the managers registered with
 * subscribeOnInit. App IDs are read from and written to the manager's shared data, and initAgent
 * creates ad agents per ad type.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

internal class NetworkWrapperImpl(
    val provider: AdProvider?,
    val net: String,
    override val manager: MediationManagerImpl,
    var state: AdStatus = AdStatus.Pending,
    var errorMessage: String? = null
) : NetworkWrapper {

    /**
     * Managers waiting on this network; stays null until the first subscribeOnInit and is reset to
     * null only after a successful initialization.
     */
    private var callOnInit: MutableSet<AdBaseManager>? = null

    /**
     * Builds a wrapper with no provider that starts in InitFailed, so initialize never runs for
     * it.
     */
    constructor(net: String, message: String?, manager: MediationManagerImpl)
            : this(null, net, manager, AdStatus.InitFailed, message)

    /**
     * Each subscriber drops this network from its requesting set before being invoked, so its next
     * pass no longer waits on it.
     */
    private fun callManagersOnInit() {
        callOnInit?.forEach {
            it.requesting.remove(net)
            it.invoke()
        }
    }

    private fun onInitializedInternalThread(success: Boolean, message: String) {
        val name = "Initialization\t$logPrefix"
        if (success) {
            state = AdStatus.Idle
            errorMessage = null
            Debug.log("$name successed $message")
            callManagersOnInit()
            callOnInit = null
        } else {
            state = AdStatus.InitFailed
            errorMessage = message
            Debug.logError("${name}failed: $message")
            callManagersOnInit()
        }
    }

    override val settings: AdsSettings
        get() = manager.settings

    override fun findAppIDForNetwork(network: AdNetwork): String? = when (network) {
        AdNetwork.AppLovin -> manager.data.applovin_app_id
        AdNetwork.AdMob -> manager.data.admob_app_id
        AdNetwork.IronSource -> manager.data.ironsource_app_id
        AdNetwork.PSVTarget -> manager.data.target_ad_root
        else -> null
    }

    /**
     * With no provider this returns null; any type besides Banner, Interstitial and Rewarded
     * throws.
     */
    fun initAgent(type: AdType, info: MediationInfo): AdAgent? = when (type) {
        AdType.Banner -> provider?.initBanner(info)
        AdType.Interstitial -> provider?.initInterstitial(info)
        AdType.Rewarded -> provider?.initRewarded(info)
        else -> throw Exception("Not supported type ${type.name}")
    }

    fun initialize() {
        // Only a Pending wrapper starts, so repeated calls while Loading or after a result do
        // nothing.
        if (state == AdStatus.Pending) {
            state = AdStatus.Loading
            val name = "Try init\t$logPrefix"
            Debug.log(name)
            try {
                provider?.initMain(this)
                // The timeout is posted only if initMain did not already change the state.
                if (state == AdStatus.Loading)
                    CallHandler.post(5000L) {
                        // This check does not block a later success callback, which still moves a
                        // Timeout wrapper to Idle.
                        if (state == AdStatus.Loading) {
                            state = AdStatus.Timeout
                            errorMessage = "canceled by time out"
                            Debug.logError("Initialization\t$logPrefix$errorMessage")
                            callManagersOnInit()
                        }
                    }
            } catch (e: Throwable) {
                e.logException(name)
                // A throwing initMain counts as a failed init, and subscribers are still notified.
                state = AdStatus.InitFailed
                errorMessage = e.message
                callManagersOnInit()
            }
        }
    }

    override fun setAppIdForNetwork(network: AdNetwork, networkID: String) {
        when (network) {
            AdNetwork.AppLovin -> manager.data.applovin_app_id = networkID
            AdNetwork.AdMob -> manager.data.admob_app_id = networkID
            AdNetwork.IronSource -> manager.data.ironsource_app_id = networkID
            AdNetwork.PSVTarget -> manager.data.target_ad_root = networkID
            else -> {
            }
        }
    }

    /**
     * Either adds to the existing set or creates it; the set ignores a manager already subscribed.
     */
    fun subscribeOnInit(manager: AdBaseManager) {
        callOnInit?.let {
            it.add(manager)
        } ?: run {
            callOnInit = mutableSetOf(manager)
        }
    }

    // Network name prefix for log messages
    val logPrefix get() = if (provider == null) "" else "[$net] "

    override fun log(message: String) {
        Debug.log("Internal\t$logPrefix$message")
    }

    override fun warning(message: String) {
        Debug.logWarning("Internal\t$logPrefix $message")
    }

    override fun onInitializeDelayed() {
        onInitializeDelayed(500L)
    }

    override fun onInitializeDelayed(delay: Long) {
        // Reports success with an empty message after the delay, 500 ms when called without one.
        CallHandler.post(delay) { onInitializedInternalThread(true, "") }
    }

    override fun onInitialized(success: Boolean, message: String) {
        CallHandler.self { onInitializedInternalThread(success, message) }
    }
}
