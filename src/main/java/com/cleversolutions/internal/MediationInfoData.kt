/*
 * Holds one mediation network entry: network name, label, raw settings text, level, load mode and
 * an OS blacklist. The typed getters and parse read values out of the settings text on each call,
 * unless the settings equal the demo marker, in which case they return the caller's fallback
 * without parsing. isBlocked checks the device API level against the comma-separated blacklist.
 * Equality and hashing use only net and label, so entries that differ only in settings, level or
 * mode count as the same.
 */
package com.cleversolutions.internal

import androidx.annotation.Keep
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.json.JSONException
import org.json.JSONObject

data class MediationInfoData(
    @Keep
    override var net: String = "",
    @Keep
    override var label: String = "",
    @Keep
    override var settings: String = "",
    @Keep
    override var lvl: Int = 0,
    @Keep
    var load_mode: Int = LoadingNetMode.SingleRequest,
    @Keep
    var blacklist_os: String = ""
) : MediationInfo {

    /**
     * For example, net "A" with no label gives "A", and with label "b" gives "A_b".
     */
    override val identifier: String
        get() = if (label.isEmpty()) net else "${net}_$label"

    /**
     * Only an unset mode and SingleRequest (the default) may be replaced; any other mode set for
     * this entry is kept.
     */
    override fun setLoadingModeDefault(mode: Int) {
        if (load_mode == LoadingNetMode.Unknown || load_mode == LoadingNetMode.SingleRequest) {
            load_mode = mode
        }
    }

    @Throws(JSONException::class)
    override fun getInt(field: String, demo: Int): Int {
        // Parses settings again on every call and throws if the text is not JSON or the field is
        // missing.
        return if (isDemo()) demo else JSONObject(settings).getInt(field)
    }

    @Throws(JSONException::class)
    override fun getLong(field: String, demo: Long): Long {
        return if (isDemo()) demo else JSONObject(settings).getLong(field)
    }

    @Throws(JSONException::class)
    override fun getString(field: String, demo: String): String {
        return if (isDemo()) demo else JSONObject(settings).getString(field) ?: ""
    }

    override fun isDemo() = settings == demoId

    @Throws(JsonSyntaxException::class)
    override fun <T> parse(classOfT: Class<T>, demo: T): T {
        // Gson maps the settings JSON onto the given class; malformed text throws
        // JsonSyntaxException.
        return if (isDemo()) demo else Gson().fromJson(settings, classOfT)
    }

    val isBlocked: Boolean
        get() {
            try {
                if (blacklist_os.isNotEmpty()) {
                    // For example, API level 30 becomes 30.0, and its formatted text is "30.0".
                    val os = android.os.Build.VERSION.SDK_INT.toFloat()
                    val osString = String.format("%.1f", os)
                    val tokens = blacklist_os.split(',')
                    for (token in tokens) {
                        var t = token.trim(' ')
                        if (t.isNotEmpty()) {
                            // The compare value is checked against the sign result of
                            // os.compareTo, so "<21" blocks levels below 21, ">28" blocks levels
                            // above 28, and a plain "30" blocks 30 either by exact text match or
                            // numerically.
                            val compare: Int = when (t[0]) {
                                '<' -> {
                                    t = t.substring(1)
                                    -1 // OS less than
                                }
                                '>' -> {
                                    t = t.substring(1)
                                    1 // OS greater than
                                }
                                else -> {
                                    // A bare token that matches the formatted level, such as
                                    // "30.0", blocks right away without numeric parsing.
                                    if (t == osString)
                                        return true
                                    0 // OS equal
                                }
                            }

                            try {
                                if (os.compareTo(t.toFloat()) == compare) {
                                    return true
                                }
                            } catch (e: Throwable) {
                                if (Debug.isDebugBuild)
                                    e.logException(tag = "Parse $t")
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any other failure leaves the entry unblocked.
                e.logException(tag = "blacklist OS")
            }
            return false
        }

    override fun equals(other: Any?): Boolean {
        // This replaces the data class equality, so settings, lvl, load_mode and blacklist_os are
        // ignored.
        val otherInfo = other as? MediationInfoData
        return otherInfo != null && net == otherInfo.net && label == otherInfo.label
    }

    override fun toString(): String {
        return if (settings.isEmpty()) "$identifier with no data" else "$identifier with $settings"
    }

    override fun hashCode(): Int {
        // Net and label only, as in equals
        var result = net.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    companion object {
        const val demoId = "DEMO"
    }
}
