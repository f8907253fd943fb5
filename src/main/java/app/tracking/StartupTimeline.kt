package app.tracking

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.device.model.DeviceConfiguration
import app.log.Logger
import app.overlay.TaskRunner

/**
 * Startup timing, one timeline per tracking epoch (one epoch per link, counted from
 * the first link). Every phase mark is an elapsedRealtime stamp that is printed
 * relative to the clock anchor ([startElapsedMillis]), not as wall-clock time.
 *
 * The timeline finalizes exactly once per epoch: at the verdict once a position was
 * shown, when a relink replaces the epoch, or when a timeout fires. It then becomes one
 * grep-able STARTUP line that is logged, mirrored to [LocationTracker] on the "STARTUP"
 * tag, kept for [getLastTimeline] and handed to [timelineSink].
 */
object StartupTimeline {
    var epochCount = 0
    var transport = ""

    /** Wall-clock and monotonic anchors, set by [resetClockBase]. */
    var startWallMillis = 0L
    var startElapsedMillis = 0L
    @JvmField var active = false

    // --- Phase timestamps (elapsedRealtime ms, relative at format time) ---
    var linkAt = 0L
    var relinkCount = 0
    var packetAt = 0L
    var configAt = 0L

    /** Network state passed with the first CONFIG of the epoch. */
    var internetState = ""

    /** Estimated ESP boot time (elapsedRealtime ms); 0 = unknown. */
    var espBootMillis = 0L
    var ttffMillis = 0L
    var timeRequestAt = 0L
    var timeDoneAt = 0L
    @JvmField var position = 0f
    var fixAt = 0L
    var shownAt = 0L
    var trustedAt = 0L

    // --- Verdict ---
    var verdictAt = 0L
    var verdict = ""
    var verdictReason = ""
    var satsUsed = -1
    var satsTotal = -1
    var cn0 = -1

    /** True from [beginTimeline] until [recordVerdict] accepts a real verdict. */
    @Volatile
    var verdictOpen = false

    /**
     * True from [beginTimeline] until [isReadyToReport] consumes it or the timeline
     * finalizes.
     */
    @Volatile
    var trustPending = false

    /** Reboot count from the first CONFIG of the epoch (-1 = unknown). */
    var rebootCount = -1

    /** Reboot count seen at the previous epoch's first CONFIG (-1 = none). */
    var lastConfigId = -1

    /** Orbit readback from the latest CONFIG. */
    var orbitConfig = ""

    /** MGA readback from the latest CONFIG. */
    var mgaConfig = ""

    /** Clock source passed to [markTimeRequest]. */
    var timeSource = ""
    val mainHandler = Handler(Looper.getMainLooper())

    /** Receives every finished timeline line; errors are logged and swallowed. */
    @Volatile
    var timelineSink: ((String) -> Unit)? = null
    private var lastTimeline: String? = null
    private var relinkTimeout: TaskRunner? = null
    private var verdictTimeout: TaskRunner? = null
    @JvmField val lock = Any()

    /**
     * Checked once per epoch: after both a fix and a CONFIG were seen, true if the
     * device reported no TTFF. Later calls return false.
     */
    val isReadyToReport: Boolean
        get() {
            // Fast path without the lock: once the flag is cleared, later calls return false
            // without locking. The state is re-checked under the lock.
            if (!trustPending) return false
            synchronized(lock) {
                // An epoch that already finalized consumes the flag, so it never reports.
                if (!active) {
                    trustPending = false; return false
                }
                // Stays pending until both a fix and the first CONFIG are stamped. Whichever call
                // sees both clears it, so at most one true per epoch.
                if (fixAt != 0L && configAt != 0L) {
                    trustPending = false
                    return ttffMillis == 0L
                }
                return false
            }
        }

    /** The completed timeline of the most recent epoch (main-page copy button), or null. */
    fun getLastTimeline(): String? {
        synchronized(lock) {
            return this.lastTimeline
        }
    }

    /**
     * Finalize and emit the current timeline exactly once (idempotent: the first of
     * verdict-display / relink / timeout finalizes, later calls are no-ops).
     * Safe to call when no epoch is active (no-op).
     */
    fun finishTimeline(reason: String) {
        val summary: String
        synchronized(lock) {
            if (!active) {
                return
            }
            // Clearing active first makes every later call return at the check above. This is what
            // makes finalization once per epoch.
            active = false
            verdictOpen = false
            trustPending = false
            // Remove both pending timeouts so neither can fire after this epoch has ended.
            this.relinkTimeout?.let { mainHandler.removeCallbacks(it) }
            this.relinkTimeout = null
            this.verdictTimeout?.let { mainHandler.removeCallbacks(it) }
            this.verdictTimeout = null
            // The summary is built and stored under the lock. Logging, the mirror and the sink
            // below run after the lock is released.
            summary = buildSummary(reason)
            this.lastTimeline = summary
        }
        Logger.deprecated("StartupTimeline: ${summary}")
        // Mirror the same line on the "STARTUP" tag. Best-effort in its own try/catch:
        // a failure here must not skip the sink below.
        try {
            // buildSummary always starts with this prefix, so the mirror carries only the
            // key=value body.
            val body = summary.removePrefix("# STARTUP=")
            LocationTracker.logMessage(tag = "STARTUP", message = body)
        } catch (t: Throwable) { /* no-op: mirror is best-effort */
        }
        try {
            timelineSink?.invoke(summary)
        } catch (t: Throwable) {
            Logger.throwable(t, "StartupTimeline: sink failed")
        }
        return
    }

