/*
 * Keeps the day's list of cached ad apps, saves it as JSON in a temporary cache file and reloads
 * it from there. loadData builds the one instance kept in TargetAdManager.contentData and resets
 * hit counters when the stored day is not today. find and selectApp match apps by suffix and
 * alias, and find falls back to addApp, which notifies onAdAppCreatedEvent listeners.
 * getNextReadyApp rotates through data with one cursor for banners and one for all other types.
 * Adds, removes and serialization lock on the data list.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import com.google.gson.Gson
import java.io.File
import java.util.Calendar

/**
 * Also a no-argument function, so saveOnDisk can post the instance itself as the task that invoke
 * runs.
 */
internal class ContentManager : java.io.Serializable, () -> Unit {

    /**
     * Start of the day, in milliseconds, that the hit counters belong to; loadData compares it
     * with today.
     */
    var createDate: Long = 0

    /**
     * Transient, so Gson leaves it out of the saved JSON.
     */
    @Transient
    internal val onAdAppCreatedEvent = Event<(AdApp) -> Unit>()

    /**
     * Positions in this list are what the rotation cursors and removeAt refer to.
     */
    var data = ArrayList<AdApp>()

    /**
     * Cursor for every type except Banner, so Rewarded and Interstitial share it; -1 makes the
     * first search start at index 0.
     */
    @Transient
    private var interIndex = -1

    @Transient
    private var smallBannerIndex = -1

    /**
     * Marks apps that are already installed as INSTALLED; their entries stay in data.
     */
    private fun filterInstalledApps() {
        val names = ArrayList<String>(data.size)
        for (i in data.indices) {
            names.add(data[i].alias)
        }
        val installedAppsIndexes = CASWeakActivity.filterInstalledApps(names)
        // Positions are handled from last to first; any outside 0 until data.size is logged and
        // skipped.
        installedAppsIndexes.indices.reversed().forEach {
            if (installedAppsIndexes[it] > -1 && installedAppsIndexes[it] < data.size) {
                TargetAdManager.log("App already installed and skipped: ${data[installedAppsIndexes[it]].alias}")
                data[installedAppsIndexes[it]].deleteAndSetState(CacheObject.INSTALLED)
            } else Debug.logError("TargetAds", "FilterInstalledApps bundle out of range ${installedAppsIndexes[it]}")
        }
    }

    fun addApp(kit: TargetAdKit): Pair<AdApp?, String> {
        // The shared any kit has no content to cache.
        if (kit.alias == TargetAdKit.any_alias) return null to "Cache could not be created for Empty or Any kit"
        val app = AdApp(kit)
        // The app is added before the install check, so an installed app still stays in data.
        synchronized(data) { data.add(app) }
        val state = CASWeakActivity.hasInstalled(kit.alias)
        // Result 1 takes the installed path: listeners still get the app, but the caller gets
        // null.
        if (state == 1) {
            app.deleteAndSetState(CacheObject.INSTALLED)
            TargetAdManager.log("App already installed and skipped: ${kit.alias}")
            // Notify every listener, a failing one does not stop the rest.
            var node = onAdAppCreatedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value(app)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
            return null to "Already installed"
        }
        var node = onAdAppCreatedEvent.root
        while (node != null) {
            val next = node.next
            try {
                node.value(app)
            } catch (e: Throwable) {
                e.logException("SafeEvent")
            }
            node = next
        }
        return app to ""
    }

    /**
     * An empty string in the result means the content is usable; any other string is the reason it
     * is not.
     */
    fun find(type: AdType, content: Int, kit: TargetAdKit, logger: TargetAdLogReceiver): Pair<AdApp?, String> {
        for (app in data) {
            if (app.suffix == kit.suffix && app.alias == kit.alias) {
                // The stored app takes the latest kit.
                app.kit = kit
                val state = app.validContent(content)
                if (state.isEmpty()) {
                    // A positive counter means the app was already shown in this format today;
                    // other ad types skip the check.
                    if (type == AdType.Banner && app.hitsBanner > 0
                            || type == AdType.Rewarded && app.hitsReward > 0
                            || type == AdType.Interstitial && app.hitsInter > 0) {
                        return null to "Already been shown"
                    }
                    logger.ownLog("Found ad app: ${app.identifier}")
                    return app to state
                }
                return null to state
            }
        }
        // No match: a created app is checked, saved and returned with its state, which may be
        // non-empty; a refused kit returns addApp's null and reason.
        return addApp(kit).also { result ->
            val newApp = result.first
            if (newApp != null) {
                logger.ownLog("Not found and create new ad app: ${newApp.identifier}")
                val state = newApp.validContent(content)
                saveOnDisk() // Save tody cached data to disk.
                return newApp to state
            }
        }
    }

