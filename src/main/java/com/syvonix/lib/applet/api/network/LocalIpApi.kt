package com.syvonix.lib.applet.api.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class LocalIpApi(context: Context) : BaseApi(context) {
    override fun apis(): Array<String> {
        return arrayOf("getLocalIPAddress")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Other events do nothing here, and their callback is not invoked.
        when (event) {
            "getLocalIPAddress" -> fetchLocalIpAddress(event, callback)
            else -> Unit
        }
    }

    private fun fetchLocalIpAddress(event: String, callback: ICallback) {
        var defaultLocalIP = ""
        // This default is kept when no link address matches the IP, or when an exception happens
        // first.
        var defaultNetmask = "255.255.255.255"

        val t0 = System.currentTimeMillis()
        try {
            val context = this.context.applicationContext
            val wm =
                context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // 获取32位整型IP地址
            val ipAddress = wm.connectionInfo.ipAddress
            // The int holds the first octet in its lowest byte, so the bytes are read from low to
            // high. For example, 0x0101A8C0 gives 192.168.1.1.
            defaultLocalIP = String.format(
                "%d.%d.%d.%d",
                ipAddress and 0xff,
                ipAddress shr 8 and 0xff,
                ipAddress shr 16 and 0xff,
                ipAddress shr 24 and 0xff
            )
            // Below S, the netmask is read from DhcpInfo, which is packed in the same byte order
            // as the IP.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                val dhcp = wm.dhcpInfo
                val netmask = String.format(
                    "%d.%d.%d.%d",
                    dhcp.netmask and 0xff,
                    dhcp.netmask shr 8 and 0xff,
                    dhcp.netmask shr 16 and 0xff,
                    dhcp.netmask shr 24 and 0xff
                )
                defaultNetmask = netmask
            } else {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val linkProp = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
                linkProp?.linkAddresses?.let {
                    for (item in it) {
                        val address = item.address.hostAddress
                        // Only the link address whose text equals the Wi-Fi IP sets the mask, so
                        // IPv6 entries never match.
                        if (address == defaultLocalIP) {
                            val netmask = prefixToNetmask(item.prefixLength)
                            defaultNetmask = netmask
                        }
                    }
                }
            }
        } catch (e: Exception) {
            FLog.e("NetworkModule", "get local ip address failure", e)
            // The netmask keeps whatever value it had when the exception was thrown.
            defaultLocalIP = "0.0.0.0"
        }
        val t1 = System.currentTimeMillis()
        callback.onSuccess(apiOk(event).apply {
            put("localip", defaultLocalIP)
            put("netmask", defaultNetmask)
        })
    }

    //将子网长度转换为子网掩码,如10.1.2.1/16,子网掩码为255.255.0.0
    private fun prefixToNetmask(prefixLength: Int): String {
        // shl binds more loosely than minus, so this is -1 shl (32 - prefixLength). That leaves
        // the top prefixLength bits set, and 24 gives 0xFFFFFF00.
        var mask = -0x1 shl 32 - prefixLength
        val parts = IntArray(4)

        // The bytes are taken from the least significant upward, so parts[0] is the last octet.
        // They are printed in reverse, and 0xFFFFFF00 becomes 255.255.255.0.
        for (i in 0..3) {
            parts[i] = mask and 0xFF
            mask = mask shr 8
        }

        return "${parts[3]}.${parts[2]}.${parts[1]}.${parts[0]}"
    }
}
