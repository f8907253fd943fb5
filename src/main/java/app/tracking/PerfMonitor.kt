/*
 * Runs on the PerfStats handler on a 250 ms grid while PerfStats.enabled is set, and records how
 * late each run starts. Once timeoutMs has passed since the window start, it turns the counters in
 * PerfStats and HeadingTracker into one formatted report for PerfStats.listener. The report covers
 * CPU share, sensor rate, wifi timing and age figures. The window counters are reset under
 * PerfStats.lock, and the next window is 10 s or 60 s depending on whether this one was flagged.
 * Each run reposts itself at the end, which keeps the loop alive.
 */
package app.tracking

import android.os.Process
import android.os.SystemClock
import app.buffer.HeadingTracker
import app.log.Logger
import app.strings.StringDecoder
import java.util.Locale

class PerfMonitor : Runnable {

    override fun run() {
        // Returning here skips the repost at the end, so the loop stops.
        if (!PerfStats.enabled) return

        val now = SystemClock.uptimeMillis()

        // Lateness against the scheduled time in lastRunMs, clamped to 0. Its sum and count give
        // the average shown in the report.
        val interval = (now - PerfStats.lastRunMs).coerceAtLeast(0L)
        PerfStats.eventCount++
        PerfStats.pendingNanos += interval

        // startCount keeps the largest lateness seen; above 1000 ms it flags the window.
        if (interval > PerfStats.startCount) {
            PerfStats.startCount = interval
        }

        // startNanos is compared with uptime milliseconds here and marks where the current window
        // began.
        if (now - PerfStats.startNanos >= PerfStats.timeoutMs) {
            try {
                // Clamped to 1 so the per-second divisions below never divide by zero.
                val timeSinceStart = (now - PerfStats.startNanos).coerceAtLeast(1L)
                val cpuTime = Process.getElapsedCpuTime()
                // Process CPU milliseconds as a share of the window, e.g. 300 ms of CPU over 6000
                // ms gives 5.0.
                val cpuPct = 100.0 * (cpuTime - PerfStats.windowStartMs) / timeSinceStart
                PerfStats.windowStartMs = cpuTime

                val sensorTotal = HeadingTracker.lastSyncMillis
                val sensorDelta = sensorTotal - PerfStats.windowNanos
                // E.g. a delta of 1500 over a 6000 ms window gives 250.0 per second.
                val sensorPerSec = sensorDelta * 1000.0 / timeSinceStart
                PerfStats.windowNanos = sensorTotal

                val r = HeadingTracker.defaultReading
                // Counts since the last report. peak is reported, then reset to current so the
                // next window starts from the present value.
                val baroDs = r.totalCount - PerfStats.windowCount
                PerfStats.windowCount = r.totalCount
                val baroDe = r.peak
                r.peak = r.current

                // Number of 250 ms slots in the window, e.g. 60000 ms gives 240.
                val periodCount = (timeSinceStart / 250L).toInt()
                // Wall clock and uptime disagree over the window by more than 2 s
                val isAnomaly = Math.abs(System.currentTimeMillis() - PerfStats.startWallMs - timeSinceStart) > 2000

                val totalWifi: Int
                val validWifi: Int
                val totalTime: Double
                val maxExec: Double
                val minAge: Double?
                val ageAvg: Double?
                val ageMax: Double?
                synchronized(PerfStats.lock) {
                    // Reading and resetting inside one lock block keeps any writer using the same
                    // lock from slipping an update in between.
                    totalWifi = PerfStats.count
                    validWifi = PerfStats.validCount
                    totalTime = PerfStats.totalNanos / 1e6
                    maxExec = PerfStats.maxNanos / 1e6
                    // An infinite or NaN minSeconds becomes null, and the age figures are then
                    // left out.
                    minAge = PerfStats.minSeconds.takeIf { Math.abs(it) <= Double.MAX_VALUE }
                    // Ages are relative to minSeconds: an average of 12.5 with a minimum of 10.0
                    // gives 2.5.
                    ageAvg = if (PerfStats.sampleCount > 0 && minAge != null)
                        (PerfStats.sumSeconds / PerfStats.sampleCount) - minAge else null
                    ageMax = if (PerfStats.sampleCount > 0 && minAge != null)
                        PerfStats.maxSeconds - minAge else null

                    PerfStats.count = 0
                    PerfStats.validCount = 0
                    PerfStats.totalNanos = 0L
                    PerfStats.maxNanos = 0L
                    PerfStats.sumSeconds = 0.0
                    // Negative infinity lets the first new sample become the maximum.
                    PerfStats.maxSeconds = Double.NEGATIVE_INFINITY
                    PerfStats.sampleCount = 0
                    // minSeconds is kept across normal windows and is cleared only when wall clock
                    // and uptime disagree.
                    if (isAnomaly) {
                        PerfStats.minSeconds = Double.POSITIVE_INFINITY
                    }
                }

                // A sensor rate below half the best rate recorded in aidingAccuracy flags the
                // window, e.g. 90 per second against a best of 200.
                val aidingEffective = PerfStats.aidingAccuracy > 0.0 &&
                    sensorPerSec < PerfStats.aidingAccuracy * 0.5
                // With no clock jump, an age maximum above 3 s also flags the window, as does any
                // lateness over 1000 ms.
                val effectiveAnomaly = (!isAnomaly && (ageMax ?: 0.0) > 3.0)
                    || PerfStats.startCount > 1000
                    || aidingEffective

                // aidingAccuracy only rises, and only from unflagged windows.
                if (!effectiveAnomaly && sensorPerSec > PerfStats.aidingAccuracy) {
                    PerfStats.aidingAccuracy = sensorPerSec
                }

                val msg = String.format(
                    Locale.US,
                    StringDecoder.decode(-8854752024013061059L),
                    System.currentTimeMillis(), timeSinceStart / 1000, PerfStats.eventCount, periodCount,
                    PerfStats.startCount,
                    if (PerfStats.eventCount > 0) PerfStats.pendingNanos.toDouble() / PerfStats.eventCount else 0.0,
                    cpuPct,
                    PerfStats.readFirstField() ?: StringDecoder.decode(-8854752870121618371L),
                    totalWifi, validWifi, totalTime, maxExec,
                    if (ageAvg != null) String.format(Locale.US, StringDecoder.decode(-8854752878711552963L), ageAvg)
                    else StringDecoder.decode(-8854752951725996995L),
                    if (ageMax != null) String.format(Locale.US, StringDecoder.decode(-8854752960315931587L), ageMax)
                    else StringDecoder.decode(-8854753033330375619L),
                    if (minAge != null) String.format(Locale.US, StringDecoder.decode(-8854753041920310211L), minAge)
                    else StringDecoder.decode(-8854753114934754243L),
                    sensorPerSec,
                    if (effectiveAnomaly) 1 else 0,
                    if (isAnomaly) 1 else 0,
                    baroDs,
                    baroDe
                )
                PerfStats.listener?.invoke(msg)

                // A flagged window makes the next report come after 10 s instead of 60 s; a failed
                // report leaves timeoutMs unchanged.
                PerfStats.timeoutMs = if (effectiveAnomaly) 10_000L else 60_000L
            } catch (e: Throwable) {
                // A failure while building the report is only logged. If logging itself throws,
                // PerfStats.start(now) still runs, the error propagates, and this run does not
                // repost itself.
                try {
                    Logger.instance.i(e, StringDecoder.decode(-8854753175064296387L))
                } catch (e1: Throwable) {
                    PerfStats.start(now)
                    throw e1
                }
            }

            // Runs after every window that reached its timeout, whether the report succeeded or
            // its failure was logged.
            PerfStats.start(now)
        }

        // Keep next run on the 250 ms grid; if it fell behind, continue from now
        PerfStats.lastRunMs += 250L
        // E.g. with lastRunMs at 1000 and now at 1600, 1250 is already past, so the next run is
        // set to 1850.
        if (PerfStats.lastRunMs <= now) PerfStats.lastRunMs = now + 250L

        // postAtTime takes uptime milliseconds, the same clock as now.
        PerfStats.getHandler().postAtTime(this, PerfStats.lastRunMs)
    }
}
