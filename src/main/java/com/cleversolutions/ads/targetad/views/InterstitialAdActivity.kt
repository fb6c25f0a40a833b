/*
 * Shows a full-screen interstitial ad that either plays a cached video or shows a static promo
 * image, built on InterstitialBaseActivity's timer, progress bar, mute button and info panel.
 * createView puts its views at the bottom of the RootLayout, beneath the layout's own controls,
 * then hands off to the base createView. In video mode the VideoView reports back through the
 * MediaPlayer callbacks: onPrepared keeps the player, applies mute and caps the countdown, and
 * completion, or an error in video mode, leads to onVideoCompleted. That method sets staticMode
 * and swaps the video for the promo end card with a replay button, unless a playable view takes
 * over. staticMode, shared with the base class, decides whether resume, progress and close still
 * act on the video.
 */
package com.cleversolutions.ads.targetad.views

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.VideoView

import androidx.annotation.MainThread

import com.cleversolutions.ads.targetad.CacheObject
import com.cleversolutions.ads.targetad.CacheType
import com.cleversolutions.ads.targetad.ContentViewHandler
import com.cleversolutions.ads.targetad.R
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

import java.io.File
import java.io.FileInputStream

class InterstitialAdActivity : InterstitialBaseActivity(),
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener {

    private var videoView: VideoView? = null
    private var restartView: Button? = null
    /**
     * Kept only so onError can reopen the same file through a descriptor.
     */
    private var videoPath: File? = null
    /**
     * Set only in onPrepared, so it stays null until the video is ready and setMute can reach no
     * player before that.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Full-screen unblurred promo image, hidden while the video plays and shown again as the end
     * card.
     */
    private var promoView: ImageView? = null

    /**
     * getPixels converts any source config to packed ARGB ints, so the copy has the 4-byte layout
     * the U8_4 blur needs; a 100x50 image uses a 5000-int buffer.
     */
    private fun RGB565toARGB888(img: Bitmap): Bitmap {
        val numPixels = img.width * img.height
        val pixels = IntArray(numPixels)
        img.getPixels(pixels, 0, img.width, 0, 0, img.width, img.height)
        val result = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, result.width, 0, 0, result.width, result.height)
        return result
    }

    // Blurs a copy of the bitmap; falls back to the original bitmap on failure
    @Suppress("DEPRECATION")
    private fun blurRenderScript(smallBitmap: Bitmap): Bitmap {
        try {
            val bitmap = RGB565toARGB888(smallBitmap)
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            // A new RenderScript context is made on each call and destroyed in finally, whether
            // the blur succeeds or throws.
            val rs = RenderScript.create(this)
            try {
                val blurInput = Allocation.createFromBitmap(rs, bitmap)
                val blurOutput = Allocation.createFromBitmap(rs, result)

                val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                theIntrinsic.setInput(blurInput)
                theIntrinsic.setRadius(5f)
                theIntrinsic.forEach(blurOutput)
                blurOutput.copyTo(result)
                return result
            } finally {
                rs.destroy()
            }
        } catch (err: Throwable) {
            // Any failure, including at context creation, leaves the background unblurred rather
            // than failing createView.
            err.logException("TargetAds", "Create blur failed")
            return smallBitmap
        }
    }

    @MainThread
    override fun createView(
        content: ContentViewHandler,
        cache: CacheObject?,
        delaySeconds: Int,
        muted: Boolean
    ) {
        // A disposed activity cannot be rebuilt.
        if (disposed) throw TargetAdException("InterstitialView create failed because view already disposed")
        // Read once: in landscape the video takes the panel toggle, in portrait a blurred
        // background image takes it instead.
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // Toggles the info panel when the background is touched
        val bgClick = View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val panel = bottomPanelView
                if (panel == null || panel.visibility != View.VISIBLE) {
                    showInfoGroup()
                } else {
                    hideInfoGroup()
                }
            }
            // Returning false does not consume the touch, so other handling of the same gesture
            // still runs.
            false
        }

        if (cache == null) {
            throw TargetAdException("InterstitialView create failed because target cache is NULL")
        }

        // Added at index 0 in every mode; a missing root layout is only logged here, though the
        // video branch throws for it.
        promoView = ImageView(this).also { view ->
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            view.setOnClickListener(this)
            setBackedImageDrawable(content, view, false)
            findViewById<RelativeLayout>(R.id.RootLayout)
                ?.addView(view, 0, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                ?: Debug.logError("TargetAds", "Root Layout is NULL")
        }
        when (cache.type) {
            CacheType.Video -> {
                // A video cache without a file fails creation.
                val path: File = cache.pathOrNull
                    ?: throw TargetAdException("Video cache path is NULL")
                videoPath = path
                videoView = VideoView(this).apply {
                    setOnErrorListener(this@InterstitialAdActivity)
                    setOnCompletionListener(this@InterstitialAdActivity)
                    setOnPreparedListener(this@InterstitialAdActivity)
                    setVideoURI(Uri.fromFile(path))
                    if (!isPortrait) setOnTouchListener(bgClick)
                }
                restartView = Button(this).apply {
                    setBackgroundResource(R.drawable.btn_play)
                    setOnClickListener { restartVideo() }
                }
                // 60 dp converted with the system density, e.g. density 2.75 gives a 165 px square
                // button.
                val buttonSize = (60 * Resources.getSystem().displayMetrics.density).toInt()
                val params = RelativeLayout.LayoutParams(buttonSize, buttonSize)
                params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                params.addRule(RelativeLayout.CENTER_VERTICAL)
                val rootLayout = findViewById<RelativeLayout>(R.id.RootLayout)
                    ?: throw TargetAdException("Root Layout is NULL")
                // Child order after this block is video, promo, restart button; the portrait
                // background later goes to index 0, under the video.
                rootLayout.apply {
                    addView(restartView, 1, params)
                    addView(videoView, 0, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    })
                }
                // Playback starts at once, with the replay button and promo image hidden until the
                // video ends.
                videoView?.start()
                restartView?.visibility = View.GONE
                promoView?.visibility = View.GONE
                progressBar?.progress = 0
            }
            CacheType.Promo -> {
                // Promo mode is static from the start, so the progress bar and mute button have no
                // use.
                staticMode = true
                updateTimer()
                progressBar?.visibility = View.GONE
                muteBtn?.visibility = View.GONE
                findViewById<ImageView>(R.id.InstallBtn)?.apply {
                    startAnimation(AnimationUtils.loadAnimation(this@InterstitialAdActivity, R.anim.endless_scalling))
                }
            }
            else -> throw TargetAdException("InterstitialView create failed because target cache is not supported " + cache.getTypeName())
        }
        // The blurred copy fills the screen behind the centred content in portrait.
        if (isPortrait) {
            ImageView(this).apply {
                setBackedImageDrawable(content, this, true)
                setOnTouchListener(bgClick)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }.also { view ->
                findViewById<RelativeLayout>(R.id.RootLayout)?.apply {
                    addView(view, 0, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                }
            }
        }
        findViewById<ImageView>(R.id.InstallBtn)?.apply {
            setOnClickListener(this@InterstitialAdActivity)
        }
        // Called last so the base class sees the finished view tree.
        super.createView(content, cache, delaySeconds, muted)
    }

    /**
     * The image is left empty when there is no promo cache or its content is not a Bitmap.
     */
    @MainThread
    private fun setBackedImageDrawable(content: ContentViewHandler, image: ImageView, blurred: Boolean) {
        (content.cachedApp?.select(CacheType.Promo)?.getContent(content) as? Bitmap)?.let {
            image.setImageBitmap(if (blurred) blurRenderScript(it) else it)
        }
    }

    /**
     * Undoes onVideoCompleted: clears staticMode, shows the video and mute button, stops the
     * install animation and tells the content the view restarted.
     */
    @MainThread
    private fun restartVideo() {
        restartView?.visibility = View.GONE
        staticMode = false
        muteBtn?.visibility = View.VISIBLE
        videoView?.visibility = View.VISIBLE
        videoView?.start()
        findViewById<ImageView>(R.id.InstallBtn)?.clearAnimation()
        InterstitialBaseActivity.content?.onRestartView()
        secondsLeft = 1
        updateTimer()
        beginHidePanelDelay()
        promoView?.visibility = View.GONE
        videoView?.requestFocus()
    }

    @MainThread
    override fun setMute(mute: Boolean) {
        super.setMute(mute)
        videoView?.apply {
            // This return leaves setMute, not just the apply block.
            if (!isPlaying) return
        } ?: return
        mediaPlayer?.let { setMute(it, mute) }
    }

    /**
     * Sets both channels to 0 or 1; a player in a state that rejects setVolume only gets logged.
     */
    private fun setMute(player: MediaPlayer, mute: Boolean) {
        val vol = if (mute) 0f else 1f
        try {
            player.setVolume(vol, vol)
        } catch (ex: Throwable) {
            ex.logException("TargetAds")
        }
    }

    @MainThread
    override fun updateProgress() {
        super.updateProgress()
        if (disposed || staticMode) return
        videoView?.let { video ->
            if (video.isPlaying) progressBar?.apply {
                progress = (video.currentPosition.toFloat() / video.duration * 100f).toInt()
            }
        }
    }

    /**
     * Resumes the video after a pause unless the end card is already showing.
     */
    override fun onResume() {
        super.onResume()
        if (staticMode) return
        try {
            videoView?.start()
        } catch (ex: Throwable) {
            ex.logException("TargetAds")
        }
    }

    @MainThread
    private fun onVideoCompleted() {
        if (staticMode) return
        staticMode = true
        InterstitialBaseActivity.content?.let { content ->
            content.onCompletedView()
            val kit = content.cachedApp?.kit
            // If the kit has playable content and a playable view opens, the end card below is
            // skipped.
            if (!kit?.playable.isNullOrEmpty() && content.tryCreateAndShowView(CacheType.Playable)) {
                return
            }
        }
        try {
            videoView?.stopPlayback()
        } catch (err: Throwable) {
            err.logException("TargetAds", "Video StopPlayback")
        }
        muteBtn?.visibility = View.GONE
        videoView?.apply { visibility = View.GONE }
        progressBar?.progress = 0
        promoView?.visibility = View.VISIBLE
        restartView?.visibility = View.VISIBLE

        showInfoGroup()
        findViewById<ImageView>(R.id.InstallBtn)?.apply {
            startAnimation(AnimationUtils.loadAnimation(this@InterstitialAdActivity, R.anim.endless_scalling))
        }
    }

    /**
     * Closing during the video first ends it and shows the end card through CallHandler.main; only
     * a close in static mode reaches the base close.
     */
    override fun onViewClosed() {
        if (staticMode) super.onViewClosed()
        else CallHandler.main { onVideoCompleted(); secondsLeft = 1; updateTimer() }
    }

    /**
     * Returning true marks the error handled, so the player's default error handling and its
     * completion callback do not run.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Older devices may fail to open the file by URI; retry with a file descriptor
        if (Build.VERSION.SDK_INT < 19) {
            val path = videoPath
            if (path != null && what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
                // A player in the Error state takes a new source only after reset; the player keeps
                // its own copy of the descriptor, so the stream is closed at once.
                mp?.reset()
                FileInputStream(path).use { mp?.setDataSource(it.fd) }
                return true
            }
        }
        // Either closes the view or moves to the end card, with the replay button hidden since the
        // video cannot play.
        secondsLeft = 1
        Debug.logError("TargetAds", "Video show failed What: $what Extra $extra")
        CallHandler.main {
            try {
                if (staticMode) onViewClosed() else onVideoCompleted()
                restartView?.visibility = View.GONE
            } catch (ex: Throwable) {
                ex.logException("TargetAds", "")
                // If switching views itself throws, the ad closes instead.
                onViewClosed()
            }
        }
        return true
    }

    override fun onCompletion(mp: MediaPlayer?) {
        onVideoCompleted()
    }

    /**
     * secondsLeft is capped to whole seconds of video, e.g. 12400 ms gives 12, so a countdown of
     * 30 becomes 12.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        mediaPlayer = mp
        mediaPlayer?.let {
            setMute(it, muted)
            secondsLeft = secondsLeft.coerceAtMost(it.duration / 1000)
        }
    }

}
