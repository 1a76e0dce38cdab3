/*
 * Blocks the caller until a network with the MMS capability is granted or the wait runs out, then
 * performs one HTTP GET bound to that network and returns the response body. A CountDownLatch
 * passes the Network from the connectivity callback to the waiting thread; the first of
 * onAvailable or onUnavailable to fire releases it. The callback is unregistered on both the
 * no-network path and the fetch path, which ends the network request.
 */
package com.zenvilix.honufondailer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bring up an MMS-capable network via [ConnectivityManager] and download a
 * URL on it, returning the raw response bytes. The HTTP connection is bound
 * to that specific Network object.
 */
object MmsNetworkFetch {

    private const val TAG = "ZenviLix"
    /**
     * Used for the network request timeout and, separately, for the connect and read timeouts.
     */
    private const val NETWORK_TIMEOUT_MS = 30_000

    /**
     * Fetch the body of [url] over an MMS-capable network. Blocks the calling
     * thread. Returns null on network/HTTP failure (logged).
     */
    fun fetchOverMmsNetwork(context: Context, url: String): ByteArray? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val latch = CountDownLatch(1)
        var mmsNetwork: Network? = null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The network is set before countDown, so it is in place when await returns.
                mmsNetwork = network
                latch.countDown()
            }
            // Fires when the request times out, releasing the latch while mmsNetwork is still
            // null.
            override fun onUnavailable() {
                latch.countDown()
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_MMS)
            .build()

        cm.requestNetwork(request, callback, NETWORK_TIMEOUT_MS)
        // The wait is 2 seconds longer than the request timeout, so onUnavailable normally arrives
        // first.
        latch.await(NETWORK_TIMEOUT_MS + 2_000L, TimeUnit.MILLISECONDS)
        val network = mmsNetwork
        if (network == null) {
            Log.w(TAG, "MMS-capable network never became available for $url")
            cm.unregisterNetworkCallback(callback)
            return null
        }
        return try {
            // httpGet throws on any non-200 status or I/O error, and this catch turns that into
            // null.
            httpGet(network, url)
        } catch (e: Exception) {
            Log.e(TAG, "MMS HTTP GET of $url failed: ${e.message}")
            null
        } finally {
            cm.unregisterNetworkCallback(callback)
        }
    }

    private fun httpGet(network: Network, url: String): ByteArray {
        // Opening the connection through the Network sends the traffic over that network rather
        // than the default one.
        val conn = (network.openConnection(URL(url)) as HttpURLConnection).apply {
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout    = NETWORK_TIMEOUT_MS
            requestMethod  = "GET"
            doInput        = true
            setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message")
            setRequestProperty("User-Agent", "Android-Mms/2.0")
        }
        try {
            conn.connect()
            val code = conn.responseCode
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw IOException("MMSC returned HTTP $code")
            }
            // The whole body is read into memory before the connection is closed.
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
