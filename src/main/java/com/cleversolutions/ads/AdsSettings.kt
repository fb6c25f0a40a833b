package com.cleversolutions.ads

import com.cleversolutions.basement.Event

/**
 * Settings of the mediation for this application, available by CAS.settings.
 */
interface AdsSettings {

    /** Listeners of changes of consent, muted sounds and debug mode. */
    val optionChangedEvent: Event<OptionsListener>

    /** Listeners of changes of the children tag and the content rating. */
    val filterChangedEvent: Event<FilterListener>

    /** Identifiers of the devices that get test ads. */
    val testDeviceIDs: MutableSet<String>

    /** The user's consent to personalized ads (GDPR). */
    var consent: Boolean

    var isTaggedForChildren: Boolean

    var contentRating: ContentRating

    var nativeDebug: Boolean

    var debugMode: Boolean

    var mutedAdSounds: Boolean

    /** Seconds a banner is shown before it is refreshed. */
    var bannerRefreshInterval: Int

    /** Holds the ads until consent is given; set before CAS.initialize. */
    var isWaitConsentToInitialize: Boolean

    var analyticsCollectionEnabled: Boolean

    var loadingMode: LoadingManagerMode

    var pluginPlatformName: String?

    var pluginPlatformVersion: String?

    interface OptionsListener {
        fun onConsentChanged(consent: Boolean)

        fun onMuteAdSoundsChanged(muted: Boolean)

        fun onNativeDebugChanged(debug: Boolean)
    }

    interface FilterListener {
        fun onTaggedForChildrenChanged(tagged: Boolean)

        fun onRatingFilterChanged(rating: ContentRating)
    }
}
