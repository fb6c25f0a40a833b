package com.cleversolutions.ads.targetad

/**
 * Holds one CacheObject per content type for an app. The type values are bit flags, so several of
 * them can be combined in one content mask.
 */
class AdApp(
    var alias: String = "",
    var suffix: String = "",
    var hitsInter: Int = -1,
    var hitsBanner: Int = -1,
    var hitsReward: Int = -1
) {

    /**
     * Only alias and suffix are copied from the kit. The kit itself is kept in a field that is not
     * serialized.
     */
    constructor(kit: TargetAdKit) : this(kit.alias, kit.suffix) {
        this.kit = kit
    }

    @Transient
    internal var kit: TargetAdKit? = null

    private val cache = ArrayList<CacheObject>()

    internal fun setStateCache(code: Int) = synchronized(this) {
        TargetAdManager.log("Cache state set to code $code for $identifier")
        cache.forEach {
            it.code = code
            it.app = this
        }
    }

    /**
     * Check content and return error message
     * @return empty string when content is valid,
     * `Icon Invalid` - kit has no icon,
     * `Already installed` - App already installed on device,
     * or validation message of invalid cache
     */
    fun validContent(content: Int): String = synchronized(this) {
        // Check icon
        if (kit?.icon?.isNullOrEmpty() != false) return "Icon Invalid"

        // All contents is valid by default
        var answer = content
        var message = ""
        // The app back-reference is not serialized, so it is re-attached before each object is
        // validated.
        cache.forEach { cacheObject ->
            cacheObject.app = this
            if (cacheObject.code == CacheObject.INSTALLED) return "Already installed"

            // True only when every bit of this object's type is present in the requested mask.
            if (cacheObject.type and answer == cacheObject.type) {
                val msg = cacheObject.validate()
                if (!msg.isNullOrEmpty()) {
                    message = msg
                    // Icon - high priority and need remove than check another
                    if (cacheObject.type == CacheType.Icon) {
                        TargetAdManager.log("Invalid Icon for $alias")
                        return message
                    }

                    // Another content remove from contents
                    answer = (answer or cacheObject.type) xor cacheObject.type
                }
            }
        }
        // Need some not empty content for validation
        if (answer == CacheType.None || answer == CacheType.Icon) {
            TargetAdManager.log("Invalid cache for $alias")
            return message
        }
        return ""
    }

    /**
     * Check that cached content of the type is ready
     */
    fun isReady(type: Int): Boolean {
        return find(type)?.run {
            // Re-attach the app before validation, because handlers resolve file paths through it.
            app = this@AdApp
            validate()
            return code == CacheObject.READY
        } ?: false
    }

    fun find(type: Int): CacheObject? {
        return cache.firstOrNull { it.type == type }
    }

    fun select(type: Int): CacheObject {
        // Creates and registers an entry on first use, so a CacheObject exists for every type that
        // is selected or loaded.
        val cacheObject = synchronized(this) {
            find(type) ?: CacheObject().apply {
                this.type = type
                cache.add(this)
            }
        }
        cacheObject.app = this
        cacheObject.validate()
        return cacheObject
    }

    /**
     * Add CacheObject into queue for loading and invoke load
     */
    fun load(type: Int, observer: ContentObserver) {
        select(type).load(observer)
    }

    fun freeObserver(observer: ContentObserver) = synchronized(this) {
        cache.forEach { it.observers.remove(observer) }
    }

    @Synchronized
    fun freeObserver(type: Int, observer: ContentObserver) {
        find(type)?.observers?.remove(observer)
    }

    internal fun deleteAndSetState(code: Int) = synchronized(this) {
        TargetAdManager.log("Cache deleted and set code $code for $identifier")
        // An empty cache still gets an icon entry, so the new state is recorded somewhere.
        if (cache.isEmpty()) {
            cache.add(CacheObject().apply { type = CacheType.Icon })
        }
        cache.forEach {
            it.app = this
            // Only entries whose code differs are deleted. The delete may reset the code to
            // NOT_LOADED, which is then overwritten with the new code.
            if (it.code != code) {
                it.delete()
                it.code = code
            }
        }
    }

    fun hasNoObservers(): Boolean {
        // True when no cache object has any subscribed observer.
        return cache.isEmpty() || cache.firstOrNull { it.observers.root != null } == null
    }

    fun getSuffixOrDef(): String {
        // "+0" stands for an empty suffix; getPathOrNull maps it back to "" when building file
        // names.
        return if (suffix.isEmpty()) {
            "+0"
        } else {
            suffix
        }
    }

    val identifier: String
        get() = alias + suffix
}
