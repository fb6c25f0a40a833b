package com.cleversolutions.internal

import android.content.Context
import androidx.annotation.Keep
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import com.google.gson.Gson

/**
 * Mediation settings: the networks' infos and, for each ad type, the waterfall as indexes into
 * them. Read from JSON with the same field names.
 */
internal class AdsSettingsData(
    @Keep
    private var providers: Array<MediationInfoData> = emptyArray(),
    @Keep
    var banner: IntArray = IntArray(0),
    @Keep
    var interstitial: IntArray = IntArray(0),
    @Keep
    var rewarded: IntArray = IntArray(0),
    @Keep
    var applovin_app_id: String = "",
    @Keep
    var admob_app_id: String = "",
    @Keep
    var ironsource_app_id: String = "",
    @Keep
    var target_ad_root: String = ""
) {

    fun getProviders(): Array<MediationInfoData> = providers

    /**
     * Takes the app IDs of [old] that this data lacks, or all of them with [force].
     */
    fun overwrite(old: AdsSettingsData, force: Boolean) {
        if (force || applovin_app_id.isEmpty()) applovin_app_id = old.applovin_app_id
        if (force || admob_app_id.isEmpty()) admob_app_id = old.admob_app_id
        if (force || ironsource_app_id.isEmpty()) ironsource_app_id = old.ironsource_app_id
        if (force || target_ad_root.isEmpty()) target_ad_root = old.target_ad_root
    }

    /**
     * Appends the cross-promotion network to the end of each ad type's waterfall.
     */
    fun addTargetAdToEnd() {
        var index = providers.indexOfFirst { it.net == AdNetwork.PSVTarget.name }
        if (index < 0) {
            index = providers.size
            providers += MediationInfoData(AdNetwork.PSVTarget.name)
        }
        if (index !in banner) banner += index
        if (index !in interstitial) interstitial += index
        if (index !in rewarded) rewarded += index
    }

    class Builder {

        /**
         * Null for empty or malformed JSON.
         */
        fun buildFromJson(json: String?): AdsSettingsData? {
            if (json.isNullOrEmpty()) return null
            return try {
                Gson().fromJson(json, AdsSettingsData::class.java)
            } catch (e: Throwable) {
                e.logException(message = "Mediation settings JSON")
                null
            }
        }

        /**
         * The app's default settings file, raw resource [settingsResource]; null when the app has
         * none.
         */
        fun buildFromResources(context: Context): AdsSettingsData? {
            val resources = context.resources
            val id = resources.getIdentifier(settingsResource, "raw", context.packageName)
            if (id == 0) {
                Debug.logWarning("Default settings file res/raw/$settingsResource.json not found")
                return null
            }
            return try {
                buildFromJson(resources.openRawResource(id).use { it.readBytes().toString(Charsets.UTF_8) })
            } catch (e: Throwable) {
                e.logException(message = "Default settings file")
                null
            }
        }

        /**
         * Every network with demo settings, in each ad type.
         */
        fun buildDemo(): AdsSettingsData {
            val networks = AdNetwork.values()
            val order = IntArray(networks.size) { it }
            return AdsSettingsData(
                Array(networks.size) { MediationInfoData(networks[it].name, settings = MediationInfoData.demoId) },
                order, order.copyOf(), order.copyOf()
            )
        }

        /**
         * The settings file of [managerID] on the server named by the system property
         * "cas.settings.url": its path is the MD5 of the ID plus ".json". Null when it is unset.
         */
        fun buildRemoteUrl(managerID: String): String? {
            val base = System.getProperty("cas.settings.url")
            if (base.isNullOrEmpty()) return null
            return base.trimEnd('/') + "/" + toMD5Hash(managerID) + ".json"
        }
    }

    companion object {
        const val settingsResource = "cas_settings"
    }
}
