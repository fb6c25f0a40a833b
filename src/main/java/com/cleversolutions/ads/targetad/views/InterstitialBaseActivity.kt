/*
 * Hosts a full-screen interstitial ad whose load, click and close callbacks go to a
 * ContentViewHandler shared through the companion object, which must be set before the activity
 * starts. onCreate sets up the window, binds the close, mute and bottom-panel views, and calls
 * onViewCreated on the handler. createView then opens the view and starts a one-second loop that
 * counts the close timer down. Back and the close button report a close only once the countdown
 * drops below zero, and the handler decides what happens next. The bottom info panel is shown on
 * demand and hides again after five seconds unless staticMode is set or the device is in portrait.
 */
package com.cleversolutions.ads.targetad.views

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.MainThread
import com.cleversolutions.ads.targetad.CacheObject
import com.cleversolutions.ads.targetad.ContentViewHandler
import com.cleversolutions.ads.targetad.R
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.ads.targetad.TargetAdLogReceiver
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

abstract class InterstitialBaseActivity : Activity(), View.OnClickListener {

    protected var muteBtn: ImageButton? = null
    protected var closeBtn: Button? = null
    protected var bottomPanelView: LinearLayout? = null
    protected var progressBar: ProgressBar? = null
    protected var muted = false
    /**
     * Countdown before closing is allowed; it reaches -1 only after the tick that shows X.
     */
    protected var secondsLeft = 5

    /**
     * When true the bottom panel stays visible, because showInfoGroup schedules no hide and
     * hideInfoGroup returns early.
     */
    protected var staticMode = false

    /**
     * Set once by destroy; the close, tick and icon paths check it so they do not run again.
     */
    protected var disposed = false

    companion object {
        /**
         * Read on create, close and click; when it is null, creation and closing log an error and
         * destroy the activity.
         */
        var content: ContentViewHandler? = null
    }

    private var mainProgressLoop: CallJob? = null
    private var bottomPanelDelay: CallJob? = null

    /**
     * Can be called more than once; only the first call marks the activity disposed and finishes
     * it on the main thread.
     */
    @MainThread
    override fun destroy() {
        if (disposed) return
        disposed = true
        CallHandler.main {
            finish()
        }
    }

    @MainThread
    @Throws(TargetAdException::class)
    open fun createView(content: ContentViewHandler, cache: CacheObject?, delaySeconds: Int, muted: Boolean) {

        // Shows the starting count at once; createViewInternal then opens the view and starts the
        // countdown loop.
        secondsLeft = delaySeconds
        updateTimer()

        CallHandler.post {
            createViewInternal(content)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            // requestWindowFeature has to run before setContentView below, which is why this block
            // comes first; any failure is only logged.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.decorView.setBackgroundColor(Color.BLACK)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Throwable) {
            e.logException("TargetAds", "Invalid window settings")
        }

        setContentView(R.layout.activity_interstitial_ad)

        muteBtn = findViewById(R.id.MuteBtn)
        closeBtn = findViewById(R.id.CloseBtn)
        bottomPanelView = findViewById(R.id.BottomPanel)
        progressBar = findViewById(R.id.ProgressBar)

        try {
            // The close tap area goes through onBackPressed, so the countdown gates it in the same
            // way.
            findViewById<View?>(R.id.CloseBtnClick)?.setOnClickListener {
                onBackPressed()
            }

            // Taps on the bottom panel are reported to the handler as ad clicks through onClick.
            bottomPanelView?.setOnClickListener(this)

            findViewById<View?>(R.id.MuteBtnClick)?.setOnClickListener {
                setMute(!muted)
            }

            progressBar?.max = 100
        } catch (e: Throwable) {
            e.logException("TargetAds", "Invalid buttons")
        }

        val content = content
        if (content != null) {
            try {
                // The title is parsed as HTML and shown as plain text, so markup tags do not
                // appear.
                content.cachedApp?.kit?.title?.let { title ->
                    findViewById<TextView?>(R.id.AppNameView)?.text =
                        Html.fromHtml(title).toString()
                }
            } catch (e: Throwable) {
                e.logException("TargetAds", "Invalid AppNameView")
            }

            try {
                content.onViewCreated(this)
            } catch (e: Throwable) {
                e.logException("TargetAds", "Invalid view")
                // If onViewCreated fails, the panel is kept static and the handler is asked to
                // close at once.
                staticMode = true
                onViewClosed()
            }
        } else {
            Debug.logError("TargetAds", "InterstitialActivity create failed content handler is null")
            destroy()
        }
    }

