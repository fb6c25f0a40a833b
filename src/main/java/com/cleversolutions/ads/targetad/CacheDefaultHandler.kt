/*
 * Resolves, checks, downloads and deletes the file behind one CacheObject, and is the base class
 * for the bitmap handler. load builds a source URL from the app's kit, or from the content root
 * when the kit gives none, and posts a ContentCacheLoadable to the IO queue. The loader field
 * marks a download in progress until onLoadResult clears it. validLoadTime throttles requests:
 * each accepted load blocks the next for 20 seconds of uptime. Failures that happen before any
 * download are reported through target.onLoadResult with a code and a message.
 */
package com.cleversolutions.ads.targetad

import android.annotation.SuppressLint
import android.os.SystemClock
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import java.io.File

internal open class CacheDefaultHandler : CacheHandler {

    @Transient
    private var loader: ContentCacheLoadable? = null
    @Transient
    private var validLoadTime = 0L

    /**
     * This is true only while a loader exists and is not done. A null loader means the handler is
     * idle.
     */
    private fun isLoading() = loader?.isDone() == false

    override fun getPathOrNull(target: CacheObject): File? {
        // Only icon, video and promo have a file. Other types return null without being marked
        // INVALID.
        val ext = when (target.type) {
            CacheType.Icon -> ".icon"
            CacheType.Video -> VIDEO_FORMAT
            CacheType.Promo -> TEXTURE_FORMAT
            else -> return null
        }
        val app = target.app
        if (app != null) {
            try {
                val folder = File(TargetAdManager.temporaryCachePath, CACHE_FOLDER)
                folder.mkdirs()
                // For alias "game", suffix "+0" gives "game.icon" and suffix "+2" gives
                // "game+2.icon".
                val suffix = if (app.suffix == "+0") "" else app.suffix
                return File(folder, app.alias + suffix + ext)
            } catch (e: SecurityException) {
                Debug.logError("TargetAds", "Get path" + e.localizedMessage)
            } catch (e: Throwable) {
                logException(e, "TargetAds")
            }
        }
        // This is reached when app is null or building the path threw. The target is then marked
        // INVALID so validate reports it.
        target.code = CacheObject.INVALID
        return null
    }

    override fun validate(target: CacheObject): String? {
        // Once INVALID, the file is not checked again until something else changes the code.
        if (target.code == CacheObject.INVALID) return target.getTypeName() + " Invalid"
        // During a download the file may be incomplete, so no verdict is given and null counts as
        // valid.
        if (isLoading()) return null
        val file = getPathOrNull(target)
        // An existing file promotes any code to READY. A READY code with no file is downgraded to
        // INVALID. No file and no READY code means nothing is cached yet, which is not an error.
        if (file != null && file.exists()) {
            target.code = CacheObject.READY
        } else if (target.isReady) {
            Debug.log(
                "TargetAds",
                "validContent: " + target.getTypeName() + " set Ready but file not found " + file
            )
            target.code = CacheObject.INVALID
            return target.getTypeName() + " Cache file not found"
        }
        return null
    }

    @SuppressLint("MissingPermission")
    override fun load(target: CacheObject, logger: TargetAdLogReceiver) {
        val file = target.pathOrNull
        if (file == null) {
            target.onLoadResult(CacheObject.INVALID, "Cache path is NULL", null)
            return
        }
        if (!CallHandler.isNetworkConnected()) {
            target.onLoadResult(CacheObject.NETWORK_ERROR, "No net", null)
            return
        }
        // A repeat request during a download returns silently. CacheObject.load has already added
        // its observer, so the running download will notify it.
        if (isLoading()) {
            logger.ownLog("Cache still loading and wait are done.")
            return
        }
        val currentTime = SystemClock.uptimeMillis()
        // A load accepted at uptime 100000 sets 120000, so a request at 110000 gets EARLY_REQUEST
        // and one at 120000 proceeds.
        if (validLoadTime > currentTime) {
            target.onLoadResult(
                CacheObject.EARLY_REQUEST, "Request cannot be so often. Please wait.", null)
            return
        }
        val app = target.app
        if (app != null) {
            // The window starts before the URL is resolved, so even an attempt rejected as "Not
            // supported cache" counts toward the throttle.
            validLoadTime = currentTime + 20_000
            // An empty or "default" kit value falls back to the content root + alias + raw
            // suffix + format. Here a "+0" suffix is not mapped to "".
            val content = (app.kit?.getContent(target.type) ?: "").let {
                if (it.isEmpty() || it == "default") {
                    val format = when (target.type) {
                        CacheType.Promo -> IMAGE_FORMAT
                        CacheType.Video -> VIDEO_FORMAT
                        else -> {
                            target.onLoadResult(
                                CacheObject.INVALID,
                                "Not supported cache " + target.getTypeName(),
                                null
                            )
                            return
                        }
                    }
                    // For alias "game", suffix "+2" and type Video, this gives the root followed
                    // by "game+2.mp4".
                    contentRoot() + app.alias + app.suffix + format
                } else it
            }
            val sourceUrl = if (content.startsWith("http")) content else ("https://$content")
            try {
                loader = ContentCacheLoadable(sourceUrl, file, target, logger)
                // The loader is assigned before posting so isLoading sees it at once.
                CallHandler.postIO(0L, loader!!)
            } catch (e: Throwable) {
                logException(e, "TargetAds")
                target.onLoadResult(CacheObject.INVALID, e.localizedMessage, null)
                loader = null
            }
        } else {
            target.onLoadResult(CacheObject.INVALID, "Cache App is NULL", null)
        }
    }

    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        // Only the loader is cleared. validLoadTime stays, so a retry still waits out its window.
        loader = null
    }

    override fun delete(target: CacheObject) {
        try {
            val file = target.pathOrNull
            // The code becomes NOT_LOADED only when a file existed. Otherwise it is left
            // unchanged.
            if (file != null && file.exists()) {
                TargetAdManager.log("delete cache " + target.getTypeName() + " content: " + file)
                file.delete()
                target.code = CacheObject.NOT_LOADED
            }
        } catch (e: Throwable) {
            logException(e, "delete cached " + target.getTypeName())
        }
    }

    /**
     * The plain file handler has no in-memory form of the content.
     */
    override fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any? = null

    companion object {
        private const val FTP_ROOT = "https://content.example/AdData/HomeVideoAd/"
        private const val CACHE_FOLDER = "/targetadcache/"

        private const val IMAGE_FORMAT = ".jpg"
        private const val TEXTURE_FORMAT = ".texture"
        private const val VIDEO_FORMAT = ".mp4"

        /** The system property "cas.content.url" names the content server in place of FTP_ROOT. */
        private fun contentRoot(): String {
            val base = System.getProperty("cas.content.url")
            // Trailing slashes are trimmed and exactly one is appended, so a base ending in "//"
            // ends in one "/".
            return if (base.isNullOrEmpty()) FTP_ROOT else base.trimEnd('/') + "/"
        }
    }
}
