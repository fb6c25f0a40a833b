/*
 * Rewarded ad manager that reuses the interstitial flow, changing only completion handling.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent

internal class RewardedManager(
    settings: IntArray = IntArray(0),
    providers: Array<MediationInfoData> = emptyArray(),
    parent: MediationManagerImpl? = null,
    source: AdBaseManager? = null
) : InterstitialManager(AdType.Rewarded, settings, providers, parent, source) {

    override fun onCompleted(handler: AdAgent) {
        super.onCompleted(handler)
        // After the parent's completion handling, logs a Reward analytics event with the agent's
        // index.
        analyticsLog("Reward", handler.index)
    }
}
