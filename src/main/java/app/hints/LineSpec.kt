/*
 * Holds one parsed text line: header or bullet flags, plus bold and code ranges.
 */
package app.hints

data class LineSpec(
    val text: String,
    val header: Boolean,
    val bullet: Boolean,
    val bold: ArrayList<IntRange>,
    val code: ArrayList<IntRange>
)
