/*
 * Turns each poll into a PhoneEvidenceSnapshot that always carries a PhoneFetchStatus and the
 * fetch time. A missing URL or an open backoff window returns early, without a request and without
 * changing the failure count. Otherwise one GET runs through the shared client, bound by
 * FusionNetwork. Only HTTP, parse and network errors extend the backoff, and an OK result clears
 * it.
 */
package app.compass

import android.content.Context
import app.status.StatusUtils
import app.tracking.FusionNetwork
import app.tracking.PairKeyManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the evidence snapshot of the paired HW Fusion phone (its GPS, network and fused fixes)
 * from the URL ProxyUrlResolver gives. After a failed fetch the next ones are skipped (BACKOFF) for
 * 2 s, doubling up to 60 s.
 */
class PhoneEvidenceClient(context: Context) {
    private val context = context.applicationContext
    private var failures = 0
    private var retryAtMs = 0L

    internal fun fetchSnapshot(cursor: Long): PhoneEvidenceSnapshot {
        val now = System.currentTimeMillis()
        val url = ProxyUrlResolver.resolveUrl(context)
        if (url == null) {
            // With no URL, a missing pair key reads as NOT_PAIRED and anything else as OFF;
            // neither counts as a failure.
            val status = if (PairKeyManager.loadPairKey(context) == null) PhoneFetchStatus.NOT_PAIRED else PhoneFetchStatus.OFF
            return PhoneEvidenceSnapshot(null, status, now)
        }
        // Inside the backoff window no request is sent and the failure count stays as it is.
        if (now < retryAtMs) return PhoneEvidenceSnapshot(null, PhoneFetchStatus.BACKOFF, now, endpointUrl = url)
        // A positive cursor is sent as a query parameter; 0 or less sends the bare URL.
        val request = Request.Builder().url(if (cursor > 0L) "$url?cursor=$cursor" else url).get().build()
        val snapshot = try {
            FusionNetwork.bind(context, client).newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body == null) {
                    PhoneEvidenceSnapshot(null, PhoneFetchStatus.HTTP_ERR, now, response.code, response.message, url)
                } else {
                    val evidence = StatusUtils.parseFusedSnapshot(body)
                    PhoneEvidenceSnapshot(
                        evidence, if (evidence != null) PhoneFetchStatus.OK else PhoneFetchStatus.PARSE_ERR,
                        now, response.code, null, url
                    )
                }
            }
        } catch (e: IOException) {
            PhoneEvidenceSnapshot(null, PhoneFetchStatus.NET_ERR, now, null, e.message ?: e.javaClass.simpleName, url)
        }
        if (snapshot.status == PhoneFetchStatus.OK) {
            failures = 0
            retryAtMs = 0L
        } else {
            // The delay is 2 s doubled for each consecutive failure, with the shift capped at 5:
            // failures 1→2 s, 3→8 s, 6→64 s clipped to 60 s.
            failures++
            retryAtMs = now + minOf(60_000L, 2_000L shl minOf(failures - 1, 5))
        }
        return snapshot
    }

    companion object {
        /**
         * All instances share one client, with 2 s connect and read timeouts.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(2000, TimeUnit.MILLISECONDS)
            .readTimeout(2000, TimeUnit.MILLISECONDS)
            .build()
    }
}
