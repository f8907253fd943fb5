package app.tracking

import android.content.Context
import app.log.Logger
import java.io.IOException
import java.net.ConnectException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext
import okhttp3.OkHttpClient
import okhttp3.Request

typealias FusionStatus = FusionMonitor.FusionStatus

/** Which probe one FusionMonitor tick runs. */
enum class FusionStatusCode { NONE, RECHECK, LIVENESS }

/** The loop FusionMonitor.start launches: one tick per second until its scope ends. */
class FusionMonitorLoop(private val context: Context) {
    suspend fun run() {
        while (coroutineContext.isActive) {
            try {
                FusionMonitor.tick(context)
            } catch (e: Exception) {
                Logger.warn(e, "FusionMonitor: tick failed")
            }
            delay(1000L)
        }
    }
}

/**
 * One liveness probe of the local routing service: a /nearest request at (0, 0). Any answer but a
 * refused key or a server error means alive. The answer also updates ConnectionTracker.
 */
class ProbeLambda(private val context: Context, private val endpoint: EndpointConfig) {
    suspend fun invoke(): Probe {
        val request = Request.Builder().url(endpoint.baseUrl + endpoint.nearestPath + "0,0").get().build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.peekBody(1024L).string()
                when {
                    ConnectionTracker.isInvalidKeyResponse(response.code, body) -> {
                        ConnectionTracker.setStatus(ConnectionRow.KEY_REJECTED)
                        Probe(FusionStatus.ERROR, "invalid_key")
                    }
                    response.code >= 500 -> {
                        ConnectionTracker.setStatus(ConnectionRow.OK)
                        Probe(FusionStatus.ERROR, "http_${response.code}")
                    }
                    else -> {
                        ConnectionTracker.setStatus(ConnectionRow.OK)
                        Probe(FusionStatus.OK, "ok")
                    }
                }
            }
        } catch (e: IOException) {
            FusionNetwork.recordError(e)
            ConnectionTracker.setStatus(ConnectionRow.NO_RESPONSE)
            // Nothing listening on a reachable host, or no answer in time: HW Fusion does not
            // respond. No route to the host: the phone is not connected.
            val reason = FusionNetwork.classifyError(e)
            val refused = e is ConnectException && e.message?.contains("refused", ignoreCase = true) == true
            val status = if (reason == "timeout" || reason == "io" || refused) FusionStatus.NO_RESPONSE else FusionStatus.NO_PHONE
            Probe(status, reason)
        }
    }

    private val client: OkHttpClient
        get() = FusionNetwork.bind(context.applicationContext, FusionMonitor.httpClient)
}
