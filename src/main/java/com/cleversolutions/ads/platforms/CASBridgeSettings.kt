/*
 * Static facade for the plugin host over `CAS.settings`. Every property reads and writes those
 * settings directly and keeps no state of its own, exposing enums as their ordinals. `getAdType`
 * maps an index to `AdType`, logging and returning null when out of range, and `CASBridge` uses it
 * for every type-indexed call.
 */
package com.cleversolutions.ads.platforms

import androidx.annotation.Keep

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.Debug

import kotlin.jvm.JvmStatic

@Keep
object CASBridgeSettings {

    @JvmStatic
    var consent: Boolean
        get() = CAS.settings.consent
        set(consent) {
            CAS.settings.consent = consent
        }

    @JvmStatic
    var contentRating: Int
        get() = CAS.settings.contentRating.ordinal
        set(rating) {
            // Unlike `getAdType` there is no range check here: an index outside
            // `ContentRating.values()` throws `ArrayIndexOutOfBoundsException`.
            CAS.settings.contentRating = ContentRating.values()[rating]
        }

    @JvmStatic
    var taggedForChildren: Boolean
        get() = CAS.settings.isTaggedForChildren
        set(taggedForChild) {
            CAS.settings.isTaggedForChildren = taggedForChild
        }

    @JvmStatic
    var analyticsCollectionEnabled: Boolean
        get() = CAS.settings.analyticsCollectionEnabled
        set(enable) {
            CAS.settings.analyticsCollectionEnabled = enable
        }

    @JvmStatic
    var loadingMode: Int
        get() = CAS.settings.loadingMode.ordinal
        set(value) {
            // Same unchecked ordinal lookup: an index outside `LoadingManagerMode.values()` throws
            // `ArrayIndexOutOfBoundsException`.
            CAS.settings.loadingMode = LoadingManagerMode.values()[value]
        }

    @JvmStatic
    var refreshBannerDelay: Int
        get() = CAS.settings.bannerRefreshInterval
        set(value) {
            CAS.settings.bannerRefreshInterval = value
        }

    @JvmStatic
    var mutedAdSounds: Boolean
        get() = CAS.settings.mutedAdSounds
        set(value) {
            CAS.settings.mutedAdSounds = value
        }

    @JvmStatic
    var nativeDebug: Boolean
        get() = CAS.settings.nativeDebug
        set(value) {
            CAS.settings.nativeDebug = value
        }

    /**
     * The values array is taken once and reused by every lookup.
     */
    private val adTypes = AdType.values()


    /**
     * Accepts 0 through `lastIndex`. For example, index -1 with method "show" logs `CASBridge.show
     * skipped. Not found AdType by index -1.` and returns null.
     */
    fun getAdType(index: Int, method: String): AdType? = if (index in 0..adTypes.lastIndex) {
        adTypes[index]
    } else {
        Debug.logError("CASBridge.$method skipped. Not found AdType by index $index.")
        null
    }

}
