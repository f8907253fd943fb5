/*
 * MmEvent recording a start, with reason text, consecutive count, seen flag and retryMs.
 */
package app.tracking

data class StartedState(
    val reason: String,
    val consecutive: Int,
    val seen: Boolean,
    val retryMs: Long
) : MmEvent()
