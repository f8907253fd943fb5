package app.usb

import java.util.Date

/** One timing attempt against one host. */
data class ProbeAttempt(
    val outcome: QueryStatus,
    val time: Date?,
    val host: String,
    val tookMs: Long,
    val fieldName: String,
)
