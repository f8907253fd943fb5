package app.tracking

/**
 * Event for an ended run; via is its only nullable field.
 */
data class Ended(
    val result: String,
    val manual: Boolean,
    val afterMs: Long,
    val via: FallbackInfo?,
    val checks: Int,
    val serverFails: Int
) : MmEvent()
