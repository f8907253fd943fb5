/*
 * Immutable value pairing a text with a float size; equality compares both.
 */
package app.settings

internal data class SizedText(
    val size: Float,
    val text: String
)
