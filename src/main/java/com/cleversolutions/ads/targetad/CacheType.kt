/*
 * Fixed Int codes for each cache kind; the values skip numbers, so a new kind must also be listed
 * in CacheTypeDef.
 */
package com.cleversolutions.ads.targetad

internal object CacheType {
    const val None = 0
    const val Icon = 1
    const val Promo = 2
    const val Static = 3
    const val Video = 4
    const val VideoRewarded = 5
    const val VideoAndPromo = 7
    const val Playable = 8
    const val PlayableInter = 9
    const val VideoAndPlayable = 13
    const val Content = 14
    const val Everything = 15
}
