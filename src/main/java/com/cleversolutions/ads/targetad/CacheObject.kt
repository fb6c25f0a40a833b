/*
 * Tracks one cached piece of content for an AdApp: a CacheType bit, a state code and the observers
 * waiting on its load. Every operation goes through a handler chosen from type on first use. load
 * adds the observer, then either posts handler.load after 300 ms or answers at once. The handler
 * reports back through onLoadResult, which sets the code, lets the handler react, notifies every
 * observer and saves the content data. The app reference must be set before handler calls, because
 * the file path is built from it.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException

class CacheObject {

    companion object {
        const val NOT_LOADED = 0
        const val READY = 1
        const val NETWORK_ERROR = 2
        const val EARLY_REQUEST = 5
        const val INSTALLED = -2
        const val INVALID = -1
    }

    /**
     * This holds a single CacheType bit. AdApp masks it against a content set and keeps one object
     * per type.
     */
    var type: Int = 0
    var code: Int = NOT_LOADED

    @Transient
    var app: AdApp? = null
        internal set

    @Transient
    private var handlerField: CacheHandler? = null

    // Type 1 - Icon, 2 - Promo, 4 - Video, 8 - Playable
    private val handler: CacheHandler
        get() = handlerField ?: when (type) {
            // The handler is built once and stored, so its loader, throttle time and bitmap last
            // for this object's lifetime. A later change of type keeps the old handler.
            CacheType.Icon, CacheType.Promo -> CacheBitmapHandler()
            CacheType.Playable -> CachePlayableHandler()
            else -> CacheDefaultHandler()
        }.apply { handlerField = this }

    @Transient
    internal val observers = Event<ContentObserver>()

    val isReady get() = code == READY

    /**
     * Invoke load content to cache
     * invoke callback with results
     */
    fun load(observer: ContentObserver) {
        // The observer is registered before loading so the result broadcast in onLoadResult
        // reaches it.
        observers.add(observer)
        // Only NOT_LOADED and NETWORK_ERROR start a load. READY, INVALID, INSTALLED and
        // EARLY_REQUEST notify the observer at once with a null message.
        if (code == NOT_LOADED || code == NETWORK_ERROR) {
            CallHandler.post(300L) {
                observer.ownLog("Begin load cache " + getTypeName() + " with state " + code)
                handler.load(this, observer)
            }
        } else {
            observer.ownLog("No need to load Cache " + getTypeName() + " with state " + code)
            observer.onStateChanged(this, null)
        }
    }

    /**
     * validate preloaded content properties and set state
     */
    fun validate() = handler.validate(this)
    internal fun onLoadResult(result: Int, message: String?, data: ByteArray?) {
        // The code is set before the handler runs so the bitmap handler sees isReady for this
        // result.
        code = result
        try {
            handler.onLoadResult(this, data)
        } catch (e: Throwable) {
            logException(e, "TargetAds", "handler result load")
        }
        TargetAdManager.log(
            "Result load cache " + getTypeName() + " with state " + code
                    + " for " + observers.count() + " observers: " + message
        )
        // The next node is taken before each callback, and each callback's exception is logged, so
        // one failing observer does not stop the rest from being notified.
        var node = observers.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onStateChanged(this, message)
            } catch (e: Throwable) {
                logException(e, "SafeEvent")
            }
            node = next
        }
        // The content data is saved after every result, whenever contentData exists.
        TargetAdManager.contentData?.saveOnDisk()
    }

    /**
     * Get this cache file path or null if it cannot be resolved
     */
    val pathOrNull get() = handler.getPathOrNull(this)
    fun delete() = handler.delete(this)

    /**
     * Get content of this cache
     */
    fun getContent(logger: TargetAdLogReceiver): Any? = handler.getContent(this, logger)

    /**
     * Unknown types print as their number, so 16 gives "16".
     */
    fun getTypeName() = when (type) {
        CacheType.Icon -> "Icon"
        CacheType.Promo -> "Promo"
        CacheType.Video -> "Video"
        CacheType.Playable -> "Playable"
        else -> type.toString()
    }

    /**
     * A ready video prints as "Video:1".
     */
    override fun toString(): String {
        return getTypeName() + ":" + code
    }
}
