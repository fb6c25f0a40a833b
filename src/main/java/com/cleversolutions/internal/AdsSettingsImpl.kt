/*
 * Holds the mutable ad settings and sends changes to listeners through two Event lists:
 * optionChangedEvent for consent, debug and mute changes, and filterChangedEvent for the child tag
 * and the content rating. The debug flags are not stored here but read and written on the global
 * Debug object. The companion reads string preferences through the context of the current
 * CASWeakActivity.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException

internal class AdsSettingsImpl : AdsSettings {

    companion object {

        /**
         * Plugin platform name of Unity.
         */
        const val unityPlatform = "Unity"

        /**
         * Preferences key for the last shown ads info.
         */
        const val lastInfoPrefs = "lastadsinfoshowmediation"

        /**
         * Last time stamp remote config update.
         */
        const val timeStampRemoteUpdatePrefs = "adsremotelasttime"

        /**
         * Preferences storage name for limited CAS data.
         */
        @Suppress("SpellCheckingInspection")
        const val dataStorage = "CASdatalimitedprefs"

        /**
         * Returns null when there is no activity instance or context, or when the lookup throws;
         * the error is logged.
         */
        fun getSharedPreferences(): SharedPreferences? = try {
            CASWeakActivity.instance?.context?.getSharedPreferences(
                "com.cleversolutions.ads", Context.MODE_PRIVATE)
        } catch (e: Throwable) {
            e.logException()
            null
        }

        fun getPrefsString(key: String): String {
            // A missing preferences store and a missing key both give an empty string.
            return getSharedPreferences()?.getString(key, "") ?: ""
        }

        /**
         * Minimum time in milliseconds a banner stays visible.
         */
        const val minimumBannerVisibleTime = 5000L

    }

    override val optionChangedEvent: Event<AdsSettings.OptionsListener> = Event()

    override val filterChangedEvent: Event<AdsSettings.FilterListener> = Event()

    /**
     * -1 is unset, 0 is consent denied, 1 is granted, and 2 is waiting for consent before
     * initializing.
     */
    internal var consentState: Byte = -1

    override val testDeviceIDs = HashSet<String>()

    override var consent: Boolean
        get() = consentState == 1.toByte()
        set(value) {
            Debug.log("Consent changed to $value")
            // Setting consent overwrites a 2, so isWaitConsentToInitialize reads false afterwards.
            consentState = if (value) 1 else 0
            optionChangedEvent.forEach {
                it.onConsentChanged(value)
            }
        }

    override var isTaggedForChildren: Boolean = false
        set(value) {
            // The field is written before the listeners run, so they read the new value.
            // Event.forEach logs any listener that throws and carries on with the rest.
            field = value
            filterChangedEvent.forEach {
                it.onTaggedForChildrenChanged(value)
            }
        }

    override var contentRating: ContentRating = ContentRating.None
        set(value) {
            field = value
            filterChangedEvent.forEach {
                it.onRatingFilterChanged(value)
            }
        }

    /**
     * nativeDebug and debugMode share the global Debug.isDebugBuild flag. The setter goes through
     * debugMode, so listeners are notified only once.
     */
    override var nativeDebug: Boolean
        get() {
            return Debug.isDebugBuild
        }
        set(value) {
            debugMode = value
        }

    override var debugMode: Boolean
        get() {
            return Debug.isDebugBuild
        }
        set(value) {
            // This is logged as a warning because Debug.log prints nothing while debug mode is
            // off.
            Debug.logWarning("Native debug mode changed to $value")
            Debug.isDebugBuild = value
            optionChangedEvent.forEach {
                it.onNativeDebugChanged(value)
            }
        }

    override var mutedAdSounds: Boolean = false
        set(value) {
            field = value
            Debug.log("Mute ad changed to $value")
            optionChangedEvent.forEach {
                it.onMuteAdSoundsChanged(value)
            }
        }

    override var bannerRefreshInterval: Int = 30

    override var isWaitConsentToInitialize: Boolean
        get() = consentState == 2.toByte()
        set(value) {
            // Starting from -1, true gives 2 and false keeps -1. Once the state is 0, 1 or 2, any
            // further call throws.
            if (consentState >= 0)
                throw IllegalArgumentException("You cannot use the delay after initializing mediation.")
            consentState = if (value) 2 else -1
        }

    override var analyticsCollectionEnabled: Boolean = false

    override var loadingMode: LoadingManagerMode = LoadingManagerMode.Optimal

    override var pluginPlatformName: String? = null
    override var pluginPlatformVersion: String? = null
}
