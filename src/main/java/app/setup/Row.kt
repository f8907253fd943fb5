/*
 * Pairs a setup step with its done flag and optional value and note.
 */
package app.setup

data class SetupRow(
    val item: SetupItem,
    val done: Boolean,
    val value: String? = null,
    val note: String? = null
)
