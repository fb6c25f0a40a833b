package com.cleversolutions.ads

/**
 * Loading modes for network connections.
 */
object LoadingNetMode {

    /** Logic not set */
    const val Unknown = 0

    /** Default value */
    const val Default = 1

    const val SingleRequest = 2

    const val SingleCache = 3

    /**
     * Returns the name of the mode.
     */
    fun toString(mode: Int): String {
        // Unrecognized modes fall back to their decimal value, so the result is never empty.
        return when (mode) {
            Unknown -> "Unknown"
            Default -> "Default"
            SingleRequest -> "SingleRequest"
            SingleCache -> "SingleCache"
            else -> mode.toString()
        }
    }
}
