package com.cleversolutions.ads.android

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.Debug

/**
 * View that shows the banner ads of the [MediationManager] while it is visible.
 * From a layout, the attributes bannerSize and bannerPosition apply.
 */
class CASBannerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    manager: MediationManager? = null
) : RelativeLayout(context, attrs, defStyleAttr) {

    constructor(context: Context, manager: MediationManager?) : this(context, null, 0, manager)

    /**
     * Listener of ad events for this view.
     */
    var listener: AdCallback? = null

    /**
     * Logs an error when the ad view is placed while this view is not shown.
     */
    var failedShowOnInvisible = false

    // Null while the RelativeLayout constructor runs
    private var bannerHandler: CASBannerHandler? = null

    init {
        bannerHandler = CASBannerHandler(this, context, attrs, defStyleAttr, manager)
    }

    var position: AdPosition
        get() = bannerHandler?.position ?: AdPosition.Center
        set(value) {
            bannerHandler?.position = value
        }

    var manager: MediationManager?
        get() = bannerHandler?.manager
        set(value) {
            bannerHandler?.manager = value
        }

    override fun onAttachedToWindow() {
        Debug.log("BannerView.onAttachedToWindow")
        super.onAttachedToWindow()
        if (isShown) bannerHandler?.show()
    }

    override fun onDetachedFromWindow() {
        Debug.log("BannerView.onDetachedFromWindow")
        super.onDetachedFromWindow()
        bannerHandler?.hide()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        onVisibilityChangedInternal(visibility)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        onVisibilityChangedInternal(visibility)
    }

    private fun onVisibilityChangedInternal(visibility: Int) {
        // Only a visibility equal to this view's own is acted on
        if (visibility == this.visibility) {
            if (visibility == VISIBLE) bannerHandler?.show() else bannerHandler?.hide()
        }
    }

    override fun setGravity(gravity: Int) {
        // Before super.setGravity, which changes this.gravity
        if (gravity != this.gravity) bannerHandler?.onChangeGravity(gravity)
        super.setGravity(gravity)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (visibility == VISIBLE && newConfig != null) {
            bannerHandler?.isOrientationChanged(newConfig.orientation)
        }
    }
}
