package com.cleversolutions.ads

/**
 * Types of advertising. The ordinals are the type ids that platform plugins pass.
 */
enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    Native,
    None;

    /**
     * Bit of this type in the enabled ad types flags: Banner 1, Interstitial 2, Rewarded 4,
     * Native 8; None has no bit.
     */
    fun toFlag(): Int = if (this == None) 0 else 1 shl ordinal
}
