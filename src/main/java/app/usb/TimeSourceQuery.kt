/*
 * Runs one of two network time lookups chosen by kind, taking a target string and a CloseGuard as
 * its two arguments. Kind 0 sends a short GET request, reads the server's time from the response
 * headers and measures the round trip. Kind 1 asks an NTP server and adds the computed clock
 * offset to the reply's return time. Both hand the CloseGuard a closer for their connection or
 * socket, log their outcome and turn failures into results instead of throwing.
 */
package app.usb

import android.os.SystemClock
import app.log.Logger
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Date
import java.time.Duration
import org.apache.commons.net.ntp.NTPUDPClient
import kotlin.jvm.internal.Ref

class TimeSourceQuery(
    val kind: Int,
    val receiver: Any?
) : Function2<Any?, Any?, Any?> {
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return when (kind) {
            // Arguments arrive untyped, so a wrong type for the chosen kind throws
            // ClassCastException here, outside the helpers' try blocks.
            0 -> hostProbe(arg1 as String, arg2 as CloseGuard).header
            1 -> queryNtp(arg1 as String, arg2 as CloseGuard)
            // Kind 2 (a kotlinx-serialization JSON element-marker internal) is in pending/.
            else -> null
        }
    }

    private fun hostProbe(url: String, readiness: CloseGuard): HostProbe {
        val host = NetworkTimeSource.hostOf(url)
        val started = SystemClock.elapsedRealtime()
        // The connection is held in a Ref so the closer lambda and the finally block see the same
        // connection, which may still be unset.
        val ref = Ref.ObjectRef<HttpURLConnection?>()
        try {
            ref.element = URL(url).openConnection() as HttpURLConnection
            readiness.registerCloser { ref.element?.disconnect() }
            ref.element!!.also {
                it.connectTimeout = 1500
                it.readTimeout = 1500
                it.requestMethod = "GET"
                // Redirects are not followed, so a 3xx reply is read as it is and its own headers
                // supply the time.
                it.instanceFollowRedirects = false
                it.useCaches = false
                it.setRequestProperty("User-Agent", "HWGPS")
                it.setRequestProperty("Connection", "close")
                it.setRequestProperty("Cache-Control", "no-cache")
            }
            // Reading the response code sends the request, so elapsed spans opening, connecting
            // and the response head; e.g. started 5000 and now 5320 gives rtt 320 ms.
            val code = ref.element!!.getResponseCode()
            val elapsed = SystemClock.elapsedRealtime() - started

            // x-req-end-time is tried first and, when it parses, is used instead of Date.
            val reqEnd = NetworkTimeSource.parseDate(ref.element!!.getHeaderField("x-req-end-time"))
            if (reqEnd != null) {
                Logger.instance.info("NetworkTimeSource: $url code=$code x-req-end-time ok rtt=${elapsed}ms")
                return HostProbe(host, code, HeaderTime(reqEnd, elapsed, "x-req-end-time", false), elapsed, null)
            }
            // With default 0, a missing or unparsable Date header yields 0 and falls through to
            // the no_header result.
            val httpDate = ref.element!!.getHeaderFieldDate("Date", 0L)
            if (httpDate > 0L) {
                Logger.instance.info("NetworkTimeSource: $url code=$code Date ok rtt=${elapsed}ms")
                return HostProbe(host, code, HeaderTime(httpDate, elapsed, "date", true), elapsed, null)
            }
            Logger.instance.warn("NetworkTimeSource: $url code=$code has no time header")
            return HostProbe(host, code, null, elapsed, "no_header")
        } catch (e: Exception) {
            val elapsed = SystemClock.elapsedRealtime() - started
            Logger.instance.warn("NetworkTimeSource: $url failed: ${e.message}")
            // Code 0 marks a request that never produced a status; the exception's simple class
            // name becomes the failure reason.
            return HostProbe(host, 0, null, elapsed, e.javaClass.getSimpleName())
        } finally {
            // Runs on success and failure alike, so disconnect may run again after the registered
            // closer has already run.
            ref.element?.disconnect()
        }
    }

    private fun queryNtp(url: String, readiness: CloseGuard): Date? {
        val query = NTPUDPClient()
        query.setDefaultTimeout(Duration.ofMillis(2000))
        // The closer is registered before open, so it is in place even if open or the query fails.
        readiness.registerCloser { query.close() }
        return try {
            // opens the client's UDP socket with its timeout
            query.open()
            // computeDetails must run before offset is read, since it fills in offset and delay;
            // e.g. returnTime 1,000,000 ms and offset 250 ms give Date(1,000,250).
            val date = query.getTime(InetAddress.getByName(url)).let {
                it.computeDetails()
                // A null offset counts as 0, so the date is then the return time alone.
                val transmitTimestamp = it.offset ?: 0L
                Date(it.returnTime + transmitTimestamp)
            }.also { Logger.instance.info("NetworkTimeSource: NTP time from $url: $it") }
            date
        } catch (e: Exception) {
            Logger.instance.warn("NetworkTimeSource: NTP $url failed: ${e.message}")
            // Any failure, including host lookup or a timeout, yields null rather than an
            // exception.
            null
        } finally {
            // close is called on every exit and is also the readiness callback.
            query.close()
        }
    }
}