    /** Milliseconds of [mark] since the clock anchor, or empty when it was never stamped. */
    fun formatRelative(mark: Long): String =
        if (mark == 0L) "" else (mark - startElapsedMillis).toString()

    /**
     * Feed one CONFIG readback. The ttff, orbit and mga values are updated on every
     * CONFIG of an active epoch; the first CONFIG also stamps [configAt], the network
     * state and the reboot count, and — when the reboot count differs from the previous
     * epoch's — estimates [espBootMillis] back from the first packet (or this CONFIG).
     */
    fun recordConfig(cfg: DeviceConfiguration, internetState: String) {
        synchronized(lock) {
            if (!active) return
            // These three are overwritten by every CONFIG, so the summary shows the latest
            // readback.
            ttffMillis = cfg.ttffMs
            orbitConfig = "${cfg.orbEph0}/${cfg.orbAlm0}/${cfg.orbEph}/${cfg.orbAlm}"
            mgaConfig = "${cfg.mgaSent}/${cfg.mgaNack}/${cfg.mgaNackTime}/${cfg.mgaFeedMs}"

            // First-CONFIG-only fields.
            if (configAt != 0L) {
                return
            }
            configAt = SystemClock.elapsedRealtime()
            this.internetState = internetState
            val espUs = cfg.bootSubscrMs
            val rtc = cfg.reboots
            rebootCount = rtc
            // Zero only when the reboot count matches the previous epoch's first CONFIG.
            // espBootMillis then stays 0 (unknown) for this epoch, as beginTimeline reset it.
            val plusOne = if (lastConfigId >= 0 && rtc == lastConfigId) {
                0
            } else {
                1
            }
            lastConfigId = rtc
            // Example: packetAt 50000 and bootSubscrMs 12000 give espBootMillis 38000. Without a
            // packet, configAt is the anchor.
            val anchor = if (packetAt > 0L) packetAt else configAt
            if (plusOne != 0 && espUs > 0L) {
                espBootMillis = anchor - espUs
            }
        }
    }

