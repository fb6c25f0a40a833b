package com.cleversolutions.ads.targetad

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.cleversolutions.basement.logException

/**
 * Decides where a link of a playable page goes instead of the WebView.
 */
internal class URLLoadingResponser(private val view: WebView, private val url: String) {

    private val uri: Uri = Uri.parse(url)

    /**
     * Starts an `intent:` link; true when it was started.
     */
    fun handleWithIntent(): Boolean {
        if (uri.scheme != "intent") return false
        return try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            view.context.startActivity(intent)
            true
        } catch (e: Throwable) {
            e.logException("TargetAds", "Playable intent link")
            false
        }
    }

    /**
     * True for a scheme of the page's own (not a web page), which the SDK answers itself.
     */
    fun canResponseDefinedScheme(): Boolean {
        val scheme = uri.scheme ?: return false
        return scheme != "http" && scheme != "https"
    }

    /**
     * Opens a web link in another app that handles it, such as the store; true when opened.
     */
    fun handleWithThirdPartyApp(): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(view.context.packageManager) == null) return false
            view.context.startActivity(intent)
            true
        } catch (e: Throwable) {
            e.logException("TargetAds", "Playable link")
            false
        }
    }
}
