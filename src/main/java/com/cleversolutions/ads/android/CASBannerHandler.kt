/*
 * Links a banner container view to a mediation manager. At construction it reads the size and
 * position attributes and asks the manager to show a banner, passing itself as the callback. When
 * the manager reports onShown, it swaps the delivered ad view into the container. Every callback
 * is passed on to the container's listener, and any exception is logged instead of thrown.
 * developerVisible records whether a show was requested, and show, hide and the delayed reshow
 * after an orientation change all check it together with whether this handler is still the
 * manager's valid banner callback.
 */
package com.cleversolutions.ads.android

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
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import com.cleversolutions.internal.MediationManagerImpl

internal class CASBannerHandler(
    val banner: CASBannerView,
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    manager: MediationManager?
) : AdCallback {

    /**
     * A fixed id that onShown gives to each ad view it adds, so the container's ad child keeps the
     * same id when networks swap views.
     */
    private val adID = View.generateViewId()
    /**
     * Read through the manager getter, which falls back to CAS.manager while this is null and
     * retries that lookup on each read until it gets a value.
     */
    private var targetManager: MediationManager? = manager
    /**
     * The child now in the container: either the edit-mode placeholder or the last ad view added
     * by onShown. onClosed clears it.
     */
    private var visibleView: View? = null
    private var currPosition: AdPosition = AdPosition.TopLeft
    /**
     * show sets this and hide clears it. The delayed reshow in isOrientationChanged runs only
     * while it is true.
     */
    var developerVisible = false

    var manager: MediationManager?
        get() {
            if (targetManager == null) targetManager = CAS.manager
            return targetManager
        }
        set(value) {
            targetManager = value
        }

    var position: AdPosition
        get() = currPosition
        set(pos) {
            // Only a changed value posts a gravity update. currPosition starts as TopLeft, so
            // assigning TopLeft in init posts nothing.
            if (pos != currPosition) {
                currPosition = pos
                // Posted so the gravity is set on the view's UI queue. Any position not listed
                // here, such as Center, maps to Gravity.CENTER.
                banner.post {
                    banner.gravity = when (currPosition) {
                        AdPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        AdPosition.TopLeft -> Gravity.TOP or Gravity.START
                        AdPosition.TopRight -> Gravity.TOP or Gravity.END
                        AdPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        AdPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
                        AdPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                        else -> Gravity.CENTER
                    }
                }
            }
        }

    init {
        var size = AdSize.Standard320x50
        var position = AdPosition.Center
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CASBannerView, defStyleAttr, 0)
            // Value 0 keeps the 320x50 default and leaves the manager's size alone. 1 selects
            // smart, and 3 selects adaptive, measured from the container. Any other value writes
            // the 320x50 default to the manager.
            when (typedArray.getInt(R.styleable.CASBannerView_bannerSize, 0)) {
                0 -> {
                }
                1 -> {
                    size = AdSize.SmartBanner
                    this.manager?.bannerSize = size
                }
                3 -> {
                    size = AdSize.getAdaptiveBannerInContainer(banner)
                    this.manager?.bannerSize = size
                }
                else -> this.manager?.bannerSize = size
            }
            // The attribute value is used directly as an AdPosition ordinal. Center is the
            // default, so when the attribute is missing the position stays Center.
            val index = typedArray.getInt(R.styleable.CASBannerView_bannerPosition, AdPosition.Center.ordinal)
            if (index != AdPosition.Center.ordinal) {
                position = AdPosition.values()[index]
            }
        }
        // Assigned through the setter, so any position other than TopLeft posts a gravity update.
        this.position = position
        // The layout editor gets a placeholder label. At runtime an ad is requested here only if
        // the container is already shown.
        if (banner.isInEditMode) {
            initializeAdViewInEditMode(context, size)
        } else if (banner.isShown) {
            show()
        }
    }

    /**
     * A smart banner fills the container.
     */
    private fun getParams(size: AdSize) = if (size == AdSize.SmartBanner)
        RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    else {
        // Sizes other than smart get fixed pixel dimensions, which the size computes from the
        // display metrics.
        val metrics = banner.resources.displayMetrics
        RelativeLayout.LayoutParams(size.widthPixels(metrics), size.heightPixels(metrics))
    }

    fun initializeAdViewInEditMode(context: Context, size: AdSize) {
        val text = TextView(context)
        text.setBackgroundColor(Color.rgb(0, 196, 147))
        text.setTextColor(Color.BLACK)
        text.text = "CAS Banner View"
        text.gravity = Gravity.CENTER
        visibleView = text
        banner.addView(text, getParams(size))
    }

    /**
     * Returns true when it detects a new orientation and schedules a reshow. show then returns
     * early and leaves the request to that reshow.
     */
    fun isOrientationChanged(orientation: Int): Boolean {
        if (orientation == Configuration.ORIENTATION_UNDEFINED ||
            orientation == AdSize.currentAdaptiveOrientation) return false
        val currManager = manager ?: return false
        // Nothing happens when the manager is paused or the banner size is not adaptive.
        if (currManager is MediationManagerImpl && currManager.paused) return false
        if (!currManager.bannerSize.isAdaptive) return false
        // Stored before the delay, so later calls with the same orientation return false until the
        // orientation changes again.
        AdSize.currentAdaptiveOrientation = orientation
        Debug.log("BannerView.orientation changed to $orientation waiting 1 sec")
        // Captured now. If this handler was not the manager's banner callback, the current banner
        // is not hidden and the delayed reshow does nothing.
        val isValidCallback = currManager.isValidCallback(AdType.Banner, this)
        if (isValidCallback) currManager.hideBanner()
        // After 1000 ms the adaptive size is measured again from the container. The banner is
        // shown again only if it is still requested and the container is VISIBLE.
        CallHandler.post(1000L) {
            manager?.let { manager ->
                if (!isValidCallback || !developerVisible || banner.visibility != View.VISIBLE)
                    return@let
                manager.bannerSize = AdSize.getAdaptiveBannerInContainer(banner)
                manager.show(AdType.Banner, this@CASBannerHandler)
            }
        }
        return true
    }

    fun onChangeGravity(gravity: Int) {
        val view = visibleView
        // Only adaptive banners are realigned. A RelativeLayout ad view takes the gravity itself,
        // while a FrameLayout one passes it to its first child's layout params.
        if (view != null && manager?.bannerSize?.isAdaptive == true) {
            if (view is RelativeLayout)
                view.gravity = gravity
            else if (view is FrameLayout && view.childCount > 0) {
                val child = view.getChildAt(0)
                val params = child.layoutParams
                if (params is FrameLayout.LayoutParams)
                    params.gravity = gravity
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onShown(ad: AdStatusHandler) {
        Debug.log("BannerView.Handler.OnShow")
        val adView = ad.view
        if (adView is View) {
            // Skipped when this view is already in the container, so a repeated onShown does not
            // add it twice.
            if (visibleView != adView && banner != adView.parent) {
                try {
                    visibleView?.let {
                        banner.removeView(it)
                    }
                } catch (e: Throwable) {
                    logException(e)
                }
                try {
                    // An ad view still attached to another parent has to be detached first,
                    // because addView throws for a child that already has a parent.
                    adView.parent?.let {
                        (it as ViewGroup).removeView(adView)
                    }
                } catch (e: Throwable) {
                    logException(e)
                }
                adView.id = adID
                // Without a manager the default size sets the layout params.
                val size = manager?.bannerSize ?: AdSize.getDefault()
                banner.addView(adView, getParams(size))
                visibleView = adView
                // This case is only logged. It applies when failedShowOnInvisible is set and the
                // newly added view is not shown.
                if (banner.failedShowOnInvisible && !adView.isShown) {
                    Debug.logError("BannerView show failed. Ad blocked by OS ${ad.network}")
                }
            }
            // Runs even when the view was already present, so its alignment follows the
            // container's current gravity.
            onChangeGravity(banner.gravity)
        }
        try {
            banner.listener?.onShown(ad)
        } catch (e: Throwable) {
            logException(e)
        }
    }

    override fun onClicked() {
        try {
            banner.listener?.onClicked()
        } catch (e: Throwable) {
            logException(e)
        }
    }

    override fun onComplete() {
        try {
            banner.listener?.onComplete()
        } catch (e: Throwable) {
            logException(e)
        }
    }

    override fun onClosed() {
        Debug.log("BannerView.Handler.onClosed")
        // The captured view is removed later on the main thread. visibleView is cleared right
        // away, so a following onShown does not try to remove it again.
        visibleView?.let {
            // Remove the view from a non-UI thread is prohibited
            CallHandler.main {
                Debug.log("BannerView.Handler.onClosed main thread")
                banner.removeView(it)
            }
        }
        visibleView = null
        try {
            banner.listener?.onClosed()
        } catch (e: Throwable) {
            logException(e)
        }
    }

    override fun onShowFailed(message: String) {
        Debug.log("BannerView.Handler.onShowFailed $message")
        try {
            banner.listener?.onShowFailed(message)
        } catch (e: Throwable) {
            logException(e)
        }
        // After a failed show the listener gets onShowFailed, then onClosed, and the container is
        // cleared.
        onClosed()
    }

    fun show() {
        // When a reshow is scheduled for the new orientation, no immediate request is made.
        if (isOrientationChanged(banner.resources.configuration.orientation))
            return
        val currentManager = manager
        if (currentManager == null) {
            Debug.logError("Show banner skipped because Manager are not initialized yet")
            return
        }
        // If a show is already requested and this handler is still the manager's callback, nothing
        // is sent. Otherwise the manager gets a new show request.
        if (developerVisible && currentManager.isValidCallback(AdType.Banner, this))
            return
        developerVisible = true
        currentManager.show(AdType.Banner, this)
    }

    fun hide() {
        // A repeated hide does nothing. The manager hides its banner only while this handler is
        // its valid callback, so a banner shown for another callback is left alone.
        if (!developerVisible) return
        developerVisible = false
        try {
            manager?.let { manager ->
                Debug.log("BannerView.hide validated")
                if (manager.isValidCallback(AdType.Banner, this))
                    manager.hideBanner()
            }
        } catch (e: Throwable) {
            logException(e)
        }
    }
}
