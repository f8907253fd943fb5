package app.settings

/** Whether the receiver's satellites are strong enough for a fix, as GnssViewModel judges it. */
enum class FixStatus {
    UNKNOWN,
    PRESENT,
    ABSENT
}

/**
 * GnssViewModel's fix assessment: the judged status, when weak signal began and when satellites
 * last came in, and the receiver's last reported elapsed value with the time it arrived.
 */
class FixTracker {
    var status = FixStatus.UNKNOWN
    var weakSince = -1L
    var lastSatelliteTime = -1L
    var elapsed = -1
    var elapsedTime = -1L

    /** When the status last changed; -1 until it first leaves UNKNOWN. */
    var statusSince = -1L
    private var lastStatus = FixStatus.UNKNOWN

    /** Stamps a status change with [now]. */
    fun update(now: Long) {
        if (status != lastStatus) {
            lastStatus = status
            statusSince = now
        }
    }

    fun recordElapsed(value: Int, now: Long) {
        elapsed = value
        elapsedTime = now
    }

    /** Back to the state before any satellites were seen. */
    fun reset() {
        status = FixStatus.UNKNOWN
        lastStatus = FixStatus.UNKNOWN
        weakSince = -1L
        lastSatelliteTime = -1L
        elapsed = -1
        elapsedTime = -1L
        statusSince = -1L
    }
}
