/*
 * Keeps a decoded bitmap for icon and promo cache entries behind a weak reference, on top of the
 * file handling it inherits. getContent returns the held bitmap or decodes the cache file on
 * demand. onLoadResult decodes freshly downloaded bytes when the load succeeded, then lets the
 * base class clear its loader. validate treats a live bitmap as ready, and delete drops the
 * reference before the file is removed.
 */
package com.cleversolutions.ads.targetad

import android.graphics.BitmapFactory
import com.cleversolutions.basement.logException
import java.lang.ref.WeakReference

internal class CacheBitmapHandler : CacheDefaultHandler() {
    /**
     * A weak reference lets the bitmap be collected, after which getContent decodes it again from
     * the cache file.
     */
    @Transient
    private var content: WeakReference<Any>? = null

    override fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any? {
        var bitmap = content?.get()
        if (bitmap == null) {
            // No path, or no file at that path, yields null without any log line.
            val file = getPathOrNull(target) ?: return null
            if (file.exists()) {
                val path = file.absolutePath
                try {
                    // decodeFile gives null for data it cannot decode. A thrown error, such as
                    // running out of memory, is logged and also leaves null.
                    bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())
                    if (bitmap == null) {
                        logger.ownLog(target.getTypeName() + " Bitmap load in memory failed " + path)
                    } else {
                        logger.ownLog(target.getTypeName() + " Bitmap load in memory successes " + path)
                        content = WeakReference(bitmap)
                    }
                } catch (e: Throwable) {
                    logException(e, "TargetAds", "Create bitmap")
                }
            }
        }
        return bitmap
    }

    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        // CacheObject.onLoadResult sets code before calling this, so isReady reflects the load
        // that just finished and failed loads skip decoding.
        if (target.isReady && data != null) {
            try {
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                if (bitmap != null) {
                    content = WeakReference(bitmap)
                }
            } catch (e: Throwable) {
                logException(e, "TargetAds", "Create bitmap")
            }
        }
        // The base class clears the loader, which ends isLoading for later requests.
        super.onLoadResult(target, data)
    }

    override fun validate(target: CacheObject): String? {
        val message = super.validate(target)
        // A bitmap still in memory overrides any message from the file check and marks the target
        // READY.
        return if (content?.get() != null) {
            target.code = CacheObject.READY
            null
        } else message
    }

    override fun delete(target: CacheObject) {
        // The reference is cleared first so validate cannot report READY from memory once the file
        // is gone.
        content = null
        super.delete(target)
    }
}