    /** Stamp the first data packet of the epoch; later packets are ignored. */
    fun markPacketAt() {
        synchronized(lock) {
            if (!active) return
            if (packetAt == 0L) packetAt = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Stamp when a position is first shown. Finalizes at once if the verdict is already
     * recorded; otherwise arms a timeout that finalizes the epoch without one.
     */
    fun markShown() {
        val verdictIn: Boolean
        synchronized(lock) {
            // Only the first show counts; repeats leave shownAt unchanged.
            if (!active || shownAt != 0L) return
            shownAt = SystemClock.elapsedRealtime()
            verdictIn = verdictAt != 0L
            if (!verdictIn) {
                // If no verdict arrives within 60 s of the first show, this timeout finalizes the
                // epoch.
                val vt = TaskRunner(7)
                verdictTimeout = vt
                mainHandler.postDelayed(vt, 60000)
            }
        }
        // This runs after the lock is released. finishTimeline re-checks active, so a racing
        // recordVerdict still finalizes only once.
        if (verdictIn) finishTimeline("verdict")
    }

    /**
     * Start tracking a new epoch for a link over [transport]. A relink while the active
     * epoch has not shown a position yet only counts the relink. Otherwise the active
     * epoch is finalized ("relink") and a new one starts at now with all phase marks
     * reset, plus a timeout that finalizes it if nothing else does.
     */
    fun beginTimeline(transport: String) {
        val wasActive: Boolean
        synchronized(lock) {
            wasActive = active
            // A relink before any position is shown keeps the current epoch and its marks, and
            // only bumps relinkCount.
            if (wasActive && shownAt == 0L) {
                relinkCount++
                return
            }
        }
        if (wasActive) {
            finishTimeline("relink")
        }
        synchronized(lock) {
            // Another caller may have started an epoch between the two locked blocks; in that
            // case, keep it.
            if (active) return
            // The anchor is set only at the first link, so every later epoch prints relative to
            // that same anchor until resetClockBase runs again.
            if (startWallMillis == 0L) resetClockBase()
            epochCount++
            active = true
            this.transport = transport
            linkAt = SystemClock.elapsedRealtime()
            relinkCount = 0
            packetAt = 0L; configAt = 0L
            internetState = ""
            // -1 means the reboot count is unknown until the first CONFIG.
            espBootMillis = 0L; ttffMillis = 0L; rebootCount = -1
            orbitConfig = ""; mgaConfig = ""
            timeSource = ""
            timeRequestAt = 0L; timeDoneAt = 0L; position = 0f; fixAt = 0L; shownAt = 0L
            trustedAt = 0L; verdictAt = 0L; verdict = ""; verdictReason = ""
            satsUsed = -1; satsTotal = -1; cn0 = -1
            verdictOpen = true
            trustPending = true
            // Drop any verdict timeout left from the previous epoch so it cannot end this one.
            verdictTimeout?.let { mainHandler.removeCallbacks(it) }
            verdictTimeout = null
            // Finalize this epoch after the timeout if nothing else does.
            relinkTimeout?.let { mainHandler.removeCallbacks(it) }
            // This timeout finalizes the epoch 180 s (3 min) after the link if no verdict or
            // relink does first.
            val rt = TaskRunner(6)
            relinkTimeout = rt
            mainHandler.postDelayed(rt, 180000)
        }
    }

    /** Reset the wall/monotonic anchor to now and forget the previous reboot count. */
    fun resetClockBase() {
        synchronized(lock) {
            startWallMillis = System.currentTimeMillis()
            startElapsedMillis = SystemClock.elapsedRealtime()
            // With -1, the next first CONFIG always estimates espBootMillis.
            lastConfigId = -1
        }
    }

    /** Stamp the end of the device-clock apply (first call only). */
    fun markTimeDone() {
        synchronized(lock) {
            if (!active) return
            if (timeDoneAt == 0L) {
                timeDoneAt = SystemClock.elapsedRealtime()
            }
        }
    }

    /** Stamp when time was first requested and which source answered. */
    fun markTimeRequest(source: String) {
        synchronized(lock) {
            if (!active || timeRequestAt != 0L) return
            timeRequestAt = SystemClock.elapsedRealtime()
            timeSource = source
        }
    }

    /**
     * Record the first real verdict of the epoch ("INIT" is ignored). Finalizes at once
     * if a position was already shown; otherwise [markShown] finalizes later.
     */
    fun recordVerdict(state: String, reasons: List<String>) {
        // Fast reject without the lock. "INIT" never counts as a verdict and never closes the
        // window.
        if (!verdictOpen || state == "INIT") return
        val reasonStr = reasons.joinToString("|")
        val shown: Boolean
        synchronized(lock) {
            if (!active || verdictAt != 0L) return
            verdictOpen = false
            verdictAt = SystemClock.elapsedRealtime()
            // Commas and '=' would break the key=value line, so they become ';' and ':', then the
            // text is cut to 80 chars. Example: ["a=1","b,c"] gives "a:1|b;c".
            verdict = state; verdictReason = reasonStr.replace(',', ';').replace('=', ':').take(80)
            shown = shownAt != 0L
        }
        if (shown) finishTimeline("verdict")
    }

    /**
     * Build the final timeline string from current state.
     * Outputs a comma-separated KV line with relative timestamps.
     */
    fun buildSummary(reason: String): String {
        // This method reads fields without locking; finishTimeline calls it while holding the
        // lock. Example: espBoot 38000 plus ttff 25000 gives 63000, which is then printed relative
        // to the anchor.
        val rawAt =
            if (espBootMillis <= 0 || ttffMillis <= 0) 0L else espBootMillis + ttffMillis
        val sb = StringBuilder()
        sb.append("# STARTUP=").append(
            listOf(
                "ep=$epochCount",
                "tr=$transport",
                "svc=$startWallMillis",
                "hu_up=$startElapsedMillis",
                "link=${formatRelative(linkAt)}",
                "relinks=$relinkCount",
                "pkt=${formatRelative(packetAt)}",
                "cfg=${formatRelative(configAt)}",
                "net=$internetState",
                "reboots=${if (rebootCount < 0) "" else rebootCount}",
                "esp_boot=${formatRelative(espBootMillis)}",
                "ttff_ms=${if (ttffMillis > 0) ttffMillis else ""}",
                "fix_raw=${formatRelative(rawAt)}",
                "time_src=$timeSource",
                "time_req=${formatRelative(timeRequestAt)}",
                "time_done=${formatRelative(timeDoneAt)}",
                "pos=${if (position > 0) position.toInt() else ""}",
                "fix=${formatRelative(fixAt)}",
                "shown=${formatRelative(shownAt)}",
                "trusted=${formatRelative(trustedAt)}",
                "verdict=$verdict",
                "v_at=${formatRelative(verdictAt)}",
                "v_reason=$verdictReason",
                "sats=${if (satsUsed < 0) "" else "$satsUsed/$satsTotal"}",
                "cn0=${if (cn0 >= 0) cn0 else ""}",
                "orb=$orbitConfig",
                "mga=$mgaConfig",
                "clk=mono",
                "end=$reason",
            ).joinToString(",")
        )
        return sb.toString()
    }
}
