/*
 * Downloads one URL into a cache file and hands the outcome to a CacheObject. invoke runs action
 * synchronously. action prepares the file, opens an HTTP connection and maps the response or any
 * exception to a status with an optional message. Video bodies are streamed straight to disk,
 * while other bodies are kept in data and written to the file only after action returns. The
 * status, message and data are then passed to CallHandler.post for target.onLoadResult.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

internal class ContentCacheLoadable(
    private val url: String,
    private val cachePath: File,
    private val target: CacheObject,
    private val logger: TargetAdLogReceiver
) : () -> Unit {

    private var isDone = false
    private var validWrite = false
    private var data: ByteArray? = null

    private fun action(): Pair<Int, String?> {

        // If the file cannot be created, video fails at once because it must stream to disk; other
        // types still download, but validWrite stays false so invoke skips writing their bytes.
        validWrite = try {
            cachePath.parentFile?.mkdirs()
            cachePath.createNewFile()
            true
        } catch (ex: Throwable) {
            ex.logException("TargetAds", "Create cache: ${this.url}")
            if (isVideoCache()) return CacheObject.INVALID to "Create cache" + ex.localizedMessage
            false
        }

        val url = try {
            URL(this.url)
        } catch (ex: MalformedURLException) {
            ex.logException("TargetAds", "Invalid URL: ${this.url}")
            return CacheObject.INVALID to "Invalid URL " + ex.localizedMessage
        }

        val connection = try {
            url.openConnection() as HttpURLConnection
        } catch (ex: Throwable) {
            ex.logException("TargetAds", "Invalid connection: ${this.url}")
            return CacheObject.INVALID to "Invalid connection " + ex.localizedMessage
        }

        return try {
            connection.connectTimeout = 10000
            // Promo content gets a 10 second read timeout and every other type 50 seconds, while
            // the connect timeout is 10 seconds for all.
            connection.readTimeout = if (target.type == CacheType.Promo) 10000 else 50000
            connection.inputStream.use {
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    // Video is streamed straight to the cache file, other content is kept in memory
                    data = if (isVideoCache()) {
                        cachePath.outputStream().use { out -> it.copyTo(out) }
                        // Video passes an empty array rather than null, since its bytes already
                        // live in the file.
                        ByteArray(0)
                    } else {
                        it.readBytes()
                    }
                    logger.ownLog("Download complete: ${this.url}")
                    CacheObject.READY to null
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    CacheObject.INVALID to "Not Found content"
                } else {
                    CacheObject.NETWORK_ERROR to "Response code:$code"
                }
            }
        } catch (ex: UnknownHostException) {
            ex.logException("TargetAds", "Download failed: " + ex.localizedMessage + " invalid host\n" + this.url)
            CacheObject.INVALID to "Invalid host"
        } catch (ex: SocketTimeoutException) {
            ex.logException("TargetAds", "Download failed: " + ex.localizedMessage + " bad internet connection\n" + this.url)
            CacheObject.NETWORK_ERROR to "Bad internet connection"
        } catch (ex: FileNotFoundException) {
            CacheObject.INVALID to "Not Found content"
        } catch (ex: Throwable) {
            ex.logException("TargetAds", "Download failed: " + ex.localizedMessage + "\n" + this.url)
            CacheObject.INVALID to ex.localizedMessage
        } finally {
            // Runs on every exit from the request block, including the early returns from inside
            // use.
            try {
                connection.disconnect()
            } catch (ex: Throwable) {
                ex.logException("TargetAds", "Disconnect loaded cache")
            }
        }
    }

    private fun isVideoCache(): Boolean {
        return target.type == CacheType.Video
    }

    override fun invoke() {
        logger.ownLog("Download: $url\nto: $cachePath")
        val result = action()
        // data is assigned only on an HTTP 200, so after any failure it stays null and nothing is
        // written.
        if (validWrite && !isVideoCache() && data != null) {
            try {
                cachePath.writeBytes(data!!)
            } catch (ex: Throwable) {
                ex.logException("TargetAds", "cache data")
            }
        }
        // Set before the callback is posted, so isDone can report true while onLoadResult has not
        // yet run.
        isDone = true
        CallHandler.post {
            target.onLoadResult(result.first, result.second, data)
        }
    }

    fun isDone(): Boolean {
        return isDone
    }
}
