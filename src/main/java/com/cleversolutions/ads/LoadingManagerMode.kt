package com.cleversolutions.ads

/**
 * Loading modes of the mediation, from the most requests per wave to the fewest.
 */
enum class LoadingManagerMode {
    FastestRequests,
    FastRequests,
    Optimal,
    HighePerformance,
    HighestPerformance
}
