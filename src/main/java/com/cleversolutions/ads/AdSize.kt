package com.cleversolutions.ads

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Size of a banner ad in dp. A smart banner fills the width of its container.
 */
class AdSize private constructor(val w: Int, val h: Int, private val mode: Int) {

    val isAdaptive: Boolean get() = mode == ADAPTIVE

    fun widthPixels(metrics: DisplayMetrics): Int =
        if (mode == SMART) metrics.widthPixels else (w * metrics.density).toInt()

    fun heightPixels(metrics: DisplayMetrics): Int = (h * metrics.density).toInt()

    override fun equals(other: Any?): Boolean =
        other is AdSize && other.w == w && other.h == h && other.mode == mode

    override fun hashCode(): Int = (w * 31 + h) * 31 + mode

    override fun toString(): String = when (mode) {
        SMART -> "Smart"
        ADAPTIVE -> "Adaptive(${w}x$h)"
        else -> "${w}x$h"
    }

    companion object {
        private const val STANDARD = 0
        private const val SMART = 1
        private const val ADAPTIVE = 2

        @JvmField
        val Standard320x50 = AdSize(320, 50, STANDARD)

        /** Full width of the container; the width 0 tells it apart from the standard size. */
        @JvmField
        val SmartBanner = AdSize(0, 50, SMART)

        /** Orientation of the screen that the last adaptive size was measured in. */
        @JvmStatic
        var currentAdaptiveOrientation = Configuration.ORIENTATION_UNDEFINED

        @JvmStatic
        fun getDefault(): AdSize = Standard320x50

        /** Adaptive banner as wide as the container, or the screen while it is not laid out. */
        @JvmStatic
        fun getAdaptiveBannerInContainer(view: View): AdSize {
            val metrics = view.resources.displayMetrics
            val width = if (view.width > 0) view.width else metrics.widthPixels
            return adaptive((width / metrics.density).toInt(), view.resources)
        }

        @JvmStatic
        fun getAdaptiveBannerInScreen(activity: Activity): AdSize {
            val metrics = activity.resources.displayMetrics
            return adaptive((metrics.widthPixels / metrics.density).toInt(), activity.resources)
        }

        private fun adaptive(width: Int, resources: Resources): AdSize {
            currentAdaptiveOrientation = resources.configuration.orientation
            // Height grows with the width from 50 to 90 dp
            return AdSize(width, max(50, min(90, width / 8)), ADAPTIVE)
        }
    }
}
