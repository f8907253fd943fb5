package app.device.model

import app.status.StatusUtils
import app.strings.StringDecoder

/**
 * A failed sync: why, when, whether the fallback assist source was in use and whether the link
 * to the server counted as up. Omitted flags default to no fallback and connected.
 */
data class TimedFlagStatus(
    val reason: SyncReason,
    val failedAt: Long,
    val fallback: Boolean = false,
    val connected: Boolean = true,
) : StatusUtils(0) {

    /**
     * Fields print in declaration order, with the closing parenthesis at the end.
     */
    override fun toString(): String =
        buildString {
            append(StringDecoder.decode(-8854702885292227523L))
            append(reason)
            append(StringDecoder.decode(-8854702945421769667L))
            append(failedAt)
            append(StringDecoder.decode(-8854702979781508035L))
            append(fallback)
            append(StringDecoder.decode(-8854703061385886659L))
            append(connected)
            append(')')
        }
}
