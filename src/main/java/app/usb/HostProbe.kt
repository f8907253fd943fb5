package app.usb

/**
 * Result of probing a single host for its time.
 *
 * @param code the response code
 * @param header the time read from the response, if any
 * @param tookMs elapsed time of the probe
 * @param error what went wrong, if anything
 */
data class HostProbe(
    val host: String,
    val code: Int,
    val header: HeaderTime?,
    val tookMs: Long,
    val error: String?
)
