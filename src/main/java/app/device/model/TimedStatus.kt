package app.device.model

import app.status.StatusUtils
import app.strings.StringDecoder

/**
 * A sync of [kind] requested at [timestampMs] and still running. The generated equals and hashCode
 * cover only kind and timestampMs.
 */
data class TimedStatus(val kind: SyncMode, val timestampMs: Long) : StatusUtils(0) {
    override fun toString(): String =
        buildString {
            append(StringDecoder.decode(-8854704775077837763L))
            append(kind)
            append(StringDecoder.decode(-8854704848092281795L))
            append(timestampMs)
            append(')')
        }
}
