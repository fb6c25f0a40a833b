/*
 * Tracks connectivity by registering itself as a network callback at construction and keeping the
 * set of networks reported available. isConnected returns a cached flag instead of querying the
 * system. The flag starts from the active network info and is then updated by onAvailable and
 * onLost.
 */
package com.cleversolutions.internal

import android.Manifest
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission
import com.cleversolutions.basement.logException

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class NetworkStateListener
@RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE) constructor(
    manager: ConnectivityManager,
    handler: Handler
) :
    ConnectivityManager.NetworkCallback(), NetworkStateManager {

    // Written on the system's callback thread before Android O
    @Volatile
    private var isConnected = true
    // Holds the networks announced by onAvailable and not yet lost, so a single loss does not
    // clear the flag while another network remains.
    private val activeNetworks: MutableSet<Network> = LinkedHashSet()

    init {
        isConnected = try {
            manager.activeNetworkInfo?.isConnectedOrConnecting == true
        } catch (t: Throwable) {
            t.logException("Failed get current Internet status")
            // Assume connected when the state cannot be read
            true
        }
        // The request uses the builder's default capabilities.
        val request = NetworkRequest.Builder().build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The handler overload of registerNetworkCallback exists only from Android O, so
            // callbacks run on this handler only on those versions.
            manager.registerNetworkCallback(request, this, handler)
        } else {
            manager.registerNetworkCallback(request, this)
        }
    }

    override fun isConnected() = isConnected

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        activeNetworks += network
        setConnected(true)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        activeNetworks -= network
        // For example, if two networks are up and one is lost, the set still holds one and the
        // flag stays true.
        setConnected(activeNetworks.isNotEmpty())
    }

    fun setConnected(isConnected: Boolean) {
        this.isConnected = isConnected
    }
}
