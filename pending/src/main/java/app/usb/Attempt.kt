package app.usb

import java.util.Date

/** One timing attempt against one host. */
data class Attempt(
    val outcome: ExpiryStatus,
    val time: Date?,
    val host: String,
    val tookMs: Long,
    val field: String,
)
