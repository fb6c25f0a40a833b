/*
 * Services handed to an adapter: the mediation manager and settings, logging, per-network app ID
 * lookup and storage, and callbacks reporting delayed or finished initialization.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager

interface NetworkWrapper {

    val manager: MediationManager

    val settings: AdsSettings

    fun log(message: String)

    fun warning(message: String)

    fun findAppIDForNetwork(network: AdNetwork): String?

    fun setAppIdForNetwork(network: AdNetwork, networkID: String)

    fun onInitializeDelayed(delay: Long)

    fun onInitializeDelayed()

    fun onInitialized(success: Boolean, message: String = "")

}
