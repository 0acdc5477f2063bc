/*
 * Records the timings, byte counts and peer address of an OkHttp call as its events arrive, and
 * getMetrics turns them into a map of millisecond timestamps, round-trip time, throughput
 * estimates and a network type code. Each event overwrites plain instance fields, so the values
 * reflect the latest call events this instance received. A stage that is never reached keeps its
 * initial value, such as 0, "" or "unknown". getMetrics reads whatever has been set so far.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.NetworkUtils

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

class NetworkMetricsListener : EventListener() {
    private var fetchStartTime: Long = 0 //发起请求的绝对时间
    private var domainLookUpStartTime: Long = 0 //域名解析的开始时间
    private var domainLookUpEndTime: Long = 0  //域名解析的结束时间
    private var connectStartTime: Long = 0  //连接建立的开始时间  tcp连接+https握手
    private var connectEndTime: Long = 0  //连接建立的结束时间
    private var sslConnectStartTime: Long = 0 // tls开始建立时间
    private var sslConnectEndTime: Long = 0 // tls结束建立时间
    private var requestStartTime: Long = 0  //请求开始时间
    private var requestEndTime: Long = 0 //请求结束时间
    private var responseStartTime: Long = 0 //响应开始时间
    private var responseEndTime: Long = 0 // 响应结束时间
    private var rtt: Long = 0 //rtt
    private var port = 0 //端口号
    private var socketReused = false //是否为键连接
    private var requestBytes = 0L //请求头空间大小
    private var requestBodyBytes = 0L //请求body空间大小
    private var responseBytes = 0L  //响应头空间大小
    private var responseBodyBytes = 0L //响应body空间大小
    private var peerIp = "" //服务器Ip
    private var protocol = "unknown" //协议

    /**
     * get estimate_nettype 当前网络类型
     * @return int  0：unknown | 1：无网络连接 | 3：2G网络 | 4：3G网络 | 5：4G网络 | 6：未知的网络(wifi、eth等连接类型)
     */
    private fun getNetworkTypeCode(context: Context): Int {
        // A null type is treated as "none" and gives 1; "4g" gives 5, and any string not listed,
        // such as "wifi", gives 6.
        return when (NetworkUtils.getNetworkType(context) ?: "none") {
            "none" -> 1
            "2g" -> 3
            "3g" -> 4
            "4g" -> 5
            "unknown" -> 0
            else -> 6 //wifi、eth等
        }
    }

    /**
     * A call that needs no name lookup, e.g. over a pooled connection, keeps this start time.
     */
    override fun callStart(call: Call) {
        // Request start is first taken from call start; dnsStart moves it later when a name lookup
        // happens, and rtt is measured from whichever ran last.
        fetchStartTime = System.currentTimeMillis()
        requestStartTime = fetchStartTime
    }

    /**
     * Resets fetchStart and requestStart to the lookup start, so for a call that resolves a name,
     * these timings and rtt begin at the lookup, not at callStart.
     */
    override fun dnsStart(call: Call, domainName: String) {
        //发起请求的绝对时间
        fetchStartTime = System.currentTimeMillis()
        //域名解析的开始时间
        domainLookUpStartTime = fetchStartTime
        //请求开始时间
        requestStartTime = domainLookUpStartTime
    }

    override fun dnsEnd(
        call: Call,
        domainName: String,
        inetAddressList: List<InetAddress>
    ) {
        //域名解析的结束时间
        domainLookUpEndTime = System.currentTimeMillis()
    }

    /**
     * Peer IP falls back to "" when the socket address has no resolved address.
     */
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        //连接建立的开始时间  tcp连接+https握手
        connectStartTime = System.currentTimeMillis()
        //服务器Ip
        peerIp = inetSocketAddress.address?.hostAddress ?: ""
        //端口号
        port = inetSocketAddress.port
    }

    override fun secureConnectStart(call: Call) {
        sslConnectStartTime = System.currentTimeMillis()
    }

    override fun secureConnectEnd(
        call: Call,
        handshake: Handshake?
    ) {
        sslConnectEndTime = System.currentTimeMillis()
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        //连接建立的结束时间
        connectEndTime = System.currentTimeMillis()
        // A null protocol is stored as "unknown", the same value as before any connection.
        this.protocol = protocol?.toString() ?: "unknown"
    }

    override fun requestHeadersEnd(call: Call?, request: Request?) {
        //请求头空间大小
        request?.headers()?.byteCount()?.let { requestBytes = it }
    }

    override fun requestBodyStart(call: Call) {
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        //请求body空间大小
        requestBodyBytes = byteCount
    }

    override fun responseHeadersStart(call: Call) {
        //响应开始时间
        responseStartTime = System.currentTimeMillis()
        //rtt
        rtt = responseStartTime - requestStartTime
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        //响应头空间大小
        responseBytes = response.headers().byteCount()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        //请求结束时间
        requestEndTime = System.currentTimeMillis()
        // 响应结束时间
        responseEndTime = requestEndTime
        //响应body空间大小
        responseBodyBytes = byteCount
    }

    // kilobits per second
    private fun getDownstreamThroughputKbps(): Long {
        // Bytes are converted to kilobits by Long arithmetic before dividing, so fractions drop.
        // For example, 129024 bytes give 1008 kbit, and over 500 ms that is 2016 kbps. A zero
        // duration gives an infinite quotient that toLong turns into Long.MAX_VALUE, or 0 when the
        // byte count is also 0.
        return (((responseBytes + responseBodyBytes) * 8 / 1024).toDouble() / ((responseEndTime - responseStartTime) / 1000.0)).toLong()
    }

    // kilobits per second
    private fun getThroughputKbps(): Long {
        // Counts request and response headers and bodies over the span from requestStart to
        // responseEnd, computed the same way as the downstream estimate.
        return (((requestBytes + requestBodyBytes + responseBytes + responseBodyBytes) * 8 / 1024).toDouble() / ((responseEndTime - requestStartTime) / 1000.0)).toLong()
    }

    override fun callEnd(call: Call) {
    }

    /**
     * rtt fills three keys. The byte counts sum header and body sizes in each direction, and the
     * network type is looked up from the given context at call time.
     */
    fun getMetrics(context: Context): Map<String, Any> {
        return mapOf(
            "fetchStart" to fetchStartTime,
            "domainLookUpStart" to domainLookUpStartTime,
            "domainLookUpEnd" to domainLookUpEndTime,
            "connectStart" to connectStartTime,
            "connectEnd" to connectEndTime,
            "SSLconnectionStart" to sslConnectStartTime,
            "SSLconnectionEnd" to sslConnectEndTime,
            "requestStart" to requestStartTime,
            "requestEnd" to requestEndTime,
            "responseStart" to responseStartTime,
            "responseEnd" to responseEndTime,
            "rtt" to rtt,//响应开始时间与请求开始时间的差值
            "estimate_nettype" to getNetworkTypeCode(context),
            "httpRttEstimate" to rtt,
            "transportRttEstimate" to rtt,
            "downstreamThroughputKbpsEstimate" to getDownstreamThroughputKbps(),
            "throughputKbps" to getThroughputKbps(),
            "peerIP" to peerIp,
            "port" to port,
            "socketReused" to socketReused,
            "sendBytesCount" to requestBytes + requestBodyBytes,
            "receivedBytedCount" to responseBytes + responseBodyBytes,
            "protocol" to protocol,
            "usingHighPerformanceMode" to false //默认false
        )
    }
}
