package com.cleversolutions.internal

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresPermission
import com.cleversolutions.basement.logException

/**
 * Tells whether the device is online.
 */
internal interface NetworkStateManager {

    fun isConnected(): Boolean

    class Builder {
        /**
         * A listener of network callbacks where the system has them, else a checker that asks on
         * each call.
         */
        @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        fun build(context: Context, handler: Handler): NetworkStateManager {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    return NetworkStateListener(manager, handler)
                } catch (e: Throwable) {
                    e.logException(message = "Network callback")
                }
            }
            return NetworkStateChecker(manager)
        }
    }
}
