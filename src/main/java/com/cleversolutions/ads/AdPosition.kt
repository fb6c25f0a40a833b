package com.cleversolutions.ads

/**
 * Position of the banner in its container. The ordinals are what platform plugins and the
 * bannerPosition layout attribute pass.
 */
enum class AdPosition {
    TopCenter,
    TopLeft,
    TopRight,
    BottomCenter,
    BottomLeft,
    BottomRight,
    Center
}
