/*
 * Two objects with no state of their own. Each property reads or writes the matching field of
 * AntennaTelemetry or StartupTimeline on every access, and each function calls straight through.
 * ToolkitServiceConnection covers the antenna statistics and their flush, record and reset.
 * AidingState covers the startup timeline's lock, active flag and first-fix stamp.
 */
package app.tracking

/** ServiceCallback's names for the antenna statistics of [AntennaTelemetry]. */
object ToolkitServiceConnection {
    val levelCounts: IntArray get() = AntennaTelemetry.counts
    val sampledCounts: IntArray get() = AntennaTelemetry.pgaCounts
    val sampleSums: LongArray get() = AntennaTelemetry.pgaSum
    val sampleMin: IntArray get() = AntennaTelemetry.pgaMin
    val sampleMax: IntArray get() = AntennaTelemetry.pgaMax
    val lastSampleMillis: Long get() = AntennaTelemetry.lastLevelMs
    val lastSampleValue: Int get() = AntennaTelemetry.lastLevel
    var outOfRangeCount: Int
        get() = AntennaTelemetry.otherCount
        set(value) { AntennaTelemetry.otherCount = value }
    /** One bit per level seen since the last reset. */
    var seenLevelsMask: Int
        get() = AntennaTelemetry.sessionCount
        set(value) { AntennaTelemetry.sessionCount = value }
    var lastSource: String?
        get() = AntennaTelemetry.config
        set(value) { AntennaTelemetry.config = value }
    var lastFlushMillis: Long
        get() = AntennaTelemetry.sessionMs
        set(value) { AntennaTelemetry.sessionMs = value }

    fun flush() = AntennaTelemetry.sendReport()

    fun recordSample(level: Int) = AntennaTelemetry.recordLevel(level)

    /**
     * Goes through AntennaTelemetry.INSTANCE, while the other members use AntennaTelemetry's
     * static members.
     */
    fun reset() = AntennaTelemetry.INSTANCE.reset()
}

/** ServiceCallback's names for the startup timeline's lock, epoch flag and first-fix stamp. */
object AidingState {
    /**
     * Returns StartupTimeline's own lock, so code synchronizing on it shares that lock with
     * StartupTimeline.
     */
    val lock: Any get() = StartupTimeline.lock
    val active: Boolean get() = StartupTimeline.active
    /**
     * startedAt here and fixAt in StartupTimeline name the same stamp.
     */
    var startedAt: Long
        get() = StartupTimeline.fixAt
        set(value) { StartupTimeline.fixAt = value }
}
