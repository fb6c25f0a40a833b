package com.cleversolutions.ads.platforms

import androidx.annotation.Keep

/**
 * Listener of the agents' status changes; the Unity plugin hands in its implementation.
 */
@Keep
interface CASBridgeStatusListener {
    /** [status] is the agent's status as JSON. */
    fun onAdStatusChanged(status: String)
}
