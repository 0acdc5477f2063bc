/*
 * Asks the connectivity service whether a VPN is active and whether any cellular network exists,
 * and can request a cellular network.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

object NetworkUtils {

    private fun manager(context: Context) = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * False when there is no active network or its capabilities are unknown.
     */
    fun isVpnNetwork(context: Context): Boolean = manager(context).let {
        it.getNetworkCapabilities(it.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    /**
     * True when any known network has cellular transport, even when it is not the default.
     */
    @Suppress("DEPRECATION")
    fun isCellularNetworkAvailable(context: Context): Boolean = manager(context).let { manager ->
        manager.allNetworks.any { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true }
    }

    /**
     * Asks for the cellular network even while another one is the default; null when none comes
     * within 10 s.
     */
    fun requestCellularNetwork(context: Context, callback: (Network?) -> Unit) {
        val manager = manager(context)
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build()
        manager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Unregistering on the first onAvailable means callback receives only the first
                // network offered.
                manager.unregisterNetworkCallback(this)
                callback(network)
            }

            // Called when no cellular network arrives within the timeout.
            override fun onUnavailable() = callback(null)
        }, 10_000)
    }
}