    private fun createViewInternal(content: ContentViewHandler) {
        content.onOpenedView()
        // Ticks every 1000 ms; an exception in updateProgress closes the view and stops the loop,
        // and the loop also stops itself once disposed.
        mainProgressLoop = CallHandler.mainRepeating(1000L) {
            try {
                updateProgress()
            } catch (e: Throwable) {
                e.logException("TargetAds")
                onViewClosed()
                mainProgressLoop?.cancel()
            }
            if (disposed) {
                mainProgressLoop?.cancel()
            }
        }
    }

    override fun onDestroy() {
        Debug.log("TargetAds", "Activity On Destroy")
        mainProgressLoop?.cancel()
        // staticMode keeps hideInfoGroup away from the panel during teardown; onViewClosed still
        // notifies the handler unless destroy has already run.
        staticMode = true
        onViewClosed()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back is ignored until the countdown reaches -1, and super is not called, so the system
        // back never finishes the activity directly.
        if (secondsLeft < 0 && !disposed) {
            onViewClosed()
        }
    }

    open fun onViewClosed() {
        if (disposed) return

        val content = content
        if (content != null) {
            // The handler decides how the ad ends; this method does not finish the activity
            // itself.
            content.onClosedView()
        } else {
            Debug.logError(
                "TargetAds",
                "Interstitial activity close received but content handler is NULL."
            )
            destroy()
        }
    }

    @MainThread
    override fun onClick(v: View?) {
        val content = content
        if (content != null) {
            content.onClickedView()
        } else {
            Debug.logError(
                "TargetAds",
                "Interstitial activity Click received but content handler is NULL."
            )
        }
    }

    @MainThread
    open fun updateProgress() {
        if (disposed) return
        // Example with secondsLeft 2: the ticks show 2, then 1, then X at 0, leaving -1, after
        // which back closes the ad.
        if (secondsLeft >= 0) {
            updateTimer()
            secondsLeft--
        }
    }

    @MainThread
    protected fun updateTimer() {
        when {
            // Zero and negative values both show X.
            secondsLeft < 1 -> closeBtn?.text = "X"
            else -> closeBtn?.text = secondsLeft.toString()
        }
    }

    @MainThread
    open fun setMute(mute: Boolean) {
        muted = mute
        // mute true shows btn_mute_off, and false shows btn_mute_on.
        if (mute) {
            muteBtn?.setImageResource(R.drawable.btn_mute_off)
        } else {
            muteBtn?.setImageResource(R.drawable.btn_mute_on)
        }
    }

    protected fun showInfoGroup() {
        // Cancelling first means a repeated call restarts the five-second hide instead of queueing
        // a second one.
        bottomPanelDelay?.cancel()
        bottomPanelView?.let {
            CallHandler.main {
                it.visibility = View.VISIBLE
            }

            if (!staticMode) {
                beginHidePanelDelay()
            }
        }
    }

    protected fun beginHidePanelDelay() {
        bottomPanelDelay?.cancel()
        bottomPanelDelay = CallHandler.post(5000L) {
            hideInfoGroup()
        }
    }

    protected fun hideInfoGroup() {
        if (staticMode || disposed) return

        // In portrait the panel stays visible.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) return

        bottomPanelDelay?.cancel()
        bottomPanelView?.let {
            CallHandler.main {
                it.visibility = View.GONE
            }
        }
    }

    fun onIconLoaded(iconCache: CacheObject?, logger: TargetAdLogReceiver) {
        if (disposed) return
        // The icon is set only when its cache is ready and returns a Bitmap; the info panel is
        // shown in either case.
        if (iconCache != null && iconCache.isReady) {
            val icon = iconCache.getContent(logger) as? Bitmap
            if (icon == null) {
                logger.ownLog("Banner Icon load failed at path: ${iconCache.pathOrNull}")
            } else CallHandler.main {
                findViewById<ImageView>(R.id.AppIconView)?.setImageBitmap(icon)
            }
        }
        showInfoGroup()
    }
}