    /**
     * Picks the first ready app at or after the cursor, else the first ready one. Example: 4 apps
     * and cursor 1 give beginIndex 2; ready apps at 0 and 3 give 3, and only 0 ready gives 0.
     */
    fun getNextReadyApp(type: AdType, target: Int, logger: TargetAdLogReceiver): Pair<AdApp?, String> {
        if (data.size == 0) return null to "Data empty"
        var beginIndex = if (type == AdType.Banner) smallBannerIndex else interIndex
        beginIndex = (beginIndex + 1) % data.size
        logger.ownLog("GetNextReadyApp: beginIndex $beginIndex, type ${type.name}")
        var foundIndex = 0
        var sortedMatch: AdApp? = null
        // Take the first ready app from beginIndex on, otherwise wrap around to the first ready one.
        for ((index, app) in data.withIndex()) {
            // A negative counter, such as the -1 set on a new day, keeps the app out of rotation.
            val check = when (type) {
                AdType.Banner -> app.hitsBanner >= 0
                AdType.Rewarded -> app.hitsReward >= 0
                AdType.Interstitial -> app.hitsInter >= 0
                else -> true
            }
            if (check && app.kit != null && app.validContent(target).isEmpty()) {
                if (index >= beginIndex) {
                    sortedMatch = app
                    foundIndex = index
                    break
                } else if (sortedMatch == null) {
                    sortedMatch = app
                    foundIndex = index
                }
            }
        }
        val match = sortedMatch
        if (match != null) logger.ownLog("GetNextReadyApp: selected index $foundIndex is ${match.alias}")
        // With no ready app the cursor becomes 0 and null is returned, so the next call begins at
        // index 1.
        if (type == AdType.Banner) smallBannerIndex = foundIndex
        else interIndex = foundIndex
        return sortedMatch to ""
    }

    /**
     * Writes createDate and data over the storage file; errors are only logged.
     */
    override fun invoke() {
        try {
            // The list is locked against adds and removes while it is written out
            val json = synchronized(data) { Gson().toJson(this, ContentManager::class.java) }
            val target = File(TargetAdManager.temporaryCachePath, storageFileName)
            target.writeText(json)
            TargetAdManager.log("Content saved to disk at path: $target")
        } catch (e: Throwable) {
            e.logException("TargetAds", "save data to disk")
        }
    }

    /**
     * A bad index throws at the log line; it is logged only when debug logging is on.
     */
    fun removeAt(index: Int) {
        try {
            TargetAdManager.log("Content removed: ${data[index].alias}")
            synchronized(data) { data.removeAt(index) }
        } catch (e: Throwable) {
            if (TargetAdManager.debugLogEnabled) e.logException("PSVTargetAd")
        }
    }

    fun removeNotUsedCache() {
        removeNotUsedCache(CacheType.Promo)
        removeNotUsedCache(CacheType.Video)
        removeNotUsedCache(CacheType.Playable)
        removeNotUsedCache(CacheType.Icon)
    }
    /**
     * From the end, the first two READY caches of the type stay; later ones reset when their app
     * has no observers. Example: READY at 1, 3, 4, 6 keeps 6 and 4. An observed app still counts
     * toward the two.
     */
    fun removeNotUsedCache(type: Int) {
        var counter = 0
        for (index in data.indices.reversed()) {
            val listApp = data[index]
            val cache = listApp.find(type)
            if (cache != null && cache.code == CacheObject.READY) {
                if (++counter > 2 && listApp.hasNoObservers()) {
                    listApp.deleteAndSetState(CacheObject.NOT_LOADED)
                }
            }
        }
    }

    fun saveOnDisk() {
        CallHandler.postIO(0, this)
    }

    /**
     * Same match as find, with no validation and no creation.
     */
    fun selectApp(kit: TargetAdKit): AdApp? {
        data.forEach { app ->
            if (app.suffix == kit.suffix && app.alias == kit.alias) return app
        }
        return null
    }

    companion object {
        private const val storageFileName = "PSVTargetAdCacheData"

        /**
         * Runs once; later calls only log and return.
         */
        fun loadData() {
            if (TargetAdManager.contentData != null) {
                TargetAdManager.log("You call initialization when sdk ready")
                return
            }
            val target = File(TargetAdManager.temporaryCachePath, storageFileName)
            TargetAdManager.log("Data cache path: $target")
            // clear() leaves only the date. So curDate changes every day, and matches the stored
            // value otherwise.
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            calendar.clear()
            calendar.set(year, month, day)
            val curDate = calendar.timeInMillis

            if (target.exists()) {
                try {
                    val json = target.readText()
                    val content = Gson().fromJson(json, ContentManager::class.java)
                    if (curDate == content.createDate) {
                        TargetAdManager.log("load Data from cache ${content.data.size} elements")
                    } else {
                        TargetAdManager.log("load Data is obsoleted and reset hits timestamp: ${content.createDate} but today is $curDate")
                        // A new day: cursors and counters go to -1 and caches to NOT_LOADED.
                        content.createDate = curDate
                        content.interIndex = -1
                        content.smallBannerIndex = -1
                        content.data.forEach { app ->
                            app.setStateCache(CacheObject.NOT_LOADED)
                            app.hitsBanner = -1
                            app.hitsInter = -1
                            app.hitsReward = -1
                        }
                    }
                    // Install filtering runs on every successful load.
                    content.filterInstalledApps()
                    TargetAdManager.contentData = content
                    return
                } catch (e: Throwable) {
                    e.logException("TargetAds", "load local data")
                }
            }
            // A missing or unparsable file ends here with an empty list dated today.
            val content = ContentManager()
            content.createDate = curDate
            TargetAdManager.contentData = content
        }

    }
}
