/*
 * Builds one-line event records, logs each one and passes it to a sink callback. Until a sink is
 * set, up to 16 lines are buffered, and setSink replays them. throttle limits events per source
 * with a 30-degree turn gate and a 5-second interval. emitWithCap allows 600 emits per hour window
 * and reports the number dropped as a cap event when a new window starts. The format helpers use
 * Locale.US.
 */
package app.tracking

import app.log.Logger
import java.util.Locale

object DrEventLog {

    @JvmField @Volatile var sink: ((String) -> Unit)? = null
    private val pendingEvents: ArrayList<String> = ArrayList()

    /**
     * Setting the sink and draining the buffer share one lock with emit's buffering path, so no
     * line is buffered after the drain. Replay runs outside the lock, and a failing line is logged
     * without stopping the rest.
     */
    fun setSink(callback: (String) -> Unit) {
        val buffered: List<String> = synchronized(pendingEvents) {
            sink = callback
            ArrayList(pendingEvents).also { pendingEvents.clear() }
        }
        for (line in buffered) {
            try {
                callback(line)
            } catch (error: Throwable) {
                Logger.instance.i(error, "DrEvent: sink failed")
            }
        }
    }

    fun emit(event: String, fields: List<Pair<String, Any?>>) {
        val stamp: Long = System.currentTimeMillis()
        val builder = StringBuilder("# EV=v1 t:").append(stamp)
            .append(" ev:").append(event)
        for ((key, value) in fields) {
            // Null becomes "-", spaces become '_' and commas become ';' so fields stay
            // space-separated, e.g. "a b,c" becomes "a_b;c".
            builder.append(' ').append(key).append(':')
                .append((value?.toString() ?: "-").replace(' ', '_').replace(',', ';'))
        }
        val line: String = builder.toString()
        Logger.instance.e("DrEvent: ${line.removePrefix("# ")}")
        // The sink is re-checked under the lock. Lines past 16 are only logged, and the method
        // returns if there is still no sink.
        val current = sink ?: synchronized(pendingEvents) {
            if (sink == null && pendingEvents.size < 16) pendingEvents.add(line)
            sink
        } ?: return
        try {
            current(line)
        } catch (error: Throwable) {
            Logger.instance.i(error, "DrEvent: sink failed")
        }
    }

    fun formatOneDecimal(value: Float?): String = if (value == null || value.isNaN()) "-" else "%.1f".format(Locale.US, value)

    fun format6(value: Double): String = "%.6f".format(Locale.US, value)

    fun formatSeconds(millis: Long?): String = if (millis == null || millis < 0L) "-" else "%.1f".format(Locale.US, millis / 1000.0)

    private const val THROTTLE_MILLIS: Long = 5_000L
    private const val TURN_GATE_DEG: Float = 30f
    private val lastEventTimes: HashMap<String, Long> = HashMap()
    private val pendingCounts: HashMap<String, Int> = HashMap()

    // Returns null when the course is within the gate of the emitted course, or when the source
    // was emitted less than THROTTLE_MILLIS ago (counted as suppressed). Otherwise records the
    // emit time and returns the number of calls suppressed for this source since its last emit.
    @Synchronized
    fun throttle(src: String, now: Long, courseNow: Float?, courseEmit: Float): Int? {
        if (courseNow != null) {
            // Normalises the difference to [-180, 180): courses 10 and 350 give 20, inside the
            // gate, so the result is null.
            val delta: Float = ((courseNow - courseEmit) % 360f + 540f) % 360f - 180f
            if (kotlin.math.abs(delta) <= TURN_GATE_DEG) return null
        }
        val last: Long? = lastEventTimes[src]
        // If the source was emitted at 0, a call at 3000 counts one suppressed call, and a call at
        // 5000 emits and returns 1.
        if (last != null && now - last < THROTTLE_MILLIS) {
            pendingCounts[src] = (pendingCounts[src] ?: 0) + 1
            return null
        }
        lastEventTimes[src] = now
        return pendingCounts.remove(src) ?: 0
    }

    // ===== rolling hourly emission cap =====
    private const val EMITS_PER_HOUR: Int = 600
    private const val WINDOW_MILLIS: Long = 3_600_000L
    private var windowStartMillis: Long = 0L
    private var eventCount: Int = 0
    private var droppedCount: Int = 0

    fun emitWithCap(now: Long, event: String, fields: List<Pair<String, Any?>>) {
        // negative: number dropped in the previous window, 0: emit, null: dropped
        val droppedReport: Int? = synchronized(this) {
            var rolledOver: Int? = null
            if (now - windowStartMillis >= WINDOW_MILLIS) {
                val dropped: Int = droppedCount
                windowStartMillis = now
                eventCount = 0
                droppedCount = 0
                if (dropped > 0) rolledOver = -dropped
            }
            // A rollover with drops yields the negative count, so both the cap event and this
            // event are emitted.
            rolledOver ?: if (eventCount >= EMITS_PER_HOUR) {
                droppedCount++
                null
            } else {
                eventCount++
                0
            }
        }
        if (droppedReport != null) {
            if (droppedReport < 0) {
                emit("cap", listOf("dropped" to -droppedReport))
            }
            emit(event, fields)
        }
    }
}
