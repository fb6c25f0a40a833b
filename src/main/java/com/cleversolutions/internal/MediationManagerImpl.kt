/*
 * Runs ad mediation for three ad types. Construction picks a settings source (demo data, app
 * resources, a cached JSON copy in shared preferences, or a remote JSON download) and queues the
 * load on the IO handler. Each successful load replaces `data` and posts `this` as a rebuild
 * action, which `invoke` runs. The rebuild creates one network wrapper per distinct network in
 * that data and recreates the banner, interstitial and rewarded managers, handing each its
 * predecessor. Enabled ad types are kept as a bit mask (banner 0b001, interstitial 0b010, rewarded
 * 0b100), and every change to the mask re-applies the enabled state to each manager. Pausing stops
 * the managers' stacks and resuming restarts them, either through activity pause listeners or
 * manually.
 */
package com.cleversolutions.internal

import android.Manifest
import android.app.Activity
import androidx.annotation.RequiresPermission
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdEnabledListener
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The constructor requires network-state, internet and Wi-Fi-state permissions. Implementing `()
 * -> Unit` lets the instance itself be posted to `CallHandler` as the rebuild action.
 */
internal class MediationManagerImpl @RequiresPermission(
    allOf = [Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_WIFI_STATE]
) constructor(
    activity: Activity, private var managerIdentifier: String,
    private var enabledAdTypesFlags: Int, private var settingsField: AdsSettingsImpl,
    private val demoAdMode: Boolean
) : MediationManager, () -> Unit, AdsSettings.OptionsListener {

    /**
     * Network wrappers keyed by the network name from the settings, in insertion order. The map is
     * null until the first `invoke` and is reused by later rebuilds.
     */
    internal var networks: Map<String, NetworkWrapperImpl>? = null
    /**
     * Current settings; each new load merges the old value into the new one through
     * `overwrite(data, false)` before replacing it.
     */
    internal var data: AdsSettingsData
        private set
    internal var paused = false

    /**
     * The hidden setter immediately re-runs `updateStack` on all three managers so the new mode
     * takes effect.
     */
    var forcePrepareAllNetworksMode = false
        @Deprecated("Not recommended", level = DeprecationLevel.HIDDEN)
        set(value) {
            field = value
            callUpdateManagers()
        }

    /**
     * These start as empty managers and are replaced in `invoke`, where each new manager receives
     * the old one.
     */
    private var bannerManager = BannerManager()
    private var interstitialManager = InterstitialManager()
    private var rewardedManager = RewardedManager()

    private val adEnabledEvent = Event<AdEnabledListener>()
    private val adLoadEvent = Event<AdLoadCallback>()
    private val statusChangedEvent = Event<AdStatusListener>()

    @Deprecated("This functionality will not be supported soon.")
    override fun getOnAdEnabledEvent(): Event<AdEnabledListener> = adEnabledEvent
    override fun getOnAdLoadEvent(): Event<AdLoadCallback> = adLoadEvent
    override fun getOnStatusChanged(): Event<AdStatusListener> = statusChangedEvent

    /**
     * Derives whether `type` should be on from its bit in the mask and applies that through
     * `setEnabled`. The mask already holds that bit, so only the manager's `onEnable` or
     * `onDisable` runs. Ad-enabled listeners are notified only when the manager's state actually
     * flipped, and they receive the new state as `!oldEnabled`.
     */
    private fun callEnableManager(flagType: Int, type: AdType) {
        getManager(type)?.let {
            val oldEnabled = it.isEnabled()
            // `and` binds tighter than `==`. For example, with mask 0b101 and flag 0b010, 0b000 !=
            // 0b010, so the type is disabled.
            setEnabled(type, getEnabledAdTypes() and flagType == flagType)
            if (onAdEnabledEvent.root != null && oldEnabled != it.isEnabled()) {
                var node = onAdEnabledEvent.root
                // `next` is read before each callback so a listener can remove itself during the
                // walk. A throwing listener is logged and the rest still run.
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdTypeEnabled(type, !oldEnabled)
                    } catch (ex: Throwable) {
                        ex.logException("SafeEvent")
                    }
                    node = next
                }
            }
        }
    }

    private fun callUpdateManagers() {
        bannerManager.updateStack()
        interstitialManager.updateStack()
        rewardedManager.updateStack()
    }

    private fun getManager(type: AdType): AdBaseManager? {
        return when (type) {
            AdType.Banner -> bannerManager
            AdType.Interstitial -> interstitialManager
            AdType.Rewarded -> rewardedManager
            else -> null
        }
    }

    /**
     * Listeners are invoked on the main thread, and nothing is posted when none are registered.
     */
    internal fun changeAdStatus(status: AdStatusHandler) {
        if (onStatusChanged.root != null) {
            CallHandler.main {
                var node = onStatusChanged.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdStatusChanged(status)
                    } catch (ex: Throwable) {
                        ex.logException("SafeEvent")
                    }
                    node = next
                }
            }
        }
    }

    override fun disableAdTypes(types: Int) {
        // Infix calls group left to right, so this is `(mask or types) xor types`, which clears
        // exactly the bits in `types`. For example, 0b111 and 0b010 give 0b101, and 0b101 and
        // 0b010 also give 0b101.
        setEnabledAdTypes(getEnabledAdTypes() or types xor types)
    }

    override fun enableAdTypes(types: Int) {
        setEnabledAdTypes(getEnabledAdTypes() or types)
    }

    override fun getBannerSize(): AdSize {
        return bannerManager.size
    }

    override fun getEnabledAdTypes(): Int {
        return enabledAdTypesFlags
    }

    override fun getEnabledAds(): Int {
        return getEnabledAdTypes()
    }

    override fun getManagerID(): String {
        return managerIdentifier
    }

    override fun getLastActiveMediation(type: AdType): String {
        // The preference key is suffixed with the ad type name, so each type keeps its own value.
        return AdsSettingsImpl.getPrefsString("lastadsinfoshowmediation${type.name}")
    }

    override fun getMediationOrder(type: AdType): List<MediationInfo> {
        return getManager(type)?.orderList ?: emptyList()
    }

    override fun getMediationStatus(type: AdType): List<AdStatusHandler?> {
        return getManager(type)?.statusList ?: emptyList()
    }

    override fun getSettings(): AdsSettings {
        return settingsField
    }

    override fun hideBanner() {
        CallHandler.self {
            bannerManager.hide()
        }
    }

    override fun isAdReady(type: AdType): Boolean {
        return getManager(type)?.isAdCached() ?: false
    }

    override fun isDemoAdMode(): Boolean {
        return demoAdMode
    }

    override fun isEnabled(type: AdType): Boolean {
        return getManager(type)?.isEnabled() ?: false
    }

    override fun isFullscreenAdVisible(): Boolean {
        return interstitialManager.isVisible() || rewardedManager.isVisible()
    }

    override fun isValidCallback(type: AdType, callback: AdCallback): Boolean {
        // True only when the given callback equals the manager's `activeCallback`. It is false for
        // unknown types.
        return getManager(type)?.activeCallback == callback
    }

    /**
     * Registered in `invoke` while initialization waits for consent. It unsubscribes first so the
     * ad-type refresh runs only once.
     */
    override fun onConsentChanged(consent: Boolean) {
        getSettings().optionChangedEvent.remove(this)
        CallHandler.self {
            refreshAdTypesStatus()
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    /**
     * Rebuild step, run after every settings load. It maps each provider entry to a wrapper, then
     * recreates the managers from `data`.
     */
    override fun invoke() {
        Debug.log("Create mediation with layers: ${data.getProviders().size}")
        val newNetworks = LinkedHashMap<String, NetworkWrapperImpl>()
        val networkArray = AdNetwork.values()
        for (info in data.getProviders()) {
            // Null entries are logged and skipped.
            if (info == null) {
                Debug.logWarning("Create are empty info")
                continue
            }
            // A network can appear in several entries. Later entries are passed to the existing
            // wrapper's provider through another `prepareSettings` call, and failures there only
            // skip that entry.
            val addedNet = newNetworks[info.net]
            if (addedNet != null) {
                try {
                    addedNet.provider?.prepareSettings(info, addedNet)
                } catch (ex: Throwable) {
                    Debug.log("Create [${info.identifier}] skipped with error: $ex")
                }
                continue
            }

            // A blocked network still gets a wrapper that carries the block reason instead of a
            // provider.
            if (info.isBlocked) {
                Debug.log("Create [${info.identifier}] in black list Remote Setting")
                newNetworks[info.net] = NetworkWrapperImpl(
                    info.net, "in black list Remote Setting", this
                )
                continue
            }

            // A wrapper from the previous rebuild is reused as is, with no new `prepareSettings`
            // for this entry.
            val lastNetwork = networks?.get(info.net)
            if (lastNetwork != null) {
                newNetworks[info.net] = lastNetwork
                Debug.log("Create [${info.identifier}] already")
            } else try {
                // The provider is found by a case-insensitive match of the entry's net name
                // against `AdNetwork` names. No match or a null provider yields a wrapper with an
                // error text.
                val prov = networkArray.find {
                    it.name.equals(info.net, true)
                }?.createProvider()
                if (prov == null) {
                    Debug.log("Create [${info.identifier}] canceled: NULL")
                    newNetworks[info.net] = NetworkWrapperImpl(info.net, "Instance is NULL", this)
                } else {
                    val wrapper = NetworkWrapperImpl(prov, info.net, this)
                    prov.prepareSettings(info, wrapper)
                    newNetworks[info.net] = wrapper
                }
            } catch (ex: Throwable) {
                // Missing adapter classes show up as `NoClassDefFoundError` or
                // `ClassNotFoundException` and are reported as a missing SDK. Other errors keep
                // their message.
                val error = if (ex is NoClassDefFoundError ||
                    ex is ClassNotFoundException
                ) "SDK Not Found" else ex.message
                Debug.log("Create [${info.identifier}] canceled: $error")
                newNetworks[info.net] = NetworkWrapperImpl(info.net, error, this)
            }
        }

        networks = newNetworks
        // Each new manager gets its type's settings, the full provider list, this mediation and
        // the previous manager.
        bannerManager = BannerManager(data.banner, data.getProviders(), this, bannerManager)
        interstitialManager = InterstitialManager(data.interstitial, data.getProviders(), this, interstitialManager)
        rewardedManager = RewardedManager(data.rewarded, data.getProviders(), this, rewardedManager)

        Debug.log("Initializing permitting status")
        // Without a consent wait the enabled states apply at once. Otherwise `onConsentChanged`
        // applies them later.
        if (!getSettings().isWaitConsentToInitialize)
            refreshAdTypesStatus()
        else getSettings().optionChangedEvent.add(this)
    }

    override fun onPause() {
        Debug.log("Mediation manager paused")
        // The flag is set immediately, but stopping the stacks goes through `CallHandler.self`.
        paused = true
        CallHandler.self {
            bannerManager.stopStackHandler()
            interstitialManager.stopStackHandler()
            rewardedManager.stopStackHandler()
        }
    }

    override fun onResume() {
        Debug.log("Mediation manager resumed")
        paused = false
        // Resuming restarts all three manager stacks via `updateStack`.
        callUpdateManagers()
    }

    override fun setBannerSize(size: AdSize) {
        CallHandler.self {
            bannerManager.updateSize(size)
        }
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val flagType = type.toFlag()
        // Sets or clears this type's flag. For example, flag 0b100 with mask 0b111 gives 0b111
        // when enabling and `(0b111 or 0b100) xor 0b100` = 0b011 when disabling.
        setEnabledAdTypes(
            when {
                enabled -> getEnabledAdTypes() or flagType
                else -> getEnabledAdTypes() or flagType xor flagType
            }
        )
        // The manager's `onEnable` or `onDisable` runs even if the mask did not change.
        getManager(type)?.apply {
            if (!enabled) onDisable()
            else onEnable()
        }
    }

    override fun setEnabledAdTypes(newValue: Int) {
        // An unchanged mask does nothing, so repeated calls do not trigger refreshes.
        if (enabledAdTypesFlags != newValue) {
            enabledAdTypesFlags = newValue
            CallHandler.self {
                refreshAdTypesStatus()
            }
        }
    }

    override fun setEnabledAds(value: Int) {
        setEnabledAdTypes(value)
    }

    override fun setManualPauseControl(isManual: Boolean) {
        // Manual control unregisters from activity pause events, so the app must call `onPause`
        // and `onResume` itself.
        if (isManual) CASWeakActivity.pauseListeners.remove(this)
        else CASWeakActivity.pauseListeners.add(this)
    }

    override fun show(type: AdType) {
        show(type, null)
    }

    override fun show(type: AdType, callback: AdCallback?) {
        Debug.log("Begin show Ad ${type.name}")
        CallHandler.self {
            val manager = getManager(type)
            if (manager == null)
                callback?.onShowFailed("$type manager are not initialized")
            else manager.show(callback)
        }
    }

    override fun show(type: AdType, callback: AdCallback?, network: AdNetwork?) {
        show(type, callback)
    }

    /**
     * Handles a downloaded settings body, where null or empty means the download failed.
     * `activeLocal` is false only on the first attempt.
     */
    private fun handlerSettingsJson(jsonText: String?, url: String?, activeLocal: Boolean) {
        if (jsonText.isNullOrEmpty()) {
            Debug.logError("AdsRemoteSettings downloaded empty data")
        } else try {
            // On a parse that yields data, the raw JSON and the current time are saved to
            // preferences. The new data then replaces the old and a rebuild is posted, and
            // returning here skips the five-minute retry. A preference write failure is only
            // logged.
            val newData = AdsSettingsData.Builder().buildFromJson(jsonText)
            if (newData != null) {
                try {
                    AdsSettingsImpl.getSharedPreferences()
                        ?.edit()
                        ?.putString("CASdatalimitedprefs", jsonText)
                        ?.putString("adsremotelasttime", System.currentTimeMillis().toString())
                        ?.apply()
                } catch (ex: Throwable) {
                    ex.logException()
                }
                newData.overwrite(data, false)
                data = newData

                Debug.log("AdsRemoteSettings loaded new version")
                CallHandler.post(0, this)
                return
            }
        } catch (ex: Throwable) {
            ex.logException()
        }

        // activeLocal is false only on the first attempt. A failed first load falls back to the
        // cache, or else to resource data with addTargetAdToEnd; either way a retry follows.
        if (!activeLocal && !loadFromCache()) {
            Debug.log("Apply ad data from resources")
            data.addTargetAdToEnd()
            CallHandler.post(0, this)
        }
        // Retry loading the remote settings later
        CallHandler.postIO(300_000) {
            loadRemoteAction(url, true)
        }
    }

    // Remote settings are refreshed when the cached copy is older than an hour
    private fun hasTimeOfWaterfallPassed(): Boolean {
        // A stored time of 1_000_000 ms is stale once the clock passes 4_600_000. An empty or
        // unparsable value also counts as stale, so a reload happens.
        val lastLoaded = AdsSettingsImpl.getPrefsString("adsremotelasttime")
        if (lastLoaded.isEmpty()) return true
        try {
            return lastLoaded.toLong() + 3600000 < System.currentTimeMillis()
        } catch (ex: Throwable) {
            return true
        }
    }

    /**
     * Rebuilds from the cached JSON when it parses, merging the current data into it. Returns
     * false when nothing usable is cached.
     */
    private fun loadFromCache(): Boolean {
        val localData = AdsSettingsImpl.getPrefsString("CASdatalimitedprefs")
        val localNewData = AdsSettingsData.Builder().buildFromJson(localData)
        if (localNewData != null) {
            Debug.log("AdsRemoteSettings loaded from cache")
            localNewData.overwrite(data, false)
            data = localNewData
            CallHandler.post(0, this)
            return true
        }
        return false
    }

    private fun loadRemoteAction(eventURL: String?, activeLocal: Boolean) {
        // While offline, the check repeats every second without counting toward any retry limit.
        if (!CallHandler.isNetworkConnected()) {
            CallHandler.postIO(1000) {
                loadRemoteAction(eventURL, activeLocal)
            }
            return
        }
        val builder = AdsSettingsData.Builder()
        // The default URL is built from the manager identifier. A null result falls through to
        // resource data with `addTargetAdToEnd`.
        val url = eventURL ?: builder.buildRemoteUrl(managerIdentifier)
        if (url != null) {
            if (!activeLocal) Debug.log("LoadRemote: $url")
            try {
                val connection = URL(url).openConnection()
                // The whole response body is read as UTF-8 and trimmed.
                val jsonText = try {
                    connection.getInputStream().use {
                        it.readBytes().toString(Charsets.UTF_8).trim()
                    }
                } catch (ex: IOException) {
                    (connection as? HttpURLConnection)?.let {
                        val statusCode = it.responseCode
                        if (statusCode != HttpURLConnection.HTTP_OK)
                            Debug.logError("load failed with error: $statusCode")
                    }
                    ex.logException(message = "load failed")
                    null
                }
                handlerSettingsJson(jsonText, url, activeLocal)
            } catch (ex: Throwable) {
                ex.logException(message = "Loading remote data")
                // Any other failure, such as a malformed URL, goes down the same empty-data path,
                // including the fallback and the retry.
                handlerSettingsJson(null, url, activeLocal)
            }
        } else {
            data.addTargetAdToEnd()
            CallHandler.post(0, this)
        }
    }

    private fun refreshAdTypesStatus() {
        // Bit order fixes the mask layout used across the class: banner 0b001, interstitial 0b010,
        // rewarded 0b100.
        callEnableManager(0b001, AdType.Banner)
        callEnableManager(0b010, AdType.Interstitial)
        callEnableManager(0b100, AdType.Rewarded)
    }

    init {
        // Registers with activity pause events by default.
        setManualPauseControl(false)

        val context = activity.applicationContext
        CallHandler.startNetworkMonitor(context)
        // `data` is set synchronously so `invoke` always has data. Unreadable resources give an
        // empty `AdsSettingsData`.
        data = if (demoAdMode) AdsSettingsData.Builder().buildDemo()
        else AdsSettingsData.Builder().buildFromResources(context) ?: AdsSettingsData()
        CallHandler.postIO {
            // A negative consent state is raised to 0 before any loading.
            if (settingsField.consentState < 0) {
                settingsField.consentState = 0
            }

            if (demoAdMode) {
                Debug.log("Apply DEMO ad data for test")
                // In demo mode the device's ad ID, when one is available, is added as a test
                // device, and then the demo data is rebuilt.
                IntegrationHelper(activity, ContentRating.None).getDeviceAdID()?.let {
                    if (it.isNotEmpty()) {
                        settingsField.testDeviceIDs.add(it)
                        Debug.log("Added current device $it like Test Device for load Test ad.")
                    }
                }
                CallHandler.post(0, this)
            } else if (hasTimeOfWaterfallPassed() || !loadFromCache()) {
                loadRemoteAction(null, false)
            }
        }
    }
}
