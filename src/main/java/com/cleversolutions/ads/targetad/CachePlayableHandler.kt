/*
 * Caches a playable ad by loading its URL into one reusable WebView and turning WebView callbacks
 * into load results on the current CacheObject. load stores the target, sets loading, then builds
 * or reloads the view on the main thread. onPageStarted, the error callbacks and onPageFinished
 * share the loading, loadingSuccess and sslError flags to report READY, INVALID or NETWORK_ERROR.
 * getContent hands the view to the caller and records a ContentInterstitial listener, while
 * validate and delete check or drop the view between loads.
 */
package com.cleversolutions.ads.targetad

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

import java.io.File

internal class CachePlayableHandler : WebViewClient(), CacheHandler {

    @Transient
    private var view: WebView? = null
    @Transient
    private var target: CacheObject? = null
    /**
     * Set from getContent when the caller is a ContentInterstitial; it gets click and closed-view
     * calls and is cleared by onLoadResult once the target becomes NOT_LOADED.
     */
    @Transient
    var viewListener: ContentInterstitial? = null
    /**
     * Set by onPageStarted and cleared by callError, so onPageFinished reports READY only if no
     * error arrived after the page began.
     */
    @Transient
    private var loadingSuccess = false
    /**
     * True from load until onPageFinished, a crashed render process or a missing activity; it
     * blocks overlapping loads and makes callError ignore errors outside a load.
     */
    @Transient
    private var loading = false
    @Transient
    private var userStopped = false
    /**
     * Set by onReceivedSslError and read by onPageFinished, which then reports INVALID instead of
     * READY.
     */
    @Transient
    private var sslError = false

    /**
     * The field is nulled at once while destroy is posted to the main thread, so the next load
     * builds a new view.
     */
    override fun delete(target: CacheObject) {
        view?.apply {
            clearCache(true)
            CallHandler.main { destroy() }
        }
        view = null
    }

    /**
     * Returns the WebView, or null if none was built; a logger that isn't a ContentInterstitial
     * clears viewListener.
     */
    override fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any? {
        viewListener = logger as? ContentInterstitial
        return view
    }

    /**
     * Playable content lives in the WebView, not in a file, so there is no path.
     */
    override fun getPathOrNull(target: CacheObject): File? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun load(target: CacheObject, logger: TargetAdLogReceiver) {
        // Skip while a previous load is still in progress
        if (loading) {
            logger.ownLog("Playable cache are still wait previous call load")
            return
        }
        // Checked before any state changes, so an unsupported device neither sets loading nor
        // keeps the target.
        if (Build.VERSION.SDK_INT < 21) {
            target.code = CacheObject.INVALID
            logger.ownLog("Playable cache are not supported for API version. Min API 21")
            target.onLoadResult(CacheObject.INVALID, " Min API 21", null)
            return
        }
        val appUrl = target.app?.kit?.playable
        if (appUrl.isNullOrEmpty()) {
            target.onLoadResult(CacheObject.INVALID, "Playable cache load canceled because URL is empty", null)
            return
        }
        val url: String = if (appUrl.startsWith("http")) appUrl else "https://$appUrl"
        // Set before the main-thread post, so a second load called before the post runs is still
        // skipped.
        loading = true
        this.target = target
        CallHandler.main {
            val viewTemp = view
            if (viewTemp != null) {
                // A reused view may still sit in a layout from an earlier show; Android refuses to
                // add a view that has a parent, so it is detached before reloading.
                try {
                    (viewTemp.parent as? ViewGroup)?.removeView(viewTemp)
                } catch (error: Throwable) {
                    error.logException("TargetAds", "Playable cache remove view")
                }
                viewTemp.loadUrl(url)
                logger.ownLog("Playable cache begin reload: $url")
            } else {
                val activity = CASWeakActivity.instance
                if (activity != null) {
                    // The new view uses this handler as its client, so every callback below
                    // reports to the target stored above.
                    view = WebView(activity.context).apply {
                        webViewClient = this@CachePlayableHandler
                        settings.apply {
                            javaScriptEnabled = true
                            displayZoomControls = false
                        }
                        overScrollMode = View.OVER_SCROLL_NEVER
                        if (Build.VERSION.SDK_INT >= 19) {
                            WebView.setWebContentsDebuggingEnabled(Debug.isDebugBuild)
                        }
                        loadUrl(url)
                    }
                    logger.ownLog("Playable cache create new View and begin load: $url")
                } else {
                    // Nothing loads, so a later load may start
                    loading = false
                    this.target?.onLoadResult(CacheObject.NOT_LOADED, "CASWeakActivity empty", null)
                }
            }
        }
    }

