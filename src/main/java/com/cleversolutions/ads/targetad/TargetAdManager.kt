/*
 * Holds the global settings for target ads (close delays, debug and demo flags), the loaded
 * content store and the helpers that other ad code calls. initialize runs ContentManager.loadData
 * before its callback. findCache and prepareCache both read contentData. While contentData is
 * null, findCache reports "Initialization was not called" for every alias except plug kits, and
 * prepareCache throws for specific aliases. Analytics, UTM values and store links are built here
 * so every ad type formats them the same way.
 */
package com.cleversolutions.ads.targetad

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.logException
import java.io.File

object TargetAdManager {
    /**
     * These are result codes. codeToString turns them into messages, and CODE_NO_FILL has no case
     * of its own.
     */
    const val CODE_INTERNAL_ERROR = 0
    const val CODE_OK = 1
    const val CODE_NETWORK_ERROR = 2
    const val CODE_NO_FILL = 3
    const val CODE_EXPIRED = 4
    const val CODE_EARLY_REQUEST = 5

    const val defaultInterstitialDelayCloseSeconds = 5
    const val defaultRewardedDelayCloseSeconds = 60
    const val defaultRewardedPlayableDelayCloseSeconds = 15

    var debugLogEnabled = false
    var isDemoAdMode = false

    const val analyticEvent = "PSVTargetAd"
    const val logTag = "TargetAds"
    const val installedMessage = "Already installed"

    internal var contentData: ContentManager? = null
    var delayInterstitialCloseSeconds = defaultInterstitialDelayCloseSeconds
    var delayRewardedCloseSeconds = defaultRewardedDelayCloseSeconds
    var delayRewardedPlayableCloseSeconds = defaultRewardedPlayableDelayCloseSeconds

    internal fun analyticsLog(modelName: String, type: String, state: String, content: String? = null) {
        // Nothing is logged in demo mode or when CAS analytics collection is off. The content key
        // is added only when content is non-empty.
        if (!isDemoAdMode && CAS.settings.analyticsCollectionEnabled) {
            val values = mutableMapOf("model" to modelName, "ad" to type, "state" to state)
            if (!content.isNullOrEmpty()) values["content"] = content
            CASAnalytics.log(analyticEvent, values)
        }
    }

    /**
     * This is null when no activity context is held.
     */
    internal val temporaryCachePath: File? get() = CASWeakActivity.instance?.context?.cacheDir

    /**
     * For example, model "m", AdType.Rewarded and suffix "x" give "psv_m_R_x". Any type not listed
     * uses "_U".
     */
    internal fun getUTMMedium(model: String, type: AdType, suffix: String): String {
        val adType: String = when (type) {
            AdType.Interstitial -> "_I"
            AdType.Rewarded -> "_R"
            AdType.Banner -> "_B"
            AdType.Native -> "_N"
            else -> "_U"
        }
        return "psv_" + model + adType + "_" + suffix
    }

    internal fun log(message: String){
        if(debugLogEnabled){
            Log.d(logTag, message)
        }
    }

    fun initialize(complete: () -> Unit) {
        ContentManager.loadData()
        complete()
    }

    /**
     * CODE_NO_FILL and any unknown code both fall to the else branch, giving "No Fill".
     */
    fun codeToString(code: Int): String = when (code) {
        CODE_OK -> "OK"
        CODE_NETWORK_ERROR -> "Network error"
        CODE_EARLY_REQUEST -> "Fail"
        CODE_EXPIRED -> "The Ad expired. Please load another ad"
        CODE_INTERNAL_ERROR -> "Internal error"
        else -> "No Fill"
    }

    /**
     * Returns the app or null, plus a reason. An empty alias is checked first. A plug kit returns
     * directly and never touches contentData, so it works before initialization. In the other
     * branches, a null contentData makes the elvis fallback report missing initialization.
     */
    internal fun findCache(kit: TargetAdKit, type: AdType, content: Int, logger: TargetAdLogReceiver): Pair<AdApp?, String> {
        return when {
            kit.alias.isEmpty() -> Pair(null, "Empty alias")
            kit.alias == "any" -> {
                logger.ownLog("Find next valid app")
                contentData?.getNextReadyApp(type, content, logger)
            }
            kit.suffix == "plug" -> {
                logger.ownLog("Find plug app ${kit.alias}")
                return Pair(AdApp(kit), "")
            }
            else -> {
                logger.ownLog("Find valid cache app ${kit.alias}")
                contentData?.find(type, content, kit, logger)
            }
        } ?: Pair(null, "Initialization was not called")
    }

    internal fun openMarket(alias: String, utm_medium: String?) {
        val activity = CASWeakActivity.instance?.context ?: return
        val pack = CASWeakActivity.instance?.context?.packageName
        // The referrer value is percent-encoded, so the whole value stays inside one referrer
        // parameter. For example, alias "a.b", medium "psv_m_R_x" and package "p" give
        // "a.b&referrer=utm_source%3DPSVTargetAd%26utm_medium%3Dpsv_m_R_x%26utm_campaign%3Dp". In
        // demo mode only the alias is used.
        val url = StringBuilder(alias)
        if (!isDemoAdMode) {
            url.append("&referrer=utm_source%3D")
            url.append(analyticEvent)
            if (!utm_medium.isNullOrEmpty()) {
                url.append("%26utm_medium%3D")
                url.append(utm_medium)
            }
            if (!pack.isNullOrEmpty()) {
                url.append("%26utm_campaign%3D")
                url.append(pack)
            }
        }
        var goUri = url.toString()
        try {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$goUri"))
                // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent, null)
            } catch (e: ActivityNotFoundException) {
                // No store app available, open the store page in a browser instead
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$goUri")
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent, null)
            }
        } catch (t: Throwable) {
            t.logException()
        }
    }

    @Throws(TargetAdException::class)
    internal fun prepareCache(kit: TargetAdKit, type: AdType) {
        // The kits skipped here are those with an empty alias or "any", since neither names one
        // app. Otherwise the existing app is reused, or a new one is added, and it gets this kit.
        // A negative hit counter is raised to 0, and only for the given type.
        if (kit.alias.isNotEmpty() && kit.alias != "any") {
            val content = contentData ?: throw TargetAdException("Initialization was not called")
            val app = content.selectApp(kit) ?: content.addApp(kit).first
            app?.apply {
                this.kit = kit
                when (type) {
                    AdType.Banner ->
                        if(hitsBanner < 0) hitsBanner = 0
                    AdType.Rewarded -> if(hitsReward < 0) hitsReward = 0
                    AdType.Interstitial -> if(hitsInter < 0) hitsInter = 0
                    else -> {}
                }
            }
        }
    }
}
