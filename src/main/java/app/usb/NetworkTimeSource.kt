package app.usb

import app.log.Logger
import app.setup.DeviceHelper
import app.tracking.AppContextHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Network time in two stages: HTTP Date headers first, NTP servers as a
 * fallback. Every query runs in its own coroutine under a time budget; an
 * attempt that overruns it is aborted through its own CloseGuard.
 */
internal object NetworkTimeSource {

    // Hosts whose Date header is read, tried in order; the first sane
    // answer inside the budget wins.
    private val HTTP_URLS get() = hostsSetting("time_http_urls", listOf(
        "http://ya.ru/",
        "https://www.nalog.gov.ru/",
        "http://mail.ru/",
    ))

    internal val httpHeaderQuery: (String, CloseGuard) -> HeaderTime? =
        { url, guard -> TimeSourceQuery(0, null).invoke(url, guard) as HeaderTime? }

    /** NTP servers, tried in order. */
    private val NTP_SERVERS get() = hostsSetting("time_ntp_hosts", listOf(
        "ntp.msk-ix.ru",
        "ntp1.vniiftri.ru",
        "ntp2.vniiftri.ru",
    ))

    /**
     * Internal because NtpQueryCoroutine reaches the query through this field.
     */
    internal val ntpQuery: (String, CloseGuard) -> Date? =
        { host, guard -> TimeSourceQuery(1, null).invoke(host, guard) as Date? }

