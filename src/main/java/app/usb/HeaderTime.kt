package app.usb

/**
 * @param epochMs wall-clock time taken from the header, in epoch milliseconds
 * @param rttMs   round-trip time of the request
 * @param field   the header field the time came from
 * @param coarse  true when the time is only coarse
 */

data class HeaderTime(
    val epochMs: Long,
    val rttMs: Long,
    val field: String,
    val coarse: Boolean
)
