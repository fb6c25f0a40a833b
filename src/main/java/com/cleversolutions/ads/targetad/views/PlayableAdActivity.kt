/*
 * Shows a playable ad by placing the WebView from a Playable cache beneath the base activity's
 * controls, then hands off to the base countdown. createView throws TargetAdException when the
 * activity is already disposed, when the cache is missing or not Playable, or when the WebView or
 * root layout is absent. On close, the handler is marked completed and the Playable cache is
 * detached and reset before the base close runs.
 */
package com.cleversolutions.ads.targetad.views

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import com.cleversolutions.ads.targetad.CacheObject
import com.cleversolutions.ads.targetad.CacheType
import com.cleversolutions.ads.targetad.ContentViewHandler
import com.cleversolutions.ads.targetad.R
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.basement.CallHandler

@RequiresApi(21)
class PlayableAdActivity : InterstitialBaseActivity() {

    private var view: WebView? = null

    @MainThread
    @Throws(TargetAdException::class)
    override fun createView(
        content: ContentViewHandler,
        cache: CacheObject?,
        delaySeconds: Int,
        muted: Boolean
    ) {
        if (disposed) {
            throw TargetAdException("PlayableView create failed because view already disposed!")
        }

        // Playable ads have no mute toggle or progress bar.
        muteBtn?.visibility = View.GONE
        progressBar?.visibility = View.GONE

        when {
            cache == null -> throw TargetAdException("PlayableView create failed because target cache is NULL!")
            // Only a playable cache is accepted.
            cache.type != CacheType.Playable -> throw TargetAdException("PlayableView create failed because target cache is not Playable type: ${cache.getTypeName()}")
            else -> {
                // The handler is passed as the log receiver, and the cache content must be a
                // WebView.
                val view =
                    cache.getContent(content) as? WebView ?: throw TargetAdException(
                        "PlayableView create failed because cache handler have no WebView instance!"
                    )
                this.view = view

                val rootLayout =
                    findViewById<RelativeLayout?>(R.id.RootLayout) ?: throw TargetAdException(
                        "Root Layout is NULL"
                    )

                // Index 0 puts the WebView first in drawing order, so the layout's buttons and
                // panel stay on top of it.
                rootLayout.addView(
                    view, 0,
                    RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                )

                findViewById<ImageView?>(R.id.InstallBtn)?.setOnClickListener {
                    // The first tap reveals the info panel; a tap while the panel is visible
                    // counts as an ad click.
                    if (bottomPanelView?.visibility == View.VISIBLE) {
                        onClick(it)
                    } else {
                        showInfoGroup()
                    }
                }
            }
        }

        // Runs last so the countdown starts only after the WebView is attached.
        super.createView(content, cache, delaySeconds, muted)
    }

    override fun destroy() {
        if (disposed) return

        // The WebView is detached from the root layout on the main thread before the base destroy
        // finishes the activity.
        view?.let { view ->
            findViewById<RelativeLayout?>(R.id.RootLayout)?.let { rootLayout ->
                CallHandler.main {
                    rootLayout.removeView(view)
                }
            }
        }

        super.destroy()
    }

    override fun onViewClosed() {
        if (disposed) return

        CallHandler.self {
            // Finish cache handler and finish this ad work.
            content?.let { content ->
                content.onCompletedView()

                // The handler is removed from the cache's observers first, and then the cache is
                // reset to NOT_LOADED.
                content.cachedApp?.find(CacheType.Playable)?.let { cache ->
                    cache.observers.remove(content)
                    cache.onLoadResult(CacheObject.NOT_LOADED, "", null)
                }
            }

            super.onViewClosed()
        }
    }
}
