package com.cleversolutions.ads.targetad

import java.io.File

/**
 * Per-type storage strategy. CacheObject picks the implementation from its type.
 */
internal interface CacheHandler {
    /**
     * Returns null when the type has no cache file or the path cannot be resolved.
     */
    fun getPathOrNull(target: CacheObject): File?

    /**
     * Validate target cache can invoke get content
     * @return 'null' - is valid, or return error message
     */
    fun validate(target: CacheObject): String?

    /**
     * Load cached content for target
     */
    fun load(target: CacheObject, logger: TargetAdLogReceiver)

    /**
     * Invoked when Loaded callback was invoked by loader
     */
    fun onLoadResult(target: CacheObject, data: ByteArray?)

    /**
     * Delete cached content for target when it need
     */
    fun delete(target: CacheObject)

    /**
     * Get content of target
     */
    fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any?
}