    /**
     * Once the target is NOT_LOADED the listener is dropped; the next getContent sets a new one.
     */
    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        if (target.code == CacheObject.NOT_LOADED) viewListener = null
    }

    /**
     * Reports once per load, and only when onPageStarted ran and no error followed; an SSL error
     * wins over userStopped. The about:blank page returns early and leaves loading untouched.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (view.url == "about:blank") return
        if (loadingSuccess && loading) {
            when {
                sslError -> {
                    Debug.logError("TargetAds", "WebClient onReceivedError for url: $url Error Code: -1202 Error: ssl error")
                    target?.onLoadResult(CacheObject.INVALID, "ssl error", null)
                }
                userStopped ->
                    Debug.logError("TargetAds", "WebClient onReceivedError for url: $url Error Code: 999 Error: Operation cancelled.")
                else -> target?.onLoadResult(CacheObject.READY, null, null)
            }
        }
        loading = false
    }

    /**
     * Resets the per-load flags at the start of each real page.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (view?.url == "about:blank") return
        loadingSuccess = true
        userStopped = false
        sslError = false
    }

    // API < 23
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // On API 23 and up the newer overload's default, reached through its super call, also
        // calls this one for main-frame errors, so this version check keeps one error from being
        // reported twice.
        if (Build.VERSION.SDK_INT < 23 && view.url != "about:blank") {
            callError(errorCode, description)
        }
    }

    // API >= 23
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Unlike the HTTP handler this doesn't check isForMainFrame, so a failing subresource also
        // fails the load.
        if (Build.VERSION.SDK_INT >= 23 && error != null && view?.url != "about:blank") {
            callError(error.errorCode, error.description.toString())
        }
    }

    /**
     * Only main-frame responses count. HTTP status codes are positive and never match the negative
     * WebViewClient error constants, so a 404 reaches callError's else branch and reports
     * NETWORK_ERROR with "Error  code : 404".
     */
    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (Build.VERSION.SDK_INT >= 23 && request.isForMainFrame && view.url != "about:blank") {
            callError(errorResponse.statusCode, "")
        }
    }

    /**
     * Cancelling stops the page from loading over the bad certificate; the result is left to
     * onPageFinished through sslError.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Debug.logError("TargetAds", "WebClient onReceivedSslError. Error url: ${error.url} Error type: ${error.primaryError}")
        sslError = true
        handler.cancel()
    }

    /**
     * Reports the failure at once but leaves loading set, so new loads stay blocked until
     * onPageFinished; clearing loadingSuccess stops that call from also reporting READY.
     */
    private fun callError(code: Int, message: String) {
        if (!loading) return
        loadingSuccess = false
        // ERROR_FILE_NOT_FOUND and ERROR_CONNECT are WebViewClient's own constants; a missing file
        // marks the cache INVALID, everything else counts as a network error.
        when (code) {
            ERROR_FILE_NOT_FOUND -> target?.onLoadResult(CacheObject.INVALID, "Not Found", null)
            ERROR_CONNECT -> target?.onLoadResult(CacheObject.NETWORK_ERROR, "Connect", null)
            else -> target?.onLoadResult(CacheObject.NETWORK_ERROR, "Error $message code : $code", null)
        }
    }

    /**
     * Returning true tells WebView the app handled the crash, so the process isn't killed; other
     * cases fall back to the default.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        if (Build.VERSION.SDK_INT >= 26 && detail != null && detail.didCrash() && view?.url != "about:blank") {
            viewListener?.onClosedView()
            // The dead view can't be used again: without it validate resets a ready target, and
            // the next load builds a new view. A load it cut short ends as not loaded.
            this.view = null
            (view?.parent as? ViewGroup)?.removeView(view)
            view?.destroy()
            if (loading) {
                loading = false
                target?.onLoadResult(CacheObject.NOT_LOADED, "Render process gone", null)
            }
            return true
        }
        return super.onRenderProcessGone(view, detail)
    }

    /**
     * Works on the handler's own view, not the parameter. If URLLoadingResponser handles the URL
     * by intent, by a defined scheme or by a third-party app, true keeps the WebView from
     * navigating; otherwise false lets it load the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == "about:blank") return super.shouldOverrideUrlLoading(view, url)
        if (url.isNullOrEmpty()) return false
        val view = this.view ?: return false // My Root View
        if (Build.VERSION.SDK_INT < 21) return false
        val responser = URLLoadingResponser(view, url)
        var result = false
        if (!responser.handleWithIntent()) {
            if (responser.canResponseDefinedScheme()) {
                // A defined-scheme URL whose text contains "Clicked" is passed to the listener as
                // a click.
                if (url.contains("Clicked")) {
                    viewListener?.onClickedView()
                }
                result = true
            } else if (responser.handleWithThirdPartyApp()) {
                result = true
            }
        } else result = true
        return result
    }

    /**
     * Returns null when the target may be used and a reason string otherwise; a failed URL or API
     * check also marks the target INVALID.
     */
    override fun validate(target: CacheObject): String? {
        val appUrl = target.app!!.kit!!.playable
        if (appUrl.isNullOrEmpty()) {
            target.code = CacheObject.INVALID
            TargetAdManager.log("Playable cache are invalid with empty URL")
            return " Playable URL is empty"
        }
        if (Build.VERSION.SDK_INT < 21) {
            target.code = CacheObject.INVALID
            TargetAdManager.log("Playable cache are not supported for API version min API 21")
            return " Min API 21"
        }
        if (target.code == CacheObject.INVALID) return " Playable Invalid"
        // A READY target whose view was deleted or lost to a render crash goes back to NOT_LOADED,
        // yet null is still returned.
        if (target.isReady && view == null) {
            target.code = CacheObject.NOT_LOADED
        }
        return null
    }
}
