package com.cleversolutions.ads

/**
 * Status changes of the agents, added to [MediationManager.getOnStatusChanged].
 */
interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}
