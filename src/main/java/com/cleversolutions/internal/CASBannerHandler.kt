/*
 * A RelativeLayout that hosts banner ad views and serves as the AdCallback a MediationManager
 * reports banner events to. Window attach, visibility and configuration callbacks drive the
 * private show() and hide(), which ask the manager to show or hide a banner with this view as its
 * callback. onShown then moves the delivered ad view into this layout, and onClosed removes it.
 * developerVisible and visibleView are the shared state: the first records that a show was
 * requested and not yet hidden, the second holds the ad child now attached. Each ad event is
 * forwarded to targetListener, and exceptions it throws are logged, not rethrown.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

@Suppress("LeakingThis")
open class CASBannerHandler @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    manager: MediationManager? = null
) : RelativeLayout(context, attrs, defStyleAttr), AdCallback {

    /**
     * The ad view or edit-mode placeholder currently added as a child; gravity changes and
     * onClosed act on it, and onClosed sets it back to null.
     */
    private var visibleView: View? = null
    /**
     * True from the moment show() asks the manager for a banner until hide() runs; it keeps hide()
     * from hiding banners this view never requested, and the delayed reshow after a rotation
     * checks it.
     */
    private var developerVisible = false
    protected var currPosition = AdPosition.TopLeft
    /**
     * Starts as the constructor's manager, which may be null; prepareManager binds CAS.manager
     * later when it is.
     */
    protected var targetManager = manager

    /**
     * Listener of ad events and status for current BannerView.
     */
    protected var targetListener: AdCallback? = null

    constructor(context: Context, manager: MediationManager) : this(context, null, 0, manager)

    /**
     * Binds CAS.manager on the first call if no manager was given; this can still return null if
     * that is null too.
     */
    internal fun prepareManager(): MediationManager? {
        if (targetManager == null) {
            targetManager = CAS.manager
        }
        return targetManager
    }

    override fun onAttachedToWindow() {
        Debug.log("BannerView.onAttachedToWindow")
        super.onAttachedToWindow()
        if (isShown) show()
    }

    override fun onDetachedFromWindow() {
        Debug.log("BannerView.onDetachedFromWindow")
        super.onDetachedFromWindow()
        hide()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        Debug.log("BannerView.onVisibilityChanged $visibility")
        super.onVisibilityChanged(changedView, visibility)
        // Reacts only when the reported visibility equals this view's own, so an ancestor turning
        // GONE while this view stays VISIBLE is ignored here.
        if (visibility == this.visibility) {
            if (visibility == VISIBLE) show() else hide()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        Debug.log("BannerView.onWindowVisibilityChanged $visibility")
        super.onWindowVisibilityChanged(visibility)
        if (visibility == this.visibility) {
            if (visibility == VISIBLE) show() else hide()
        }
    }

    private fun show() {
        // When the orientation differs from the stored adaptive one, isOrientationChanged
        // schedules its own delayed show, so nothing is shown now.
        if (isOrientationChanged(resources.configuration.orientation)) return
        val manager = prepareManager()
        if (manager != null) {
            // Repeat attach or visibility events are skipped while the manager still holds this
            // view as the banner callback, avoiding duplicate show requests.
            if (developerVisible && manager.isValidCallback(AdType.Banner, this)) return
            developerVisible = true
            manager.show(AdType.Banner, this)
        } else {
            Debug.logError("Displaying the banner is not possible because Manager was not initialized yet")
        }
    }

    private fun hide() {
        if (developerVisible) {
            developerVisible = false
            try {
                val manager = prepareManager()
                if (manager != null) {
                    Debug.log("BannerView.hide validated")
                    // Hides only while this view is still the manager's banner callback, so a
                    // banner owned by another callback stays up.
                    if (manager.isValidCallback(AdType.Banner, this))
                        manager.hideBanner()
                }
            } catch (t: Throwable) {
                t.logException()
            }
        }
    }

    override fun setGravity(gravity: Int) {
        // The comparison has to run before super.setGravity, which makes the two values equal.
        if (gravity != this.gravity) onChangeGravity(gravity)
        super.setGravity(gravity)
    }

    private fun onChangeGravity(gravity: Int) {
        val view = visibleView ?: return
        val manager = prepareManager() ?: return
        val size = manager.bannerSize ?: return
        // Only adaptive sizes get the gravity pushed into the child; fixed sizes are placed by
        // this layout's own gravity.
        if (size.isAdaptive) {
            if (view is RelativeLayout)
                view.gravity = gravity
            else if (view is FrameLayout && view.childCount > 0) {
                val childView = view.getChildAt(0)
                val params = childView.layoutParams
                if (params is FrameLayout.LayoutParams)
                    params.gravity = gravity
            }
        }
    }

    /**
     * Returns false, meaning no rotation handling, when the orientation is undefined or already
     * stored, when there is no manager, the manager is paused, or the banner size is not adaptive.
     */
    private fun isOrientationChanged(orientation: Int): Boolean {
        if (orientation == Configuration.ORIENTATION_UNDEFINED
            || orientation == AdSize.currentAdaptiveOrientation
        ) return false
        val manager = prepareManager() ?: return false
        if (manager is MediationManagerImpl && manager.paused) return false
        if (!manager.bannerSize.isAdaptive) return false

        // Storing the new orientation first makes a second event for the same orientation return
        // false.
        AdSize.currentAdaptiveOrientation = orientation
        Debug.log("BannerView.orientation changed to $orientation waiting 1 sec")
        // Captured before hiding: after 1000 ms the banner is resized to this container and shown
        // again only if this view held the callback at rotation time and is still requested and
        // VISIBLE. Returning true tells show() to skip its immediate request.
        val validCallback = manager.isValidCallback(AdType.Banner, this)
        if (validCallback) manager.hideBanner()
        CallHandler.post(1000) {
            val m = prepareManager()
            if (m != null && validCallback && developerVisible && visibility == VISIBLE) {
                m.bannerSize = AdSize.getAdaptiveBannerInContainer(this)
                m.show(AdType.Banner, this)
            }
        }
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        Debug.log("BannerView.onConfigurationChanged to ${newConfig?.orientation}")
        super.onConfigurationChanged(newConfig)
        if (visibility == VISIBLE && newConfig != null) {
            isOrientationChanged(newConfig.orientation)
        }
    }

    private fun getParams(size: AdSize): LayoutParams {
        val params: LayoutParams
        // SmartBanner fills the parent; every other size gets fixed pixel dimensions computed from
        // the display metrics.
        if (size == AdSize.SmartBanner)
            params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        else {
            val metrics = resources.displayMetrics
            params = LayoutParams(
                size.widthPixels(metrics),
                size.heightPixels(metrics)
            )
        }
        return params
    }

    override fun onShowFailed(message: String) {
        Debug.log("BannerView.Handler.onShowFailed $message")
        try {
            targetListener?.onShowFailed(message)
        } catch (t: Throwable) {
            t.logException()
        }
        // A failed show is handled as a close, so the current ad view is removed and the listener
        // also gets onClosed.
        onClosed()
    }

    @SuppressLint("SetTextI18n")
    override fun onShown(ad: AdStatusHandler) {
        Debug.log("BannerView.Handler.OnShow")
        val view = ad.view
        if (view is View) {
            // Re-parents only a different view that is not already a child; it is detached from
            // any old parent first, because a View can have just one parent.
            if (visibleView !== view && this !== view.parent) {
                try {
                    visibleView?.let {
                        removeView(it)
                    }
                } catch (t: Throwable) {
                    t.logException()
                }
                try {
                    view.parent?.let {
                        (it as ViewGroup).removeView(view)
                    }
                } catch (t: Throwable) {
                    t.logException()
                }
                val manager = prepareManager()
                // Without a manager the layout params use AdSize.getDefault().
                val size = manager?.bannerSize ?: AdSize.getDefault()
                addView(view, getParams(size))
                visibleView = view
            }
            // Gravity is reapplied even when the same view is shown again, so an adaptive child
            // follows the current gravity.
            onChangeGravity(gravity)
        }
        try {
            targetListener?.onShown(ad)
        } catch (t: Throwable) {
            t.logException()
        }
    }

    override fun onClicked() {
        try {
            targetListener?.onClicked()
        } catch (t: Throwable) {
            t.logException()
        }
    }

    private fun initializeAdViewInEditMode(context: Context, size: AdSize) {
        val textView = TextView(context)
        textView.setBackgroundColor(Color.rgb(0x00, 0xC4, 0x93))
        textView.setTextColor(Color.BLACK)
        textView.text = "CAS Banner View"
        textView.gravity = Gravity.CENTER
        visibleView = textView
        addView(textView, getParams(size))
    }

    override fun onClosed() {
        Debug.log("BannerView.Handler.onClosed")
        visibleView?.let {
            // Removal is posted to the main thread, but the lambda holds the old view, so a view
            // shown before the post runs is left in place.
            CallHandler.main {
                Debug.log("BannerView.Handler.onClosed main thread")
                removeView(it)
            }
        }
        visibleView = null
        try {
            targetListener?.onClosed()
        } catch (t: Throwable) {
            t.logException()
        }
    }

    override fun onComplete() {
        try {
            targetListener?.onComplete()
        } catch (t: Throwable) {
            t.logException()
        }
    }

    protected fun onPositionChanged(pos: AdPosition) {
        currPosition = pos
        CallHandler.main {
            // Assigning gravity goes through setGravity, which also updates adaptive children;
            // positions other than the six listed, such as Center, give Gravity.CENTER.
            gravity = when (currPosition) {
                AdPosition.TopLeft -> Gravity.CENTER or Gravity.START or Gravity.TOP
                AdPosition.TopCenter -> Gravity.CENTER or Gravity.TOP
                AdPosition.TopRight -> Gravity.CENTER or Gravity.END or Gravity.TOP
                AdPosition.BottomLeft -> Gravity.CENTER or Gravity.START or Gravity.BOTTOM
                AdPosition.BottomCenter -> Gravity.CENTER or Gravity.BOTTOM
                AdPosition.BottomRight -> Gravity.CENTER or Gravity.END or Gravity.BOTTOM
                else -> Gravity.CENTER
            }
        }
    }

    init {
        var size = AdSize.Standard320x50
        var position = AdPosition.Center
        if (attrs != null) {
            // XML bannerSize 1 maps to SmartBanner, 3 to an adaptive size for this container, any
            // other non-zero value to Standard320x50, and 0 keeps the default.
            val ta = context.obtainStyledAttributes(attrs, R.styleable.CASBannerView, defStyleAttr, 0)

            val sizeOrdinal = ta.getInt(R.styleable.CASBannerView_bannerSize, 0)
            if (sizeOrdinal != 0) {
                size = when (sizeOrdinal) {
                    1 -> AdSize.SmartBanner
                    3 -> AdSize.getAdaptiveBannerInContainer(this)
                    else -> AdSize.Standard320x50
                }
                // Only the constructor's manager receives the XML size; when it is null the size
                // is used only for the edit-mode placeholder.
                manager?.bannerSize = size
            }

            val positionOrdinal = ta.getInt(
                R.styleable.CASBannerView_bannerPosition,
                AdPosition.Center.ordinal
            )
            // The position value is used as an index into AdPosition.values(); the Center ordinal
            // keeps the default.
            if (positionOrdinal != AdPosition.Center.ordinal)
                position = AdPosition.values()[positionOrdinal]

            ta.recycle()
        }
        onPositionChanged(position)


        // In the layout editor a colored placeholder TextView is added instead of requesting an
        // ad.
        if (isInEditMode)
            initializeAdViewInEditMode(context, size)
        else if (isShown) show()
    }
}
