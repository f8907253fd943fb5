package app.device.model

import app.status.StatusUtils
import app.strings.StringDecoder

/**
 * The flags constructor sets showSeconds false whenever the 4 mask bit is set. For example, flags
 * 5 gives false and flags 3 gives true. showUnit is always true on that path.
 */
data class TimedFlagStatus(
    val kind: SyncReason,
    val timestampMs: Long,
    val showSeconds: Boolean,
    val showUnit: Boolean,
) : StatusUtils(0) {
    // Bit 4 of flags turns showSeconds off; showUnit is always on.
    constructor(kind: SyncReason, timestampMs: Long, flags: Int) :
        this(kind, timestampMs, (flags and 4) == 0, true)

    /**
     * Fields print in declaration order, with the closing parenthesis at the end.
     */
    override fun toString(): String =
        buildString {
            append(StringDecoder.decode(-8854702885292227523L))
            append(kind)
            append(StringDecoder.decode(-8854702945421769667L))
            append(timestampMs)
            append(StringDecoder.decode(-8854702979781508035L))
            append(showSeconds)
            append(StringDecoder.decode(-8854703061385886659L))
            append(showUnit)
            append(')')
        }
}
