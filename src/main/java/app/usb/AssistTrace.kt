package app.usb

import android.os.SystemClock
import app.device.model.DeviceConfiguration
import app.log.Logger
import app.settings.DelayTask
import app.sync.AssistLogEntry
import app.tracking.StartupTimeline
import org.velneno.hwgps.model.DeviceHttpResponse
import java.util.Locale

class AssistTrace(
    private val transport: String,
    reason: String,
) {
    /**
     * Monotonic clock, so the total in finish ignores wall-clock changes.
     */
    private val startMs = SystemClock.elapsedRealtime()
    private var lastCode = 0
    // set when a batch carried more than subscriptions; the next module report is logged once
    @Volatile private var pending = false

    init {
        // Locale.ROOT keeps the lowercase result independent of the device locale.
        emit("start", "why" to reason.lowercase(Locale.ROOT))
    }

    fun gate(waitMs: Long) =
        emit("gate", "wait" to waitMs, "out" to "time_skip")

    fun request(attempt: Int, network: String?, needMga: Boolean, host: String?,
                tookMs: Long, outcome: String, resp: DeviceHttpResponse?) {
        lastCode = attempt
        // Sizes use length*3/4, e.g. 400 base64 chars give 300; padding can overcount by two.
        emit("req", "att" to attempt, "net" to (network ?: "?"),
            "need" to (if (needMga) "mga" else "svc"), "host" to (host ?: "?"),
            "took" to tookMs, "out" to outcome,
            "got" to (resp?.let {
                // approximate decoded sizes of the base64 payloads
                "eph=${(it.ephemeris?.length ?: 0) * 3 / 4}," +
                    "off=${(it.offline?.length ?: 0) * 3 / 4}," +
                    "alm=${(it.almanac?.length ?: 0) * 3 / 4}," +
                    "sub=${if (it.subscription != null) 1 else 0}"
            } ?: "-"))
    }

    fun send(parts: List<String>) {
        // an empty batch, or one of only subscriptions, leaves nothing pending
        pending = parts.any { it != "sub" }
        emit("send", "parts" to parts.ifEmpty { listOf("-") }.joinToString("+"))
    }

    /** Marks a module report as pending if the released batch carries more than subscriptions. */
    fun release(parts: List<String>, waitedMs: Long) {
        // Only sets, never clears: unlike send, a subscriptions-only release keeps an earlier
        // pending report.
        if (parts.any { it != "sub" }) pending = true
        emit("release", "parts" to parts.ifEmpty { listOf("-") }.joinToString("+"),
            "wait" to waitedMs)
    }

    fun ackPart(part: String, ok: Boolean) =
        emit("ack", "part" to part, "ok" to if (ok) 1 else 0)

    fun moduleLoaded(cfg: DeviceConfiguration) {
        // Only the first report after a batch is logged; later ones wait for the next send or
        // release.
        if (!pending) return
        pending = false
        val mga = "${cfg.mgaSent}/${cfg.mgaNack}/${cfg.mgaNackTime}/${cfg.mgaFeedMs}"
        emit("module", "mga" to mga, "mga_date" to (cfg.mgaDate ?: "-"))
    }

    /** One fallback source tried: what it gave, what it skipped, how old its manifest was. */
    fun sourceEvent(entry: AssistLogEntry, mode: Any?) = DelayTask(2, this, mode?.toString()).invoke(entry)

    fun finish(outcome: String) =
        emit("end", "att" to lastCode,
            "total" to SystemClock.elapsedRealtime() - startMs, "out" to outcome)

    internal fun emit(event: String, vararg kv: Pair<String, Any?>) {
        val now = System.currentTimeMillis()
        // seconds since the link was made, or "-" before that
        val sinceLink = synchronized(StartupTimeline.lock) { StartupTimeline.linkAt }
            .takeIf { it != 0L }?.let { SystemClock.elapsedRealtime() - it }
        val line = buildString {
            append("# ASSIST=v1 t:").append(now)
            append(" tr:").append(transport).append(" ev:").append(event)
            append(" since_link:")
                .append(sinceLink?.let { "%.1f".format(java.util.Locale.US, it / 1000.0) } ?: "-")
            // Spaces become _ and commas become ;, so each value stays one token; "a b,c" logs as
            // a_b;c.
            for ((k, v) in kv) append(' ').append(k).append(':').append(v.toString()
                .replace(' ', '_').replace(',', ';'))
        }
        // The log line drops the "# " prefix; the sink still receives it.
        Logger.instance.e("Assist[$transport]: ${line.removePrefix("# ")}")
        // then to the sink, if one is set
        try { sink?.invoke(line) }
        catch (t: Throwable) { Logger.instance.i(t, "Assist[$transport]: sink failed") }
    }

    companion object {
        /** Receives each trace line, if set. */
        @Volatile var sink: ((String) -> Unit)? = null
    }
}
