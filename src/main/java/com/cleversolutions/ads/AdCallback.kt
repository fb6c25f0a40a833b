package com.cleversolutions.ads

/**
 * Events of an ad shown by [MediationManager.show].
 */
interface AdCallback {
    /** The ad is shown by the agent [ad]. */
    fun onShown(ad: AdStatusHandler)

    /** The ad could not be shown. */
    fun onShowFailed(message: String)

    fun onClicked()

    /** The user earned the reward. */
    fun onComplete()

    fun onClosed()
}
