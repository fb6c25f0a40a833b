package com.cleversolutions.ads

/**
 * Load events of each ad type, added to [MediationManager.getOnAdLoadEvent].
 */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)

    fun onAdFailedToLoad(type: AdType, error: String?)
}
