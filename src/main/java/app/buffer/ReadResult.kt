/*
 * Pairs a desired and an active source with their state and an error that defaults to
 * SourceError.NONE.
 */
package app.buffer

data class ReadResult @JvmOverloads constructor(
    val desiredSource: String,
    val activeSource: String,
    val status: SourceState,
    val error: SourceError = SourceError.NONE
) {
    override fun toString(): String =
        "Result(desiredSource=$desiredSource, activeSource=$activeSource, status=$status, error=$error)"
}
