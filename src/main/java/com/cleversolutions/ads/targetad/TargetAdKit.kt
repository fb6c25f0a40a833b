/*
 * Holds one promoted app's identity and its content per cache type. create turns MediationInfo
 * settings into a kit: empty settings give the shared any kit, the demo flag and two fixed setting
 * strings give built-in sample kits, and anything else is parsed as JSON. getContent maps a cache
 * type to the matching field.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.ads.MediationInfo
import com.google.gson.Gson

class TargetAdKit(
        var alias: String = "",
        var suffix: String = "",
        var icon: String? = null,
        var title: String? = null,
        var promo: String? = null,
        var video: String? = null,
        var playable: String? = null
) {

    /**
     * Unknown types give null.
     */
    fun getContent(type: Int): String? {
        return when (type) {
            CacheType.Icon -> icon
            CacheType.Promo -> promo
            CacheType.Video -> video
            CacheType.Playable -> playable
            else -> null
        }
    }

    val isAny get() = alias == any_alias

    /**
     * Null and empty both count as no content.
     */
    fun isPlayable() = !playable.isNullOrEmpty()

    fun isPlug() = suffix == plug_suffix

    fun isVideo() = !video.isNullOrEmpty()

    companion object {

        // Constants
        const val plug_suffix = "plug"
        // addApp refuses kits with this alias.
        const val any_alias = "any"
        const val default_content = "default"
        const val demo_playable_ad = "Playable"

        // Provide TargetAd Demo game content
        private const val super_hippo_icon =
                "lh3.googleusercontent.com/nIEqvrt-N-1MMSwtrB7GSni1LaTo9h0Z90lV7ftCJj3NQVS9CJyACvsszKqvg1b-y34=s180"

        fun create(info: MediationInfo): TargetAdKit {
            // Empty settings give the single shared any instance, also returned by getAny; its
            // fields are mutable.
            if (info.settings.length == 0) return any
            if (info.isDemo()) return TargetAdKit(
                    alias = "com.KidsGames.SuperHippo2",
                    icon = super_hippo_icon,
                    title = "Demo application"
            )
            if (info.settings == plug_suffix) return TargetAdKit(
                    alias = "com.KidsGames.SuperHippo2",
                    icon = super_hippo_icon,
                    title = "Hippo: Kids Superheroes",
                    promo = default_content,
                    video = default_content,
                    suffix = plug_suffix
            )
            if (info.settings == demo_playable_ad) return TargetAdKit(
                    alias = "com.KidsGames.SuperHippo2",
                    icon = super_hippo_icon,
                    title = "Demo playable application",
                    promo = default_content,
                    video = default_content,
                    playable = "content.example/WebView/"
            )
            // The prefixes are removed where a string starts with them, such as the key
            // "inter_video", then the rest is parsed as JSON. A malformed JSON error is not caught
            // here.
            val clearKit = info.settings
                    .replace("\"banner_", "\"")
                    .replace("\"inter_", "\"")
                    .replace("\"reward_", "\"")
            val kit = Gson().fromJson(clearKit, TargetAdKit::class.java)
            // Icon and title are required, so the message reads TargetAdsIncomplete data.
            if (kit.icon.isNullOrEmpty() || kit.title.isNullOrEmpty()) throw TargetAdException("Incomplete data")
            return kit
        }

        private val any = TargetAdKit(any_alias)

        fun getAny(): TargetAdKit {

            return any
        }
    }
}
