package com.cleversolutions.ads

/**
 * Maximum content rating of ads, from the most restricted to the least.
 */
enum class ContentRating {
    None,
    G,
    PG,
    T,
    MA
}
