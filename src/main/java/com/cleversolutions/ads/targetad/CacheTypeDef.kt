/*
 * Lint-only annotation restricting an Int to the CacheType constants within 0 to 15; SOURCE
 * retention drops it from compiled code, so nothing checks values at runtime.
 */
package com.cleversolutions.ads.targetad

import androidx.annotation.IntDef
import androidx.annotation.IntRange
import kotlin.annotation.AnnotationRetention

@IntDef(
    CacheType.None,
    CacheType.Icon,
    CacheType.Promo,
    CacheType.Static,
    CacheType.Video,
    CacheType.VideoRewarded,
    CacheType.VideoAndPromo,
    CacheType.Playable,
    CacheType.PlayableInter,
    CacheType.VideoAndPlayable,
    CacheType.Content,
    CacheType.Everything
)
@Retention(AnnotationRetention.SOURCE)
@IntRange(from = CacheType.None.toLong(), to = CacheType.Everything.toLong())
internal annotation class CacheTypeDef
