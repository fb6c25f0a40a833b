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

    /**
     * Each property passes straight through to CAS.settings, and nothing is stored here.
     */
    @JvmStatic
    var consent: Boolean
        get() = CAS.settings.getConsent()
        set(consent) {
            CAS.settings.setConsent(consent)
        }

    @JvmStatic
    var contentRating: Int
        get() = CAS.settings.getContentRating().ordinal
        set(rating) {
            // rating must be a valid ContentRating ordinal. Any other value throws
            // ArrayIndexOutOfBoundsException.
            CAS.settings.setContentRating(ContentRating.values()[rating])
        }

    @JvmStatic
    var taggedForChildren: Boolean
        get() = CAS.settings.isTaggedForChildren()
        set(taggedForChild) {
            CAS.settings.setTaggedForChildren(taggedForChild)
        }

    @JvmStatic
    var analyticsCollectionEnabled: Boolean
        get() = CAS.settings.getAnalyticsCollectionEnabled()
        set(enable) {
            CAS.settings.setAnalyticsCollectionEnabled(enable)
        }

    @JvmStatic
    var loadingMode: Int
        get() = CAS.settings.getLoadingMode().ordinal
        set(value) {
            // value must be a valid LoadingManagerMode ordinal. Any other value throws
            // ArrayIndexOutOfBoundsException.
            CAS.settings.setLoadingMode(LoadingManagerMode.values()[value])
        }

    @JvmStatic
    var refreshBannerDelay: Int
        get() = CAS.settings.getBannerRefreshInterval()
        set(value) {
            CAS.settings.setBannerRefreshInterval(value)
        }

    @JvmStatic
    var mutedAdSounds: Boolean
        get() = CAS.settings.getMutedAdSounds()
        set(value) {
            CAS.settings.setMutedAdSounds(value)
        }

    @JvmStatic
    var nativeDebug: Boolean
        get() = CAS.settings.getNativeDebug()
        set(value) {
            CAS.settings.setNativeDebug(value)
        }

    /**
     * The values() array is copied once and reused by every lookup.
     */
    private val adTypes = AdType.values()


    /**
     * Valid indices run from 0 to lastIndex. Any other index is logged with the caller's method
     * name and returns null, so callers skip the action.
     */
    fun getAdType(index: Int, method: String): AdType? = if (index in 0..adTypes.lastIndex) {
        adTypes[index]
    } else {
        Debug.logError("CASBridge.$method skipped. Not found AdType by index $index.")
        null
    }

}
