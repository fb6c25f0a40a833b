package com.cleversolutions.ads

import androidx.annotation.AnyThread

/**
 * @suppress
 */
@Deprecated("This functionality will not be supported soon.")
interface AdEnabledListener {

    /**
     * Called when the availability of an ad type changes.
     *
     * @param type      Type of advertising
     * @param enabled   true - that type ad can be spawned, otherwise false
     */
    @AnyThread
    fun onAdTypeEnabled(type: AdType, enabled: Boolean)
}
