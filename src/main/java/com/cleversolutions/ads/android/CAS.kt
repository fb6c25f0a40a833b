package com.cleversolutions.ads.android

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.INTERNET
import android.app.Activity
import androidx.annotation.RequiresPermission
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.IntegrationHelper
import com.cleversolutions.internal.MediationManagerImpl

/**
 * The main entry point to the CleverAdsSolutions SDK.
 *
 * The application must call [initialize] to perform the SDK initialization with MediationManager ID.
 */
object CAS {

    /**
     * Get version of CAS SDK as String.
     */
    @JvmStatic
    fun getSDKVersion(): String = "1.2.4"

    /**
     * The settings class for this application.
     *
     * @see AdsSettings
     */
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * Creates and returns initialized Mediation Manager for creating Ad Agents.
     * Call this method from application to perform the SDK initialization with MediationManager ID.
     *
     * @param activity The activity used by the SDK.
     * @param managerID If this argument is not set or empty,
     * the package name of the app [Activity] will be used as ID for the [MediationManager] (Optional).
     * If the current [MediationManager] has the same ID, it is returned.
     * @param enabledAdTypes applies the enabled Ad Types flags for application.
     * Default value is 15.
     * @param demoAdMode Force enable DemoAdMode for MediationManager (Optional).
     *
     * @throws Exception if the managerID and activity.packageName are
     * simultaneously empty.
     * @return [MediationManager] from initialization in this method.
     */
    @RequiresPermission(allOf = [ACCESS_NETWORK_STATE, INTERNET, ACCESS_WIFI_STATE])
    @JvmStatic
    @JvmOverloads
    fun initialize(activity: Activity, managerID: String? = null
                   , enabledAdTypes: Int = 15, demoAdMode: Boolean = false): MediationManager {
        // The activity is stored first, so it is updated even when an existing manager is returned
        // below.
        CASWeakActivity.set(activity)
        // An empty managerID counts as unset: both null and "" fall back to the application
        // package name.
        val initID = managerID.takeUnless { it.isNullOrEmpty() }
                ?: activity.applicationContext.packageName
                ?: throw Exception("The managerID and activity.packageName cannot be simultaneously empty")
        // The current manager is returned only when its ID matches. A different ID replaces it,
        // and the previous manager is not touched here.
        manager?.let { mm ->
            if (initID == mm.managerID) {
                Debug.log("Initialize no need MediationManager with AppID $initID already")
                return mm
            } else {
                Debug.log("Initialize new MediationManager with new AppID $initID. Previous AppID ${mm.managerID}")
            }
        }
        // settings is always the AdsSettingsImpl created in this object, so this cast cannot fail.
        val newManager = MediationManagerImpl(activity, initID, enabledAdTypes, settings as AdsSettingsImpl, demoAdMode)
        manager = newManager
        return newManager
    }

    /**
     * Get current initialized [MediationManager].
     */
    @JvmStatic
    var manager: MediationManager? = null
        /**
         * Stays null until the first initialize call. Only initialize can replace it.
         */
        private set

    /**
     * Creates and returns initialized Mediation Manager for creating Ad Agents.
     *
     * @param activity The activity used by the SDK.
     * @param appID If this argument is not set or empty,
     * the package name of the app [Activity] will be used as ID for the [MediationManager].
     * @param settings not used, the settings are available by [CAS.settings].
     * @param adTypeFlags applies the enabled Ad Types flags for application.
     *
     * @return [MediationManager] from initialization in this method.
     */
    @Deprecated("Use CAS.initialize() without AdsSettings instead. AdsSettings access by CAS.settings only."
            , ReplaceWith("initialize(activity, appID, adTypeFlags, false)", "com.cleversolutions.ads.android.CAS.initialize"))
    @JvmStatic
    @RequiresPermission(allOf = [ACCESS_NETWORK_STATE, INTERNET, ACCESS_WIFI_STATE])
    fun initialize(activity: Activity, appID: String?, settings: AdsSettings?
                   , adTypeFlags: Int): MediationManager {
        // The settings argument is ignored, and demo mode is always off on this path.
        return initialize(activity, appID, adTypeFlags, false)
    }

    /**
     * @param type Type of advertising
     * @param callback object with implementation ad events
     * @param network optional network controller for showing ad
     */
    @JvmStatic
    @Deprecated("Use MediationManager.show instead", ReplaceWith("CAS.manager?.show(type, callback, network)", "com.cleversolutions.ads.android.CAS"))
    fun show(type: AdType, callback: AdCallback?, network: AdNetwork?) {
        // Does nothing when no manager has been initialized yet.
        manager?.show(type, callback, network)
    }

    /**
     * Helper function for validate all apps settings.
     * @param activity [Activity] used by the validation
     * @param applicationRating Rating of your app.
     */
    @JvmStatic
    fun validateIntegration(activity: Activity, applicationRating: ContentRating) {
        // Validation is posted to CallHandler rather than run inside this call.
        CallHandler.post(0, IntegrationHelper(activity, applicationRating))
    }
}
