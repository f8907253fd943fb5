package app.buffer

/**
 * Event timing of the ECARX sensor listeners, watched by the silence check (PollTask 1). Guarded
 * by its own monitor: every access holds `synchronized(metrics)`. Times are elapsedRealtime.
 */
class SpeedMetrics {
    /** Start of watching; 0 means the watch has not started. */
    var firstMillis = 0L
    /** Last sensor event; 0 until one arrives. */
    var lastMillis = 0L
    var count = 0
    var quiet = false
    var quietSince = 0L
    /** Length of the last silence, set when events come back. */
    var gapMillis = 0L
    /** Next periodic report while quiet. */
    var nextCheck = 0L
    /** No resubscribe before this time. */
    var silentUntil = 0L

    /** A sensor event arrived at [now]. */
    fun record(now: Long) = synchronized(this) {
        lastMillis = now
        count++
    }

    /** The listeners were registered again at [now]; the next attempt waits another 5000 ms. */
    fun touch(now: Long) = synchronized(this) {
        silentUntil = maxOf(silentUntil, now + 5000L)
    }

    /** How long the current silence has lasted at [now]; 0 when not quiet. */
    fun durationAt(now: Long): Long = synchronized(this) { if (quiet) now - quietSince else 0L }
}
