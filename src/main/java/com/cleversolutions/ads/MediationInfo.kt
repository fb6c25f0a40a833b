package com.cleversolutions.ads

import com.google.gson.JsonSyntaxException
import org.json.JSONException

/**
 * Interface mediation info loaded from json.
 */
interface MediationInfo {

    /** Get label info from this info wrapper */
    val label: String

    /** Ad unit identifier for this type and network */
    val identifier: String

    /** Custom JSON settings for this ad unit */
    val settings: String

    /** Get loading source level for this info */
    val lvl: Int

    /** Get mediation network that under loading this ad */
    val net: String

    /**
     * true if ad unit type from Demo Config and not real.
     */
    fun isDemo(): Boolean

    /**
     * Set default loading network mode for this ad unit.
     */
    fun setLoadingModeDefault(mode: Int)

    /**
     * Parse this config ad unit identifier and settings to json object.
     *
     * @param classOfT class of json object
     * @param demo object for return if identifier is demo type
     *
     * @return parsed object
     */
    @Throws(JsonSyntaxException::class)
    fun <T> parse(classOfT: Class<T>, demo: T): T

    /** Get string parameter. */
    @Throws(JSONException::class)
    fun getString(field: String, demo: String): String

    /** Get int parameter. */
    @Throws(JSONException::class)
    fun getInt(field: String, demo: Int): Int

    /** Get long parameter. */
    @Throws(JSONException::class)
    fun getLong(field: String, demo: Long): Long
}