    private val DATE_FORMATS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
    )

    /**
     * Each per-attempt timeout is further capped by what remains of its stage budget.
     */
    private const val HTTP_STAGE_BUDGET_MS = 5000L
    private const val HTTP_ATTEMPT_TIMEOUT_MS = 2000L
    private const val NTP_STAGE_BUDGET_MS = 8000L
    private const val NTP_TIMEOUT_MS = 2500L

    /** Epoch milliseconds of the last anchor. */
    @Volatile
    internal var epochAnchorMillis: Long = 0

    /** SystemClock.elapsedRealtime stamp at the time of that anchor. */
    @Volatile
    internal var elapsedAnchorMillis: Long = 0

    @JvmField internal val clock = ElapsedRealtimeFunction

    /**
     * With SupervisorJob, a failed or cancelled query cancels neither the scope nor later queries.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    /** Anchors the clock to a known time.
     * @param seconds - secs since epoch */
    fun setBaseline(seconds: Long) {
        // Non-positive input is ignored and the previous anchor is kept.
        if (seconds <= 0) return

        // seconds to milliseconds, +500 ms puts the anchor mid-second
        epochAnchorMillis = seconds * 1000L + 500
        // Example: seconds 1_800_000_000 gives epochAnchorMillis 1_800_000_000_500, paired with
        // the elapsed stamp read here.
        elapsedAnchorMillis = clock()
    }

    /** Host part of a URL, or the URL itself if it doesn't parse. */
    internal val hostOf = { url: String ->
        try {
            URL(url).host!!
        } catch (e: Exception) {
            url
        }
    }

    /** Accepts only times from 2026-01-01 up to 2045-12-31 UTC. */
    internal fun isSane(date: Date): Boolean {
        val t = date.time
        // Both bounds are inclusive.
        return t in 1_767_225_600_000L..2_398_291_200_000L
    }

    /** Parses a date in any of the known formats; null if none match. */
    internal fun parseDate(value: String?): Long? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // A fresh formatter per attempt avoids sharing SimpleDateFormat, which is not thread-safe;
        // non-lenient parsing rejects fields such as month 13 instead of rolling them over.
        for (fmt in DATE_FORMATS) {
            try {
                val date = SimpleDateFormat(fmt, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.parse(raw)
                if (date != null) return date.time
            } catch (e: Exception) {
            }
        }
        return null
    }

    /** Reads one host's Date header; aborts the attempt once it overruns [timeoutMs]. */
    private suspend fun queryHeader(hostName: String, timeoutMs: Long): HeaderTime? {
        val closeGuard = CloseGuard()
        val source = scope.async { SafeHeaderLambda(hostName, closeGuard)(this) }
        // The timeout cancels only the await; the async job keeps running, hence the check below.
        val result = withTimeoutOrNull(timeoutMs) { HeaderProbeLambda(source)(this) }
        // Still active means the timeout hit; a finished job with null means the query failed by
        // itself, and nothing needs aborting.
        if (result == null && source.isActive) {
            // The closer runs before cancel, because coroutine cancellation alone does not
            // interrupt a blocking network call.
            closeGuard.runCloser()
            source.cancel()
            Logger.log("NetworkTimeSource: ${hostOf(hostName)} over budget (${timeoutMs}ms), aborted")
        }
        return result
    }


    private suspend fun queryNtpDate(hostName: String, timeoutMs: Long): Date? {
        val closeGuard = CloseGuard()
        val source = scope.async(block = NtpQueryCoroutine(hostName, closeGuard))
        val result = withTimeoutOrNull(timeoutMs) { DateLambda(source)(this) }
        if (result == null && source.isActive) {
            closeGuard.runCloser()
            source.cancel()
            Logger.log("NetworkTimeSource: $hostName over budget (${timeoutMs}ms), aborted")
        }
        return result
    }

    /**
     * HTTP stage: hosts in order, each with at most 2000 ms and never more
     * than what is left of the 5000 ms stage budget. The first sane answer
     * wins; otherwise the last NO_ANSWER or INSANE result is returned.
     */
    suspend fun httpNow(budgetCheck: () -> Boolean): ProbeAttempt {
        var lastAnswer = ProbeAttempt(QueryStatus.NO_ANSWER, null, "-", 0, "-")
        val stageStart = clock()
        val order = HTTP_URLS.iterator()
        while (order.hasNext()) {
            val url = order.next()
            // budgetCheck is asked before each host; false ends the stage with the last result so
            // far.
            if (!budgetCheck()) break
            val spent = clock() - stageStart
            if (spent >= HTTP_STAGE_BUDGET_MS) {
                Logger.log("NetworkTimeSource: http stage budget spent (${spent}ms), rest of hosts skipped")
                break
            }
            val host = hostOf(url)
            val start = clock()
            val answer = queryHeader(
                url,
                minOf(HTTP_ATTEMPT_TIMEOUT_MS, HTTP_STAGE_BUDGET_MS - spent),
            )
            if (answer == null) {
                lastAnswer = ProbeAttempt(
                    QueryStatus.NO_ANSWER,
                    null,
                    host,
                    clock() - start,
                    "-",
                )
                continue
            }

            // header time plus half the round trip; a coarse header gets
            // another 500 ms
            val header = answer.field
            // Example: epochMs 1_800_000_000_000, rttMs 120, coarse gives 1_800_000_000_000 + 60 +
            // 500.
            val instant = answer.epochMs + answer.rttMs / 2 +
                if (answer.coarse) 500 else 0
            val date = Date(instant)
            if (isSane(date)) {
                return ProbeAttempt(
                    QueryStatus.OK,
                    date,
                    host,
                    answer.rttMs,
                    header,
                )
            }
            Logger.log(
                "NetworkTimeSource: $host returned " +
                    "insane time $date ($header)",
            )
            lastAnswer = ProbeAttempt(
                QueryStatus.INSANE,
                null,
                host,
                answer.rttMs,
                header,
            )
        }
        // If no host was tried, this is the initial NO_ANSWER with host "-" and 0 ms.
        return lastAnswer
    }

    /**
     * NTP stage: servers in turn, each with at most 2500 ms and never more
     * than what is left of the 8000 ms stage budget. The first sane answer
     * wins; otherwise the last NO_ANSWER or INSANE result is returned.
     */
    suspend fun ntpNow(budgetCheck: () -> Boolean): ProbeAttempt {
        var lastAnswer = ProbeAttempt(QueryStatus.NO_ANSWER, null, "-", 0, "-")
        val stageStart = clock()
        val order = NTP_SERVERS.iterator()
        while (order.hasNext()) {
            val host = order.next()
            if (!budgetCheck()) break
            val spent = clock() - stageStart
            if (spent >= NTP_STAGE_BUDGET_MS) {
                Logger.log("NetworkTimeSource: ntp stage budget spent (${spent}ms), rest of servers skipped")
                break
            }
            val start = clock()
            val date = queryNtpDate(
                host,
                minOf(NTP_TIMEOUT_MS, NTP_STAGE_BUDGET_MS - spent),
            )
            // Measured around the whole attempt, so a timed-out query reports roughly its timeout.
            val elapsed = clock() - start
            if (date == null) {
                lastAnswer = ProbeAttempt(QueryStatus.NO_ANSWER, null, host, elapsed, "-")
                continue
            }
            if (isSane(date)) {
                return ProbeAttempt(QueryStatus.OK, date, host, elapsed, "ntp")
            }
            Logger.log("NetworkTimeSource: $host returned insane time $date")
            lastAnswer = ProbeAttempt(QueryStatus.INSANE, null, host, elapsed, "ntp")
        }
        return lastAnswer
    }

    // A comma-separated list in the app's settings replaces a default host list.
    private fun hostsSetting(key: String, defaults: List<String>): List<String> {
        val context = AppContextHolder.context ?: return defaults
        val value = DeviceHelper.getPrefString(context, key, null)?.trim()
        return if (value.isNullOrEmpty()) defaults else value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
