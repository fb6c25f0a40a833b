/*
 * Stands in for one manager slot with a fixed status and message, and reports nothing useful
 * except its network. requestAd and showAd throw NotImplementedError, so callers must not load or
 * show it. Its init block registers it at its slot in manager.status and then notifies the parent.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.mediation.AdAgent

internal class AdAgentInvalid(
    manager: AdBaseManager,
    index: Int,
    status: AdStatus,
    message: String
) : AdAgent() {

    private val network: AdNetwork

    override fun getNetwork(): AdNetwork = network

    override fun getVersionInfo(): String = "Invalid agent"

    override fun getView(): Any? = null

    override fun requestAd(): String {
        throw NotImplementedError("Invalid agent")
    }

    override fun showAd() {
        throw NotImplementedError("Invalid agent")
    }

    init {
        currStatus = status
        this.message = message
        this.index = index
        initManager(manager)
        manager.status[index] = this
        // AdNetwork.valueOf throws IllegalArgumentException when the slot's net name matches no
        // enum constant. It runs before the parent is notified, so network is already set at that
        // point.
        network = AdNetwork.valueOf(manager.mediationInfos[index].net)
        manager.parent?.changeAdStatus(this)
    }
}
