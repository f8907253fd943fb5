/*
 * MmEvent describing how tracking ended, with result text, manual flag, timing, server event and
 * counts.
 */
package app.tracking

data class EndedState(
    val result: String,
    val manual: Boolean,
    val afterMs: Long,
    val via: ServerEvent?,
    val checks: Int,
    val serverFails: Int
) : MmEvent()
