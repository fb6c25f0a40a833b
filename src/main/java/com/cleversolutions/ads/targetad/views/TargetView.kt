/*
 * Shows a banner ad built from an app name, an optional icon and an optional background image.
 * setContent inflates the layout once and binds the images. onAttachedToWindow starts a pulsing
 * install button and a slow back-and-forth pan of the background, then posts run to size the
 * children once the view has been measured. Clicks go to the provider. Detaching or destroy stops
 * the pan. setContent must run before attachment, or no animations start.
 */
package com.cleversolutions.ads.targetad.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.MainThread

import com.cleversolutions.ads.android.mediation.TargetAdProvider
import com.cleversolutions.ads.targetad.R
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

@SuppressLint("ViewConstructor")
class TargetView(
    context: Context?,
    private val provider: TargetAdProvider.Banner
) : RelativeLayout(context), View.OnClickListener, ValueAnimator.AnimatorUpdateListener, Runnable {

    /**
     * Holds what View.inflate returned. With a non-null root, that is this view itself, so the
     * click listener and the width cap apply to the whole banner.
     */
    private var container: View? = null
    private var backgroundView: ImageView? = null
    private var appNameView: TextView? = null
    private var appIconView: ImageView? = null
    private var installBtn: ImageView? = null

    /**
     * The endless pan animator from onAttachedToWindow. It is cleared on detach, in destroy, or
     * after a failed frame.
     */
    private var bgAnim: ValueAnimator? = null

    /**
     * Clearing appNameView makes the next setContent inflate the layout again. The cancel goes
     * through CallHandler.main, so it runs at once on the main thread and is posted from any other
     * thread.
     */
    fun destroy() {
        appNameView = null
        appIconView = null
        backgroundView?.let { view ->
            CallHandler.main {
                view.animation?.cancel()
                bgAnim?.cancel()
                bgAnim = null
            }
        }
    }

    @MainThread
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Scales the image to cover the content box, then slides its overflowing side by the
        // animated fraction. If the drawable is missing or anything else throws, the animator
        // stops instead of failing every frame.
        try {
            // change background crop
            backgroundView?.let { imageView ->
                val contentW = imageView.width - imageView.paddingLeft - imageView.paddingRight
                val contentH = imageView.height - imageView.paddingTop - imageView.paddingBottom

                val imgWidth = imageView.drawable.intrinsicWidth
                val imgHeight = imageView.drawable.intrinsicHeight

                var translateX = 0f
                var translateY = 0f
                val scale: Float

                // Compares aspect ratios by cross-multiplying. For a 100x100 box and a 400x200
                // image, 40000 > 20000, so the scale is 0.5, the image is 200 wide, and translateX
                // runs from 0 to -100.
                if (imgWidth * contentH > contentW * imgHeight) {
                    scale = contentH / imgHeight.toFloat()
                    translateX = (contentW - imgWidth * scale) * (animation.animatedValue as Float)
                    translateX = Math.round(translateX).toFloat()
                } else {
                    // For a 300x100 box and a 200x200 image, the scale is 1.5, the image is 300
                    // tall, and translateY runs from 0 to -200.
                    scale = contentW / imgWidth.toFloat()
                    translateY = (contentH - imgHeight * scale) * (animation.animatedValue as Float)
                    translateY = Math.round(translateY).toFloat()
                }
                val matrix = Matrix()
                matrix.postScale(scale, scale)
                matrix.postTranslate(translateX, translateY)
                imageView.imageMatrix = matrix
            }
        } catch (e: Throwable) {
            e.logException("TargetAds")
            bgAnim?.cancel()
            bgAnim = null
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Debug.log("Target View onAttachedToWindow")
        installBtn?.startAnimation(
            AnimationUtils.loadAnimation(context, R.anim.endless_scalling)
        )
        if (backgroundView != null) {
            // The value runs 0 to 1 over 10 seconds, then back over 10 more (REVERSE). This makes
            // the pan sweep edge to edge and return.
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.addUpdateListener(this)
            animator.duration = 10000
            animator.repeatCount = ValueAnimator.INFINITE
            animator.repeatMode = ValueAnimator.REVERSE
            animator.interpolator = LinearInterpolator()
            animator.start()
            bgAnim = animator
        }
        // Resize children once the view is attached and measured
        post(this)
    }

    @MainThread
    override fun onClick(v: View?) {
        provider.clickAction()
    }

    @MainThread
    override fun onDetachedFromWindow() {
        bgAnim?.cancel()
        bgAnim = null
        super.onDetachedFromWindow()
        Debug.log("Target View onDetachedFromWindow")
    }

    @MainThread
    override fun run() {
        // Gives up without retrying if layout has not produced a height yet.
        if (height == 0) {
            Debug.logError("Banner icon size change failed cause Height still 0")
            return
        }
        // Caps the banner at 500dp. At density 2.0 that is 1000 px.
        val maxWidth = (500 * resources.displayMetrics.density).toInt()
        if (width > maxWidth) {
            container?.apply {
                layoutParams.width = maxWidth
                requestLayout()
            }
        }
        // The icon is square: its width equals the banner height.
        val iconSize = height
        appIconView?.apply {
            layoutParams.width = iconSize
            requestLayout()
        }
        backgroundView?.apply {
            val lp = layoutParams
            // Only RelativeLayout params get the margin. The background then starts just past the
            // icon.
            if (lp is LayoutParams) {
                lp.marginStart = iconSize
                requestLayout()
            }
        }
    }

    @MainThread
    fun setContent(appName: String, appIcon: Bitmap?, backgroundImage: Bitmap?) {
        // For correctly reused views
        if (appNameView == null) {
            // Runs only when nothing is inflated yet; later calls rebind the existing children.
            removeAllViews()
            val container = inflate(context, R.layout.target_banner_ad, this)
            container.setOnClickListener(this)
            appNameView = container.findViewById(R.id.AppNameView)
            appIconView = container.findViewById(R.id.AppIconView)
            backgroundView = container.findViewById(R.id.BackgroundView)
            installBtn = container.findViewById(R.id.InstallBtn)
            this.container = container
        }
        appNameView?.text = appName
        appIconView?.apply {
            if (appIcon != null) {
                setImageBitmap(appIcon)
                // A reused view may still dim an earlier placeholder
                imageAlpha = 255
            } else {
                setImageResource(R.drawable.plug_icon)
                // The placeholder icon is dimmed to 220 of 255.
                imageAlpha = 220
            }
        }
        backgroundView?.apply {
            if (backgroundImage == null) {
                visibility = View.GONE
                // Dropping the reference keeps the pan animator and the margin step away from the
                // hidden view. The view is found again only on a fresh inflation.
                backgroundView = null
            } else {
                visibility = View.VISIBLE
                setImageBitmap(backgroundImage)
            }
        }
    }
}
