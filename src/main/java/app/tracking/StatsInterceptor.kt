/*
 * Wraps v1 API calls to keep connection status and request counters current. A transport failure
 * records the error, marks no response and may wake fusion. Any response that arrives clears the
 * stored network error and is then classed as a key rejection, a server error or a success.
 */
package app.tracking

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class StatsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests outside v1 routes pass through without touching any counters.
        if (!ConnectionTracker.isV1Route(request.url.pathSegments)) {
            return chain.proceed(request)
        }
        val proceed = try {
            chain.proceed(request)
        } catch (e: IOException) {
            FusionNetwork.recordError(e)

            ConnectionTracker.setStatus(ConnectionRow.NO_RESPONSE)
            RequestStats.lastFailureReason = FusionNetwork.classifyError(e)
            RequestStats.failureCount += 1

            // Будим fusion, если известен контекст приложения
            val reason = RequestStats.lastFailureReason
            FusionMonitor.appContext?.let {
                FusionWaker.wake(it, reason)
            }
            // Rethrown after the bookkeeping so the caller still sees the transport failure.
            throw e
        }

        // Ответ получен — сбрасываем сведения о последней сетевой ошибке
        FusionNetwork.lastError = "-"
        FusionNetwork.errorCount = 0
        FusionNetwork.lastErrorTime = 0L
        FusionNetwork.lastErrorCode = 0

        // peekBody reads up to 1024 bytes without consuming the response, so the caller can still
        // read the body.
        val fusionBlockedAsWrongKey = proceed.code == 400 && ConnectionTracker.isInvalidKeyResponse(
            proceed.code,
            proceed.peekBody(1024L).string()
        )

        ConnectionTracker.setStatus(
            if (fusionBlockedAsWrongKey) ConnectionRow.KEY_REJECTED
            else ConnectionRow.OK
        )

        // Only 5xx responses and key rejections count as failures, so 503 stores http_503. Other
        // 4xx responses count as successes.
        val fusionRejectionReason = when {
            fusionBlockedAsWrongKey -> "invalid_key"
            proceed.code >= 500 -> "http_${proceed.code}"  // серверная ошибка
            else -> null
        }
        if (fusionRejectionReason != null) {
            RequestStats.lastFailureReason = fusionRejectionReason
            RequestStats.failureCount += 1
        } else {
            RequestStats.successCount += 1
        }

        return proceed
    }
}
