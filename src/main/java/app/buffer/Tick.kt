/*
 * Holds one step's flags for polling, resubscribing and reporting, plus its note.
 */
package app.buffer

internal data class Tick(
    val poll: Boolean,
    val resubscribe: Boolean,
    val note: Note,
    val report: Boolean,
)
