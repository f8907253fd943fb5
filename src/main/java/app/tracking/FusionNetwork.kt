package app.tracking

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.OkHttpClient

/**
 * The network HW Fusion is reached on, and the last transport error towards it. The phone's
 * hotspot or Wi-Fi often has no internet, so Android does not route to it by default: requests to
 * the local service are bound to the Wi-Fi network when it is not the default one.
 */
object FusionNetwork {
    @Volatile var lastError: String = "-"
    @Volatile var errorCount: Int = 0
    @Volatile var lastErrorTime: Long = 0L
    @Volatile var lastErrorCode: Int = 0
    /** The network the last fast-client request went on: "wifi" when bound to it, else "default". */
    @Volatile var via: String = "default"
    /** Requests handed to the fast client. */
    @Volatile var queryCount: Int = 0

    fun classifyError(e: IOException): String = when (e) {
        is SocketTimeoutException -> "timeout"
        is UnknownHostException -> "dns"
        is NoRouteToHostException -> "no_route"
        is ConnectException -> "refused"
        else -> "io"
    }

    fun recordError(e: IOException) {
        lastError = classifyError(e)
        lastErrorCode = when (e) {
            is SocketTimeoutException -> 1
            is UnknownHostException -> 2
            is NoRouteToHostException -> 3
            is ConnectException -> 4
            else -> 5
        }
        errorCount++
        lastErrorTime = System.currentTimeMillis()
    }

    /** client unchanged without a context, or when Wi-Fi is missing or already the default. */
    fun bind(context: Context?, client: OkHttpClient): OkHttpClient {
        queryCount++
        via = "default"
        val cm = context?.getSystemService(ConnectivityManager::class.java) ?: return client
        val active = cm.activeNetwork
        val wifi = cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: return client
        if (wifi == active) return client
        via = "wifi"
        return client.newBuilder().socketFactory(wifi.socketFactory).build()
    }

    /** Kind of the default network: wifi, cellular, ethernet, other or none. */
    fun defaultRoute(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "none"
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
