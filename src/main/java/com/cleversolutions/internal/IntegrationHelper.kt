/*
 * Runs a one-shot integration check whose only output is Logcat. Invoking the object runs four
 * checks in order: the default settings file, the permissions, the manifest meta-data and the
 * support libraries probed by class name. It then builds each AdNetwork provider to log its
 * version and compare its content rating with the application's. Nothing is thrown to the caller
 * from these steps; each one catches its own failures and reports VERIFIED, MISSING or NOT
 * VERIFIED lines under the shared tag. The activity supplies the package manager, the package name
 * and the application context that every check uses.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.mediation.AdProvider

/**
 * Implements () -> Unit, so callers run the whole check by calling the instance like a function.
 * An applicationRating of ContentRating.None turns off the per-network rating comparison.
 */
internal class IntegrationHelper(private val activity: Activity, private val applicationRating: ContentRating) :
    () -> Unit {
    private val TAG = "CASIntegrationHelper"

    private fun validateManifest() {
        Log.i(TAG, "--------------- Manifest meta-data --------------")
        try {
            // GET_META_DATA is needed for info.metaData to hold the manifest meta-data entries.
            val info =
                activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            // metaData can be null when the manifest declares no meta-data, so each key lookup is
            // wrapped and any throw counts as missing.
            val hasGMS = try {
                info.metaData.containsKey("com.google.android.gms.version")
            } catch (e: Throwable) {
                false
            }
            if (hasGMS) {
                Log.i(TAG, "Google Play Services - VERIFIED")
            } else {
                Log.e(TAG, "Google Play Services - MISSING")
            }
            val hasAdmobAppID = try {
                info.metaData.containsKey("com.google.android.gms.ads.APPLICATION_ID")
            } catch (e: Throwable) {
                false
            }
            if (hasAdmobAppID) {
                Log.i(TAG, "Google Mobile Ads Application ID - VERIFIED")
            } else {
                Log.e(TAG, "Google Mobile Ads Application ID - MISSING")
            }
            // The guide pointer is printed once if either key is absent. For example, if Google
            // Play Services is present but the application ID is missing, it still prints.
            if (!hasGMS || !hasAdmobAppID) {
                Log.w(
                    TAG,
                    "Please follow the integration guide.\nStep 3 Update AndroidManifest - https://github.com/cleveradssolutions/CAS-Android#step-3-update-androidmanifest"
                )
            }
        } catch (e: Throwable) {
            // Reached when getApplicationInfo itself throws. Neither key result is logged in that
            // case.
            Log.e(TAG, ">> Manifest checking failed")
        }
    }

    private fun validatePermissions() {
        Log.i(TAG, "--------------- Permissions ---------------")
        val checker = activity.packageManager
        // Each permission is checked for this app's own package, and all six are logged even when
        // some are missing.
        for (permission in arrayOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.VIBRATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )) {
            // Any result other than PERMISSION_GRANTED counts as missing. Results are only logged,
            // never enforced.
            val verified = if (checker.checkPermission(permission, activity.packageName) == PackageManager.PERMISSION_GRANTED) {
                "VERIFIED"
            } else {
                "MISSING"
            }
            Log.i(TAG, ">> $permission - $verified")
        }
    }

    private fun validateResourcesSettings() {
        Log.i(TAG, "--------------- CAS default settings file ---------------")
        // A null result from buildFromResources is the only failure signal used here. Any non-null
        // settings object counts as verified without further inspection.
        if (AdsSettingsData.Builder().buildFromResources(activity.applicationContext) == null) {
            Log.w(
                TAG,
                "Please follow the integration guide.\nStep 2 Add the CAS default settings file - https://github.com/cleveradssolutions/CAS-Android/blob/master/README.md#step-2-add-the-cas-default-settings-file"
            )
            Log.e(TAG, ">> Default settings - NOT VERIFIED")
        } else {
            Log.i(TAG, ">> Default settings - VERIFIED")
        }
    }

    private fun validateSupports() {
        Log.i(TAG, "--------------- External Libraries ---------------")
        var hasMissing = false
        // Each pair maps a class that must be loadable to the dependency text printed in the log.
        // Only the class is probed, so the version in the text is not checked.
        for ((className, libraryInfo) in arrayOf(
            "androidx.core.app.BundleCompat" to "androidx.core:core:1.1.0",
            "androidx.localbroadcastmanager.content.LocalBroadcastManager" to "androidx.localbroadcastmanager:localbroadcastmanager:1.0.0",
            "androidx.appcompat.app.ActionBar" to "androidx.appcompat:appcompat:1.1.0",
            "androidx.legacy.app.ActivityCompat" to "androidx.legacy:legacy-support-v13:1.0.0",
            "androidx.recyclerview.widget.AdapterHelper" to "androidx.recyclerview:recyclerview:1.0.0",
            "androidx.constraintlayout.widget.Barrier" to "androidx.constraintlayout:constraintlayout:1.1.3",
            "com.google.gson.Gson" to "com.google.code.gson:gson:2.8.5",
            "com.google.android.gms.ads.identifier.AdvertisingIdClient" to "com.google.android.gms:play-services-ads-identifier:17.0.0",
            "com.google.android.gms.dynamite.descriptors.com.google.android.gms.ads.dynamite.ModuleDescriptor" to "com.google.android.gms:play-services-ads:18.3.0",
            "com.google.android.gms.common.ConnectionResult" to "com.google.android.gms:play-services-basement:17.1.1",
            "com.google.android.gms.common.GoogleApiAvailability" to "com.google.android.gms:play-services-base:17.1.0",
            "org.greenrobot.eventbus.EventBus" to "org.greenrobot:eventbus:3.1.1"
        )) {
            try {
                // Only a ClassNotFoundException marks a library as missing; other errors thrown
                // while loading are not caught here.
                Class.forName(className)
                Log.i(TAG, ">> $libraryInfo - VERIFIED")
            } catch (e: ClassNotFoundException) {
                hasMissing = true
                Log.e(TAG, ">> $libraryInfo - MISSING")
            }
        }
        // hasMissing makes the guide pointer print once after the loop rather than once for each
        // missing library.
        if (hasMissing) {
            Log.w(
                TAG,
                "Please follow the integration guide.\nStep 4 Add mediation SDK and support libraries - https://github.com/cleveradssolutions/CAS-Android/blob/master/README.md#step-4-add-mediation-sdk-and-support-libraries"
            )
        }
    }

    fun getDeviceAdID(): String? {
        return null
    }

    /**
     * Verify connection with CAS and print into Logcat.
     */
    override fun invoke() {
        Log.i(TAG, "Verifying Integration:")

        validateResourcesSettings()
        validatePermissions()
        validateManifest()
        validateSupports()

        Log.i(TAG, "--------------- Mediation Networks ---------------")

        // Every AdNetwork value is tried. A null provider is passed over without any log line,
        // while load failures are told apart in the catch below.
        for (adn in AdNetwork.values()) {
            try {
                val provider: AdProvider? = adn.createProvider()
                if (provider != null) {
                    // If getVersionAndVerify throws, the network is logged as NOT VERIFIED, or as
                    // MISSING for class loading errors.
                    val version: String = provider.getVersionAndVerify()
                    Log.i(TAG, ">> $adn version: $version - VERIFIED")
                    if (applicationRating != ContentRating.None) {
                        val rating = adn.contentRating
                        // A G-rated network is flagged only when the app targets a rating above
                        // PG. Any other network is flagged when the app rating is below the
                        // network's rating. For example, a PG app with a G network passes, since
                        // PG is not above PG.
                        if (if (rating == ContentRating.G) {
                                applicationRating > ContentRating.PG
                            } else {
                                applicationRating < rating
                            }
                        ) {
                            Log.e(
                                TAG,
                                "$adn targets content rating: $rating, but your application targets $applicationRating rating"
                            )
                            Log.e(TAG, "You need remove $adn network dependency from gradle!")
                        }
                    }
                }
            } catch (e: Throwable) {
                // These two errors mean the network's classes are absent at runtime, so it is
                // reported as MISSING rather than as a failed verification.
                if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                    Log.e(TAG, ">> $adn - MISSING")
                } else {
                    Log.e(TAG, ">> $adn - NOT VERIFIED")
                }
            }
        }
        Log.i(TAG, "--------------- Google Play Services --------------")
        // Here a null metaData throws, and the catch below also logs MISSING.
        try {
            if (activity.packageManager
                    .getApplicationInfo(
                        activity.packageName,
                        PackageManager.GET_META_DATA
                    ).metaData.containsKey("com.google.android.gms.version")
            ) {
                Log.i(TAG, "Google Play Services - VERIFIED")
            } else {
                Log.e(TAG, "Google Play Services - MISSING")
                Log.w(
                    TAG,
                    "Please follow the integration guide.\nStep 4 Add mediation SDK and support libraries - https://github.com/cleveradssolutions/CAS-Android/blob/master/README.md#step-4-add-mediation-sdk-and-support-libraries"
                )
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Google Play Services - MISSING")
        }
        val deviceId = getDeviceAdID()
        if (deviceId != null) {
            Log.i(TAG, "Device ID: $deviceId (use this for test devices)")
        }
    }
}
