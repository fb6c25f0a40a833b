/*
 * Reports connectivity by querying the optional ConnectivityManager each time it is asked; nothing
 * is cached.
 */
package com.cleversolutions.internal

import android.Manifest
import android.net.ConnectivityManager
import androidx.annotation.RequiresPermission
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

internal class NetworkStateChecker(private val manager: ConnectivityManager?) :
    NetworkStateManager {

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    override fun isConnected(): Boolean {
        return try {
            // A null manager or no active network gives false.
            manager?.activeNetworkInfo?.isConnectedOrConnecting == true
        } catch (t: Throwable) {
            if (Debug.isDebugBuild)
                // The failure is logged only in debug builds.
                t.logException("Failed get current Internet status")
            // Assume connected when the state cannot be read
            true
        }
    }
}
